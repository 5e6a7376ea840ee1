/*
 * Tests of the newsstand's side features, each starting from the splash through
 * NewsstandSteps.start: the notifications dialog, the help, credits, campus and extras tabs, and
 * the contact form reached from the credits page. Tests sign in with app.login where a feature
 * depends on the user. They switch the network off with AppRunner.offline to check the alerts
 * shown instead. Steps at the bottom drive the credits page's JavaScript bridge, the extras
 * sections panel and the extras reader's lists.
 */
package it.galvenex.MondadoriEDU.newsstand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import it.galvenex.MondadoriEDU.AppRunner;
import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.ChooserWV;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.reader.PIExtrasReader;
import stubserver.StubServer;

/** The newsstand's notifications and tabs, each run from the splash against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class NewsstandTabsTest extends NewsstandSteps {

	@Test
	public void notificationsUnreadListOpenOneAndMarkAllRead() {
		start();
		app.login("mario.rossi", "studente1");
		// The enabled icon appears once unread notifications have been fetched for the signed-in
		// user.
		AppRunner.waitFor(() -> iconOf(R.string.btn_notifications) == R.drawable.ic_notification_enabled);
		app.tapMenuItem(newsstand, R.string.btn_notifications);
		Dialog d = ShadowDialog.getLatestDialog();
		ListView list = (ListView) d.findViewById(R.id.notificationsList);
		// Footer rows are subtracted, so the wait is for exactly three notifications.
		AppRunner.waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 3);

		PINewsstandNotification.NotificationJSON first = (PINewsstandNotification.NotificationJSON) list.getAdapter().getItem(0);
		// Opening the first notification shows its detail in the same dialog, whose title view is
		// then compared with the item's title.
		list.getAdapter().getView(0, null, list).performClick();
		TextView title = (TextView) d.findViewById(R.id.notificationTitleTv);
		AppRunner.waitFor(() -> first.title.equals(title.getText().toString()));
		AppRunner.waitFor(() -> first.read == 1); // marked read 3 s after it is opened

		d.findViewById(R.id.backButton).performClick();
		AppRunner.idle();
		// Marks all notifications read; the positive button of the confirmation alert accepts.
		d.findViewById(R.id.btnAllFlag).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRunner.idle();
		// The icon turns disabled once nothing is unread, and each of the three items then has
		// read set to 1.
		AppRunner.waitFor(() -> iconOf(R.string.btn_notifications) == R.drawable.ic_notification_disabled);
		for (int i = 0; i < 3; i++)
			assertEquals(1, ((PINewsstandNotification.NotificationJSON) list.getAdapter().getItem(i)).read);
	}

	@Test
	public void notificationsNeedTheNetwork() {
		start();
		// With the network off, the notifications item shows an alert instead of the dialog.
		AppRunner.offline(true);
		app.tapMenuItem(newsstand, R.string.btn_notifications);
		assertAlert(R.string.notifications_dialog_alert_no_connection_msg);
	}

	@Test
	public void helpAndCreditsTabsShowTheirPages() {
		start();
		app.selectTab(R.string.AFLIPIT_NEWSSTAND_TAB_HELP);
		assertEquals(View.VISIBLE, newsstand.findViewById(R.id.helpContainer).getVisibility());
		// Each tab loads a page bundled in the app's assets into its WebView, and switching to
		// credits hides the help container.
		assertEquals("file:///android_asset/help/index.html", shadowOf((WebView) newsstand.findViewById(R.id.helpWebView)).getLastLoadedUrl());
		app.selectTab(R.string.AFLIPIT_NEWSSTAND_TAB_CREDITS);
		assertEquals(View.GONE, newsstand.findViewById(R.id.helpContainer).getVisibility());
		assertEquals(View.VISIBLE, newsstand.findViewById(R.id.creditsContainer).getVisibility());
		assertEquals("file:///android_asset/credits/credits.html", shadowOf((WebView) newsstand.findViewById(R.id.creditsWebView)).getLastLoadedUrl());
	}

	@Test
	public void contactUsFromTheCredits() throws Exception {
		start();
		app.selectTab(R.string.AFLIPIT_NEWSSTAND_TAB_CREDITS);
		// Signed out, contact us shows the not-logged-in alert.
		contactUs();
		assertAlert(R.string.AFLIPIT_NEWSSTAND_ALERT_CONTACTUS_NOTLOGGEDIN);

		app.selectTab(R.string.AFLIPIT_NEWSSTAND_TAB_NEWSSTAND);
		app.login("prof.bianchi", "docente1");
		app.selectTab(R.string.AFLIPIT_NEWSSTAND_TAB_CREDITS);
		contactUs();
		// Signed in and online, contact us starts ChooserWV, whose intent carries the form URL and
		// a content text naming the user.
		Activity form = app.follow();
		assertTrue(form instanceof ChooserWV);
		assertEquals(newsstand.getString(R.string.CONTACT_US_URL), form.getIntent().getStringExtra("url"));
		assertTrue(form.getIntent().getStringExtra("content").contains("Utente: prof.bianchi"));

		// Back finishes the form while the credits tab stays selected, so the same bridge is then
		// called offline.
		back();
		AppRunner.offline(true);
		contactUs();
		assertAlert(R.string.AFLIPIT_NEWSSTAND_ALERT_CONTACTUS_OFFLINE);
	}

	@Test
	public void campusTabSaysWhenThereIsNothingToShow() {
		start();
		app.selectTab(R.string.AFLIPIT_NEWSSTAND_TAB_CAMPUS);
		assertEquals(View.VISIBLE, newsstand.findViewById(R.id.campusContainer).getVisibility());
		TextView info = (TextView) newsstand.findViewById(R.id.infoCampusText);
		// Signed out, the campus tab shows the not-logged text.
		assertEquals(newsstand.getString(R.string.AFLIPIT_NEWSSTAND_CAMPUS_NOT_LOGGED), info.getText().toString());

		app.selectTab(R.string.AFLIPIT_NEWSSTAND_TAB_NEWSSTAND);
		app.login("mario.rossi", "studente1");
		app.selectTab(R.string.AFLIPIT_NEWSSTAND_TAB_CAMPUS);
		// For this user the campus has nothing, so the empty text is shown and the campus grid has
		// no items.
		AppRunner.waitFor(() -> newsstand.getString(R.string.AFLIPIT_NEWSSTAND_CAMPUS_EMPTY).equals(info.getText().toString()) && info.getVisibility() == View.VISIBLE);
		assertEquals(0, ((GridView) newsstand.findViewById(R.id.campusGridView)).getAdapter().getCount());
	}

	@Test
	public void extrasTabListFilterDownloadOpenBrowseDelete() {
		start();
		app.selectTab(R.string.AFLIPIT_NEWSSTAND_TAB_EXTRAS);
		GridView extras = (GridView) newsstand.findViewById(R.id.extraNewsstandGridView);
		// Signed out, the extras grid first lists one extra; the TEST section filters it out and
		// PLUS shows it again.
		AppRunner.waitFor(() -> extras.getAdapter().getCount() == 1);
		extrasSection("TEST");
		AppRunner.waitFor(() -> extras.getVisibility() == View.VISIBLE && extras.getAdapter().getCount() == 0);
		extrasSection("PLUS");
		AppRunner.waitFor(() -> extras.getVisibility() == View.VISIBLE && extras.getAdapter().getCount() == 1);

		// The download button plus Yes downloads the extra and opens it in PIExtrasReader.
		extras.getAdapter().getView(0, null, extras).findViewById(R.id.issueDownloadBtn).performClick();
		AppRunner.yes();
		Activity reader = app.follow();
		assertTrue(reader instanceof PIExtrasReader);
		WebView page = (WebView) reader.findViewById(R.id.extrasReaderWebView);
		// shouldOverrideUrlLoading returning false means the reader's WebView loads a stub server
		// URL itself.
		assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://localhost:" + StubServer.PORT + "/pagina"));
		// The download leaves the extra's database under the extras path, in a folder named plus1.
		assertTrue(new File(MondadoriHelpers.getExtrasPath() + "/plus1/extra.sqlite").isFile());
		ListView sections = (ListView) reader.findViewById(R.id.firstLevelListView);
		// The reader shows three levels of lists: picking a section fills the units, and picking a
		// unit fills its objects.
		assertEquals("Il moto", sections.getAdapter().getItem(0).toString());
		click(sections, 0);
		ListView units = (ListView) reader.findViewById(R.id.secondLevelListView);
		assertEquals("Unità 1", units.getAdapter().getItem(0).toString());
		click(units, 0);
		ListView objects = (ListView) reader.findViewById(R.id.thirdLevelListView);
		assertEquals("Esercizi sul moto", objects.getAdapter().getItem(0).toString());
		Dialog before = ShadowDialog.getLatestDialog();
		click(objects, 0);
		// Opening an object shows a new dialog, different from the one that was latest before the
		// click.
		assertTrue(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());

		back();
		extras.getAdapter().getView(0, null, extras).findViewById(R.id.issueDeleteBtn).performClick();
		AppRunner.yes();
		// Deleting removes the extra's folder, and the rebound cell shows the download button
		// again.
		assertFalse(new File(MondadoriHelpers.getExtrasPath() + "/plus1").exists());
		assertEquals(View.VISIBLE, extras.getAdapter().getView(0, null, extras).findViewById(R.id.issueDownloadBtn).getVisibility());
	}

	@Test
	public void extrasTabShowsTheFreeExtraToASignedInUserWithoutPurchases() {
		start();
		app.login("mario.rossi", "studente1");
		app.selectTab(R.string.AFLIPIT_NEWSSTAND_TAB_EXTRAS);
		GridView extras = (GridView) newsstand.findViewById(R.id.extraNewsstandGridView);
		// Signed in without purchases, the free extra is still listed.
		AppRunner.waitFor(() -> extras.getAdapter().getCount() == 1);
	}

	// ---------------------------------------------------------------- steps

	/** Calls the credits page's "contact us" on a thread of its own, as the WebView's JavaScript does. */
	void contactUs() throws Exception {
		// The credits WebView's bridge is registered under the name JSInterface; the shadow
		// returns the object itself.
		Object bridge = shadowOf((WebView) newsstand.findViewById(R.id.creditsWebView)).getJavascriptInterface("JSInterface");
		// getMethod finds only a public method; setAccessible lets it be invoked even when the
		// bridge's class is not public.
		Method open = bridge.getClass().getMethod("openContactUsForm");
		open.setAccessible(true);
		Throwable[] error = new Throwable[1];
		Thread js = new Thread(() -> {
			try {
				open.invoke(bridge);
			} catch (Exception e) {
				// invoke wraps what the method throws in InvocationTargetException; its cause is
				// kept so assertNull reports the real error.
				error[0] = e.getCause();
			}
		});
		js.start();
		// Joined before the check, so any failure is recorded by then.
		js.join();
		assertNull(error[0]);
		// Runs what the bridge posted to the main looper, such as the alerts or the form activity
		// the test then checks.
		AppRunner.idle();
	}

	/**
	 * Picks the extras section whose key equals code, clicking each matching row and none if no
	 * row matches; unlike section it has no "all" case and does not clear signals.
	 */
	void extrasSection(String code) {
		app.tapMenuItem(newsstand, R.string.btn_sections);
		ListView list = (ListView) newsstand.findViewById(R.id.newsstandextra_section_table).findViewById(R.id.lvSections);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (code.equals(((PINewsstandExtrasSectionsMondadori.SectionListItem) list.getAdapter().getItem(i)).key))
				list.getAdapter().getView(i, null, list).performClick();
		AppRunner.idle();
	}

	static void click(ListView list, int position) {
		// A freshly bound row view is passed as the clicked view, with the position also used as
		// the item id; the idle lets the reader react before the next lookup.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		AppRunner.idle();
	}
}
