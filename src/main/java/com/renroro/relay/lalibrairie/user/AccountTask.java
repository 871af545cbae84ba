/*
 * Runs one account request off the UI thread: either a password reset for an email or the creation
 * of a new account, depending on which constructor built the task. onPreExecute shows a blocking
 * progress dialog. doInBackground calls the matching NetworkUtilities method and reduces its
 * outcome to a Boolean. onPostExecute dismisses the dialog and then either calls the
 * onCreateAccout callback or shows an error dialog. The creation call is chosen by the
 * "string_for_creation_form" application property, not by the constructor, so the constructor used
 * has to match that form. An optional parent activity given through setActivity is finished when a
 * dialog button moves the user to another screen.
 */
package com.renroro.relay.lalibrairie.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.renroro.relay.lalibrairie.RenroroApplication;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.BaseActivity;
import com.renroro.relay.lalibrairie.activity.CreateAccountActivity;
import com.renroro.relay.lalibrairie.activity.HomeActivity;
import com.renroro.relay.lalibrairie.activity.LoginActivity;
import com.renroro.relay.lalibrairie.utils.NetworkUtilities;

/**
 * Takes no input parameters and reports no progress. The Boolean result is true only when the
 * chosen server call reported success.
 */
public class AccountTask extends AsyncTask<Void, Void, Boolean> {

    final String TAG = "AccountTask";
    /**
     * These two ids only tell doInBackground and onPostExecute which request to run and how to
     * report it. Each constructor sets mId once, to one of them.
     */
    private final int ID_TASK_SEND_NEW_PASS = 1;
    private final int ID_TASK_CREATE = 2;
    private String mEmail;
    private final String mPassword;
    private final String mFirstName;
    private final String mLastName;
    private final String mCountry;
    private final String mCodePostal;
    private final String mLanguage;
    /**
     * This is the security question number, which only the EW creation call reads. Every other
     * constructor leaves it at 0.
     */
    private final int mNumberQuestion;
    private final String mAnswer;
    private final String mNewsletter;
    private final String mCustomerCode;
    private final String mData;
    /**
     * This text is shown in the progress dialog for the whole time the request runs.
     */
    private final String mDialogMessage;
    private int mId;
    private Context mContext;
    private ProgressDialog dialog;
    /**
     * onSuccess is called after a successful creation and also after a successful password reset.
     * It is never called on failure. A null callback would throw at the point of success.
     */
    private CreateAccountActivity.onCreateAccout mOnCreateAccout;
    /**
     * Holds the raw status from the creation call. It is kept beyond doInBackground so that
     * onPostExecute can tell "already exists" apart from other failures. It stays 0 on a fresh
     * task if no form branch ran or the call threw.
     */
    private int mResultCreatingAccount;
    /**
     * Stays null unless setActivity is called. In that case, dialog buttons open the next screen
     * without finishing the current one.
     */
    private Activity parentActivity = null;

    

    /**
     * This is the password-reset constructor. Only the email, message and callback are used, and
     * every creation field is set to null or 0.
     */
    public AccountTask(Context context, String email, String message , CreateAccountActivity.onCreateAccout onCreateAccout) {
        mContext = context;
        mEmail = email;
        mDialogMessage = message;
        mOnCreateAccout = onCreateAccout;
        mId = ID_TASK_SEND_NEW_PASS;
        mPassword = null;
        mFirstName = null;
        mLastName = null;
        mCountry = null;
        mLanguage = null;
        mNumberQuestion= 0;
        mAnswer = null;
        mNewsletter = null;
        mCustomerCode = null;
        mData = null;
        mCodePostal = null;
        
    }

    /**
     * Constructor for a EW customer.
     * 
     * @param context
     * @param email String, Email
     * @param password String, Password
     * @param firstName String, First Name
     * @param lastName String, Last Name
     * @param country String, You are from
     * @param language String, Language
     * @param numberQuestion int, Question Number
     * @param answer String, Answer
     * @param newsletter String, Newsletter
     * @param message String, message for dialog while loading event
     */
    public AccountTask(Context context, String email, String password, String firstName, String lastName,
            String country, String language, int numberQuestion, String answer, String newsletter,
            String message, CreateAccountActivity.onCreateAccout onCreateAccount) {
        mContext = context;
        mEmail = email;
        mPassword = password;
        mFirstName = firstName;
        mLastName = lastName;
        mCountry = country;
        mLanguage = language;
        mNumberQuestion = numberQuestion;
        mAnswer = answer;
        mNewsletter = newsletter;
        mDialogMessage = message;
        mOnCreateAccout = onCreateAccount;
        mId = ID_TASK_CREATE;
        // The customer code, data and postal code stay null here, and the EW creation call never
        // reads them.
        mCustomerCode = null;
        mData = null;
        mCodePostal = null;
    }

    /**
     * Constructor for BK customer.
     * 
     * @param context
     * @param email String, Email
     * @param password String, Password
     * @param firstName String, First Name
     * @param lastName String, Last Name
     * @param country String, You are from
     * @param newsletter String, Newsletter
     * @param language String, Language
     * @param message String, message for dialog while loading event
     */

