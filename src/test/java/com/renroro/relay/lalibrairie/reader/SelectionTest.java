/*
 * Drives text selection mode from one long-press. The selected text becomes the action bar title,
 * and then highlight, add note, copy and home each act on it. A second selection hands off to
 * search. Annotations are checked through the engine's list after both saves, and the clipboard
 * against the title text.
 */
package com.renroro.relay.lalibrairie.reader;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.BookActivity;
import com.renroro.relay.lalibrairie.dialog.NoteDialogFragment;
import com.rennobex.bookeenreaderlib.annot.AnnotationEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectionTest {
	@Test
	public void longPressSelectsThenHighlightNoteCopySearchAndDone() throws Exception {
		BookActivity a = (BookActivity) Reader.open(Reader.addBook("9782900000011", "lighthouse.epub")).get();
		Reader.select();
		assertTrue(BookActivity.getTextSelectionFragment().isAdded());
		assertTrue(a.getSupportActionBar().isShowing());
		assertTrue(Reader.book().getView().findViewById(R.id.text_selection_overlay).isEnabled());
		String text = a.getSupportActionBar().getTitle().toString();
		// The expected title lacks the C of the chapter heading and must run past 50 characters,
		// since select spans three lines.
		assertTrue(text, text.length() > 50 && text.startsWith("hapter 1 This is the story"));

		shadowOf(a).clickMenuItem(R.id.action_highlight);
		assertEquals("Highlight saved", ShadowToast.getTextOfLatestToast());
		shadowOf(a).clickMenuItem(R.id.action_add_note);
		Reader.pump();
		NoteDialogFragment note = (NoteDialogFragment) a.getSupportFragmentManager().findFragmentByTag("NoteDialogFragment");
		// The note is typed into the first EditText found depth first in the dialog's window.
		Reader.find(note.getDialog().getWindow().getDecorView(), EditText.class).setText("A note");
		((AlertDialog) note.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Reader.pump();
		assertEquals("Annotation saved", ShadowToast.getTextOfLatestToast());
		List<AnnotationEntry> saved = Reader.view().getLoadedDocumentInfo().getAnnotations();
		// The highlight and the note give two annotations in save order; the note's text comes
		// back with its space as a plus sign.
		assertEquals(2, saved.size());
		assertEquals(AnnotationEntry.AnnotationType.HIGHLIGHT, saved.get(0).getAnnotationType());
		assertEquals("A+note", saved.get(1).getContentText());

		shadowOf(a).clickMenuItem(R.id.action_copy);
		assertEquals(text, ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());

		// Home ends selection without leaving the book: the selection fragment goes, the reading
		// menu returns and the overlay is disabled.
		shadowOf(a).clickMenuItem(android.R.id.home);
		Reader.pump();
		assertFalse(a.isFinishing());
		assertFalse(BookActivity.getTextSelectionFragment().isAdded());
		assertTrue(BookActivity.getReadingSpaceMenuFragment().isAdded());
		assertFalse(Reader.book().getView().findViewById(R.id.text_selection_overlay).isEnabled());

		Reader.select();
		// Search from a selection opens the search results menu; after a typed query the counter
		// shows the first of the engine's hits.
		shadowOf(a).clickMenuItem(R.id.action_search);
		Reader.pump();
		assertTrue(BookActivity.getSearchResultMenuFragment().isAdded());
		EditText query = (EditText) Reader.menu(a).findItem(R.id.action_search).getActionView().findViewById(R.id.abs__search_src_text);
		query.setText("letter");
		query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		int hits = Reader.view().getLoadedDocumentInfo().findText("letter").length;
		assertEquals("1/" + hits, Reader.menu(a).findItem(R.id.action_counter).getTitle().toString());
	}
}
