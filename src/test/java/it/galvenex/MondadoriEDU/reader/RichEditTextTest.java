/*
 * Checks that RichEditText turns its HTML into styled text and back without losing bold, italic,
 * underline, colour, nested size tags or links, also under an Italian default locale. It also
 * checks that a page: link reports its page number to the listener.
 */
package it.galvenex.MondadoriEDU.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.style.URLSpan;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RichEditTextTest {

	@Test
	public void htmlRoundTripKeepsStylesSizesColoursAndLinks() {
		RichEditText editor = new RichEditText(RuntimeEnvironment.getApplication());
		editor.setTextHTML("<p><b>bold</b> <i>it</i> <u>under</u> <span style=\"color:#FF0000;\">red</span> "
				+ "<big><big>huge</big></big> <small>tiny</small> <a href=\"http://localhost/x\">web</a> "
				+ "<a href=\"page:12\">p12</a></p>");
		String html = editor.getTextHTML();
		for (String part : new String[] { "<b>bold</b>", "<i>it</i>", "<u>under</u>", "color:#FF0000;\">red",
				"<big><big>huge</big></big>", "<small>tiny</small>", "href=\"http://localhost/x\">web", "href=\"page:12\">p12" })
			assertTrue(part + " missing in " + html, html.contains(part));

		// Feeding the produced HTML back must give the very same string, so the output is a fixed
		// point even where it differs from the first input.
		editor.setTextHTML(html);
		assertEquals(html, editor.getTextHTML());

		editor.setTextHTML(null);
		// Null input clears the text; trim lets surrounding whitespace in the output pass.
		assertEquals("", editor.getTextHTML().trim());
	}

	@Test
	public void sizesSurviveAnItalianLocale() {
		Locale old = Locale.getDefault();
		// The Italian locale writes decimals with a comma; the finally block puts the old default
		// back so later tests keep it.
		Locale.setDefault(Locale.ITALY);
		try {
			RichEditText editor = new RichEditText(RuntimeEnvironment.getApplication());
			editor.setTextHTML("<big>huge</big> <small>tiny</small>");
			String html = editor.getTextHTML();
			assertTrue(html, html.contains("<big>huge</big>") && html.contains("<small>tiny</small>"));
		} finally {
			Locale.setDefault(old);
		}
	}

	@Test
	public void pageLinkCallsTheListenerWithItsPage() {
		RichEditText editor = new RichEditText(RuntimeEnvironment.getApplication());
		// A one-element array lets the anonymous listener write the result; -1 stays if no click
		// arrives.
		final int[] clicked = { -1 };
		editor.setPageClickListener(new RichEditText.OnPageLinkListener() {
			@Override
			public void onClick(int page) {
				clicked[0] = page;
			}
		});
		editor.setTextHTML("see <a href=\"page:7\">page 7</a>");
		editor.setEditableState(false);
		editor.getText().getSpans(0, editor.length(), URLSpan.class)[0].onClick(editor);
		assertEquals(7, clicked[0]);
	}
}
