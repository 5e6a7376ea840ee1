package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.SyncStore.Row;

/**
 * Server replacement (stubs/): the notes synchronisation of the reader and what hangs on it.
 * /sync (VIEWER_URL_SYNC) stores each feature's changes and answers every item of the user changed
 * since his last sync, own and shared with him; /sync/upload and /sync/res keep the files of audio
 * and evolved notes; /notes/zip (CREATE_ZIP_NOTES) puts a zip of the user's notes into
 * dataDir/outbox/{eml}/; /social/{service} lists teacher and classes from the Users; /exercises
 * shows the exercises of an issue. Every call carries srd (user id) and th (session).
 */
public final class SyncService {

	private static final List<String> FEATURES = Arrays.asList("bookmarks", "linearhighlights", "highlights", "pencils",
			"inPageText", "textNotes", "audioNotes", "evolvedNotes", "exercise");
	private static final Gson GSON = new Gson();

	private final SyncStore store;
	private final File filesDir, outboxDir;

	private SyncService(File dataDir) throws Exception {
		dataDir.mkdirs();
		store = new SyncStore(new File(dataDir, "sync.sqlite"));
		filesDir = new File(dataDir, "syncfiles");
		outboxDir = new File(dataDir, "outbox");
	}

	public static void register(HttpServer server, File dataDir) {
		final SyncService s;
		try {
			s = new SyncService(dataDir);
		} catch (Exception e) {
			throw new IllegalStateException("sync store", e);
		}
		server.createContext("/sync", new Handler() { Object handle(HttpExchange ex, Users.User u, Map<String, String> q) throws Exception { return s.sync(ex, u); } });
		server.createContext("/sync/upload", new Handler() { Object handle(HttpExchange ex, Users.User u, Map<String, String> q) throws Exception { return s.upload(ex, u); } });
		server.createContext("/sync/res", new Handler() { Object handle(HttpExchange ex, Users.User u, Map<String, String> q) throws Exception { return s.resource(ex, u, q); } });
		server.createContext("/notes/zip", new Handler() { Object handle(HttpExchange ex, Users.User u, Map<String, String> q) throws Exception { return s.notesZip(ex, u, q); } });
		server.createContext("/social/", new Handler() { Object handle(HttpExchange ex, Users.User u, Map<String, String> q) throws Exception { return s.social(ex, u); } });
		server.createContext("/exercises", new Handler() { Object handle(HttpExchange ex, Users.User u, Map<String, String> q) throws Exception { return s.exercises(ex, u, q); } });
	}

	/** Checks srd/th, runs the call under one lock and writes its answer (a String, byte[] or Integer status). */
	private abstract static class Handler implements HttpHandler {
		abstract Object handle(HttpExchange ex, Users.User user, Map<String, String> query) throws Exception;

		public void handle(HttpExchange ex) throws IOException {
			try {
				ex.getResponseHeaders().set("Connection", "close");
				Map<String, String> q = query(ex.getRequestURI().getRawQuery());
				Users.User user = Users.bySession(q.get("th"));
				Object answer;
				if (user == null || !user.id.equals(q.get("srd"))) {
					answer = 403;
				} else {
					synchronized (SyncService.class) {
						answer = handle(ex, user, q);
					}
				}
				if (answer instanceof Integer) {
					ex.sendResponseHeaders((Integer) answer, -1);
				} else {
					byte[] body = answer instanceof byte[] ? (byte[]) answer : ((String) answer).getBytes(StandardCharsets.UTF_8);
					if (answer instanceof String) {
						String s = (String) answer;
						ex.getResponseHeaders().set("Content-Type", s.startsWith("{") ? "application/json; charset=utf-8"
								: s.startsWith("<?xml") ? "text/xml; charset=utf-8" : s.startsWith("<") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8");
					}
					ex.sendResponseHeaders(200, body.length);
					ex.getResponseBody().write(body);
				}
			} catch (Exception e) {
				e.printStackTrace();
				ex.sendResponseHeaders(500, -1);
			} finally {
				ex.close();
			}
		}
	}

	static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return q;
	}

	private static byte[] body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- E16 /sync

