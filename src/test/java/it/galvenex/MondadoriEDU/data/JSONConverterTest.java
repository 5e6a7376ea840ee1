/*
 * Downloads the fisica1 issue archive from the stub server, extracts it, opens its issue database,
 * and converts its issue.json with JSONConverter. It then queries the database through
 * SignalCenter signals handled by PIIssueDbManager. The steps must run in order: the archive has
 * to be extracted and the database opened before convert, and the queries follow the conversion.
 * Finally the JSON file is deleted, and a second conversion is expected to throw.
 */
package it.galvenex.MondadoriEDU.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.os.Environment;
import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.DownloadUploadHelper;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.core.UnzipManager;
import it.galvenex.MondadoriEDU.core.UrlHelpers;
import it.galvenex.MondadoriEDU.reader.PIIssueDbManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class JSONConverterTest {

	@Test
	public void theServedIndexIsLoadedIntoTheIssueDatabaseAndAMissingFileFails() throws Exception {
		StubServer.start();
		MondadoriHelpers.setContext(RuntimeEnvironment.getApplication());
		// Any SignalCenter left over from earlier work is destroyed, so the PIIssueDbManager below
		// is registered on a new instance.
		if (SignalCenter.instanceInitialized())
			SignalCenter.destroyInstance();
		SignalCenter.getInstance().registerPlugin(new PIIssueDbManager());
		// Makes external storage report free blocks so the download has room.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		HashMap<String, String> tags = new HashMap<String, String>();
		// The issue id goes into the URL Base64-encoded; trim drops any whitespace around the
		// encoded text.
		tags.put("{iss}", MondadoriHelpers.toBase64fromString("fisica1").trim());
		tags.put("{issmode}", "classic");
		// The temp folder is created first, because the download writes issue.zip straight into
		// it.
		new File(MondadoriHelpers.getTempPath()).mkdirs();
		String zip = MondadoriHelpers.getTempPath() + "/issue.zip";
		// The listener never cancels and ignores progress; the timeout is 30000.
		DownloadUploadHelper.downloadFile(UrlHelpers.getUrl(R.string.NEWSSTAND_URL_ISSUEDOWNLOAD, tags), zip, 30000, new DownloadUploadHelper.FileDownloadListener() {
			public void onConnectionEstabilished(HttpURLConnection connection) { }
			public void onProgressUpdate(Integer progress) { }
			public boolean isDownloadCancelled() { return false; }
		});
		// Extracting into the app path places the issue under the issues path, where the later
		// deletion of fisica1/issue.json expects it.
		new UnzipManager(zip, MondadoriHelpers.getAppPath() + "/").unzip();
		// The issue database must be open before convert writes into it and before the chapter and
		// index queries.
		SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_ISSUEDB_OPENDB, "fisica1"));

		new JSONConverter("fisica1").convert("false");

		Cursor chapters = (Cursor) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_ISSUEDB_GET_ISSUE_CHAPTERS, null));
		// A TreeSet sorts and removes duplicate first pages, so its string form can be compared
		// directly with "[2, 6, 8]".
		TreeSet<Integer> firstPages = new TreeSet<Integer>();
		while (chapters.moveToNext())
			firstPages.add(chapters.getInt(chapters.getColumnIndex("page_number")));
		chapters.close();
		assertEquals("[2, 6, 8]", firstPages.toString());
		// An index search for "moto" must return exactly two rows.
		Cursor found = (Cursor) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_ISSUEDB_GET_INDEX_DATA, "moto"));
		assertEquals(2, found.getCount());
		found.close();

		// Once the JSON file is removed, the same conversion must fail with an exception.
		new File(MondadoriHelpers.getIssuesPath() + "/fisica1/issue.json").delete();
		try {
			new JSONConverter("fisica1").convert("false");
			fail("converted without its file");
		} catch (Exception expected) {
		}
	}
}
