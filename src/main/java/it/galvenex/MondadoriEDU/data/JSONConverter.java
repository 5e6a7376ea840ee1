package it.galvenex.MondadoriEDU.data;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads issues/<id>/issue.json, shipped in the issue package, into the issue database opened by
 * SIGNAL_ISSUEDB_OPENDB. The file is an object whose keys are table names (the index: section,
 * article, content, search_index, search_index_to_content) and whose values are arrays of rows,
 * each an object of column name to value. The rows replace those of the table.
 */
public class JSONConverter {

	private final String idIssue;

	public JSONConverter(String idIssue) {
		this.idIssue = idIssue;
	}

	public void convert(String isPreview) throws Exception {
		File file = new File(MondadoriHelpers.getIssuesPath() + "/" + idIssue + "/issue.json");
		FileInputStream in = new FileInputStream(file);
		JSONObject tables;
		try {
			tables = new JSONObject(MondadoriHelpers.convertStreamToString(in));
		} finally {
			in.close();
		}
		DatabaseHelper dbHelper = (DatabaseHelper) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_ISSUEDB_GET_DBHELPER, null));
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			Iterator<String> names = tables.keys();
			while (names.hasNext()) {
				String table = names.next();
				JSONArray rows = tables.getJSONArray(table);
				db.delete(table, null, null);
				for (int i = 0; i < rows.length(); i++) {
					JSONObject row = rows.getJSONObject(i);
					ContentValues values = new ContentValues();
					Iterator<String> columns = row.keys();
					while (columns.hasNext()) {
						String column = columns.next();
						values.put(column, row.isNull(column) ? null : row.get(column).toString());
					}
					db.insertOrThrow(table, null, values);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