	@SuppressWarnings("unchecked")
	private String sync(HttpExchange ex, Users.User user) throws Exception {
		String raw = new String(body(ex), StandardCharsets.UTF_8);
		if (raw.startsWith("syncParameters=")) raw = raw.substring("syncParameters=".length());
		Map<String, Object> req = GSON.fromJson(raw, Map.class);
		Map<String, Object> meta = req == null ? null : (Map<String, Object>) req.get("meta");
		String feature = meta == null ? null : (String) meta.get("getFeature");
		if (!FEATURES.contains(feature) || meta.get("issue") == null) return GSON.toJson(error("unknown sync feature " + feature));
		String issue = SyncStore.text(meta.get("issue"));
		Number lastSync = SyncStore.number(meta.get("lastSync"));
		long since = lastSync == null ? 0 : lastSync.longValue();
		Map<String, Object> changes = req.get("changes") instanceof Map ? (Map<String, Object>) req.get("changes") : new HashMap<String, Object>();

		long stamp = store.nextStamp();
		List<Row> all = store.rows(issue);
		boolean notes = feature.endsWith("Notes");
		List<String> kinds = notes ? Arrays.asList(feature, feature + "Comments", feature + "Share") : Arrays.asList(feature);
		Set<Row> sharedNotes = new HashSet<Row>();
		for (String kind : kinds) {
			if (changes.get(kind) instanceof List) for (Object item : (List<Object>) changes.get(kind)) {
				if (item instanceof Map) {
					Row share = apply(user, issue, kind, (Map<String, Object>) item, all, stamp);
					if (share != null && kind.endsWith("Share")) sharedNotes.add(byId(all, share.parent));
				}
			}
		}
		// A share shows the note and its comments to someone new, or hides them: they change for him.
		for (Row note : sharedNotes) touch(note, all, stamp, false);

		Map<String, Object> outMeta = new LinkedHashMap<String, Object>();
		outMeta.put("getFeature", feature);
		outMeta.put("issue", issue);
		outMeta.put("uid", user.id);
		outMeta.put("allData", false);
		outMeta.put("lastSync", stamp);
		outMeta.put("version", SyncStore.number(meta.get("version")));
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("meta", outMeta);
		if (feature.equals("exercise")) {
			List<Object> list = new ArrayList<Object>();
			for (Row r : all) if (r.kind.equals("exercise") && !r.deleted && visible(r, user, all, true)) list.add(out(r, false));
			answer.put("changes", java.util.Collections.singletonMap(feature, list));
		} else {
			Map<String, Object> outChanges = new LinkedHashMap<String, Object>();
			for (String kind : kinds) outChanges.put(kind, changedSince(kind, user, all, since));
			answer.put("changes", outChanges);
		}
		return GSON.toJson(answer);
	}

