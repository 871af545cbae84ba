/*
 * Base class for the account activation screens. onCreate reads three optional intent extras into
 * fields for subclasses: whether to redirect to the library, the id of a book to open after
 * success, and whether to finish afterwards. It also adds a view-less MenuFragment whose home
 * button finishes the activity. openBook loads that book's row, downloads the book, then opens it
 * in BookActivity.
 */
package com.renroro.relay.lalibrairie.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.renroro.relay.lalibrairie.db.DBSettings;
import com.renroro.relay.lalibrairie.user.DownloadBookFromCloudTask;

public abstract class BaseAdobeAccountActivity extends BaseActivity {

  public static final String IS_FINISH_AFTER = "is_finish_after";
  public static final String EXTRA_OPEN_BOOK_AFTER_ACTIVATION_SUCCESS = "extra_open_book_after_activation_success";
  private final String FRAGMENT_TAG = "menuFragment";

  protected boolean isNeedRedirectLibrary = false;
  /**
   * Zero, unless the intent carries a book id. openBook queries the row with this id.
   */
  protected long bookToOpenIfSuccess = 0;
  protected boolean isFinishAfter = false;

  public static class MenuFragment extends SherlockFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
      case android.R.id.home:
        getActivity().finish();
        break;

      default:
        break;
      }
      // Returns true for every item, so selections that reach this fragment are treated as handled
      // even when nothing is done.
      return true;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The extras are checked for null and for the key, so a missing flag keeps the false default.
    if (getIntent().getExtras() != null
        && getIntent().getExtras().containsKey("extra_redirect_library")) {
      isNeedRedirectLibrary = getIntent().getExtras().getBoolean("extra_redirect_library");
    }

    if (getIntent().getExtras() != null
        && getIntent().getExtras().containsKey(EXTRA_OPEN_BOOK_AFTER_ACTIVATION_SUCCESS)) {
      bookToOpenIfSuccess = getIntent().getExtras().getLong(EXTRA_OPEN_BOOK_AFTER_ACTIVATION_SUCCESS);
    }

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    final FragmentManager fragmentManager = getSupportFragmentManager();
    final Fragment menuFragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG);

    isFinishAfter = getIntent().getBooleanExtra(IS_FINISH_AFTER, false);
    // After a configuration change the fragment manager restores the tagged fragment, so the
    // lookup by tag prevents adding a second MenuFragment.
    if (menuFragment == null) {
      final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
      fragmentTransaction.add(new MenuFragment(), FRAGMENT_TAG);
      fragmentTransaction.commit();
    }
  }

  /**
   * Expects a row whose _id equals bookToOpenIfSuccess. Its ean, author and title are read, then
   * the cursor is closed before the download task starts.
   */
  public void openBook() {
    final Cursor curs = this.getContentResolver().query(
        DBSettings.CONTENT_BOOKS_TABLE_URI,
        null,
        "_id=?", new String[] { Long.toString(bookToOpenIfSuccess) }, null);

    curs.moveToFirst();

    final String ean = curs.getString(curs.getColumnIndex("ean"));
    final String author = curs.getString(curs.getColumnIndex("author"));
    final String title = curs.getString(curs.getColumnIndex("title"));

    curs.close();
    DownloadBookFromCloudTask task = new DownloadBookFromCloudTask(this,
        getSupportFragmentManager(), ean, author, title, new DownloadBookFromCloudTask.onSuccessDownload() {

          // The id passed here is the one opened in BookActivity, and this activity then finishes.
          @Override
          public void onSuccess(long id) {
            Intent intent = new Intent(BaseAdobeAccountActivity.this, BookActivity.class);
            intent.putExtra("id", id);
            BaseAdobeAccountActivity.this.startActivity(intent);
            finish();
          }
        });
    task.execute();
  }
}
