/*
 * Shows a purchase result as a dialog: cover, title, author, prices and card details, with both
 * buttons hidden until a library sync ends. setDialogInfo fills the fields before the first build,
 * or onCreateDialog restores them from saved state. onStart runs DownloadBookTask, whose
 * onPreExecute calls startProgress and whose onPostExecute calls endProgress. endProgress looks up
 * the book's EAN in the local books table and either flags an acquisition error or readies the
 * book for opening. The positive button then contacts support or downloads and opens the book,
 * syncing again first if the row is still missing; the negative button returns to the store tab.
 */
package com.renroro.relay.lalibrairie.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renroro.relay.lalibrairie.RenroroApplication;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.BaseActivity;
import com.renroro.relay.lalibrairie.activity.BookActivity;
import com.renroro.relay.lalibrairie.activity.CreateAccountActivity;
import com.renroro.relay.lalibrairie.activity.HomeActivity;
import com.renroro.relay.lalibrairie.adapters.HomePagerAdapter;
import com.renroro.relay.lalibrairie.db.DBSettings;
import com.renroro.relay.lalibrairie.service.RenroroService;
import com.renroro.relay.lalibrairie.user.DownloadBookFromCloudTask;
import com.renroro.relay.lalibrairie.user.SynchTask;
import com.renroro.relay.lalibrairie.utils.RenroroImageLoader;
import com.renroro.relay.lalibrairie.utils.ShelfCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PurchaceDialogFragment extends DialogFragment {

    private String sTextTitle;
    private String sTextAuthor;
    private String sCardNumber;
    private String sCardOwnerName;
    private String sCardType;
    private String sPriceTotal;
    private String sPriceSubtotal;
    private String sCoverUrl;
    private Bitmap bBookCover;
    private AlertDialog alertDialog;
    /**
     * Press state for each button: set on ACTION_DOWN and cleared when the finger leaves the
     * button, so a click runs only if the release happens on the button that was pressed.
     */
    private boolean positivePressed;
    private boolean negativePressed;
    private String sEan;
    private DialogInterface.OnClickListener onPositiveClickListener;
    private DialogInterface.OnClickListener onNegativeClickListener;
    private ProgressBar synchProgress;
    /**
     * Placeholder in the title strings that endProgress replaces with the total price.
     */
    private final String NUMBER_TAG = "#value";
    private TextView textDialogTitle;
    private TextView synchProgessText;
    /**
     * Set by endProgress when no row exists for sEan; it makes positiveClick open the contact path
     * instead of the book.
     */
    private Boolean bHasAcquisitionError = false;

    private final static String OUT_STATE_KEY_COVER = "key_cover";

    /**
     * Key for the nine text values, stored in the fixed order that onCreateDialog reads back by
     * index.
     */
    private final static String OUT_STATE_KEY_STRINGS = "key_value";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // On re-creation the fields set by setDialogInfo are gone, so they are read back from the
        // bundle; the string array is expected here because onSaveInstanceState writes it on every
        // save.
        if (savedInstanceState != null) {
            byte[] byteArray = savedInstanceState.getByteArray(OUT_STATE_KEY_COVER);
            if (byteArray != null)
                bBookCover = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, null);
            String[] strings = savedInstanceState.getStringArray(OUT_STATE_KEY_STRINGS);

            sTextTitle =strings[0];
            sTextAuthor =strings[1];
            sCardNumber =strings[2];
            sCardOwnerName =strings[3];
            sCardType =strings[4];
            sPriceTotal=strings[5];
            sPriceSubtotal=strings[6];
            sCoverUrl=strings[7];
            sEan =strings[8];
        }
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_purchase_result, null);
        ImageView imgCover = (ImageView) dialogView.findViewById(R.id.book_cover);
        // The image view is filled from the cover URL; the bitmap field is only written to and
        // read from saved state.
        RenroroImageLoader.load(imgCover, sCoverUrl);
        ((TextView)dialogView.findViewById(R.id.title)).setText(RenroroApplication.fromHtmlNoException(sTextTitle));
        ((TextView)dialogView.findViewById(R.id.author)).setText(RenroroApplication.fromHtmlNoException(sTextAuthor));
        ((TextView)dialogView.findViewById(R.id.subtotal)).setText(sPriceSubtotal);
        ((TextView)dialogView.findViewById(R.id.price_incl_vat)).setText(sPriceTotal);
        // A free purchase is found by comparing the total with the localized FREE text; it hides
        // the tax breakdown and uses the free-purchase title.
        if (getString(R.string.FREE).equals(sPriceTotal)){
            dialogView.findViewById(R.id.prices_ht).setVisibility(View.GONE);
            dialogView.findViewById(R.id.prices_delimiter).setVisibility(View.GONE);
            dialogView.findViewById(R.id.prices_vat_title).setVisibility(View.GONE);
            ((TextView)dialogView.findViewById(R.id.text_dialog_title)).setText(getString(R.string.purchese_dialog_title_free));
        }

        dialogView.findViewById(R.id.prices).setVisibility(View.VISIBLE);

        ((TextView)dialogView.findViewById(R.id.text_card_type)).setText(sCardType);
        ((TextView)dialogView.findViewById(R.id.text_credit_card_owner_name)).setText(sCardOwnerName);
        ((TextView)dialogView.findViewById(R.id.text_credit_card_number)).setText(sCardNumber);
        // The payment block is hidden when the subtotal equals FREE, so sPriceSubtotal must not be
        // null at this point.
        if (sPriceSubtotal.equals(getString(R.string.FREE)))
        dialogView.findViewById(R.id.layout_payment_methods).setVisibility(View.GONE);
        // Kept in fields because startProgress and endProgress update these views after the dialog
        // is built.
        synchProgress = (ProgressBar) dialogView.findViewById(R.id.progressBar_booksynch);
        synchProgessText = (TextView) dialogView.findViewById(R.id.progessText);
        textDialogTitle = (TextView) dialogView.findViewById(R.id.text_dialog_title);

        alt_bld.setView(dialogView);

        // The click listeners are registered, but the touch listeners set in onShow consume every
        // event, so presses are handled by positiveClick and negativeClick.
        alt_bld.setPositiveButton(getString(R.string.purchese_dialog_right_button_text),
                onPositiveClickListener);
        alt_bld.setNegativeButton(getString(R.string.purchese_dialog_left_button_text),
                onNegativeClickListener);
        alertDialog = alt_bld.create();
        // The buttons can be fetched only once the dialog is shown, so hiding them and attaching
        // touch handling happen in the show listener.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                final Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                final Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                // Hidden until endProgress shows both once the sync has finished.
                positiveButton.setVisibility(View.GONE);
                negativeButton.setVisibility(View.GONE);

                positiveButton.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // A press arms this button and disarms the other, moving focus here so
                        // only one button looks pressed at a time.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            positivePressed = true;
                            positiveButton.setFocusable(true);
                            positiveButton.setFocusableInTouchMode(true);
                            positiveButton.requestFocus();
                            negativePressed = false;
                            negativeButton.setFocusable(false);
                            negativeButton.setFocusableInTouchMode(false);
                            negativeButton.clearFocus();
                        }
                        // On release the action runs only if the button is still armed, then it is
                        // disarmed whatever happened.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (positivePressed) {
                                positiveClick();
                            }
                            positivePressed = false;
                            positiveButton.setFocusable(false);
                            positiveButton.setFocusableInTouchMode(false);
                            positiveButton.clearFocus();
                        }

                        // Coordinates are relative to the button, so x below 0 or above its width,
                        // or y outside its height, means the finger has left it; disarming here
                        // turns the later release into a no-op.
                        if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            if ((event.getX() < 0)
                                    || (event.getX() > positiveButton.getWidth())
                                    || (event.getY() < 0)
                                    || (event.getY() > positiveButton.getHeight())) {
                                positivePressed = false;
                                positiveButton.setFocusable(false);
                                positiveButton.setFocusableInTouchMode(false);
                                positiveButton.clearFocus();
                            }
                        }

                        // Returning true consumes every event, so the button's normal click
                        // handling and the automatic dismiss never run.
                        return true;
                    }
                });

                negativeButton.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Same press rules as the positive button, with the roles of the two buttons
                        // swapped.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            negativePressed = true;
                            negativeButton.setFocusable(true);
                            negativeButton.setFocusableInTouchMode(true);
                            negativeButton.requestFocus();
                            positivePressed = false;
                            positiveButton.setFocusable(false);
                            positiveButton.setFocusableInTouchMode(false);
                            positiveButton.clearFocus();
                        }
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if(negativePressed) {
                                negativeClick();
                            }
                            negativePressed = false;
                            negativeButton.setFocusable(false);
                            negativeButton.setFocusableInTouchMode(false);
                            negativeButton.clearFocus();

                        }

                        if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            if ((event.getX() < 0)
                                    || (event.getX() > negativeButton.getWidth())
                                    || (event.getY() < 0)
                                    || (event.getY() > negativeButton.getHeight())) {
                                negativePressed = false;
                                negativeButton.setFocusable(false);
                                negativeButton.setFocusableInTouchMode(false);
                                negativeButton.clearFocus();
                            }

                        }
                        return true;
                    }
                });


            }
        });
        return alertDialog;
    }

    /**
     * Closes any book screen that is already open, then checks whether the purchased book has a
     * row in the local books table.
     */
    private void positiveClick(){
        if (BaseActivity.currentOpenBook != null) {
            BaseActivity.currentOpenBook.finish();
            BaseActivity.currentOpenBook = null;
        }
        Cursor curs=getActivity().getContentResolver().query(DBSettings.CONTENT_BOOKS_TABLE_URI, null,
                "ean=?", new String[]{sEan}, null);
        // After a failed acquisition the button reads contact us: the host is finished and support
        // is opened, and the cursor is closed before the early return.
        if(bHasAcquisitionError)
        {
            getActivity().finish();
            BaseActivity.contactUs(getActivity());
            curs.close();
            return;
        }
        // No row yet: a fresh sync runs first, and the cloud download starts only in its
        // completion callback. That sync's onPreExecute shows the progress views again.
        if (curs.getCount() == 0){
            new DownloadBookTask(getActivity(), BaseActivity.getLoginToken(), null, new onSyncComplete() {
                @Override
                public void onComplete() {
                    new DownloadBookFromCloudTask(getActivity(), getActivity().getSupportFragmentManager(), sEan, sTextAuthor, sTextTitle,
                            new DownloadBookFromCloudTask.onSuccessDownload() {
                        @Override
                        public void onSuccess(long id) {
                            // The downloaded book's row id is passed as the id extra to open it,
                            // then the purchase screen is finished.
                            getActivity().startActivity(new Intent(getActivity(), BookActivity.class)
                                    .putExtra("id", id));
                            getActivity().finish();
                        }
                    }).execute();
                }
            }).execute();
        }
        else {
            // The row already exists, so the download starts at once.
            new DownloadBookFromCloudTask(getActivity(), getActivity().getSupportFragmentManager(), sEan, sTextAuthor, sTextTitle,
                    new DownloadBookFromCloudTask.onSuccessDownload() {
                        @Override
                        public void onSuccess(long id) {
                            getActivity().startActivity(new Intent(getActivity(), BookActivity.class)
                                    .putExtra("id", id));
                            getActivity().finish();
                        }
                    }).execute();
        }
        curs.close();

    }

    /**
     * Finishes the host, dismisses the dialog and opens the home screen on its store tab.
     */
    private void negativeClick(){
        getActivity().finish();
        alertDialog.dismiss();
        Intent intent = HomeActivity.getSwitchIntent(getActivity(), HomePagerAdapter.STORE);
        startActivity(intent);
    }

    /**
     * Runs each time the fragment starts, so the shelf cache is cleared and a sync is started
     * again; with no callback, the sync only updates the dialog through startProgress and
     * endProgress.
     */
    @Override
    public void onStart() {
        super.onStart();
        ShelfCache.clearUserCache(getActivity());
        new DownloadBookTask(getActivity(),BaseActivity.getLoginToken(), null, null)
                .execute();

    }

    /**
     * Must be called before the dialog is first shown, since onCreateDialog reads these fields
     * directly; sEan is the key used in every books-table lookup.
     */
    public void setDialogInfo(Bitmap bBookCover, String sTextTitle, String sTextAuthor,
                              String sCardNumber, String sCardOwnerName, String sCardType,
                              String sPriceTotal, String sPriceSubtotal, String sCoverUrl, String sEan) {
        this.bBookCover = bBookCover;
        this.sTextTitle = sTextTitle;
        this.sTextAuthor = sTextAuthor;
        this.sCardNumber = sCardNumber;
        this.sCardOwnerName = sCardOwnerName;
        this.sCardType = sCardType;
        this.sPriceTotal = sPriceTotal;
        this.sPriceSubtotal = sPriceSubtotal;
        this.sCoverUrl = sCoverUrl;
        this.sEan = sEan;
    }

    /**
     * Shows the sync progress and hides the negative button so the user cannot leave while the
     * sync runs.
     */
    public void startProgress(){
        synchProgress.setVisibility(View.VISIBLE);
        synchProgessText.setVisibility(View.VISIBLE);
        alertDialog.getButton(Dialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
    }

    /**
     * The result flag is not read; success depends only on whether the books table now holds a row
     * for sEan.
     */
    public void endProgress(Boolean result){
        synchProgress.setVisibility(View.INVISIBLE);
        Cursor curs=getActivity().getContentResolver().query(DBSettings.CONTENT_BOOKS_TABLE_URI, null,
                "ean=?", new String[]{sEan}, null);
        // No row means the purchase was not delivered: the text turns red, the positive button
        // becomes contact us, and the failure title gets the price in place of the tag. For
        // example, with a total of 4,99 €, the tag in the title string becomes 4,99 €.
        if (curs.getCount() == 0) {
            bHasAcquisitionError = true;
            synchProgessText.setTextColor(Color.RED);
            synchProgessText.setText(getString(R.string.purchase_acquisition_error));
            alertDialog.getButton(Dialog.BUTTON_POSITIVE).setText(getString(R.string.contact_us));
            textDialogTitle.setTextColor(Color.RED);
            textDialogTitle.setText(getString(R.string.purchese_dialog_title_failed).replace(NUMBER_TAG, sPriceTotal));
        }
        else {
            // The flag is reset here as well, so a later sync that finds the row clears an earlier
            // error.
            bHasAcquisitionError = false;
            alertDialog.getButton(Dialog.BUTTON_POSITIVE).setText(getString(R.string.purchese_dialog_right_button_text));
            synchProgessText.setTextColor(Color.BLACK);
            synchProgessText.setText(getString(R.string.sync_complet));
            textDialogTitle.setText(getString(R.string.purchese_dialog_title).replace(NUMBER_TAG, sPriceTotal));
        }
        curs.close();
        // Both buttons appear only now, after either outcome.
        alertDialog.getButton(Dialog.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
        alertDialog.getButton(Dialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save to Bundle object the values you want to recreate the Dialog.
        if (bBookCover != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The cover is saved as a full-quality JPEG byte array, which onCreateDialog decodes
            // back into a bitmap.
            bBookCover.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            outState.putByteArray(OUT_STATE_KEY_COVER, byteArray);
        }
        // The order must match indices 0 to 8 in onCreateDialog; adding a value means changing
        // both places.
        outState.putStringArray(OUT_STATE_KEY_STRINGS, new String[]{sTextTitle, sTextAuthor, sCardNumber,
                sCardOwnerName, sCardType, sPriceTotal, sPriceSubtotal, sCoverUrl, sEan});
    }

    /**
     * Inner class, so its callbacks can update this fragment's views and fields through
     * startProgress and endProgress.
     */
    public class DownloadBookTask extends SynchTask{
        private onSyncComplete callback;


        public DownloadBookTask(Context mContext, String mToken,
                                CreateAccountActivity.onCreateAccout mONCreateAccout,onSyncComplete callback) {
            // No account-creation callback is passed; both places that create this task pass null
            // for it.
            super(mContext, mToken, mONCreateAccout);
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            // Stops the background service's sync before this one starts, then shows the progress
            // views.
            RenroroService.stopSync();
            startProgress();

        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // A fragment detached meanwhile (its screen recreated) leaves the dialog to the new
            // one, whose onStart runs its own sync.
            if (!isAdded())
                return;
            endProgress(result);
            // The callback is optional: null when started from onStart, and set when positiveClick
            // needs to download after the sync.
            if(callback != null)
                callback.onComplete();
        }
    }


    /**
     * Called after endProgress has updated the dialog, so the callback sees the current error
     * state.
     */
    public interface onSyncComplete{
        void onComplete();
    }


}
