/*
 * Runs on signals from the plugin bus and drives every network transfer the reader needs. It
 * checks the catalogue version and replaces the catalogue database. It downloads whole issues,
 * chapters and previews into one shared temporary zip and unpacks them. It fetches cover
 * thumbnails in a thread pool, and it performs file download, upload and unzip jobs for other
 * plugins. The catalogue path runs from the startup signal to a version check
 * (CheckNewsstandVersionTask), then the update decision (SIGNAL_NEWSSTAND_GETUPDATE), then
 * DownloadNewsstandTask, and ends with download-complete. The issue path is DownloadIssueTask
 * followed by UnzipIssueTask, which reports unzip-complete. The two progress tasks share the outer
 * mProgressDialog field, and the generic jobs keep static registries keyed by the caller's id,
 * which every reply echoes back.
 */
package it.galvenex.MondadoriEDU.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import it.galvenex.MondadoriEDU.PIMondadoriEDUFluidReader;
import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.data.DBIssueService;
import it.galvenex.MondadoriEDU.data.DBMetadata;
import it.galvenex.MondadoriEDU.data.JSONConverter;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Every branch of processSignals returns null, so a caller that treats a null reply as success
 * sees this plugin as never objecting.
 */
public class PIDownloadManagerMondadori extends PIBasePlugin {

