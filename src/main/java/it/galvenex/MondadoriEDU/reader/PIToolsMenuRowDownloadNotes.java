/*
 * Adds a tools-menu row whose button asks the server to build an archive of the user's notes for
 * the open issue, offered only when the stored user id is not the empty string. Pressing the
 * button first broadcasts a close-all signal to open viewers, then shows a confirmation dialog.
 * Proceeding gathers the user id, email, current issue id, issue title and two page offsets from
 * preferences and synchronous signal replies, and hands them to a background task. The task calls
 * the built URL while a non-cancelable progress dialog is up. It then reports success, no notes
 * (HTTP 204) or failure in an alert.
 */
package it.galvenex.MondadoriEDU.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.CustomAlertDialogBuilder;
import it.galvenex.MondadoriEDU.core.DownloadUploadHelper;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.core.UrlHelpers;
import it.galvenex.MondadoriEDU.data.DBIssue;
import it.galvenex.MondadoriEDU.data.DBMetadata;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;

public class PIToolsMenuRowDownloadNotes extends PIBasePlugin implements PIToolsMenu.ToolsMenuRow {

    /**
     * Set when SIGNAL_READER_INIT_PLUGINS arrives; getRowView dereferences it, so the init signal
     * must be processed before the menu builds this row.
     */
    private LayoutInflater mInflater;

    @Override
    public int getRowLabelResourceId() {
        // Returns 0 instead of a string resource, unlike the other rows in this package, which
        // each return a section label.
        return 0;
    }

