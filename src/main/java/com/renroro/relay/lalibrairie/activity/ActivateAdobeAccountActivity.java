/*
 * Authorizes the device for the reader SDK. A device that is already activated goes straight to
 * the next screen. Otherwise the authorize_system setting decides the flow: ADOBEID shows a screen
 * to log in, create an account or skip, and VENDORID needs a logged-in user, sends others to
 * login, then runs VendorIDTask. Its callbacks show progress, then either move on or show a
 * blocking error. The inherited navigation values isNeedRedirectLibrary, bookToOpenIfSuccess and
 * isFinishAfter are forwarded to whichever screen comes next.
 */
package com.renroro.relay.lalibrairie.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.renroro.relay.lalibrairie.RenroroApplication;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.dialog.ErrorDialogFragment;
import com.renroro.relay.lalibrairie.user.VendorIDTask;
import com.rennobex.bookeenreaderlib.RMSDKSettings;

public class ActivateAdobeAccountActivity extends BaseAdobeAccountActivity implements VendorIDTask.IVendorStepResult {

    private final String ERROR_TAG = "#value";
    /**
     * Read when the activity is constructed, which relies on the application's onCreate having
     * loaded the config; getProperty throws if the key is missing.
     */
    private final String AUTHORIZE_SYSTEM = RenroroApplication.getProperty(RenroroApplication.AUTHORIZE_SYSTEM);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        // Set on a static field of LoginActivity so that a later screen performs a sync after a
        // login-driven activation.
        if( i.getBooleanExtra("extra_from_login", false)){
            LoginActivity.isNeedToSynch = true;
        }

        // Checked before the authorization system, so an activated device never shows this
        // screen's layout. If authorize_system matches neither constant, no layout is set.
        if (RMSDKSettings.isDeviceActivated()){
            NextStep();
            return;
        }
        if (AUTHORIZE_SYSTEM.equals(RenroroApplication.AUTHORIZE_SYSTEM_ADOBEID)){
            startAdobeId();
        } else if (AUTHORIZE_SYSTEM.equals(RenroroApplication.AUTHORIZE_SYSTEM_VENDORID)){
            // VendorID authorization needs an account, so the user is sent to login with the same
            // navigation extras and this activity finishes.
            if (! RenroroApplication.isLogged(ActivateAdobeAccountActivity.this)) {
                // show login screen
                Intent iLogin = new Intent(ActivateAdobeAccountActivity.this, LoginActivity.class);
                iLogin.putExtra("extra_redirect_library", isNeedRedirectLibrary);
                iLogin.putExtra("extra_open_book_after_activation_success", bookToOpenIfSuccess);
                iLogin.putExtra("is_finish_after", isFinishAfter);
                startActivity(iLogin);
                finish();
            } else {
                startVendorId();
            }
        }
    }

    private void ShowVendorIDError(String sMessage){
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        Bundle args = new Bundle();
        // The dialog is told to finish the activity and made non-cancelable, so back presses and
        // outside taps cannot dismiss it.
        args.putBoolean("is_to_finish_activity", true);
        fragment.setMessage(sMessage);
        fragment.setArguments(args);
        fragment.setCancelable(false);
        fragment.show(getSupportFragmentManager(), "ERROR_TAG");
    }

    protected void startVendorId(){
        // This activity is both the context and the result listener, and receives onTriggerBegin
        // and onTriggerResult from the task.
        VendorIDTask ptask = new VendorIDTask(ActivateAdobeAccountActivity.this, this);
        ptask.execute();
    }

    protected void startAdobeId(){
        setContentView(R.layout.activity_activate_adobe_account);
        findViewById(R.id.button_login_adobe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(ActivateAdobeAccountActivity.this, LoginAdobeAccountActivity.class);
                i.putExtra("extra_redirect_library", isNeedRedirectLibrary);
                i.putExtra("extra_open_book_after_activation_success", bookToOpenIfSuccess);
                i.putExtra("is_finish_after", isFinishAfter);
                startActivity(i);
                finish();
            }
        });
        findViewById(R.id.button_create_adobe_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(ActivateAdobeAccountActivity.this, CreateAdobeAccountActivity.class);
                i.putExtra("extra_redirect_library", isNeedRedirectLibrary);
                i.putExtra("extra_open_book_after_activation_success", bookToOpenIfSuccess);
                i.putExtra("is_finish_after", isFinishAfter);
                startActivity(i);
                finish();
            }
        });
        findViewById(R.id.layout_skip).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When redirecting to the library, skipping just closes this screen; otherwise
                // card registration opens on top without finishing this one.
                if( isNeedRedirectLibrary) finish();
                else startActivity(new Intent(ActivateAdobeAccountActivity.this, RegisterCreditCardActivity.class));
            }
        });

        if( isFinishAfter ) findViewById(R.id.layout_skip).setVisibility(View.GONE);
    }

    private void NextStep() {
        // Priority order: a nonzero book id opens that book, then card registration unless
        // isFinishAfter, else home; every branch finishes this activity.
        if (bookToOpenIfSuccess != 0) {
            openBook();
        } else if (!isFinishAfter) {
            Intent iWallet = new Intent(this, RegisterCreditCardActivity.class);
            iWallet.putExtra("redirect_home_if_exists", true);
            startActivity(iWallet);
        } else {
            startActivity(new Intent(getApplicationContext(), HomeActivity.class));
        }
        finish();
    }

    @Override
    public void onTriggerBegin() {
        showProgressDialog(getResources().getString(R.string.authorizing));
    }

    @Override
    public void onTriggerResult(String sExecResult) {
        dismissProgressDialog();
        Log.v("ActivAdobeAccActivity", sExecResult);
        // Only "VENDORID_OK", compared ignoring case, counts as success. Any other string is put
        // into the message, e.g. "E_AUTH" into "Failed: #value" gives "Failed: E_AUTH".
        if( sExecResult.equalsIgnoreCase("VENDORID_OK")){
            // NextStep has already called finish when the toast is created, so the toast uses the
            // base context.
            NextStep();
            Toast.makeText(
                    getBaseContext(),
                    getString(R.string.authorize_success),
                    Toast.LENGTH_LONG).show();
        } else {
            String sMsg = getString(R.string.error_authorization_by_vendorID).replace(ERROR_TAG, sExecResult );
            ShowVendorIDError(sMsg);
        }
    }
}
