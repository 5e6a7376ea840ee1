package it.galvenex.MondadoriEDU;

import static org.junit.Assert.assertEquals;

import android.app.ActionBar;
import android.app.Activity;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.galvenex.MondadoriEDU.core.MondadoriHelpers;

/** The parts issue 9 joins, each reached from the start as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class JoinedPartsTest {

	@Test
	public void extrasAndCampusTabsFollowTheNewsstandTabAndShowTheirGrids() {
		Activity newsstand = new AppRunner().startApp().current();
		ActionBar bar = newsstand.getActionBar();
		assertEquals(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_TAB_NEWSSTAND), bar.getTabAt(0).getTag());

		tab(bar, R.string.AFLIPIT_NEWSSTAND_TAB_EXTRAS).select();
		AppRunner.idle();
		assertEquals(View.VISIBLE, newsstand.findViewById(R.id.newsstandExtraContainer).getVisibility());
		final GridView extras = (GridView) newsstand.findViewById(R.id.extraNewsstandGridView);
		AppRunner.waitFor(() -> extras.getAdapter().getCount() > 0);

		tab(bar, R.string.AFLIPIT_NEWSSTAND_TAB_CAMPUS).select();
		AppRunner.idle();
		assertEquals(View.GONE, newsstand.findViewById(R.id.newsstandExtraContainer).getVisibility());
		assertEquals(View.VISIBLE, newsstand.findViewById(R.id.campusContainer).getVisibility());
	}

	private static ActionBar.Tab tab(ActionBar bar, int title) {
		String tag = MondadoriHelpers.getString(title);
		for (int i = 0; i < bar.getTabCount(); i++)
			if (tag.equals(bar.getTabAt(i).getTag()))
				return bar.getTabAt(i);
		throw new AssertionError("no tab " + tag);
	}
}
