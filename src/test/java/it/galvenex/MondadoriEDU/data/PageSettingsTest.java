/*
 * Checks that PageSettings.getImageSize reads the pixel size of an issue's first page image,
 * single_pdf/001.jpg. For an issue folder with no image it still returns a positive width and
 * height.
 */
package it.galvenex.MondadoriEDU.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.galvenex.MondadoriEDU.core.MondadoriHelpers;

@RunWith(RobolectricTestRunner.class)
public class PageSettingsTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sizeComesFromTheFirstPageImageAndIsNeverZero() throws Exception {
		MondadoriHelpers.setContext(RuntimeEnvironment.getApplication());
		// The folder layout issues/7/single_pdf matches where getImageSize looks under the issue
		// path passed to it.
		File pages = new File(tmp.getRoot(), "issues/7/single_pdf");
		pages.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(pages, "001.jpg"))) {
			// A 300 by 420 bitmap is saved as JPEG at quality 80; JPEG keeps the pixel size, so
			// the expected result is exactly { 300, 420 }.
			Bitmap.createBitmap(300, 420, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		}

		assertArrayEquals(new int[] { 300, 420 }, PageSettings.getImageSize(tmp.getRoot() + "/issues/7"));
		// Issue 8 has no folder at all, so the result comes from whatever fallback the method
		// uses, and the test only requires both numbers to be above zero.
		int[] none = PageSettings.getImageSize(tmp.getRoot() + "/issues/8");
		assertTrue(none[0] > 0 && none[1] > 0);
	}
}
