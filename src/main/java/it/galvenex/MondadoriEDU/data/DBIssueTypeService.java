/*
 * Lists issue categories from the newsstand database, sorted by the ordering column. getInstance
 * lazily creates one shared instance and fetches its DatabaseHelper through SignalCenter. Unlike
 * the highlighter and storage services, it never creates its table; tableExists only reports
 * whether the table is there.
 */
package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;

public class DBIssueTypeService {

	private static DBIssueTypeService _instance;

	private DatabaseHelper dbHelper;

	public static DBIssueTypeService getInstance() {
		if (_instance==null){
			_instance = new DBIssueTypeService();
			_instance.dbHelper = (DatabaseHelper)SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTANDDB_GET_DBHELPER, null));
		}
		return _instance;
	}


	public boolean tableExists(){
		return dbHelper.checkTable(DBIssueType.TABLE_NAME);
	}

	public DBIssueType[] getAllIssueType(boolean isLoggedIn){
		
		String where = null;
		// With a null where clause, logged-in users get every category, including those with
		// login_required set.
		if(!isLoggedIn) where = DBIssueType.COLUMN_NAME_LOGIN_REQUIRED+" = 0"; //categories requiring login are hidden to anonymous users
		
		Cursor c  = dbHelper.getReadableDatabase().query(
				DBIssueType.TABLE_NAME,
				DBIssueType.COLUMNS,
				where, 
				null, 
				null, 
				null, 
				DBIssueType.COLUMN_NAME_ORDERING);
		DBIssueType[] result = null;
		// Returns null rather than an empty array when no category matches. Otherwise each row is
		// copied into a DBIssueType in ORDER BY order before the cursor is closed.
		if (c.getCount()!=0){
			result = new DBIssueType[c.getCount()];
			for(int i=0; i<result.length; i++){
				result[i] = new DBIssueType(c, i);
			}
			c.close();
		}
		return result;
	}


}
