/*
 * Builds a two-page PDF by hand and opens it in the reader. The display settings panel must show
 * its PDF section instead of the EPUB one. Picking full page stores FIT_TO_PAGE in UserSettings,
 * and that radio button is still checked after leaving and reopening. Picking fit to screen then
 * stores FIT_TO_WIDTH.
 */
package com.renroro.relay.lalibrairie.reader;

import android.app.Activity;
import android.widget.RadioButton;

import com.renroro.relay.lalibrairie.R;
import com.renroro.relay.lalibrairie.activity.BookActivity;
import com.renroro.relay.lalibrairie.entities.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PdfFitTest {
	@Test
	public void pdfFitIsAppliedAndKept() throws Exception {
		File pdf = Reader.start("plain.pdf");
		// ISO_8859_1 maps each char to one byte, so the PDF text reaches the disk unchanged before
		// add waits for its library row.
		Files.write(pdf.toPath(), "%PDF-1.4\n1 0 obj <</Type /Page>> endobj\n2 0 obj <</Type /Page>> endobj\n%%EOF\n".getBytes(ISO_8859_1));
		long id = Reader.add(pdf);
		ActivityController<Activity> c = Reader.open(id);
		BookActivity a = DisplaySettingsTest.settings(c);
		assertTrue(a.findViewById(R.id.settings_pdf).isShown());
		assertFalse(a.findViewById(R.id.settings_epub).isShown());
		a.findViewById(R.id.radio_full_page).performClick();
		assertEquals(UserSettings.PageFit.FIT_TO_PAGE, UserSettings.getInstance(a).getPageFit());
		Reader.leave(c);
		a = DisplaySettingsTest.settings(Reader.open(id));
		assertTrue(((RadioButton) a.findViewById(R.id.radio_full_page)).isChecked());
		a.findViewById(R.id.radio_fit_to_screen).performClick();
		assertEquals(UserSettings.PageFit.FIT_TO_WIDTH, UserSettings.getInstance(a).getPageFit());
	}
}
