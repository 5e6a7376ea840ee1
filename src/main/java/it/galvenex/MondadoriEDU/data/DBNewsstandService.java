/*
 * Reads the newsstand database: the issue catalogue, its search index, metadata, issue modes,
 * dictionaries and TTS languages. A lazily created singleton gets its database helper through a
 * signal, and each method runs one query. Single-row lookups close their cursor and return a model
 * or a value, while list queries hand the open cursor to the caller, who must close it. An issue
 * counts as free when its product_id equals hex(idissue || issue_date), and the issue-list queries
 * use that test both to filter and to sort.
 */
package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;
import android.util.Log;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;

import java.util.ArrayList;
import java.util.Arrays;

public class DBNewsstandService {

	private static String ISSUE_TYPE_BOOK = "iflip";

	private static DBNewsstandService _instance;
	private DatabaseHelper dbHelper;

	public static DBNewsstandService getInstance() {
		if (_instance == null) {
			_instance = new DBNewsstandService();
			// No table check runs here, so callers can use the check methods before querying.
			_instance.dbHelper = (DatabaseHelper) SignalCenter.getInstance()
			    .sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTANDDB_GET_DBHELPER, null));			
		}
		return _instance;
	}
	
	public boolean checkIssueTable() {	    
		return dbHelper.checkTable("issue");
	}
	
	public void closeNewsstandDb() {
		SignalCenter.getInstance().sendSignal(
			    null, 
			    new Signal(R.string.SIGNAL_NEWSSTANDDB_CLOSEDB, null)
			);
	}
	
	public String getCoverName(String idissue) {
		// Stays empty when no issue has this id.
		String coverName = "";
		String query = "SELECT thumb_url FROM issue WHERE idissue = ?";

		Cursor cur = dbHelper.getReadableDatabase().rawQuery(query, new String[] { idissue });
		
		try {
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				coverName = cur.getString(cur.getColumnIndex("thumb_url"));
			}
		} finally {
			cur.close();
		}
		
		return coverName;
	}
	
	public Cursor getAnaliticIndexKeywords(String filter) {
		String query = "SELECT idsearch_index as _id,idsearch_index,keyword FROM search_index";
		String[] args = null;
		// filter must not be null. A non-empty filter is bound as a parameter and wrapped in %
		// signs for a substring match, so "cell" matches "cellula". Either way, at most 100 rows
		// come back.
		if(!filter.isEmpty()) {
			query += " WHERE keyword LIKE '%' || ? || '%' LIMIT 100";
			args = new String[] { filter };
		} else {
			query += " LIMIT 100";
		}
		
		return dbHelper.getReadableDatabase().rawQuery(query, args);
	}
	
	public Cursor getAnaliticIndexResult(String idsearchindex) {
		// The _id column joins the index id, a literal 0 and the page as text: index 12 and page 5
		// give "1205". This supplies the _id column that Android cursor adapters need.
		String query = "SELECT (idsearch_index ||'0'||page) as _id, issue.title, idsearch_index, " +
					"search_index_to_issue.idissue, label, page" +
					" FROM search_index_to_issue join issue" +
					" on search_index_to_issue.idissue=issue.idissue" +
					" WHERE idsearch_index=?";

		return dbHelper.getReadableDatabase().rawQuery(query, new String[] { idsearchindex });
	}


	public DBMetadata getMetadata(String meta_key) {
		String select = "meta_key = ?";
		Cursor cur = dbHelper.getReadableDatabase().query(
				DBMetadata.TABLE_NAME,
				DBMetadata.COLUMNS,
				select,
				new String[] { meta_key },
				null,
				null,
				null
		);
		DBMetadata dbi = null;

		// Only the first matching row is read, and null is returned when the key is missing.
		if (cur.getCount() > 0) dbi = new DBMetadata(cur, 0);
		cur.close();
		return dbi;
	}

	public DBIssue getIssue(String issueid) {

		Cursor cur = dbHelper.getReadableDatabase().query(
				"issue",
				DBIssue.COLUMNS,
				"idissue=?",
				new String[] { issueid },
				null,
				null,
				null
				);

		DBIssue dbi;
		try {
			dbi = new DBIssue(cur, 0);
		} finally {
			cur.close();
		}
		
		return dbi;
	}
	
	
	

	/**
	 * Gets a list of magazines from the database
	 * 
	 * @param filter A where clause for the filter
	 */
	public Cursor getIssues(String filter) {
		Cursor cur = null;		
		try {
    		cur = dbHelper.getReadableDatabase().query(
    				"issue",
    				DBIssue.COLUMNS,
    				filter == null || filter.length() == 0 ? "" : filter,
    				null,
    				null,
    				null,
    				"issue_date DESC"
    		);
		} catch (Exception ex) {
			// A failed query is logged and null is returned, so callers must check for null.
			Log.e("MEBOOK", "Errore nella query di select issues", ex);
		}
				
		return cur;
	}
	
	public Cursor getIssuesLoggedInUser(String filter) {

		// A null filter becomes the always-true 1=1, so it can be appended after AND.
		if (filter == null) filter = "1=1";
		Cursor cur = null;

		Boolean connectedUser = (Boolean)SignalCenter.getInstance().sendSignal(
				null, 
				new Signal(R.string.SIGNAL_NEWSSTAND_LOGIN_USER_CONNECTED, null)
				);

		// The signal's result is unboxed, so it must be a Boolean and not null. Without a
		// connected user, only free issues are listed.
		if (!connectedUser)	{
			cur = getIssuesNotLoggedInUser(filter);
		} else {

			try
			{
				UserPIDParserXML.UserPidData pid = (UserPIDParserXML.UserPidData)SignalCenter.getInstance().sendSignal(
						null, 
						new Signal(R.string.SIGNAL_NEWSSTAND_LOGIN_GET_USER_PID, null)
						);

				if (pid != null) {

					// Builds one ? placeholder per purchased product and binds each ISBN as an
					// argument. For two products the list reads "?,?" once the trailing comma is
					// removed.
					StringBuffer productsInCondition = new StringBuffer(); 
					ArrayList<String> productsArgs = new ArrayList<String>();
					for (UserPIDParserXML.ProductData d : pid.productsList) {
						productsInCondition.append("?,");
						productsArgs.add(String.valueOf(d.isbn));
					}
					if (productsInCondition.length() > 0) productsInCondition.deleteCharAt(productsInCondition.length() - 1);

					// Adds a computed isFree column after the DBIssue columns, so results sort
					// free issues first and then by title.
					String[] dbi_columns = Arrays.copyOf(DBIssue.COLUMNS, DBIssue.COLUMNS.length + 1); 
					dbi_columns[dbi_columns.length - 1] = "CASE WHEN product_id=hex(idissue || issue_date) THEN 1 ELSE 0 END AS isFree";

					// Purchased issues plus free ones, restricted by the filter
					cur = dbHelper.getReadableDatabase().query(
							"issue",
							dbi_columns,
							"(product_id IN (" + productsInCondition.toString() + ")" +
									" OR product_id=hex(idissue || issue_date))" +
									" AND " + filter,
									productsArgs.toArray(new String[productsArgs.size()]),
									null,
									null,
									"isFree DESC, title ASC" + ";"
							);

				} else {

					cur = getIssuesNotLoggedInUser(filter);
				}

			} catch (Exception ex) {
				// Any failure while fetching the purchases or running the query is logged and
				// gives a null cursor.
				Log.e("MEBOOK", "Errore nella query di select issues con retrieve degli acquisti", ex);
				cur = null;
			}
		}
		return cur;
	}

	public Cursor getIssuesNotLoggedInUser(String filter)	{
		if (filter == null) filter = "1=1";

		String[] dbi_columns = Arrays.copyOf(DBIssue.COLUMNS, DBIssue.COLUMNS.length + 1); 
		dbi_columns[dbi_columns.length - 1] = "CASE WHEN product_id=hex(idissue || issue_date) THEN 1 ELSE 0 END AS isFree";

		Cursor cur = dbHelper.getReadableDatabase().query(
				"issue",
				dbi_columns,
				"product_id = hex(idissue || issue_date)" +
						" AND " + filter,
						null,
						null,
						null,
						"isFree DESC, title ASC" + ";"
				);

		return cur;
	}

	public boolean issueIsFree (String idissue)	{
		Cursor cur = dbHelper.getReadableDatabase().query(
				"issue",
				new String[] {"CASE WHEN product_id=hex(idissue || issue_date) THEN 1 ELSE 0 END AS isFree"},
				"idissue = ?",
				new String[] { idissue },
				null,
				null,
				null
				);

		int retVal = 0;
		try
		{
			cur.moveToFirst();

			retVal = cur.getInt(0);

			
		} finally {
			cur.close();
		}
		// The CASE gives 1 for a free issue and 0 otherwise, so only 1 maps to true.
		return (retVal == 1);
	}
	
	public boolean checkIssueModeTable() {			    
		return dbHelper.checkTable("issuemode");
	}
	
	public DBIssueMode getIssueMode(String issueid) {
		DBIssueMode dbi = null;
		Cursor cur = dbHelper.getReadableDatabase().query(
				"issuemode",
				DBIssueMode.COLUMNS,
				"idissue=?",
				new String[] { issueid },
				null,
				null,
				null
				);

		// Returns null when the issue has no mode row; otherwise it returns the first row.
		if (cur.getCount() != 0) dbi = new DBIssueMode(cur, 0);
		cur.close();
		return dbi;
	}
	
	
	public boolean checkDictionariesTable() {			    
		return dbHelper.checkTable("dictionaries");
	}
	
	public DBDictionaries getDictionary(String code) {
		
		DBDictionaries dbi = null;

		Cursor cur = dbHelper.getReadableDatabase().query(
				"dictionaries",
				DBDictionaries.COLUMNS,
				"id=?",
				new String[] { code },
				null,
				null,
				null
		);

		// Both branches close the cursor. The model is built before closing because it reads from
		// the cursor.
		if (cur.getCount() == 0) {
			cur.close();
		} else {
			dbi = new DBDictionaries(cur, 0);
			cur.close();
		}
		
		return dbi;
	}

	/**
	 * Returns a cursor over all the rows of the dictionaries table
	 */
	public Cursor getAllDictionaries() {

		// The caller owns the returned cursor and must close it.
		return dbHelper.getReadableDatabase().query(
				"dictionaries",
				DBDictionaries.COLUMNS,
				null,
				null,
				null,
				null,
				null
		);
	}
	
	
	public boolean checkTtsLanguagesTable() {			    
		return dbHelper.checkTable("ttslanguages");
	}
	
	/**
	 * Returns a cursor over all the rows of the ttslanguages table
	 */
	public Cursor getAllTtsLanguages() {

		return dbHelper.getReadableDatabase().query(
				"ttslanguages",
				DBTtsLanguages.COLUMNS,
				null,
				null,
				null,
				null,
				null
		);
	}

}
