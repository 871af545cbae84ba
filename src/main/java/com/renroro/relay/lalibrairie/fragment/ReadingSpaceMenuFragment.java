/*
 * Builds and runs the overlay menu of the book reading screen. It has action bar items for search,
 * table of contents, display settings, bookmarks, purchase and book card, and a panel holding the
 * table of contents, chapter-grouped annotations, search results and EPUB or PDF display settings.
 * onCreate takes the shared book fragment and its ReaderView and inflates the panel.
 * onCreateOptionsMenu then sets up the action bar, the search view and the settings controls, and
 * places the panel in the book fragment's container. Every settings change is pushed to the
 * ReaderView at once and stored in UserSettings. initAdapters rebuilds the lists from the loaded
 * document, and selectedItemId and isMenuSown track which panel is open.
 */
package com.renroro.relay.lalibrairie.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.renroro.relay.lalibrairie.BookFragment;
import com.renroro.relay.lalibrairie.RenroroApplication;
import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.BaseActivity;
import com.renroro.relay.lalibrairie.activity.BookActivity;
import com.renroro.relay.lalibrairie.activity.BookCardAlreadyInstalledActivity;
import com.renroro.relay.lalibrairie.activity.PurchaseCardActivity;
import com.renroro.relay.lalibrairie.activity.SettingsActivity;
import com.renroro.relay.lalibrairie.adapters.BookAnnotationExpandableAdapter;
import com.renroro.relay.lalibrairie.adapters.BookContentAdapter;
import com.renroro.relay.lalibrairie.adapters.SearchResultAdapter;
import com.renroro.relay.lalibrairie.adapters.SearchResultAdapter.Item;
import com.renroro.relay.lalibrairie.entities.BookAnnotation;
import com.renroro.relay.lalibrairie.entities.BookContent;
import com.renroro.relay.lalibrairie.entities.RenroroMetadata;
import com.renroro.relay.lalibrairie.entities.RenroroScrollablePopupMenu;
import com.renroro.relay.lalibrairie.entities.UserSettings;
import com.renroro.relay.lalibrairie.entities.UserSettings.Alignment;
import com.renroro.relay.lalibrairie.entities.UserSettings.Interlining;
import com.renroro.relay.lalibrairie.entities.UserSettings.Margin;
import com.renroro.relay.lalibrairie.entities.UserSettings.PageFit;
import com.renroro.relay.lalibrairie.entities.UserSettings.PageStyle;
import com.renroro.relay.lalibrairie.http.HttpRequestManager;
import com.rennobex.bookeenreaderlib.DocumentInfo;
import com.rennobex.bookeenreaderlib.DocumentInfo.TOCRecord;
import com.rennobex.bookeenreaderlib.RMSDKSettings;
import com.rennobex.bookeenreaderlib.RMSDKSettings.Font;
import com.rennobex.bookeenreaderlib.ReaderView;
import com.rennobex.bookeenreaderlib.annot.AnnotationEntry;
import com.joshdholtz.sentry.Sentry;
import com.joshdholtz.sentry.Sentry.SentryEventBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Call order matters: onCreate inflates and binds every view field through initTabsMenu, and
 * onCreateOptionsMenu, initAdapters and the click handlers all assume those fields are set.
 */
public class ReadingSpaceMenuFragment extends SherlockFragment {

	/**
	 * Table of contents of the loaded document, read once by initAdapters; initMenuItems uses its
	 * length to decide whether navigation can be enabled.
	 */
	public DocumentInfo.TOCRecord[] mTOCRecord;

	private ReaderView readerView;
	private LayoutInflater layoutInflater;
	private BookContentAdapter contentAdapter;
	private BookAnnotationExpandableAdapter annotationsAdapter;
	private SearchResultAdapter searchResultAdapter;

	private View menuView;
	private LinearLayout layoutTabs;
	private LinearLayout layoutDisplaySettings;
	private FrameLayout bookTabMenu;
	private LinearLayout layoutSearchResult;
	private ExpandableListView annotationListView;
	private View tabBottomLineAnnotation;
	private ListView tabsListView;
	private View tabContent;
	private View tabAnnotation;
	private View tabDivider;
	private View tabBottomLineContent;
	private View buttonPlusFont;
	private View buttonMinusFont;
	private View buttonAligmentJustify;
	private View buttonAligmentLeft;
	private View buttonSpacingThin;
	private View buttonSpacingNormal;
	private View buttonSpacingDouble;
	private View buttonMarginsSmall;
	private View buttonMarginsNormal;
	private View buttonMarginsLarge;
	private View buttonPageStyleNight;
	private View buttonPageStyleDefault;
	private View buttonPageStyleSepia;
	private RadioButton buttonFitScreen;
	private RadioButton buttonFullPage;
	private CheckBox checkBox;
	private View epubFontMenu;

	private ActionBar actionBar;

	/**
	 * Menu item id of the panel now open, or 0 when none is open; onOptionsItemSelected compares
	 * against it to toggle a panel closed on a second tap.
	 */
	private int selectedItemId;

	private MenuItem contentMenuItem, purchasehMenuItem;
	private EditText searchEditText;
	/**
	 * Tells the search collapse handler whether the collapse follows an expand; a collapse without
	 * this flag set finishes the activity.
	 */
	private boolean isSearchMenuItemExpand;
	private MenuItem searchMenuItem;

