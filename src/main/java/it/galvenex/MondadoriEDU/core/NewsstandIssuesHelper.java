package it.galvenex.MondadoriEDU.core;

import android.accounts.NetworkErrorException;
import android.util.Log;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.data.UserPIDParserXML;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.HashMap;

public class NewsstandIssuesHelper {
	public static final String PREF_KEY_XML_POLICIES_MOVED = "xmlPoliciesMoved";

	/***
	 * The time (in ms) after which we refresh the user policy information from
	 * remote server instead of using the latest policy XML file stored in
	 * app's private data folder.
	 * Currently set to 6 hours
	 */
	public static final int POLICY_DATA_EXPIRATION_TIME = 6 * 60 * 60 * 1000;

	/***
	 * Value in milliseconds.
	 * Timeout used for the user products call.
	 */
	public static final int PRODUCTS_CALL_TIMEOUT = 5000;


	/**
	 * Returns either the parsed UserPidData or the Exception that stopped it, so callers must
	 * check the type. The finally block always sends SIGNAL_NEWSSTAND_PID_UPDATED, on success and
	 * on failure alike.
	 */
	public static Object updateUserPID() {
		try {
			UserPIDParserXML parser = new UserPIDParserXML();

			UserPIDParserXML.UserPidData userPidData;
			try {
				// Try to download from network
				if (!MondadoriHelpers.connectionIsAvailable())
					throw new NetworkErrorException("Connessione non disponibile");

				// A successful download is written to userPidData.xml before it is parsed, so the
				// local copy always holds the last server answer.
				userPidData = parser._parseXml(getRemoteUserProductsXml());

			} catch (DownloadUploadHelper.HttpCallException callex) {
				// Server answered with an error code
				Log.e("MEBOOK",
						"Received error code " + callex.errorCode + " from server.");
				// When the server replies with an error code, the cached copy from the last
				// successful download is used. If that file is missing, the IOException reaches
				// the outer catch.
				userPidData = parser._parseXml(readLocalUserProductsXml());
			} catch (Exception ex) {
				// Any other local exception. If no network connection is aailable or Timeout exception
				// or any other exception, try to use local data if exist, otherwise throw an exception.
				userPidData = parser._parseXml(readLocalUserProductsXml());
			}

			// Only a result whose esito is "ok" is stored globally. Any other result is still
			// returned to the caller.
			if (userPidData.esito.equalsIgnoreCase("ok")) {
				MondadoriHelpers.setUserPidData(userPidData);
			}
			return userPidData;

		} catch (Exception ex) {
			Log.e("MEBOOK", "Errore nella retrieve dei dati utente", ex);
			return ex;
		} finally {
			//force signal to trigger
			SignalCenter.getInstance().sendSignal(null,
					new Signal(R.string.SIGNAL_NEWSSTAND_PID_UPDATED,null));
		}
	}

	/**
	 * Reads the whole private file into one string. Any failure, including a missing file, is
	 * rethrown as an IOException.
	 */
	public static String readLocalUserProductsXml() throws IOException {
		Log.i("MEBOOK", "Reading local userPidData.xml");
		try (BufferedInputStream inputStream = new BufferedInputStream(
					MondadoriHelpers.getContext().openFileInput("userPidData.xml"))) {
			StringBuffer sbuf = new StringBuffer();
			byte[] buf = new byte[128 * 1024];
			int n;
			while (-1 != (n = inputStream.read(buf, 0, buf.length))) {
				sbuf.append(new String(buf, 0, n));
			}
			return sbuf.toString();
		} catch (Exception ex) {
			throw new IOException(ex);
		}
	}

	public static String getRemoteUserProductsXml() throws IOException {
		String productsXml = callUserProductsService(null, false);
		MondadoriHelpers.writeToFile("userPidData.xml", productsXml);
		return productsXml;
	}

	/***
	 * Calls the remote user products service, optionally filtered by ISBN.
	 * @throws IOException
	 */
	public static String callUserProductsService(String idIssueFilter, boolean getPolicy)
			throws IOException {
		HashMap<String, String> params = new HashMap<>();
		// The ISBN filter is added only when getPolicy is true. With false, idIssueFilter is
		// ignored.
		if (getPolicy) {
			params.put("{isbnfilter}", idIssueFilter);
		}

		//should print url in log
		SignalCenter.getInstance().sendSignal(null,
				new Signal(R.string.SIGNAL_NEWSSTAND_POPULATE_LOG_USER_PRODUCT_LIST,
						"URL LISTA PRODOTTI CHIAMATO: "
								+ UrlHelpers.getUrl(R.string.NEWSSTAND_URL_RETRIVEAQUISTI, params)
								+ "\n\n", null));
		// The same URL is built a second time for the call itself. The call gives up after
		// PRODUCTS_CALL_TIMEOUT (5000 ms).
		String resultXmlString =
				DownloadUploadHelper.callUrl(UrlHelpers.getUrl(R.string.NEWSSTAND_URL_RETRIVEAQUISTI, params),
						PRODUCTS_CALL_TIMEOUT, false);

		return resultXmlString;
	}
}
