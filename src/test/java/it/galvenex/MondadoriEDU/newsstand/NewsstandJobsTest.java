package it.galvenex.MondadoriEDU.newsstand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.android.internal.view.menu.MenuBuilder;
import com.android.internal.view.menu.MenuItemImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import it.galvenex.MondadoriEDU.AppRunner;
import it.galvenex.MondadoriEDU.PIMondadoriEDUReader;
import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.data.DBBookmarkService;
import it.galvenex.MondadoriEDU.data.DBLocalIssuesService;
import it.galvenex.MondadoriEDU.data.DatabaseHelper;
import stubserver.Billing;
import stubserver.StubServer;
import stubserver.Users;

/** The newsstand's issue jobs (issue 10), each run from the splash against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class NewsstandJobsTest {
	AppRunner app;
	PINativeNewsstand newsstand;
	GridView grid;
	private MenuBuilder menu;
	final List<Integer> signals = new ArrayList<Integer>();
	static android.net.NetworkInfo network;

	@After
	public void stopServer() {
		System.clearProperty("stubserver.content");
		StubServer.stop();
	}

	@Test
	public void catalogueShowsTheFreeTitlesWithTheirCovers() {
		start();
		assertEquals("[Fisica in pratica 1, Storia e civiltà 2]", titles().toString());
		View cell = cell("storia2");
		AppRunner.waitFor(() -> ((ImageView) cell.findViewById(R.id.issueCover)).getDrawable() != null);
	}

	@Test
	public void refreshDownloadsANewerCatalogue() throws Exception {
		start();
		serverContent("catalogue.json", "\"version\": 3", "\"version\": 4", "titles/storia2.json", "Storia e civiltà 2", "Storia e civiltà 2 (nuova edizione)");
		menu(R.string.btn_refresh);
		AppRunner.waitFor(() -> grid.getVisibility() == View.VISIBLE && titles().contains("Storia e civiltà 2 (nuova edizione)"));
	}

	@Test
	public void refreshKeepsTheSameVersionAndNeedsTheNetwork() throws Exception {
		start();
		serverContent("titles/storia2.json", "Storia e civiltà 2", "Storia e civiltà 2 (nuova edizione)");
		signals.clear();
		menu(R.string.btn_refresh);
		AppRunner.waitFor(() -> signals.contains(R.string.SIGNAL_NEWSSTAND_DOWNLOAD_COMPLETE) && grid.getVisibility() == View.VISIBLE);
		assertEquals("[Fisica in pratica 1, Storia e civiltà 2]", titles().toString());

		offline();
		menu(R.string.btn_refresh);
		assertAlert(R.string.AFLIPIT_NEWSSTAND_ALERT_NETWORK_NOT_AVAILABLE_CHECKUPDATE);
	}

	@Test
	public void logInAsStudentAndAsTeacher() {
		start();
		logIn("mario.rossi", "studente1");
		assertEquals("studente", MondadoriHelpers.getPreferenceString("userRole"));
		assertEquals("102", MondadoriHelpers.getPreferenceString("userid"));
		assertEquals(R.drawable.ic_menu_logout, iconOf(R.string.btn_login));
		assertEquals(2, grid.getAdapter().getCount());
		logOut();

		Billing.grant("101", "9788800000003", "libro", 0);
		logIn("prof.bianchi", "docente1");
		assertEquals("docente", MondadoriHelpers.getPreferenceString("userRole"));
		section(null);
		assertEquals("[Fisica in pratica 1, Storia e civiltà 2, Chimica viva 3]", titles().toString());
	}

	@Test
	public void logInRefusesAWrongPasswordAndEmptyFields() {
		start();
		menu(R.string.btn_login);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.usernameField)).setText("mario.rossi");
		d.findViewById(R.id.btnLogin).performClick();
		AppRunner.idle();
		assertTrue(d.isShowing());
		assertTrue(d.findViewById(R.id.btnLogin).isEnabled());

		((EditText) d.findViewById(R.id.passwordField)).setText("sbagliata");
		d.findViewById(R.id.btnLogin).performClick();
		AppRunner.waitFor(() -> d.findViewById(R.id.btnLogin).isEnabled());
		assertTrue(d.isShowing());
		assertEquals("Nome utente o password non corretti", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("", MondadoriHelpers.getPreferenceString("userid"));
	}

	@Test
	public void logOutClosesTheSessionAndShowsFreeTitlesOnly() {
		start();
		Billing.grant("101", "9788800000003", "libro", 0);
		logIn("prof.bianchi", "docente1");
		String session = MondadoriHelpers.getPreferenceString("usersessionid");
		logOut();
		assertEquals("", MondadoriHelpers.getPreferenceString("userid"));
		assertEquals(R.drawable.ic_menu_login, iconOf(R.string.btn_login));
		assertEquals("[Fisica in pratica 1, Storia e civiltà 2]", titles().toString());
		AppRunner.waitFor(() -> Users.bySession(session) == null);
	}

	@Test
	public void filterBySectionAndBackToAll() {
		start();
		Billing.grant("101", "9788800000003", "libro", 0);
		logIn("prof.bianchi", "docente1");
		assertEquals("[Fisica in pratica 1, Storia e civiltà 2]", titles().toString());
		assertEquals(R.drawable.ic_menu_sections_on, iconOf(R.string.btn_sections));
		section("SEC2");
		assertEquals("[Chimica viva 3]", titles().toString());
		section(null);
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals(R.drawable.ic_menu_sections, iconOf(R.string.btn_sections));
	}

	@Test
	public void downloadAnIssueThenTheReaderOpensOnIt() {
		start();
		Activity reader = download("fisica1", R.id.issueDownloadBtn);
		assertTrue(reader instanceof PIMondadoriEDUReader);
		assertEquals("fisica1", reader.getIntent().getStringExtra("currentIssue"));
		assertTrue(new File(MondadoriHelpers.getIssuesPath() + "/fisica1/single_pdf/012.jpg").isFile());
		assertEquals(2, DBLocalIssuesService.getInstance().getLocalIssue("fisica1").issue_version);
		assertEquals(View.VISIBLE, cell("fisica1").findViewById(R.id.issueReadBtn).getVisibility());
	}

	@Test
	public void aLoggedInDownloadAndDeleteMoveTheServerCounter() throws Exception {
		start();
		logIn("prof.bianchi", "docente1");
		download("storia2", R.id.issueDownloadBtn);
		assertEquals(Integer.valueOf(1), serverDownloads().get("101|storia2"));

		back();
		offline();
		delete("storia2");
		assertAlert(R.string.AFLIPIT_NEWSSTAND_OFFLINE_DELETE_ISSUE);
		assertTrue(new File(MondadoriHelpers.getIssuesPath() + "/storia2").isDirectory());

		online();
		delete("storia2");
		AppRunner.waitFor(() -> !new File(MondadoriHelpers.getIssuesPath() + "/storia2").exists());
		assertEquals(Integer.valueOf(0), serverDownloads().get("101|storia2"));
		AppRunner.waitFor(() -> signals.contains(R.string.SIGNAL_AFTER_ISSUE_DELETION));
	}

	@Test
	public void aTitleTheUserMayNotHaveIsNotAuthorised() throws Exception {
		start();
		Billing.grant("101", "9788800000003", "libro", 0);
		logIn("prof.bianchi", "docente1");
		section(null);
		// the same account signs in on another device: this session no longer has the title
		new URL("http://localhost:18765/login?srnm=prof.bianchi&psw=docente1").openStream().close();
		cell("chimica3").findViewById(R.id.issueDownloadBtn).performClick();
		answer(AlertDialog.BUTTON_NEGATIVE);
		AppRunner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& newsstand.getString(R.string.AFLIPIT_NEWSSTAND_DOWNLOAD_NOT_AUTHORIZED_ERROR).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertFalse(new File(MondadoriHelpers.getIssuesPath() + "/chimica3").exists());
	}

	@Test
	public void updateADownloadedIssue() throws Exception {
		start();
		download("storia2", R.id.issueDownloadBtn);
		back();
		serverContent("catalogue.json", "\"version\": 3", "\"version\": 4", "titles/storia2.json", "\"version\": 1", "\"version\": 2");
		menu(R.string.btn_refresh);
		AppRunner.waitFor(() -> grid.getVisibility() == View.VISIBLE && cell("storia2").findViewById(R.id.issueUpdateBtn).getVisibility() == View.VISIBLE);

		download("storia2", R.id.issueUpdateBtn);
		assertEquals(2, DBLocalIssuesService.getInstance().getLocalIssue("storia2").issue_version);
		assertEquals(View.GONE, cell("storia2").findViewById(R.id.issueUpdateBtn).getVisibility());
	}

	@Test
	public void downloadTheBaseThenTheFluidEdition() {
		start();
		Activity reader = download("fisica1", R.id.issueChapterDownloadBtn);
		assertTrue(reader instanceof PIMondadoriEDUReader);
		String dir = MondadoriHelpers.getIssuesPath() + "/fisica1/single_pdf/";
		assertTrue(new File(dir + "001.jpg").isFile());
		assertFalse(new File(dir + "003.jpg").exists());

		back();
		Activity fluid = download("fisica1", R.id.issueFluidDownloadBtn);
		assertEquals("PIMondadoriEDUFluidReader", fluid.getClass().getSimpleName());
		assertTrue(new File(MondadoriHelpers.getIssuesPath() + "/fisica1/fluid/index").isDirectory());
	}

	@Test
	public void openADownloadedIssue() {
		start();
		download("storia2", R.id.issueDownloadBtn);
		back();
		cell("storia2").findViewById(R.id.issueReadBtn).performClick();
		Activity reader = follow();
		assertTrue(reader instanceof PIMondadoriEDUReader);
		assertEquals("storia2", reader.getIntent().getStringExtra("currentIssue"));
	}

	@Test
	public void deleteAnIssueLoggedOutPurgesItsNotes() {
		start();
		download("storia2", R.id.issueDownloadBtn);
		back();
		DBBookmarkService.getInstance().setBookmark("storia2", "Storia e civiltà 2", "3");
		delete("storia2");
		AppRunner.waitFor(() -> signals.contains(R.string.SIGNAL_AFTER_ISSUE_DELETION));
		assertFalse(new File(MondadoriHelpers.getIssuesPath() + "/storia2").exists());
		assertNull(DBLocalIssuesService.getInstance().getLocalIssue("storia2"));
		assertNull(DBBookmarkService.getInstance().getBookmarks("storia2"));
		assertEquals(View.VISIBLE, cell("storia2").findViewById(R.id.issueDownloadBtn).getVisibility());
	}

	// ---------------------------------------------------------------- steps

	void start() {
		app = new AppRunner();
		// the app's database services are process-wide singletons: this run starts without an earlier run's
		for (String name : new File(DatabaseHelper.class.getResource("DatabaseHelper.class").getPath()).getParentFile().list())
			try {
				Field instance = Class.forName(DatabaseHelper.class.getPackage().getName() + "." + name.replace(".class", "")).getDeclaredField("_instance");
				instance.setAccessible(true);
				instance.set(null, null);
			} catch (ReflectiveOperationException e) {
			}
		app.startApp();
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
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (id.equals(((GridNewsstandAdapter.NewsstandGridElement) grid.getAdapter().getItem(i)).getId()))
				return grid.getAdapter().getView(i, null, grid);
		throw new AssertionError("no issue " + id + " in " + titles());
	}

	/** The visible action bar item with this title, in a menu the activity fills as its window does. */
	MenuItem item(int title) {
		if (menu == null) {
			menu = new MenuBuilder(newsstand);
			menu.setCallback(new MenuBuilder.Callback() {
				public boolean onMenuItemSelected(MenuBuilder m, MenuItem item) {
					return newsstand.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
				}

				public void onMenuModeChange(MenuBuilder m) {
				}
			});
			newsstand.onCreateOptionsMenu(menu);
		}
		String text = newsstand.getString(title);
		for (int i = 0; i < menu.size(); i++)
			if (text.contentEquals(menu.getItem(i).getTitle()) && menu.getItem(i).isVisible())
				return menu.getItem(i);
		throw new AssertionError("no menu item " + text);
	}

	void menu(int title) {
		((MenuItemImpl) item(title)).invoke();
		AppRunner.idle();
	}

	int iconOf(int title) {
		return shadowOf(item(title).getIcon()).getCreatedFromResId();
	}

	void logIn(String user, String password) {
		menu(R.string.btn_login);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.usernameField)).setText(user);
		((EditText) d.findViewById(R.id.passwordField)).setText(password);
		d.findViewById(R.id.btnLogin).performClick();
		AppRunner.waitFor(() -> !d.isShowing());
		AppRunner.waitFor(() -> grid.getVisibility() == View.VISIBLE && "YES".equals(MondadoriHelpers.getPreferenceString("userislogged")));
	}

	void logOut() {
		menu(R.string.btn_login);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnLogout).performClick();
		AppRunner.waitFor(() -> grid.getVisibility() == View.VISIBLE);
	}

	/** Picks a section in the sections panel (null: all). */
	void section(String code) {
		menu(R.string.btn_sections);
		View table = newsstand.findViewById(R.id.newsstand_section_table);
		assertEquals(View.VISIBLE, table.getVisibility());
		android.widget.ListView list = (android.widget.ListView) table.findViewById(R.id.lvSections);
		if (code == null)
			table.findViewById(R.id.btnSectionAll).performClick();
		else
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				if (code.equals(((it.galvenex.MondadoriEDU.data.DBIssueType) list.getAdapter().getItem(i)).code))
					list.getAdapter().getView(i, null, list).performClick();
		signals.clear();
		AppRunner.idle();
		AppRunner.waitFor(() -> grid.getVisibility() == View.VISIBLE);
	}

	/** Taps a button of the latest alert. */
	static void answer(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		AppRunner.idle();
	}

	static void assertAlert(int message) {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(message), shadowOf(alert).getMessage().toString());
	}

	/** Taps a download button of the issue, confirms, and returns the activity the app then opens. */
	Activity download(String id, int button) {
		cell(id).findViewById(button).performClick();
		answer(AlertDialog.BUTTON_NEGATIVE); // "Sì" sits in the second button
		return follow();
	}

	Activity follow() {
		AppRunner.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return app.followStarts();
	}

	/** Leaves the reader back to the newsstand. */
	void back() {
		app.current().finish();
		AppRunner.idle();
		MondadoriHelpers.setContext(newsstand);
	}

	void delete(String id) {
		signals.clear();
		cell(id).findViewById(R.id.issueDeleteBtn).performClick();
		answer(AlertDialog.BUTTON_NEGATIVE);
	}

	static void offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	static void online() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(network);
	}

	/** Restarts the server on a copy of its content with these edits (file, text, replacement, ...). */
	static void serverContent(String... edits) throws Exception {
		Path from = Paths.get("stubs/content"), copy = Files.createTempDirectory("content");
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator)
				Files.copy(p, copy.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
		for (int i = 0; i < edits.length; i += 3) {
			Path f = copy.resolve(edits[i]);
			Files.write(f, new String(Files.readAllBytes(f), StandardCharsets.UTF_8).replace(edits[i + 1], edits[i + 2]).getBytes(StandardCharsets.UTF_8));
		}
		StubServer.stop();
		System.setProperty("stubserver.content", copy.toString());
		StubServer.start();
	}

	/** The server's download counters ("user|title" to copies). */
	@SuppressWarnings("unchecked")
	static Map<String, Integer> serverDownloads() throws Exception {
		Field f = StubServer.class.getDeclaredField("downloads");
		f.setAccessible(true);
		return (Map<String, Integer>) f.get(null);
	}
}
