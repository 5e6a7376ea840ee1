/*
 * Queries the path tables of an issue database: paths filtered by access level, the details of one
 * path, and details with their level descriptions joined in. getInstance asks SignalCenter for the
 * issue database helper on every call, so the singleton uses whichever helper is current at that
 * moment. This class never creates the tables, so editorPathTablesExist or editorPathEnabled tell
 * whether querying makes sense.
 */
package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.AccessLevel;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;

import java.util.Set;

public class DBEditorPathService {

	private static DBEditorPathService _instance;
	private DatabaseHelper dbHelper;

	/**
	 * Restituisce l'istanza del servizio
	 */
	public static DBEditorPathService getInstance() {
		if (_instance == null) {
			_instance = new DBEditorPathService();
		}
		// This runs on each call, outside the null check, so the helper follows whichever issue
		// database the signal returns now.
		_instance.dbHelper = (DatabaseHelper) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_ISSUEDB_GET_DBHELPER, null));
		
		return _instance;
	}

    /**
     * Determina se le tabelle relative ai path esistono
     * @return      true se esistono le tabelle
     */
    public boolean editorPathTablesExist() {
        boolean existPath = dbHelper.checkTable(DBEditorPath.TABLE_NAME);
        boolean existPathDetail = dbHelper.checkTable(DBEditorPathDetail.TABLE_NAME);
        boolean existPathDetailLevel = dbHelper.checkTable(DBEditorPathDetailLevel.TABLE_NAME);

        return existPath && existPathDetail && existPathDetailLevel;
    }

    /**
     * Returns true only when all three tables exist and at least one path passes the access-level
     * filter; the cursor is closed here because only its count is needed.
     */
    public boolean editorPathEnabled(Set<AccessLevel> accessLevel) {
        boolean isEnabled = false;
        if (editorPathTablesExist()) {
            Cursor paths = getEditorPaths(accessLevel);
            isEnabled = (paths != null && paths.getCount() > 0);
            if (paths != null) {
                paths.close();
            }
        }
        return isEnabled;
    }

	/**
	 * Applies the same access-level rules as the note service, but on access_level, and passes no
	 * bound arguments because the levels are inlined; the caller closes the cursor.
	 */
	public Cursor getEditorPaths(Set<AccessLevel> accessLevel) {
        String selection = getAccessLevelCondition(accessLevel);

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(DBEditorPath.TABLE_NAME,
				DBEditorPath.COLUMNS,
				selection,
				null,
				null,
				null,
				DBEditorPath.COLUMN_NAME_ID_PATH // order by id_path;
				);
		
		return cursor;
	}

	/**
	 * Returns the details of one path, with the id bound as text; the cursor is returned open for
	 * the caller.
	 */
	public Cursor getEditorPathDetails(Integer idPath) {
		String selection = DBEditorPathDetail.COLUMN_NAME_ID_PATH + " = ?";
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		return db.query(DBEditorPathDetail.TABLE_NAME,
				DBEditorPathDetail.COLUMNS,
				selection,
				new String[] { String.valueOf(idPath) },
				null,
				null,
                DBEditorPath.COLUMN_NAME_ID_PATH // order by id_path;
				);
	}

	/**
	 * Adds level1_desc, level2_desc and level3_desc to every detail column. The inner joins drop
	 * any detail whose level1, level2 or level3 has no matching id_level row. Rows are sorted by
	 * level1, then level2, then level3.
	 */
	public Cursor getEditorPathDetailLevels(Integer idPath) {
		String query = "SELECT pd.*, pdl1."+DBEditorPathDetailLevel.COLUMN_NAME_LEVEL_DESCRIPTION+" AS level1_desc, pdl2."+DBEditorPathDetailLevel.COLUMN_NAME_LEVEL_DESCRIPTION
			+" AS level2_desc, pdl3."+DBEditorPathDetailLevel.COLUMN_NAME_LEVEL_DESCRIPTION+" AS level3_desc "
			+" FROM "+DBEditorPathDetail.TABLE_NAME+" pd "
			+" INNER JOIN "+DBEditorPathDetailLevel.TABLE_NAME+" pdl1 ON pd."+DBEditorPathDetail.COLUMN_NAME_LEVEL1+" = pdl1."+DBEditorPathDetailLevel.COLUMN_NAME_ID_LEVEL+" "
			+"INNER JOIN "+DBEditorPathDetailLevel.TABLE_NAME+" pdl2 ON pd."+DBEditorPathDetail.COLUMN_NAME_LEVEL2+" = pdl2."+DBEditorPathDetailLevel.COLUMN_NAME_ID_LEVEL+" "
			+"INNER JOIN "+DBEditorPathDetailLevel.TABLE_NAME+" pdl3 ON pd."+DBEditorPathDetail.COLUMN_NAME_LEVEL3+" = pdl3."+DBEditorPathDetailLevel.COLUMN_NAME_ID_LEVEL+" "
			+"WHERE "+DBEditorPathDetail.COLUMN_NAME_ID_PATH+" = ?  "
			+"ORDER BY "+DBEditorPathDetail.COLUMN_NAME_LEVEL1+","+DBEditorPathDetail.COLUMN_NAME_LEVEL2+","+DBEditorPathDetail.COLUMN_NAME_LEVEL3;
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		return db.rawQuery(query, new String[] { String.valueOf(idPath) });
	}

	/**
	 * Example: levels whose names are A and B give (lower(access_level) = 'a' OR
	 * lower(access_level) = 'b' OR access_level IS NULL), and a null set yields 1 = 1, which
	 * matches every path.
	 */
	private String getAccessLevelCondition(Set<AccessLevel> accessLevelSet) {
		if (accessLevelSet == null) {
			return "1 = 1";
		}

		StringBuffer condition = new StringBuffer();
		// create the sqlite condition
		// NOTE: if set is empty, only paths without an access level match
		if (accessLevelSet.size() != 0) {
			condition.append("(");
			for (AccessLevel each : accessLevelSet) {
				condition.append("lower(").append(DBEditorPath.COLUMN_NAME_ACCESS_LEVEL).append(")");
				condition.append(" = '").append(each.toString().toLowerCase()).append("' OR ");
			}
            condition.append(DBEditorPath.COLUMN_NAME_ACCESS_LEVEL).append(" IS NULL");
			condition.append(")");
		} else {
			condition.append(DBEditorPath.COLUMN_NAME_ACCESS_LEVEL).append(" IS NULL");
		}

		return condition.toString();
	}
}
