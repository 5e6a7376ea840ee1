/*
 * Checks the download path for a title the user may not have. It starts the app, sends a download
 * signal for that title, and waits for the not-authorised alert. The issues folder must then hold
 * nothing for that title.
 */
package it.galvenex.MondadoriEDU.core;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import it.galvenex.MondadoriEDU.AppRunner;
import it.galvenex.MondadoriEDU.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class PIDownloadManagerMondadoriTest {

	@Test
	public void aTitleThatIsNotFreeIsRefusedWith403AndShownAsNotAuthorised() {
		// Registers block counts for external storage, so StatFs queries there report free space
		// and the download is not stopped for lack of room.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		new AppRunner().startApp();
		final String notAuthorised = MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_DOWNLOAD_NOT_AUTHORIZED_ERROR);

		// The signal carries an Object array with the issue id first and null as its second
		// element.
		SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_ISSUE_DOWNLOAD, new Object[] { "chimica3", null }));

		// Polls until the latest alert is showing with the same text as the not-authorised
		// resource string; a different alert keeps the wait going.
		AppRunner.waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && notAuthorised.equals(String.valueOf(shadowOf(dialog).getMessage()));
		});
		assertFalse(new File(MondadoriHelpers.getIssuesPath() + "/chimica3").exists());
	}
}
