/*
 * Holds one category from the issuetype table: its code, its name, whether login is required, and
 * its sort position. The cursor constructor reads columns by name. ordering stays 0 for objects
 * built without a cursor.
 */
package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;

public class DBIssueType {

	public static final String TABLE_NAME = "issuetype";
	public static final String COLUMN_NAME_CATEGORYNAME = "name";
	public static final String COLUMN_NAME_CATEGORYCODE = "code";
	public static final String COLUMN_NAME_LOGIN_REQUIRED = "login_required";
	public static final String COLUMN_NAME_ORDERING = "ordering";
	
	public static final String[] COLUMNS = new String[] { 
		COLUMN_NAME_CATEGORYCODE, COLUMN_NAME_CATEGORYNAME, COLUMN_NAME_LOGIN_REQUIRED, COLUMN_NAME_ORDERING
	};
	
	public String code;
	public String name;
	public Boolean loginRequired;
	public int ordering = 0;
	
	public DBIssueType(){
		
	}
	
	public DBIssueType(String code, String name, Boolean loginRequired){
		this.code = code;
		this.name = name;
		this.loginRequired = loginRequired;
	}
	
	public DBIssueType(Cursor c, int position){
		c.moveToPosition(position);
		this.code = c.getString(c.getColumnIndex(COLUMN_NAME_CATEGORYCODE));
		this.name = c.getString(c.getColumnIndex(COLUMN_NAME_CATEGORYNAME));
		// login_required is true only when the stored value equals 1, so 2 or -1 give false,
		// unlike DBIssue's nonzero test.
		this.loginRequired = (c.getInt(c.getColumnIndex(COLUMN_NAME_LOGIN_REQUIRED))==1);
		this.ordering = c.getInt(c.getColumnIndex(COLUMN_NAME_ORDERING));
	}
	
}
