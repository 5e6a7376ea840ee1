/*
 * Checks that DatabaseHelper.checkTable reports whether a table exists in a file database. It also
 * checks that the helper can open the database again after close and that a new helper on the same
 * path sees the table.
 */
package it.galvenex.MondadoriEDU.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void checkTableFindsTablesAndTheHelperReopensAfterClose() {
		String path = new File(tmp.getRoot(), "localdata.sqlite").getPath();
		DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication(), path);

		// The database file does not exist yet, so the check must report false without failing.
		assertFalse(helper.checkTable("audionote"));
		helper.getWritableDatabase().execSQL("CREATE TABLE audionote (_id INTEGER PRIMARY KEY)");
		helper.close();

		// The helper was closed just before, so checkTable has to reopen the database itself.
		assertTrue(helper.checkTable("audionote"));
		helper.getWritableDatabase().execSQL("INSERT INTO audionote VALUES (1)");
		helper.close();
		// A second helper on the same path proves that the table was written to the file, not kept
		// only in the closed connection.
		assertTrue(new DatabaseHelper(RuntimeEnvironment.getApplication(), path).checkTable("audionote"));
	}
}
