/*
 * Builds small zip archives in a temporary folder and extracts them with UnzipManager. One test
 * checks that a second archive overwrites an earlier copy and adds new nested paths. The other
 * checks that an entry whose path climbs out of the destination is refused with an IOException.
 */
package it.galvenex.MondadoriEDU.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnzipManagerTest {

	/**
	 * TemporaryFolder creates a fresh root before each test and deletes it afterwards, so the
	 * archives and destinations never persist between tests.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Arguments alternate entry name and UTF-8 content: zip("a", "x", "b", "y") writes entries a
	 * and b. An odd count throws ArrayIndexOutOfBoundsException on the i + 1 access.
	 */
	private File zip(String... namesAndContents) throws IOException {
		File zip = tmp.newFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				out.putNextEntry(new ZipEntry(namesAndContents[i]));
				out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return zip;
	}

	@Test
	public void extractsPathsOverAnOlderCopyAndLeavesTheZipDeletable() throws Exception {
		File dest = tmp.newFolder("app");
		// The first extraction leaves "old" in issue.sqlite, so the later assertion shows that the
		// second extraction replaced the file.
		new UnzipManager(zip("issues/7/issue.sqlite", "old").getPath(), dest.getPath() + "/").unzip();
		File zip = zip("issues/7/issue.sqlite", "new", "issues/7/single_pdf/001.jpg", "img");
		new UnzipManager(zip.getPath(), dest.getPath() + "/").unzip();

		assertEquals("new", new String(Files.readAllBytes(new File(dest, "issues/7/issue.sqlite").toPath()), StandardCharsets.UTF_8));
		assertEquals("img", new String(Files.readAllBytes(new File(dest, "issues/7/single_pdf/001.jpg").toPath()), StandardCharsets.UTF_8));
		// The deletion must succeed once unzip has returned.
		assertEquals(true, zip.delete());
	}

	@Test
	public void refusesAnEntryOutsideTheFolder() throws Exception {
		File dest = tmp.newFolder("app");
		try {
			// "../evil.txt" resolves to the temporary root, one level above dest, so it names a
			// file just outside the destination.
			new UnzipManager(zip("../evil.txt", "x").getPath(), dest.getPath() + "/").unzip();
			fail("entry outside the destination was extracted");
		} catch (IOException expected) {
			assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
		}
	}
}
