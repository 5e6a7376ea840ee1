/*
 * Read access to the newsstand extras table through a DatabaseHelper obtained with the
 * newsstand-database signal. Queries return open cursors and take an optional raw SQL filter. For
 * a connected user with purchase data, rows are limited to purchased product ids plus rows whose
 * product_id equals hex(idissue || issue_date); otherwise only those latter rows are returned.
 * getInstance neither checks nor creates the table, so tableExists lets callers test for it, and
 * closeNewsstandDb asks the signal center to close the database.
 */
package it.galvenex.MondadoriEDU.data;

import java.util.ArrayList;
import java.util.List;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;

public class DBExtraNewsstandService {
	
	private static DBExtraNewsstandService _instance = null;
	private DatabaseHelper dbHelper;
	
	public static DBExtraNewsstandService getInstance() {
		if(_instance == null) {
			_instance = new DBExtraNewsstandService();		
			_instance.dbHelper = (DatabaseHelper)SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTANDDB_GET_DBHELPER, null));		
		}
		return _instance;
	}
	
	public void closeNewsstandDb() {
		SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTANDDB_CLOSEDB, null));
	}
	
	
	public boolean tableExists() {
		return dbHelper.checkTable("newsstandextra");	
	}
	
	/**
	 * The argument is matched against idissue. Returns null if no row matches, and the finally
	 * block closes the cursor even if the constructor throws.
	 */
	public DBNewsstandExtra getExtra(String extraid) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cur = db.query("newsstandextra", DBNewsstandExtra.COLUMNS, "idissue = ?", new String[]{String.valueOf(extraid)}, null, null, null);
		DBNewsstandExtra dbi = null;
		try {
			if(cur.getCount() > 0) {
				dbi = new DBNewsstandExtra(cur, 0);
			}
		} finally {
			cur.close();
		}
		
		return dbi;
	}
	
	// Returns the extras matching the optional filter, newest issue first
	public Cursor getExtras(String filter) {		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// When there is no filter an empty selection is passed, which SQLiteDatabase treats as
		// having no WHERE clause.
		Cursor cur = db.query("newsstandextra", DBNewsstandExtra.COLUMNS, filter == null || filter.length() == 0 ? "" : filter, null, null, null, "issue_date DESC");
		
		return cur;	
	}
	
	public Cursor getExtrasLoggedInUser(String filter) {
		Cursor cur = null;
		// The signal result is unboxed here, outside the try block, so it must be a non-null
		// Boolean.
		boolean isUserConnected = (Boolean)SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_LOGIN_USER_CONNECTED, null));		
		if(!isUserConnected) {
			cur = getExtrasNotLoggedInUser(filter);
			return cur;
		}
		try {
			UserPIDParserXML.UserPidData userData = (UserPIDParserXML.UserPidData)SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_LOGIN_GET_USER_PID, null));
			// A null user record skips this block and falls through to the query for users who are
			// not logged in.
			if(userData != null) {		
				// One "?" per product, then the trailing comma is dropped. Three products give
				// "?,?,?". An empty product list gives "IN ()", which SQLite accepts and which
				// matches no product.
				StringBuffer productsInCondition = new StringBuffer();
				List<String> productIds = new ArrayList<String>();
				for(UserPIDParserXML.ProductData p: userData.productsList) {
					productsInCondition.append("?,");
					productIds.add(String.valueOf(p.isbn));
				}
				if (productsInCondition.length() > 0) productsInCondition.deleteCharAt(productsInCondition.length()-1);
				String whereconditionpid = "";
				if(filter != null && filter.length()>0) {
					whereconditionpid = filter + " AND ";
				}
									
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				// Orders by idbuybutton descending, the reverse of the order in
				// getExtrasNotLoggedInUser.
				cur = db.query(
						"newsstandextra", 
						DBNewsstandExtra.COLUMNS, 
						whereconditionpid + "(product_id IN (" + productsInCondition.toString() + ") OR product_id=hex(idissue || issue_date))", 
						productIds.toArray(new String[productIds.size()]), 
						null, 
						null, 
						"idbuybutton DESC, title ASC");
				return cur;
			}
		} catch(Exception e) {
			Log.e("MEBOOK", "Errore nella query di select extras con retrieve degli acquisti", e);
			cur = null;
			return cur;
		}	
		cur = getExtrasNotLoggedInUser(filter);
		return cur;
	}
		
	public Cursor getExtrasNotLoggedInUser(String filter) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();	
		String whereconditionpid = "";
		if(filter != null && filter.length()>0) {
			whereconditionpid = filter + " AND ";
		}			
		// Without purchase data, only rows whose product_id equals the hex of idissue concatenated
		// with issue_date are returned.
		Cursor cur = db.query(
				"newsstandextra",
				DBNewsstandExtra.COLUMNS,
				whereconditionpid + "product_id = hex(idissue || issue_date)",
				null,		
				null,
				null,
				"idbuybutton ASC, title ASC");
		
		return cur;
	}

}
