package it.galvenex.MondadoriEDU.core;

import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HeaderElement;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeaderValueParser;

/**
 * Utility to operate on network connections: download, upload and call
 * to urls
 *
 */
public class DownloadUploadHelper {
	
	public static final int ERROR_CONNECTION_NOT_AVAILABLE = 886;
	public static final int ERROR_HTTP_CALL = 887;
	
	/**
	 * errorCode holds the HTTP status code when thrown in this class.
	 */
	public static class HttpCallException extends IOException {
		private static final long serialVersionUID = 1L;
		public int errorCode;
		public String responseBody;
		
		public HttpCallException(int errorCode) {
			this.errorCode = errorCode;
		}
	}
	
	public static class MemoryAccessException extends IOException {
		private static final long serialVersionUID = 1L;
		public int errorCode;
		
		public MemoryAccessException(int errorCode) {
			this.errorCode = errorCode;
		}
	}

	public static class UserPidFailureException extends IOException {
		private static final long serialVersionUID = 1L;
		public String errorMessage;
		
		public UserPidFailureException(String msg) {
			this.errorMessage = msg;
		}
	}
	
	/**
	 * 128 KiB, that is 131072 bytes, allocated anew on every call.
	 */
	public static final int CONNECTION_BUFFER_SIZE = 128*1024;

	/**
	 * Perform a download from the given downloadUrl, using the default timeout and failing if
	 * the file size is less than 1.
	 * 
	 * @param downloadUrl: url to call
	 * @return the contents of the body of the call
	 * @throws IOException
	 */
	public static String callUrl(String downloadUrl) throws IOException {
		// Read timeout of 3000 ms; no connect timeout is set.
		return callUrl(downloadUrl, 3000, true);
	}
	
	/**
	 * Perform a download from the given downloadUrl, using the provided timeout and failing if
	 * the file size is less than 1.
	 * 
	 * @param downloadUrl: url to call
	 * @return the contents of the response body of the call
	 * @throws IOException
	 */
	public static String callUrl(String downloadUrl, int readTimeoutLength) throws IOException {
		return callUrl(downloadUrl, readTimeoutLength, true);
	}