	private UserSettings settings;
	private int fontSize;
	/**
	 * Font size moves in steps of FONT_SIZE_STEP and only inside MIN_FONT_SIZE..MAX_FONT_SIZE, so
	 * from the default grid the values are 8, 10, ..., 80.
	 */
	private final int MAX_FONT_SIZE = 80;
	private final int MIN_FONT_SIZE = 8;
	private final int FONT_SIZE_STEP = 2;
	private View.OnClickListener chooseFontPopupListener;
	/**
	 * After initEpubSettings, index 0 holds null for the default font and indexes 1..n line up
	 * with the names shown in the font popup.
	 */
	private List<Font> fonts;
	private RenroroScrollablePopupMenu fontPopupMenu;
	private TextView fontNameTextView;
	private BookFragment bookFragment;

	/**
	 * Set after a search result is opened, so that the next onCreateOptionsMenu keeps the action
	 * bar visible once instead of hiding it.
	 */
	private boolean isReseted;
	/**
	 * True while one of the menu panels is visible; read from outside through isMenuSown().
	 */
	private boolean isMenuSown;
	private boolean isEpub;
	private View settingsEpub;
	private View settingsPdf;
	private View searchResultHeader;
	private ListView searchResultListView;
	/**
	 * Ensures the table of contents is read from the document only once; later initAdapters calls
	 * reuse mTOCRecord.
	 */
	private boolean mInitToc = false;

	private Resources resources;

	private OnItemClickListener contentItemClickListener;

