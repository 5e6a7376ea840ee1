/*
 * Checks how UrlHelpers.getUrl fills a URL template. Tags passed by the caller are inserted
 * unchanged, the user id and session come from stored preferences, and unknown placeholders become
 * empty. A second test builds a dictionary URL, calls the stub server with it, and shows that the
 * server refuses the same auth once the session value is swapped.
 */
package it.galvenex.MondadoriEDU.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UrlHelpersTest {

	@Test
	public void callerTagsGoInVerbatimIdentityComesFromPrefsAndOtherTagsAreBlanked() {
		// The context must be set before the preference writes below.
		MondadoriHelpers.setContext(RuntimeEnvironment.getApplication());
		MondadoriHelpers.setPreferenceString("userid", "102");
		MondadoriHelpers.setPreferenceString("usersessionid", "s3ss");
		HashMap<String, String> tags = new HashMap<String, String>();
		tags.put("{iss}", "Zm9v+/=");

		// Worked case: {iss} becomes "Zm9v+/=" with no URL encoding, {srd} becomes userid 102,
		// {th} becomes session s3ss, and {isbnfilter}, which has no value, becomes "".
		assertEquals("http://h/x?ss=Zm9v+/=&srd=102&th=s3ss&isbn=",
				UrlHelpers.getUrl("http://h/x?ss={iss}&srd={srd}&th={th}&isbn={isbnfilter}", tags));
		MondadoriHelpers.setPreferenceString("usersessionid", "");
		// A null tags map is accepted, and an empty stored session turns {th} into an empty value.
		assertEquals("http://h/x?srd=102&th=", UrlHelpers.getUrl("http://h/x?srd={srd}&th={th}", null));
	}

	@Test
	public void theServerAcceptsTheDictionaryAuthOnlyForTheIdentityItWasMadeFor() throws Exception {
		StubServer.start();
		MondadoriHelpers.setContext(RuntimeEnvironment.getApplication());
		MondadoriHelpers.setPreferenceString("userid", "102");
		MondadoriHelpers.setPreferenceString("usersessionid", "s3ss");
		HashMap<String, String> tags = new HashMap<String, String>();
		tags.put("{word}", "forza");
		tags.put("{lang}", "");
		// The test supplies no value for {vdmth}, so getUrl derives that auth value itself from
		// the stored identity.
		String url = UrlHelpers.getUrl("http://localhost:" + StubServer.PORT + "/dictionary/1?word={word}&lang={lang}&srd={srd}&th={th}&auth={vdmth}", tags);

		assertTrue(DownloadUploadHelper.callUrl(url).contains("Causa capace di modificare"));
		try {
			// Only the session in the query changes while the auth stays the same. The server
			// answers 403, which callUrl reports as an HttpCallException carrying errorCode.
			DownloadUploadHelper.callUrl(url.replace("th=s3ss", "th=other"));
			fail("a forged identity was accepted");
		} catch (DownloadUploadHelper.HttpCallException e) {
			assertEquals(403, e.errorCode);
		}
	}
}