    public AccountTask(Context context, String email, String password, String firstName, String lastName,
            String country, String newsletter, String language, String message,
            CreateAccountActivity.onCreateAccout onCreateAccount) {
        // Unlike the EW constructor, newsletter comes before language in this signature, so
        // callers must pass the arguments in this order.
        mContext = context;
        mEmail = email;
        mPassword = password;
        mFirstName = firstName;
        mLastName = lastName;
        mCountry = country;
        mLanguage = language;
        mNewsletter = newsletter;
        mDialogMessage = message;
        mOnCreateAccout = onCreateAccount;
        mId = ID_TASK_CREATE;
        // The BK creation call reads none of the fields set to null or 0 here. They are assigned
        // only because they are final.
        mNumberQuestion = 0;
        mAnswer = null;
        mCustomerCode = null;
        mData = null;
        mCodePostal = null;
    }

    /**
     * Constructor for CK form.
     * 
     * @param context
     * @param email String, Email
     * @param password String, Password
     * @param firstName String, First Name
     * @param lastName String, Last Name
     * @param country String, You are from
     * @param language String, Language
     * @param customerCode String, Customer Code
     * @param newsletter String, Newsletter
     * @param data String, Data
     * @param message String, message for dialog while loading event
     */

    public AccountTask(Context context, String email, String password, String firstName, String lastName,
            String country, String language, String customerCode, String newsletter, String data,
            String message, CreateAccountActivity.onCreateAccout onCreateAccount) {
        mContext = context;
        mEmail = email;
        mPassword = password;
        mFirstName = firstName;
        mLastName = lastName;
        mCountry = country;
        mLanguage = language;
        // The customer code and data are specific to this form; the CK creation call passes both
        // to the server.
        mCustomerCode = customerCode;
        mNewsletter = newsletter;
        mData = data;
        mDialogMessage = message;
        mOnCreateAccout = onCreateAccount;
        mId = ID_TASK_CREATE;
        mNumberQuestion = 0;
        mAnswer = null;
        mCodePostal = null;
    }

    /**
     * Constructor for creating an account of a MT user.
     * 
     * @param context
     * @param email String, Email
     * @param password String, Password
     * @param firstName String, First Name
     * @param lastName String, Last Name
     * @param country String, You are from
     * @param codePostal String, codePostal
     * @param language String, Language
     * @param customerCode String, Customer Code
     * @param newsletter String, Newsletter
     * @param data String, Data
     * @param message String, message for dialog while loading event
     */

    public AccountTask(Context context, String email, String password, String firstName, String lastName,
            String country, String codePostal, String language, String customerCode, String newsletter,
            String data, String message, CreateAccountActivity.onCreateAccout onCreateAccount) {
        mContext = context;
        mEmail = email;
        mPassword = password;
        mFirstName = firstName;
        mLastName = lastName;
        mCountry = country;
        // The postal code is set only by this constructor. Note that mData is stored, but the MT
        // creation call below is not given it.
        mCodePostal = codePostal;
        mLanguage = language;
        mCustomerCode = customerCode;
        mNewsletter = newsletter;
        mData = data;
        mDialogMessage = message;
        mOnCreateAccout = onCreateAccount;
        mId = ID_TASK_CREATE;
        mNumberQuestion = 0;
        mAnswer = null;
    }

