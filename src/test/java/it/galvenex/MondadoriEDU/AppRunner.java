package it.galvenex.MondadoriEDU;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridView;

import com.android.internal.view.menu.MenuBuilder;
import com.android.internal.view.menu.MenuItemImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.newsstand.GridNewsstandAdapter.NewsstandGridElement;
import it.galvenex.MondadoriEDU.newsstand.PINativeNewsstand;
import stubserver.StubServer;

/**
 * Runs the app as its host does: builds the splash, lets the main looper run, and starts each activity
 * the app asks for, against the server replacement started in-process.
 */
public class AppRunner {
	public final List<ActivityController<? extends Activity>> started = new ArrayList<>();
	private final Map<Activity, MenuBuilder> menus = new HashMap<>();
	private static NetworkInfo network;

	/** The test (its application) the running server was started for: every test gets a fresh server. */
	private static Object serverOwner;

	public AppRunner() {
		if (serverOwner != RuntimeEnvironment.getApplication()) {
			StubServer.stop();
			serverOwner = RuntimeEnvironment.getApplication();
		}
		StubServer.start();
		// a device with its shared storage mounted, as the app requires
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
		if (SignalCenter.instanceInitialized())
			SignalCenter.destroyInstance();
		forgetLocalDatabases();
	}

