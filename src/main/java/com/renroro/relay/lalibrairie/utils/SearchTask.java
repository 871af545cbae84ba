/*
 * A background task that searches the books content provider for a typed query and shows up to
 * about three result views. doInBackground scans every row and tests each whitespace-separated
 * keyword through SearchBookView.isValid. On a match it records the row's _id and builds a result
 * view. onPostExecute then adds the collected views to the container on the UI thread.
 * setupContainer sizes and positions that container under the search view.
 */
package com.renroro.relay.lalibrairie.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.actionbarsherlock.widget.SearchView;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.db.DBSettings;
import com.renroro.relay.lalibrairie.entities.SearchBookView;

import java.util.ArrayList;
import java.util.List;

public class SearchTask extends AsyncTask<Void, Void, Void>{

	private LinearLayout container;
	private Context context;
	private String query;
	
	private List<View> addedView;
	
	public SearchTask(Context context, LinearLayout container, String query) {
		this.context = context;
		this.container = container;
		this.query = query;
		addedView = new ArrayList<View>();
		
	}

	@Override
	protected Void doInBackground(Void... params) {
		
		// Every row and column of the books table is read, and matching happens in Java.
		Cursor cursor = context.getContentResolver().query(DBSettings.CONTENT_BOOKS_TABLE_URI, null,	null, null, null);
		
		// Collapsing whitespace runs keeps empty tokens out of the middle of the split, e.g. "le
		// petit" gives ["le","petit"]. A leading space still produces an empty first token.
		query = query.replaceAll("\\s+", " ");
		String[] keyWords = query.split(" ");		
		
		List<Integer> id = new ArrayList<Integer>();
		
		while (cursor.moveToNext()) {
			for(int i = 0; i < keyWords.length; i++) {
				// The ids recorded so far are passed in, so the check can see which rows already
				// produced a view.
				if(SearchBookView.isValid(cursor, id, keyWords[i])) {
					id.add(cursor.getInt(cursor.getColumnIndex("_id")));
					addedView.add(SearchBookView.getSearchBookView(context, LayoutInflater.from(context), cursor, query));
				}
			}
			// Checked only after every keyword of a row has been tried, so the count can exceed
			// three when one row yields more than one view.
			if(addedView.size() == 3)
				break;
		}		
		
		cursor.close();
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		
		// Views are added in the order rows were scanned.
		for(int i = 0; i < addedView.size(); i++)
			container.addView(addedView.get(i));
		
		if((addedView.size()) == 0) {
		}		
	}
	
	public static void setupContainer(Activity context, LinearLayout searchedContainer, SearchView searchView) {
		
		searchedContainer.setOrientation(LinearLayout.VERTICAL);
		// The width is copied from the search view at call time; a view that has not been laid out
		// yet reports 0.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(searchView.getWidth(), FrameLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = context.findViewById(R.id.action_show_menu).getWidth();
		searchedContainer.setLayoutParams(params);
		searchedContainer.setBackgroundColor(context.getResources().getColor(R.color.white));

	}


}
