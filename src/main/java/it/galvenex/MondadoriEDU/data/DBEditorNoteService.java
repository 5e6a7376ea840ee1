/*
 * Reads and writes editor notes through a DatabaseHelper that getInstance obtains once, by sending
 * a signal to SignalCenter. The first getInstance call also runs checkTable, which creates the
 * editornote table or upgrades it, so later queries can count on it existing. The query methods
 * filter by issue, page and access level by joining bound arguments with the SQL text built by
 * getAccessLevelCondition. They return cursors that stay open for the caller to close.
 */
package it.galvenex.MondadoriEDU.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.AccessLevel;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;

import java.util.Set;

public class DBEditorNoteService {

	/**
	 * Created on the first getInstance call and reused afterwards, together with the dbHelper
	 * fetched at that moment.
	 */
	private static DBEditorNoteService _instance;
	private DatabaseHelper dbHelper;

	/**
	 * Restituisce l'istanza del servizio
	 */
	public static DBEditorNoteService getInstance() {
		if (_instance == null) {
			_instance = new DBEditorNoteService();
			// prepara il db solo alla creazione
			_instance.dbHelper = (DatabaseHelper) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_LOCALDB_GET_DBHELPER, null));
            _instance.checkTable();
		}

		return _instance;
	}

	/**
	 * Creates the table when it is missing; otherwise it runs upgradeTable when the stored version
	 * is below TABLE_VERSION. In both cases it then saves TABLE_VERSION, so the next check finds
	 * the current version. Example: a stored 0 with TABLE_VERSION 0 means no upgrade, only a
	 * rewrite of 0.
	 */
	public void checkTable() {

		// check table
		boolean tableExists = dbHelper.checkTable(DBEditorNote.TABLE_NAME);

		if (!tableExists) {
			// create table
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.execSQL(DBEditorNote.CREATE_TABLE);
		} else {
			// check version
			int actualTableVersion = MondadoriHelpers.getPreferenceInt(DBEditorNote.TABLE_VERSION_PREF_KEY);

			if (actualTableVersion < DBEditorNote.TABLE_VERSION) {
				// upgrade table
				upgradeTable(actualTableVersion);
			}
		}
		// save
		MondadoriHelpers.setPreferenceInt(DBEditorNote.TABLE_VERSION_PREF_KEY, DBEditorNote.TABLE_VERSION);
	}

	private void upgradeTable(int fromVersion) {
	}

	/**
	 * Returns the note whose _id equals id, built from the first row, or null when no row matches;
	 * the cursor is closed before returning.
	 */
	public DBEditorNote getEditorNote(int id) {
		DBEditorNote editorNote = null;

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String selection = DBEditorNote._ID + " = ?";
		String[] selectionArgs = { String.valueOf(id) };

		Cursor cursor = db.query(DBEditorNote.TABLE_NAME,
				DBEditorNote.COLUMNS, selection, selectionArgs, null, null,
				null);

		if (cursor.getCount() != 0) {
			editorNote = new DBEditorNote(cursor, 0);
		}
		cursor.close();
		return editorNote;
	}

	/**
	 * Copies every field into a row, and a null id leaves the choice of key to SQLite. Returns the
	 * row id from SQLiteDatabase.insert, which is -1 when the insert fails.
	 */
	public Long insertEditorNote(DBEditorNote editorNote) {
		ContentValues values = new ContentValues();
		values.put(DBEditorNote._ID, editorNote.id);
		values.put(DBEditorNote.COLUMN_NAME_IDISSUE, editorNote.idIssue);
		values.put(DBEditorNote.COLUMN_NAME_TEXT, editorNote.text);
		values.put(DBEditorNote.COLUMN_NAME_POSITION_X, editorNote.position_x);
		values.put(DBEditorNote.COLUMN_NAME_POSITION_Y, editorNote.position_y);
		values.put(DBEditorNote.COLUMN_NAME_SIZE_X, editorNote.size_x);
		values.put(DBEditorNote.COLUMN_NAME_SIZE_Y, editorNote.size_y);
		values.put(DBEditorNote.COLUMN_NAME_FONT_SIZE, editorNote.fontSize);
		values.put(DBEditorNote.COLUMN_NAME_LINE_HEIGHT, editorNote.lineHeight);
		values.put(DBEditorNote.COLUMN_NAME_PAGE, editorNote.page);
		values.put(DBEditorNote.COLUMN_NAME_POLICY, editorNote.policy);

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Long newRowId = db.insert(DBEditorNote.TABLE_NAME, null, values);

		return newRowId;
	}

    /**
     * Returns the notes of one issue that the access levels allow, ordered by page; the caller
     * owns the cursor and closes it.
     */
    public Cursor getEditorNotesByIssue(String idIssue, Set<AccessLevel> accessLevel) {
        String selection = DBEditorNote.COLUMN_NAME_IDISSUE
                + " = ? AND "
                + getAccessLevelCondition(accessLevel);

        String[] selectionArgs = { idIssue };
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(DBEditorNote.TABLE_NAME,
                DBEditorNote.COLUMNS,
                selection,
                selectionArgs,
                null,
                null,
                DBEditorNote.COLUMN_NAME_PAGE
        );
        return cursor;
    }

	/**
	 * Applies the same filter narrowed to one page, with the int bound as text; rows come back in
	 * no set order.
	 */
	public Cursor getEditorNotesByIssuePage(String idIssue, int page, Set<AccessLevel> accessLevel) {
		String selection = DBEditorNote.COLUMN_NAME_IDISSUE
				+ " = ?  AND "
				+ DBEditorNote.COLUMN_NAME_PAGE
				+ " = ? AND "
				+ getAccessLevelCondition(accessLevel) + ";";

		String[] selectionArgs = { idIssue, String.valueOf(page) };
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(DBEditorNote.TABLE_NAME,
				DBEditorNote.COLUMNS,
				selection,
				selectionArgs,
				null,
				null,
				null
		);
		return cursor;
	}

	/**
	 * Removes the row with this _id; when no row matches, nothing changes.
	 */
	public void deleteEditorNote(Integer id) {
		// Define 'where' part of query.
		String selection = DBEditorNote._ID + " = ?";
		// Specify arguments in placeholder order.
		String[] selectionArgs = { String.valueOf(id) };
		// Issue SQL statement.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(DBEditorNote.TABLE_NAME, selection, selectionArgs);
	}

	/**
	 * Removes every note of the issue, whatever its page or policy.
	 */
	public void deleteAllIssueEditorNote(String idIssue) {
		// Define 'where' part of query.
		String selection = DBEditorNote.COLUMN_NAME_IDISSUE + " = ?";
		// Specify arguments in placeholder order.
		String[] selectionArgs = { idIssue };
		// Issue SQL statement.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(DBEditorNote.TABLE_NAME, selection, selectionArgs);
	}

	/**
	 * Builds SQL for the policy column. A null set means no filter ("1 = 1"), while a non-empty
	 * set matches each listed level case-insensitively plus rows with a NULL policy. Example:
	 * levels whose names are A and B give (lower(policy) = 'a' OR lower(policy) = 'b' OR policy IS
	 * NULL). The names are inlined as quoted literals, so the callers' selectionArgs keep only
	 * their own placeholders.
	 */
	private String getAccessLevelCondition(Set<AccessLevel> accessLevelSet) {
		if (accessLevelSet == null) {
			return "1 = 1";
		}

		StringBuffer condition = new StringBuffer();
		// create the sqlite condition
		// NOTE: if set is empty, only notes without a policy match
		if (accessLevelSet.size() != 0) {
			condition.append("(");
			for (AccessLevel each : accessLevelSet) {
				condition.append("lower(").append(DBEditorNote.COLUMN_NAME_POLICY).append(")");
				condition.append(" = '").append(each.toString().toLowerCase()).append("' OR ");
			}
            // Closes the OR chain the loop leaves open, so notes without a policy match every
            // non-null set.
            condition.append(DBEditorNote.COLUMN_NAME_POLICY).append(" IS NULL");
			condition.append(")");
		} else {
			condition.append(DBEditorNote.COLUMN_NAME_POLICY).append(" IS NULL");
		}

		return condition.toString();
	}
}
