/*
 * Builds one search-result view from the current row of a book cursor and decides which rows
 * belong in the results. getSearchBookView fills a BookStoreView from the row and wires a click
 * that opens BookCardAlreadyInstalledActivity. isValid filters rows by id and search word. The
 * cursor must already sit on the wanted row.
 */
package com.renroro.relay.lalibrairie.entities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.BookCardAlreadyInstalledActivity;

import java.util.List;
import java.util.Locale;

public class SearchBookView {

	/**
	 * This method returns a view to show a book when a user search a book on BookStoreView 
	 */
	public static final View getSearchBookView(final Context context, final LayoutInflater inflater, final Cursor searchCursor,final String s){

		BookStoreView bookStoreView = new BookStoreView(context, inflater);
		final View searchedBook = bookStoreView.getView();
		BookStoreViewHolder bookViewHolder=bookStoreView.getHolder();

		bookViewHolder.title.setText(searchCursor.getString(searchCursor.getColumnIndex("title")));

		bookViewHolder.author.setText(searchCursor.getString(searchCursor.getColumnIndex("author")));

		// The cover_path column is read as raw image bytes and decoded; a null blob leaves the
		// cover image as inflated.
		final byte[] cover = searchCursor.getBlob(searchCursor.getColumnIndex("cover_path"));
		if (cover != null) {
			bookViewHolder.cover.setImageBitmap(BitmapFactory.decodeByteArray(cover, 0, cover.length, null));
		}



		// Keep the book path on the view for the click handler
		final String bookPath=searchCursor.getString(searchCursor.getColumnIndex("path"));
		searchedBook.setTag(bookPath);
		// Set the id onto the view to be able to get it after  and only on Title
		bookViewHolder.title.setTag(searchCursor.getString(searchCursor.getColumnIndex("_id")));
		// The handler reads both tags back at click time, so it does not depend on where the
		// cursor is by then.
		searchedBook.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if (searchedBook.getTag() == null) {
							// The path reaches the activity through a static setter, not the
							// intent, so it is set before startActivity.
							BookCardAlreadyInstalledActivity.setPath(null);
						} else {
							BookCardAlreadyInstalledActivity.setPath(searchedBook.getTag().toString());
						}
						Intent intent = new Intent();
						intent.setClass(context, BookCardAlreadyInstalledActivity.class);
						intent.putExtra("is_book_id", true);
						// Parses the _id string kept on the title view; an id that is not numeric
						// throws NumberFormatException.
						intent.putExtra("book_id", Long.parseLong(searchedBook.findViewById(R.id.title).getTag().toString()));
						context.startActivity(intent);
					}
				});
		return searchedBook;

	}

	public static boolean isValid(final Cursor searchCursor,final List<Integer> id, final String initialWord) {
		// True when the row's _id is not yet in id and the title or author contains initialWord,
		// ignoring case in the default locale. For example, "hugo" matches author "Victor Hugo" if
		// that id is unlisted.
		return !id.contains(Integer.valueOf(searchCursor.getInt(searchCursor.getColumnIndex("_id")))) && (
			searchCursor.getString(searchCursor.getColumnIndex("title")).toLowerCase(Locale.getDefault())
				.contains(initialWord.toLowerCase(Locale.getDefault()))
							|| searchCursor.getString(searchCursor.getColumnIndex("author")).
								toLowerCase(Locale.getDefault())
								.contains(initialWord.toLowerCase(Locale.getDefault())));
	}
}
