package it.galvenex.MondadoriEDU.core;

import it.galvenex.MondadoriEDU.R;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the server URLs from the templates of res/values/urls.xml. Each {tag} is replaced by the
 * value the caller puts under that key (verbatim: callers encode what needs encoding). Tags no
 * caller fills come from the app's state: {srd} the user id, {th} the session id (blank when
 * logged out), {vdmth} the HMAC-SHA1 of srd + th keyed with EXTRACONTENT_SECRET_KEY. Any other
 * tag is blanked.
 */
public class UrlHelpers {

	private static final Pattern TAG = Pattern.compile("\\{[A-Za-z0-9_]+\\}");

	public static String getUrl(int templateResId, Map<String, String> tags) {
		return getUrl(MondadoriHelpers.getString(templateResId), tags);
	}

	public static String getUrl(String template, Map<String, String> tags) {
		String userId = MondadoriHelpers.getPreferenceString(MondadoriHelpers.PREF_KEY_USERID);
		String session = MondadoriHelpers.getPreferenceString(MondadoriHelpers.PREF_KEY_USERSESSIONID);
		Matcher m = TAG.matcher(template);
		StringBuffer url = new StringBuffer();
		while (m.find()) {
			String tag = m.group();
			String value = "";
			if (tags != null && tags.get(tag) != null)
				value = tags.get(tag);
			else if (tag.equals("{srd}"))
				value = userId;
			else if (tag.equals("{th}"))
				value = session;
			else if (tag.equals("{vdmth}"))
				value = authToken(userId + session);
			m.appendReplacement(url, Matcher.quoteReplacement(value));
		}
		m.appendTail(url);
		return url.toString();
	}

	private static String authToken(String message) {
		try {
			return MondadoriHelpers.generate_HMAC_SHA1(message, MondadoriHelpers.getString(R.string.EXTRACONTENT_SECRET_KEY));
		} catch (Exception e) {
			return "";
		}
	}
}
