/*
 * Abstract base for screens that page through store books: subclasses supply the adapter and call
 * loadMore with each page URL. loadMore fetches JSON through Ion, records countResults and
 * maxResults, updates the "found" label, appends StoreBook entries and hides the progress bar. Any
 * failure swaps in the network-problem layout, whose retry restarts the activity.
 */
package com.renroro.relay.lalibrairie.activity;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.entities.StoreBook;
import com.renroro.relay.lalibrairie.utils.StoreBookAdapterInterface;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

/**
 * An activity showing a list of store books.
 */
public abstract class StoreBookListActivity extends BaseActivity {

    protected ProgressBar mProgressBar;

    public StoreBookListActivity() {
    }

    /**
     * The count of result from fetching url
     */
    protected int mCountResult = 0;
    /**
     * The maxResults value from the last response; together with mCountResult it decides whether
     * further requests are made.
     */
    protected int mmaxResults = 0;

    /**
     * A no internet connection button clicked
     */

    public void onNoNetworkRetry(View view) {
        // Has the View-parameter form used by android:onClick handlers; it relaunches the same
        // intent, so loading starts again from scratch.
        finish();
        startActivity(getIntent());
    }

    public void loadMore(String url) {
        // Let's not upload the list if we've reached the limit.
        if (0 < mCountResult && mmaxResults >= mCountResult) {
            return;
        }

        Ion.with(this)
            .load(url)
            .asJsonObject()
            .setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    try {

                        // Rethrowing sends request errors into the same catch as parse errors,
                        // such as a missing field making get() return null.
                        if (null != e)
                            throw e;

                        String nbResults = result.get("countResults").getAsString();
                        mCountResult = result.get("countResults").getAsInt();
                        mmaxResults = result.get("maxResults").getAsInt();
                        ((TextView)findViewById(R.id.found)).setText(nbResults + " " + getResources().getString(R.string.books_found));
                        JsonArray results = result.getAsJsonArray("items");

                        // An empty page still hides the progress bar; otherwise the loop hides it
                        // as items are added.
                        if (0 == results.size() && mProgressBar != null) {
                            mProgressBar.setVisibility(ProgressBar.GONE);
                        }

                        for (int i = 0; i < results.size(); i++) {
                            getAdapter().add(new StoreBook(results.get(i).getAsJsonObject()));
                            if (mProgressBar != null) {
                                mProgressBar.setVisibility(ProgressBar.GONE);
                            }
                        }

                    } catch (Exception noConnection) {
                        setContentView(R.layout.fragment_network_problem);
                    }
                }
            });
    }

    abstract protected StoreBookAdapterInterface getAdapter();
}
