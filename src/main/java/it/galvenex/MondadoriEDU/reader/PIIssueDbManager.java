/*
 * Owns the helper for one issue's SQLite database and answers other plugins' queries on it through
 * signals. An open signal, given either an issue id or an explicit path, closes any previous
 * helper and creates a new one. Every query then reads through that helper, so an open must come
 * first or the query methods hit a null field. Close and pause signals close the helper but keep
 * the reference. Table, index and chapter signals return a live Cursor that the receiver must
 * close, while metadata, title, page-list and tool checks close their own cursors and return plain
 * values.
 */
package it.galvenex.MondadoriEDU.reader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.AccessLevel;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.data.DBEmbeddedObjectService;
import it.galvenex.MondadoriEDU.data.DBMetadata;
import it.galvenex.MondadoriEDU.data.DatabaseHelper;

import java.util.ArrayList;
import java.util.Set;

public class PIIssueDbManager extends PIBasePlugin {

	/**
	 * Null until the first open signal, and replaced on each later open. After a close or pause
	 * signal it stays set but closed.
	 */
	DatabaseHelper dbHelper;

	@Override
	public Object processSignals(IPlugin sender, Signal message) {

		if (message.getID() == R.string.SIGNAL_ISSUEDB_OPENDB) {
			// The previous helper is closed before it is replaced, so switching issues leaves only
			// one helper open.
			if (dbHelper != null) {
				dbHelper.close();
			}
			
			String currentIssue = message.getData().toString();
			// The path is the issues folder, then the issue id, then the database file name from
			// the AFLIPIT_ISSUE_DB string resource.
			String dbPath = MondadoriHelpers.getIssuesPath()
			+ "/"
			+ currentIssue
			+ "/"
			+ MondadoriHelpers
					.getString(R.string.AFLIPIT_ISSUE_DB);
			Log.d("MEBOOK", "opening db " + dbPath);
			dbHelper = new DatabaseHelper(MondadoriHelpers.getContext(), dbPath);
		
		} else if (message.getID() == R.string.SIGNAL_ISSUEDB_OPENDB_USING_PATH) {
			if (dbHelper != null) {
				dbHelper.close();
			}
			
			String dbPath = message.getData().toString();
			Log.d("MEBOOK", "opening db " + dbPath);
			dbHelper = new DatabaseHelper(MondadoriHelpers.getContext(), dbPath);
			
		} else {

			// Closing keeps the reference, so later query signals still go through this helper.
			if (message.getID() == R.string.SIGNAL_ISSUEDB_CLOSEDB) {
				if (dbHelper != null) {
					dbHelper.close();
				}
			} else if (message.getID() == R.string.SIGNAL_ISSUEDB_GET_DBHELPER) {
				return dbHelper;
			} else if (message.getID() == R.string.SIGNAL_ISSUEDB_EXTRACONTENT_PROFILATION_ENABLED) {
				return DBEmbeddedObjectService.getInstance().extraContentProfilationEnabled();
			} else if (message.getID() == R.string.SIGNAL_ISSUEDB_GET_SECTIONS) {
				// Each table signal maps to a fixed table name. The returned Cursor stays open for
				// the receiver to close.
				return getTable("section");
			} else if (message.getID() == R.string.SIGNAL_ISSUEDB_GET_ARTICLES) {
				return getTable("article");
			} else if (message.getID() == R.string.SIGNAL_ISSUEDB_GET_CONTENT) {
				return getTable("content");
			} else if (message.getID() == R.string.SIGNAL_ISSUEDB_GET_EXTRACONTENT) {
				return getTable("extra_content");
			} else if (message.getID() == R.string.SIGNAL_ISSUEDB_PAGE_TO_EXTRACONTENT) {
				return getTable("page_to_extra_content");
			} else if (message.getID() == R.string.SIGNAL_ISSUEDB_GET_EMBEDDED_OBJECT) {
				return getTable("embedded_objects");
			}
			else if (message.getID() == R.string.SIGNAL_ISSUEDB_GET_SELECTED_EXTRA) {
				return DBEmbeddedObjectService.getInstance().getExtraContentsByEmbedGroup((String) message.getData());
			} else if (message.getID() == R.string.SIGNAL_ISSUEDB_GET_PAGES_OF_EXTRACONTENT_ISSUE) {
				String par = (String) message.getData();
				return getPagesOfExtraContentIssue(par);
			} else if (message.getID() == R.string.SIGNAL_ISSUEDB_GET_INDEX_DATA) {
				return getIndexData((String) message.getData());
			} else if (message.getID() == R.string.SIGNAL_ISSUEDB_GET_TITLEARTICLE) {
				return getTitleArticle((Object[]) message.getData());
			} else if (message.getID() == R.string.SIGNAL_ISSUEDB_GET_METADATA) {
				return getMetadata((String)message.getData());
			} else if (message.getID() == R.string.SIGNAL_ISSUEDB_WRITE_METADATA) {
				// The payload is a two-element array with the key first and the value second.
				String[] par = (String[])message.getData();
				writeMetadata(par[0], par[1]);
			} else if (message.getID() == R.string.SIGNAL_ISSUEDB_GET_ISSUE_CHAPTERS) {
				return getIssueChapters();
			} else if (message.getID() == R.string.SIGNAL_ISSUEDB_TOOL_ENABLED) {
				String toolName = (String) message.getData();
				return isToolEnabled(toolName);
			} else if ((message.getID() == R.string.SIGNAL_READER_ONPAUSE) && (dbHelper != null)) {
				dbHelper.close();
			}  
		}
		// Signals with no result, such as writes, closes and unknown ids, return null.
		return null;
	}
	
