/*
 * Builds the rows of an in-book search result list: matches from the reader library, grouped under
 * headers for the chapters they fall in. Call order matters. setSearchText must come before
 * setSearchResults, which filters and trims matches by that word. setContent must supply the table
 * of contents before any non-empty results are grouped, and either setter rebuilds the row list.
 * Rows are Header or ListItem objects behind the Item interface, and the adapter delegates view
 * type, view creation and enabled state to them.
 */
package com.renroro.relay.lalibrairie.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.entities.BookContent;
import com.rennobex.bookeenreaderlib.DocumentInfo;

import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter extends BaseAdapter {

	public enum RowType {
		LIST_ITEM, HEADER_ITEM
	}

	public SearchResultAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
	}

	/**
	 * Chapter entries in page order; each getPage value marks where that chapter starts.
	 */
	private List<BookContent> bookContentList;
	private DocumentInfo.SearchResult[] results;
	private Context context;
	/**
	 * Flat list of header and result rows. It stays null until setContent or setSearchResults has
	 * run, so getCount needs one of them first.
	 */
	private List<Item> items;
	private LayoutInflater mInflater;
	private String searchWord;

	public void setContent(List<BookContent> list) {
		this.bookContentList = list;
		createItemsList();
	}

	public interface Item {
		public int getViewType();

		public View getView(LayoutInflater inflater, View convertView);
	}

	/**
	 * Chapter i covers pages from its own start up to the next chapter's start, and the last
	 * chapter covers everything from its start on. A header is added once, before the first result
	 * that lands in that chapter, and the chapters flags stop repeats. Example: chapters at pages
	 * 0, 10 and 20 with results on pages 3, 5, 12 and 25 give header 0, 3, 5, header 10, 12,
	 * header 20, 25. Results before the first chapter get no header.
	 */
	private void createItemsList() {
		this.items = new ArrayList<Item>();
		if (results != null && results.length > 0) {
			if (bookContentList.size() > 1) {
				boolean chapters[] = new boolean[bookContentList.size()];
				for (int i = 0; i < chapters.length; i++) {
					chapters[i] = false;
				}
				for (DocumentInfo.SearchResult result : results) {
					for (int i = 0; i < bookContentList.size() - 1; i++) {
						if (bookContentList.get(i).getPage() <= result.getPage()
								&& result.getPage() < bookContentList.get(i + 1).getPage() && !chapters[i]) {
							chapters[i] = true;
							// create header
							items.add(new Header(mInflater, bookContentList.get(i).getChapterTitle()));
						}
					}
					if (bookContentList.get(bookContentList.size() - 1).getPage() <= result.getPage()
							&& !chapters[bookContentList.size() - 1]) {
						chapters[bookContentList.size() - 1] = true;
						items.add(new Header(mInflater, bookContentList.get(bookContentList.size() - 1)
								.getChapterTitle()));
					}
					items.add(new ListItem(mInflater, result));
				}
			} else if (bookContentList.size() == 1) {
				items.add(new Header(mInflater, bookContentList.get(0).getChapterTitle()));
				for (DocumentInfo.SearchResult result : results) {
					items.add(new ListItem(mInflater, result));
				}
			} else {
				for (DocumentInfo.SearchResult result : results) {
					items.add(new ListItem(mInflater, result));
				}
			}
		}
	}

	public class Header implements Item {
		private String headerTitle;

		public Header(LayoutInflater inflater, String headerTitle) {
			this.headerTitle = headerTitle;

		}

		@Override
		public int getViewType() {
			return RowType.HEADER_ITEM.ordinal();
		}

		@Override
		public View getView(LayoutInflater inflater, View convertView) {
			View view;
			if (convertView == null) {
				view = inflater.inflate(R.layout.book_annotation_item_group, null);
			} else {
				view = convertView;
			}

			TextView header = (TextView) view.findViewById(R.id.chapter_title_text);
			header.setText(headerTitle);

			return view;
		}
	}

	public void setSearchText(String searchWord) {
		this.searchWord = searchWord;
	}

	public String getSearchText() {
		return searchWord;
	}

	@SuppressLint("DefaultLocale")
	private String cutAroundSearchWord(DocumentInfo.SearchResult resultToCut) {
		
		String textToPrint;
		String fullText = resultToCut.getText();

		int wordStart = fullText.toLowerCase().indexOf(searchWord.toLowerCase());
		
		// This counts spaces, not words.
		int countWords = fullText.length() - fullText.replaceAll(" ", "").length();
		
			if (countWords > 6 ) {
			int startText = wordStart;
			int countWhitespaces = 0;
			// Walks left from the match, counting spaces, and stops one before the third space, so
			// the substring starts at that space. Example: in "one two three four key five six
			// seven eight" it stops at the space before "three".
			while (startText >= 0 && countWhitespaces < 3) {
				if (fullText.charAt(startText) == ' ') {
					countWhitespaces++;
				}
				startText--;
			}

			int endText = wordStart;
			countWhitespaces = 0;
			// Walks right to just past the third space. In the same example the result is " three
			// four key five six " with the boundary spaces kept. Either walk stops at the edge of
			// the text if fewer spaces remain.
			while (endText < fullText.length() && countWhitespaces < 3) {
				if (fullText.charAt(endText) == ' ') {
					countWhitespaces++;
				}
				endText++;
			}
			textToPrint = fullText.substring((startText + 1), endText);
		}
		else
			textToPrint = fullText;
		return textToPrint;
	}

	public void setSearchResults(DocumentInfo.SearchResult[] result) {
		// delete results which do not contain the search word
		int countWrongResults = 0;
		// The match test here is case-sensitive, while trimming and bold highlighting ignore case.
		// A first pass counts the rejects so the array can be sized exactly.
		for (int i = 0; i < result.length; i++) {
			if (result[i].getText().indexOf(searchWord) == -1) {
				countWrongResults++;
			}
		}
		results = new DocumentInfo.SearchResult[result.length - countWrongResults];
		int j = 0;
		for (int i = 0; i < result.length; i++) {
			if (result[i].getText().indexOf(searchWord) != -1) {
				results[j] = result[i];
				// Overwrites the text on the caller's SearchResult objects, since the array holds
				// the same references.
				results[j].setText(cutAroundSearchWord(results[j]));
				j++;
			}
		}
		createItemsList();
	}

	public class ListItem implements Item {
		private DocumentInfo.SearchResult searchResult;

		public ListItem(LayoutInflater inflater, DocumentInfo.SearchResult searchResult) {
			this.searchResult = searchResult;
		}

		@Override
		public int getViewType() {
			return RowType.LIST_ITEM.ordinal();
		}

		@SuppressLint("DefaultLocale")
		@Override
		public View getView(LayoutInflater inflater, View convertView) {
			View view;
			if (convertView == null) {
				view = inflater.inflate(R.layout.search_result_item, null);
			} else {
				view = convertView;
			}

			// Only the first case-insensitive occurrence is bolded, and the search word is read
			// from the adapter when the row is drawn.
			int startText = searchResult.getText().toLowerCase().indexOf(searchWord.toLowerCase());
			int endText = startText + searchWord.length();

			((TextView) view.findViewById(R.id.text_search_result)).setText(searchResult.getText(),
					TextView.BufferType.SPANNABLE);
			Spannable s = (Spannable) ((TextView) view.findViewById(R.id.text_search_result)).getText();

			if (startText > -1)
				s.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), startText, endText, 0);

			((TextView) view.findViewById(R.id.page_number)).setText(context
					.getString(R.string.page_number_perfix) + (searchResult.getPage() + 1));
			return view;
		}

		public DocumentInfo.SearchResult getSearchResult() {
			return searchResult;
		}
	}

	@Override
	public int getViewTypeCount() {
		return RowType.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).getViewType();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * Counts the filtered matches only, not the headers.
	 */
	public int getResultsCount() {
		return results.length;
	}

	@Override
	public Item getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItem(position).getView(mInflater, convertView);
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows can't be selected or clicked.
		return getItem(position).getViewType() != RowType.HEADER_ITEM.ordinal();
	}

	public DocumentInfo.SearchResult[] getSearchResults() {
		return results;
	}
}