	private static Map<String, Object> error(String text) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("error", text);
		return m;
	}

	/** Stores one received item (new, changed or deleted) and returns its row, or null when it names nothing it may change. */
	private Row apply(Users.User user, String issue, String kind, Map<String, Object> item, List<Row> all, long stamp) throws Exception {
		String noteKind = SyncStore.noteKind(kind);
		String marker = SyncStore.SPEC.get(kind)[0];
		Number serverId = SyncStore.number(item.get("serverId"));
		Row row = null;
		Long parent = null;
		boolean deleted;
		if (noteKind != null && (serverId == null || serverId.longValue() == 0)) {
			Row note = byId(all, SyncStore.number(item.get(SyncStore.parentIdKey(noteKind))));
			if (note == null) note = find(all, noteKind, user.id, null, SyncStore.text(item.get(SyncStore.parentLocalKey(noteKind))));
			if (note == null || !note.kind.equals(noteKind) || note.deleted || !visible(note, user, all, true)) return null;
			if (kind.endsWith("Share") && !note.uid.equals(user.id)) return null;
			parent = note.id;
		}
		if (kind.equals("bookmarks")) {
			row = find(all, kind, user.id, null, SyncStore.naturalKey(kind, item));
			deleted = "0".equals(SyncStore.text(item.get("set")));
		} else if (serverId != null && serverId.longValue() != 0) {
			row = byId(all, serverId);
			if (row == null || !row.kind.equals(kind) || !row.uid.equals(user.id)) return null;
			deleted = !item.containsKey(marker);
		} else {
			row = find(all, kind, user.id, parent, SyncStore.naturalKey(kind, item));
			deleted = false;
		}
		if (deleted) {
			if (row == null) return null;
			row.deleted = true;
			row.data.put("lastUpdate", item.get("lastUpdate"));
			row.stamp = stamp;
			store.save(row);
			if (noteKind == null) touch(row, all, stamp, true);
			return row;
		}
		if (row == null) {
			row = new Row();
			row.kind = kind;
			row.issue = issue;
			row.uid = user.id;
			row.parent = parent;
			all.add(row);
		} else if (kind.equals("audioNotes") && newer(item.get("lastUpdateAudio"), row.data.get("lastUpdateAudio"))) {
			row.data.put("audioUploaded", 0); // a new recording: the file must come again
		}
		for (Map.Entry<String, Object> e : item.entrySet()) if (!e.getKey().equals("serverId")) row.data.put(e.getKey(), e.getValue());
		row.nkey = SyncStore.naturalKey(kind, row.data);
		row.deleted = false;
		row.stamp = stamp;
		store.save(row);
		return row;
	}

	private static boolean newer(Object a, Object b) {
		Number x = SyncStore.number(a), y = SyncStore.number(b);
		return x != null && (y == null || x.doubleValue() > y.doubleValue());
	}

	/** Gives a note and its children a new stamp; deleteChildren also deletes them with it. */
	private void touch(Row note, List<Row> all, long stamp, boolean deleteChildren) throws Exception {
		if (note == null) return;
		for (Row r : all) {
			if (r == note || (r.parent != null && r.parent == note.id)) {
				if (r != note && deleteChildren) r.deleted = true;
				r.stamp = stamp;
				store.save(r);
			}
		}
	}

	private static Row byId(List<Row> all, Number id) {
		if (id != null) for (Row r : all) if (r.id == id.longValue()) return r;
		return null;
	}

	private static Row find(List<Row> all, String kind, String uid, Long parent, String nkey) {
		if (nkey != null) for (Row r : all) {
			if (r.kind.equals(kind) && r.uid.equals(uid) && nkey.equals(r.nkey) && (parent == null || parent.equals(r.parent))) return r;
		}
		return null;
	}

	/** True when a share target (a username or a class name) names the user. */
	private static boolean names(String target, Users.User user) {
		if (target == null) return false;
		if (target.equalsIgnoreCase(user.username)) return true;
		for (String c : classes(user)) if (target.equalsIgnoreCase(c)) return true;
		return false;
	}

	/** Whether the user sees the note (exercise): his own, or shared with him (activeOnly false: ever shared). */
	private static boolean visible(Row note, Users.User user, List<Row> all, boolean activeOnly) {
		if (note.uid.equals(user.id)) return true;
		if (note.kind.equals("exercise")) return names(SyncStore.text(note.data.get("sharedWithUsername")), user);
		for (Row s : all) {
			if (s.parent != null && s.parent == note.id && s.kind.endsWith("Share") && (!activeOnly || !s.deleted)
					&& names(SyncStore.text(s.data.get("sharedWithUsername")), user)) return true;
		}
		return false;
	}

	private List<Object> changedSince(String kind, Users.User user, List<Row> all, long since) {
		List<Object> list = new ArrayList<Object>();
		String noteKind = SyncStore.noteKind(kind);
		for (Row r : all) {
			if (!r.kind.equals(kind) || r.stamp <= since) continue;
			boolean deleted = r.deleted;
			if (kind.endsWith("Notes")) {
				if (!visible(r, user, all, false)) continue;
				deleted |= !visible(r, user, all, true);
			} else if (noteKind != null) {
				Row note = byId(all, r.parent);
				if (note == null || !visible(note, user, all, false)) continue;
				if (kind.endsWith("Share") && !note.uid.equals(user.id)) continue;
				deleted |= note.deleted || !visible(note, user, all, true);
			} else if (!r.uid.equals(user.id)) {
				continue;
			}
			if (!deleted || since > 0) list.add(out(r, deleted));
		}
		return list;
	}

	/** One item in the JSON types the app's receivers cast to; a deletion lacks the kind's marker key. */
	private static Map<String, Object> out(Row r, boolean deleted) {
		String[] spec = SyncStore.SPEC.get(r.kind);
		Users.User author = Users.byId(r.uid);
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 1; i < spec.length; i++) {
			String name = spec[i].substring(0, spec[i].indexOf(':'));
			boolean num = spec[i].endsWith(":n");
			if (deleted && name.equals(spec[0]) && !r.kind.equals("bookmarks")) continue;
			Object v = r.data.get(name);
			if (name.equals("serverId")) v = r.id;
			else if (name.equals("uid")) v = r.uid;
			else if (name.equals("set")) v = deleted ? 0 : 1;
			else if (name.startsWith("id") && r.parent != null) v = r.parent;
			else if (v == null && name.endsWith("Uploaded")) v = 0;
			else if ((v == null || "".equals(v)) && author != null && name.equals("username")) v = author.username;
			else if ((v == null || "".equals(v)) && author != null && name.equals("firstnameLastname")) v = author.friendlyName;
			if (v == null) continue;
			Object typed = num ? SyncStore.number(v) : SyncStore.text(v);
			if (typed != null) m.put(name, typed);
		}
		return m;
	}

	// ---------------------------------------------------------------- E17 /sync/upload, E18 /sync/res

	@SuppressWarnings("unchecked")
	private String upload(HttpExchange ex, Users.User user) throws Exception {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String boundary = type == null || !type.contains("boundary=") ? null : type.substring(type.indexOf("boundary=") + 9).trim();
		if (boundary == null) return GSON.toJson(error("no multipart body"));
		// Latin-1 keeps every byte as one char, so the file part can be cut out as text.
		String body = new String(body(ex), StandardCharsets.ISO_8859_1);
		Map<String, String> fields = new HashMap<String, String>();
		String fileField = null, fileName = null;
		for (String part : body.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int headEnd = part.indexOf("\r\n\r\n");
			if (headEnd < 0) continue;
			String head = part.substring(0, headEnd);
			String content = part.substring(headEnd + 4);
			if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
			String name = attribute(head, "name");
			if (name == null) continue;
			fields.put(name, content);
			if (attribute(head, "filename") != null) {
				fileField = name;
				fileName = attribute(head, "filename");
			}
		}
		Map<String, Object> item = fields.get("syncParameters") == null ? null : GSON.fromJson(fields.get("syncParameters"), Map.class);
		if (item == null || fileField == null || !safeName(fileName)) return GSON.toJson(error("no file"));
		Map<String, Object> meta = item.get("meta") instanceof Map ? (Map<String, Object>) item.get("meta") : new HashMap<String, Object>();
		String issue = SyncStore.text(meta.get("issue"));
		String kind = fileField.equals("audio") ? "audioNotes" : "evolvedNotes";
		List<Row> all = store.rows(issue);
		Row note = byId(all, SyncStore.number(item.get("serverId")));
		if (note == null) note = find(all, kind, user.id, null, fileName);
		if (note == null || !note.kind.equals(kind) || !note.uid.equals(user.id) || note.deleted) return GSON.toJson(error("unknown note"));
		File dest = new File(filesDir, issue + "/" + user.id + "/" + fileName);
		dest.getParentFile().mkdirs();
		Files.write(dest.toPath(), fields.get(fileField).getBytes(StandardCharsets.ISO_8859_1));
		note.data.put(kind.equals("audioNotes") ? "audioUploaded" : "imageUploaded", 1);
		if (item.get("lastUpdateAudio") != null) note.data.put("lastUpdateAudio", item.get("lastUpdateAudio"));
		note.stamp = store.nextStamp();
		store.save(note);
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		meta.put("getFeature", kind.equals("audioNotes") ? "audiofileAudioNotesUpload" : "imageEvolvedNotesUpload");
		answer.put("meta", meta);
		answer.put("serverId", String.valueOf(note.id));
		return GSON.toJson(answer);
	}

	private static String attribute(String head, String name) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static boolean safeName(String name) {
		return name != null && !name.isEmpty() && !name.contains("/") && !name.contains("\\") && !name.startsWith(".");
	}

	private Object resource(HttpExchange ex, Users.User user, Map<String, String> q) throws Exception {
		String issue = q.get("iss"), author = q.get("uid"), file = q.get("file");
		if (issue == null || author == null || !safeName(file) || !safeName(author)) return 404;
		List<Row> all = store.rows(issue);
		for (Row r : all) {
			if (r.kind.endsWith("Notes") && !r.kind.equals("textNotes") && r.uid.equals(author) && file.equals(r.nkey)
					&& !r.deleted && visible(r, user, all, true)) {
				File f = new File(filesDir, issue + "/" + author + "/" + file);
				if (f.isFile()) {
					ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
					return Files.readAllBytes(f.toPath());
				}
			}
		}
		return 404;
	}

	// ---------------------------------------------------------------- E15 /notes/zip

	private Object notesZip(HttpExchange ex, Users.User user, Map<String, String> q) throws Exception {
		String issue = q.get("iss");
		String email = q.get("eml") == null || q.get("eml").isEmpty() ? user.email : q.get("eml");
		if (issue == null) return 400;
		int start = parseInt(q.get("stoff"), 3);
		Integer appendix = q.get("endoff") == null || q.get("endoff").isEmpty() ? null : parseInt(q.get("endoff"), 0);
		List<Row> all = store.rows(issue);
		List<Row> mine = new ArrayList<Row>();
		for (Row r : all) if (r.uid.equals(user.id) && !r.deleted && !r.kind.equals("exercise") && SyncStore.noteKind(r.kind) == null) mine.add(r);
		if (mine.isEmpty()) return 204;
		mine.sort((a, b) -> Double.compare(page(a), page(b)));
		StringBuilder txt = new StringBuilder("Notes of " + user.username + " - " + (q.get("ttl") == null ? issue : q.get("ttl")) + "\r\n\r\n");
		File zip = new File(outboxDir, email.replaceAll("[^A-Za-z0-9@._-]", "_") + "/notes-" + issue.replaceAll("[^A-Za-z0-9._-]", "_") + "-" + store.nextStamp() + ".zip");
		zip.getParentFile().mkdirs();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		try {
			for (Row r : mine) {
				txt.append(pageLabel((int) page(r), start, appendix)).append(" - ").append(r.kind);
				for (String key : new String[] { "title", "text", "audio", "image" }) {
					if (r.data.get(key) != null) txt.append(" - ").append(r.data.get(key));
				}
				txt.append("\r\n");
				for (Row c : all) if (c.kind.endsWith("Comments") && !c.deleted && c.parent != null && c.parent == r.id) {
					txt.append("    ").append(SyncStore.text(c.data.get("username"))).append(": ").append(c.data.get("text")).append("\r\n");
				}
				File f = r.nkey == null ? null : new File(filesDir, issue + "/" + user.id + "/" + r.nkey);
				if ((r.kind.equals("audioNotes") || r.kind.equals("evolvedNotes")) && f.isFile()) {
					out.putNextEntry(new ZipEntry("files/" + r.nkey));
					out.write(Files.readAllBytes(f.toPath()));
					out.closeEntry();
				}
			}
			out.putNextEntry(new ZipEntry("notes.txt"));
			out.write(txt.toString().getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		} finally {
			out.close();
		}
		return "OK";
	}

	private static double page(Row r) {
		Number n = SyncStore.number(r.data.get("page"));
		return n == null ? 0 : n.doubleValue();
	}

	private static int parseInt(String s, int dflt) {
		try { return Integer.parseInt(s.trim()); } catch (Exception e) { return dflt; }
	}

	/** The reader's page label: two cover pages, index up to the content offset, appendix from its offset. */
	static String pageLabel(int p, int start, Integer appendix) {
		if (p <= 2) return "cover";
		if (p < start) return "index";
		if (appendix != null && p >= appendix) return "appendix";
		return "page " + (p - start + 1);
	}

	// ---------------------------------------------------------------- E22 /social, E23 /exercises

	private Object social(HttpExchange ex, Users.User user) {
		String service = ex.getRequestURI().getPath().substring("/social/".length());
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response><res>ok</res><desc></desc>");
		if (service.equals("get-docente-details")) {
			for (Users.User t : Users.all()) {
				if ("docente".equals(t.role) && shareClass(t, user)) x.append("<docente>").append(person(t)).append("</docente>");
			}
		} else if (service.equals("get-classi-docente") || service.equals("get-classi-studente")) {
			for (String c : classes(user)) {
				x.append("<classe><nome>").append(xml(c)).append("</nome>");
				for (Users.User s : Users.all()) {
					if ("studente".equals(s.role) && classes(s).contains(c)) x.append("<studente>").append(person(s)).append("</studente>");
				}
				x.append("</classe>");
			}
		} else {
			return 404;
		}
		return x.append("</response>").toString();
	}

	private static boolean shareClass(Users.User a, Users.User b) {
		for (String c : classes(a)) if (classes(b).contains(c)) return true;
		return false;
	}

	private static List<String> classes(Users.User u) {
		return u.classes == null ? new ArrayList<String>() : u.classes;
	}

	private static String person(Users.User u) {
		return "<user>" + xml(u.username) + "</user><nome>" + xml(u.friendlyName) + "</nome><email>" + xml(u.email) + "</email>";
	}

	private static String xml(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private Object exercises(HttpExchange ex, Users.User user, Map<String, String> q) throws Exception {
		String issue = q.get("iss");
		if (issue == null) return 400;
		StringBuilder h = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Exercises</title></head><body><h1>Exercises</h1>");
		int count = 0;
		List<Row> all = store.rows(issue);
		for (Row r : all) {
			if (!r.kind.equals("exercise") || r.deleted || !visible(r, user, all, true)) continue;
			Users.User author = Users.byId(r.uid);
			h.append("<div class=\"exercise\"><h2>").append(xml(SyncStore.text(r.data.get("title")))).append("</h2><p>")
					.append(xml(SyncStore.text(r.data.get("description")))).append("</p><p>Pages: ")
					.append(xml(SyncStore.text(r.data.get("pages")))).append("</p><p>From ")
					.append(xml(author == null ? r.uid : author.friendlyName)).append(" to ")
					.append(xml(SyncStore.text(r.data.get("sharedWithUsername")))).append("</p></div>");
			count++;
		}
		if (count == 0) h.append("<p>No exercises for this book.</p>");
		return h.append("</body></html>").toString();
	}
}
