package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Server replacement (stubs/): builds, at start, everything the server hands out from the content
 * description in stubs/content: the catalogue database zip, the cover images, and for every title
 * its issue database, page images, issue.json (index rows that data.JSONConverter loads),
 * embeds.js, the chapter, base and fluid zips, and the extra content files.
 */
final class Content {

	static final String BASE = "http://localhost:" + StubServer.PORT;

	final File contentDir, dataDir;
	final JsonObject catalogue;
	final Map<String, JsonObject> titles = new LinkedHashMap<String, JsonObject>();
	final Map<String, JsonObject> extras = new LinkedHashMap<String, JsonObject>();
	final Map<String, String> thumbs = new TreeMap<String, String>();
	final byte[] newsstandZip;

	Content(File contentDir, File dataDir) throws Exception {
		this.contentDir = contentDir;
		this.dataDir = dataDir;
		catalogue = read(new File(contentDir, "catalogue.json"));
		for (JsonElement id : catalogue.getAsJsonArray("titles"))
			titles.put(id.getAsString(), read(new File(contentDir, "titles/" + id.getAsString() + ".json")));
		for (JsonElement id : catalogue.getAsJsonArray("extras"))
			extras.put(id.getAsString(), read(new File(contentDir, "titles/" + id.getAsString() + ".json")));
		for (JsonObject t : titles.values())
			buildIssue(t);
		for (JsonObject t : extras.values())
			buildExtraPackage(t);
		newsstandZip = buildCatalogue();
	}