    /**
     * Progress dialog of the issue or catalogue download that is running. Each of those tasks
     * replaces it in onPreExecute. The Cancel button and onPostExecute set it to null, and the
     * pause and resume signals hide and re-show it, so every use checks for null first.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public Object processSignals(IPlugin sender, Signal message) {

        // Startup sends the first-showing signal and then a check-update signal whose data is
        // true, and the check handler below reads that true as its silent flag.
        if (message.getID() == R.string.SIGNAL_NEWSSTAND_STARTUP) {
            // Il segnale di avviso update lo mando una volta sola all'avvio...
            // Nel caso non ci sia connessione i controlli vengono fatti internamente
            SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_ACTIONBAR_FIRST_SHOWING, null));
            SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_CHECKUPDATE, true));
        } else if (message.getID() == R.string.SIGNAL_NEWSSTAND_CHECKUPDATE) {
            // The silent flag only changes the offline outcome. A silent check with an existing
            // catalogue table reports download-complete, while any other offline case shows the
            // network alert.
            boolean isSilentMode = (Boolean) message.getData();
            boolean existDb = DBIssueService.tableExists();

            // When online, the network-available signal goes out before the version fetch starts.
            // The task is built with askUserConfirmation false, so an update it finds is
            // downloaded without asking.
            if (MondadoriHelpers.connectionIsAvailable()) {
                SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_APP_NETWORK_AVAILABLE, null));
                // Scarico da Internet la versione corrente del newsstand
                new CheckNewsstandVersionTask(isSilentMode, false).execute(UrlHelpers.getUrl(R.string.NEWSSTAND_URL_CHECKUPDATE, null));
            } else if (isSilentMode && existDb) {
                // Se sono in silent mode, lancio il segnale di download complete solo se ho già un database
                SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_DOWNLOAD_COMPLETE, null));
            } else {
                MondadoriHelpers.showAlertDialog((Activity) MondadoriHelpers.getContext(), MondadoriHelpers.getString(R.string.app_name), MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_ALERT_NETWORK_NOT_AVAILABLE_CHECKUPDATE), 1, new String[]{"Ok"}, new Object[]{null}, true);
            }
        } else if (message.getID() == R.string.SIGNAL_NEWSSTAND_GETUPDATE) {
            // Payload is {Boolean askUser, String remoteVersion}, as built by
            // CheckNewsstandVersionTask.onPostExecute.
            Object[] par = (Object[]) message.getData();
            Boolean checkUpdate = (Boolean) par[0];
            String scaricaVersione = (String) par[1];

            // Versione in uso
            String versione;
            // The local version is read from the catalogue metadata under the key DBVERSION. Any
            // failure, including a missing table or a null reply that makes cv.meta_value throw,
            // falls back to "0".
            try {
                DBMetadata cv = (DBMetadata) SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_NEWSSTANDDB_GET_METADATA, "DBVERSION"));
                versione = cv.meta_value;
                Log.d("MEBOOK", "LocalVersion:" + cv.meta_value);
            } catch (Exception e) {
                // Il database è vuoto
                versione = "0";
            }

            // Scarico la versione e controllo...
            Log.d("MEBOOK", "Newsstand remote version:" + scaricaVersione);
            // The catalogue counts as current only when local >= remote and local is not "0".
            // Local "12" with remote "12" completes at once, and local "11" with remote "12"
            // updates. Local "0" always updates, even when remote is "0", so an empty catalogue is
            // always downloaded.
            if (Integer.parseInt(versione) >= Integer.parseInt(scaricaVersione) && !versione.equalsIgnoreCase("0")) {
                // E' aggiornato
                SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_NEWSSTAND_DOWNLOAD_COMPLETE, null));
            } else if (checkUpdate) {
                // C'è un aggiornamento, avverto chiedendo se si vuole aggiornare
                final AlertDialog alertDialog = new CustomAlertDialogBuilder(MondadoriHelpers.getContext()).create();

                // Touching outside does not close this dialog, so the user has to pick one of the
                // two buttons.
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.setTitle(MondadoriHelpers.getString(R.string.app_name));
                alertDialog.setMessage(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_UPDATE_AVAILABLE));
                // Pulsante NO
                alertDialog.setButton(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_BTN_NO), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_DOWNLOAD_COMPLETE, null));
                        alertDialog.dismiss();
                    }
                });

                // Pulsante YES
                alertDialog.setButton2(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_BTN_YES), new DialogInterface.OnClickListener() {
                    // Yes starts the same catalogue download that the non-confirming branch starts
                    // directly.
                    public void onClick(DialogInterface dialog, int which) {
                        new DownloadNewsstandTask().execute(UrlHelpers.getUrl(R.string.NEWSSTAND_URL_GETUPDATE, null));
                        alertDialog.dismiss();
                    }
                });

                alertDialog.show();

            } else {
                // C'è un aggiornamento, scarico l'aggiornamento del newsstand
                new DownloadNewsstandTask().execute(UrlHelpers.getUrl(R.string.NEWSSTAND_URL_GETUPDATE, null));
            }
        } else if (message.getID() == R.string.SIGNAL_NEWSSTAND_ISSUE_GETCOVER) {
            // Payload is {ArrayList<String[]> issues, Integer completionSignalId}. Each String[]
            // holds the issue id at index 0 and the thumbnail file name at index 1.
            Object[] parameters = (Object[]) message.getData();
            CoverDownloadRunnable.startDownloadAllCover((ArrayList<String[]>) parameters[0], (Integer) parameters[1]);
        } else if (message.getID() == R.string.SIGNAL_NEWSSTAND_ISSUE_DOWNLOAD) {
            if (MondadoriHelpers.connectionIsAvailable()) {
                // Payload is {issueId, currentVersion}. The chapter id is null, so the task
                // downloads the whole issue through the issue URL with the version filled in.
                Object[] params = (Object[]) message.getData();
                String issueId = (String) params[0];
                Integer currentIssueVersion = (Integer) params[1];

                new DownloadIssueTask(issueId, false, false, currentIssueVersion, null).execute();
            } else {
                MondadoriHelpers.showAlertDialog((Activity) MondadoriHelpers.getContext(), MondadoriHelpers.getString(R.string.app_name), MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_ALERT_NETWORK_NOT_AVAILABLE), 1, new String[]{"Ok"}, new Object[]{null}, true);
            }
        } else if (message.getID() == R.string.SIGNAL_ISSUE_CHAPTER_DOWNLOAD) {
            if (MondadoriHelpers.connectionIsAvailable()) {
                // Payload is {issueId, chapterId, progressLabel}. A non-null chapter id selects
                // the chapter URL and chapter signals, and the label replaces the default dialog
                // text.
                Object[] params = (Object[]) message.getData();
                String issueId = (String) params[0];
                Integer idChapter = (Integer) params[1];
                String progressLabel = (String) params[2];

                new DownloadIssueTask(issueId, false, false, null, idChapter, progressLabel).execute();
            } else {
                MondadoriHelpers.showAlertDialog((Activity) MondadoriHelpers.getContext(), MondadoriHelpers.getString(R.string.app_name), MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_ALERT_NETWORK_NOT_AVAILABLE), 1, new String[]{"Ok"}, new Object[]{null}, true);
            }
        } else if (message.getID() == R.string.SIGNAL_NEWSSTAND_ISSUE_DOWNLOAD_PREVIEW) {
            // Previews skip the connection check. Their payload is the bare issue id, which
            // downloadIssue swaps for the preview id stored in the catalogue.
            String issueId = (String) message.getData();
            new DownloadIssueTask(issueId, true, false, null, null).execute();
        } else if (message.getID() == R.string.SIGNAL_NEWSSTAND_FLUID_ISSUE_DOWNLOAD) {
            if (MondadoriHelpers.connectionIsAvailable()) {
                Object[] params = (Object[]) message.getData();
                String issueId = (String) params[0];
                Integer currentIssueVersion = (Integer) params[1];

                // Fluid issues pass chapter 0 rather than null. Because 0 is not null, the task
                // takes the chapter path: chapter before/after signals and the chapter URL with
                // {chptr} set to "0", where issueVersion is not read.
                new DownloadIssueTask(issueId, false, true, currentIssueVersion, 0).execute();
            } else {
                MondadoriHelpers.showAlertDialog((Activity) MondadoriHelpers.getContext(), MondadoriHelpers.getString(R.string.app_name), MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_ALERT_NETWORK_NOT_AVAILABLE), 1, new String[]{"Ok"}, new Object[]{null}, true);
            }
        } else if (message.getID() == R.string.SIGNAL_NEWSSTAND_ONPAUSE) {
            // Pause only dismisses the dialog and keeps the reference, so resume can show the same
            // dialog and later progress updates still reach it.
            if (mProgressDialog != null && mProgressDialog.isShowing())
                mProgressDialog.dismiss();
        } else if (message.getID() == R.string.SIGNAL_NEWSSTAND_ONRESUME) {
            if (mProgressDialog != null)
                mProgressDialog.show();
        } else if (message.getID() == R.string.SIGNAL_DOWNLOAD_START) {
            Object[] params = (Object[]) message.getData();
            // Ids in this payload arrive as Double and are rounded to int (7.0 becomes 7). The id
            // keys the task in the download registry and is echoed in every reply for this
            // download.
            Integer downloadId = ((int) Math.round((double) (Double) params[0]));
            String downloadUrl = (String) params[1];
            String downloadFilePath = (String) params[2];

            new FileDownloadTask(sender, this, downloadUrl, downloadFilePath, downloadId).execute();
        } else if (message.getID() == R.string.SIGNAL_DOWNLOAD_ABORT) {
            // Abort expects an Integer rather than the Double that start receives. An id with no
            // registered task is ignored.
            Integer downloadId = (Integer) message.getData();
            FileDownloadTask.abortDownload(downloadId);
        } else if (message.getID() == R.string.SIGNAL_UNZIP_FILE) {
            Object[] params = (Object[]) message.getData();
            // Same Double-to-int rounding as for downloads. The id is echoed in the unzip success
            // or fail signal.
            Integer unzipId = ((int) Math.round((double) (Double) params[0]));
            String zipFilePath = (String) params[1];
            String unzipLocation = (String) params[2];

            new UnzipFileTask(sender, this, unzipId, zipFilePath, unzipLocation).execute();
        } else if (message.getID() == R.string.SIGNAL_FILE_UPLOAD) {
            // The payload layout depends on the sender's exact class. The fluid reader sends {id,
            // url, path, fileParamName, jsonParamName, json}. Any other sender sends {id, url,
            // path, fileName, json} and gets the fixed part names "syncParameters" and "audio".
            Boolean isFluidReader = sender.getClass() == PIMondadoriEDUFluidReader.class;
            Object[] params = (Object[]) message.getData();
            Integer uploadId = ((int) Math.round((double) (Double) params[0]));
            String uploadUrl = (String) params[1];
            String jsonParamName = (isFluidReader ? (String) params[4] : "syncParameters");
            String jsonToPost = (isFluidReader ? (String) params[5] : (String) params[4]);
            String fileParamName = (isFluidReader ? (String) params[3] : "audio");
            String filePath = (String) params[2];
            // For the fluid reader the upload name is the last path segment, for example
            // "dir/sub/rec1.m4a" gives "rec1.m4a".
            String fileName = (isFluidReader ? (filePath.split("/"))[(filePath.split("/")).length - 1] : (String) params[3]);

            new FileUploadTask(sender, this, uploadId, uploadUrl, jsonParamName, jsonToPost, fileParamName, filePath, fileName).execute();
        }

        return null;
    }

    /**
     * Sends a JSON field and a file as one multipart request, then reports the server's response
     * or an error code to the requesting plugin, tagged with uploadId.
     */
    public static class FileUploadTask extends AsyncTask<Void, Integer, String> {
        private IPlugin senderPlugin;
        private IPlugin receiverPlugin;
        private String targetUrl;
        private String filePath;
        private String fileName;
        private String jsonParamName;
        private String jsonToPost;
        private String fileParamName;
        public Integer uploadId;
        public Exception exception;
        /**
         * Static map from upload id to running task, shared by all upload tasks. An entry is put
         * in the constructor and removed in onPostExecute, and a second task with the same id
         * replaces the first entry.
         */
        private static SparseArray<FileUploadTask> uploads = new SparseArray<FileUploadTask>();


