package it.galvenex.MondadoriEDU.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts a zip into a folder, keeping the archive's paths. Existing files are overwritten, so a
 * package can be unzipped over an older copy. The zip is closed, not deleted: callers delete it.
 */
public class UnzipManager {

	private final String zipFilePath;
	private final String destinationFolder;

	public UnzipManager(String zipFilePath, String destinationFolder) {
		this.zipFilePath = zipFilePath;
		this.destinationFolder = destinationFolder;
	}

	/**
	 * Failure is only an exception. An entry whose path resolves outside the destination folder
	 * (for example "../x") stops the extraction with an IOException.
	 */
	public void unzip() throws IOException {
		String basePath = new File(destinationFolder).getCanonicalPath();
		byte[] buff = new byte[MondadoriHelpers.BUFFER_SIZE];
		ZipFile zipFile = new ZipFile(zipFilePath);
		try {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(basePath, entry.getName());
				if (!target.getCanonicalPath().startsWith(basePath + File.separator))
					throw new IOException("Zip entry outside the destination: " + entry.getName());

				if (entry.isDirectory()) {
					if (!target.isDirectory() && !target.mkdirs())
						throw new IOException("Cannot create " + target);
					continue;
				}
				File parent = target.getParentFile();
				if (!parent.isDirectory() && !parent.mkdirs())
					throw new IOException("Cannot create " + parent);

				InputStream in = zipFile.getInputStream(entry);
				OutputStream out = new FileOutputStream(target);
				try {
					int len;
					while ((len = in.read(buff)) > 0) {
						out.write(buff, 0, len);
					}
				} finally {
					out.close();
					in.close();
				}
			}
		} finally {
			zipFile.close();
		}
	}
}
