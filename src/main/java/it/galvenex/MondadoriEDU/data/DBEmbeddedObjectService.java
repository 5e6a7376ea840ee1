/*
 * Answers read queries against the issue database's embedded-object tables: the embedded objects,
 * their extra content, and the per-object extra info with its sections, units and categories. A
 * singleton gets its DatabaseHelper through a SignalCenter signal on every getInstance call, and
 * every query goes through that helper. Many queries share getAccessLevelCondition, which turns a
 * set of access levels into a WHERE fragment that also admits rows with no access level.
 * Single-row lookups and array builders close their cursors and return null when nothing matches.
 * Methods that return a Cursor leave it open for the caller to iterate and close.
 */
package it.galvenex.MondadoriEDU.data;

import android.database.Cursor;
import android.util.Log;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.AccessLevel;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.reader.PIIssueChaptersViewer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class DBEmbeddedObjectService {
	
	/**
	 * The single shared instance, created lazily on the first getInstance call.
	 */
	private static DBEmbeddedObjectService _instance;
	private DatabaseHelper dbHelper;
	
	public static DBEmbeddedObjectService getInstance() {
		if (_instance == null) {
			_instance = new DBEmbeddedObjectService();
		}
		
		// Reassigned on every call, not only at creation, so the shared instance always uses the
		// helper the signal returns at that moment. The cast assumes the signal's result is a
		// DatabaseHelper.
		_instance.dbHelper = (DatabaseHelper) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_ISSUEDB_GET_DBHELPER, null)); 
		
		return _instance;
	}
	
	
	/**
	 * Returns true only when all four profilation tables pass checkTable; the && chain stops
	 * calling checkTable at the first false. When all four pass it also runs checkTables, so this
	 * query can alter the schema.
	 */
	public boolean extraContentProfilationTablesExist() {
		boolean exist = true;
		
		exist = exist && dbHelper.checkTable("embedded_objects_extrainfo");
		exist = exist && dbHelper.checkTable("embedded_objects_category");
		exist = exist && dbHelper.checkTable("embedded_objects_sections");
		exist = exist && dbHelper.checkTable("embedded_objects_units");
		
		if (exist) {
			checkTables();
		}
		
		return exist;
	}
	
	// Adds the "consultable" column to databases created without it
	private void checkTables() {
    	try {
			HashSet<String> cols = new HashSet<String>();
    		Cursor c = dbHelper.getWritableDatabase().rawQuery("PRAGMA table_info("
				+ "embedded_objects_extrainfo" +")", null);
    		while (c.moveToNext()) {
    			cols.add(c.getString(c.getColumnIndex("name")));
    		}
    		c.close();
    		
    		// ALTER TABLE leaves the new column NULL in existing rows, so the UPDATE sets
    		// consultable = 1 on every existing row. The column is added only when its name is
    		// absent, so later calls change nothing.
    		if (!cols.contains("consultable")) {
    			Log.i("MEBOOK", "Adding column consultable on table " + "embedded_objects_extrainfo");
    			dbHelper.getWritableDatabase().execSQL("ALTER TABLE " + "embedded_objects_extrainfo" +" ADD COLUMN consultable INTEGER;");
    			dbHelper.getWritableDatabase().execSQL("UPDATE " + "embedded_objects_extrainfo" +" SET consultable = 1;");
    		}
    	}
    	catch (Exception ex) {
    		// Any failure while inspecting or altering the table is logged and swallowed, so the
    		// caller still gets the result of the table checks.
    		Log.e("MEBOOK", ex.getMessage(), ex);
    	}
	}
	
	
	/**
	 * Enabled only when the tables exist and embedded_objects_extrainfo holds at least one row
	 * with a non-null id_embed. Because it goes through extraContentProfilationTablesExist, it can
	 * also trigger checkTables.
	 */
	public boolean extraContentProfilationEnabled() {
		return extraContentProfilationTablesExist() && countAllExtraInfo() > 0;
	}
	
	/**
	 * Looks up one embedded object by id_embed. Returns null when nothing matches; otherwise
	 * builds the object from row 0 and closes the cursor, so any later rows are ignored.
	 */
	public DBEMbeddedObject getEmbeddedObject(int id_embed) {
		Cursor c = dbHelper.getReadableDatabase().query(
				"embedded_objects",
				DBEMbeddedObject.COLUMNS, 
				"id_embed" + " = ?", 
				new String[]{String.valueOf(id_embed)}, 
				null, 
				null, 
				null);
		if (c.getCount() == 0) {
			c.close();
			return null;
		}
		else {
			DBEMbeddedObject o = new DBEMbeddedObject(c, 0);
			c.close();
			return o;
		}
	}
	
	/**
	 * Same pattern as getEmbeddedObject, keyed on idextra_content in the extra_content table.
	 */
	public DBExtraContent getExtraContent(int idextra_content) {
		Cursor c = dbHelper.getReadableDatabase().query(
				"extra_content",
				DBExtraContent.COLUMNS, 
				"idextra_content" + " = ?", 
				new String[]{String.valueOf(idextra_content)}, 
				null, 
				null, 
				null);
		if (c.getCount() == 0) {
			c.close();
			return null;
		}
		else {
			DBExtraContent e = new DBExtraContent(c, 0);
			c.close();
			return e;
		}
	}
	
	/**
	 * Returns the extra contents linked to an embed group through page_to_extra_content, one array
	 * entry per join row. A content linked several times to the same group therefore appears
	 * several times. Returns null, not an empty array, when nothing matches.
	 */
	public DBExtraContent[] getExtraContentsByEmbedGroup(String idEmbedGroup) {
		final String QUERY = "SELECT extra_content.* "
			 + " FROM extra_content INNER JOIN page_to_extra_content ON extra_content.idextra_content=page_to_extra_content.idextra_content"
			 + " WHERE page_to_extra_content.embed_group=?;";

		Cursor c = dbHelper.getReadableDatabase().rawQuery(QUERY, new String[] {idEmbedGroup});
		
		DBExtraContent[] extraContents = null;
	    if (c.getCount() == 0) {
	    	extraContents = null;
	    	c.close();
	    }
		else {
			extraContents = new DBExtraContent[c.getCount()];
			for (int i = 0; i < c.getCount(); i++) {
				extraContents[i] = new DBExtraContent(c,i);
			}
			
			c.close();
		}		
	    
		return extraContents;
	}
	
		
	/**
	 * These whole-table lookups return an open Cursor that the caller must close. Each is ordered
	 * by its id column, except getAllExtraInfo, which orders by title.
	 */
	public Cursor getAllSections() {
		return dbHelper.getReadableDatabase().query(
				"embedded_objects_sections",
				DBEMbeddedObjectSection.COLUMNS, 
				null, 
				null, 
				null, 
				null, 
				"id_sections");
	}
	
	public Cursor getAllUnits() {
		return dbHelper.getReadableDatabase().query(
				"embedded_objects_units",
				DBEMbeddedObjectUnit.COLUMNS, 
				null, 
				null, 
				null, 
				null, 
				"id_units");
	}
	
	public Cursor getAllCategories() {
		return dbHelper.getReadableDatabase().query(
				"embedded_objects_category",
				DBEMbeddedObjectCategory.COLUMNS, 
				null, 
				null, 
				null, 
				null, 
				"id_category");
	}
	
	public Cursor getAllExtraInfo() {
		return dbHelper.getReadableDatabase().query(
				"embedded_objects_extrainfo",
				DBEMbeddedObjectExtraInfo.COLUMNS, 
				null, 
				null, 
				null, 
				null, 
				"title");
	}
	
	/**
	 * COUNT(id_embed) counts only rows whose id_embed is not NULL. The aggregate always yields
	 * exactly one row, so moveToFirst lands on it, and an empty table gives 0.
	 */
	public int countAllExtraInfo() {
		final String QUERY = "SELECT COUNT(" + "id_embed" + ") FROM " + "embedded_objects_extrainfo" + ";";
		Cursor c = dbHelper.getReadableDatabase().rawQuery(QUERY, null);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		
		return count;
	}
	
	/**
	 * Lists each section referenced by at least one extra-info row that passes the access filter
	 * and has in_menu = 1, so sections with no visible entries are left out. The access fragment
	 * carries its values as literals, so no bind arguments are passed.
	 */
	public Cursor getNotEmptySections(Set<AccessLevel> accessLevel) {
		StringBuffer query = new StringBuffer();
		query.append("SELECT DISTINCT s.").append("id_sections").append(",")
			.append("s.").append("sections_description")
			.append(" FROM ").append("embedded_objects_extrainfo").append(" info")
			.append(" INNER JOIN ").append("embedded_objects_sections").append(" s")
			.append(" ON (info.").append("id_sections").append(" = s.").append("id_sections").append(")")
			.append(" WHERE ").append(getAccessLevelCondition(accessLevel)).append(" AND ").append("in_menu").append(" = 1")
			.append(" ORDER BY ").append("id_embed").append(";");
			
		Cursor c = dbHelper.getReadableDatabase().rawQuery(query.toString(), null);
		
		return c;
	}
	
	/**
	 * Same as getNotEmptySections but for categories, sorted by description.
	 */
	public Cursor getNotEmptyCategories(Set<AccessLevel> accessLevel) {
		StringBuffer query = new StringBuffer();
		query.append("SELECT DISTINCT c.").append("id_category").append(",")
			.append("c.").append("category_description")
			.append(" FROM ").append("embedded_objects_extrainfo").append(" info")
			.append(" INNER JOIN ").append("embedded_objects_category").append(" c")
			.append(" ON (info.").append("id_category").append(" = c.").append("id_category").append(")")
			.append(" WHERE ").append(getAccessLevelCondition(accessLevel)).append(" AND ").append("in_menu").append(" = 1")
			.append(" ORDER BY ").append("category_description").append(";");
			
		Cursor c = dbHelper.getReadableDatabase().rawQuery(query.toString(), null);
		
		return c;
	}
	
	/**
	 * Lists the units reachable from extra-info rows of one category. The only ? is the category
	 * id, because the access fragment adds no placeholders.
	 */
	public Cursor getNotEmptyUnitsByCategory(Set<AccessLevel> accessLevel, Integer id_category) {
		StringBuffer query = new StringBuffer();
		query.append("SELECT DISTINCT u.").append("id_units").append(",")
			.append("u.").append("units_description")
			.append(" FROM ").append("embedded_objects_extrainfo").append(" info")
			.append(" INNER JOIN ").append("embedded_objects_units").append(" u")
			.append(" ON (info.").append("id_units").append(" = u.").append("id_units").append(")")
			.append(" WHERE info.").append("id_category").append(" = ?")
				.append(" AND ").append(getAccessLevelCondition(accessLevel)).append(" AND ").append("in_menu").append(" = 1")
			.append(" ORDER BY ").append("id_embed").append(";");
			
		Cursor c = dbHelper.getReadableDatabase().rawQuery(query.toString(), new String[]{String.valueOf(id_category)});
		
		return c;
	}
	
	/**
	 * Same as getNotEmptyUnitsByCategory, but filtered on the extra-info row's section.
	 */
	public Cursor getNotEmptyUnitsBySection(Set<AccessLevel> accessLevel, Integer id_section) {
		StringBuffer query = new StringBuffer();
		query.append("SELECT DISTINCT u.").append("id_units").append(",")
			.append("u.").append("units_description")
			.append(" FROM ").append("embedded_objects_extrainfo").append(" info")
			.append(" INNER JOIN ").append("embedded_objects_units").append(" u")
			.append(" ON (info.").append("id_units").append(" = u.").append("id_units").append(")")
			.append(" WHERE info.").append("id_sections").append(" = ?")
				.append(" AND ").append(getAccessLevelCondition(accessLevel)).append(" AND ").append("in_menu").append(" = 1")
			.append(" ORDER BY ").append("id_embed").append(";");
			
		Cursor c = dbHelper.getReadableDatabase().rawQuery(query.toString(), new String[]{String.valueOf(id_section)});
		
		return c;
	}
	
	/**
	 * Returns null when no row matches; otherwise reads row 0.
	 */
	public DBEMbeddedObjectExtraInfo getExtraInfoByIdEmbed(Integer id_embed) {
		String selection = "id_embed" + " = ? ";
		Cursor c = dbHelper.getReadableDatabase().query(
				"embedded_objects_extrainfo",
				DBEMbeddedObjectExtraInfo.COLUMNS, 
				selection, 
				new String[] {String.valueOf(id_embed)}, 
				null, 
				null, 
				"id_embed");
		
		DBEMbeddedObjectExtraInfo info = c.getCount() == 0 ? null : new DBEMbeddedObjectExtraInfo(c,0);
		c.close();
		return info;
	}
	
	/**
	 * The bind arguments follow the order of the ? marks: category first, then unit. The access
	 * fragment between them adds no placeholders, so reordering the selection means reordering the
	 * array too.
	 */
	public Cursor getExtraInfoByUnitAndCategory(Set<AccessLevel> accessLevel, Integer id_category, Integer id_unit) {
		String selection = "id_category" + " = ? AND "
			+ getAccessLevelCondition(accessLevel) + " AND "
			+ "id_units" + " = ? "
			+ " AND " + "in_menu" + " = 1;";
		Cursor c = dbHelper.getReadableDatabase().query(
				"embedded_objects_extrainfo",
				DBEMbeddedObjectExtraInfo.COLUMNS, 
				selection, 
				new String[] {String.valueOf(id_category), String.valueOf(id_unit)}, 
				null, 
				null, 
				"id_embed");
		
		return c;
	}
	
	/**
	 * Like getExtraInfoByUnitAndCategory, with only a section filter.
	 */
	public Cursor getExtraInfoBySection(Set<AccessLevel> accessLevel, Integer id_section) {
		String selection = "id_sections" + "= ? AND "
			+ getAccessLevelCondition(accessLevel) 
			+ " AND " + "in_menu" + " = 1;";
		Cursor c = dbHelper.getReadableDatabase().query(
				"embedded_objects_extrainfo",
				DBEMbeddedObjectExtraInfo.COLUMNS, 
				selection, 
				new String[] {String.valueOf(id_section)}, 
				null, 
				null, 
				"id_embed");
		
		return c;
	}
	
	/**
	 * Like getExtraInfoBySection, filtered on the unit instead.
	 */
	public Cursor getExtraInfoByUnit(Set<AccessLevel> accessLevel, Integer id_unit) {
		String selection = "id_units" + "= ? AND "
			+ getAccessLevelCondition(accessLevel) 
			+ " AND " + "in_menu" + " = 1;";
		Cursor c = dbHelper.getReadableDatabase().query(
				"embedded_objects_extrainfo",
				DBEMbeddedObjectExtraInfo.COLUMNS, 
				selection, 
				new String[] {String.valueOf(id_unit)}, 
				null, 
				null, 
				"id_embed");
		
		return c;
	}
	
	/**
	 * The LEFT OUTER JOIN keeps embedded objects that have no extra-info row. Their
	 * info.access_level is NULL, so the IS NULL branch of the access filter keeps their pages
	 * whenever the set is non-null. Pages below 0 are excluded, and each page appears once.
	 */
	public Cursor getIssuePagesWithExtraContent(Set<AccessLevel> accessLevel, String id_issue) {
		StringBuffer query = new StringBuffer();
		query.append("SELECT DISTINCT obj.").append("page")
			 .append(" FROM ").append("embedded_objects").append(" obj")
			 .append(" LEFT OUTER JOIN ").append("embedded_objects_extrainfo").append(" info")
			 .append(" ON (info.").append("id_embed").append(" = obj.").append("id_embed").append(")")
			 .append(" WHERE obj.").append("idissue").append(" = ?")
			 .append(" AND obj.").append("page").append(" >= 0")
			 .append(" AND ").append(getAccessLevelCondition(accessLevel))
			 .append(" ORDER BY ").append("page").append(";");
		Cursor c = dbHelper.getReadableDatabase().rawQuery(query.toString(), new String[]{id_issue});
		
		return c;
	}
	
	/**
	 * Without access levels there is no join: every page >= 0 that holds any embedded object of
	 * the issue is returned.
	 */
	public Cursor getIssuePagesWithExtraContent(String id_issue) {
		StringBuffer query = new StringBuffer();
		query.append("SELECT DISTINCT ").append("page")
			 .append(" FROM ").append("embedded_objects")
			 .append(" WHERE ").append("idissue").append(" = ?")
			 .append(" AND ").append("page").append(" >= 0")
			 .append(" ORDER BY ").append("page").append(";");
		return dbHelper.getReadableDatabase().rawQuery(query.toString(), new String[]{id_issue});
	}
	
	/**
	 * Builds a WHERE fragment from the access levels. A null set gives "1 = 1", meaning no
	 * filtering; an empty set gives "(access_level IS NULL)". For levels whose toString is "X" and "Y" the
	 * result is "(lower(access_level) = 'x' OR lower(access_level) = 'y' OR access_level IS
	 * NULL)". Rows with a NULL access_level therefore always match, and the comparison ignores
	 * case.
	 */
	private String getAccessLevelCondition(Set<AccessLevel> accessLevelSet) {
		if (accessLevelSet == null) {
			return "1 = 1";
		}
		
		StringBuffer sb = new StringBuffer();
		if (accessLevelSet.size() == 0) {
			return "(access_level IS NULL)";
		}
		sb.append("(");

		// Each level adds a trailing OR, which the IS NULL term appended next closes. Level values
		// go into the SQL as lowercased quoted literals, in the set's iteration order.
		for (AccessLevel accessLevel : accessLevelSet) {
			sb.append("lower(").append("access_level").append(") = '").append(accessLevel.toString().toLowerCase()).append("' OR ");
		}
		
		sb.append("access_level").append(" IS NULL");
		
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Returns true only when an extra-info row with this id_embed passes the access filter. An
	 * object with no extra-info row gives false, unlike the LEFT JOIN page queries, which keep
	 * such objects.
	 */
	public Boolean getExtracontentAccess(String id_embed, Set<AccessLevel> accessLevel) {
		String query = "id_embed" + " = ? AND "
		+ getAccessLevelCondition(accessLevel);

		Cursor cursor = dbHelper.getReadableDatabase().query(
				"embedded_objects_extrainfo",
				new String []{"id_embed"},
				query,
				new String[]{String.valueOf(id_embed)},
				null,
				null,
				null);

		boolean result=false;
		if(cursor !=null && cursor.getCount()>0) {
			result=true;
		}
		cursor.close();
		return result;
	}
	
	
	/**
	 * When profilation is enabled, pages are filtered by access level through a LEFT OUTER JOIN,
	 * so objects without extra info still count; otherwise every page holding an embedded object
	 * is returned. Page 1 is excluded in both branches. An empty result gives an empty list, not
	 * null.
	 */
	public ArrayList<Integer> getPagesOfExtraContentIssue(String id_issue, Set<AccessLevel> accessLevel) {
		ArrayList<Integer> resultArray = new ArrayList<Integer>();
		
		StringBuffer query = new StringBuffer();
		
		if (extraContentProfilationEnabled()) {
			query.append("SELECT DISTINCT ").append("page")
				 .append(" FROM ").append("embedded_objects")
				 .append(" LEFT OUTER JOIN ").append("embedded_objects_extrainfo")
				 		.append(" USING (").append("id_embed").append(")")
				 .append(" WHERE ").append("idissue").append(" = ? ")
				 .append(" AND ").append("page").append(" <> 1 ")
				 .append(" AND (").append(getAccessLevelCondition(accessLevel)).append(")")
				 .append(" ORDER BY ").append("page").append(";");
		}
		else {
			query.append("SELECT DISTINCT ").append("page")
				 .append(" FROM ").append("embedded_objects")
				 .append(" WHERE ").append("idissue").append(" = ? ")
				 .append(" AND ").append("page").append(" <> 1 ")
				 .append(" ORDER BY ").append("page").append(";");
		}
		
		Cursor results = dbHelper.getReadableDatabase().rawQuery(query.toString(), new String[]{id_issue});
		
		// The count check keeps the loop from reading an empty cursor. moveToFirst before the
		// do-while lets the loop read the first row before advancing.
		if (results.getCount() > 0) {
			results.moveToFirst();
			
			do {	
				resultArray.add(results.getInt(results.getColumnIndex("page")));
			} while (results.moveToNext());
		}
		
		results.close();
		
		return resultArray;
	}
	
	/**
	 * Collects extra contents linked to any page from chapter.firstPage to chapter.lastPage
	 * inclusive, excluding content_type ANCHOR. The inner join on embedded_objects_extrainfo drops
	 * contents whose embed group has no extra-info row, and DISTINCT collapses contents linked
	 * from several pages. For a chapter spanning pages 10 to 14 the bind values are "10" and "14".
	 * Returns null when nothing matches.
	 */
	public DBExtraContent[] getExtraContentsOfChapter(PIIssueChaptersViewer.ChapterItem chapter, Set<AccessLevel> accessLevel) {
		
		final String QUERY = 
			"SELECT DISTINCT ec.* "
			+ "FROM page_to_extra_content pex "
			+ "INNER JOIN extra_content ec ON ec.idextra_content = pex.idextra_content "
			+ "INNER JOIN embedded_objects_extrainfo eoe ON eoe.id_embed = pex.embed_group "
			+ "WHERE "
			+ " idpage >= ? AND idpage <= ? "
			+ " AND ec.content_type != 'ANCHOR' "
			+ " AND " + this.getAccessLevelCondition(accessLevel);

		Cursor c = dbHelper.getReadableDatabase().rawQuery(
										QUERY, 
										new String[] {
												String.valueOf(chapter.firstPage), 
												String.valueOf(chapter.lastPage)});
		
		DBExtraContent[] extraContents = null;
	    if (c.getCount() == 0) {
	    	extraContents = null;
	    	c.close();
	    }
		else {
			extraContents = new DBExtraContent[c.getCount()];
			for (int i = 0; i < c.getCount(); i++) {
				extraContents[i] = new DBExtraContent(c,i);
			}
			
			c.close();
		}		
	    
		return extraContents;
	}
	
	/**
	 * Same filters as getExtraContentsOfChapter, but for links whose idpage is -1; SQLite accepts
	 * == as equality. No bind arguments are needed because the access values are inlined.
	 */
	public DBExtraContent[] getAllExtraContentsNotInPage(Set<AccessLevel> accessLevel) {
		
		final String QUERY = 
				"SELECT DISTINCT ec.* "
				+ "FROM page_to_extra_content pex "
				+ "INNER JOIN extra_content ec ON ec.idextra_content = pex.idextra_content "
				+ "INNER JOIN embedded_objects_extrainfo eoe ON eoe.id_embed = pex.embed_group "
				+ "WHERE "
				+ " idpage == -1 "
				+ " AND ec.content_type != 'ANCHOR' "
				+ " AND " + this.getAccessLevelCondition(accessLevel);

		Cursor c = dbHelper.getReadableDatabase().rawQuery(QUERY, null);
		
		DBExtraContent[] extraContents = null;
	    if (c.getCount() == 0) {
	    	c.close();
	    }
		else {
			extraContents = new DBExtraContent[c.getCount()];
			for (int i = 0; i < c.getCount(); i++) {
				extraContents[i] = new DBExtraContent(c,i);
			}
			
			c.close();
		}		
	    
		return extraContents;
	}

}