        /**
         * initialize task calling an url in post
         *
         * @param targetUrl     target url
         * @param uploadId      upload id for client use
         * @param jsonParamName identificative nome json param
         * @param jsonToPost    body for post
         * @param fileParamName identificative name for file param
         * @param filePath      filepath
         * @param fileName      name of the file in post sistem
         */
        public FileUploadTask(IPlugin senderPlugin, IPlugin receiverPlugin, Integer uploadId, String targetUrl, String jsonParamName, String jsonToPost, String fileParamName, String filePath, String fileName) {
            this.senderPlugin = senderPlugin;
            this.receiverPlugin = receiverPlugin;
            this.targetUrl = targetUrl;
            this.filePath = filePath;
            this.fileName = fileName;
            this.jsonParamName = jsonParamName;
            this.jsonToPost = jsonToPost;
            this.fileParamName = fileParamName;
            this.uploadId = uploadId;
            this.exception = null;

            // A null id keeps the task out of the registry, but the replies still carry that null
            // id.
            if (uploadId != null) {
                uploads.put(uploadId, this);
            }
        }

        @Override
        protected String doInBackground(Void ... voids) {
            // Stays null on any failure. Onpostexecute decides the outcome from exception alone,
            // so a successful call whose helper returned null still reports success with a null
            // response.
            String response = null;
            try {
                // The checks run in this order: connection, writable external storage, then the
                // file's existence. The first one that fails throws an exception carrying its own
                // code and the upload is not attempted.
                if (!MondadoriHelpers.connectionIsAvailable())
                    throw new DownloadUploadHelper.HttpCallException(DownloadUploadHelper.ERROR_CONNECTION_NOT_AVAILABLE);

                if (!MondadoriHelpers.isExternalStorageWritable())
                    throw new DownloadUploadHelper.MemoryAccessException(MondadoriHelpers.ERROR_SD_UNAVAILABLE);

                if (!(new File(filePath)).exists())
                    throw new DownloadUploadHelper.MemoryAccessException(MondadoriHelpers.ERROR_SD_FILE_NOT_PRESENT);

                response = DownloadUploadHelper.uploadMultipartFile(targetUrl, jsonParamName, jsonToPost, fileParamName, filePath, fileName);
            } catch (IOException e) {
                Log.e("MEBOOK", "Errore nell'upload del file " + filePath, e);
                exception = e;
            }

            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            // The reply is sent with this manager first and the requester second, the reverse of
            // the order in which they arrived in the constructor. Success carries {uploadId,
            // response}.
            if (exception == null) {
                SignalCenter.getInstance().sendSignal(receiverPlugin, senderPlugin, new Signal(
                        R.string.SIGNAL_FILE_UPLOAD_ON_SUCCESS, new Object[]{uploadId, response}));
            } else {
                // Fail carries {uploadId, code}. The code comes from the helper's two exception
                // types and otherwise defaults to ERROR_HTTP_CALL, for example for an IOException
                // raised during the request.
                Integer errorCode = DownloadUploadHelper.ERROR_HTTP_CALL;
                if (exception instanceof DownloadUploadHelper.HttpCallException) {
                    errorCode = ((DownloadUploadHelper.HttpCallException) exception).errorCode;
                } else if (exception instanceof DownloadUploadHelper.MemoryAccessException) {
                    errorCode = ((DownloadUploadHelper.MemoryAccessException) exception).errorCode;
                }
                SignalCenter.getInstance().sendSignal(receiverPlugin, senderPlugin, new Signal(
                        R.string.SIGNAL_FILE_UPLOAD_ON_FAIL, new Object[]{uploadId, errorCode}));
            }

            // The entry is dropped only after the reply has been sent, so the id becomes free for
            // a new upload.
            if (uploadId != null) {
                uploads.remove(uploadId);
            }
        }
    }

    /**
     * Downloads one URL to a file path and reports start, progress, success, fail or abort to the
     * requesting plugin under downloadId. The task can be aborted by id through the static
     * registry.
     */
    public static class FileDownloadTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Created when the task is constructed, so it is bound to the looper of the constructing
         * thread. The connection callback uses it to leave the download thread.
         */
        private Handler mHandler = new Handler();
        private String downloadUrl;
        private String downloadFilePath;
        public Integer downloadId;
        private IPlugin senderPlugin;
        private IPlugin receiverPlugin;
        private Exception exception;
        /**
         * Lets abortDownload find a running task by its id. Registering an id that is already
         * present replaces the older entry.
         */
        private static SparseArray<FileDownloadTask> downloads = new SparseArray<FileDownloadTask>();


        /**
         *  contructor of file download task
         *
         * @param downloadId    download id, for client use
         * @param downloadUrl   the url to call
         * @param filePath      path for result file
         */
        public FileDownloadTask(IPlugin senderPlugin, IPlugin receiverPlugin, String downloadUrl, String filePath, Integer downloadId) {
            this.downloadUrl = downloadUrl;
            this.downloadFilePath = filePath;
            this.downloadId = downloadId;
            this.senderPlugin = senderPlugin;
            this.receiverPlugin = receiverPlugin;
            this.exception = null;

            if (downloadId != null) {
                downloads.put(downloadId, this);
            }
        }

