/*
 * Lists the campus entries the logged-in user has purchased, reading the campus table of the
 * newsstand database whose helper comes through a signal. The user's product data comes from
 * another signal, and products of type "campus" supply the ids to select.
 */
package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;

public class DBCampusService {	
	
	private static DBCampusService _instance = null;

	private DatabaseHelper dbHelper;
	private static String ISSUE_TYPE_CAMPUS = "campus";
	
	public static DBCampusService getInstance() {
		if (_instance == null) {
			_instance = new DBCampusService();
			_instance.dbHelper = (DatabaseHelper)SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTANDDB_GET_DBHELPER, null));
		}
		
		return _instance;
	}
	
	/**
	 * Asks, through a signal, for the newsstand database to be closed.
	 */
	public void closeCampusDb() {
		SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTANDDB_CLOSEDB, null));
	}
	
	public boolean tableExists() {
		return dbHelper.checkTable(DBCampus.TABLE_NAME);
	}
  
	/**
	 * Returns null when no user is connected, when no product data is available, or when the query
	 * throws (the error is logged). Otherwise each campus product adds one placeholder, so two
	 * products give "id IN (?,?)" bound to their ISBNs as strings. Results are sorted by title,
	 * and the caller must close the cursor.
	 */
	public Cursor getCampus() {
		Cursor result = null;
		
		boolean user_connected = (Boolean)SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_LOGIN_USER_CONNECTED, null));
		
		if (!user_connected)
			return null;
		
		try {
			UserPIDParserXML.UserPidData pid_data = (UserPIDParserXML.UserPidData)SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_LOGIN_GET_USER_PID, null));

			if (pid_data != null) {
				StringBuffer selezione = new StringBuffer();
				List<String> isbns = new ArrayList<String>();
		          
				for (UserPIDParserXML.ProductData p : pid_data.productsList) {
					if (ISSUE_TYPE_CAMPUS.equals(p.tipo)) {
						selezione.append("?,");
						isbns.add(String.valueOf(p.isbn));
					}	
				}
				
				// Drops the trailing comma left by the loop; skipped when no product matched.
				if (selezione.length() > 0) {
					selezione.deleteCharAt(selezione.length()-1);
				}
				result = dbHelper.getReadableDatabase().query(
						DBCampus.TABLE_NAME,
						DBCampus.COLUMNS,
						"id IN ("+selezione.toString()+")",
						isbns.toArray(new String[isbns.size()]),
						null,
						null,
						"title ASC;");
			}
		}
		catch (Exception ex) {
			Log.e("MEBOOK", "Errore nella query di select campus con retrieve degli acquisti", ex);
		}

		return result;
	}
	
}
