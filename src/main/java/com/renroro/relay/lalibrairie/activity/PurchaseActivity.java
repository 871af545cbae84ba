/*
 * Runs the order screen for one ebook. When an EAN extra is present it deletes catalog rows whose
 * item_type is 5 and fetches the ebook. A CursorLoader then reads the last such row to fill the
 * title, author, cover and EAN. The first non-empty load starts a basket update, whose result
 * fills the price table through setPrices and sets isBasketReady. The saved credit card is fetched
 * by getCard from onStart, from an empty load, or after a new card is added. The purchase button
 * moves through a check, confirm, purchase sequence, and the last step runs paymentProcess, which
 * on success deletes any trial file and shows the purchase dialog.
 */
package com.renroro.relay.lalibrairie.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.renroro.relay.lalibrairie.RenroroApplication;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.catalog.EntitesController;
import com.renroro.relay.lalibrairie.db.Catalog;
import com.renroro.relay.lalibrairie.db.DBSettings;
import com.renroro.relay.lalibrairie.dialog.PurchaceDialogFragment;
import com.renroro.relay.lalibrairie.entities.CreditCard;
import com.renroro.relay.lalibrairie.entities.PurchaseBasket;
import com.renroro.relay.lalibrairie.service.RenroroStoreRestService;
import com.renroro.relay.lalibrairie.utils.RenroroImageLoader;
import com.renroro.relay.lalibrairie.utils.CurrencyFormater;
import com.renroro.relay.lalibrairie.utils.ShelfCache;

import java.io.File;
import java.text.DecimalFormat;

/**
 * This activity shows the details of selected book and its prices calculated
 * for particular user. On creating it updates the basket and gets its details.
 * As soon as we received prices they are shown. We could return on this
 * activity after adding new credit card or while basket is loading, so in
 * onStart we check if we need to load the credit card info (needUpdateCard).
 */
