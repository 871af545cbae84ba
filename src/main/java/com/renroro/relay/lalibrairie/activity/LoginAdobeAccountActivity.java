/*
 * Asks for an Adobe ID and password, activates the device with RMSDKSettings on a background
 * AsyncTask, and then leaves for the next screen. When the device is already activated, onCreate
 * skips the form and moves on at once. nextActivity picks the destination from the base-class
 * fields bookToOpenIfSuccess, isFinishAfter and isNeedRedirectLibrary.
 */
package com.renroro.relay.lalibrairie.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.renroro.relay.lalibrairie.R;
import com.rennobex.bookeenreaderlib.RMSDKSettings;

public class LoginAdobeAccountActivity extends BaseAdobeAccountActivity {

    
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns before setContentView, so an activated device never shows this layout.
        if (RMSDKSettings.isDeviceActivated()) {
            nextActivity();
            return;
        }
        setContentView(R.layout.activity_login_adobe_account);
        if (isFinishAfter) {
            findViewById(R.id.layout_skip).setVisibility(View.GONE);
        }
    }

    /**
     * Starts LoginAdobe only when both fields are non-empty; each empty field gets its own error.
     * The task reads the fields again itself in onPreExecute.
     */
    public void onActicateClicked(View v){
        final EditText mAsobeIDEdit = (EditText) findViewById(R.id.loginEdit);
        final EditText mPasswordEdit = (EditText) findViewById(R.id.passwodEdit);
        mAsobeIDEdit.setError(null);
        mPasswordEdit.setError(null);
        String mEmail =	mAsobeIDEdit.getText().toString();
		String mPassword = mPasswordEdit.getText().toString();
        boolean failed = false;
        
        if (mEmail == null || mEmail.isEmpty())
			{
				mAsobeIDEdit.setError(getString(R.string.could_not_be_empty));
				failed = true;
			}
			if (mPassword == null || mPassword.isEmpty())
			{
				mPasswordEdit.setError(getString(R.string.could_not_be_empty));
				failed = true;
			}
			if (failed == false) {
				new LoginAdobe().execute();
			}

    }
    public void onSkipClicked(View v){
        nextActivity();
    }

    private void nextActivity(){
        // Order of choice: a book to open wins; otherwise with isFinishAfter false the card
        // registration screen opens unless isNeedRedirectLibrary is set, in which case nothing new
        // starts; with isFinishAfter true HomeActivity opens. This screen finishes in every case.
        if(bookToOpenIfSuccess!=0){
            openBook();
        } else if(!isFinishAfter){
            if(!isNeedRedirectLibrary){
            startActivity(new Intent(this, RegisterCreditCardActivity.class));
            }

        }else{
            startActivity(new Intent(getApplicationContext(), HomeActivity.class));
        }
        finish();
    }



    private class LoginAdobe extends AsyncTask<Void, Void,Boolean>
          {
              private String mAsobeID;
              private String mPassword;
              private String mErrorMessage;

              @Override
              protected void onPreExecute()
              { 
              	// Views are read here on the UI thread, because doInBackground runs off it and
              	// must not touch them.
              	mAsobeID = ((EditText) findViewById(R.id.loginEdit)).getText().toString();
            mPassword = ((EditText) findViewById(R.id.passwodEdit)).getText().toString();
                  showProgressDialog(getResources().getString(R.string.authorizing));
                  super.onPreExecute();
              }
              
              @Override
              protected Boolean doInBackground(Void... params)
              {

                // The returned message is used only in the failure dialog; success is decided by
                // asking the activation state again, not by this value.
                mErrorMessage = RMSDKSettings.runActivation("AdobeID", mAsobeID, mPassword, null);
                  
                return RMSDKSettings.isDeviceActivated();
              }

              @Override
              protected void onPostExecute(Boolean result)
              {
                  dismissProgressDialog();
                  // On failure the message from runActivation is appended to the error text in a
                  // retry dialog, and the user stays on this screen.
                  if (result == true)  {
                      Toast.makeText(getApplicationContext(), R.string.authorize_success, Toast.LENGTH_LONG).show();
                      nextActivity();
                  }
                  else{
                      showRetryContactUsAlertDialog(LoginAdobeAccountActivity.this,
                              getString(R.string.error_while_autorizing) + mErrorMessage);
                  }

              }

          }
   	
}
