/*
 * Welcome screen offering three ways on: trying the app, creating an account or logging in, each
 * of which finishes this screen before starting the next one. When launched with a data string on
 * an activated device, it runs fulfillment of that data in a background task. The task is
 * bracketed by a notification, a progress dialog and a pause of RenroroService sync. On a device
 * that is not activated it shows a toast and opens ActivateAdobeAccountActivity instead. Store
 * catalog data is preloaded on every creation.
 */
package com.renroro.relay.lalibrairie.activity;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.view.View;
import android.widget.Toast;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.catalog.EntitesController;
import com.renroro.relay.lalibrairie.dialog.ErrorDialogFragment;
import com.renroro.relay.lalibrairie.service.RenroroService;
import com.rennobex.bookeenreaderlib.RMSDKSettings;

/***
 * This class is for Welcome screen
 *
 */
public class WelcomeActivity extends BaseWelcomeActivity{
	Bundle savedInstanceState;
	
	private NotificationCompat.Builder mBuilder;
	/**
	 * notificationId 111 is the shared key used both to post and to cancel the fulfillment
	 * notification.
	 */
	private int notificationId = 111;private NotificationManager mNotificationManager;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.savedInstanceState = savedInstanceState;
		super.onCreate(savedInstanceState);
		
			if (getIntent() != null && getIntent().getDataString() != null) {
				if( RMSDKSettings.isDeviceActivated() == true) {						
					if (getIntent().getDataString().startsWith("file://") && getIntent().getDataString().endsWith(".acsm")) {
						new FullfilmentTask().execute(getIntent().getDataString().substring("file://".length()));
					} else {
						new FullfilmentTask().execute(getIntent().getDataString());
					}
				} else {
					Toast.makeText(this, R.string.device_is_not_activated, Toast.LENGTH_LONG).show();
					Intent i = new Intent(this,ActivateAdobeAccountActivity.class);
					i.putExtra("is_finish_after", true);
					startActivity(i);
				}
				
			}
		
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);

		System.gc();
		setContentView(R.layout.activity_welcome);

		findViewById(R.id.button_try_app).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
				startActivity(new Intent(getApplicationContext(), HomeActivity.class));
			}
		});

		findViewById(R.id.button_create_account).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
				startActivity(new Intent(getApplicationContext(), CreateAccountActivity.getCreateAccountClass(WelcomeActivity.this)));
			}
		});

		findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
				startActivity(new Intent(getApplicationContext(), LoginActivity.class));
			}
		});
		preloadStoreData();
	}

  
    /**
     * Runs the three EntitesController catalog steps with this activity as context, at the end of
     * every onCreate after the views are set up.
     */
    private void preloadStoreData() {
        EntitesController.manageCache(this);
        EntitesController.loadSelection(this);
        EntitesController.getCategoryTree(this);
    }

    private class FullfilmentTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			// Sync stays stopped for the whole fulfillment and is resumed in onPostExecute.
			// setNotification must run here because clearNotification later uses the manager it
			// creates.
			setNotification();
			showProgressDialog(getString(R.string.loading_books));
			RenroroService.stopSync();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Only the first parameter is used. A null or empty result is taken as success, and
			// anything else is shown as an error message.
			return RMSDKSettings.runFulfillment(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			// Undoes onPreExecute: it resumes sync, cancels the notification and removes the
			// progress dialog, and only then reports the result.
			RenroroService.resumeSync();
			clearNotification();
			dismissProgressDialog();
			if (null != result && result.length() > 0) {
				ErrorDialogFragment m_errorDialog = new ErrorDialogFragment();
				Bundle args = new Bundle();
				args.putBoolean("is_to_finish_activity", true);
				m_errorDialog.setMessage(result);
				m_errorDialog.setArguments(args);
				m_errorDialog.setCancelable(false);
				// The error dialog cannot be cancelled and carries is_to_finish_activity set to
				// true.
				m_errorDialog.show(getSupportFragmentManager(), "ERROR_TAG");
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.fulfillment_performed), Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
		}
    }
	private void setNotification(){
		mBuilder =
				new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.ic_action_sync)
		.setContentTitle(getString(R.string.app_name))
		.setContentText(getString(R.string.fulfillment))
		.setAutoCancel(true)
		;
		Intent resultIntent = new Intent(this, WelcomeActivity.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		// Tapping the notification reopens WelcomeActivity with its declared parent stack
		// underneath. FLAG_UPDATE_CURRENT reuses an existing pending intent with request code 0
		// and replaces its extras.
		stackBuilder.addParentStack(WelcomeActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent =
				stackBuilder.getPendingIntent(
						0,
						PendingIntent.FLAG_UPDATE_CURRENT
						);
		mBuilder.setContentIntent(resultPendingIntent);
		mNotificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// notificationId allows the notification to be cancelled later on.
		mNotificationManager.notify(notificationId, mBuilder.build());
	}
	
	public void clearNotification() {
		// Depends on setNotification having run first, since that is where mNotificationManager is
		// assigned.
		mNotificationManager.cancel(notificationId);
	}
}