public class PurchaseActivity extends SherlockFragmentActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private final String TAG = "PurchaseActivity";
	/**
	 * Placeholder inside the you_credit and vat string resources that is replaced with a formatted
	 * amount or percentage.
	 */
	private final String NUMBER_TAG = "#value";
	private ActionBar actionBar;
	private Bitmap bBookCover;
	private TableLayout prices;
	private TableRow priceSubtotal;
	private View priceDelimiter;
	private TextView pricesVatText;
	private TextView textTitle;
	private TextView textAuthor;
	private ImageView bookCover;
	private View layoutPurchase;
	private TextView cardNumber;
	private Button buttonPurchaseBook;
	private PurchaceDialogFragment dialogFragment;
	private TextView textYouCredit;
	private TextView textPriceExclVat;
	private TextView textVatPercent;
	private TextView youCredit;
	private TextView vat;
	private TextView priceInclVat;
	private TextView subtotal;
	/**
	 * The price fields hold the last basket values, read by paymentProcess and the purchase
	 * button.
	 */
	private double vatAmount;
	private double vatPercent;
	private double priceExclVat;
	private double priceTotal;
	private double credit;
	/**
	 * Always priceExclVat + vatAmount, for example 10.00 + 0.55 = 10.55, and shown as the
	 * subtotal.
	 */
	private double subtotalPrice;
	/**
	 * Set true only after a successful basket update and set false again after a successful
	 * payment; the purchase tap starts payment only while it is true.
	 */
	private boolean isBasketReady;
	private String ean;
	/**
	 * Starts with the default currency format and is rebuilt with the basket's currency before
	 * prices are shown.
	 */
	private DecimalFormat formater;
	private static final int LOADER = 4;
	/**
	 * Makes the basket update and cover load run only on the first non-empty cursor, because the
	 * loader can deliver again when the catalog changes.
	 */
	private boolean isFirst = true;

	private CreditCard card;
	/**
	 * True between onPause and onStart; getCard does nothing while it is set.
	 */
	private boolean interrupted;
	private String currency;
	private ProgressDialog dialog;
	private String sCardNumber;
	private String sCardOwnerName;
	private String sCardType;
	private String sPriceTotal;
	private String sPriceSubtotal;
	private String sTextAuthor;
	private String sTextTitle;
	private String sCoverUrl;
	/**
	 * Starts true so the first onStart fetches the card; getCard clears it only when it actually
	 * runs.
	 */
	private boolean needUpdateCard = true;
	/**
	 * Set when the success dialog cannot be shown at payment time, so onResume shows it instead.
	 */
	private boolean needToShowFragment = false;
	private boolean purchaseChecked = false;
	private boolean confirmPayment = false;
	/**
	 * Set by setPrices when the price excluding VAT is zero; it lets a single tap on the checkbox
	 * go straight to the purchase state.
	 */
	private boolean freeEbook = false;
	/**
	 * Request code matched in onActivityResult for the add-card result.
	 */
	private static final int REQUEST_NEW_CARD = 101;

	/**
	 * Maps the two flags to three button states: both true shows the blue purchase button, checked
	 * but unconfirmed shows the green confirm button, and unchecked hides it.
	 */
	private void updatePurchaseButtonState() {
		if (purchaseChecked && confirmPayment) {
			buttonPurchaseBook.setText(getString(R.string.purchase_book));
			buttonPurchaseBook.setBackgroundColor(getResources().getColor(
					R.color.blue));
			buttonPurchaseBook.setVisibility(View.VISIBLE);
		} else if (purchaseChecked && !confirmPayment) {
			buttonPurchaseBook
					.setText(getString(R.string.confirm_purchase_payment));
			buttonPurchaseBook.setBackgroundColor(getResources().getColor(
					R.color.light_green));
			buttonPurchaseBook.setVisibility(View.VISIBLE);
		} else {
			buttonPurchaseBook.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_purchase);

		actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.ic_book);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.order));

		bookCover = (ImageView) findViewById(R.id.book_cover);
		textTitle = (TextView) findViewById(R.id.title);
		textAuthor = (TextView) findViewById(R.id.author);
		cardNumber = (TextView) findViewById(R.id.text_credit_card_number);
		layoutPurchase = findViewById(R.id.layout_purchase);
		buttonPurchaseBook = (Button) findViewById(R.id.button_purchase_book);
		// Both flags are false at this point, so the button starts hidden.
		updatePurchaseButtonState();
		formater = new CurrencyFormater().getCurrencyFormat();
		priceInclVat = (TextView) findViewById(R.id.price_incl_vat);
		youCredit = (TextView) findViewById(R.id.you_credit);
		vat = (TextView) findViewById(R.id.vat);
		textPriceExclVat = (TextView) findViewById(R.id.price_excl_vat);
		subtotal = (TextView) findViewById(R.id.subtotal);
		textYouCredit = (TextView) findViewById(R.id.text_you_credit);
		textVatPercent = (TextView) findViewById(R.id.vat_percent);
		prices = (TableLayout) findViewById(R.id.prices);
		priceSubtotal = (TableRow) findViewById(R.id.price_subtotal);
		priceDelimiter = findViewById(R.id.price_delimiter);
		pricesVatText = (TextView) findViewById(R.id.price_vat_text);

		// The progress dialog cannot be cancelled; it is dismissed by the basket result or by an
		// empty load.
		dialog = new ProgressDialog(this);
		dialog.setCancelable(false);
		dialog.setMessage(getString(R.string.updating_basket));
		dialog.show();

		CheckBox cb = (CheckBox) findViewById(R.id.purchase_checkbox);

		cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap flips the checked state and resets confirmation to freeEbook, so a paid
				// book needs a fresh confirm tap after re-checking.
				purchaseChecked = !purchaseChecked;
				confirmPayment = freeEbook;
				updatePurchaseButtonState();
			}
		});

		dialogFragment = new PurchaceDialogFragment();

		buttonPurchaseBook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first tap on a paid book only moves the button to its confirm state, and the
				// next tap purchases.
				if (!confirmPayment) {
					confirmPayment = true;
					updatePurchaseButtonState();
				} else {
					dialogFragment.setCancelable(false);
					// Dialog contents are filled before payment so the success dialog shows the
					// current book, card and prices.
					dialogFragment.setDialogInfo(bBookCover, sTextTitle,
							sTextAuthor, sCardNumber, sCardOwnerName,
							sCardType, sPriceTotal, sPriceSubtotal, sCoverUrl,
							ean);
					bBookCover = null;

					// If the basket result has not arrived yet, the tap does nothing beyond
					// preparing the dialog.
					if (isBasketReady) {
						paymentProcess();
					}
				}
			}
		});

		if ((getIntent().getExtras() != null)
				&& (getIntent().getStringExtra("ean_extra") != null)) {

			// Old rows of item_type 5 are removed so the loader sees only the ebook fetched next.
			getContentResolver().delete(Catalog.Item.CONTENT_URI, "item_type=?",
					new String[] { Integer.toString(5) });

			EntitesController.getEbookById(this, new ResultReceiver(
					new Handler()) {

				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {

					// Result codes other than 1 are ignored; on an error the screen closes after a
					// toast.
					if (resultCode == 1) {

						if (resultData != null
								&& !resultData.containsKey("RESULT_ERROR_CODE")) {
							getSupportLoaderManager().restartLoader(LOADER,
									null, PurchaseActivity.this);
						} else {
							if (resultData != null) {
								Log.e(TAG,
										resultData.getString("RESULT_ERROR_MESSAGE"));
							} else {
								Log.e(TAG, "Error in onReceiveResult");
							}
							Toast.makeText(PurchaseActivity.this,
									getString(R.string.error_updating_basket),
									Toast.LENGTH_SHORT).show();
							finish();
						}
					}
				}
			}, getIntent().getStringExtra("ean_extra"));
		} else {
			// Without an EAN extra, rows already in the catalog are loaded directly.
			getSupportLoaderManager().restartLoader(LOADER, null, this);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		// Up closes the screen; true is returned for every item.
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Selects the same item_type 5 rows that onCreate clears and refills.
		CursorLoader cursorLoader = new CursorLoader(this, Catalog.Item.CONTENT_URI,
				null, "item_type = 5", null, "");
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (cursor != null && cursor.getCount() != 0) {

			// If several rows match, the last one supplies the book.
			cursor.moveToLast();

			sTextAuthor = cursor
					.getString(cursor.getColumnIndex("all_authors"));
			sTextTitle = cursor.getString(cursor
					.getColumnIndex("title"));
			sCoverUrl = cursor.getString(cursor
					.getColumnIndex("cover_full_url"));

			textAuthor.setText(RenroroApplication.fromHtmlNoException(
					sTextAuthor));
			textTitle.setText(RenroroApplication
					.fromHtmlNoException(sTextTitle));

			ean = cursor.getString(cursor
					.getColumnIndex("ean"));

			// The basket update, and the cover load when no bitmap is held, run once per activity
			// instance.
			if (isFirst) {
				updateBasket(ean);

				if (bBookCover == null) {
					String url = cursor
							.getString(cursor
									.getColumnIndex("cover_full_url"));
					RenroroImageLoader.load(bookCover, url);
				}

				isFirst = false;
			}

		} else {
			// An empty cursor while finishing needs no handling.
			if (isFinishing()) {
				return;
			}
			// The error toast appears only when no earlier load has set an EAN.
			if (ean == null) {
				Toast.makeText(this, getString(R.string.get_book_error),
						Toast.LENGTH_SHORT).show();
			}

			// The progress dialog is dismissed here and the card is still fetched, so the screen
			// does not stay blocked.
			dialog.dismiss();
			getCard();
		}
	}

	private void setPrices(PurchaseBasket basket) {

		vatAmount = basket.getTva_amount();
		vatPercent = basket.getTva();
		priceExclVat = basket.getPrice_ht();
		priceTotal = basket.getPrice_ttc();
		credit = basket.getCredit();
		subtotalPrice = priceExclVat + vatAmount;

		// A zero price excluding VAT makes the book free: the subtotal rows, payment methods,
		// subtotal row, delimiter and VAT text are hidden, and both price strings become the FREE
		// text.
		if (priceExclVat == 0) {
			freeEbook = true;
			String str;
			CheckBox cb = (CheckBox) findViewById(R.id.purchase_checkbox);
			str = getString(R.string.purchase_checkbox_free);
			cb.setText(str);
			setSubtotalsFieldsVisability(View.GONE);
			setPaymentMethodsVisability(View.GONE);
			sPriceSubtotal = getString(R.string.FREE);
			sPriceTotal = getString(R.string.FREE);
			layoutPurchase.setVisibility(View.VISIBLE);
			priceSubtotal.setVisibility(View.GONE);
			priceDelimiter.setVisibility(View.GONE);
			pricesVatText.setVisibility(View.GONE);
		} else {
			// Payment methods are hidden only when credit exactly equals the subtotal, for example
			// subtotal 10.55 and credit 10.55.
			if (subtotalPrice == credit) {
				setPaymentMethodsVisability(View.GONE);
			} else {
				setPaymentMethodsVisability(View.VISIBLE);
			}
			setSubtotalsFieldsVisability(View.VISIBLE);
			sPriceTotal = formater.format(priceTotal);
			textPriceExclVat.setText(formater.format(priceExclVat));
			vat.setText(formater.format(vatAmount));
			textYouCredit.setText(getString(R.string.you_credit).replace(
					NUMBER_TAG, formater.format(credit)));
			// The credit value text is set only for non-zero credit; the label above always shows
			// the amount.
			if(credit != 0)
				youCredit.setText(formater.format(credit));
			sPriceSubtotal = formater.format(subtotalPrice);
		}

		// Refreshes the button after freeEbook may have changed.
		updatePurchaseButtonState();
		layoutPurchase.setVisibility(View.VISIBLE);
		subtotal.setText(sPriceSubtotal);
		priceInclVat.setText(sPriceTotal);
		// The raw VAT rate is appended with a percent sign, for example 5.5 becomes "5.5%".
		textVatPercent.setText(getString(R.string.vat).replace(NUMBER_TAG,
				vatPercent + "%"));
		prices.setVisibility(View.VISIBLE);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult");

		// A newly added card forces a fresh card fetch and shows the payment methods again; a
		// cancel only shows a toast.
		if (requestCode == REQUEST_NEW_CARD && resultCode == Activity.RESULT_OK) {
			needUpdateCard = true;
			getCard();
			findViewById(R.id.layout_payment_methods).setVisibility(View.VISIBLE);
		} else if (requestCode == REQUEST_NEW_CARD
				&& resultCode == Activity.RESULT_CANCELED) {
			Toast.makeText(this, getString(R.string.new_card_error),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void setPaymentMethodsVisability(int visibility) {
		findViewById(R.id.layout_payment_methods).setVisibility(visibility);
	}

	private void setSubtotalsFieldsVisability(int visibility) {
		findViewById(R.id.row_price_excl_vat).setVisibility(visibility);
		findViewById(R.id.row_vat).setVisibility(visibility);
		findViewById(R.id.row_you_credit).setVisibility(visibility);
	}

	private void getCard() {
		// While paused the fetch is skipped and needUpdateCard stays unchanged, so the next
		// onStart retries if it was still true.
		if (!interrupted) {
			Log.d(TAG, "getCard");
			// A card already held by the service is used without a network request.
			card = RenroroStoreRestService.getCurrentCreditCard();

			if (card != null) {
				getCardInfo();
			} else {
				dialog.setMessage(getString(R.string.finding_credit_card));
				dialog.show();
				EntitesController.getCreditCard(PurchaseActivity.this,
						new ResultReceiver(new Handler()) {

							@Override
							protected void onReceiveResult(int resultCode,
									Bundle resultData) {

								Log.d(TAG, "getCard onReceiveResult");
								// The dialog may already be gone, so it is dismissed only when
								// showing.
								if (dialog.isShowing()) {
									dialog.dismiss();
								}
								if (resultCode == 1) {
									if (resultData != null
											&& !resultData
													.containsKey("RESULT_ERROR_CODE")) {
										card = RenroroStoreRestService
												.getCurrentCreditCard();
										Log.d(TAG, "getCard card " + card);

										if (card != null) {
											getCardInfo();
										} else {
											// With no card on file, or on any error, the purchase
											// layout is hidden but still takes up its space.
											layoutPurchase
													.setVisibility(View.INVISIBLE);
										}

									} else {
										if (resultData != null) {
											Log.e(TAG, resultData
													.getString("RESULT_ERROR_MESSAGE"));
										} else {
											Log.e(TAG, "Error in onReceiveResult");
										}
										layoutPurchase
												.setVisibility(View.INVISIBLE);
									}
								}
							}
						});
			}
			needUpdateCard = false;
		}
	}

	private void getCardInfo() {
		sCardNumber = card.getFormatedCardNumber();
		sCardOwnerName = card.getCardOvnerFirstName() + " "
				+ card.getCardOvnerLastName();
		// The card type is prefixed by the credit_card_type text, and the label shows that type
		// followed by the formatted number.
		sCardType = getString(R.string.credit_card_type) + card.getCardType();
		String composed = sCardType + " " + sCardNumber;
		cardNumber.setText(composed);
	}

	private void updateBasket(String ean) {
		Log.d(TAG, "updateBasket");

		// A null EAN sends no request, so the progress dialog stays until something else dismisses
		// it.
		if (ean != null) {
			EntitesController.updateBasket(this, ean,
					BaseActivity.getGeoCountry(getApplicationContext()), new ResultReceiver(
							new Handler()) {

						@Override
						protected void onReceiveResult(int resultCode,
								Bundle resultData) {
							Log.d(TAG, "updateBasket onReceiveResult");

							if (resultCode == 1) {
								if (resultData != null
										&& !resultData
												.containsKey("RESULT_ERROR_CODE")) {

									PurchaseBasket pb = RenroroStoreRestService
											.getPurchaseBasket();
									// The formatter is rebuilt for the basket currency before
									// setPrices uses it.
									currency = pb.getCurrency();
									formater = new CurrencyFormater(currency)
											.getCurrencyFormat();
									setPrices(pb);
									isBasketReady = true;

									if (dialog.isShowing()) {
										dialog.dismiss();
									}
								} else {
									if (dialog.isShowing()) {
										dialog.dismiss();
									}
									Toast.makeText(
											PurchaseActivity.this,
											getString(R.string.error_updating_basket),
											Toast.LENGTH_SHORT).show();
									// A failed basket update closes the screen.
									finish();
								}
							}
						}
					});
		}
	}

	private void paymentProcess() {
		Log.d(TAG, "paymentProcess");

		// The progress message differs for free books, which are still sent through the payment
		// request.
		if (priceExclVat == 0) {
			dialog.setMessage(getString(R.string.process_free));
		} else {
			dialog.setMessage(getString(R.string.process_payment));
		}
		dialog.setCancelable(false);
		dialog.show();

		// A save-card value of "1" is always sent.
		String saveCard = "1";

		EntitesController.paymentProcess(PurchaseActivity.this,
				String.valueOf(priceTotal),
				BaseActivity.getGeoCountry(getApplicationContext()), saveCard,
				new ResultReceiver(new Handler()) {

					@Override
					protected void onReceiveResult(int resultCode,
							Bundle resultData) {
						Log.d(TAG, "paymentProcess onReceiveResult");
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
						if (resultCode == 1) {
							if (resultData != null
									&& !resultData
											.containsKey("RESULT_ERROR_CODE")) {

								String result = resultData.getString("RESULT_MESSAGE");

								// Only a RESULT_MESSAGE of exactly "ok" counts as success;
								// anything else shows the payment error toast.
								if (result != null && !result.equals(null)
										&& result.equals("ok")) {
									// Clearing the flag stops a second payment from this screen.
									isBasketReady = false;
									checkForTrialBook(ean);
									final String tag = "PurchaceDialogFragment";
									// The user's shelf cache is cleared so the bought book is
									// reloaded.
									ShelfCache.clearUserCache(PurchaseActivity.this);
									try{
										// Showing a fragment can throw once the activity state is
										// saved; the flag lets onResume show it instead.
										dialogFragment.show(getSupportFragmentManager(),
												tag);
									} catch(Exception e) {
										// shown later in onResume
										needToShowFragment = true;
									}
								} else {
									Toast.makeText(
											PurchaseActivity.this,
											getString(R.string.error_process_payment),
											Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(
										PurchaseActivity.this,
										getString(R.string.error_process_payment),
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
	}

	protected void checkForTrialBook(String ean) {
		Cursor cursor = getContentResolver().query(
				DBSettings.CONTENT_BOOKS_TABLE_URI, null,
				"ean=?", new String[] { ean }, null);
		// Only the first book row with this EAN is checked.
		if (cursor.moveToFirst()) {
			String path = cursor.getString(cursor
					.getColumnIndex("path"));
			if (path.contains("_trial")) {
				path = path.replace("file://", "");
				File trialBook = new File(Uri.decode(path));
				boolean res = trialBook.delete();
				Log.d(TAG, "Deleting trial book " + path + " result: "
						+ (res ? "deleted" : "error"));
			}
		}
		cursor.close();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Blocks card fetching until the next onStart.
		interrupted = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		interrupted = false;
		// Fetches the card on the first start, or again if a fetch was skipped while paused.
		if (needUpdateCard)
			getCard();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Shows a success dialog that could not be shown during payment.
		if (needToShowFragment) {
			final String tag = "PurchaceDialogFragment";
			dialogFragment.show(getSupportFragmentManager(),
					tag);
			needToShowFragment = false;
		}
	}
}
