package it.galvenex.MondadoriEDU;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import it.galvenex.MondadoriEDU.core.SignalCenter;
import stubserver.StubServer;

/**
 * Runs the app as its host does: builds the splash, lets the main looper run, and starts each activity
 * the app asks for, against the server replacement started in-process.
 */
public class AppRunner {
	public final List<ActivityController<? extends Activity>> started = new ArrayList<>();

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