    @Override
    public View getRowView(ViewGroup parentView) {
        // Inflated without attaching to parentView (false), so the caller adds it; each call
        // builds a fresh view with its own listener.
        View rowView = mInflater.inflate(R.layout.tools_menu_download, parentView, false);
        ((Button)rowView.findViewById(R.id.btnDownloadNotesApply)).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // close any open view,
                        SignalCenter.getInstance().sendSignal(PIToolsMenuRowDownloadNotes.this,
                                new Signal(R.string.SIGNAL_VIEWER_CLOSE_ALL, null));
                        // show confirm alert
                        showConfirmDialog();
                    }
                });
        return rowView;
    }

    private void initPlugin(final Activity parentActivity) {
        mInflater = parentActivity.getLayoutInflater();
    }


    @Override
    public Object processSignals(IPlugin sender, Signal message) {
        // Dispatch is by signal id: the init signal carries the parent Activity as its data and is
        // cast directly, other ids are ignored, and every path returns null.
        if (message.getID() == R.string.SIGNAL_READER_INIT_PLUGINS)
            initPlugin((Activity)message.getData());
        else if (message.getID() == R.string.SIGNAL_READER_TOOLS_MENU_INITIALIZED) {
            // Only a user id exactly equal to the empty string keeps the row out of the menu.
            if (!"".equals(MondadoriHelpers.getPreferenceString("userid")))
                SignalCenter.getInstance().sendSignal(this,
                        new Signal(R.string.SIGNAL_READER_REGISTER_TOOLS_MENU_ROW, this));
        }
        return null;
    }


    private void showConfirmDialog() {
        // The dialog is built on the helper's shared context rather than a passed-in Activity;
        // both button listeners dismiss it explicitly.
        final AlertDialog alertDialog = new CustomAlertDialogBuilder(MondadoriHelpers.getContext()).create();

        // Setting Dialog Title
        alertDialog.setTitle(MondadoriHelpers.getString(R.string.app_name));
        // Setting Dialog Message
        alertDialog.setMessage(MondadoriHelpers.getString(R.string.DOWNLOAD_NOTES_ALERT_TEXT));

        alertDialog.setButton(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_BTN_CANCEL),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });

        alertDialog.setButton2(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_BTN_PROCEED),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissed before the download starts, so the task's progress dialog is
                        // the only one showing while the request runs.
                        alertDialog.dismiss();
                        // initiate the download...
                        downloadNotes();
                    }
                });
        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * All parameters are collected here on the calling thread through preferences and synchronous
     * signal replies; only the HTTP call runs in the background task.
     */
    private void downloadNotes() {
        String email = MondadoriHelpers.getPreferenceString("userEmail");
        String userId = MondadoriHelpers.getPreferenceString("userid");
        // The current issue id is used twice: as a URL parameter and as the lookup key for the
        // DBIssue that supplies the title.
        String currentIssue = (String) SignalCenter.getInstance().sendSignal(null,
                new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null));
        DBIssue issue = (DBIssue) SignalCenter.getInstance().sendSignal(null,
                new Signal(R.string.SIGNAL_NEWSSTAND_GET_DBISSUE, currentIssue));
        // Metadata is looked up by name; a null reply or a non-numeric meta_value makes the parse
        // below throw, and the empty catches swallow it.
        DBMetadata contentOffsetMeta = (DBMetadata) SignalCenter.getInstance().sendSignal(this,
                new Signal(R.string.SIGNAL_ISSUEDB_GET_METADATA, "CONTENTOFFSET"));
        DBMetadata appendixOffsetMeta = (DBMetadata) SignalCenter.getInstance().sendSignal(this,
                new Signal(R.string.SIGNAL_ISSUEDB_GET_METADATA, "APPENDIXOFFSET"));

        Integer contentOffset = null, appendixOffset = null;
        // Each offset is parsed on its own. One that fails stays null, so the defaults below
        // apply.
        try {
            contentOffset = Integer.parseInt(contentOffsetMeta.meta_value);
        } catch (Exception e) {}
        try {
            appendixOffset = Integer.parseInt(appendixOffsetMeta.meta_value);
        } catch (Exception e) {}

        // Example: CONTENTOFFSET "abc" fails to parse, so 3 is sent as the start offset; a value
        // of "7" is sent as 7.
        if (contentOffset == null) {
            // Se offset non presente viene impostato per default = 3
            contentOffset = 3;
        }
        // The appendix offset has no default: with CONTENTOFFSET 5 and no usable APPENDIXOFFSET,
        // the request carries stoff=5 and an empty endoff.
        String endOffset = "";
        if (appendixOffset != null) {
            endOffset = "" + appendixOffset;
        }

        // Keys are literal brace tokens passed with the CREATE_ZIP_NOTES string to
        // UrlHelpers.getUrl; each value is encoded with single-argument URLEncoder.encode, which
        // uses the platform's default charset.
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("{usrid}", URLEncoder.encode(userId));
        paramsMap.put("{eml}", URLEncoder.encode(email));
        paramsMap.put("{iss}", URLEncoder.encode(currentIssue));
        paramsMap.put("{ttl}", URLEncoder.encode(issue.title));
        paramsMap.put("{stoff}", URLEncoder.encode("" + contentOffset));
        paramsMap.put("{endoff}", URLEncoder.encode("" + endOffset));
        // A new task is created on every confirmation because an AsyncTask instance can execute
        // only once.
        CreateDownloadNotesTask task = new CreateDownloadNotesTask(paramsMap);
        task.execute( new Void[]{});

        Log.d("EMAIL", email + "," + userId + "," + currentIssue + "," + issue.title + "," + contentOffset + "," + appendixOffset);
    }

    /**
     * noNotes is set on the background thread in doInBackground and read in onPostExecute, which
     * AsyncTask runs afterwards on the UI thread.
     */
    class CreateDownloadNotesTask extends AsyncTask<Void, Void, Boolean> {
        private HashMap<String, String> paramsMap;
        ProgressDialog progress = null;
        boolean noNotes = false;

        public CreateDownloadNotesTask(HashMap<String, String> paramsMap) {
            this.paramsMap = paramsMap;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request; setCancelable(false) stops the back key
            // from dismissing it, so it stays up until onPostExecute.
            progress = new ProgressDialog(MondadoriHelpers.getContext(), R.style.MEBookAlertDialogStyle);
            progress.setIndeterminate(true);
            progress.setTitle(R.string.AFLIPIT_READER_SENDING_ISSUE_DATA);
            progress.setCancelable(false);
            progress.show();
            super.onPreExecute();
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result;
            // Whatever callUrl returns is ignored; only whether it returns or throws decides the
            // outcome.
            try {
                DownloadUploadHelper.callUrl(
                        UrlHelpers.getUrl(R.string.CREATE_ZIP_NOTES, paramsMap));
                result = true;
            } catch (Exception e) {
                // Only an HttpCallException whose error code is 204 (HTTP_NO_CONTENT) marks the
                // no-notes case; any other exception, network errors included, counts as a plain
                // failure.
                if ((e instanceof DownloadUploadHelper.HttpCallException) &&
                        (((DownloadUploadHelper.HttpCallException)e).errorCode == HttpURLConnection.HTTP_NO_CONTENT)) {
                    noNotes = true;
                }
                result = false;
            }

            return result;
        }
        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (progress != null) progress.dismiss();

            // Success takes precedence, then the no-content flag, then the generic failure; the
            // three alerts differ only in their message text.
            if (success) {
                MondadoriHelpers.showAlertDialog((Activity)MondadoriHelpers.getContext(),
                        MondadoriHelpers.getString(R.string.app_name),
                        MondadoriHelpers.getString(R.string.AFLIPIT_READER_ALERT_DOWNLOAD_NOTES_SUCCESS),
                        1,
                        new String[] {"Ok"},
                        new Object[] {null},
                        true);
            } else if(noNotes) {
                MondadoriHelpers.showAlertDialog((Activity)MondadoriHelpers.getContext(),
                        MondadoriHelpers.getString(R.string.app_name),
                        MondadoriHelpers.getString(R.string.AFLIPIT_READER_ALERT_DOWNLOAD_NOTES_NO_CONTENT),
                        1,
                        new String[] {"Ok"},
                        new Object[] {null},
                        true);
            } else {
                MondadoriHelpers.showAlertDialog((Activity)MondadoriHelpers.getContext(),
                        MondadoriHelpers.getString(R.string.app_name),
                        MondadoriHelpers.getString(R.string.AFLIPIT_READER_ALERT_DOWNLOAD_NOTES_FAIL),
                        1,
                        new String[] {"Ok"},
                        new Object[] {null},
                        true);

            }
        }
    }
}
