/*
 * Static helper toolkit for the rest of the app: it keeps the Android Context and the parsed user
 * PID data in static fields, and most methods read that context, so setContext must run before any
 * path, resource-copy, preference, dialog or display helper is used. The folder-path helpers build
 * on getAppPath, the app's external files directory, and append folder names taken from string
 * resources. The copy helpers each open an input and an output stream and hand both to streamCopy,
 * which runs the loop and closes them. Preference accessors go through Prefs.get(ctx) and commit
 * synchronously, and the signing helpers turn a Base64 PID into an HMAC-SHA1 key and return
 * lowercase hex.
 */
package it.galvenex.MondadoriEDU.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.data.UserPIDParserXML;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MondadoriHelpers {

	/**
	 * Read by every helper that touches resources, files, system services, dialogs or preferences;
	 * any of them throws NullPointerException while this is still unset.
	 */
	private static Context               ctx;
	/**
	 * Held in memory only; nothing here writes it to preferences, so it is null in a fresh process
	 * until setUserPidData is called again.
	 */
	private static UserPIDParserXML.UserPidData _userPidData;

	public static final String           TAG                       = "MEBOOK";

	public static final String           PLATFORM                  = "android";
	// Preference key
	public static final String           PREF_KEY_USERNAME                       = "username";
	/**
	 * These strings are the actual SharedPreferences key names, so renaming one leaves values
	 * already stored under the old name unreachable.
	 */
	public static final String           PREF_KEY_USERNAME_FOR_NOTES_DOWNLOAD   = "usernameForNotesDownload";
	public static final String           PREF_KEY_USERFRIENDLYNAME               = "userFriendlyName";
	public static final String           PREF_KEY_USERPIDBUY                     = "userPidBuy";
	public static final String           PREF_KEY_USERTYPE                       = "usertype";
	public static final String           PREF_KEY_USERID                         = "userid";
	public static final String           PREF_KEY_USERROLE                       = "userRole";
	public static final String           PREF_KEY_USEREMAIL                      = "userEmail";
	public static final String           PREF_KEY_USERISLOGGED                   = "userislogged";
	public static final String           PREF_KEY_USERSESSIONID                  = "usersessionid";

	// Parametri
	public static final String           PARAM_INSTALLATION_ID     = "instid";
	public static final String           PARAM_TIMESTAMP           = "t";
	public static final String           PARAM_IDISSUE             = "ss";
	public static final String           PARAM_USERID              = "srd";
	public static final String           PARAM_AUTH                = "th";
	public static final String           PARAM_ISSUE_VERSION       = "vrsn";
	public static final String           PARAM_CHAPTER             = "chptr";
	public static final String           PARAM_USERNAME            = "srnm";
	public static final String           PARAM_TYPE                = "typ";
	public static final String           PARAM_ISSUE_MODE          = "issuemode";
	
	// Status
	public static final int              ERROR_GENERIC             = 886;
	public static final int              ERROR_SD_FILE_NOT_PRESENT = 884;
	public static final int              ERROR_SD_UNAVAILABLE      = 883;
	public static final int              ERROR_SD_FULL             = 885;
	public static final int              NO_ERROR                  = 200;
	public static final int              NO_RESPONCE               = 100;
	
	// FileBuffer
	public static final int				 BUFFER_SIZE			   = 256 * 1024;

	/**
	 * Because the field is static, a later call replaces the context for every caller at once.
	 */
	public static void setContext(Context currCtx) {
		MondadoriHelpers.ctx = currCtx;
	}

	public static Context getContext() {
		return MondadoriHelpers.ctx;
	}

	public static String getString(int resId) {
		return MondadoriHelpers.ctx.getString(resId);
	}

	public static UserPIDParserXML.UserPidData getUserPidData() {
		return MondadoriHelpers._userPidData;
	}

	public static void setUserPidData(UserPIDParserXML.UserPidData userPidData) {
		MondadoriHelpers._userPidData = userPidData;
	}
	
	/**
	 * Returns an empty string rather than null when the package lookup fails, so callers can
	 * concatenate the result without a check.
	 */
	public static String getAppVersionName() {
		String versionName = "";
		
		try {
			versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(MondadoriHelpers.TAG, "Impossibile acquisire il numero della versione...");
		}
		
		return versionName;
	}

	/**
	 * getExternalFilesDir(null) returns null when shared storage is unavailable, and
	 * getAbsolutePath then throws; every folder-path helper below inherits this.
	 */
	public static String getAppPath() {
		return MondadoriHelpers.getContext().getExternalFilesDir(null).getAbsolutePath();
	}
	
	/**
	 * Moves the hidden folder named "." plus the app name from the storage root into the app's
	 * external files directory. renameTo reports failure only through its boolean, which is not
	 * checked, so the old folder can remain in place without any error.
	 */
	public static void renameOldSDFolder() {
        File oldSDAppPath=new File( Environment.getExternalStorageDirectory() + "/." +
              getString(R.string.app_name));
        if(oldSDAppPath.exists()){
                oldSDAppPath.renameTo(MondadoriHelpers.getContext().getExternalFilesDir(null));
        }
    }

	/**
	 * The main database lives in internal storage (getFilesDir), not under getAppPath like the
	 * other folders.
	 */
	public static String getMainDbPath() {
		System.out.println("DBPATHH"+ ctx.getFilesDir() + "/" + getString(R.string.AFLIPIT_MAIN_DB));
		return ctx.getFilesDir() + "/" + getString(R.string.AFLIPIT_MAIN_DB);
	}

	/**
	 * Each folder path is getAppPath plus a resource-defined name; none of these helpers create
	 * the folder, so createDirIfNotExistsAtPath is needed before writing into it.
	 */
	public static String getTempPath() {
		return MondadoriHelpers.getAppPath() + "/" + getString(R.string.AFLIPIT_TEMPFOLDER);
	}

	public static String getIssuesPath() {
		return MondadoriHelpers.getAppPath() + "/" + getString(R.string.AFLIPIT_ISSUES_FOLDER);
	}

	public static String getNewsStandPath() {
		return MondadoriHelpers.getAppPath() + "/" + getString(R.string.AFLIPIT_NEWSSTAND_FOLDER);
	}

	public static String getCampusPath() {
		return MondadoriHelpers.getAppPath() + "/" + getString(R.string.AFLIPIT_CAMPUS_FOLDER);
	}

	public static String getExtrasPath() {
		return MondadoriHelpers.getAppPath() + "/" + getString(R.string.AFLIPIT_NEWSSTAND_EXTRAS_FOLDER);
	}

	/**
	 * Relative subpath with no leading separator, unlike the absolute paths returned above.
	 */
	public static String getIssuesFluidFolderName() {
		return "fluid/index";
	}

	/**
	 * Creates the destination if it is missing, then opening the FileOutputStream truncates it. If
	 * opening the output fails, the already opened input is closed before rethrowing, because
	 * streamCopy, which normally closes both streams, is never reached.
	 */
	public static void copyFile(String sourceFilePath, String outFileName) throws IOException {

		File sourceFile = new File(sourceFilePath);
		File outFile = new File(outFileName);
		if (!outFile.exists())
			outFile.createNewFile();

		InputStream in = new BufferedInputStream(new FileInputStream(sourceFile));
		OutputStream out;
		try {
			out = new BufferedOutputStream(new FileOutputStream(outFile));
		} catch (IOException e) {
			in.close();
			throw e;
		}
		byte[] buff = new byte[BUFFER_SIZE];

		streamCopy(in, out, buff);
	}

	/**
	 * Copies the asset only when the destination is absent; an existing file of any size, even one
	 * left by an earlier interrupted copy, is left untouched.
	 */
	public static void copyResourcesIfNotExists(String sourceFilePath, String outFileName) throws IOException {

		File outFile = new File(outFileName);
		if (!outFile.exists()) {

			InputStream in = new BufferedInputStream(MondadoriHelpers.ctx.getResources().getAssets().open(sourceFilePath));
			OutputStream out = new BufferedOutputStream(new FileOutputStream(outFileName));
			byte[] buff = new byte[BUFFER_SIZE];

			streamCopy(in, out, buff);
		}
	}
	
	public static void copyResources(String sourceFilePath, String outFileName) throws IOException {
		copyResources(sourceFilePath, outFileName, new byte[BUFFER_SIZE]);
	}

	/**
	 * The caller-supplied buffer lets recursive copies such as copyFolderResourcesWithSubfolder
	 * reuse one 256 KB array instead of allocating one per file.
	 */
	public static void copyResources(String sourceFilePath, String outFileName, byte[] buffer) throws IOException {

		InputStream in = new BufferedInputStream(MondadoriHelpers.ctx.getResources().getAssets().open(sourceFilePath));
		OutputStream out = new BufferedOutputStream(new FileOutputStream(outFileName));
		
		streamCopy(in, out, buffer);
	}
	
	/**
	 * Copia file all'interno dello storage interno del dispositivo
	 * 
	 * @param sourceFilePath
	 * @param outFileName
	 * @throws IOException
	 */
	public static void copyResourceOnInternalStorage(String sourceFilePath, String outFileName) throws IOException {
		
		Log.i(TAG, "copyResourceOnInternalStorage");

		// sourceFilePath is a filesystem path, not an asset path. outFileName must be a bare file
		// name, because openFileOutput rejects path separators and writes into the app's private
		// files directory.
		InputStream in = new BufferedInputStream(new FileInputStream(sourceFilePath));
		OutputStream out = new BufferedOutputStream(MondadoriHelpers.ctx.openFileOutput(outFileName, Context.MODE_PRIVATE));
		byte[] buff = new byte[BUFFER_SIZE];

		streamCopy(in, out, buff);
	}

	/**
	 * Reads until read returns 0 or -1, writes each chunk, then flushes. This method takes
	 * ownership of both streams: the finally block flushes and closes them, and any exception
	 * raised while closing is swallowed so that the original IOException is the one that
	 * propagates.
	 */
	public static void streamCopy(InputStream in, OutputStream out, byte[] buffer) throws IOException {
		try {						
			int length;
			while ((length = in.read(buffer)) > 0)
				out.write(buffer, 0, length);
			out.flush();

		} catch (IOException e) {
			throw e;
		} finally {
			try {
				if (out != null) {
					out.flush();
					out.close();
				}
				if(out != null)
					in.close();
			} catch (Exception ex) {

			}
		}		
	}
	
	/**
	 * resID must name a file under res/raw; openRawResource throws Resources.NotFoundException
	 * otherwise.
	 */
	public static void copyRawResource(int resID, String outFileName) throws IOException {
		InputStream in = new BufferedInputStream(MondadoriHelpers.ctx.getResources().openRawResource(resID));
		OutputStream out = new BufferedOutputStream(new FileOutputStream(outFileName));
		
		byte[] buff = new byte[BUFFER_SIZE];


		streamCopy(in, out, buff);
	}

	/**
	 * Flat copy: each name listed under sourceFolder is opened as a file, so a subfolder in the
	 * list makes open throw. outFolder must already exist because it is not created here.
	 */
	public static void copyFolderResources(String sourceFolder, String outFolder) throws IOException {

		String fileList[] = MondadoriHelpers.ctx.getResources().getAssets().list(sourceFolder);

		if (fileList != null) {

			for (int i = 0; i < fileList.length; i++) {
				Log.v("Copy Assets:", sourceFolder + "/" + fileList[i]);

				InputStream in = new BufferedInputStream(MondadoriHelpers.ctx.getResources().getAssets().open(sourceFolder + "/" + fileList[i]));
				OutputStream out = new BufferedOutputStream(new FileOutputStream(outFolder + "/" + fileList[i]));

				byte[] buff = new byte[BUFFER_SIZE];

				streamCopy(in, out, buff);
			}
		}
	}
	
	/**
	 * Treats an asset path as a file when list() returns no children. Example: for "www" holding
	 * a.css and img/b.png, a.css is copied with copyResources, while img gets its own folder and a
	 * recursive call for b.png. IOExceptions are logged and not rethrown, so a failing entry ends
	 * only its own branch, the parent loop continues with its siblings, and the caller sees no
	 * exception.
	 */
	public static void copyFolderResourcesWithSubfolder(String sourceFolder, String outFolder, byte[] buffer) throws IOException {

		try {
		
		    String[] files = MondadoriHelpers.ctx.getResources().getAssets().list(sourceFolder);
		    if (files.length == 0) {
		        //If it's a file, it won't have any assets "inside" it.
		        copyResources(sourceFolder, outFolder, buffer);
		    } else {
		        // mkdir creates just one level, which is enough because the recursion creates each
		        // parent before its children.
		        new File(outFolder).mkdir();
		        for (int i = 0; i < files.length; i++) {
		            copyFolderResourcesWithSubfolder(sourceFolder + "/" + files[i], outFolder + "/" + files[i], buffer);
		        }
		    }
		} catch (IOException ex) {
		    Log.e(MondadoriHelpers.TAG, "I/O Exception", ex);
		}
		
	}

	/**
	 * At the top level the caller's flag decides file or folder; below it, a name with a dot
	 * extension counts as a file ("style.css") and one without as a folder ("css"). The dot is
	 * searched in the whole joined path, so a dot in any parent folder name also makes its
	 * children count as files, and a file with no extension is treated as a folder.
	 */
	public static void copyFileAndFolderFromAssets(Boolean isFolder, String src, File dest) throws IOException {

		if (!isFolder) {

			InputStream in = ctx.getAssets().open(src);
			OutputStream out = null;
			try {
				out = new FileOutputStream(dest);
				// Uses a 1 KB buffer instead of BUFFER_SIZE. The nested finally blocks close the
				// input even if closing the output throws.
				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
			} finally {
				try {
					if (out != null)
						out.close();
				} finally {
					in.close();
				}
			}
		} else {

			if (!dest.exists()) {
				dest.mkdir();
			}
			String[] files = MondadoriHelpers.ctx.getResources().getAssets().list(src);
			for (String file : files) {

				// new File(src, file) joins the names with "/", giving the relative asset path
				// that is used both for the extension test and for the recursive open or list.
				File srcFile = new File(src, file);
				File destFile = new File(dest, file);

				String ext = "";
				int dotIndex = srcFile.getPath().lastIndexOf(".");
				if (dotIndex != -1)
					ext = srcFile.getPath().substring(dotIndex);

				// src must be a relative asset path, whatever the working directory.
				copyFileAndFolderFromAssets((ext.length() == 0 ? true : false), srcFile.getPath(), destFile);

			}
		}

	}

	/**
	 * Writes into the app's private files directory and replaces any existing file. A write
	 * failure is only logged and the method returns normally, but an IOException from close still
	 * escapes.
	 */
	public static void writeToFile(String name, String toWrite) throws IOException {

		OutputStreamWriter outputStreamWriter = null;
		try {
			outputStreamWriter = new OutputStreamWriter(MondadoriHelpers.getContext().openFileOutput(name, Context.MODE_PRIVATE));
			outputStreamWriter.write(toWrite);
		} catch (IOException e) {
			Log.e(TAG, "File write failed " + name, e);
		} finally {
			if (outputStreamWriter != null)
				outputStreamWriter.close();
		}
	}

	/**
	 * Tries File.delete first, which fails for a non-empty directory, then falls back to launching
	 * "rm -r" as a separate process. exec does not wait for rm, so true after that branch means
	 * the command started, not that the path is gone. A path that does not exist also returns
	 * true.
	 */
	public static boolean deleteFiles(String path) {
		File file = new File(path);
		if (file.exists()) {

			if (file.delete()) {
				Log.d(TAG, "Deleted file: " + path);
				return true;
			} else {
				Runtime run = Runtime.getRuntime();
				try {
					run.exec(new String[] { "rm", "-r", path });
				} catch (IOException e) {
					Log.d("TEST", "Error deleting file: " + path);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Depth-first: plain files are deleted, subdirectories are recursed into, and then the emptied
	 * directory itself is removed. Failures on children are not reported except by making that
	 * last delete fail. A missing path, or a plain file (listFiles returns null), returns true
	 * without deleting anything.
	 */
	public static boolean deleteDirectory(String path) {
		File dir = new File(path);
		if (dir.exists()) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						deleteDirectory(files[i].getAbsolutePath());
					} else {
						files[i].delete();
					}
				}
				return (dir.delete());
			}
		}

		return true;
	}

	/**
	 * Reads the whole stream into memory as UTF-8 and closes the input stream even when reading
	 * fails. A null stream returns an empty string instead of throwing.
	 */
	public static String convertStreamToString(InputStream is) throws IOException {
		if (is != null) {
			Writer writer = new StringWriter();

			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				is.close();
			}
			return writer.toString();
		} else {
			return "";
		}
	}

	/**
	 * True only when an active network exists and reports itself both available and connected.
	 */
	public static boolean connectionIsAvailable() {

		ConnectivityManager cm = (ConnectivityManager) MondadoriHelpers.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		return ((cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()));
	}

	/**
	 * Built on the stored static context, then shown at once and returned so the caller can
	 * dismiss it.
	 */
	public static AlertDialog showAlertSyncDialog(String title, String mess) {

		return new AlertDialog.Builder(ctx).setTitle(title).setMessage(mess).show();
	}

	/**
	 * A new formatter on each call avoids sharing a SimpleDateFormat between threads. The pattern
	 * gives two-digit day, month and year and an unpadded 24-hour hour.
	 */
	@SuppressLint("SimpleDateFormat")
	public static DateFormat getDateformat() {
		return new SimpleDateFormat("dd-MM-yy H:mm:ss");
	}

	
	public static boolean keyExist(String keyPrefs) {
		SharedPreferences settings = Prefs.get(ctx);
		return settings.contains(keyPrefs);
	}
	
	/**
	 * Stored as a string set, so duplicates collapse and order is lost: ["a","b","a"] comes back
	 * from getPreferenceArrayString as two entries in no defined order.
	 */
	public static void setPreferenceArrayString(String key, ArrayList<String> array) {
		Set<String> set = new HashSet<String>(array);
		SharedPreferences settings = Prefs.get(ctx);
		SharedPreferences.Editor editor = settings.edit();
		editor.putStringSet(key, set);
		editor.commit();
	}

	/**
	 * A missing key yields an empty list.
	 */
	public static ArrayList<String> getPreferenceArrayString(String key) {
		SharedPreferences settings = Prefs.get(ctx);
		return new ArrayList<String>(settings.getStringSet(key, new HashSet<String>()));
	}
	
	/**
	 * commit writes synchronously on the calling thread and its boolean result is ignored. A null
	 * value throws NullPointerException when it is unboxed for putLong.
	 */
	public static void setPreferenceLong(String keyPrefs, Long value) {
		SharedPreferences settings = Prefs.get(ctx);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(keyPrefs, value);
		editor.commit();
	}
	
	/**
	 * A missing key returns 0, which cannot be told apart from a stored 0 without keyExist.
	 */
	public static Long getPreferenceLong(String keyPrefs) {
		SharedPreferences settings = Prefs.get(ctx);
		return settings.getLong(keyPrefs, 0);
	}

	public static void setPreferenceString(String keyPrefs, String value) {
		SharedPreferences settings = Prefs.get(ctx);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(keyPrefs, value);
		editor.commit();
	}

	/**
	 * A missing key returns an empty string.
	 */
	public static String getPreferenceString(String keyPrefs) {
		SharedPreferences settings = Prefs.get(ctx);
		return settings.getString(keyPrefs, "");
	}

	public static void setPreferenceInt(String keyPrefs, int value) {
		SharedPreferences settings = Prefs.get(ctx);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(keyPrefs, value);
		editor.commit();
	}

	/**
	 * A missing key returns -1, so a stored -1 cannot be told apart from absence without keyExist.
	 */
	public static int getPreferenceInt(String key) {
		SharedPreferences settings = Prefs.get(ctx);
		return settings.getInt(key, -1);
	}

	/**
	 * The existence check skips the commit when there is nothing to remove.
	 */
	public static void removePreference(String keyPrefs) {

		SharedPreferences settings = Prefs.get(ctx);
		SharedPreferences.Editor editor = settings.edit();
		if (MondadoriHelpers.keyExist(keyPrefs)) {
			editor.remove(keyPrefs);
			editor.commit();
		}
	}
	
	/**
	 * getBytes uses the platform default charset, while toStringfromBase64 decodes as UTF-8; on
	 * Android the default is UTF-8, so the pair round-trips. Base64.DEFAULT wraps output at 76
	 * characters and appends a trailing newline.
	 */
	public static String toBase64fromString(String str){		
		return Base64.encodeToString(str.getBytes(), Base64.DEFAULT);
	}

	/**
	 * Returns null only if the UTF8 charset lookup fails; malformed Base64 makes decode throw
	 * IllegalArgumentException instead.
	 */
	public static String toStringfromBase64(String str64){
		String decodedString = null;
		byte[] data = Base64.decode(str64, Base64.DEFAULT);
		try {
			decodedString = new String(data, "UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return decodedString;
	}
	
	/**
	 * Returns null if SHA-1 is unavailable. BigInteger with signum 1 reads the 20-byte digest as a
	 * positive number, and toString(16) prints it in lowercase hex without leading zeros, so the
	 * result can be shorter than 40 characters.
	 */
	public static String sha1Hash( String toHash )
	 {
	     String hash = null;
	     try
	     {
	         MessageDigest digest = MessageDigest.getInstance( "SHA-1" );
	         digest.update(toHash.getBytes());
	         hash = new BigInteger(1, digest.digest()).toString(16);
	     }
	     catch( NoSuchAlgorithmException e )
	     {
	         e.printStackTrace();
	     }
	     return hash;
	 }
	
	/**
	 * The PID is Base64-decoded and its raw bytes become the HMAC key. The 20-byte MAC comes back
	 * as 40 lowercase hex characters, including leading zeros. Invalid Base64 in pid throws
	 * IllegalArgumentException.
	 */
	public static String generate_HMAC_SHA1(String daFirmare, String pid) throws InvalidKeyException, NoSuchAlgorithmException {
		// Firma del PID
		byte[] keyDecoded = Base64.decode(pid, Base64.DEFAULT);
		byte[] encodedBytes = calcSHA1MAC(keyDecoded, daFirmare);
		// Converte ogni byte in due cifre ASCII hex
		String result = binary2ASCIIHex(encodedBytes);
		return result;
	}

	/**
	 * The signed bytes come from mess.getBytes(), so they depend on the platform default charset.
	 */
	private static byte[] calcSHA1MAC(byte[] byPIDKeyKy, String mess) throws NoSuchAlgorithmException, InvalidKeyException {
		SecretKeySpec signingKey = new SecretKeySpec(byPIDKeyKy, "DES");
		Mac hmacSHA1 = Mac.getInstance("HmacSHA1");
		hmacSHA1.init(signingKey);
		byte[] rawHmac = hmacSHA1.doFinal(mess.getBytes());
		return rawHmac;
	}

	/** This method takes a byte array and converts it to an ASCII hex string. */
	private static String binary2ASCIIHex(byte[] binary) {
		// Example: byte 0xA7 (-89 as a signed byte) gives (0xA7 & 0xFF) / 16 = 10, which is 'a',
		// and 0xA7 & 0x0F = 7, which is '7', so "a7". Masking with 0xFF first stops negative bytes
		// from producing a negative index.
		StringBuffer buf;
		// Ogni byte dev'essere rappresentato unicamente da due hex ASCII
		buf = new StringBuffer(binary.length * 2);
		int hn_i;
		int ln_i;
		String hex_num = "0123456789abcdef";
		for (int i = 0; i < binary.length; i++) {
			// determina il numero equivalente dei primi 4 bit...
			hn_i = ((binary[i] & 0xFF) / 16);
			// ...e del resto dei 4 bit
			ln_i = (binary[i] & 0x0F);
			buf.append(hex_num.charAt(hn_i));
			buf.append(hex_num.charAt(ln_i));
		}
		return buf.toString();
	}
	
	public static float convertDpToPixel(float dp) {
		Resources resources = ctx.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// DENSITY_DEFAULT (160 dpi) is the 1:1 baseline; at 480 dpi, 10 dp becomes 30 px. Dividing by
		// it as a float keeps the ratio from being truncated as an integer.
		float px = dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
		return px;
	}

	/**
	 * Inverse of convertDpToPixel: at 480 dpi, 30 px becomes 10 dp.
	 */
	public static float convertPixelsToDp(float px) {
		Resources resources = ctx.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dp = px / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
		return dp;
	}
	
	/**
	 * Same ratio as convertDpToPixel; the ratio is still computed in float before the
	 * multiplication widens it to double.
	 */
	public static double convertDpToPixelWithDouble(double dp) {
		Resources resources = ctx.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		double px = dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
		return px;
	}
	
	public static double convertPixelsToDpWithDouble(double px) {
		Resources resources = ctx.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		double dp = px / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
		return dp;
	}
		
	
	/*
	 * Check if a file exist in a path
	 */
	public static boolean fileExistAtPath(String filePath){
		// isFile is false both for a missing path and for a directory.
		File file = new File(filePath);
		return file.isFile();
		
	}
	
	/**
	 * False for a regular file at the path.
	 */
	public static boolean directoryExistAtPath(String dirPath){		
		File dir = new File(dirPath);
		return (dir.exists() && dir.isDirectory());
	}
	
	/**
	 * mkdirs also creates missing parents. The method returns true whenever the path already
	 * exists, even if it is a file rather than a directory.
	 */
	public static boolean createDirIfNotExistsAtPath(String path){
		boolean ret = true;

		File file = new File(path);
		if (!file.exists()) {
			if (!file.mkdirs()) {                   
				Log.e("TravellerLog :: ", "Problem creating Image folder");             
				ret=false;
			}           
		}
		return ret;
	}
	
	/**
	 * Reads the debuggable flag of the installed app at runtime.
	 */
	public static boolean appIsDebugMode(){
		return ((ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) !=0);  
	}
	
	public static String getTimestampMillis(){
		Long tsLong = System.currentTimeMillis();
		return tsLong.toString();
	}

	/**
	 * Estimates the physical diagonal: pixels divided by densityDpi gives inches per side.
	 * Example: 1200 x 1920 px at 240 dpi gives 5.0 x 8.0 in, a diagonal of sqrt(25 + 64) ≈ 9.4 in,
	 * which is above 7.0, so it counts as a tablet. densityDpi is a density bucket rather than the
	 * exact panel dpi, so the figure is approximate. Any exception yields false.
	 */
	public static boolean isTablet(Context context) {
		boolean tablet = false;
		try {
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			DisplayMetrics displayMetrics = new DisplayMetrics();
			display.getMetrics(displayMetrics);

			// Screen size in inches
			double width = (double) displayMetrics.widthPixels / displayMetrics.densityDpi;
			double height = (double) displayMetrics.heightPixels / displayMetrics.densityDpi;
			if (Math.sqrt(width * width + height * height) > 7.0)
				tablet = true;
		} catch (Exception e) {
		}
		return tablet;
	}
	
	public static String solveExtraPath(String source, String issueDirPath) {
		
		String returnStr = source;

		if (source.length() > 5 && source.startsWith("extra/")) {
			if (source.endsWith(".html") || source.endsWith(".htm"))
				returnStr = "file:///" + issueDirPath + "/" + source;
			else
				returnStr = issueDirPath + "/" + source;
		} else if (source.length() > 14 && source.startsWith("classic-issue:/")) {			
			if (source.endsWith(".html") || source.endsWith(".htm"))
				returnStr = "file:///" + issueDirPath + "/" + source.replaceAll("classic-issue://", "");
			else
				returnStr = issueDirPath + "/" + source.replaceAll("classic-issue://", "");
		}

		return returnStr;
	}
	
	/**
	 * new BigDecimal(double) keeps the exact binary value, so 2.675 (stored as 2.67499999...) with
	 * precision 2 and ROUND_HALF_UP gives 2.67, not 2.68.
	 */
	public static double round(double unrounded, int precision, int roundingMode){
	    BigDecimal bd = new BigDecimal(unrounded);
	    BigDecimal rounded = bd.setScale(precision, roundingMode);
	    return rounded.doubleValue();
	}
	
	public static void hideSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// The window's own token works whether or not some view currently has focus.
		inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}
	
	/**
	 * Posted to the view's queue, so the request runs on the UI thread after work already pending
	 * for that view.
	 */
	public static void showSoftKeyboard(View view) {
		Runnable mShowImeRunnable = new Runnable() {
		    public void run()
		    {
		        InputMethodManager imm = (InputMethodManager) MondadoriHelpers.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		        
		        
		        if(imm != null)
		        {
		            imm.showSoftInput(view, 0);
		        }
		    }
		};
		view.post(mShowImeRunnable);
	}
	
	/**
	 * Takes the smaller of the two rounded ratios. Example: a 4000 x 3000 image with a 400 x 400
	 * request gives a width ratio of 10 and a height ratio of round(7.5) = 8, so 8, which decodes
	 * to 500 x 375. BitmapFactory rounds a value that is not a power of two down to one.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

		// Image dimension
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			// Take the smallest ratio
			final int heightRatio = Math.round((float) height / reqHeight);
			final int widthRatio = Math.round((float) width / reqWidth);

			// Scale with the ratio
			if (heightRatio < widthRatio)
				inSampleSize = heightRatio;
			else
				inSampleSize = widthRatio;
		}
		return inSampleSize;
	}
	
	/**
	 * Two-pass decode: the first pass, with inJustDecodeBounds set, only fills outWidth and
	 * outHeight and returns null; the second pass decodes at the reduced sample size. Only
	 * file-path Uris work, because uri.getPath() is handed to decodeFile, and the result is null
	 * if the file cannot be decoded.
	 */
	public static Bitmap decodeSampledBitmap(Uri uri, int reqWidth, int reqHeight) {

		// Get dimensions without loading bitmap
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(uri.getPath(), options);

		// Calculate scale factor
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap scaled
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(uri.getPath(), options);
	}

	/**
	 * Only MEDIA_MOUNTED counts; MEDIA_MOUNTED_READ_ONLY returns false.
	 */
	public static boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Both factors are cast to long before multiplying, so the block count times the block size
	 * cannot overflow int on large volumes. The check measures the shared storage root, not
	 * getAppPath.
	 */
	public static boolean isExternalStorageMemoryAvailable(int fileWriteLength) {
		
		boolean ret = true;
		StatFs stat = new StatFs( Environment.getExternalStorageDirectory().getPath());
		long bytesAvailable = (long)stat.getAvailableBlocks() *(long)stat.getBlockSize();
		if (bytesAvailable < fileWriteLength) 
			ret = false ;
		
		return ret;
	}
	
	/**
	 * buttonCount is the number of buttons, 0 to 3. labelButtons and listener need at least
	 * that many entries, and each listener must be a DialogInterface.OnClickListener. Any other
	 * count returns null. With show false the dialog is only created, not displayed.
	 */
	public static AlertDialog showAlertDialog(Activity act, String title, String msg, int buttonCount, String[] labelButtons, Object[] listener, boolean show) {
		
		AlertDialog dialog = null;
				
		switch (buttonCount) {
		
		case 0:
			if(show)
				dialog = new CustomAlertDialogBuilder(MondadoriHelpers.getContext()).setTitle(title).setMessage(msg).show();
			else
				dialog = new CustomAlertDialogBuilder(MondadoriHelpers.getContext()).setTitle(title).setMessage(msg).create();
			break;
		// Button slots fill in a fixed order: index 0 is the positive button, 1 the negative and 2
		// the neutral.
		case 1:
			if(show)
				dialog = new CustomAlertDialogBuilder(MondadoriHelpers.getContext()).setTitle(title).setMessage(msg).setPositiveButton(labelButtons[0], (DialogInterface.OnClickListener) listener[0]).show();
			else
				dialog = new CustomAlertDialogBuilder(MondadoriHelpers.getContext()).setTitle(title).setMessage(msg).setPositiveButton(labelButtons[0], (DialogInterface.OnClickListener) listener[0]).create();
			break;
		case 2:
			if(show)
				dialog = new CustomAlertDialogBuilder(MondadoriHelpers.getContext()).setTitle(title).setMessage(msg).setPositiveButton(labelButtons[0], (DialogInterface.OnClickListener) listener[0]).setNegativeButton(labelButtons[1], (DialogInterface.OnClickListener) listener[1]).show();
			else
				dialog = new CustomAlertDialogBuilder(MondadoriHelpers.getContext()).setTitle(title).setMessage(msg).setPositiveButton(labelButtons[0], (DialogInterface.OnClickListener) listener[0]).setNegativeButton(labelButtons[1], (DialogInterface.OnClickListener) listener[1]).create();
			break;
		case 3:
			if(show)
				dialog = new CustomAlertDialogBuilder(MondadoriHelpers.getContext()).setTitle(title).setMessage(msg).setPositiveButton(labelButtons[0], (DialogInterface.OnClickListener) listener[0]).setNegativeButton(labelButtons[1], (DialogInterface.OnClickListener) listener[1]).setNeutralButton(labelButtons[2], (DialogInterface.OnClickListener) listener[2]).show();
			else
				dialog = new CustomAlertDialogBuilder(MondadoriHelpers.getContext()).setTitle(title).setMessage(msg).setPositiveButton(labelButtons[0], (DialogInterface.OnClickListener) listener[0]).setNegativeButton(labelButtons[1], (DialogInterface.OnClickListener) listener[1]).setNeutralButton(labelButtons[2], (DialogInterface.OnClickListener) listener[2]).create();
			break;
		}

		return dialog;
	}

	/**
	 * Tries the sampled decode up to three times and stops at the first non-null bitmap. copy with
	 * mutable set to true gives an ARGB_8888 bitmap the Canvas can draw on. The border uses width
	 * - 1 and height - 1 so the stroke stays within the last pixel row and column.
	 */
	public static Bitmap createThumbImage(Uri imageURI, int thumbSampleWidthPx, int thumbSampleHeightPx, Paint borderPaint) {
		Bitmap thumbImgTmp = null;
		int numberTryToLoadImage = 0;
		while (numberTryToLoadImage < 3 && thumbImgTmp == null) {
				
			thumbImgTmp = MondadoriHelpers.decodeSampledBitmap(imageURI, thumbSampleWidthPx, thumbSampleHeightPx);
			numberTryToLoadImage ++;
		} 

		Bitmap thumbImg = thumbImgTmp.copy(Bitmap.Config.ARGB_8888, true);
		Canvas c = new Canvas(thumbImg);
		c.drawBitmap(thumbImg, 0, 0, null);
		c.drawRect(0, 0, thumbImg.getWidth() - 1, thumbImg.getHeight() - 1, borderPaint);

		return thumbImg;
	}
	
	/**
	 * Uri.encode("#") yields "%23", so "page.html#p5" becomes "page.html%23p5". Every "#" is
	 * replaced, not just the first.
	 */
	public static String encodeAnchor(String str) {
		
		if(str.contains("#")) {
			
			String encodedAnchor = Uri.encode("#");
			str = str.replace("#", encodedAnchor);
		}

		return str;
	}

}