	private void writeMetadata(String metaKey, String value) {
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		
		// Inserts by column position, key first and value second. Null arguments are stored as the
		// text "null" because of String.valueOf.
		db.execSQL("INSERT INTO \"metadata\" VALUES (?, ?)",
				new Object[]{String.valueOf(metaKey), String.valueOf(value)});
		
		
	}

	private DBMetadata getMetadata(String metaKey) {
		String select = "meta_key = ?";
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor result = db.query("metadata", DBMetadata.COLUMNS, select, new String[]{String.valueOf(metaKey)},
				null, null, null);
		try {
			DBMetadata mt = null;
			// Only the first matching row is used. No match gives null, and the cursor is closed
			// in both cases.
			if (result.getCount() > 0) {
				mt = new DBMetadata(result, 0);
			}
			return mt;
		} finally {
			result.close();
		}
	}

	private Cursor getTable(String tableName) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The table name is joined into the SQL, so only the fixed names passed by processSignals
		// reach this method.
		return db.rawQuery(
				"Select * from " + tableName, null);
	}

	private Cursor getIndexData(String likeString) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String query="";
		Cursor cursor = null;
		
		// A null or blank term lists every article. Otherwise only articles whose content is
		// linked to a search keyword containing the term are listed.
		if (likeString!=null && !"".equals(likeString.trim())){
			query="SELECT min(content.page_number) AS page_num,"
					+ "article.title AS article_title, "
					+ "article.thumb_url ,section.idsection,"
					+ "section.title AS section_title "
					+ "FROM content LEFT JOIN article ON content.idarticle = article.idarticle "
					+ "LEFT JOIN section ON content.idsection = section.idsection "
					+ "WHERE idcontent IN ( "
					+ "SELECT idcontent FROM search_index_to_content sitc, search_index si "
					+ "WHERE sitc.idsearch_index = si.idsearch_index "
					+ "AND keyword LIKE ?)"
					+ " GROUP BY article.idarticle ORDER BY content.idsection,content.idarticle,content.idcontent";
			
			// The term is wrapped in % on both sides, so "ital" matches "italiano". Any % or _
			// typed in the term also acts as a LIKE wildcard.
			cursor = db.rawQuery(query, new String[]{"%"+likeString+"%"});
		}else{
		
		// Each row is one article with its lowest page number as page_num, ordered by section,
		// article and content id.
		query="SELECT min(content.page_number) AS page_num,"
				+ "article.title AS article_title, "
				+ "article.thumb_url ,section.idsection,"
				+ "section.title AS section_title "
				+ "FROM content LEFT JOIN article ON content.idarticle = article.idarticle";
		
		query+= " LEFT JOIN section ON content.idsection = section.idsection";			
		query+=" GROUP BY article.idarticle ORDER BY content.idsection,content.idarticle,content.idcontent";
		cursor = db.rawQuery(query, null);
		}
		return cursor;
		
		

	}

	private String getTitleArticle(Object[] parameters) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// get article title for this page in this issue
		Cursor cursor = db
				.rawQuery(
						"SELECT DISTINCT article.title FROM article INNER JOIN content ON article.idarticle = content.idarticle WHERE content.page_number=?"
								+ " AND content.idissue=?",
						new String[]{String.valueOf(parameters[0]), String.valueOf(parameters[1])});

		// Parameters are the page number first and the issue id second. An empty string is
		// returned when no article covers that page, and the first title when several do.
		String returnString = "";
		try {
			if (cursor.moveToFirst()) {
				returnString = cursor.getString(cursor
						.getColumnIndex("title"));
			}
		} finally {
			cursor.close();
		}
		return returnString;
	}

	private ArrayList<Integer> getPagesOfExtraContentIssue(String idissue) {
		ArrayList<Integer> resultArray = new ArrayList<Integer>();
		Cursor results = null;
		// When the profilation tables exist, pages are looked up with the access levels built from
		// the issue policy strings, which are requested by signal. Otherwise only the issue id is
		// used.
		if (DBEmbeddedObjectService.getInstance().extraContentProfilationTablesExist()) {  
			// Get issue policies
			@SuppressWarnings("unchecked")
			Set<String> currIssuePolicies = (Set<String>) SignalCenter.getInstance()
																.sendSignal(this,
																		new Signal(R.string.SIGNAL_VIEWER_GET_ISSUE_POLICY, 
																				null));
			Set<AccessLevel> accessLevel = AccessLevel.fromStringSet(currIssuePolicies);
			results = DBEmbeddedObjectService.getInstance().getIssuePagesWithExtraContent(accessLevel, idissue);
		}
		else {
			results = DBEmbeddedObjectService.getInstance().getIssuePagesWithExtraContent(idissue);
		}
		try {
			// The count check guarantees a first row for the do-while. Each row adds its page
			// column, so duplicate pages in the cursor stay duplicated in the list.
			if (results != null && results.getCount() > 0) {
				results.moveToFirst();
				do {
					resultArray.add(results.getInt(results
							.getColumnIndex("page")));
				} while (results.moveToNext());

			}
		} finally {
			if (results != null) {
				results.close();
			}
		}
		return resultArray;
	}
	
	private Cursor getIssueChapters() {
		// Subquery a finds the lowest article id on each page, and b finds the first page of each
		// section with an id above 0. Joining them gives each section's id, title and first page,
		// plus the thumbnail of the lowest article on that page.
		String query = "SELECT b.idsection, b.title, b.page_number, article.thumb_url FROM " +
		               "(SELECT page_number, MIN(idarticle) as idarticle FROM content GROUP BY page_number) a, " +
		               "(SELECT section.idsection, section.title, MIN(page_number) as page_number FROM section, content, article " +
		               "WHERE section.idsection = content.idsection AND article.idarticle = content.idarticle AND section.idsection > 0 GROUP BY section.idsection) b, " + 
		               "article WHERE a.idarticle = article.idarticle AND b.page_number = a.page_number";
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		return db.rawQuery(query, null);
	}
	
	private boolean isToolEnabled(String toolName) {
		// A tool counts as enabled unless the tool table exists, holds exactly one row, has a
		// column named after the tool and that column is 0. For example, with a single row of
		// notes=0 and search=1, notes is disabled, while search and any tool without a column are
		// enabled.
		boolean toolDisabled = false;
		boolean toolEnabled = true;
		boolean tableExists = dbHelper.checkTable("tool");
		if (tableExists) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cursor = db.query("tool", null, null, null, null, null, null);
			if ((cursor.getCount() == 1) && (cursor.moveToFirst())) {
				if (cursor.getColumnIndex(toolName) >= 0) {
					toolDisabled = cursor.getInt(cursor.getColumnIndex(toolName)) == 0;
				}
			}
			cursor.close();
			Log.i ("MEBOOK", "Tool " + toolName + (toolDisabled ? " disabled" : " enabled"));
			toolEnabled = !toolDisabled;
		}
		return toolEnabled;
	}
}
