/*
 * Action-bar menu shown while text is selected in the book reader. setSelection supplies the
 * selected text and highlight range. onCreate restyles the action bar, and onCreateOptionsMenu
 * takes the reader view and document info from BookActivity's book fragment. The menu items do
 * five things: clear the selection and return to the reading-space menu, search the document for
 * the text, save a highlight, save a note, or copy the text to the clipboard. Highlights and notes
 * are refused before the first chapter, and after a save the reading-space fragment's adapters are
 * rebuilt.
 */
package com.renroro.relay.lalibrairie.fragment;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.BookActivity;
import com.renroro.relay.lalibrairie.dialog.NoteDialogFragment;
import com.renroro.relay.lalibrairie.entities.BookContent;
import com.rennobex.bookeenreaderlib.DocumentInfo;
import com.rennobex.bookeenreaderlib.ReaderView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TextSelectionMenuFragment extends SherlockFragment {
	private final String TAG = "TextSelectionMenuFrag";
	private final String CLIP_TEXT_LABEL = "selectedTextLabel";
	private String selectedText;
	private ReaderView.HighlightInfo highlightInfo;
	private boolean isActive;
	private ReaderView readerView;
	private DocumentInfo documentInfo;
	private ActionBar actionBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title is only non-null if setSelection ran before onCreate. Later setSelection calls
		// update it through the stored actionBar.
		actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setIcon(R.drawable.ic_action_done);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_action_bar_select));
		actionBar.setDisplayShowCustomEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(selectedText);
		setHasOptionsMenu(true);
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.text_selection_menu, menu);
		// readerView and documentInfo are assigned only here, so every item handler depends on the
		// menu having been created first.
		readerView = BookActivity.getBookFragment().getReaderView();
		isActive = true;
		// The color spinner sits inside the color item's action view, and its adapter supplies a
		// single row.
		Spinner spinner = (Spinner) menu.findItem(R.id.action_color_selected).getActionView()
				.findViewById(R.id.color_spinner);
		spinner.setAdapter(new ColorSpinnerAdapter());

		documentInfo = readerView.getLoadedDocumentInfo();

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {

			case android.R.id.home:
				// Removes all highlights and clears the book selection, then removes this
				// fragment. The reading-space menu fragment is removed and re-added in separate
				// transactions, and the bottom menu is hidden.
				readerView.removeAllHighlightedTerms();
				readerView.repaintView();
				BookActivity.getBookFragment().clearSelection();
				getActivity().getSupportFragmentManager().beginTransaction()
						.remove(BookActivity.getTextSelectionFragment()).commit();
				getActivity().getSupportFragmentManager().beginTransaction()
						.remove(BookActivity.getReadingSpaceMenuFragment()).commit();
				getActivity().getSupportFragmentManager().beginTransaction()
						.add(BookActivity.getReadingSpaceMenuFragment(), "menuFragment").commit();
				BookActivity.getBookFragment().hideBottomMenu();

				isActive = false;
				break;

			case R.id.action_search:
				isActive = false;
				getActivity().getSupportFragmentManager().beginTransaction()
						.remove(BookActivity.getTextSelectionFragment()).commit();
				BookActivity.getSearchResultMenuFragment().setSearchText(selectedText);
				// findText runs over the whole document, and its result is handed over before the
				// search fragment is added.
				BookActivity.getSearchResultMenuFragment().setSearchResult(documentInfo.findText(selectedText));
				getActivity().getSupportFragmentManager().beginTransaction()
						.add(BookActivity.getSearchResultMenuFragment(), "searchMenuFragment").commit();

				break;
			case R.id.action_highlight:

				try {

					// Only TOC entries with level above 0 are kept, and the first kept entry's
					// page marks the first chapter. For example, first chapter at page 5 and
					// current page 3 shows a toast and saves nothing.
					DocumentInfo.TOCRecord[] mTOCRecord = readerView.getLoadedDocumentInfo().getTOC();
					List<BookContent> bookContentList = new ArrayList<BookContent>();
					for (DocumentInfo.TOCRecord record : mTOCRecord)
						if (record.getLevel() > 0)
							bookContentList.add(new BookContent(record.getTitle().trim(), record.getLevel(), 0, 0, 0,
									record.getBookmark(), record.getPage()));

					// Highlights are only allowed from the first chapter on
					if (bookContentList.size() == 0 || readerView.getCurrentPage() < bookContentList.get(0).getPage()) {
						Toast.makeText(getActivity(), getResources().getString(R.string.highlight_error),
								Toast.LENGTH_SHORT).show();
						// Returns true so the press counts as handled even though nothing was
						// saved.
						return true;
					}

					// Saves the range by its start and end bookmarks together with the text. An
					// IOException is only logged, and no toast appears.
					documentInfo.saveHighlight(highlightInfo.getStartBookmark(), highlightInfo.getEndBookmark(),
							highlightInfo.getText());

					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.highlight_saved),
							Toast.LENGTH_SHORT).show();

					// Rebuilds the reading-space menu fragment's adapters so its annotation list
					// can show the new entry.
					reinitAnnotationList();

				} catch (IOException e) {
					Log.e(TAG, "saveHighlight error:", e);
				}

				break;
			case R.id.action_add_note:
				final String tag = "NoteDialogFragment";
				DocumentInfo.TOCRecord[] mTOCRecord = readerView.getLoadedDocumentInfo().getTOC();
				List<BookContent> bookContentList = new ArrayList<BookContent>();
				for (DocumentInfo.TOCRecord record : mTOCRecord)
					if (record.getLevel() > 0)
						bookContentList.add(new BookContent(record.getTitle().trim(), record.getLevel(), 0, 0, 0,
								record.getBookmark(), record.getPage()));

				// The same first-chapter check as for highlights, with the annotation error
				// message.
				if (bookContentList.size() == 0 || readerView.getCurrentPage() < bookContentList.get(0).getPage()) {
					Toast.makeText(getActivity(), getResources().getString(R.string.annotation_error),
							Toast.LENGTH_SHORT).show();
					return true;
				}

				final NoteDialogFragment dialogFragment = new NoteDialogFragment();
				dialogFragment.setHighlightedText(selectedText);
				// The save happens inside the dialog callback, and the listener never checks
				// which, so it saves the note on every call the dialog makes to it.
				dialogFragment.setOnClickListener(new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String noteText = dialogFragment.getNoteText();
						try {

							documentInfo.saveTextAnnotation(highlightInfo.getStartBookmark(),
									highlightInfo.getEndBookmark(), highlightInfo.getText(), noteText);

							Toast.makeText(getActivity(),
									getActivity().getResources().getString(R.string.annotation_saved),
									Toast.LENGTH_SHORT).show();

							reinitAnnotationList();

						} catch (IOException e) {
							Log.e(TAG, "saveTextAnnotation error:", e);
						}
					}
				});

				dialogFragment.show(getActivity().getSupportFragmentManager(), tag);

				break;
			case R.id.action_copy:
				// Below Honeycomb this uses android.text.ClipboardManager's setText; newer
				// versions wrap the text in a labelled ClipData.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(
							Context.CLIPBOARD_SERVICE);
					clipboard.setText(selectedText);
				} else {
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity()
							.getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText(CLIP_TEXT_LABEL, selectedText);
					clipboard.setPrimaryClip(clip);
				}
				break;
		}
		// Every id returns true, including ids with no case here.
		return true;
	}

	private void reinitAnnotationList() {
		BookActivity.getReadingSpaceMenuFragment().initAdapters();
	}

	/**
	 * Stores the text and its highlight range for later menu actions. The title changes only if
	 * onCreate has already fetched the action bar.
	 */
	public void setSelection(ReaderView.HighlightInfo highlightInfo) {
		selectedText = highlightInfo.getText();
		this.highlightInfo = highlightInfo;
		if (actionBar != null)
			actionBar.setTitle(selectedText);
	}

	public boolean isActive() {
		return isActive;
	}

	/**
	 * Spinner adapter with exactly one row and a null item. Both views are inflated from fixed
	 * layouts without binding any data, and a given convertView is returned as-is.
	 */
	private class ColorSpinnerAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			if (null == convertView) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.color_spinner_dropdown_item, null);
			}
			return convertView;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (null == convertView) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.color_spinner_item, null);
			}
			return convertView;
		}
	}

}