	/**
	 * Perform a download from the given url, using the provided read timeout
	 * and using the given boolean to check if the content
	 * lenght value must be taken into account.
	 * 
	 * @param downloadUrl: url to call
	 * @return the contents of the response body of the call
	 * @throws IOException
	 */
	public static String callUrl(String downloadUrl, int readTimeoutLength,
			boolean checkContentLenght) throws IOException {
		// TODO: use static class IOUtils to close
		HttpURLConnection c = null;
		InputStream in = null;
		ByteArrayOutputStream out = null;
		try {
			Log.d("MEBOOK", "Calling url: " + downloadUrl);
			URL url = new URL(downloadUrl);
			c = (HttpURLConnection) url.openConnection();
			c.setInstanceFollowRedirects(true);
			c.setRequestMethod("GET");
			c.setDoInput(true);
			c.setDoOutput(false);
			c.setReadTimeout(readTimeoutLength);
			// Disable keep-alive on API level 14 and above
			if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
		        // SDK_INT above 13 means API level 14 and later.
		        c.setRequestProperty("Connection", "close");
		    }
			c.connect();
			int lenghtOfFile = c.getContentLength();
			Log.d("MEBOOK", "Lenght of file: " + lenghtOfFile + ", response code : " + c.getResponseCode());
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new HttpCallException(c.getResponseCode());
			
			// A missing length (-1), as with chunked responses, fails here too unless
			// checkContentLenght is false.
			if (checkContentLenght && lenghtOfFile < 1)
				throw new IOException();
			
			in = new BufferedInputStream(c.getInputStream());
			out = new ByteArrayOutputStream();
			
			byte[] buffer = new byte[CONNECTION_BUFFER_SIZE];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			
			// The body is always decoded as UTF-8, whatever charset the server declares.
			return out.toString("UTF-8");
		} catch (final IOException ex) {
			if (ex instanceof HttpCallException)
				Log.e("MEBOOK", 
						"Received error code " +  ((HttpCallException) ex).errorCode + " from server.");
			else
				Log.e("MEBOOK", ex.getMessage(), ex);
			throw ex;
		} finally {
			// Any exception while closing, including streams that were never opened, is ignored so
			// it never replaces the returned value or the exception already thrown.
			try { out.flush(); out.close(); in.close(); } catch (Exception ex2) {}
			if (c != null)
				c.disconnect();
		}
	}

	/**
	 * Perform a POST call to the given downloadUrl sending the given parameters,
	 * using the readTimeoutLenght period and using the given boolean to check if the content
	 * lenght value must be taken into account.
	 * 
	 * @param downloadUrl: url to call
	 * @param parametersList: the parameters sent in the request body
	 * @return the contents of the response body of the call
	 * @throws IOException
	 */
	public static String callPostUrlWithParam(String downloadUrl,
			List<NameValuePair> parametersList, int readTimeoutLength,
			boolean checkContentLenght) throws IOException {
		// TODO: use static class IOUtils to close
		HttpURLConnection c = null;
		InputStream in = null;
		ByteArrayOutputStream out = null;
		try {
			Log.d("MEBOOK", "Calling url: " + downloadUrl);
			URL url = new URL(downloadUrl);
			c = (HttpURLConnection) url.openConnection();
			c.setInstanceFollowRedirects(true);
			c.setRequestMethod("POST");
			c.setDoInput(true);
			c.setDoOutput(true);
			c.setReadTimeout(readTimeoutLength);
			// Disable keep-alive on API level 14 and above
			if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
		        c.setRequestProperty("Connection", "close");
		    }
			
			OutputStream os = c.getOutputStream();
		    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
		            os, "UTF-8"));
		    // Parameters are sent form-encoded as name=value pairs joined by "&".
		    writer.write(getPostParameters(parametersList));

		    writer.flush();
		    writer.close();
		    os.close();
			
			
			c.connect();
			int lenghtOfFile = c.getContentLength();
			Log.d("MEBOOK", "Lenght of file: " + lenghtOfFile + ", response code : " + c.getResponseCode());
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK){
					String errorBody = null;
					try{
						in = new BufferedInputStream(c.getErrorStream());
						out = new ByteArrayOutputStream();
						
						byte[] buffer = new byte[CONNECTION_BUFFER_SIZE];
						int count;
						while ((count = in.read(buffer)) != -1) {
							out.write(buffer, 0, count);
						}
						
						errorBody = out.toString("UTF-8");
					}catch(Exception e){
						
					}
					HttpCallException hce = new HttpCallException(c.getResponseCode());
					hce.responseBody = errorBody;
					throw hce;
			}
			
			if (checkContentLenght && lenghtOfFile < 1)
				throw new IOException();
			
			in = new BufferedInputStream(c.getInputStream());
			out = new ByteArrayOutputStream();
			
			byte[] buffer = new byte[CONNECTION_BUFFER_SIZE];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			
			String ret = out.toString("UTF-8");
			// The whole response body is logged at verbose level.
			Log.v("MEBOOK", "response: " + ret);
			return ret;
		} catch (final IOException ex) {
			if (ex instanceof HttpCallException)
				Log.e("MEBOOK", 
						"Received error code " +  ((HttpCallException) ex).errorCode + " from server.");
			else
				Log.e("MEBOOK", ex.getMessage(), ex);
			throw ex;
		} finally {
			try { out.flush(); out.close(); in.close(); } catch (Exception ex2) {
				System.out.println(ex2);
			}
		}
	}

	/**
 	 * Downloads a remote file checking for its dimension and using the
	 * provided read timeout.
	 * 
	 * @param downloadUrl: the remote file's url
	 * @param downloadedFilePath: the local absolute path where to save the downloaded file
	 * @param readTimeoutLength: the timeout length
	 * @param fileDownloadListener: if provided, it gets notified of the connection events
	 * @return the name of the downloaded file
	 * @throws IOException
	 */
	public static String downloadFile(String downloadUrl, String downloadedFilePath,
			int readTimeoutLength, FileDownloadListener fileDownloadListener) throws IOException {
		HttpURLConnection c = null;
		String fileName = null;
		InputStream in = null;
		OutputStream out = null;
		boolean targetIsFile = false;
		try {
			// A trailing "/" means downloadedFilePath is a folder and the remote file name is
			// appended to it; otherwise the path is used as the full file name.
			targetIsFile = !downloadedFilePath.endsWith("/");
			if (targetIsFile)
				new File(downloadedFilePath).getParentFile().mkdirs();
			else 
				new File(downloadedFilePath).mkdirs();
			Log.d("MEBOOK", "Calling url: " + downloadUrl);
			URL url = new URL(downloadUrl);
			c = (HttpURLConnection) url.openConnection();
			c.setInstanceFollowRedirects(true);
			c.setRequestMethod("GET");
			c.setDoInput(true);
			c.setDoOutput(false);
			c.setReadTimeout(readTimeoutLength);
			// Disable keep-alive on API level 14 and above
			if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
		        c.setRequestProperty("Connection", "close");
		    }
			c.connect();
			int lenghtOfFile = c.getContentLength();
			// This check runs before the response code is tested; getContentLength gives -1 when
			// the length is unknown.
			if (!MondadoriHelpers.isExternalStorageMemoryAvailable(lenghtOfFile)) {
				// 885 marks a full memory, as the inline comment states.
				throw new MemoryAccessException(MondadoriHelpers.ERROR_SD_FULL); //MemoryIsFull Exception
			}
			Log.d("MEBOOK", "Lenght of file: " + lenghtOfFile + ", response code : " + c.getResponseCode());
			
			if (fileDownloadListener != null)
				fileDownloadListener.onConnectionEstabilished(c);
			
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new HttpCallException(c.getResponseCode());
			
			if (lenghtOfFile < 1)
				throw new IOException();
			
			in = new BufferedInputStream(c.getInputStream());;
			String remoteFileName = getFilenameFromRemoteFileName(c.getHeaderField("Content-Disposition"), downloadUrl);
			if (targetIsFile)
				fileName = downloadedFilePath;
			else {
				String targetPath = downloadedFilePath + "/" + remoteFileName;
				// Canonical paths resolve ".." and symbolic links, so a remote name such as "../x"
				// cannot place the file outside the target folder.
				if (!isInsideFolder(downloadedFilePath, targetPath))
					throw new IOException("Invalid remote file name: " + remoteFileName);
				fileName = targetPath;
			}

			out = new BufferedOutputStream(new FileOutputStream(fileName));
			
			byte buffer[] = new byte[CONNECTION_BUFFER_SIZE];
			int count;
			
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				if (fileDownloadListener != null) {
					// Each update carries only the bytes of this chunk, so the listener must add
					// them up for a total.
					fileDownloadListener.onProgressUpdate(count);
					if (fileDownloadListener.isDownloadCancelled()) {
						Log.d("MEBOOK", "Download aborted.");
						MondadoriHelpers.deleteFiles(fileName);
						// Cancellation deletes the partial file and leaves the loop, so the method
						// returns normally; callers learn of it only through isDownloadCancelled.
						break;
					}
				}
			}
			
			out.flush();
			
			// The remote name is returned even when the target was a full file path, and also
			// after a cancelled download whose file was deleted.
			return getFilenameFromRemoteFileName(
					c.getHeaderField("Content-Disposition"), downloadUrl);
		} catch (final IOException ex) {
			if (ex instanceof HttpCallException)
				Log.e("MEBOOK",
						"Received error code "
								+ ((HttpCallException) ex).errorCode
								+ " from server.");
			else
				Log.e("MEBOOK", ex.getMessage(), ex);
			// fileName is set only once the local path is resolved, so earlier failures leave
			// nothing to delete.
			if (fileName != null)
				MondadoriHelpers.deleteFiles(fileName);
			throw ex;
		} finally {
			try {
				if (out != null) {
					out.flush(); out.close();
				}
				in.close();
			} catch (Exception ex2) {
			}
		}
	}
	
    static final String delimiter = "--";
    static final String boundary =  "*****";
    static final String lineEnd = "\r\n";
 
    /**
     * 
     * Upload di un file al server adottando
     * il protocollo delle Multi Part HTTP POST, insieme a un campo di form.
     * 
     * @param urlStr url remota di upload
     * @param redirectUrlParam nome del campo di form
     * @param permissionParam valore del campo di form
     * @param fileParamName nome del campo del file
     * @param filePath path file da uploadare
     * @param fileName nome file da uploadare
     * @return il corpo della risposta del server
     * @throws IOException in caso di Exceptions di vario tipo globale
     */
    public static String uploadMultipartFile(String urlStr, String redirectUrlParam, 
    		String permissionParam, String fileParamName, String filePath, String fileName) throws IOException {
        DataOutputStream outputStream = null;
        InputStream responseIn= null;
        String responseRead = null;
        
        HttpURLConnection conn = null;
        try {
        	URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();

			// Disable keep-alive on API level 14 and above
			if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
		        conn.setRequestProperty("Connection", "close");
		    }

            //Imposto i relativi parametri della connessione
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            // Every part delimiter is "--" followed by this value, so it must match the one used
            // in addMultipartFormPart and addMultipartFilePart.
            conn.setRequestProperty("Content-Type","multipart/form-data;boundary="+boundary);
 
            conn.connect();

            outputStream = new DataOutputStream( conn.getOutputStream() );

            addMultipartFormPart(outputStream, redirectUrlParam, permissionParam);
            addMultipartFilePart(outputStream, fileParamName, fileName, filePath);
            
            // The closing delimiter carries a trailing "--" and must come after every part.
            outputStream.writeBytes(delimiter + boundary
                    + delimiter + lineEnd);

            outputStream.flush();
 
            int respCode = conn.getResponseCode();
            Log.i("MEBOOK", "File Uploaded, Response: " + respCode);
 
            if (respCode != HttpURLConnection.HTTP_OK) {
				throw new HttpCallException(respCode);
            }
 
            responseIn = conn.getInputStream();
            StringBuffer b = new StringBuffer();
            int ch = 0;
            // Each byte becomes one char, so multi-byte UTF-8 text is not decoded.
            while((ch = responseIn.read()) != -1) {
                b.append((char)ch);
            }
 
            responseRead = b.toString();
        } catch(IOException e) {
        	Log.e("MEBOOK", "Errore nell'upload del file " + filePath, e);
        	throw e;
        } finally {
        	try {
                if (outputStream != null) {
                	outputStream.flush();
                	outputStream.close();
                }
					
				if (responseIn != null)
					responseIn.close();
			} catch (Exception e) {
			}
			
        }
        return responseRead;
    }
    
    private static void addMultipartFilePart(DataOutputStream outputStream, String fileParamName,
			String fileName, String path) throws IOException {
    	FileInputStream fileInputStream = null;
    	try {
			// The file is opened before any part bytes are written, so a missing file fails
			// without leaving a half-written part.
			fileInputStream = new FileInputStream(new File(path));
			
			outputStream.writeBytes(delimiter + boundary + lineEnd);
			
	        outputStream.writeBytes("Content-Disposition: form-data; name=\"" +
        		fileParamName + "\";filename=\"" +
        		fileName + "\"" + lineEnd);
            // An empty line ends the part headers; the part content follows.
            outputStream.writeBytes(lineEnd);

            int bytesRead = 0;
            byte[] buffer = new byte[CONNECTION_BUFFER_SIZE];

            while ((bytesRead = fileInputStream.read(buffer)) != -1) {
            	outputStream.write(buffer, 0, bytesRead);
            }
            // CRLF closes the content before the next delimiter.
            outputStream.writeBytes(lineEnd);
		} catch (IOException e) {
			throw e;
		} finally {
			if (fileInputStream != null)
				fileInputStream.close();
		}
	}

	private static void addMultipartFormPart(DataOutputStream outputStream, String paramName, String paramValue) throws IOException {
	  outputStream.writeBytes(delimiter + boundary + lineEnd);
      outputStream.writeBytes("Content-Disposition: form-data; name=\"" +
    		  paramName + "\"" + lineEnd);
      outputStream.writeBytes(lineEnd);
      // writeBytes keeps only the low byte of each char, so characters beyond Latin-1 are not sent
      // intact.
      outputStream.writeBytes(paramValue);
      outputStream.writeBytes(lineEnd);
	}

	
    /**
     * Returns null when the header is null, empty of elements or lacks an attachment filename.
     */
    public static String getFilenameFromContentDispositionHeader(String contentDisposition) {
    	String filename = null;
    	if (contentDisposition == null)
    		return filename;

    	HeaderElement[] values = BasicHeaderValueParser.parseElements(contentDisposition,
    			BasicHeaderValueParser.DEFAULT);
    	if (values.length > 0) {
    		HeaderElement element = values[0];
    		// Only an "attachment" disposition is read; "inline" with a filename falls back to the
    		// URL name.
    		if (element.getName().equalsIgnoreCase("attachment")) {
    			NameValuePair param = element.getParameterByName("filename");
    			if (param != null)
    				filename = param.getValue();
    		}
    	}
    	return filename;
	}

    /**
     * Retrieves the filename of a remote file either from the Content-Disposition header
     * or from the downloadUrl
     * @param contentDisposition: the content disposition field value
     * @param downloadUrl: the url used to perform the download
     */
	public static String getFilenameFromRemoteFileName(String contentDisposition, String downloadUrl) {
		String[] urlparts = downloadUrl.split("/");
		String urlfilename = urlparts[urlparts.length - 1];
		String filename = getFilenameFromContentDispositionHeader(contentDisposition);
		if (filename == null) filename = urlfilename;
		return filename;
	}


    /**
     * Returns true only when path resolves to a location below folder.
     */
    private static boolean isInsideFolder(String folder, String path) throws IOException {
        String base = new File(folder).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        // The trailing separator keeps "/data/books" from matching a sibling such as
        // "/data/books2/a.pdf".
        if (!base.endsWith(File.separator))
            base = base + File.separator;
        return target.startsWith(base);
    }

    private static String getPostParameters(List<NameValuePair> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        // Example: [(a,"1 2"),(b,"x&y")] gives "a=1+2&b=x%26y"; an empty list gives an empty body.
        for (NameValuePair pair : params) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Receives connection, progress and cancellation checks from downloadFile, polled after every
     * chunk written.
     */
    public interface FileDownloadListener {
		
		public void onConnectionEstabilished(HttpURLConnection connection);
		
		public void onProgressUpdate(Integer progress);

		public boolean isDownloadCancelled();

    }


}