        /**
         * cancel(true) interrupts the worker and makes isCancelled() true, and the listener passes
         * that to the helper through isDownloadCancelled. Afterwards AsyncTask calls onCancelled
         * instead of onPostExecute, so the requester gets an abort rather than success or fail.
         */
        public static void abortDownload(Integer downloadId) {
            FileDownloadTask downloadTask = downloads.get(downloadId);
            if (downloadTask != null) {
                Log.d("MEBOOK", "aborting download " + downloadId);
                downloadTask.cancel(true);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Forwards the helper's value unchanged together with the id. Unlike the issue and
            // catalogue tasks, it does no summing and no percentage.
            SignalCenter.getInstance().sendSignal(
                    receiverPlugin,
                    senderPlugin,
                    new Signal(
                            R.string.SIGNAL_DOWNLOAD_ON_PROGRESS,
                            new Object[]{downloadId, values[0]}
                    )
            );
            super.onProgressUpdate(values);
        }

        @Override
        protected Void doInBackground(Void ... voids) {

            try {
                // Same preconditions as the upload except the file check, because the target file
                // is produced by this task.
                if (!MondadoriHelpers.connectionIsAvailable())
                    throw new DownloadUploadHelper.HttpCallException(DownloadUploadHelper.ERROR_CONNECTION_NOT_AVAILABLE);

                if (!MondadoriHelpers.isExternalStorageWritable())
                    throw new DownloadUploadHelper.MemoryAccessException(MondadoriHelpers.ERROR_SD_UNAVAILABLE);

                DownloadUploadHelper.FileDownloadListener fileDownloadListener = new DownloadUploadHelper.FileDownloadListener() {
                    @Override
                    public void onProgressUpdate(Integer totalBytes) {
                        publishProgress(totalBytes);
                    }

                    @Override
                    public void onConnectionEstabilished(final HttpURLConnection conn) {
                        // This callback runs on the download thread, so the start signal is posted
                        // to mHandler and sent from the handler's thread. The connection's headers
                        // are read inside the posted runnable.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Start payload is {id, file name taken from the
                                // Content-Disposition header or else from the URL, content
                                // length}. HttpURLConnection reports a length of -1 when the
                                // server does not give one.
                                SignalCenter.getInstance().sendSignal(receiverPlugin, senderPlugin, new Signal(
                                        R.string.SIGNAL_DOWNLOAD_ON_START,
                                        new Object[]{
                                                downloadId,
                                                DownloadUploadHelper.getFilenameFromRemoteFileName(
                                                        conn.getHeaderField("Content-Disposition"),
                                                        downloadUrl
                                                ),
                                                conn.getContentLength()
                                        }
                                ));
                            }
                        });
                    }

                    @Override
                    public boolean isDownloadCancelled() {
                        return isCancelled();
                    }
                };

