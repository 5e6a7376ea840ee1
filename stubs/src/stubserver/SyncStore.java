package stubserver;

import com.google.gson.Gson;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Server replacement (stubs/): storage of the synchronised notes behind SyncService. One SQLite
 * table holds every item of every feature (bookmarks, highlights, pencils, page texts, notes with
 * their comments and shares, exercises); the item's fields are kept as JSON as the app sent them
 * and typed on the way out as the app's receivers cast them.
 */
final class SyncStore {

	/** Feature array name -> key whose absence marks a deletion, then the reply fields as name:type (n number, s string). */
	static final Map<String, String[]> SPEC = new HashMap<String, String[]>();
	static {
		String hl = "color serverId:n page:n creationTime:n x:n y:n w:n h:n color:n opacity:n lastUpdate:s";
		SPEC.put("bookmarks", "set page:n set:n lastUpdate:s".split(" "));
		SPEC.put("linearhighlights", hl.split(" "));
		SPEC.put("highlights", hl.split(" "));
		SPEC.put("pencils", "points serverId:n page:n color:n points:s lastUpdate:s creationTime:n".split(" "));
		SPEC.put("inPageText", "text serverId:n page:n text:s x:n y:n w:n h:n color:n size:n lineHeight:n lastUpdate:s creationTime:n".split(" "));
		SPEC.put("textNotes", "title serverId:n creationTime:n page:n x:n y:n uid:n username:s firstnameLastname:s lastUpdate:s shareType:n title:s text:s".split(" "));
		SPEC.put("audioNotes", "title serverId:n audio:s title:s page:n x:n y:n uid:n username:s firstnameLastname:s lastUpdateAudio:n audioUploaded:n shareType:n lastUpdate:s".split(" "));
		SPEC.put("evolvedNotes", "title serverId:n image:s title:s text:s page:n lastUpdate:s imageUploaded:n uid:n username:s firstnameLastname:s shareType:n".split(" "));
		SPEC.put("exercise", "title serverId:n pages:s title:s description:s sharedWithUsername:s sharedWithFirstnameLastname:s uid:n username:s firstnameLastname:s lastUpdate:s creationTime:n".split(" "));
		for (String note : new String[] { "textNotes", "audioNotes", "evolvedNotes" }) {
			String parentKey = parentIdKey(note);
			SPEC.put(note + "Comments", ("text serverId:n creationTime:n " + parentKey + ":n text:s username:s firstnameLastname:s lastUpdate:s").split(" "));
			SPEC.put(note + "Share", ("sharedWithUsername serverId:n creationTime:n " + parentKey + ":n sharedWithUsername:s lastUpdate:s").split(" "));
		}
	}

	static final class Row {
		long id;
		String kind, issue, uid, nkey;
		Long parent;
		boolean deleted;
		long stamp;
		Map<String, Object> data = new LinkedHashMap<String, Object>();
	}

	private final Connection db;
	private final Gson gson = new Gson();
	private long lastStamp;

	SyncStore(File file) throws SQLException {
		db = new org.sqlite.JDBC().connect("jdbc:sqlite:" + file.getAbsolutePath(), new Properties());
		Statement st = db.createStatement();
		st.executeUpdate("CREATE TABLE IF NOT EXISTS syncitem (id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT NOT NULL, "
				+ "issue TEXT NOT NULL, uid TEXT NOT NULL, parent INTEGER, nkey TEXT, deleted INTEGER NOT NULL DEFAULT 0, "
				+ "stamp INTEGER NOT NULL, data TEXT NOT NULL)");
		ResultSet rs = st.executeQuery("SELECT max(stamp) FROM syncitem");
		lastStamp = rs.next() ? rs.getLong(1) : 0;
		st.close();
	}

	/** A new change stamp (epoch ms), strictly greater than every earlier one. */
	synchronized long nextStamp() {
		lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
		return lastStamp;
	}

