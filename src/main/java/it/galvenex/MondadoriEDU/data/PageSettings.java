package it.galvenex.MondadoriEDU.data;

import android.graphics.BitmapFactory;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The page image size of an issue, {width, height}. Note positions are stored divided by it, so
 * it must be the same on every device: it is read from the issue's own first page image
 * (<issue>/<AFLIPIT_ISSUE_PAGE_FOLDER>/001.jpg), decoding its bounds only. An issue whose pages
 * are not images ("js" pages) or not there yet gets DEFAULT_SIZE, which is not cached.
 */
public class PageSettings {

	private static final int[] DEFAULT_SIZE = { 1000, 1414 };

	private static final Map<String, int[]> imageSizes = new HashMap<String, int[]>();

	public static synchronized int[] getImageSize(String issueFolder) {
		int[] size = imageSizes.get(issueFolder);
		if (size == null) {
			File firstPage = new File(issueFolder + "/" + MondadoriHelpers.getString(R.string.AFLIPIT_ISSUE_PAGE_FOLDER) + "/001.jpg");
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			if (firstPage.isFile())
				BitmapFactory.decodeFile(firstPage.getPath(), options);
			if (options.outWidth <= 0 || options.outHeight <= 0)
				return DEFAULT_SIZE.clone();
			size = new int[] { options.outWidth, options.outHeight };
			imageSizes.put(issueFolder, size);
		}
		return size.clone();
	}
}
