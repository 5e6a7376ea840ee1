package stubserver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Server replacement (stubs/): the sign-in stand-in. Users come from stubs/content/users.json;
 * a login with the right password opens a new session for that user (replacing any earlier one),
 * a logout closes it. The app sends the session back as {th} with the user id as {srd}.
 */
public final class Users {

	public static final class User {
		public final String id, username, password, role /*"docente"|"studente"*/, email, friendlyName;
		public final List<String> classes;

		User(String id, String username, String password, String role, String email, String friendlyName, List<String> classes) {
			this.id = id;
			this.username = username;
			this.password = password;
			this.role = role;
			this.email = email;
			this.friendlyName = friendlyName;
			this.classes = classes == null ? Collections.<String>emptyList() : classes;
		}
	}

	private static List<User> users = new ArrayList<User>();
	private static final Map<String, String> sessionOfUser = new HashMap<String, String>();
	private static final SecureRandom random = new SecureRandom();

	static synchronized void load(File usersJson) throws IOException {
		String json = new String(Files.readAllBytes(usersJson.toPath()), StandardCharsets.UTF_8);
		users = new Gson().fromJson(json, new TypeToken<List<User>>() { }.getType());
		sessionOfUser.clear();
	}

	public static synchronized User byId(String id) {
		for (User u : users)
			if (u.id.equals(id))
				return u;
		return null;
	}

	/** The user whose current session this is, else null. */
	public static synchronized User bySession(String sessionId) {
		if (sessionId == null || sessionId.isEmpty())
			return null;
		for (Map.Entry<String, String> e : sessionOfUser.entrySet())
			if (e.getValue().equals(sessionId))
				return byId(e.getKey());
		return null;
	}

	public static synchronized List<User> all() {
		return new ArrayList<User>(users);
	}

	/** The user of a request carrying srd (user id) and th (session), or null. */
	static User identify(String srd, String th) {
		User u = bySession(th);
		return u != null && u.id.equals(srd) ? u : null;
	}

	/** Opens a new session for the user with these credentials; null when they do not match. */
	static synchronized String login(User user, String password) {
		if (user == null || !user.password.equals(password))
			return null;
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder session = new StringBuilder();
		for (byte b : bytes)
			session.append(String.format("%02x", b));
		sessionOfUser.put(user.id, session.toString());
		return session.toString();
	}

	static synchronized User byUsername(String username) {
		for (User u : users)
			if (u.username.equalsIgnoreCase(username))
				return u;
		return null;
	}

	static synchronized boolean logout(User user) {
		return user != null && sessionOfUser.remove(user.id) != null;
	}
}