	/**
	 * The data services keep the databases of the first device they served in static singletons, which
	 * outlive a test under Robolectric; a new device (or test) starts without them, as a fresh process does.
	 */
	public static void forgetLocalDatabases() {
		for (String name : new String[] { "Bookmark", "Highlighter", "PencilPath", "PageText", "PageNote", "PageNoteComment",
				"PageNoteShare", "AudioNote", "AudioNoteComment", "AudioNoteShare", "EvolvedNote", "EvolvedNoteComment",
				"EvolvedNoteShare", "SyncUpdate", "Exercise", "ShareUser", "ShareDataLoad", "LocalIssues", "LocalIssuePolicy",
				"FluidReaderStorage", "Notifications", "EditorNote", "Campus", "EditorPath", "EmbeddedObject", "ExtraNewsstand",
				"IssueType", "Newsstand" }) {
			try {
				Class<?> c = Class.forName("it.galvenex.MondadoriEDU.data.DB" + name + "Service");
				for (Field f : c.getDeclaredFields())
					if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
						f.setAccessible(true);
						f.set(null, null);
					}
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Starts the app from the splash and returns once the newsstand is shown. */
	public AppRunner startApp() {
		started.add(Robolectric.buildActivity(PIMondadoriEDUSplash.class).setup());
		idleFor(3100);
		followStarts();
		return this;
	}

	/** Builds every activity the app has started since the last call, as the host would. */
	public Activity followStarts() {
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
				started.add(Robolectric.buildActivity(cls, next).setup());
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			idle();
		}
		return current();
	}

	/** Waits for the app to start an activity and builds it (and any other it started). */
	public Activity follow() {
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return followStarts();
	}

	/** Signs in from the newsstand's login item, as a user types the credentials; returns once the grid shows again. */
	public AppRunner login(String user, String password) {
		Activity newsstand = current();
		((MenuItemImpl) menuItem(newsstand, R.string.btn_login)).invoke(); // the dialog shows at once: read before work the looper holds
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.usernameField)).setText(user);
		((EditText) d.findViewById(R.id.passwordField)).setText(password);
		d.findViewById(R.id.btnLogin).performClick();
		View grid = newsstand.findViewById(R.id.newsstandGridView);
		waitFor(() -> !d.isShowing() && grid.getVisibility() == View.VISIBLE && "YES".equals(MondadoriHelpers.getPreferenceString("userislogged")));
		return this;
	}

	/** The position of an issue in a newsstand grid, -1 while the grid doesn't show it. */
	public static int position(GridView grid, String issueId) {
		for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++)
			if (issueId.equals(((NewsstandGridElement) grid.getAdapter().getItem(i)).getId()))
				return i;
		return -1;
	}

	/** Taps a (shown) button of an issue's newsstand grid item, says yes, and returns the activity the app then starts. */
	public Activity download(String issueId, int button) {
		GridView grid = (GridView) current().findViewById(R.id.newsstandGridView);
		waitFor(() -> position(grid, issueId) >= 0);
		View item = grid.getAdapter().getView(position(grid, issueId), null, grid);
		assertEquals(View.VISIBLE, item.findViewById(button).getVisibility());
		item.findViewById(button).performClick();
		idle();
		yes();
		return follow();
	}

	/** Downloads an issue from the newsstand and returns the page reader the app opens on it. */
	public PIMondadoriEDUReader openIssue(String issueId) {
		Activity reader = download(issueId, R.id.issueDownloadBtn);
		assertTrue(reader instanceof PIMondadoriEDUReader);
		return (PIMondadoriEDUReader) reader;
	}

	/** Home from the reader's action bar: the reader finishes, the host brings the newsstand back; returns it. */
	public Activity home() {
		Activity reader = current();
		shadowOf(reader).clickMenuItem(android.R.id.home);
		assertTrue(reader.isFinishing());
		for (ActivityController<? extends Activity> c : started)
			if (c.get() == reader)
				c.pause().stop().destroy();
			else if (c.get() instanceof PINativeNewsstand)
				c.pause().resume();
		idle();
		return current();
	}

	/** Selects the current activity's action bar tab with this title, as a tap on it does. */
	public void selectTab(int title) {
		ActionBar bar = current().getActionBar();
		String tag = current().getString(title);
		for (int i = 0; i < bar.getTabCount(); i++)
			if (tag.equals(bar.getTabAt(i).getTag())) {
				bar.getTabAt(i).select();
				idle();
				return;
			}
		throw new AssertionError("no tab " + tag);
	}

	/** The activity's options menu, filled once by it and wired to it as its window does; the plugins keep and update their items in it. */
	public MenuBuilder optionsMenu(Activity activity) {
		return menus.computeIfAbsent(activity, a -> {
			MenuBuilder menu = new MenuBuilder(a);
			menu.setCallback(new MenuBuilder.Callback() {
				public boolean onMenuItemSelected(MenuBuilder m, MenuItem item) {
					return a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
				}

				public void onMenuModeChange(MenuBuilder m) {
				}
			});
			a.onCreateOptionsMenu(menu);
			return menu;
		});
	}

	/** The visible item with this title in the activity's options menu. */
	public MenuItem menuItem(Activity activity, int title) {
		MenuBuilder menu = optionsMenu(activity);
		for (int i = 0; i < menu.size(); i++)
			if (activity.getString(title).contentEquals(menu.getItem(i).getTitle()) && menu.getItem(i).isVisible())
				return menu.getItem(i);
		throw new AssertionError("no menu item " + activity.getString(title));
	}

	/** Taps the activity's options-menu item with this title. */
	public void tapMenuItem(Activity activity, int title) {
		tap(menuItem(activity, title));
	}

	/** A tap on a menu item, as the framework runs it: the item's listener, then the activity. */
	public static void tap(MenuItem item) {
		((MenuItemImpl) item).invoke();
		idle();
	}

	/** The view the action bar shows for an item, found by its title (the view's content description), tapped. */
	public static void tapActionView(Activity activity, int title) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(title), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		found.get(0).performClick();
		idle();
	}

	/** Yes to the latest alert: the app's confirmations have it in their second button. */
	public static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
	}

	/** Takes the device off the network, or puts it back on as it was. */
	public static void offline(boolean off) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (off)
			network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(off ? null : network);
	}

	public Activity current() {
		for (int i = started.size() - 1; i >= 0; i--)
			if (!started.get(i).get().isFinishing())
				return started.get(i).get();
		return null;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Lets background tasks and the main looper run until the condition holds (fails after 60 s). */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not reached");
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		idle();
	}
}
