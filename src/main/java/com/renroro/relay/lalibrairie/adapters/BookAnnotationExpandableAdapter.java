/*
 * Shows a book's annotations as an expandable list, where each group is a chapter entry and each
 * child is a bookmark, highlight or note inside it. setAnnotations must be called before
 * setContent. setContent then either wraps every annotation in one synthetic group when the
 * chapter list is empty, or keeps only the chapters that carry an annotation list. Tapping a row's
 * menu button stores that row's group and child position in shared fields and opens one of three
 * popup menus, whose handlers use the stored positions to delete an annotation or edit a note.
 * After each change the remaining entries are flattened and saved through the reader's loaded
 * document, and the reading-space menu adapters are rebuilt.
 */
package com.renroro.relay.lalibrairie.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.Spannable.Factory;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.BookActivity;
import com.renroro.relay.lalibrairie.dialog.NoteDialogFragment;
import com.renroro.relay.lalibrairie.entities.BookAnnotation;
import com.renroro.relay.lalibrairie.entities.BookContent;
import com.renroro.relay.lalibrairie.entities.RenroroPopupMenu;
import com.rennobex.bookeenreaderlib.annot.AnnotationEntry;
import com.rennobex.bookeenreaderlib.annot.AnnotationEntry.AnnotationType;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class BookAnnotationExpandableAdapter extends BaseExpandableListAdapter {
    /**
     * Log tag used when saving fails.
     */
    private final String TAG = "BookAnnotExpandAdapter";
    private Activity mActivity;
    /**
     * Groups shown by the list; rebuilt by setContent and shrunk in place by deleteAnnotation.
     */
    private List<BookContent> bookContentList;
    /**
     * Flat annotation list, read by setContent only when the chapter list is empty.
     */
    private List<BookAnnotation> annotations;
    private RenroroPopupMenu bookmarkPopupMenu;
    private RenroroPopupMenu highlightTextPopupMenu;
    private RenroroPopupMenu notePopupMenu;
    /**
     * Group and child index of the row whose popup was opened last, set by setPopupItemPosition
     * and read by deleteAnnotation and editNote, so every popup action applies to the most
     * recently tapped row.
     */
    private int popupGroupPosition;
    private int popupChildPosition;

    /**
     * The three popups share one background, both layouts and black text colours; only their item
     * arrays and click handlers differ.
     */
    public BookAnnotationExpandableAdapter(Activity activity) {
        mActivity = activity;
        bookmarkPopupMenu = new RenroroPopupMenu(mActivity,
                R.array.annotation_bookmark_popup_menu_item, R.drawable.popup_full_bright,
                R.layout.library_context_menu,
                R.layout.library_context_menu_item,
                mActivity.getResources().getColor(android.R.color.black),
                mActivity.getResources().getColor(android.R.color.black));
        highlightTextPopupMenu = new RenroroPopupMenu(mActivity,
                R.array.annotation_highlight_popup_menu_item, R.drawable.popup_full_bright,
                R.layout.library_context_menu,
                R.layout.library_context_menu_item,
                mActivity.getResources().getColor(android.R.color.black),
                mActivity.getResources().getColor(android.R.color.black));
        notePopupMenu = new RenroroPopupMenu(mActivity,
                R.array.annotation_note_popup_menu_item, R.drawable.popup_full_bright,
                R.layout.library_context_menu,
                R.layout.library_context_menu_item,
                mActivity.getResources().getColor(android.R.color.black),
                mActivity.getResources().getColor(android.R.color.black));

        bookmarkPopupMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped item is matched by its text against the first entry of the bookmark
                // menu array; only that entry acts, and it deletes the annotation at the stored
                // position.
                if (((TextView) v).getText().equals(mActivity.getResources()
                        .getStringArray(
                                R.array.annotation_bookmark_popup_menu_item)[0]))
                    deleteAnnotation(mActivity.getResources().getString(
                            R.string.bookmark_deleted));
            }
        });
        highlightTextPopupMenu
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the first entry of the highlight menu array acts, deleting the
                        // highlight at the stored position.
                        if (((TextView) v)
                                .getText()
                                .equals(mActivity
                                        .getResources()
                                        .getStringArray(
                                                R.array.annotation_highlight_popup_menu_item)[0]))
                            deleteAnnotation(mActivity.getResources().getString(
                                    R.string.highlight_deleted));
                    }
                });
        notePopupMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first entry of the note menu array deletes the note and the second opens the
                // note editor; any other entry does nothing.
                if (((TextView) v).getText().equals(mActivity.getResources()
                        .getStringArray(
                                R.array.annotation_note_popup_menu_item)[0]))
                    deleteAnnotation(mActivity.getResources().getString(
                            R.string.annotation_deleted));
                else if (((TextView) v).getText().equals(mActivity.getResources()
                        .getStringArray(
                                R.array.annotation_note_popup_menu_item)[1]))
                    editNote();
            }
        });
    }

    /**
     * Must run before setContent, which reads this list's size when there is no chapter list.
     */
    public void setAnnotations(List<BookAnnotation> annotations) {
        this.annotations = annotations;
    }

    public void setContent(List<BookContent> bookContentList) {
        // The outer group list is always new, so removing a group never changes the caller's list;
        // the chapter objects themselves are shared with the caller.
        this.bookContentList = new ArrayList<BookContent>();
        if (bookContentList.size() == 0 && this.annotations.size() > 0) {
            // No table of contents: group every annotation under a single entry
            int highlightCounter = 0, bookmarkCounter = 0, noteCounter = 0;
            // The synthetic group has a fixed title and takes the list passed to setAnnotations as
            // its annotation list.
            this.bookContentList.add(new BookContent("All annotations", 1, 0, 0, 0, "", 0));
            this.bookContentList.get(0).setChapterAnnotationList(annotations);

            // Counts annotations by type: for example two highlights, one bookmark and three notes
            // give counts of 2, 1 and 3. Any other type is counted in none of them.
            for (BookAnnotation annot : annotations) {
                if (annot.getAnnotationEntry().getAnnotationType() == AnnotationType.HIGHLIGHT)
                    highlightCounter++;
                else if (annot.getAnnotationEntry().getAnnotationType() == AnnotationType.BOOKMARK)
                    bookmarkCounter++;
                else if (annot.getAnnotationEntry().getAnnotationType() == AnnotationType.COMMENT)
                    noteCounter++;

            }
            // Slot 1 holds highlights, slot 2 bookmarks and slot 3 notes, the same slots
            // BookContentAdapter shows as its three counters.
            this.bookContentList.get(0).setAnnotationCount1(highlightCounter);
            this.bookContentList.get(0).setAnnotationCount2(bookmarkCounter);
            this.bookContentList.get(0).setAnnotationCount3(noteCounter);

        } else {
            // Chapters with a null annotation list are dropped, so a group index here can differ
            // from that chapter's index in the given list.
            for (BookContent content : bookContentList) {
                if (content.getChapterAnnotationList() != null)
                    this.bookContentList.add(content);
            }
        }
    }

    /**
     * Removes the annotation at the stored position, drops its group if that group is now empty,
     * refreshes the list, then saves every remaining entry and shows the given message.
     */
    private void deleteAnnotation(String message) {
        bookContentList.get(popupGroupPosition).getChapterAnnotationList()
                .remove(popupChildPosition);

        // Empty groups are removed so no chapter header stays with zero rows. For example,
        // deleting a chapter's only bookmark removes the chapter, and every later group moves down
        // one index.
        if (bookContentList.get(popupGroupPosition).getChapterAnnotationList().size() == 0)
            bookContentList.remove(popupGroupPosition);
        // Refreshing before the save means the list shows the removal even when the save fails and
        // is only logged.
        notifyDataSetChanged();

        saveAnnotations(message, getUpdatedAnnotationsList());
    }

    /**
     * Opens the note dialog prefilled with the decoded highlighted text and note text of the
     * stored annotation. Confirming writes the new text back into that same entry object.
     */
    private void editNote() {

        final String tag = "NoteDialogFragment";
        final NoteDialogFragment dialogFragment = new NoteDialogFragment();
        // The annotation is captured before the dialog opens, so the edit targets this object even
        // if another row's popup later changes the stored positions.
        final BookAnnotation annotation = bookContentList.get(popupGroupPosition).getChapterAnnotationList().get(popupChildPosition);
        try {
            dialogFragment.setHighlightedText(URLDecoder.decode(
                    annotation.getAnnotationEntry().getFragmentText(), "UTF-8"));
            dialogFragment.setNoteText(URLDecoder.decode(
                    annotation.getAnnotationEntry().getContentText(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        dialogFragment.setOnClickListener(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String noteText = dialogFragment.getNoteText();
                // The confirmed text replaces the entry's content text, URL-encoded as new notes are.
                // The full set is then saved.
                annotation.getAnnotationEntry().setContentText(URLEncoder.encode(noteText));
                saveAnnotations(mActivity.getResources().getString(R.string.annotation_saved),
                        getUpdatedAnnotationsList());
                notifyDataSetChanged();
            }
        });
        // The activity must be a FragmentActivity, or this cast throws.
        dialogFragment.show(((FragmentActivity) mActivity).getSupportFragmentManager(), tag);
    }

    /**
     * Flattens all groups in order into the list of entries to save. Deleted rows are absent
     * because they were already removed from their group lists.
     */
    private List<AnnotationEntry> getUpdatedAnnotationsList() {
        List<AnnotationEntry> updatedAnnotationsList = new ArrayList<AnnotationEntry>();
        for (BookContent bookContent : bookContentList)
            for (BookAnnotation bookAnnotation : bookContent.getChapterAnnotationList())
                updatedAnnotationsList.add(bookAnnotation.getAnnotationEntry());
        return updatedAnnotationsList;
    }

    /**
     * Writes the full entry list to the document loaded in the book fragment's reader view. The
     * toast appears only when the write succeeds; the reading-space menu adapters are rebuilt
     * either way.
     */
    private void saveAnnotations(final String message,
            final List<AnnotationEntry> updatedAnnotationsList) {
        try {
            BookActivity.getBookFragment().getReaderView().getLoadedDocumentInfo()
                    .saveAnnotations(updatedAnnotationsList);

            Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();

        } catch (IOException e) {
            Log.e(TAG, "saveAnnotations IOException: ", e);
        }
        BookActivity.getReadingSpaceMenuFragment().initAdapters();
    }

    /**
     * Counts the groups built by setContent, so it requires setContent to have run.
     */
    public int getGroupCount() {
        return bookContentList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return bookContentList.get(groupPosition).getChapterAnnotationList().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return bookContentList.get(groupPosition);
    }

    @Override
    public BookAnnotation getChild(int groupPosition, int childPosition) {
        return bookContentList.get(groupPosition).getChapterAnnotationList().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        // Reuses the recycled view when one is given and inflates the group layout only otherwise.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mActivity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.book_annotation_item_group, null);
        }
        ((TextView) convertView
                .findViewById(R.id.chapter_title_text)).setText(bookContentList.get(groupPosition)
                .getChapterTitle());
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mActivity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.book_annotation_child_item, null);
        }

        // One child layout holds sections for all three types; each branch fills the matching
        // section's page label and wires its menu button.
        final BookAnnotation annotation = bookContentList.get(groupPosition)
                .getChapterAnnotationList().get(childPosition);
        // A recycled view may last have shown another type, so the section visibility is reset on
        // every bind.
        setVisibility(convertView, annotation.getAnnotationEntry().getAnnotationType());
        // Pages are shown counted from one: an annotation on page 0 reads as the prefix followed
        // by 1.
        if (annotation.getAnnotationEntry().getAnnotationType() == AnnotationType.BOOKMARK) {
            ((TextView) convertView
                    .findViewById(R.id.bookmark_text_page_number))
                    .setText(mActivity.getString(R.string.page_number_perfix)
                            + Integer.toString(annotation.getPage() + 1));

            // The listener captures this row's positions. A tap stores them, closes any open popup
            // and drops the bookmark menu below the button.
            convertView.findViewById(R.id.bookmark_popup_menu).setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setPopupItemPosition(groupPosition, childPosition);
                            closePopups();
                            bookmarkPopupMenu.showAsDropDown(v);
                        }
                    });
        } else if (annotation.getAnnotationEntry().getAnnotationType() == AnnotationType.HIGHLIGHT) {
            ((TextView) convertView
                    .findViewById(R.id.highlighted_text_page_number)).setText(mActivity
                    .getString(R.string.page_number_perfix)
                    + Integer.toString(annotation.getPage() + 1));

            Spannable noteSpan = null;
            try {
                noteSpan = Factory.getInstance().newSpannable(
                        URLDecoder.decode(annotation.getAnnotationEntry().getFragmentText(),
                                "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            noteSpan.setSpan(new BackgroundColorSpan(mActivity.getResources().getColor(
                    R.color.highlighted_text_background_color)), 0, noteSpan.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The fragment text is stored URL-encoded and shown decoded; for example "a+b%21"
            // displays as "a b!".
            try {
                ((TextView) convertView.findViewById(R.id.text_highlighted)).setText(URLDecoder
                        .decode(annotation.getAnnotationEntry().getFragmentText(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Same pattern as the bookmark button, but it opens the highlight menu.
            convertView.findViewById(R.id.highlight_popup_menu).setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setPopupItemPosition(groupPosition, childPosition);
                            closePopups();
                            highlightTextPopupMenu.showAsDropDown(v);
                        }
                    });
        } else if (annotation.getAnnotationEntry().getAnnotationType() == AnnotationType.COMMENT) {
            ((TextView) convertView
                    .findViewById(R.id.note_text_page_number))
                    .setText(mActivity.getString(R.string.page_number_perfix)
                            + Integer.toString(annotation.getPage() + 1));

            // Notes show both the decoded highlighted fragment and the decoded note text.
            try {
                Spannable noteSpan = Factory.getInstance().newSpannable(
                        URLDecoder.decode(annotation.getAnnotationEntry().getFragmentText(),
                                "UTF-8"));
                noteSpan.setSpan(new BackgroundColorSpan(mActivity.getResources().getColor(
                        R.color.highlighted_text_background_color)), 0, noteSpan.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                ((TextView) convertView.findViewById(R.id.text_highlighted2)).setText(URLDecoder
                        .decode(annotation.getAnnotationEntry().getFragmentText(), "UTF-8"));
                ((TextView) convertView.findViewById(R.id.text_note)).setText(URLDecoder.decode(
                        annotation.getAnnotationEntry().getContentText(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Same pattern as the other rows, opening the note menu with its delete and edit
            // entries.
            convertView.findViewById(R.id.note_popup_menu).setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setPopupItemPosition(groupPosition, childPosition);
                            closePopups();
                            notePopupMenu.showAsDropDown(v);
                        }
                    });
        }
        return convertView;
    }

    /**
     * These fields are shared by all rows, so only the last tap before a menu action counts.
     */
    private void setPopupItemPosition(int groupPosition, int childPosition) {
        popupGroupPosition = groupPosition;
        popupChildPosition = childPosition;
    }

    /**
     * COMMENT shows both the note section and the highlighted-with-note section, and any type
     * other than the three shown hides all four sections.
     */
    private void setVisibility(View convertView, AnnotationType annotationType) {
        convertView.findViewById(R.id.layout_bookmark).setVisibility(
                annotationType == AnnotationType.BOOKMARK ? View.VISIBLE : View.GONE);
        convertView.findViewById(R.id.layout_highlight).setVisibility(
                annotationType == AnnotationType.HIGHLIGHT ? View.VISIBLE : View.GONE);
        convertView.findViewById(R.id.layout_note).setVisibility(
                annotationType == AnnotationType.COMMENT ? View.VISIBLE : View.GONE);
        convertView.findViewById(R.id.layout_highlighted_with_note).setVisibility(
                annotationType == AnnotationType.COMMENT ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Dismisses all three popups. The row buttons call it before showing a menu, so at most one of
     * these popups is open at a time.
     */
    public void closePopups() {
        bookmarkPopupMenu.dismiss();
        highlightTextPopupMenu.dismiss();
        notePopupMenu.dismiss();
    }

    /**
     * Scans the groups from the last one down to index 1 and returns the first whose start page is
     * at or below the given page, otherwise 0. With groups starting at pages 0, 10 and 25, page 12
     * gives 1, page 30 gives 2 and page 5 gives 0; this finds the containing chapter when the
     * groups are in ascending page order.
     */
    public int getGroupNumber(int page) {

        for (int i = bookContentList.size() - 1; i > 0; i--) {
            if (page >= bookContentList.get(i).getPage()) {
                return i;
            }
        }
        return 0;
    }

}