	@SuppressWarnings("unchecked")
	synchronized List<Row> rows(String issue) throws SQLException {
		PreparedStatement ps = db.prepareStatement("SELECT id, kind, issue, uid, parent, nkey, deleted, stamp, data FROM syncitem WHERE issue = ? ORDER BY id");
		ps.setString(1, issue);
		ResultSet rs = ps.executeQuery();
		List<Row> rows = new ArrayList<Row>();
		while (rs.next()) {
			Row r = new Row();
			r.id = rs.getLong(1);
			r.kind = rs.getString(2);
			r.issue = rs.getString(3);
			r.uid = rs.getString(4);
			long parent = rs.getLong(5);
			r.parent = rs.wasNull() ? null : parent;
			r.nkey = rs.getString(6);
			r.deleted = rs.getInt(7) != 0;
			r.stamp = rs.getLong(8);
			r.data = gson.fromJson(rs.getString(9), LinkedHashMap.class);
			rows.add(r);
		}
		ps.close();
		return rows;
	}

	synchronized void save(Row r) throws SQLException {
		PreparedStatement ps;
		if (r.id == 0) {
			ps = db.prepareStatement("INSERT INTO syncitem (kind, issue, uid, parent, nkey, deleted, stamp, data) VALUES (?,?,?,?,?,?,?,?)",
					Statement.RETURN_GENERATED_KEYS);
		} else {
			ps = db.prepareStatement("UPDATE syncitem SET kind = ?, issue = ?, uid = ?, parent = ?, nkey = ?, deleted = ?, stamp = ?, data = ? WHERE id = ?");
			ps.setLong(9, r.id);
		}
		ps.setString(1, r.kind);
		ps.setString(2, r.issue);
		ps.setString(3, r.uid);
		ps.setObject(4, r.parent);
		ps.setString(5, r.nkey);
		ps.setInt(6, r.deleted ? 1 : 0);
		ps.setLong(7, r.stamp);
		ps.setString(8, gson.toJson(r.data));
		ps.executeUpdate();
		if (r.id == 0) {
			ResultSet keys = ps.getGeneratedKeys();
			keys.next();
			r.id = keys.getLong(1);
		}
		ps.close();
	}

	// ---- value helpers ----

	static String parentIdKey(String noteKind) {
		return "id" + Character.toUpperCase(noteKind.charAt(0)) + noteKind.substring(1, noteKind.length() - 1);
	}

	/** The key a child item names its not yet synchronised parent with. */
	static String parentLocalKey(String noteKind) {
		if (noteKind.equals("textNotes")) return "textNoteCreationTime";
		return noteKind.equals("audioNotes") ? "audioNoteFile" : "evolvedNoteImage";
	}

	static String noteKind(String kind) {
		return kind.endsWith("Comments") ? kind.substring(0, kind.length() - 8)
				: kind.endsWith("Share") ? kind.substring(0, kind.length() - 5) : null;
	}

	/** A value as text, whole numbers without a fraction (12.0 -> "12"). */
	static String text(Object v) {
		if (v == null) return null;
		if (v instanceof Number) {
			double d = ((Number) v).doubleValue();
			return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d);
		}
		return v.toString().trim();
	}

	/** A value as a JSON number (Long when whole), or null when it is not one. */
	static Number number(Object v) {
		double d;
		if (v instanceof Number) d = ((Number) v).doubleValue();
		else try { d = Double.parseDouble(String.valueOf(v).trim()); } catch (NumberFormatException e) { return null; }
		return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Number) (long) d : (Number) d;
	}

	/** The key an item is matched by before it has a serverId, as the app matches it. */
	static String naturalKey(String kind, Map<String, Object> item) {
		if (kind.equals("bookmarks")) return text(item.get("page"));
		if (kind.equals("audioNotes")) return text(item.get("audio"));
		if (kind.equals("evolvedNotes")) return text(item.get("image"));
		if (kind.endsWith("Share")) { String s = text(item.get("sharedWithUsername")); return s == null ? null : s.toLowerCase(); }
		return text(item.get("creationTime"));
	}
}
