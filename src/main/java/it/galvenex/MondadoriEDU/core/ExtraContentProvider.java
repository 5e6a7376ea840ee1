package it.galvenex.MondadoriEDU.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves, read-only, the documents that PIExtraContent.viewDocument hands to a viewer: it rewrites a
 * file URI under the app's folder to content://it.galvenex.MondadoriEDU + the rest of the path after
 * the package name, and sets no grant flag, so the provider is exported.
 */
public class ExtraContentProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	/** The file the URI names: its path under the folder that the rewrite cut off. */
	private File file(Uri uri) {
		String dir = getContext().getExternalFilesDir(null).getAbsolutePath(), pkg = getContext().getPackageName();
		String base = dir.substring(0, dir.indexOf(pkg) + pkg.length());
		File file = new File(base + uri.getPath());
		try {
			if (!file.getCanonicalPath().startsWith(new File(base).getCanonicalPath() + File.separator))
				throw new SecurityException(uri.toString());
		} catch (IOException e) {
			throw new SecurityException(uri.toString());
		}
		return file;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file = file(uri);
		MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
		cursor.addRow(new Object[] { file.getName(), file.length() });
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