	/**
	 * Takes the book fragment published by BookActivity; without it, or without its metadata, the
	 * screen cannot work, so the activity is finished and the case is reported to Sentry.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		actionBar = getSherlockActivity().getSupportActionBar();
		if (BookActivity.getBookFragment() != null) {
			bookFragment = BookActivity.getBookFragment();
			// Missing metadata means the format cannot be known, so the epub and pdf setup below
			// could not be chosen.
			if (bookFragment.getBookMetadata() == null) {
				getActivity().finish();
				Sentry.captureEvent((new SentryEventBuilder().setMessage("bookmetada is null in fragment->ReadingSpaceMenuFragment for book : " + bookFragment.getTitle())).setTimestamp(System.currentTimeMillis()));
			} else {
				// Selects which settings block and which init path (initEpubSettings or
				// initPdfSettings) onCreateOptionsMenu uses.
				isEpub = bookFragment.getBookMetadata().equals(RenroroMetadata.RENRORO_EPUB);
				fonts = getFont();
				readerView = bookFragment.getReaderView();
				resources = getActivity().getResources();
				// initTabsMenu must run before setHasOptionsMenu, because onCreateOptionsMenu
				// reads the views it binds.
				initTabsMenu();
				setHasOptionsMenu(true);
			}
		} else {
			getActivity().finish();
			Sentry.captureEvent((new SentryEventBuilder().setMessage("bookFragment is null in fragment->ReadingSpaceMenuFragment ")).setTimestamp(System.currentTimeMillis()));
		}
	}

	/**
	 * Dimension resources can differ by orientation or screen size, so margins are reread here
	 * instead of being kept from inflation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The font popup is anchored to the old layout, so it is dismissed rather than left in a
		// stale position.
		if (fontPopupMenu != null && fontPopupMenu.isShowing())
			fontPopupMenu.dismiss();

		LinearLayout.LayoutParams layoutSearchResultParams = (LayoutParams) layoutSearchResult.getLayoutParams();
		layoutSearchResultParams.setMargins(layoutSearchResultParams.leftMargin, layoutSearchResultParams.topMargin, layoutSearchResultParams.rightMargin, (int) resources.getDimension(R.dimen.search_result_bottom_margin));
		layoutSearchResult.setLayoutParams(layoutSearchResultParams);

		LinearLayout.LayoutParams layoutTabsParams = (LayoutParams) layoutTabs.getLayoutParams();
		layoutTabsParams.setMargins((int) resources.getDimension(R.dimen.tab_menu_left_margin), layoutTabsParams.topMargin, layoutTabsParams.rightMargin, (int) resources.getDimension(R.dimen.tab_menu_bottom_margin));
		layoutTabs.setLayoutParams(layoutTabsParams);

		// Annotation popups are closed for the same reason as the font popup.
		annotationsAdapter.closePopups();
	}

	/**
	 * Runs each time the options menu is built and redoes the whole setup each time; nothing
	 * happens while BookFragment has no book.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (BookFragment.getBook() != null) {
			inflater.inflate(R.menu.book_menu, menu);
			purchasehMenuItem = menu.findItem(R.id.action_purchase);
			contentMenuItem = menu.findItem(R.id.action_navigate);
			// Navigation stays disabled until initMenuItems finds a non-empty table of contents.
			contentMenuItem.setEnabled(false);
			settingsPdf.setVisibility(isEpub ? View.GONE : View.VISIBLE);
			settingsEpub.setVisibility(isEpub ? View.VISIBLE : View.GONE);
			epubFontMenu = menuView.findViewById(R.id.font_name);
			// The purchase item is shown only for trial books and is enabled only when a login
			// token exists and the network is up.
			purchasehMenuItem.setVisible(BookFragment.getBook().isTrial());
			if (BaseActivity.getLoginToken() != null && HttpRequestManager.isNetworkConection(getActivity())) {
				purchasehMenuItem.setEnabled(true);
			}

			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);

			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setIcon(R.drawable.ic_book);
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_action_bar));

			View v = layoutInflater.inflate(R.layout.action_bar_book_title, null);
			if (bookFragment.getTitle() != null)
				((TextView) v.findViewById(R.id.book_title)).setText(RenroroApplication.fromHtmlNoException(bookFragment.getTitle()));

			if (bookFragment.getAuthor() != null)
				((TextView) v.findViewById(R.id.book_author)).setText(RenroroApplication.fromHtmlNoException(bookFragment.getAuthor()));
			actionBar.setCustomView(v);
			// The action bar starts hidden, except right after a search result was opened, when
			// isReseted is consumed once.
			if (isReseted)
				isReseted = false;
			else
				actionBar.hide();
			SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

			// Search and add-bookmark are kept in the menu but hidden, so searchMenuItem can still
			// be expanded from code.
			menu.findItem(R.id.action_search).setVisible(false);
			menu.findItem(R.id.action_add_bookmark).setVisible(false);

			searchEditText = (EditText) searchView.findViewById(R.id.abs__search_src_text);
			searchEditText.setTextColor(Color.WHITE);

			View relativeLayoutSearchView = searchView.findViewById(R.id.abs__search_plate);
			relativeLayoutSearchView.setBackgroundResource(R.drawable.renroro_search_edittext);
			String hint = "<font color=#ffffff>" + getString(R.string.search_in_book) + "</font>";
			searchEditText.setHint(RenroroApplication.fromHtmlNoException(hint));
			searchMenuItem = menu.findItem(R.id.action_search);
			searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					// A collapse that follows an expand just clears the flag; any other collapse
					// closes the reader activity.
					if (isSearchMenuItemExpand) {
						isSearchMenuItemExpand = false;
					} else {
						getActivity().finish();
					}
					return true;
				}

				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					isSearchMenuItemExpand = true;
					// When there is an earlier query, expanding restores its text and shows its
					// results again without searching anew.
					if (!TextUtils.isEmpty(searchResultAdapter.getSearchText())) {
						bookFragment.hideBottomMenu();
						searchEditText.setText(searchResultAdapter.getSearchText());
						showSearchresult();
					}
					return true;
				}

			});

			searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View view, boolean queryTextFocused) {

					// Losing focus closes the panels and collapses the search; the flag is set
					// first so the collapse handler does not finish the activity.
					if (!queryTextFocused) {
						closeMenu();
						closeActionBar();
						isSearchMenuItemExpand = true;
						searchMenuItem.collapseActionView();
					}
				}
			});
			searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Queries shorter than three characters are ignored, and the editor action is
					// still reported as handled.
					if (searchEditText.getText().length() >= 3) {
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
						String searchText = searchEditText.getText().toString();
						searchResultAdapter.setSearchText(searchText);
						// The search runs over the whole loaded document, and the query is kept in
						// the adapter so a later expand can show it again.
						searchResultAdapter.setSearchResults(readerView.getLoadedDocumentInfo().findText(searchText));
						showSearchresult();
					}
					return true;
				}
			});
			// If the container already holds a view, it is replaced with this fragment's panel,
			// which starts closed.
			bookTabMenu = (FrameLayout) bookFragment.getView().findViewById(R.id.book_tab_menu);
			if (bookTabMenu.getChildCount() > 0) {
				bookTabMenu.removeAllViews();
				bookTabMenu.addView(menuView);
				closeMenu();
			}
			settings = UserSettings.getInstance(getActivity());
			// Setting controls are synced with the stored UserSettings every time the menu is
			// rebuilt.
			if (isEpub)
				initEpubSettings();
			else
				initPdfSettings();
			bookFragment.hideUndoButton();

		}
	}

	/**
	 * Syncs the two radio buttons with the stored page fit and applies a change only when it
	 * really switches mode, so rechecking the current mode does not refit the page.
	 */
	private void initPdfSettings() {
		PageFit pageFit = settings.getPageFit();
		buttonFitScreen.setChecked(!pageFit.equals(PageFit.FIT_TO_PAGE));
		buttonFullPage.setChecked(pageFit.equals(PageFit.FIT_TO_PAGE));
		buttonFullPage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Example: stored FIT_TO_WIDTH and full page checked calls fitPage and stores
				// FIT_TO_PAGE; an unchecked event is ignored.
				if (settings.getPageFit().equals(PageFit.FIT_TO_WIDTH) && isChecked) {
					readerView.fitPage();
					settings.setPageFit(PageFit.FIT_TO_PAGE);
				}
			}
		});
		buttonFitScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (settings.getPageFit().equals(PageFit.FIT_TO_PAGE) && isChecked) {
					readerView.fitWidth();
					settings.setPageFit(PageFit.FIT_TO_WIDTH);
				}
			}
		});

	}

	/**
	 * Returns bookFragment's own fonts list rather than a new one, so the filtering and the null
	 * insert in initEpubSettings act on that shared list.
	 */
	private List<Font> getFont() {
		return bookFragment != null ? bookFragment.fonts : null;
	}

	/**
	 * Syncs the EPUB controls with stored settings, wires the publisher-formatting checkbox,
	 * builds the font popup from the usable fonts and hooks the font name view to open it.
	 */
	private void initEpubSettings() {
		Alignment alignment = settings.getAlignment();
		Interlining interlining = settings.getInterlining();
		Margin margin = settings.getMargin();
		final boolean isPublisherFormatting = settings.isPublisherFormatting();
		PageStyle pageStyle = settings.getPageStyle();
		fontSize = settings.getFontSize();
		// Keeps the plus and minus buttons consistent with a stored size that already sits at a
		// limit.
		checkFontSizeLimits();

		buttonAligmentJustify.setSelected(alignment.equals(Alignment.JUSTIFY));
		buttonAligmentLeft.setSelected(alignment.equals(Alignment.LEFT));
		buttonSpacingThin.setSelected(interlining.equals(Interlining.THIN));
		buttonSpacingNormal.setSelected(interlining.equals(Interlining.NORMAL));
		buttonSpacingDouble.setSelected(interlining.equals(Interlining.DOUBLE));
		buttonMarginsSmall.setSelected(margin.equals(Margin.SMALL));
		buttonMarginsNormal.setSelected(margin.equals(Margin.NORMAL));
		buttonMarginsLarge.setSelected(margin.equals(Margin.LARGE));
		buttonPageStyleNight.setSelected(pageStyle.equals(PageStyle.NIGHT));
		buttonPageStyleDefault.setSelected(pageStyle.equals(PageStyle.DEFAULT));
		buttonPageStyleSepia.setSelected(pageStyle.equals(PageStyle.SEPIA));
		checkBox.setChecked(isPublisherFormatting);

		// With publisher formatting on, alignment, spacing, margin and page style buttons are
		// disabled.
		enableAllSettings(!isPublisherFormatting);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// Turning publisher formatting on resets the reader, removes the font choice and
				// detaches the popup listener so fonts cannot be picked.
				if (isChecked) {
					readerView.resetEpubToPublishersFormatting();
					fontPopupMenu.setOnClickListener(null);
					readerView.setEpubFont(null);
				} else {
					fontPopupMenu.setOnClickListener(chooseFontPopupListener);
					readerView.setDefaultFontSize(settings.getFontSize(), false);
					if (settings.getFontName() == null) {
						readerView.setEpubFont(null);
					} else {
						for (Font font : fonts) {
							if (font != null && font.getFontFamily().equals(settings.getFontName())) {
								readerView.setEpubFont(font);
								break;
							}
						}
					}
					readerView.setEpubInterlining(settings.getInterlining().getInterlining());
					readerView.setEpubTextAlign((short) settings.getAlignment().getAlignment());
					readerView.setEpubMargins(settings.getMargin().getMargin());
					readerView.setEpubBackgroundColor(settings.getPageStyle().getBackgroundColor());
					readerView.setEpubTextColor(settings.getPageStyle().getTextColor());

				}

				// Changes are only applied after loadEpubSettings; the checkbox state is stored
				// last.
				enableAllSettings(!isChecked);

				readerView.loadEpubSettings(true);
				settings.setPublisherFormatting(isChecked);

				Log.d("menuFragment", isChecked ? "Load settings: publisher formatting" : "Load settings: fontSize " + settings.getFontSize() + ", Interlining " + settings.getInterlining().getInterlining() + ", Alignment " + settings.getAlignment().getAlignment() + ", Margin " + settings.getMargin().getMargin() + ", Background " + settings.getPageStyle().getBackgroundColor() + ", TextColor " + settings.getPageStyle().getTextColor());
			}
		});
		// A null stored font name means the default font.
		if (settings.getFontName() == null) {
			fontNameTextView.setText(getString(R.string.defalut));
		} else {
			fontNameTextView.setText(settings.getFontName());
		}
		// Drops fonts missing any of the four style paths, and also the null placeholder added at
		// index 0 by an earlier call, so repeated menu builds do not stack placeholders.
		List<Font> removedList = new LinkedList<Font>();
		for (Font font : fonts) {
			if (font == null || font.getBoldItalicPath() == null || font.getItalicPath() == null || font.getNormalPath() == null || font.getBoldPath() == null) {
				removedList.add(font);
			}
		}
		fonts.removeAll(removedList);
		// One slot more than fonts for the default entry at index 0; example: 3 usable fonts give
		// 4 names, default first.
		final String[] fontsNames = new String[fonts.size() + 1];
		int i = 0;
		fontsNames[i++] = getString(R.string.defalut);

		for (Font font : fonts) {
			fontsNames[i++] = font.getFontFamily();
		}
		// index 0 stands for the default font, matching the first popup entry
		fonts.add(0, null);
		fontPopupMenu = new RenroroScrollablePopupMenu(getActivity(), fontsNames, R.drawable.popup_full_bright, R.layout.library_scrollable_contex_menu, R.layout.library_context_menu_item, getResources().getColor(android.R.color.black), getResources().getColor(android.R.color.black));

		// The clicked row's tag is read as the index into fonts; choosing the default entry yields
		// null, which clears the font and is stored as a null name.
		chooseFontPopupListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String fontName = ((TextView) v).getText().toString();
				RMSDKSettings.Font font = fonts.get((Integer) (v.getTag()));
				Log.d("menuFragment", "setEpubFont: " + font);
				fontNameTextView.setText(fontName);
				readerView.setEpubFont(font);
				readerView.loadEpubSettings(true);
				if (fontName.equals(getString(R.string.defalut))) {
					settings.setFontName(null);
				} else {
					settings.setFontName(fontName);
				}
			}
		};
		fontPopupMenu.setOnClickListener(chooseFontPopupListener);

		epubFontMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The popup opens only while publisher formatting is off, matching the detached
				// listener in that state.
				if (!checkBox.isChecked())
					fontPopupMenu.showAsDropDown(v);
			}
		});
	}

	/**
	 * Inflates the menu panel, binds every view field and attaches the display-settings, tab and
	 * table-of-contents listeners; the adapters are created here, and their content is filled
	 * later by initAdapters.
	 */
	private void initTabsMenu() {
		layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		menuView = layoutInflater.inflate(R.layout.book_menu_layout, null);

		tabContent = menuView.findViewById(R.id.tab_content);
		tabAnnotation = menuView.findViewById(R.id.tab_annotation);
		tabDivider = menuView.findViewById(R.id.tab_divider);
		tabBottomLineContent = menuView.findViewById(R.id.tab_bottom_content);
		tabBottomLineAnnotation = menuView.findViewById(R.id.tab_bottom_annotation);

		tabsListView = (ListView) menuView.findViewById(R.id.list_tab_content);

		layoutTabs = (LinearLayout) menuView.findViewById(R.id.layout_tab);

		layoutSearchResult = (LinearLayout) menuView.findViewById(R.id.layout_search_result);
		searchResultListView = (ListView) menuView.findViewById(R.id.list_search_result);

		layoutDisplaySettings = (LinearLayout) menuView.findViewById(R.id.layout_display_settings);

		checkBox = (CheckBox) menuView.findViewById(R.id.checkbox_use_publisher_style);

		buttonPlusFont = menuView.findViewById(R.id.button_plus_font);
		buttonMinusFont = menuView.findViewById(R.id.button_minus_font);

		buttonAligmentJustify = menuView.findViewById(R.id.button_aligment1);
		buttonAligmentLeft = menuView.findViewById(R.id.button_aligment2);

		buttonSpacingThin = menuView.findViewById(R.id.button_spasing1);
		buttonSpacingNormal = menuView.findViewById(R.id.button_spasing2);
		buttonSpacingDouble = menuView.findViewById(R.id.button_spasing3);

		buttonMarginsSmall = menuView.findViewById(R.id.button_margins1);
		buttonMarginsNormal = menuView.findViewById(R.id.button_margins2);
		buttonMarginsLarge = menuView.findViewById(R.id.button_margins3);

		buttonPageStyleNight = menuView.findViewById(R.id.button_page_style1);
		buttonPageStyleDefault = menuView.findViewById(R.id.button_page_style2);
		buttonPageStyleSepia = menuView.findViewById(R.id.button_page_style3);
		fontNameTextView = (TextView) menuView.findViewById(R.id.font_name);

		annotationListView = (ExpandableListView) menuView.findViewById(R.id.expandableListView1);
		settingsPdf = menuView.findViewById(R.id.settings_pdf);
		settingsEpub = menuView.findViewById(R.id.settings_epub);
		buttonFitScreen = (RadioButton) menuView.findViewById(R.id.radio_fit_to_screen);
		buttonFullPage = (RadioButton) menuView.findViewById(R.id.radio_full_page);

		// One listener serves all display buttons: the switch helper updates which button in a
		// group is selected, then the set helper applies the value to the reader, reloads, and
		// stores it.
		OnClickListener onDisplaySettingsClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				int id = v.getId();

				switch (id) {
					case R.id.button_minus_font:
						decreaseFont();
						break;
					case R.id.button_plus_font:
						increaseFont();
						break;
					case R.id.button_aligment1:
						switchAligment(id);
						setAligment(Alignment.JUSTIFY);
						break;
					case R.id.button_aligment2:
						switchAligment(id);
						setAligment(Alignment.LEFT);
						break;
					case R.id.button_spasing1:
						switchSpasing(id);
						setInterlining(Interlining.THIN);
						break;
					case R.id.button_spasing2:
						switchSpasing(id);
						setInterlining(Interlining.NORMAL);
						break;
					case R.id.button_spasing3:
						switchSpasing(id);
						setInterlining(Interlining.DOUBLE);
						break;
					case R.id.button_margins1:
						switchMargins(id);
						setMargin(Margin.SMALL);
						break;
					case R.id.button_margins2:
						switchMargins(id);
						setMargin(Margin.NORMAL);
						break;

					case R.id.button_margins3:
						switchMargins(id);
						setMargin(Margin.LARGE);
						break;

					case R.id.button_page_style1:
						switchPageStyle(id);
						setPageStyle(PageStyle.NIGHT);
						break;
					case R.id.button_page_style2:
						switchPageStyle(id);
						setPageStyle(PageStyle.DEFAULT);
						break;
					case R.id.button_page_style3:
						switchPageStyle(id);
						setPageStyle(PageStyle.SEPIA);
						break;

				}

			}

			// Each setter applies its value, calls loadEpubSettings to make it visible, and then
			// stores it in UserSettings.
			private void setPageStyle(PageStyle pageStyle) {

				readerView.setEpubBackgroundColor(pageStyle.getBackgroundColor());
				readerView.setEpubTextColor(pageStyle.getTextColor());
				readerView.loadEpubSettings(true);
				settings.setPageStyle(pageStyle);
			}

			private void setMargin(Margin margin) {
				readerView.setEpubMargins(margin.getMargin());
				readerView.loadEpubSettings(true);
				settings.setMargin(margin);
			}

			private void setInterlining(Interlining interlining) {
				readerView.setEpubInterlining(interlining.getInterlining());
				readerView.loadEpubSettings(true);
				settings.setInterlining(interlining);
			}

			private void setAligment(Alignment alignment) {

				readerView.setEpubTextAlign((short) alignment.getAlignment());
				readerView.loadEpubSettings(true);
				settings.setAlignment(alignment);

			}

			// Exactly the clicked button of the group ends up selected and the others are cleared.
			private void switchPageStyle(int id) {
				buttonPageStyleNight.setSelected(id == R.id.button_page_style1);
				buttonPageStyleDefault.setSelected(id == R.id.button_page_style2);
				buttonPageStyleSepia.setSelected(id == R.id.button_page_style3);

			}

			private void switchMargins(int id) {
				buttonMarginsSmall.setSelected(id == R.id.button_margins1);
				buttonMarginsNormal.setSelected(id == R.id.button_margins2);
				buttonMarginsLarge.setSelected(id == R.id.button_margins3);

			}

			private void switchSpasing(int id) {
				buttonSpacingThin.setSelected(id == R.id.button_spasing1);
				buttonSpacingNormal.setSelected(id == R.id.button_spasing2);
				buttonSpacingDouble.setSelected(id == R.id.button_spasing3);

			}

			private void switchAligment(int id) {

				buttonAligmentJustify.setSelected(id == R.id.button_aligment1);
				buttonAligmentLeft.setSelected(id == R.id.button_aligment2);

			}
		};
		buttonPlusFont.setOnClickListener(onDisplaySettingsClickListener);
		buttonMinusFont.setOnClickListener(onDisplaySettingsClickListener);

		buttonAligmentJustify.setOnClickListener(onDisplaySettingsClickListener);
		buttonAligmentLeft.setOnClickListener(onDisplaySettingsClickListener);

		buttonSpacingThin.setOnClickListener(onDisplaySettingsClickListener);
		buttonSpacingNormal.setOnClickListener(onDisplaySettingsClickListener);
		buttonSpacingDouble.setOnClickListener(onDisplaySettingsClickListener);

		buttonMarginsSmall.setOnClickListener(onDisplaySettingsClickListener);
		buttonMarginsNormal.setOnClickListener(onDisplaySettingsClickListener);
		buttonMarginsLarge.setOnClickListener(onDisplaySettingsClickListener);
		buttonPageStyleNight.setOnClickListener(onDisplaySettingsClickListener);
		buttonPageStyleDefault.setOnClickListener(onDisplaySettingsClickListener);
		buttonPageStyleSepia.setOnClickListener(onDisplaySettingsClickListener);

		tabAnnotation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchTab(v);
			}
		});
		tabContent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchTab(v);
			}
		});

		// The content adapter is kept if one already exists, while the other adapters are created
		// anew on each call.
		if (contentAdapter == null) {
			contentAdapter = new BookContentAdapter(getActivity());
		}
		annotationsAdapter = new BookAnnotationExpandableAdapter(getActivity());
		tabsListView.setAdapter(contentAdapter);
		searchResultAdapter = new SearchResultAdapter(getActivity());
		searchResultHeader = layoutInflater.inflate(R.layout.search_result_header, null);
		// The header takes position 0 of the search list, which the click handler in
		// showSearchresult skips.
		searchResultListView.addHeaderView(searchResultHeader);
		// Stores the chapter's page as the undo target before jumping, then clears the open-panel
		// id and hides the bars.
		contentItemClickListener = new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String bookmark = contentAdapter.getItem(position).getBookmark();
				bookFragment.setUndoBookmark(contentAdapter.getItem(position).getPage());
				readerView.goToBookmark(bookmark);
				selectedItemId = 0;
				closeActionBar();
			}
		};
		tabsListView.setOnItemClickListener(contentItemClickListener);

	}

	/**
	 * Shows the list of the clicked tab and underlines it; choosing annotations expands the group
	 * holding the reader's current page.
	 */
	private void switchTab(View v) {

		tabBottomLineContent.setVisibility(v == tabContent ? View.VISIBLE : View.INVISIBLE);
		tabBottomLineAnnotation.setVisibility(v == tabAnnotation ? View.VISIBLE : View.INVISIBLE);

		// Fills the lists on first use when no adapter has been set yet.
		if (annotationListView.getAdapter() == null) {
			initAdapters();
		}

		annotationListView.setVisibility(v == tabAnnotation ? View.VISIBLE : View.GONE);
		tabsListView.setVisibility(v == tabContent ? View.VISIBLE : View.GONE);

		if (v == tabAnnotation) {
			annotationListView.expandGroup(annotationsAdapter.getGroupNumber(readerView.getCurrentPage()));
		}
	}

	/**
	 * Shows the result count in the header and replaces the tabs and settings panels with the
	 * result list.
	 */
	private void showSearchresult() {
		((TextView) searchResultHeader.findViewById(R.id.text_search_result_counter)).setText(searchResultAdapter.getResultsCount() + getString(R.string.search_counter_results_found));
		searchResultListView.setAdapter(searchResultAdapter);

		searchResultListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position 0 is the header view
				if (position != 0) {
					Item item = searchResultAdapter.getItem(position - 1);
					// Only rows of type LIST_ITEM open a result; other row types are ignored.
					if (item.getViewType() == SearchResultAdapter.RowType.LIST_ITEM.ordinal()) {

						// Swaps this fragment for the search-result fragment, handing it the query
						// and the full result set before going to the clicked result.
						getActivity().getSupportFragmentManager().beginTransaction().remove(BookActivity.getReadingSpaceMenuFragment()).commit();
						BookActivity.getSearchResultMenuFragment().setSearchText(searchResultAdapter.getSearchText());
						BookActivity.getSearchResultMenuFragment().setSearchResult(searchResultAdapter.getSearchResults());
						BookActivity.getSearchResultMenuFragment().gotoSearchResult(((SearchResultAdapter.ListItem) item).getSearchResult());
						getActivity().getSupportFragmentManager().beginTransaction().add(BookActivity.getSearchResultMenuFragment(), "searchMenuFragment").commit();
						layoutSearchResult.setVisibility(View.GONE);
						// Keeps the action bar visible on the next menu build and records the
						// result's page as the undo target.
						isReseted = true;
						bookFragment.setUndoBookmark(((SearchResultAdapter.ListItem) item).getSearchResult().getPage());

					}
				}
			}
		});

		layoutTabs.setVisibility(View.GONE);
		layoutDisplaySettings.setVisibility(View.GONE);
		layoutSearchResult.setVisibility(View.VISIBLE);
		isMenuSown = true;
	}

	/**
	 * Handles the item's action, then toggles panels: the same item tapped twice closes its panel;
	 * any other item shows the matching panel, if it has one, and refreshes the lists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				getActivity().finish();
				break;
			}

			case R.id.action_search:
				searchMenuItem.expandActionView();
				break;

			case R.id.action_purchase: {
				// Without network only a toast is shown; with network the reader is closed before
				// the purchase screen opens for this book's EAN.
				if (HttpRequestManager.isNetworkConection(getActivity())) {
					getActivity().finish();
					Intent purchaseActivityIntent = new Intent(getActivity(), PurchaseCardActivity.class);
					purchaseActivityIntent.putExtra("ean_extra", BookFragment.getBook().getEAN());
					startActivity(purchaseActivityIntent);
				} else {
					Toast.makeText(getActivity(), getResources().getString(R.string.no_network_connection), Toast.LENGTH_SHORT).show();
				}
				break;
			}

			case R.id.action_settings: {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				break;
			}

			// A bookmark counts as a duplicate when one exists whose start location equals the
			// reader's current bookmark.
			case R.id.action_add_bookmark: {

				boolean isExists = false;
				try {
					List<AnnotationEntry> list = readerView.getLoadedDocumentInfo().getAnnotations();
					for (int i = 0; i < list.size(); i++) {
						if (list.get(i).getAnnotationType() == AnnotationEntry.AnnotationType.BOOKMARK && list.get(i).getFragmentStartLocation().equals(readerView.getBookmark())) {
							Toast.makeText(getActivity(), getResources().getString(R.string.bookmark_already_exists), Toast.LENGTH_SHORT).show();
							isExists = true;

						}
					}
					if (!isExists) {
						// Saving needs a non-empty table of contents and a current page at or
						// after the first chapter; example: first chapter on page 3 and reader on
						// page 1 gives the error toast.
						if (contentAdapter.getCount() != 0 && readerView.getCurrentPage() >= contentAdapter.getItem(0).getPage()) {

							readerView.getLoadedDocumentInfo().saveBookmark(readerView.getBookmark());

							Toast.makeText(getActivity(), resources.getString(R.string.bookmark_saved), Toast.LENGTH_SHORT).show();
							// Rebuilds the lists so the new bookmark appears at once.
							initAdapters();
						} else {
							Toast.makeText(getActivity(), getResources().getString(R.string.bookmark_error), Toast.LENGTH_SHORT).show();
						}

					}
				} catch (IOException e) {
					Log.e("menuFragment", "IOException:", e);
					e.printStackTrace();
				}
				break;
			}
			case R.id.action_go_to_book_card: {
				Intent intent = BookCardAlreadyInstalledActivity.getSeeBookCardIntent(getActivity(), (readerView.getLoadedDocumentInfo().getURL()));
				intent.putExtra("book_from", true);
				intent.putExtra("book_id", BookFragment.getBook().getId());
				intent.putExtra("is_external", BookFragment.getBook().isExternal());
				startActivity(intent);
				break;
			}
		}

		// Adds the panel to the container on first use.
		if (bookTabMenu.getChildCount() <= 0) {
			bookTabMenu.addView(menuView);
		}

		layoutSearchResult.setVisibility(View.GONE);
		// Example: tapping navigate opens the tabs panel and stores its id; tapping it again hides
		// both panels and resets the id to 0.
		if (selectedItemId == item.getItemId()) {
			layoutDisplaySettings.setVisibility(View.GONE);
			layoutTabs.setVisibility(View.GONE);
			selectedItemId = 0;
			isMenuSown = false;
		} else {
			isMenuSown = true;
			layoutDisplaySettings.setVisibility(item.getItemId() == R.id.action_display_settings ? View.VISIBLE : View.GONE);
			layoutTabs.setVisibility(item.getItemId() == R.id.action_navigate ? View.VISIBLE : View.GONE);
			selectedItemId = item.getItemId();
			initAdapters();
		}
		return true;

	}

	/**
	 * Unlike closeMenu, this also hides the action bar and the bottom menu, and leaves
	 * selectedItemId and isMenuSown as they are, so callers reset the id themselves.
	 */
	private void closeActionBar() {
		layoutSearchResult.setVisibility(View.GONE);
		layoutDisplaySettings.setVisibility(View.GONE);
		layoutTabs.setVisibility(View.GONE);
		actionBar.hide();
		bookFragment.hideBottomMenu();
	}

	/**
	 * Hides all panels and clears the open-panel state without touching the action bar.
	 */
	public void closeMenu() {
		isMenuSown = false;
		selectedItemId = 0;
		layoutSearchResult.setVisibility(View.GONE);
		layoutDisplaySettings.setVisibility(View.GONE);
		layoutTabs.setVisibility(View.GONE);

	}

	/**
	 * Enables navigation only once the table of contents is read and non-empty and the menu item
	 * exists; calls made earlier do nothing.
	 */
	public void initMenuItems() {
		if (mTOCRecord != null && mTOCRecord.length > 0 && contentMenuItem != null) {
			contentMenuItem.setEnabled(true);

		}
	}

	/**
	 * Rebuilds the chapter list from the table of contents and the annotation list from the
	 * document, counts annotations by type per chapter and feeds all adapters.
	 */
	public void initAdapters() {
		if (!mInitToc) {
			mTOCRecord = readerView.getLoadedDocumentInfo().getTOC();
			mInitToc = true;
		}
		List<AnnotationEntry> annotations = readerView.getLoadedDocumentInfo().getAnnotations();
		List<BookContent> bookContentList = new ArrayList<BookContent>();
		for (TOCRecord record : mTOCRecord) {
			// Only entries with a level above 0 and a title become chapters; titles are trimmed.
			if (record.getLevel() > 0 && record.getTitle() != null) {
				bookContentList.add(new BookContent(record.getTitle().trim(), record.getLevel(), 0, 0, 0, record.getBookmark(), record.getPage()));
			}
		}
		List<BookAnnotation> bookAnnotationList = new ArrayList<BookAnnotation>();
		for (AnnotationEntry annotationEntry : annotations) {
			// Each annotation is placed on the page of its end location.
			bookAnnotationList.add(new BookAnnotation(annotationEntry, readerView.pageOfBookmarkNative(annotationEntry.getFragmentEndLocation())));
		}
		// Sorted by ascending page so the annotation list and each chapter's share are in reading
		// order.
		Collections.sort(bookAnnotationList, new PageComparator());
		// Each chapter gets the annotations up to the next chapter's page (the first one also those before it),
		// with its highlight, bookmark and note counts.
		for (int i = 0; i < bookContentList.size(); i++) {
			BookContent content = bookContentList.get(i);
			List<BookAnnotation> chapterAnnotations = new ArrayList<BookAnnotation>();
			for (BookAnnotation annotation : bookAnnotationList) {
				// Example with chapters on pages 5, 12 and 30: an annotation on page 2 goes to the
				// first chapter, one on page 12 to the second, and one on page 40 to the last.
				if ((i == 0 || annotation.getPage() >= content.getPage()) && (i == bookContentList.size() - 1 || annotation.getPage() < bookContentList.get(i + 1).getPage())) {
					chapterAnnotations.add(annotation);
					AnnotationEntry.AnnotationType type = annotation.getAnnotationEntry().getAnnotationType();
					if (type == AnnotationEntry.AnnotationType.HIGHLIGHT)
						content.setAnnotationCount1(content.getAnnotationCount1() + 1);
					else if (type == AnnotationEntry.AnnotationType.BOOKMARK)
						content.setAnnotationCount2(content.getAnnotationCount2() + 1);
					else if (type == AnnotationEntry.AnnotationType.COMMENT)
						content.setAnnotationCount3(content.getAnnotationCount3() + 1);
				}
			}
			// Chapters without annotations do not get a list set.
			if (chapterAnnotations.size() > 0)
				content.setChapterAnnotationList(chapterAnnotations);
		}

		// Counts start at 0 on each call because the BookContent objects are created fresh, so
		// rebuilding never adds to old counts.
		contentAdapter.setContent(bookContentList);
		annotationsAdapter.setAnnotations(bookAnnotationList);
		annotationsAdapter.setContent(bookContentList);
		searchResultAdapter.setContent(bookContentList);
		annotationListView.setAdapter(annotationsAdapter);

		annotationListView.setOnChildClickListener(new OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				String bookmark = annotationsAdapter.getChild(groupPosition, childPosition).getAnnotationEntry().getFragmentStartLocation();
				bookFragment.setUndoBookmark(annotationsAdapter.getChild(groupPosition, childPosition).getPage());
				readerView.goToBookmark(bookmark);
				selectedItemId = 0;
				closeActionBar();

				return true;
			}
		});

		// With no annotations the annotation tab is hidden and the content tab shown; switchTab
		// will not loop back here because the adapter is already set above.
		if (bookAnnotationList.size() == 0) {
			tabDivider.setVisibility(View.GONE);
			tabAnnotation.setVisibility(View.GONE);
			switchTab(tabContent);

		} else {
			tabDivider.setVisibility(View.VISIBLE);
			tabAnnotation.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Orders annotations by ascending page; equal pages compare as 0.
	 */
	class PageComparator implements Comparator<BookAnnotation> {
		@Override
		public int compare(BookAnnotation lhs, BookAnnotation rhs) {
			return lhs.getPage() - rhs.getPage();
		}
	}

	/**
	 * True while a panel opened through this menu or search is visible.
	 */
	public boolean isMenuSown() {
		return isMenuSown;

	}

	/**
	 * Closes the annotation popups and the font popup if it was created.
	 */
	public void closePopups() {
		annotationsAdapter.closePopups();
		if (fontPopupMenu != null) {
			fontPopupMenu.dismiss();
		}
	}

	/**
	 * The flag controls the formatting groups only; the font size buttons follow the size limits
	 * alone.
	 */
	private void enableAllSettings(boolean b) {
		buttonPlusFont.setEnabled(fontSize != MAX_FONT_SIZE);
		buttonMinusFont.setEnabled(fontSize != MIN_FONT_SIZE);
		buttonAligmentJustify.setEnabled(b);
		buttonAligmentLeft.setEnabled(b);
		buttonSpacingThin.setEnabled(b);
		buttonSpacingNormal.setEnabled(b);
		buttonSpacingDouble.setEnabled(b);
		buttonMarginsSmall.setEnabled(b);
		buttonMarginsNormal.setEnabled(b);
		buttonMarginsLarge.setEnabled(b);
		buttonPageStyleNight.setEnabled(b);
		buttonPageStyleDefault.setEnabled(b);
		buttonPageStyleSepia.setEnabled(b);

	}

	private void increaseFont() {

		changeFontSize(fontSize + FONT_SIZE_STEP);
	}

	private void decreaseFont() {
		changeFontSize(fontSize - FONT_SIZE_STEP);
	}

	/**
	 * Sizes outside the range are ignored without any change; example: 78 + 2 = 80 is applied and
	 * plus is disabled, 80 + 2 = 82 is dropped.
	 */
	private void changeFontSize(int fontSize) {
		if (MIN_FONT_SIZE <= fontSize && fontSize <= MAX_FONT_SIZE) {
			readerView.setDefaultFontSize(fontSize, true);
			settings.setFontSize(fontSize);
			this.fontSize = fontSize;

			checkFontSizeLimits();
		}
	}

	/**
	 * At a limit only the button toward that limit is disabled; example: going from 8 to 10
	 * reaches the else branch, which enables both again.
	 */
	private void checkFontSizeLimits() {
		if (fontSize == MAX_FONT_SIZE) {
			buttonPlusFont.setEnabled(false);
		} else if (fontSize == MIN_FONT_SIZE) {
			buttonMinusFont.setEnabled(false);
		} else {
			buttonMinusFont.setEnabled(true);
			buttonPlusFont.setEnabled(true);
		}

	}

}
