/*
 * Robolectric tests of highlights and notes in the reader, driven through the Reader helpers. The
 * first test adds a highlight and a note on different pages and checks their markers in the
 * contents list and their grouping by chapter in the annotations tab. It then edits the note,
 * deletes the highlight, and reopens the book to confirm that only the edited note is left and
 * that tapping it jumps to its page. The second rewrites a downloaded EPUB so its title holds an
 * escaped ampersand, and checks that a highlight is still saved and listed.
 */
package com.renroro.relay.lalibrairie.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.BookActivity;
import com.renroro.relay.lalibrairie.dialog.NoteDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnnotationsTest {
	@Test
	public void annotationsGroupedByChapterOpenedEditedDeletedAndReadBack() throws Exception {
		long id = Reader.addBook("9782900000011", "lighthouse.epub");
		ActivityController<Activity> c = Reader.open(id);
		BookActivity a = (BookActivity) c.get();
		Reader.select();
		shadowOf(a).clickMenuItem(R.id.action_highlight);
		shadowOf(a).clickMenuItem(android.R.id.home);
		// Two taps near the right edge, at 90% of the width, move on before the second selection,
		// so the note falls in another chapter than the highlight, as the two groups below show.
		Reader.tap(0.9f);
		Reader.tap(0.9f);
		Reader.select();
		shadowOf(a).clickMenuItem(R.id.action_add_note);
		Reader.pump();
		note(a, "First");
		shadowOf(a).clickMenuItem(android.R.id.home);
		Reader.pump();

		Reader.tap(0.5f);
		shadowOf(a).clickMenuItem(R.id.action_navigate);
		Reader.pump();
		ListView contents = (ListView) a.findViewById(R.id.list_tab_content);
		// Row 0 of the contents shows only the highlight marker; row 1 shows a note count of one.
		assertTrue(contents.getChildAt(0).findViewById(R.id.annotation_1).isShown());
		assertFalse(contents.getChildAt(0).findViewById(R.id.annotation_3).isShown());
		assertEquals("1", ((TextView) contents.getChildAt(1).findViewById(R.id.text_annotation_3)).getText().toString());
		assertTrue(contents.getChildAt(1).findViewById(R.id.annotation_3).isShown());
		a.findViewById(R.id.tab_annotation).performClick();
		Reader.pump();
		ExpandableListView list = (ExpandableListView) a.findViewById(R.id.expandableListView1);
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());
		// The annotations tab opens with group 1, the note's chapter, expanded.
		assertTrue(list.isGroupExpanded(1));
		assertEquals("First", text(list, R.id.text_note));

		// Child 2 is the note row: group 0 header, group 1 header, then its note.
		list.getChildAt(2).findViewById(R.id.note_popup_menu).performClick();
		Reader.popupItem("Edit");
		// Text with a percent sign and a plus, which must read back unchanged after the book is
		// reopened.
		note(a, "Second 50% + more");
		assertEquals("Annotation saved", ShadowToast.getTextOfLatestToast());
		list = (ExpandableListView) a.findViewById(R.id.expandableListView1);
		list.expandGroup(0);
		Reader.pump();
		// With group 0 now expanded, its highlight is child 1, right under that group's header.
		list.getChildAt(1).findViewById(R.id.highlight_popup_menu).performClick();
		Reader.popupItem("Delete");
		assertEquals("Highlight deleted", ShadowToast.getTextOfLatestToast());

		Reader.leave(c);
		a = (BookActivity) Reader.open(id).get();
		Reader.tap(0.5f);
		shadowOf(a).clickMenuItem(R.id.action_navigate);
		a.findViewById(R.id.tab_annotation).performClick();
		Reader.pump();
		list = (ExpandableListView) a.findViewById(R.id.expandableListView1);
		// One group left, since the deleted highlight was the only entry in its chapter.
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		assertEquals("Second 50% + more", text(list, R.id.text_note));
		// Child 1 is the note under the single group; clicking it must jump to page 2 and hide the
		// list.
		list.performItemClick(list.getChildAt(1), 1, 0);
		assertEquals(2, Reader.view().getCurrentPage());
		assertFalse(list.isShown());
	}

	@Test
	public void aHighlightIsKeptInABookWhoseTitleHasAnAmpersand() throws Exception {
		File f = Reader.start("salt.epub");
		try (ZipInputStream in = new ZipInputStream(new URL("http://127.0.0.1:18080/download/9782900000011.epub").openStream());
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
			// Copies each entry and writes the title with an XML-escaped ampersand, so the book's
			// text reads Salt & Pepper.
			for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
				out.putNextEntry(new ZipEntry(e.getName()));
				out.write(new String(in.readAllBytes(), UTF_8).replace("The Lighthouse in the Fog", "Salt &amp; Pepper").getBytes(UTF_8));
			}
		}
		BookActivity a = (BookActivity) Reader.open(Reader.add(f)).get();
		Reader.select();
		shadowOf(a).clickMenuItem(R.id.action_highlight);
		assertEquals("Highlight saved", ShadowToast.getTextOfLatestToast());
		shadowOf(a).clickMenuItem(android.R.id.home);
		Reader.tap(0.5f);
		shadowOf(a).clickMenuItem(R.id.action_navigate);
		Reader.pump();
		assertTrue(a.findViewById(R.id.tab_annotation).isShown());
	}

	/**
	 * Writes into the EditText the Reader helper finds in the note dialog, presses its positive
	 * button, and lets the queued work run.
	 */
	private static void note(BookActivity a, String text) {
		NoteDialogFragment note = (NoteDialogFragment) a.getSupportFragmentManager().findFragmentByTag("NoteDialogFragment");
		Reader.find(note.getDialog().getWindow().getDecorView(), EditText.class).setText(text);
		((AlertDialog) note.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Reader.pump();
	}

	/**
	 * Text of the first view with this id found under the list, so with several matching rows it
	 * is the first one.
	 */
	private static String text(View list, int id) {
		View v = list.findViewById(id);
		return ((TextView) v).getText().toString();
	}
}
