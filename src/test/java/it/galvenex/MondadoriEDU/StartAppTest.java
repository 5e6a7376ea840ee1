/*
 * Starts the app from its splash screen and checks that it ends on the newsstand with a catalogue
 * in the grid. It then prints the name of every activity the runner started and the title of every
 * grid item.
 */
package it.galvenex.MondadoriEDU;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import it.galvenex.MondadoriEDU.newsstand.GridNewsstandAdapter;
import it.galvenex.MondadoriEDU.newsstand.PINativeNewsstand;

/** The README's start command: runs the app from the splash and prints where it got. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
	@Test
	public void splashHandsOverToTheNewsstandWithTheCatalogue() {
		AppRunner app = new AppRunner().startApp();
		assertTrue(app.current() instanceof PINativeNewsstand);
		final GridView grid = (GridView) app.current().findViewById(R.id.newsstandGridView);
		// The adapter is filled after the activity appears, so the test polls until the adapter
		// exists and has at least one item before it reads any titles.
		AppRunner.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);

		// The loop goes over app.started, so the log lists every activity controller the runner
		// created, not just the newsstand.
		for (ActivityController<? extends Activity> c : app.started)
			System.out.println("Activity reached: " + c.get().getClass().getName());
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			System.out.println("Newsstand shows: " + ((GridNewsstandAdapter.NewsstandGridElement) grid.getAdapter().getItem(i)).getTitle());
	}
}