    /*
     * (non-Javadoc)
     * @see android.os.AsyncTask#onPreExecute() shows dialog.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog cannot be cancelled, so the user cannot dismiss it while the request runs.
        // Only onPostExecute dismisses it.
        dialog = new ProgressDialog(mContext);
        dialog.setMessage(mDialogMessage);
        dialog.setCancelable(false);
        dialog.show();
    }

    /*
     * (non-Javadoc)
     * @see android.os.AsyncTask#doInBackground(Params[]) create new account or resets password of
     * specific email.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        // Starts as false, so an mId that matches neither case also returns false.
        Boolean isSuccess = false;
        switch (mId) {
            case ID_TASK_SEND_NEW_PASS:
                try {
                    // Any exception from the reset call is logged and turned into false, which
                    // makes onPostExecute show the reset error dialog.
                    isSuccess = NetworkUtilities.resetPassword(mEmail);
                } catch (Exception ex) {
                    Log.e(TAG, "Error reset password");
                    Log.i(TAG, ex.toString());
                    isSuccess = false;
                }
                break;
            case ID_TASK_CREATE:
                try {
                    // The property is read again for each comparison. Any exception, for example
                    // from a null property, is caught below and counts as a failure. At most one
                    // branch can match, so the separate MT check never overrides an earlier
                    // result. For example, the value "ck" takes the first branch because the
                    // comparison ignores case.
                    if (RenroroApplication.getProperty("string_for_creation_form").equalsIgnoreCase(
                            "CK")) {
                        mResultCreatingAccount = NetworkUtilities.CreateNewCKAccount(mContext,
                                mEmail, mPassword, mFirstName, mLastName, mCountry, mLanguage,
                                mCustomerCode, mNewsletter, mData);
                    } else if (RenroroApplication.getProperty("string_for_creation_form")
                            .equalsIgnoreCase("EW")) {
                        mResultCreatingAccount = NetworkUtilities.createNewEWAccount(mContext,
                                mEmail, mPassword, mFirstName, mLastName, mCountry, mLanguage,
                                mNumberQuestion, mAnswer, mNewsletter);
                    } else if (RenroroApplication.getProperty("string_for_creation_form")
                            .equalsIgnoreCase("BK")) {
                        mResultCreatingAccount = NetworkUtilities.CreateNewBKAccount(mContext,
                                mEmail, mPassword, mFirstName, mLastName, mCountry, mNewsletter,
                                mLanguage);
                    }
                    if (RenroroApplication.getProperty("string_for_creation_form").equalsIgnoreCase(
                            "MT")) {
                        mResultCreatingAccount = NetworkUtilities.CreateNewMTAccount(mContext,
                                mEmail, mPassword, mFirstName, mLastName, mCountry, mCodePostal,
                                mLanguage, mCustomerCode, mNewsletter);
                    }
                    // 1: account created, 3: account already exists
                    if (mResultCreatingAccount == NetworkUtilities.CREATE_ACCOUNT_OK){
                        isSuccess = true;
                    }else if(mResultCreatingAccount == NetworkUtilities.CREATE_ACCOUNT_ALREADY_EXISTS){
                        isSuccess = false;
                    }else{
                        isSuccess = false;
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Error creating account");
                    Log.i(TAG, ex.toString());
                    isSuccess = false;
                }
                break;
        }
        return isSuccess;
    }

    /*
     * (non-Javadoc)
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object) closes dialog.
     */
    @Override
    protected void onPostExecute(Boolean result) {

        // The progress dialog is dismissed first so it never stays on screen behind the error
        // dialog or the next screen.
        dialog.dismiss();
        // Both if-chains below always run, but mId holds only one id, so at most one branch acts
        // for each task.
        if (!result && mId == ID_TASK_CREATE) {

            // A status of CREATE_ACCOUNT_ALREADY_EXISTS offers to log in instead. Any other
            // failing status, including 0 left over when the call threw, gets the generic creation
            // error.
            if (mResultCreatingAccount == NetworkUtilities.CREATE_ACCOUNT_ALREADY_EXISTS) {
                
                showAlreadyExistsDialog();
                
            } else {
                
                showAlertDialog(mContext.getResources().getString(R.string.message_error_create_account));
            }
        } else if (mId == ID_TASK_CREATE) {
            mOnCreateAccout.onSuccess();
        }

        // A failed reset shows its own error text; a successful reset calls the same callback as a
        // successful creation.
        if (!result && mId == ID_TASK_SEND_NEW_PASS) {
            showAlertDialog(mContext.getResources().getString(R.string.message_error_reset_password));
        } else if (mId == ID_TASK_SEND_NEW_PASS) {
         
            mOnCreateAccout.onSuccess();

        }
    }

    /**
     * Must be called before the user presses a dialog button to have any effect, because
     * parentActivity is read only inside the button handlers.
     */
    public void setActivity(Activity act){
        parentActivity = act;
    }
    /**
     * "Retry" only closes the dialog and leaves the user on the current screen. "Log in" finishes
     * the parent activity, if one was set, and opens LoginActivity through mContext.
     */
    private void showAlreadyExistsDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        String message = mContext.getResources().getString(R.string.message_error_already_exists);
        String negativeMessage = mContext.getResources().getString(R.string.retry);
        String positiveMessage = mContext.getResources().getString(R.string.log_in);
        builder.setMessage(message);
        builder.setNegativeButton(negativeMessage, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(positiveMessage, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(parentActivity != null){
                    parentActivity.finish();
                }
                mContext.startActivity(new Intent(mContext, LoginActivity.class));
            }
        });
        
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * The optional string overrides the message. With no argument, the message depends on whether
     * mContext is a LoginActivity. Every call in this class passes exactly one string, so
     * strings[0] is always the one shown.
     */
    private void showAlertDialog(String ... strings){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        String message;
        String negativeMessage = mContext.getResources().getString(R.string.try_app);
        String positiveMessage = mContext.getResources().getString(R.string.contact_us);
        if(strings.length==0){
            if (mContext instanceof LoginActivity){
                message = mContext.getResources().getString(R.string.message_error_login);
            }else{
               message = mContext.getResources().getString(R.string.message_error_create_account);
            }
        }else{
            message = strings[0];
        }
        builder.setMessage(message);
        // The negative button finishes the parent activity, if one was set, and returns to
        // HomeActivity.
        builder.setNegativeButton(negativeMessage, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                
                if(parentActivity !=null){
                    parentActivity.finish();
                }
                mContext.startActivity(new Intent(mContext, HomeActivity.class));
            }
        });
        builder.setPositiveButton(positiveMessage, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The positive button hands mContext to BaseActivity.contactUs and leaves the
                // dialog's outcome to that method.
                BaseActivity.contactUs(mContext);
            }
        });
        builder.create().show();
    }
}