                // Uses a 3000 timeout. The listener lets the helper publish progress, announce the
                // connection and poll for an abort.
                DownloadUploadHelper.downloadFile(downloadUrl, downloadFilePath, 3000, fileDownloadListener);
            } catch (IOException e) {
                Log.e("MEBOOK", "Error downloading file", e);
                exception = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Same reply rules as the upload: success carries {downloadId}, and fail carries
            // {downloadId, code}, with ERROR_HTTP_CALL as the default code.
            if (exception == null) {
                SignalCenter.getInstance().sendSignal(receiverPlugin, senderPlugin, new Signal(
                        R.string.SIGNAL_DOWNLOAD_ON_SUCCESS, new Object[]{downloadId}));
            } else {
                Integer errorCode = DownloadUploadHelper.ERROR_HTTP_CALL;
                if (exception instanceof DownloadUploadHelper.HttpCallException) {
                    errorCode = ((DownloadUploadHelper.HttpCallException) exception).errorCode;
                } else if (exception instanceof DownloadUploadHelper.MemoryAccessException) {
                    errorCode = ((DownloadUploadHelper.MemoryAccessException) exception).errorCode;
                }
                SignalCenter.getInstance().sendSignal(receiverPlugin, senderPlugin, new Signal(R.string.SIGNAL_DOWNLOAD_ON_FAIL,
                        new Object[]{downloadId, errorCode}));
            }

            if (downloadId != null) {
                downloads.remove(downloadId);
            }
        }

        @Override
        protected void onCancelled() {
            // Abort carries only the id.
            SignalCenter.getInstance().sendSignal(receiverPlugin, senderPlugin, new Signal(
                    R.string.SIGNAL_DOWNLOAD_ON_ABORT, new Object[]{downloadId}));
            super.onCancelled();
        }
    }

    /**
     * Unpacks a zip into a folder in the background and reports success or fail under unzipId.
     * Unlike the transfer tasks, the failure reply carries no error code.
     */
    public static class UnzipFileTask extends AsyncTask<Void, Integer, Void> {
        private String zipFilePath;
        private String unzipLocation;
        public Integer unzipId;
        private IPlugin senderPlugin;
        private IPlugin receiverPlugin;
        private Exception exception;
        private static SparseArray<UnzipFileTask> unzipTasks = new SparseArray<UnzipFileTask>();

        public UnzipFileTask(IPlugin senderPlugin, IPlugin receiverPlugin, Integer unzipId, String zipFilePath, String unzipLocation) {
            this.zipFilePath = zipFilePath;
            this.unzipLocation = unzipLocation;
            this.unzipId = unzipId;
            this.senderPlugin = senderPlugin;
            this.receiverPlugin = receiverPlugin;
            this.exception = null;

            // Registered without a null check, unlike the upload and download tasks.
            unzipTasks.put(unzipId, this);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Catches every exception, not only IOException, so any failure inside
                // UnzipManager becomes the fail signal.
                UnzipManager unzipManager = new UnzipManager(zipFilePath, unzipLocation);
                unzipManager.unzip();
            } catch (Exception e) {
                Log.e("MEBOOK", "Error in unzip file task", e);
                exception = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (exception == null) {
                SignalCenter.getInstance().sendSignal(receiverPlugin, senderPlugin, new Signal(
                        R.string.SIGNAL_UNZIP_FILE_ON_SUCCESS, new Object[]{unzipId}));
            } else {
                SignalCenter.getInstance().sendSignal(receiverPlugin, senderPlugin, new Signal(
                        R.string.SIGNAL_UNZIP_FILE_ON_FAIL, new Object[]{unzipId}));
            }

            unzipTasks.remove(unzipId);
            super.onPostExecute(aVoid);
        }
    }

    /**
     * The static members coordinate one batch of cover downloads: the remaining count, the list,
     * the completion signal id, the handler and the pool. Each instance downloads a single
     * thumbnail, with a retry.
     */
    static class CoverDownloadRunnable implements Runnable {
        /**
         * Number of covers in the batch not yet finished. It is set to the list size, and each
         * cover decrements it once, either at once when the file exists or after its worker ends.
         * Being static, it is shared by every batch, and startDownloadAllCover overwrites it.
         */
        private static int downloadCoverCount;
        private static ArrayList<String[]> downloadList;
        private static Integer signalComplete;
        /**
         * Bound to the looper of the thread that initialises the class. Workers post their
         * decrement to it, so the count is only changed on that thread.
         */
        private static Handler mHandler = new Handler();

        private static void startDownloadCoverIssue(String[] issueInfo) {
            // A thumbnail already saved under images/<name> counts as done at once, with no
            // network call.
            if (MondadoriHelpers.fileExistAtPath(MondadoriHelpers.getNewsStandPath() + "/images/" + issueInfo[1])) {
                downloadIssuesCoversComplete(issueInfo);
            } else {
                // Scarico la cover
                URL coverImageUrl;
                try {
                    HashMap<String, String> par = new HashMap<String, String>();
                    // The URL template's {issinfo} placeholder is filled with the thumbnail file
                    // name.
                    par.put("{issinfo}", issueInfo[1]);

                    coverImageUrl = new URL(UrlHelpers.getUrl(R.string.NEWSSTAND_URL_THUMBS_URL, par));
                    // Any exception here is only logged, and that cover is then neither downloaded
                    // nor counted as finished.
                    _coverDownloadExecutor.submit(new CoverDownloadRunnable(coverImageUrl, issueInfo[0], issueInfo[1]));
                } catch (Exception e) {
                    Log.e("MEBOOK", e.getMessage());
                }
            }
        }

        private static void startDownloadAllCover(ArrayList<String[]> listCover, Integer signalCompleString) {
            signalComplete = signalCompleString;
            downloadList = listCover;
            // An empty list sets the count to 0 and the loop never runs, so no completion signal
            // is sent. With three issues of which one is cached, the count goes 3 to 2 at once,
            // and the two workers bring it to 0, which fires the signal.
            downloadCoverCount = downloadList.size();

            for (int i = 0; i < downloadList.size(); i++) {
                startDownloadCoverIssue(downloadList.get(i));
            }
        }

        private static void downloadIssuesCoversComplete(String[] aIssueInfo) {
            downloadCoverCount--;

            // Only an exact zero fires the signal, which carries no data and uses the id the
            // caller supplied.
            if (downloadCoverCount == 0) {
                SignalCenter.getInstance().sendSignal(null, new Signal(signalComplete, null));
            }
        }

        // Executor per il download delle coperine
        private static ThreadPoolExecutor _coverDownloadExecutor = new ThreadPoolExecutor(20, 20, 20000L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadPoolExecutor.CallerRunsPolicy());

        URL url;
        String issueID;
        String thumbUrl;

        public CoverDownloadRunnable(URL url, String issueID, String thumb) {
            this.url = url;
            this.issueID = issueID;
            this.thumbUrl = thumb;
        }

        /**
         * Allows at most two attempts, since tentativi takes the values 0 and 1, and only an
         * IOException triggers a retry. The completion is posted whether or not the cover arrived,
         * so a failed cover still lets the batch finish.
         */
        public void run() {
            boolean downloadComandoChiamato = false;
            int tentativi = 0;

            while (!downloadComandoChiamato && tentativi <= 1) {
                // Appena chiedo scarico la cover
                try {
                    this.downloadCover(this.url, this.issueID, this.thumbUrl);
                    downloadComandoChiamato = true;
                } catch (IOException e) {
                    Log.e("MEBOOK", e.getMessage());
                    tentativi++;
                }
            }

            // Mando il semaforo
            mHandler.post(new Runnable() {
                public void run() {
                    String[] issueInfo = new String[2];
                    issueInfo[0] = issueID;
                    issueInfo[1] = thumbUrl;
                    downloadIssuesCoversComplete(issueInfo);
                }
            });

        }

        /**
         * Downloads into "_"+thumb and then renames the file to thumb. A partial file therefore
         * never carries the final name that this method and startDownloadCoverIssue test for
         * existence.
         */
        private void downloadCover(URL url, String issueID, String thumb) throws IOException {
            // Creo il path della cartella di destinazione se non esiste
            File destDir = new File(MondadoriHelpers.getNewsStandPath() + "/images");
            if (!destDir.isDirectory()) {
                destDir.mkdirs();
            }

            File tempFile = new File(destDir, "_" + thumb);
            File outputFile = new File(destDir, thumb);

            // Se non esiste la thumb la scarico
            if (!outputFile.exists()) {
                Log.d("MEBOOK", "Downloading cover: " + thumb);

                // Passing no listener means no progress reports and no way to cancel this cover.
                DownloadUploadHelper.downloadFile(url.toString(), tempFile.getAbsolutePath(), 3000, null);

                // Rinomina
                tempFile.renameTo(outputFile);
            }
        }
    }

    /**
     * INNER CLASS DownloadIssueTask
     */
    class DownloadIssueTask extends AsyncTask<Void, String, Boolean> {
        /**
         * Set only from the helper's HttpCallException. A null value tells onPostExecute to show
         * the generic download error.
         */
        Integer errorCode = null;
        String progressLabel = null;
        String issueID;
        boolean isPreview;
        boolean isFluid;
        Integer issueVersion;
        Integer chapterID;
        /**
         * Progress accumulators written by the listener on the worker thread. The length is set
         * when the connection opens, and the byte count grows with each reported chunk.
         */
        long totalBytes = 0;
        int lenghtOfFile = 0;

        public DownloadIssueTask(String issueID, boolean isPreview, boolean isFluid, Integer issueVersion, Integer chapterID, String progressLabel) {
            this.issueID = issueID;
            this.isPreview = isPreview;
            this.isFluid = isFluid;
            this.issueVersion = issueVersion;
            this.chapterID = chapterID;
            this.progressLabel = progressLabel;
        }

        /**
         * The five-argument form leaves the label null, so the default downloading text is shown.
         */
        public DownloadIssueTask(String issueID, boolean isPreview, boolean isFluid, Integer issueVersion, Integer chapterID) {
            this(issueID, isPreview, isFluid, issueVersion, chapterID, null);
        }

        protected void onPreExecute() {
            super.onPreExecute();

            // Replaces any previous shared dialog with a horizontal 0–100 bar. The dialog is not
            // cancellable, so only its Cancel button stops the download.
            mProgressDialog = new ProgressDialog(MondadoriHelpers.getContext());
            String progressText = this.progressLabel == null ? MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_ALERT_DOWNLOADING) : this.progressLabel;
            mProgressDialog.setMessage(progressText);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setButton(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_BTN_CANCEL),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // cancel(true) makes isDownloadCancelled true so the helper can stop.
                            // Onpostexecute is then never called, so the cancelled signal sent
                            // here is the only notice. Nulling the dialog drops any later progress
                            // updates.
                            DownloadIssueTask.this.cancel(true);
                            mProgressDialog.cancel();
                            mProgressDialog = null;

                            SignalCenter.getInstance().sendSignal(PIDownloadManagerMondadori.this, new Signal(R.string.SIGNAL_ISSUE_DOWNLOADTASK_CANCELLED, null));
                        }
                    });
            mProgressDialog.show();
        }

        protected Boolean doInBackground(Void... params) {
            // Three steps run in turn, each one only if the previous succeeded: the before signal
            // must reply null, the download must succeed, then the after signal must reply null. A
            // before-handler that returns anything non-null skips the download, and the task
            // returns false.
            Boolean downloadOk = false;

            if (chapterID == null) {
                Object[] par = new Object[2];
                par[0] = issueID;
                par[1] = isFluid;

                downloadOk = SignalCenter.getInstance().sendSignal(PIDownloadManagerMondadori.this, new Signal(R.string.SIGNAL_BEFORE_ISSUE_DOWNLOAD, par)) == null;
                downloadOk = downloadOk && downloadIssue();
                downloadOk = downloadOk && SignalCenter.getInstance().sendSignal(PIDownloadManagerMondadori.this, new Signal(R.string.SIGNAL_AFTER_ISSUE_DOWNLOAD, par)) == null;
            } else {
                // The chapter payload adds the chapter id, so it is {issueID, isFluid, chapterID},
                // while the issue payload is {issueID, isFluid}.
                Object[] par = new Object[3];
                par[0] = issueID;
                par[1] = isFluid;
                par[2] = chapterID;

                downloadOk = SignalCenter.getInstance().sendSignal(PIDownloadManagerMondadori.this, new Signal(R.string.SIGNAL_BEFORE_CHAPTER_DOWNLOAD, par)) == null;
                downloadOk = downloadOk && downloadIssue();
                downloadOk = downloadOk && SignalCenter.getInstance().sendSignal(PIDownloadManagerMondadori.this, new Signal(R.string.SIGNAL_AFTER_CHAPTER_DOWNLOAD, par)) == null;
            }

            return downloadOk;
        }

        private Boolean downloadIssue() {
            boolean downloadOk = false;

            try {
                // The zip always goes to the same temporary file, which UnzipIssueTask reads back
                // by rebuilding the same path.
                File tempDir = new File(MondadoriHelpers.getAppPath() + "/" + MondadoriHelpers.getString(R.string.AFLIPIT_TEMPFOLDER));

                if (!tempDir.isDirectory()) {
                    tempDir.mkdirs();
                }

                File outputZipFile = new File(tempDir, MondadoriHelpers.getString(R.string.AFLIPIT_ISSUE_ZIP));
                // For previews, the catalogue supplies a different id that is used only in the
                // URL. The issue's own id is still passed on to the unzip step.
                String currentIssueID = isPreview ? (String) SignalCenter.getInstance().sendSignal(PIDownloadManagerMondadori.this, new Signal(R.string.SIGNAL_NEWSSTANDDB_GET_PREVIEW_ID, issueID))
                        : issueID;
                String issueMode = isFluid ? "fluid" : "classic";

                HashMap<String, String> par = new HashMap<String, String>();
                // The id goes into the URL Base64-encoded and trimmed of surrounding whitespace,
                // and {issmode} is "fluid" or "classic".
                par.put("{iss}", MondadoriHelpers.toBase64fromString(currentIssueID).trim());
                par.put("{issmode}", issueMode);

                String downloadIssueUrl;
                if (chapterID != null) {
                    par.put("{chptr}", chapterID.toString());
                    downloadIssueUrl = UrlHelpers.getUrl(R.string.NEWSSTAND_URL_CHAPTERDOWNLOAD, par);
                } else {
                    // A null version still fills the placeholder, with an empty string.
                    if (issueVersion != null) {
                        par.put("{version}", String.valueOf(issueVersion));
                    } else {
                        par.put("{version}", "");
                    }
                    downloadIssueUrl = UrlHelpers.getUrl(R.string.NEWSSTAND_URL_ISSUEDOWNLOAD, par);
                }

                Log.d("MEBOOK", "Download Issue : " + issueID + " with url " + downloadIssueUrl);
                DownloadUploadHelper.FileDownloadListener fileDownloadListener = new DownloadUploadHelper.FileDownloadListener() {
                    @Override
                    public void onProgressUpdate(Integer downloadedBytes) {
                        // The percentage is computed in long arithmetic. With a length of
                        // 40,000,000 and 30,000,000 bytes received, 3,000,000,000 / 40,000,000
                        // gives 75, whereas an int product of 3,000,000,000 would overflow.
                        totalBytes += downloadedBytes;
                        publishProgress("" + (int) ((totalBytes * 100) / lenghtOfFile));
                    }

                    @Override
                    public void onConnectionEstabilished(HttpURLConnection conn) {
                        lenghtOfFile = conn.getContentLength();
                    }

                    @Override
                    public boolean isDownloadCancelled() {
                        return isCancelled();
                    }
                };
                // fetch remote file
                DownloadUploadHelper.downloadFile(downloadIssueUrl, outputZipFile.getAbsolutePath(), 30000, fileDownloadListener);

                // A download that returns without an exception still counts as failed if the task
                // was cancelled.
                downloadOk = !isCancelled();
            } catch (Exception e) {
                Log.e("MEBOOK", "download error!" + e);
                downloadOk = false;
                // Only the helper's HttpCallException keeps a code. Any other exception leaves
                // errorCode null, which leads to the generic error.
                if (e instanceof DownloadUploadHelper.HttpCallException) {
                    errorCode = ((DownloadUploadHelper.HttpCallException) e).errorCode;
                }
            }

            return downloadOk;
        }

        protected void onProgressUpdate(String... progress) {
            if (mProgressDialog != null) {
                // The percentage travels as text through publishProgress and is parsed back to an
                // int here.
                mProgressDialog.setProgress(Integer.parseInt(progress[0]));
            }
        }

        protected void onPostExecute(Boolean result) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            if (result) {
                // Success chains the unzip step on the same temporary zip. The preview flag is
                // turned into the text "true" or "false", the form JSONConverter.convert receives.
                new UnzipIssueTask(issueID, isPreview ? "true" : "false", isFluid, chapterID).execute();
            } else {
                if (errorCode == null) {
                    MondadoriHelpers.showAlertDialog((Activity) MondadoriHelpers.getContext(), MondadoriHelpers.getString(R.string.app_name), MondadoriHelpers.getString(R.string.AFLIPIT_DOWNLOAD_ERROR), 1, new String[]{"Ok"}, new Object[]{null}, true);
                } else {
                    String errorMessage;
                    // 403 shows the not-authorized message, 888 the limit message and 889 the
                    // expired message. Any other code shows the general issue download error.
                    switch (errorCode) {
                        case 403:
                            errorMessage = MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_DOWNLOAD_NOT_AUTHORIZED_ERROR);
                            break;
                        case 888:
                            errorMessage = MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_DOWNLOAD_LIMIT_ERROR);
                            break;
                        case 889:
                            errorMessage = MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_DOWNLOAD_EXPIRED_ERROR);
                            break;
                        default:
                            errorMessage = MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_DOWNLOAD_ISSUE_ERROR);
                            break;
                    }

                    MondadoriHelpers.showAlertDialog((Activity) MondadoriHelpers.getContext(), MondadoriHelpers.getString(R.string.app_name), errorMessage, 1, new String[]{"Ok"}, new Object[]{null}, true);
                }
            }
        }
    }

    // Task che si occupa di effettuare lo UNZIP della Issue
    class UnzipIssueTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * isPreview is kept as the text "true" or "false" and passed unchanged to convert and to
         * the unzip-complete signal.
         */
        String idIssue, isPreview;
        Integer idChapter;
        AlertDialog alertDialog;
        boolean isFluid;

        public UnzipIssueTask(String issueID, String isPrev, boolean isFluid, Integer chapID) {
            super();

            this.idIssue = issueID;
            this.isPreview = isPrev;
            this.isFluid = isFluid;
            this.idChapter = chapID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Modal wait dialog that cannot be cancelled, shown for the whole unzip and counter
            // step and dismissed in onPostExecute.
            alertDialog = new CustomAlertDialogBuilder(MondadoriHelpers.getContext()).create();
            alertDialog.setTitle(MondadoriHelpers.getString(R.string.AFLIPIT_READER_SYNC_WAIT));
            alertDialog.setMessage(MondadoriHelpers.getString(R.string.unzip_message));
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
            alertDialog.show();
        }

        protected Boolean doInBackground(Void... params) {
            // Reads the temporary zip that DownloadIssueTask wrote and unpacks it into the app
            // root. The paths inside the zip therefore decide where the files end up.
            String zipFile = MondadoriHelpers.getAppPath() + "/" + MondadoriHelpers.getString(R.string.AFLIPIT_TEMPFOLDER) + "/" + MondadoriHelpers.getString(R.string.AFLIPIT_ISSUE_ZIP);
            String unzipLocation = MondadoriHelpers.getAppPath() + "/";

            try {
                //Unzip zip file
                UnzipManager unzipManager = new UnzipManager(zipFile, unzipLocation);
                unzipManager.unzip();

                // A classic, non-fluid zip must contain the issue database at issues/<id>/<db
                // name>. If it is missing, the exception below triggers the cleanup.
                if (!isFluid) {
                    // Controllo che sia stato estratto il DB dallo ZIP
                    String SQLitePath = MondadoriHelpers.getIssuesPath() + "/" + idIssue + "/" + MondadoriHelpers.getString(R.string.AFLIPIT_ISSUE_DB);
                    File db = new File(SQLitePath);

                    if (db.exists()) {
                        // Passiamo il nuovo JSON al DB
                        if (idChapter == null || idChapter.equals(0)) {
                            SignalCenter.getInstance().sendSignal(PIDownloadManagerMondadori.this, new Signal(R.string.SIGNAL_ISSUEDB_OPENDB, idIssue));
                            JSONConverter jsonConverter = new JSONConverter(idIssue);
                            jsonConverter.convert(isPreview);
                        }
                    } else {
                        // Se non trovo il database da mettere a posto annullo l'operazione
                        throw new Exception("File " + SQLitePath + " non presente nello zip della issue decompresso");
                    }
                }
            } catch (Exception e) {
                Log.e("MEBOOK", "Error decompressing file " + zipFile, e);

                // Se estraendo ho riscontrato problemi elimino i file della Directory
                if (idChapter == null || idChapter == 0) { // Elimino tutto solo se non e' un capitolo
                    MondadoriHelpers.deleteDirectory(MondadoriHelpers.getIssuesPath() + "/" + idIssue);
                }

                return false;
            }

            // The login state is asked through a signal, and its reply is cast straight to
            // boolean.
            boolean isUserLoggedIn = (Boolean) SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_LOGIN_USER_CONNECTED, null));

            // The counter call applies only to a logged-in user unpacking a whole, non-fluid
            // issue.
            if (isUserLoggedIn && (idChapter == null || idChapter == 0) && !isFluid) {
                // Se è l'issue, chiamo l'url per aumentare il contatore.
                String response = null;
                if (MondadoriHelpers.connectionIsAvailable()) {
                    HashMap<String, String> par = new HashMap<String, String>();
                    par.put("{iss}", MondadoriHelpers.toBase64fromString(idIssue).trim());

                    try {
                        String urlIncreaseCount = UrlHelpers.getUrl(R.string.NEWSSTAND_URL_INCREASE_COUNTER, par);
                        int timeoutConnection = 30000;
                        response = DownloadUploadHelper.callUrl(urlIncreaseCount, timeoutConnection);
                    } catch (IOException e) {
                        Log.e("MEBOOK", e.getMessage(), e);
                    }
                }

                // Any reply other than exactly "ok" deletes the freshly unpacked issue and fails
                // the task. This includes being offline, where the response stays null, and a
                // failed call.
                if (!"ok".equals(response)) {
                    MondadoriHelpers.deleteDirectory(MondadoriHelpers.getIssuesPath() + "/" + idIssue);
                    return false;
                }
            }

            // Restituisco TRUE
            return true;
        }

        protected void onPostExecute(Boolean result) {
            alertDialog.dismiss();

            if (result) {
                // Payload is {issueId, preview flag as text, chapter id or null, isFluid}.
                Object[] param = new Object[4];
                param[0] = idIssue;
                param[1] = isPreview;
                param[2] = idChapter;
                param[3] = isFluid;
                SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_ISSUE_UNZIP_COMPLETE, param));
            } else {
                MondadoriHelpers.showAlertDialog((Activity) MondadoriHelpers.getContext(), MondadoriHelpers.getString(R.string.app_name), MondadoriHelpers.getString(R.string.AFLIPIT_UNZIP_ERROR), 1, new String[]{"Ok"}, new Object[]{null}, true);
            }
        }
    }

    // Task che si occupa di effettuare il download e lo UNZIP del Newsstand
    class DownloadNewsstandTask extends AsyncTask<String, String, Boolean> {
        /**
         * Same percentage bookkeeping as DownloadIssueTask. This task also uses the outer shared
         * progress dialog.
         */
        long totalBytes = 0;
        int lenghtOfFile = 0;

        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = new ProgressDialog(MondadoriHelpers.getContext());
            mProgressDialog.setMessage(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_ALERT_DOWNLOADING));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setButton(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_BTN_CANCEL),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel sends download-complete so startup continues with the
                            // existing catalogue. After cancel(true), onPostExecute does not run.
                            DownloadNewsstandTask.this.cancel(true);
                            mProgressDialog.cancel();
                            mProgressDialog = null;

                            SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_DOWNLOAD_COMPLETE, null));
                        }
                    });
            mProgressDialog.show();
        }

        protected Boolean doInBackground(String... aurl) {
            // Becomes true as soon as downloadFile returns. Exceptions from the unzip or the copy
            // afterwards are only logged and leave the result true.
            boolean newZipDownloaded = false;

            try {
                String privateLink = aurl[0];
                Log.d("MEBOOK", "Calling url: " + privateLink);
                String tempDir = MondadoriHelpers.getAppPath() + "/" + MondadoriHelpers.getString(R.string.AFLIPIT_TEMPFOLDER);

                File tempDirectory = new File(tempDir);
                if (!tempDirectory.isDirectory()) {
                    tempDirectory.mkdirs();
                }

                File outputZipFile = new File(tempDirectory, MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_ZIP));
                Log.v("MEBOOK", "output file:" + outputZipFile.getAbsolutePath());
                DownloadUploadHelper.FileDownloadListener fileDownloadListener = new DownloadUploadHelper.FileDownloadListener() {
                    @Override
                    public void onProgressUpdate(Integer downloadedBytes) {
                        totalBytes += downloadedBytes;
                        publishProgress("" + (int) ((totalBytes * 100) / lenghtOfFile));
                    }

                    @Override
                    public void onConnectionEstabilished(HttpURLConnection conn) {
                        lenghtOfFile = conn.getContentLength();
                    }

                    @Override
                    public boolean isDownloadCancelled() {
                        return isCancelled();
                    }
                };
                // fetch remote file
                DownloadUploadHelper.downloadFile(privateLink, outputZipFile.getAbsolutePath(), 30000, fileDownloadListener);
                newZipDownloaded = true; //tell to system that new zip is downloaded

                //scodwello file zip e metto il risultato nella cartella
                if (!isCancelled()) {
                    String unzipLocation = tempDir + "/database-update.zip";
                    //metto il database dentro
                    //Unzip zip file
                    UnzipManager unzipManager = new UnzipManager(unzipLocation, MondadoriHelpers.getAppPath() + "/");
                    unzipManager.unzip();
                    // The database comes out of the zip under the main DB name plus ".new". It is
                    // then passed to copyResourceOnInternalStorage under the main name. The catalogue is
                    // closed around the copy, so no connection keeps pages of the old file.
                    SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTANDDB_CLOSEDB, null));
                    MondadoriHelpers.copyResourceOnInternalStorage(MondadoriHelpers.getAppPath() + "/" + MondadoriHelpers.getString(R.string.AFLIPIT_MAIN_DB) + ".new", MondadoriHelpers.getString(R.string.AFLIPIT_MAIN_DB));
                    SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTANDDB_CLOSEDB, null));
                }
            } catch (Exception e) {
                Log.e("MEBOOK", "Error downloading newsstand", e);
            }

            return newZipDownloaded;
        }

        protected void onProgressUpdate(String... progress) {
            if (mProgressDialog != null)
                mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        protected void onPostExecute(Boolean result) {
            // Success sends download-complete. Failure shows the network alert and sends no
            // completion signal.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            if (result) {
                SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_DOWNLOAD_COMPLETE, null));
            } else {
                MondadoriHelpers.showAlertDialog((Activity) MondadoriHelpers.getContext(), MondadoriHelpers.getString(R.string.app_name), MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_ALERT_NETWORK_NOT_AVAILABLE), 1, new String[]{"Ok"}, new Object[]{null}, true);
            }
        }
    }

    class CheckNewsstandVersionTask extends AsyncTask<String, String, String> {
        private boolean mSilentMode;
        /**
         * Forwarded as the checkUpdate flag of the update signal. When false, an available update
         * is downloaded without a confirmation dialog.
         */
        private boolean mAskUserConfirmation = false;

        public CheckNewsstandVersionTask(boolean silentMode, boolean askUserConfirmation) {
            mSilentMode = silentMode;
            mAskUserConfirmation = askUserConfirmation;
        }

        @Override
        protected String doInBackground(String... uri) {
            String response = null;

            try {
                // Uses the helper's single-argument callUrl. Both an IOException and a null reply
                // turn into "0".
                response = DownloadUploadHelper.callUrl(uri[0]);
            } catch (IOException e) {
                Log.e("MEBOOK", "CheckNewsstandVersionTask error");
            }

            if (response == null)
                response = "0";

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // parseInt is used only to validate the reply. A reply such as "abc" throws, and the
            // alert appears unless the check is silent. A "0" reply, as after a network error,
            // passes and goes to the comparison: with local "5" the check completes, with local
            // "0" the catalogue is downloaded.
            try {
                // Verifica che la risposta sia un numero di versione valido
                Integer.parseInt(result);
                SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_GETUPDATE, new Object[]{mAskUserConfirmation, result}));
            } catch (Exception e) {
                if (!mSilentMode) {
                    MondadoriHelpers.showAlertDialog((Activity) MondadoriHelpers.getContext(), MondadoriHelpers.getString(R.string.app_name), MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_ALERT_NETWORK_NOT_AVAILABLE), 1, new String[]{"Ok"}, new Object[]{null}, true);
                }
            }
        }
    }
}
