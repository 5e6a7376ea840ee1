/*
 * Shared steps drive the newsstand screen of an app started from its splash under Robolectric, and
 * swap the content of the stub server it talks to. start must run first: it fills app, newsstand
 * and grid, which every other instance step reads. It also registers a plugin that appends each
 * signal ID to signals, and section and delete clear that list so a test sees only what follows
 * them. serverContent restarts the server on an edited copy of its content through a system
 * property, and stopServer clears that property and stops the server after each test.
 */
package it.galvenex.MondadoriEDU.newsstand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.GridView;


import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import it.galvenex.MondadoriEDU.AppRunner;
import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import stubserver.StubServer;

/** Steps of the newsstand jobs: the app from the splash, its menu, grid, dialogs and network, and the server. */
abstract class NewsstandSteps {
	AppRunner app;
	PINativeNewsstand newsstand;
	GridView grid;
	/**
	 * Filled by the recorder plugin that start registers; start never empties it, only section and
	 * delete do.
	 */
	final List<Integer> signals = new ArrayList<Integer>();

	@After
	public void stopServer() {
		// Cleared before the stop, so a server started later is not pointed at a copy left by
		// serverContent.
		System.clearProperty("stubserver.content");
		StubServer.stop();
	}

	void start() {
		app = new AppRunner().startApp();
		// Precondition: after the splash the current activity is the newsstand, or this cast
		// fails.
		newsstand = (PINativeNewsstand) app.current();
		grid = (GridView) newsstand.findViewById(R.id.newsstandGridView);
		SignalCenter.getInstance().registerPlugin(new IPlugin() {
			public Object processSignals(IPlugin sender, Signal message) {
				signals.add(message.getID());
				return null;
			}

			public String getName() {
				return "recorder";
			}
		});
		// Returns only once the grid shows at least one issue, so callers can look up cells right
		// away.
		AppRunner.waitFor(() -> grid.getVisibility() == View.VISIBLE && grid.getAdapter().getCount() > 0);
	}

	List<String> titles() {
		List<String> t = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			t.add(((GridNewsstandAdapter.NewsstandGridElement) grid.getAdapter().getItem(i)).getTitle());
		return t;
	}

	/** The grid cell of an issue, as the grid binds it. */
	View cell(String id) {
		// A negative position means the id is not in the grid; the error lists the shown titles to
		// make the failure readable.
		int i = AppRunner.position(grid, id);
		if (i < 0)
			throw new AssertionError("no issue " + id + " in " + titles());
		// A null convert view makes the adapter build a new cell rather than reuse one.
		return grid.getAdapter().getView(i, null, grid);
	}

	int iconOf(int title) {
		// Reads from the icon's shadow the drawable resource id it was created from, so tests
		// compare it with R.drawable ids.
		return shadowOf(app.menuItem(newsstand, title).getIcon()).getCreatedFromResId();
	}

	void logOut() {
		app.tapMenuItem(newsstand, R.string.btn_login);
		// The latest dialog is the one the login item just opened, which holds the logout button.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnLogout).performClick();
		AppRunner.waitFor(() -> grid.getVisibility() == View.VISIBLE);
	}

	/** Picks a section in the sections panel (null: all). */
	void section(String code) {
		app.tapMenuItem(newsstand, R.string.btn_sections);
		View table = newsstand.findViewById(R.id.newsstand_section_table);
		assertEquals(View.VISIBLE, table.getVisibility());
		android.widget.ListView list = (android.widget.ListView) table.findViewById(R.id.lvSections);
		// Null clicks the "all" button; otherwise every row whose code matches is clicked, and
		// none if no row matches.
		if (code == null)
			table.findViewById(R.id.btnSectionAll).performClick();
		else
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				if (code.equals(((it.galvenex.MondadoriEDU.data.DBIssueType) list.getAdapter().getItem(i)).code))
					list.getAdapter().getView(i, null, list).performClick();
		// Cleared after the click but before the idle, so signals the click posts to the looper
		// are kept while any it sends at once are dropped.
		signals.clear();
		AppRunner.idle();
		AppRunner.waitFor(() -> grid.getVisibility() == View.VISIBLE);
	}

	static void assertAlert(int message) {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(message), shadowOf(alert).getMessage().toString());
	}

	/** Leaves the reader back to the newsstand. */
	void back() {
		app.current().finish();
		AppRunner.idle();
		MondadoriHelpers.setContext(newsstand);
	}

	void delete(String id) {
		// Cleared first, so signals then holds only what the deletion sends.
		signals.clear();
		cell(id).findViewById(R.id.issueDeleteBtn).performClick();
		AppRunner.yes();
	}

	/** Restarts the server on a copy of its content with these edits (file, text, replacement, ...). */
	static void serverContent(String... edits) throws Exception {
		// Files.walk lists the root first and each directory before its contents, so copying in
		// that order creates every directory before its files; the root maps onto the empty temp
		// directory, which REPLACE_EXISTING lets the copy replace.
		Path from = Paths.get("stubs/content"), copy = Files.createTempDirectory("content");
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator)
				Files.copy(p, copy.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
		// Edits come in triples: serverContent("a.json", "x", "y") replaces every "x" in a.json
		// with "y". A length that is not a multiple of three ends in an index error.
		for (int i = 0; i < edits.length; i += 3) {
			Path f = copy.resolve(edits[i]);
			Files.write(f, new String(Files.readAllBytes(f), StandardCharsets.UTF_8).replace(edits[i + 1], edits[i + 2]).getBytes(StandardCharsets.UTF_8));
		}
		StubServer.stop();
		// The server is restarted so that it reads the copy's path from this property.
		System.setProperty("stubserver.content", copy.toString());
		StubServer.start();
	}

	/** The server's download counters ("user|title" to copies). */
	@SuppressWarnings("unchecked")
	static Map<String, Integer> serverDownloads() throws Exception {
		Field f = StubServer.class.getDeclaredField("downloads");
		f.setAccessible(true);
		// The field is static, hence the null target; the map returned is the server's own object,
		// so it also shows downloads made after this call.
		return (Map<String, Integer>) f.get(null);
	}
}
