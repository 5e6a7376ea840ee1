package it.galvenex.MondadoriEDU.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the SQLite file at an absolute path (local data, catalogue or issue database). It creates
 * no table itself: the services create theirs through checkTable, and the catalogue and issue
 * databases come from the server. After close() the next get*Database() opens the file again.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper(Context context, String dbPath) {
		super(context, dbPath, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * A shipped file may carry a higher user_version; it is used as it is.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * @return true se la table esiste
	 */
	public boolean checkTable(String tableName) {
		Cursor cursor = getReadableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] { tableName });
		try {
			return cursor.getCount() > 0;
		} finally {
			cursor.close();
		}
	}
}