	static JsonObject read(File f) throws IOException {
		return JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	/** issue.product_id: hex(idissue || issue_date) for a free title, its isbn otherwise. */
	static String productId(JsonObject t) {
		if (!t.get("free").getAsBoolean())
			return t.get("isbn").getAsString();
		StringBuilder hex = new StringBuilder();
		for (byte b : (t.get("id").getAsString() + t.get("date").getAsString()).getBytes(StandardCharsets.UTF_8))
			hex.append(String.format("%02X", b));
		return hex.toString();
	}

	static String thumbName(JsonObject t) {
		return "cover_" + t.get("id").getAsString() + ".jpg";
	}

	/** The folder an issue's or extra package's files are built in. */
	File tree(String id) {
		return new File(dataDir, "tree/" + id);
	}

	File zip(String id, String kind) {
		return new File(dataDir, "zip/" + id + "-" + kind + ".zip");
	}

	// ---------------------------------------------------------------- catalogue (E1, E2)

	private byte[] buildCatalogue() throws Exception {
		File db = new File(dataDir, "newsstand.sqlite.new");
		try (Connection c = open(db)) {
			String issueColumns = "idissue TEXT, issue_date TEXT, issue_month INTEGER, issue_year INTEGER, title TEXT, issue_number INTEGER, issue_type TEXT,"
					+ " issue_version INTEGER, price REAL, overview TEXT, thumb_url TEXT, product_id TEXT, issue_size TEXT, issue_description TEXT,"
					+ " isfree INTEGER, issue_preview TEXT, showinstore INTEGER, badge TEXT, idbuybutton TEXT";
			exec(c, "CREATE TABLE issue (" + issueColumns + ")",
					"CREATE TABLE newsstandextra (" + issueColumns + ")",
					"CREATE TABLE metadata (meta_key TEXT, meta_value TEXT)",
					"CREATE TABLE issuetype (code TEXT, name TEXT, login_required INTEGER, ordering INTEGER)",
					"CREATE TABLE issuemode (idissue TEXT, is_fluid TEXT, is_standard TEXT)",
					"CREATE TABLE dictionaries (id INTEGER, title TEXT, url TEXT, direction1 TEXT, direction2 TEXT, labeldirection1 TEXT, labeldirection2 TEXT, PRIMARY KEY (id))",
					"CREATE TABLE ttslanguages (value TEXT, label TEXT)",
					"CREATE TABLE campus (id TEXT, title TEXT, thumb_url TEXT, url TEXT)");
			insert(c, "metadata", "DBVERSION", catalogue.get("version").getAsString());
			insert(c, "metadata", "DEFAULTISSUETYPEFILTERLOGIN", catalogue.get("defaultIssueTypeLogin").getAsString());
			for (JsonObject t : titles.values()) {
				insertIssueRow(c, "issue", t);
				insert(c, "issuemode", t.get("id").getAsString(), t.get("fluid").getAsBoolean() ? "1" : "0", "1");
			}
			for (JsonObject t : extras.values())
				insertIssueRow(c, "newsstandextra", t);
			for (JsonElement e : catalogue.getAsJsonArray("issuetypes")) {
				JsonObject o = e.getAsJsonObject();
				insert(c, "issuetype", str(o, "code"), str(o, "name"), o.get("login_required").getAsInt(), o.get("ordering").getAsInt());
			}
			for (JsonElement e : catalogue.getAsJsonArray("dictionaries")) {
				JsonObject o = e.getAsJsonObject();
				String url = BASE + "/dictionary/" + o.get("id").getAsInt() + "?word={word}&lang={lang}&srd={srd}&th={th}";
				insert(c, "dictionaries", o.get("id").getAsInt(), str(o, "title"), url, str(o, "direction1"), str(o, "direction2"),
						str(o, "labeldirection1"), str(o, "labeldirection2"));
			}
			for (JsonElement e : catalogue.getAsJsonArray("ttslanguages"))
				insert(c, "ttslanguages", str(e.getAsJsonObject(), "value"), str(e.getAsJsonObject(), "label"));
			for (JsonElement e : catalogue.getAsJsonArray("campus")) {
				JsonObject o = e.getAsJsonObject();
				insert(c, "campus", str(o, "id"), str(o, "title"), str(o, "thumb_url"), BASE + "/campus/" + str(o, "id"));
				thumbs.put(str(o, "thumb_url"), str(o, "title"));
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			put(zip, "newsstand.sqlite.new", Files.readAllBytes(db.toPath()));
		}
		return out.toByteArray();
	}

	private void insertIssueRow(Connection c, String table, JsonObject t) throws SQLException {
		String date = str(t, "date");
		insert(c, table, str(t, "id"), date, Integer.parseInt(date.substring(5, 7)), Integer.parseInt(date.substring(0, 4)), str(t, "title"),
				t.get("number").getAsInt(), str(t, "type"), t.get("version").getAsInt(), t.get("price").getAsDouble(), str(t, "overview"),
				thumbName(t), productId(t), t.has("pages") ? t.get("pages").getAsInt() + " pagine" : "", str(t, "description"),
				t.get("free").getAsBoolean() ? 1 : 0, str(t, "preview"), 1, str(t, "badge"), productId(t));
		thumbs.put(thumbName(t), str(t, "title"));
	}

	// ---------------------------------------------------------------- issue packages (E7, E8)

	/** First and last 0-based page of each chapter (section id > 0), as the app computes them. */
	static Map<Integer, int[]> chapters(JsonObject t) {
		TreeMap<Integer, Integer> firstPageOf = new TreeMap<Integer, Integer>();
		for (JsonElement s : t.getAsJsonArray("sections")) {
			int id = s.getAsJsonObject().get("id").getAsInt();
			for (JsonElement a : s.getAsJsonObject().getAsJsonArray("articles"))
				for (JsonElement p : a.getAsJsonObject().getAsJsonArray("pages"))
					if (id > 0 && (!firstPageOf.containsKey(id) || p.getAsInt() - 1 < firstPageOf.get(id)))
						firstPageOf.put(id, p.getAsInt() - 1);
		}
		List<Map.Entry<Integer, Integer>> byPage = new ArrayList<Map.Entry<Integer, Integer>>(firstPageOf.entrySet());
		byPage.sort((a, b) -> a.getValue() - b.getValue());
		Map<Integer, int[]> ranges = new LinkedHashMap<Integer, int[]>();
		for (int i = 0; i < byPage.size(); i++) {
			int last = i + 1 < byPage.size() ? byPage.get(i + 1).getValue() - 1 : t.get("pages").getAsInt() - 2;
			ranges.put(byPage.get(i).getKey(), new int[] { byPage.get(i).getValue(), last });
		}
		return ranges;
	}

	private void buildIssue(JsonObject t) throws Exception {
		String id = str(t, "id");
		String prefix = "issues/" + id + "/";
		int pages = t.get("pages").getAsInt();
		File db = new File(dataDir, id + "-issue.sqlite");
		try (Connection c = open(db)) {
			exec(c, "CREATE TABLE metadata (meta_key TEXT, meta_value TEXT)",
					"CREATE TABLE section (idsection INTEGER, title TEXT)",
					"CREATE TABLE article (idarticle INTEGER, title TEXT, thumb_url TEXT)",
					"CREATE TABLE content (idcontent INTEGER, idarticle INTEGER, idsection INTEGER, page_number INTEGER, idissue TEXT)",
					"CREATE TABLE search_index (idsearch_index INTEGER, keyword TEXT)",
					"CREATE TABLE search_index_to_content (idsearch_index INTEGER, idcontent INTEGER)",
					"CREATE TABLE tool (calculator INTEGER, periodic_table INTEGER)",
					"CREATE TABLE path (id_path INTEGER, name TEXT, access_level TEXT)",
					"CREATE TABLE path_detail (id_path_detail INTEGER, id_path INTEGER, level1 INTEGER, level2 INTEGER, level3 INTEGER, type TEXT, value TEXT)",
					"CREATE TABLE path_detail_level (id_level INTEGER, level_description TEXT)");
			for (Map.Entry<String, JsonElement> m : t.getAsJsonObject("metadata").entrySet())
				insert(c, "metadata", m.getKey(), m.getValue().getAsString());
			JsonObject tool = t.getAsJsonObject("tool");
			insert(c, "tool", tool.get("calculator").getAsInt(), tool.get("periodic_table").getAsInt());
			embeddedTables(c, t);
			Map<String, Integer> levels = new LinkedHashMap<String, Integer>();
			for (JsonElement e : t.getAsJsonArray("paths")) {
				JsonObject p = e.getAsJsonObject();
				insert(c, "path", p.get("id").getAsInt(), str(p, "name"), str(p, "access"));
				for (JsonElement d : p.getAsJsonArray("details")) {
					JsonObject o = d.getAsJsonObject();
					Object[] row = { o.get("id").getAsInt(), p.get("id").getAsInt(), 0, 0, 0, str(o, "type"), str(o, "value") };
					for (int l = 0; l < 3; l++) {
						String level = o.getAsJsonArray("levels").get(l).getAsString();
						if (!levels.containsKey(level)) {
							levels.put(level, levels.size() + 1);
							insert(c, "path_detail_level", levels.size(), level);
						}
						row[2 + l] = levels.get(level);
					}
					insert(c, "path_detail", row);
				}
			}
		}
		Map<String, byte[]> base = new TreeMap<String, byte[]>();
		base.put(prefix + "issue.sqlite", Files.readAllBytes(db.toPath()));
		base.put(prefix + "issue.json", issueJson(t).toString().getBytes(StandardCharsets.UTF_8));
		base.put(prefix + "embeds.js", embedsJs(t).getBytes(StandardCharsets.UTF_8));
		Map<String, byte[]> pageFiles = new TreeMap<String, byte[]>();
		for (int p = 1; p <= pages; p++) {
			String nnn = String.format("%03d", p);
			base.put(prefix + "smaller/" + nnn + ".jpg", image(150, 212, "Pagina " + p, str(t, "title"), new Color(240, 240, 232)));
			pageFiles.put(prefix + "single_pdf/" + nnn + ".jpg", image(600, 848, String.valueOf(p), str(t, "title"), Color.WHITE));
		}
		Map<Integer, int[]> chapters = chapters(t);
		Map<String, byte[]> full = new TreeMap<String, byte[]>(base);
		full.putAll(pageFiles);
		writeZip(zip(id, "full"), full);
		Map<String, byte[]> baseZip = new TreeMap<String, byte[]>(full);
		for (Map.Entry<Integer, int[]> ch : chapters.entrySet()) {
			Map<String, byte[]> chapter = new TreeMap<String, byte[]>();
			for (int p = ch.getValue()[0]; p <= ch.getValue()[1]; p++) {
				String name = prefix + "single_pdf/" + String.format("%03d", p + 1) + ".jpg";
				chapter.put(name, pageFiles.get(name));
				baseZip.remove(name);
			}
			writeZip(zip(id, "chapter" + ch.getKey()), chapter);
		}
		writeZip(zip(id, "chapter0"), baseZip);
		if (t.get("fluid").getAsBoolean()) {
			Map<String, byte[]> fluid = new TreeMap<String, byte[]>();
			JsonArray fluidPages = new JsonArray();
			for (int p = 1; p <= pages; p++) {
				fluidPages.add(row("title", "Pagina " + p, "file", "p" + p + ".html"));
				fluid.put(prefix + "fluid/index/p" + p + ".html", fluidPage(t, p).getBytes(StandardCharsets.UTF_8));
			}
			JsonObject fluidIndex = row("title", str(t, "title"));
			fluidIndex.add("pages", fluidPages);
			fluid.put(prefix + "fluid/index/index.json", fluidIndex.toString().getBytes(StandardCharsets.UTF_8));
			writeZip(zip(id, "fluid"), fluid);
		}
		extraFiles(t);
	}

	/** The index rows (sections, articles, contents, search keywords) that data.JSONConverter loads. */
	static JsonObject issueJson(JsonObject t) {
		String id = str(t, "id");
		JsonArray sections = new JsonArray(), articles = new JsonArray(), contents = new JsonArray(), keywords = new JsonArray(), keywordContents = new JsonArray();
		Map<String, Integer> keywordIds = new LinkedHashMap<String, Integer>();
		int idcontent = 0;
		for (JsonElement se : t.getAsJsonArray("sections")) {
			JsonObject s = se.getAsJsonObject();
			sections.add(row("idsection", s.get("id").getAsInt(), "title", str(s, "title")));
			for (JsonElement ae : s.getAsJsonArray("articles")) {
				JsonObject a = ae.getAsJsonObject();
				int firstPage = a.getAsJsonArray("pages").get(0).getAsInt();
				articles.add(row("idarticle", a.get("id").getAsInt(), "title", str(a, "title"),
						"thumb_url", id + "/smaller/" + String.format("%03d", firstPage) + ".jpg"));
				for (JsonElement p : a.getAsJsonArray("pages")) {
					idcontent++;
					contents.add(row("idcontent", idcontent, "idarticle", a.get("id").getAsInt(), "idsection", s.get("id").getAsInt(),
							"page_number", p.getAsInt() - 1, "idissue", id));
					if (a.has("keywords"))
						for (JsonElement k : a.getAsJsonArray("keywords")) {
							if (!keywordIds.containsKey(k.getAsString())) {
								keywordIds.put(k.getAsString(), keywordIds.size() + 1);
								keywords.add(row("idsearch_index", keywordIds.size(), "keyword", k.getAsString()));
							}
							keywordContents.add(row("idsearch_index", keywordIds.get(k.getAsString()), "idcontent", idcontent));
						}
				}
			}
		}
		JsonObject json = new JsonObject();
		json.add("section", sections);
		json.add("article", articles);
		json.add("content", contents);
		json.add("search_index", keywords);
		json.add("search_index_to_content", keywordContents);
		return json;
	}

	private static JsonObject row(Object... pairs) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] instanceof Number)
				o.addProperty((String) pairs[i], (Number) pairs[i + 1]);
			else
				o.addProperty((String) pairs[i], (String) pairs[i + 1]);
		}
		return o;
	}

	/** var ISSUE_EMBEDS for the web page reader: page 1-based, box as fractions of the page. */
	static String embedsJs(JsonObject t) {
		JsonArray list = new JsonArray();
		for (JsonElement e : t.getAsJsonArray("embeds")) {
			JsonObject o = e.getAsJsonObject();
			if (o.get("page").getAsInt() > 0)
				list.add(row("id", o.get("id").getAsInt(), "page", o.get("page").getAsInt(), "x", o.get("x").getAsDouble(),
						"y", o.get("y").getAsDouble(), "w", o.get("w").getAsDouble(), "h", o.get("h").getAsDouble()));
		}
		return "var ISSUE_EMBEDS = " + list + ";\n";
	}

	/** Page p of the fluid edition (the fluid reader page's format): its articles and links to its extra contents. */
	private static String fluidPage(JsonObject t, int p) {
		StringBuilder html = new StringBuilder();
		for (JsonElement se : t.getAsJsonArray("sections"))
			for (JsonElement ae : se.getAsJsonObject().getAsJsonArray("articles"))
				if (ae.getAsJsonObject().getAsJsonArray("pages").contains(new JsonPrimitive(p)))
					html.append("<h1>").append(Html.esc(str(ae.getAsJsonObject(), "title"))).append("</h1>\n");
		html.append("<p>").append(Html.esc(str(t, "title"))).append(", pagina ").append(p).append(".</p>\n");
		for (JsonElement e : t.getAsJsonArray("embeds"))
			if (e.getAsJsonObject().get("page").getAsInt() == p)
				for (JsonElement ce : e.getAsJsonObject().getAsJsonArray("contents")) {
					String url = str(ce.getAsJsonObject(), "url"), access = str(e.getAsJsonObject(), "access");
					url = url.startsWith("extra/") ? BASE + "/content/" + str(t, "id") + "/" + url : url;
					if (url.startsWith("http"))
						html.append("<p").append(access == null ? "" : " data-access=\"" + access + "\"").append("><a href=\"").append(Html.esc(url))
								.append("\">").append(Html.esc(str(ce.getAsJsonObject(), "title"))).append("</a></p>\n");
				}
		return html.toString();
	}

	/** Tables of the embedded objects and their extra contents, with the four profiling tables. */
	private static void embeddedTables(Connection c, JsonObject t) throws SQLException {
		exec(c, "CREATE TABLE embedded_objects (id_embed INTEGER, page INTEGER, coord_left REAL, coord_top REAL, coord_width REAL, coord_height REAL, embed_type TEXT, embed_arg0 TEXT, embed_arg1 TEXT, idissue TEXT)",
				"CREATE TABLE extra_content (idextra_content INTEGER, content_type TEXT, url TEXT, html_content TEXT, thumb_url TEXT, content_title TEXT)",
				"CREATE TABLE page_to_extra_content (idextra_content INTEGER, embed_group INTEGER, idpage INTEGER)",
				"CREATE TABLE embedded_objects_extrainfo (id_embed INTEGER, access_level TEXT, in_menu INTEGER, id_sections INTEGER, id_units INTEGER, id_category INTEGER, title TEXT, consultable INTEGER)",
				"CREATE TABLE embedded_objects_category (id_category INTEGER, category_description TEXT)",
				"CREATE TABLE embedded_objects_sections (id_sections INTEGER, sections_description TEXT)",
				"CREATE TABLE embedded_objects_units (id_units INTEGER, units_description TEXT)");
		for (JsonElement e : t.getAsJsonArray("embeds")) {
			JsonObject o = e.getAsJsonObject();
			int idEmbed = o.get("id").getAsInt(), page = o.get("page").getAsInt();
			insert(c, "embedded_objects", idEmbed, page > 0 ? page - 1 : -1, o.get("x").getAsDouble(), o.get("y").getAsDouble(),
					o.get("w").getAsDouble(), o.get("h").getAsDouble(), str(o, "type"), null, null, str(t, "id"));
			insert(c, "embedded_objects_extrainfo", idEmbed, str(o, "access"), 1, o.get("section").getAsInt(), o.get("unit").getAsInt(),
					o.get("category").getAsInt(), str(o, "title"), o.get("consultable").getAsInt());
			for (JsonElement ce : o.getAsJsonArray("contents")) {
				JsonObject x = ce.getAsJsonObject();
				insert(c, "extra_content", x.get("id").getAsInt(), str(x, "type"), str(x, "url"), null, null, str(x, "title"));
				insert(c, "page_to_extra_content", x.get("id").getAsInt(), idEmbed, page > 0 ? page - 1 : -1);
			}
		}
		for (String[] table : new String[][] { { "categories", "embedded_objects_category" }, { "extraSections", "embedded_objects_sections" }, { "units", "embedded_objects_units" } })
			for (Map.Entry<String, JsonElement> m : t.getAsJsonObject(table[0]).entrySet())
				insert(c, table[1], Integer.parseInt(m.getKey()), m.getValue().getAsString());
	}

	// ---------------------------------------------------------------- extra content (E12, E20, E21)

	/** Lays out the title's extra files under tree(id): copied from content/files, else generated. */
	private void extraFiles(JsonObject t) throws Exception {
		String id = str(t, "id");
		File given = new File(contentDir, "files/" + id);
		for (JsonElement e : t.getAsJsonArray("embeds"))
			for (JsonElement ce : e.getAsJsonObject().getAsJsonArray("contents")) {
				JsonObject x = ce.getAsJsonObject();
				String url = str(x, "url");
				if (url.startsWith(BASE + "/content/" + id + "/"))
					url = url.substring((BASE + "/content/" + id + "/").length());
				if (!url.startsWith("extra/"))
					continue;
				url = url.split("#")[0];
				File target = new File(tree(id), url);
				target.getParentFile().mkdirs();
				File source = new File(given, url);
				if (source.isFile()) {
					File[] siblings = source.getParentFile().listFiles();
					for (File s : siblings)
						Files.write(new File(target.getParentFile(), s.getName()).toPath(), Files.readAllBytes(s.toPath()));
				} else if (url.endsWith(".jpg"))
					Files.write(target.toPath(), image(640, 480, str(x, "title"), str(t, "title"), new Color(220, 232, 245)));
				else if (url.endsWith(".mp3"))
					Files.write(target.toPath(), silentMp3(x.has("seconds") ? x.get("seconds").getAsInt() : 5));
				else if (url.endsWith(".pdf"))
					Files.write(target.toPath(), pdf(str(x, "title")));
				else if (url.endsWith(".mp4"))
					Files.write(target.toPath(), mp4(x.has("seconds") ? x.get("seconds").getAsInt() : 5));
			}
	}

	private void buildExtraPackage(JsonObject t) throws Exception {
		String id = str(t, "id");
		extraFiles(t);
		Map<String, byte[]> files = new TreeMap<String, byte[]>();
		String prefix = "extras/" + id + "/";
		if (str(t, "type").equalsIgnoreCase("plus")) {
			File db = new File(dataDir, id + "-extra.sqlite");
			try (Connection c = open(db)) {
				embeddedTables(c, t);
			}
			files.put(prefix + "extra.sqlite", Files.readAllBytes(db.toPath()));
		} else
			files.put(prefix + "extra/player.html", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><h1>"
					+ Html.esc(str(t, "title")) + "</h1><p>" + Html.esc(str(t, "description")) + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
		addTree(files, tree(id), prefix);
		writeZip(zip(id, "extras"), files);
	}

	static void addTree(Map<String, byte[]> files, File dir, String prefix) throws IOException {
		File[] list = dir.listFiles();
		if (list == null)
			return;
		for (File f : list)
			if (f.isDirectory())
				addTree(files, f, prefix + f.getName() + "/");
			else
				files.put(prefix + f.getName(), Files.readAllBytes(f.toPath()));
	}

	// ---------------------------------------------------------------- generated files

	/** A plain placeholder: a tinted page with a big label and a caption. */
	static byte[] image(int w, int h, String label, String caption, Color background) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(background);
		g.fillRect(0, 0, w, h);
		g.setColor(new Color(40, 60, 90));
		g.drawRect(4, 4, w - 9, h - 9);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(12, Math.min(w / Math.max(label.length(), 2), h / 3))));
		g.drawString(label, (w - g.getFontMetrics().stringWidth(label)) / 2, h / 2);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(9, w / 30)));
		g.drawString(caption, (w - g.getFontMetrics().stringWidth(caption)) / 2, h - h / 10);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	/** MPEG-1 layer III, 128 kbit/s, 44.1 kHz: frames of silence (417 bytes each, 26 ms). */
	static byte[] silentMp3(int seconds) {
		int frames = seconds * 1000 / 26;
		byte[] mp3 = new byte[frames * 417];
		for (int f = 0; f < frames; f++) {
			mp3[f * 417] = (byte) 0xFF;
			mp3[f * 417 + 1] = (byte) 0xFB;
			mp3[f * 417 + 2] = (byte) 0x90;
			mp3[f * 417 + 3] = (byte) 0x44;
		}
		return mp3;
	}

	/** An MP4 (ISO base media) container: file type, a movie header of the given length, empty media data. */
	static byte[] mp4(int seconds) {
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(148);
		b.putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(512).put("isommp41".getBytes(StandardCharsets.US_ASCII));
		b.putInt(116).put("moov".getBytes(StandardCharsets.US_ASCII)).putInt(108).put("mvhd".getBytes(StandardCharsets.US_ASCII))
				.putInt(0).putInt(0).putInt(0).putInt(1000).putInt(seconds * 1000).putInt(0x10000).putShort((short) 0x100).put(new byte[10]);
		for (int m : new int[] { 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000 })
			b.putInt(m);
		b.put(new byte[24]).putInt(1).putInt(8).put("mdat".getBytes(StandardCharsets.US_ASCII));
		return b.array();
	}

	/** A one-page PDF showing the title. */
	static byte[] pdf(String title) {
		String text = "BT /F1 18 Tf 50 750 Td (" + title.replaceAll("[^A-Za-z0-9 .,']", " ") + ") Tj ET";
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>", "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int start = pdf.length();
		pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	// ---------------------------------------------------------------- helpers

	static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	static Connection open(File db) throws SQLException {
		db.getParentFile().mkdirs();
		db.delete();
		return DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
	}

	static void exec(Connection c, String... sql) throws SQLException {
		try (Statement s = c.createStatement()) {
			for (String q : sql)
				s.executeUpdate(q);
		}
	}

	static void insert(Connection c, String table, Object... values) throws SQLException {
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < values.length; i++)
			marks.append(i == 0 ? "?" : ",?");
		try (PreparedStatement p = c.prepareStatement("INSERT INTO " + table + " VALUES (" + marks + ")")) {
			for (int i = 0; i < values.length; i++)
				p.setObject(i + 1, values[i]);
			p.executeUpdate();
		}
	}

	static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}

	static void writeZip(File file, Map<String, byte[]> files) throws IOException {
		file.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file.toPath()))) {
			for (Map.Entry<String, byte[]> f : files.entrySet())
				put(zip, f.getKey(), f.getValue());
		}
	}

	static byte[] zipOf(Map<String, byte[]> files) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (Map.Entry<String, byte[]> f : files.entrySet())
				put(zip, f.getKey(), f.getValue());
		}
		return out.toByteArray();
	}
}
