/*
 * Handles every signal this plugin receives for the extra content attached to issue pages:
 * opening, streaming, downloading, unzipping, playing and deleting it. processSignals routes each
 * signal ID to a handler. Page and menu clicks load the embed and its extra contents from the
 * embedded-object service, then go to a page, handle an http URL, open a local copy, offer
 * open-or-download, or start a DownloadEmbeddedObjectTask. That task can ask the server for the
 * size and wait for the user to confirm, then downloads and unpacks zip archives before reopening
 * the content locally. Galleries are fetched by a three-thread pool into a temp folder, and a
 * signal then shows them. mParentActivity, mPlayer, mProgressDialog and mDownloadObjectTask are
 * shared by all of these paths, and the reader-init signal must come before any audio is played.
 */
package it.galvenex.MondadoriEDU.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.data.DBEMbeddedObject;
import it.galvenex.MondadoriEDU.data.DBEMbeddedObjectExtraInfo;
import it.galvenex.MondadoriEDU.data.DBEmbeddedObjectService;
import it.galvenex.MondadoriEDU.data.DBExtraContent;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PIExtraContent extends PIBasePlugin {

    /**
     * Created afresh in each DownloadEmbeddedObjectTask.onPreExecute and shown, updated and
     * dismissed from downloadRemoteFile and the task callbacks. A newer task replaces the dialog
     * of an older one.
     */
    ProgressDialog mProgressDialog;
    /**
     * Set on the UI thread while a downloaded zip is being unpacked. It is dismissed by the
     * runnable posted after unzip and again in onPostExecute whenever it is non-null.
     */
    AlertDialog mUnzipDialog;

    /**
     * A Handler built with no Looper argument binds to the thread that constructs the plugin. The
     * runnables posted from background download code run there, so the plugin must be created on
     * the UI thread for those dialog calls to be valid.
     */
    Handler handler = new Handler();

    /**
     * Set only by the reader-init signal. The audio player looks up the plugin container and
     * inflates its layout through this activity, so that signal has to arrive before any audio URI
     * is played.
     */
    private Activity mParentActivity;

    /**
     * Single player shared by every audio request. A null value means no player and no attached
     * player layout. The close and error handlers release it and set it back to null, so the next
     * play builds everything again.
     */
    private MediaPlayer mPlayer;
    View audioplayerLayout;
    ProgressDialog progressPlayer;
    /**
     * Kept so that a player layout which is no longer shown can be re-added with the same
     * bottom-right placement.
     */
    RelativeLayout.LayoutParams playerParams;

    /**
     * Holds the mode the fullscreen button should switch to next. The first setGalleryLayout(lq,
     * true, f) sets it to false. A tap then calls setGalleryLayout(hq, false, f), which sets it to
     * true, and the next tap returns to (lq, true).
     */
    private Boolean isFullScreen;
    /**
     * True only for GALLERYHQ embeds. setGalleryLayout reads it to show or hide the fullscreen
     * button.
     */
    private Boolean galleryIsHQ;
    /**
     * Gallery captions in the same order as the images. The item-selected listener indexes it by
     * adapter position, and null means no captions are shown.
     */
    private ArrayList<String> imageCaptions;
    private ExtraContentMenuDialog extraMenuDialog;

    /**
     * Each construction adds the same four extensions to the static set, and the set ignores
     * duplicates. These are the extensions openButtonVisible and the can-open-remotely signal
     * treat as streamable from the server.
     */
    public PIExtraContent() {
        fileToOpenRemotelyExtensions.add("mp3");
        fileToOpenRemotelyExtensions.add("mp4");
        fileToOpenRemotelyExtensions.add("html");
        fileToOpenRemotelyExtensions.add("htm");
    }

    @Override
    public String getName() {
        // Returns the fully qualified class name, so every instance reports the same name.
        return getClass().getName();
    }


    @Override
    public Object processSignals(IPlugin sender, Signal message) {
        if(message.getID() == R.string.SIGNAL_READER_INIT_PLUGINS) {
            this.initPlugin((Activity) message.getData());
        } else if (message.getID() == R.string.SIGNAL_OPEN_EXTRA) {
            String idEmbed = (String) message.getData();
            // The embed id arrives as a String and is parsed here; text that is not numeric throws
            // NumberFormatException.
            DBEMbeddedObject embeddedObject = DBEmbeddedObjectService.getInstance().getEmbeddedObject(Integer.valueOf(idEmbed));
            this.openLocalEmbeddedObject(embeddedObject, MondadoriHelpers.getIssuesPath());
        } else if (message.getID() == R.string.SIGNAL_VIEWER_OPEN_GALLERY) {
            this.setGalleryLayout(R.layout.fotogallery_lq,true,(String) message.getData());
        } else if (message.getID() == R.string.SIGNAL_PAGE_EXTRACONTENT_CLICKED) {
            this.onPageEmbeddedObjectClick((String) message.getData());
        } else if (message.getID() == R.string.SIGNAL_MENU_EXTRACONTENT_CLICKED) {
            // The data is expected as three strings in this order: content name, embed id and base
            // issues path.
            String[] pars = (String[]) message.getData();
            this.onMenuEmbeddedObjectClick(pars[0], pars[1], pars[2]);
        } else if(message.getID() == R.string.SIGNAL_READER_OPEN_BROWSER) {
            Object[] params = (Object[]) message.getData();
            String url = (String) params[0];
            Boolean openUrlWithIntent = (Boolean) params[1];
            // Forwards the URL as a browser-dialog request with a fixed true second flag and the
            // sender's open-with-intent flag third.
            Signal sgnl = new Signal(R.string.SIGNAL_SHOW_BROWSER_DIALOG, new Object[]{url, true, openUrlWithIntent});
            SignalCenter.getInstance().sendSignal(this, sgnl);
        } else if (message.getID() == R.string.SIGNAL_EXTRACONTENT_DELETE_ALL) {
            this.deleteAllExtraContents();
        } else if (message.getID() == R.string.SIGNAL_EXTRACONTENT_STOP_DOWNLOAD) {
            // Only the most recently started download task is tracked, so only that one is
            // cancelled. cancel(true) interrupts its thread, and the task's download listener
            // reports the cancellation.
            if (mDownloadObjectTask != null) {
                mDownloadObjectTask.cancel(true);
            }
        } else if (message.getID() == R.string.SIGNAL_EXTRACONTENT_VIEW_DOCUMENT) {
            // The data is Object[]{String[]{uri, fileName}, Boolean isFluidVersion}.
            Object[] parameters = (Object[]) message.getData();
            String[] pars = (String[]) parameters[0];
            Uri fileUri = Uri.parse(pars[0]);
            String fileName = pars[1];
            Boolean isFluidVersion = (Boolean) parameters[1];
            this.viewDocument(fileUri, fileName, isFluidVersion);
        } else if (message.getID() == R.string.SIGNAL_EXTRACONTENT_CAN_OPEN_REMOTELY) {
            String[] pars = (String[]) message.getData();
            return fileToOpenRemotelyExtensions.contains(MimeTypeMap.getFileExtensionFromUrl(pars[0]));
        } else if (message.getID() == R.string.SIGNAL_READER_AUDIO_NOTES_WILL_OPEN) {
            // When audio notes open, a playing player is paused and the button icon goes back to
            // play. The layout always exists here because it is created together with mPlayer.
            if (mPlayer != null && mPlayer.isPlaying()) {
                mPlayer.pause();
                ImageButton play = (ImageButton) audioplayerLayout.findViewById(R.id.btnAudioplayerPlay);
                play.setImageResource(R.drawable.btn_audio_background_play);
            }
        }

        return null;
    }

    private void initPlugin(Activity parentActivity) {
        this.mParentActivity = parentActivity;
    }

    /**
     * Convenience overload with no chosen content, so the embed's first content is opened.
     */
    private void openLocalEmbeddedObject(DBEMbeddedObject embeddedObject, String baseFilePath) {
        openLocalEmbeddedObject(embeddedObject, baseFilePath, null);
    }

    /** Opens the chosen content of the embed, or its first one when none was chosen. */
    private void openLocalEmbeddedObject(DBEMbeddedObject embeddedObject, String baseFilePath, DBExtraContent chosenContent) {
        // If no content was chosen and the group is empty, extraContents[0] throws
        // ArrayIndexOutOfBoundsException.
        DBExtraContent[] extraContents = DBEmbeddedObjectService.getInstance().getExtraContentsByEmbedGroup(String.valueOf(embeddedObject.idEmbed));
        DBExtraContent extraContent = chosenContent != null ? chosenContent : extraContents[0];
        // Cleared first so a non-gallery open does not keep captions from an earlier gallery.
        this.imageCaptions=null;
        // For example, base "/d/issues" and idIssue "42" give "/d/issues/42".
        String issuePath = baseFilePath + "/" + embeddedObject.idIssue;
        String localExtraUrl = this.solveExtraPath(extraContent.url, issuePath);
        Log.i("MEBOOK", "Embedded object " + embeddedObject.idEmbed +
                ", type: " + embeddedObject.embedType +
                ", page = " + embeddedObject.page);

        // SINGLE embeds branch on contentType. A content type not listed here does nothing.
        if(embeddedObject.embedType.equalsIgnoreCase("SINGLE")) {
            if(extraContent.contentType.equalsIgnoreCase("URL")) {
                this.viewDocument(Uri.parse(localExtraUrl), getFilenameFromPath(localExtraUrl), false);
            } else if (extraContent.contentType.equalsIgnoreCase("VIDEO")||extraContent.contentType.equalsIgnoreCase("VIDEOLQ")) {
                this.setVideoLayout(localExtraUrl, false);
            } else if (extraContent.contentType.equalsIgnoreCase("VIDEOHQ")) {
                this.setVideoLayout(localExtraUrl, true);
            } else if (extraContent.contentType.equalsIgnoreCase("BIO")) {
                Signal sgnl = new Signal(R.string.SIGNAL_SHOW_BROWSER_DIALOG, new Object[]{localExtraUrl,false, true});
                SignalCenter.getInstance().sendSignal(this, sgnl);
            }
        } else if(embeddedObject.embedType.equalsIgnoreCase("GALLERY") ||embeddedObject.embedType.equalsIgnoreCase("GALLERYLQ")||embeddedObject.embedType.equalsIgnoreCase("GALLERYHQ")) {
            // Captions are rebuilt in content order. The gallery shown is the folder of the first
            // or chosen content's path, for example "/d/42/extra/gal/01.jpg" gives
            // "/d/42/extra/gal".
            this.galleryIsHQ=embeddedObject.embedType.equalsIgnoreCase("GALLERYHQ");
            ArrayList<String> imageUrls = new ArrayList<String>();
            this.imageCaptions=new ArrayList<String>();
            for(DBExtraContent currExtraContent : extraContents) {
                imageUrls.add("file://" + solveExtraPath(currExtraContent.url, issuePath));
                this.imageCaptions.add(currExtraContent.contentTitle);
            }
            String galleryFolder = this.getFolderFromPath(localExtraUrl);
            this.setGalleryLayout(R.layout.fotogallery_lq,true,galleryFolder);
        }
    }

    private void manageHttpExtraContent(String issuePath,String idEmbed) {
        DBEMbeddedObject embeddedObject = DBEmbeddedObjectService.getInstance().getEmbeddedObject(Integer.valueOf(idEmbed));
        DBExtraContent[] extraContents = DBEmbeddedObjectService.getInstance().getExtraContentsByEmbedGroup(idEmbed);
        DBExtraContent extraContent = extraContents[0];
        String extraUrl = extraContent.url;
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(extraUrl);
        if(embeddedObject.embedType.equalsIgnoreCase("SINGLE")) {
            if(extraContent.contentType.equalsIgnoreCase("URL")) {
                if (fileExtension!=null&& openButtonVisible(extraContent, embeddedObject.idEmbed)) {
                    viewDocument(Uri.parse(extraUrl), getFilenameFromPath(extraUrl), false);
                } else {
                    // With idExtraContent 7 and extension "pdf", the cache path is issuePath +
                    // "/localextra/7.pdf". Later opens find this file and skip the download.
                    final String localFilePath = issuePath + "/localextra/" + extraContent.idExtraContent + "." + fileExtension;

                    if(MondadoriHelpers.fileExistAtPath(localFilePath)) {
                        //existsFile
                        viewDocument(Uri.fromFile(new File(localFilePath)), getFilenameFromPath(localFilePath), false);
                    } else {
                        if (!MondadoriHelpers.createDirIfNotExistsAtPath(issuePath + "/localextra")) {
                            Log.d("MEBOOK", "Error on creation localextra folder.");
                        } else {
                            // A blocking wait dialog is shown before the download starts and
                            // dismissed in onPostExecute, whether the download succeeded or
                            // failed.
                            final AlertDialog downloadDialog = MondadoriHelpers.showAlertSyncDialog("Attendere...", "Il contenuto richiesto deve essere scaricato.");

                            // Downloads extraUrl to localFilePath. In onPostExecute a non-null
                            // exception field means failure: the view-failed signal is sent and no
                            // document is opened.
                            AsyncHttpDownloadFile httpPost = new AsyncHttpDownloadFile(extraUrl,localFilePath) {
                                @Override
                                protected void onPostExecute(String result) {
                                    super.onPostExecute(result);

                                    downloadDialog.dismiss();
                                    if (exception == null)
                                        viewDocument(Uri.fromFile(new File(localFilePath)), getFilenameFromPath(extraUrl), false);
                                    else {
                                        Signal sgnl = new Signal(R.string.SIGNAL_EXTRACONTENT_VIEW_DOCUMENT_FAILED, null);
                                        SignalCenter.getInstance().sendSignal(PIExtraContent.this, sgnl);
                                    }
                                }
                            };

                            // Only failures raised while starting the task are caught here.
                            // Download errors arrive later through the exception field.
                            try {
                                httpPost.execute();
                            } catch (Exception e) {
                                Log.e("MEBOOK", "Error downloading remote document " + extraUrl, e);
                            }
                        }
                    }

                }
            } else if (extraContent.contentType.equalsIgnoreCase("VIDEO")||extraContent.contentType.equalsIgnoreCase("VIDEOLQ")) {
                // An http URL passes through solveExtraPath unchanged because it starts with
                // neither "extra/" nor "classic-issue:/". setVideoLayout then parses it as a web
                // URI.
                this.setVideoLayout(this.solveExtraPath(extraContent.url, issuePath), false);
            } else if (extraContent.contentType.equalsIgnoreCase("VIDEOHQ")) {
                this.setVideoLayout(this.solveExtraPath(extraContent.url, issuePath), true);
            } else if (extraContent.contentType.equalsIgnoreCase("BIO")) {
                String url = this.solveExtraPath(extraContent.url, issuePath);
                Signal sgnl = new Signal(R.string.SIGNAL_SHOW_BROWSER_DIALOG, new Object[]{url,false, true});
                SignalCenter.getInstance().sendSignal(this, sgnl);
            }
        } else if(embeddedObject.embedType.equalsIgnoreCase("GALLERY") ||embeddedObject.embedType.equalsIgnoreCase("GALLERYLQ")||embeddedObject.embedType.equalsIgnoreCase("GALLERYHQ")) {
            // The remote images are collected in order and handed to openGallery, which downloads
            // them before the gallery is shown.
            this.galleryIsHQ=embeddedObject.embedType.equalsIgnoreCase("GALLERYHQ");
            ArrayList<String> imageUrls = new ArrayList<>();
            this.imageCaptions=new ArrayList<>();
            for(DBExtraContent currExtraContent : extraContents) {
                imageUrls.add(this.solveExtraPath(currExtraContent.url, issuePath));
                this.imageCaptions.add(currExtraContent.contentTitle);
            }
            this.openGallery(imageUrls,this.galleryIsHQ);
        }
    }

    /**
     * Only SINGLE embeds are handled, and always with their first content. The viewer URL template
     * is filled with {out}=play, the issue id and the encoded content URL.
     */
    private void openRemoteEmbeddedObject(String currentIssueId, DBEMbeddedObject embeddedObject, String localFileName) {
        Log.i("MEBOOK", "Embedded object " + embeddedObject.idEmbed +
                ", type: " + embeddedObject.embedType +
                ", page = " + embeddedObject.page);
        DBExtraContent[] extraContents = DBEmbeddedObjectService.getInstance().getExtraContentsByEmbedGroup(String.valueOf(embeddedObject.idEmbed));
        if(embeddedObject.embedType.equalsIgnoreCase("SINGLE")) {
            HashMap<String, String> par = new HashMap<String, String>();
            par.put("{out}", "play");
            par.put("{iss}", currentIssueId);
            // The raw content URL is URL-encoded so it fits inside a query value, for example
            // "extra/a b.mp3" becomes "extra%2Fa+b.mp3".
            par.put("{url}", URLEncoder.encode(extraContents[0].url));

            // The file name is passed separately because viewDocument guesses the MIME type from
            // it, not from the viewer URL.
            this.viewDocument(Uri.parse(UrlHelpers.getUrl(R.string.VIEWER_URL_EXTRACONTENT, par)),localFileName, false);
        }
    }

    /**
     * The MIME type guessed from the file name's extension chooses one of three routes: HTML goes
     * to the in-app browser dialog, MP3 goes to the background player unless this is the fluid
     * version, and anything else goes to a system chooser.
     */
    private void viewDocument(Uri uri, String fileName, Boolean isFluidVersion) {
        // For example, "notes.pdf" gives "pdf" and "application/pdf", "page.html" gives
        // "text/html", and an unknown extension gives a null MIME type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        Log.d("MEBOOK", extension + " mime type guess: " + mimeType);

        if ("text/html".equals(mimeType)) {
            Signal sgnl = new Signal(R.string.SIGNAL_SHOW_BROWSER_DIALOG, new Object[]{uri.toString(), true, true});
            SignalCenter.getInstance().sendSignal(this, sgnl);
            // The viewer is hidden with a "false" payload while the browser dialog shows the page.
            Signal sgnl_to_viewer = new Signal(R.string.SIGNAL_VIEWER_SET_VISIBLE, "false");
            SignalCenter.getInstance().sendSignal(null, sgnl_to_viewer);
        } else if ("audio/mpeg".equals(mimeType) && !isFluidVersion) {
            openBackgroundPlayerWithUri(uri);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // NEW_TASK is added because the activity is started from the helper context rather
            // than from an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if(uri.toString().contains("it.galvenex.MondadoriEDU"))
            {
                String uriStringParsed = "content://it.galvenex.MondadoriEDU";
                String[] stringSepareted = uri.toString().split("it.galvenex.MondadoriEDU");
                uri = Uri.parse(uriStringParsed + stringSepareted[1]);
            }

            // With no known MIME type only the data is set, so the chooser lists whatever handles
            // the URI alone.
            if(mimeType != null)
                intent.setDataAndType(uri, mimeType);
            else
                intent.setData(uri);

            String message = "Visualizza " + fileName + " con:";

            MondadoriHelpers.getContext().startActivity(Intent.createChooser(intent, message));
        }
    }

    /**
     * The first call creates the player, attaches its layout bottom-right in the plugin container
     * and wires its listeners. Later calls reuse them. Every call shows a loading dialog, resets
     * the player, sets the new source and prepares it asynchronously; playback starts in
     * onPrepared.
     */
    private void openBackgroundPlayerWithUri(Uri uri) {
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();

            final RelativeLayout mPluginViewsContainer = (RelativeLayout) mParentActivity.findViewById(R.id.pluginViewsContainer);
            audioplayerLayout = mParentActivity.getLayoutInflater().inflate(R.layout.audioplayer, mPluginViewsContainer, false);

            playerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            playerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            playerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            playerParams.bottomMargin = (int)MondadoriHelpers.convertPixelsToDp(2f);
            playerParams.rightMargin = (int)MondadoriHelpers.convertPixelsToDp(2f);

            mPluginViewsContainer.addView(audioplayerLayout, playerParams);
            // Brings the container above the reader so the player controls stay visible.
            mPluginViewsContainer.bringToFront();

            final ImageButton playpauseBtn = (ImageButton) audioplayerLayout.findViewById(R.id.btnAudioplayerPlay);

            // The icon shows the action a tap performs next: play while paused and pause while
            // playing.
            playpauseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPlayer.isPlaying()) {
                        mPlayer.pause();
                        playpauseBtn.setImageResource(R.drawable.btn_audio_background_play);
                    } else {
                        mPlayer.start();
                        playpauseBtn.setImageResource(R.drawable.btn_audio_background_pause);
                    }
                }
            });

            ImageButton closePlayer = (ImageButton) audioplayerLayout.findViewById(R.id.btnAudioplayerClose);

            // Close stops and releases the player, sets it to null and detaches the layout, so the
            // next audio request builds a new player.
            closePlayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPlayer.isPlaying()) {
                        mPlayer.stop();
                    }

                    mPlayer.release();
                    mPlayer = null;

                    mPluginViewsContainer.removeView(audioplayerLayout);
                }
            });

            // Dismisses the loading dialog from the latest call and starts playback once
            // preparation ends.
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    progressPlayer.dismiss();
                    mp.start();
                }
            });

            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playpauseBtn.setImageResource(R.drawable.btn_audio_background_play);
                }
            });

            // Tears the player down the same way close does. Returning true marks the error as
            // handled, so MediaPlayer does not go on to call the completion listener.
            mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    progressPlayer.dismiss();
                    mPlayer.reset();
                    mPlayer.release();
                    mPlayer = null;

                    mPluginViewsContainer.removeView(audioplayerLayout);

                    return true;
                }
            });
        }

        try {
            // The dialog cannot be cancelled, so the user waits until onPrepared or onError
            // dismisses it.
            progressPlayer = new ProgressDialog(MondadoriHelpers.getContext(), R.style.MEBookAlertDialogStyle);
            progressPlayer.setIndeterminate(true);
            progressPlayer.setTitle(R.string.AFLIPIT_READER_LOADING_AUDIOFILE);
            progressPlayer.setCancelable(false);
            progressPlayer.show();

            // Re-adds the player layout with the saved params when it is not currently shown.
            if(!audioplayerLayout.isShown()) {
                final RelativeLayout mPluginViewsContainer = (RelativeLayout) mParentActivity.findViewById(R.id.pluginViewsContainer);
                mPluginViewsContainer.addView(audioplayerLayout, playerParams);
                mPluginViewsContainer.bringToFront();
            }

            if (mPlayer != null) {
                if(mPlayer.isPlaying()) {
                    mPlayer.stop();
                }

                // reset() returns a reused player to the idle state, which MediaPlayer requires
                // before setDataSource can be called again.
                mPlayer.reset();
            }

            mPlayer.setDataSource(uri.toString());
            mPlayer.prepareAsync();
            final ImageButton playpauseBtn = (ImageButton) audioplayerLayout.findViewById(R.id.btnAudioplayerPlay);
            // The pause icon is set right away because playback starts automatically once
            // preparation ends.
            playpauseBtn.setImageResource(R.drawable.btn_audio_background_pause);

        } catch (IOException e) {
            Log.e("MEBOOK", "prepare() failed", e);
            progressPlayer.dismiss();
            Toast.makeText(MondadoriHelpers.getContext(), R.string.EXTRACONTENT_ERROR_MESSAGE, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Closes everything open in the viewer, then shows a dialog listing the embed's contents, one
     * row per content.
     */
    private void openMultiExtrasMenu(DBEMbeddedObject embed, DBExtraContent[] extraContents) {
        //close everything opened in the viewer
        Signal sgnl_close_viewer = new Signal(R.string.SIGNAL_VIEWER_CLOSE_ALL, null);
        SignalCenter.getInstance().sendSignal(this, sgnl_close_viewer);

        extraMenuDialog = new ExtraContentMenuDialog(MondadoriHelpers.getContext(),embed, extraContents);
        // requestFeature must come before initDialog calls setContentView, or Android throws an
        // AndroidRuntimeException.
        extraMenuDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        extraMenuDialog.initDialog();
        // With no contents the empty adapter set in initDialog stays, so the list's empty view is
        // shown.
        if(extraContents.length>0) {
            extraMenuDialog.initSectionsView(extraContents);
        }
        extraMenuDialog.show();
    }

    /**
     * Public so the menu dialog's close button can use it. It does nothing when no menu was ever
     * opened.
     */
    public void closeExtraMenuDialog()
    {
        if (extraMenuDialog!=null)
            extraMenuDialog.dismiss();
    }

    private void openGallery(ArrayList<String> imageUrls, Boolean isHQ) {
        // Images go to an "imagegallery/" folder under the app's temp folder. The trailing slash
        // matters because each runnable names its file destPath + "file" + index.
        String galleryPath = MondadoriHelpers.getAppPath() + "/" + MondadoriHelpers.getString(R.string.AFLIPIT_TEMPFOLDER)+"/imagegallery/";
        // When the downloads finish, the open-gallery signal carries this folder back through
        // processSignals to setGalleryLayout.
        this.startDownloadGallery(imageUrls,galleryPath,R.string.SIGNAL_VIEWER_OPEN_GALLERY);
    }

    /**
     * LAYOUT GALLERY.
     */
    private void setGalleryLayout(int layoutID, Boolean fullscreen, String imagesFolder)
    {
        // Each call builds a new dialog. The fullscreen button dismisses the current dialog and
        // calls this method again with the other layout and mode.
        Context ctx = MondadoriHelpers.getContext();

        final Dialog photoGalleryDialog = new Dialog(ctx,R.style.FullHeightDialog);
        photoGalleryDialog.setContentView(layoutID);
        photoGalleryDialog.setCancelable(true);

        ImageButton buttonClose = (ImageButton) photoGalleryDialog.findViewById(R.id.btnGalleryClose);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoGalleryDialog.dismiss();
            }
        });

        ImageButton buttonFullScreen = (ImageButton) photoGalleryDialog.findViewById(R.id.btnGalleryFullScreen);
        buttonFullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoGalleryDialog.dismiss();
                setGalleryLayout(isFullScreen ? R.layout.fotogallery_lq : R.layout.fotogallery_hq, isFullScreen, imagesFolder);
            }
        });

        // The fullscreen switch is offered only for HQ galleries.
        if (!galleryIsHQ){
            buttonFullScreen.setVisibility(View.GONE);
        } else {
            buttonFullScreen.setVisibility(View.VISIBLE);
        }

        MyCustomGallery gallery;
        final PhotoGalleryAdapter photoAdapter;

        // When fullscreen is false, the window is stretched to match the parent and the galleryHQ
        // view is used. When it is true, the galleryLQ view is used. Either way the adapter reads
        // its images from imagesFolder.
        if (!fullscreen){
            WindowManager.LayoutParams params = photoGalleryDialog.getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            photoGalleryDialog.getWindow().setAttributes(params);
            gallery = (MyCustomGallery) photoGalleryDialog.findViewById(R.id.galleryHQ);
            photoAdapter = new PhotoGalleryAdapter(ctx, imagesFolder + "/");
            isFullScreen = true;
        } else {
            gallery = (MyCustomGallery) photoGalleryDialog.findViewById(R.id.galleryLQ);
            photoAdapter = new PhotoGalleryAdapter(ctx, imagesFolder + "/");
            isFullScreen = false;
        }

        gallery.setAdapter(photoAdapter);
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView txt = (TextView) photoGalleryDialog.findViewById(R.id.txtGalleryCaption);
                // For position 2 of 5 with caption "Map" this shows "3/5 - Map", and with an empty
                // caption just "3/5". The caption list must have an entry for every position the
                // adapter reports.
                String txtCap = (position + 1) + "/" + parent.getCount();
                if(imageCaptions!=null && !imageCaptions.get(position).isEmpty())
                    txtCap+=" - " + imageCaptions.get(position);
                txt.setText(txtCap);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        photoGalleryDialog.show();
    }

    /**
     * END LAYOUT GALLERY.
     */

    private void setVideoLayout (String url, Boolean isHQ) {
        Uri uriVideo;
        if (url.startsWith("http://"))
            uriVideo=Uri.parse(url);
        else
            uriVideo=Uri.fromFile( new File (url) );
        this.viewDocument(uriVideo, getFilenameFromPath(url), false);
    }

    /**
     * Checks run in this order: a MULTIPLE embed opens the menu; an ANCHOR content jumps to a
     * page; an http URL goes to manageHttpExtraContent; a local copy opens directly; a streamable,
     * consultable file offers open, download or close. Otherwise a non-GALLERY embed is downloaded
     * straight away, and a GALLERY embed does nothing.
     */
    public void onMenuEmbeddedObjectClick(String extraContentName, String idEmbed, String baseFilePath) {
        final DBEMbeddedObject embeddedObject = DBEmbeddedObjectService.getInstance().getEmbeddedObject(Integer.valueOf(idEmbed));
        DBExtraContent[] extraContents = DBEmbeddedObjectService.getInstance().getExtraContentsByEmbedGroup(idEmbed);
        DBExtraContent extraContent = extraContents[0];
        final String currentIssueId = embeddedObject.idIssue;
        // The folder ends with "/", so for issue "42" and base "/d" it is "/d/42/".
        String issueFolder = baseFilePath
                + "/" + currentIssueId + "/";
        if("MULTIPLE".equalsIgnoreCase(embeddedObject.embedType)) {
            openMultiExtrasMenu(embeddedObject, extraContents);
        } else if("ANCHOR".equalsIgnoreCase(extraContent.contentType)) {
            // The ANCHOR url holds a 1-based page number and the viewer takes a 0-based index, so
            // "12" is sent as "11". Text that is not a number throws NumberFormatException.
            int page = Integer.parseInt(extraContent.url);
            Signal sgnl = new Signal(R.string.SIGNAL_VIEWER_GOTOPAGE, String.valueOf(page - 1));
            SignalCenter.getInstance().sendSignal(this, sgnl);
        } else if (extraContent.url.startsWith("http://")) {
            manageHttpExtraContent(issueFolder, idEmbed);
        } else {
            // For url "extra/v/clip.mp4" the folder is issueFolder + "extra/v" and the file name
            // is "clip.mp4".
            final String extraContentFolder = issueFolder + getFolderFromPath(extraContent.url);
            final String localFileName = getFilenameFromPath(extraContent.url);
            File localFile = new File(extraContentFolder, localFileName);

            if (localFile.exists()) {
                openLocalEmbeddedObject(embeddedObject, baseFilePath);
            } else if (openButtonVisible(extraContent, embeddedObject.idEmbed)) {
                // The title adds the extension, for example "Intro (mp4)".
                String dialogTitle = extraContentName + " ("
                        + MimeTypeMap.getFileExtensionFromUrl(localFileName) + ")";
                CustomAlertDialogBuilder dialog = (CustomAlertDialogBuilder) new CustomAlertDialogBuilder(
                        MondadoriHelpers.getContext()).setTitle(dialogTitle);
                dialog.setCancelable(true);
                dialog.setMessage(R.string.EXTRACONTENT_DOWNLOAD_OPEN_CHOICE);
                // The negative button streams the content remotely, the neutral one downloads it
                // after a size check (execute(true)), and the positive one only closes the dialog.
                dialog.setNegativeButton(MondadoriHelpers.getString(R.string.btn_extracontent_open), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openRemoteEmbeddedObject(currentIssueId, embeddedObject, localFileName);
                    }
                });
                dialog.setNeutralButton(MondadoriHelpers.getString(R.string.btn_extracontent_download), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDownloadObjectTask = new DownloadEmbeddedObjectTask(currentIssueId, embeddedObject, localFileName, extraContentFolder, MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_ALERT_DOWNLOADING));
                        mDownloadObjectTask.execute(true);
                    }
                });
                dialog.setPositiveButton(MondadoriHelpers.getString(R.string.btn_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            } else if (!embeddedObject.embedType.equalsIgnoreCase("GALLERY")) {
                mDownloadObjectTask = new DownloadEmbeddedObjectTask(currentIssueId, embeddedObject, localFileName, extraContentFolder, MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_ALERT_DOWNLOADING));
                mDownloadObjectTask.execute(true);
            }
        }
    }

    /**
     * An HTML page takes the folder one level above extraContentFolder (its text up to the last
     * "/") with it: that folder is cleared through deleteFiles and then removed with File.delete.
     * Any other file is deleted on its own. File.delete removes a directory only when it is empty.
     */
    private void deleteLocalExtraContent(String localFileName, String extraContentFolder) {
        File localFile;

        if (localFileName.endsWith(".html") || localFileName.endsWith(".htm")) {
            String localFolder = extraContentFolder.substring(0, extraContentFolder.lastIndexOf("/"));
            localFile = new File(localFolder);
            MondadoriHelpers.deleteFiles(localFolder); // Delete all
        } else {
            localFile = new File(extraContentFolder, localFileName);
        }

        if (localFile.exists()) {
            // Delete single
            localFile.delete();
        }

        // The toast is shown whether or not anything was actually deleted.
        Toast.makeText(MondadoriHelpers.getContext(), R.string.EXTRACONTENT_DELETED, Toast.LENGTH_SHORT).show();
    }

    /**
     * The current issue id comes from the return value of a synchronous signal. The user must
     * confirm, with delete on the negative button. The issue's extra folder is removed on a
     * background thread, then a toast and the extras-deleted signal follow on the UI thread.
     */
    private void deleteAllExtraContents() {
        // query current issue Id
        String currentIssueId = (String)SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null));
        // For issue "42" this gives issues path + "/42/extra".
        final String issueExtrasFolder = MondadoriHelpers.getIssuesPath() + "/" + currentIssueId + "/extra";

        new CustomAlertDialogBuilder(MondadoriHelpers.getContext())
            .setTitle(MondadoriHelpers.getString(R.string.AFLIPIT_READER_EXTRACONTENT_MENU_TITLE))
            .setMessage(MondadoriHelpers.getString(R.string.EXTRACONTENT_DELETE_ALL_CONFIRM))
            .setNegativeButton(MondadoriHelpers.getString(R.string.btn_extracontent_delete), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            MondadoriHelpers.deleteDirectory(issueExtrasFolder);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) { // called on UI thread
                            Toast.makeText(MondadoriHelpers.getContext(),
                                    MondadoriHelpers.getString(R.string.AFLIPIT_READER_EXTRACONTENT_DELETE_ALL_SUCCESS),
                                    Toast.LENGTH_SHORT).show();
                            SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_EXTRACONTENTS_DELETED, null));
                        }
                    }.execute();

                }
            })
            .setPositiveButton(MondadoriHelpers.getString(R.string.btn_dialog_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            })
            .show();
    }

    /**
     * Called from doInBackground, so every dialog call is posted through the handler. The file is
     * downloaded into extraContentFolder, and a zip whose name differs from localFileName is
     * unpacked there and then deleted. Any failure is wrapped into an IOException so the task
     * records it in one place.
     */
    private void downloadRemoteFile(String extraContentDownloadUrl,
            final String extraContentFolder, final String localFileName,
            DownloadUploadHelper.FileDownloadListener fileDownloadListener, final String progressMsg)
            throws IOException {
        try {
            handler.post(new Runnable() {
                public void run() {
                    mProgressDialog.setMessage(progressMsg);
                    mProgressDialog.show();
                }
            });

            Log.d("MEBOOK", "Loading extra content using url " + extraContentDownloadUrl.toString());
            String remoteFileName = DownloadUploadHelper.downloadFile(
                    extraContentDownloadUrl.toString(), extraContentFolder + "/",
                    3000,
                    fileDownloadListener);

            // For example, with localFileName "index.html" and the server's "index.zip", the
            // archive is unzipped. With localFileName "pack.zip" the zip is kept as it is. A
            // cancelled download is never unzipped. A null name ends in the catch as an
            // IOException.
            if(!fileDownloadListener.isDownloadCancelled() && !localFileName.equals(remoteFileName) && remoteFileName.endsWith(".zip")) {
                handler.post(new Runnable() {
                    public void run() {
                        mProgressDialog.dismiss();
                        //show unzip alert message
                        mUnzipDialog = MondadoriHelpers.showAlertSyncDialog(
                                MondadoriHelpers.getString(R.string.AFLIPIT_READER_SYNC_WAIT),
                                MondadoriHelpers.getString(R.string.unzip_message));
                    }
                });
                Log.d("MEBOOK", "File unzip..." + remoteFileName);

                UnzipManager unzipMan = new UnzipManager(extraContentFolder
                        + "/" + remoteFileName, extraContentFolder + "/");
                // Unzipping runs on this background thread, so the task does not finish until
                // extraction ends.
                unzipMan.unzip();

                File zipFile = new File(extraContentFolder + "/"
                        + remoteFileName);
                if (zipFile.exists()) {
                    zipFile.delete();
                }

                handler.post(new Runnable() {
                    public void run() {
                        mUnzipDialog.dismiss();
                    }
                });
            }
        } catch (Exception e) {
            Log.e("MEBOOK", e.getMessage(), e);
            throw new IOException(
                    "Download extra content file: errore nella chiamata al servizio.", e);
        }
    }

    /**
     * Shows a spinner, empties the destination folder, sends one runnable per URL to the
     * three-thread pool and waits for all of them. It then signals signalID with the destination
     * path. Files are named by 1-based position with %02d, so 1 gives "01" and 12 gives "12",
     * which keeps them in order.
     */
    private void startDownloadGallery(ArrayList<String> listUrls,final String destinatioPath,final Integer signalID) {
        new AsyncTask<Void, Void, Void>() {
            private ProgressDialog spinnerDialog;

            @Override
            protected void onPreExecute() {
                Context ctx = MondadoriHelpers.getContext();

                spinnerDialog = new ProgressDialog(ctx);
                spinnerDialog.setMessage("Caricamento in corso..");
                spinnerDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                spinnerDialog.setCancelable(false);
                spinnerDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                Log.d("MEBOOK", "Download process started...");

                File f = new File(destinatioPath);
                // Removing the previous gallery first keeps its images out of the new one.
                if (f.isDirectory())
                    MondadoriHelpers.deleteDirectory(destinatioPath);

                Log.d("MEBOOK", "Files deleted...");
                Collection<Future<?>> futures = new LinkedList<Future<?>>();
                for (int i=1;i<=listUrls.size();i++) {
                    try {
                        // A malformed URL is logged and skipped; the other images are still
                        // submitted.
                        futures.add(mDownloadGalleryExecutor.submit(new DownloadGalleryRunnable(new URL(listUrls.get(i-1)),destinatioPath,String.format("%02d", i))));
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // future.get blocks this background thread until each download finishes. Failures
                // are logged and the remaining futures are still awaited.
                for (Future<?> future : futures) {
                    try {
                        future.get(); // wait for a download to finish
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                spinnerDialog.dismiss();
                // The payload is the folder path, which the open-gallery signal passes on to
                // setGalleryLayout.
                Signal sgnl = new Signal(signalID, destinatioPath);
                SignalCenter.getInstance().sendSignal(null, sgnl);
            }
        }.execute();
    }

    /**
     * Core and maximum size are both 3 with an unbounded queue, so at most three images download
     * at once and the rest wait in the queue. The caller-runs handler is used only when the pool
     * rejects a task.
     */
    private ThreadPoolExecutor mDownloadGalleryExecutor = new ThreadPoolExecutor(3,3, 20000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(), new ThreadPoolExecutor.CallerRunsPolicy());

    /**
     * Drops everything from the last "#" on, then keeps the text after the last "/". For example,
     * "extra/a/b.pdf#p=3" gives "b.pdf", and a path with no "/" is returned whole.
     */
    public static String getFilenameFromPath(String path) {
        if(path.contains("#"))
            path = path.substring(0, path.lastIndexOf("#"));
        return path.substring(path.lastIndexOf("/")+1);
    }

    /**
     * Drops the fragment, then keeps the text before the last "/", so "extra/a/b.pdf#x" gives
     * "extra/a". A path with no "/" makes substring(0, -1) throw StringIndexOutOfBoundsException.
     */
    public static String getFolderFromPath(String path) {
        if(path.contains("#"))
            path = path.substring(0, path.lastIndexOf("#"));
        return path.substring(0,path.lastIndexOf("/"));
    }

    /**
     * Downloads one gallery image, with at most two attempts. A first failure raises retryCount to
     * 1 and the loop tries again; a second failure raises it to 2 and the loop ends. The exception
     * is only logged, so the Future completes normally.
     */
    class DownloadGalleryRunnable implements Runnable {

        String destPath;
        String filename;
        URL url;

        public DownloadGalleryRunnable(URL url, String destPath,String filename) {
            this.destPath = destPath;
            this.filename = filename;
            this.url=url;
        }

        @Override
        public void run() {
            Log.d("MEBOOK", "Downloading file: " + this.filename);

            boolean downloadSuccess = false;
            int retryCount = 0;
            while (!downloadSuccess && retryCount <= 1) {

                try {
                    downloadFile();
                    downloadSuccess = true;
                } catch (Exception e) {
                    Log.e("MEBOOK", e.getMessage(), e);
                    retryCount++;
                }
            }
        }

        private void downloadFile() throws IOException {

            File f = new File(destPath);

            // Several runnables reach this at the same time; mkdirs simply returns false when the
            // folder already exists.
            if (!f.isDirectory()) {
                f.mkdirs();
            }

            // For the third image the file is destPath + "file03". An existing file is not
            // downloaded again.
            String thumbsPath = destPath + "file" + filename;
            File file = new File(thumbsPath);
            if (!file.exists()) {
                Log.d("MEBOOK", "Downloading image file:" + thumbsPath);

                DownloadUploadHelper.downloadFile(this.url.toString(), thumbsPath, 3000, null);
            }
        }
    }

    /**
     * Static, so every instance reads and fills the same set of streamable extensions.
     */
    private static HashSet<String> fileToOpenRemotelyExtensions = new HashSet<String>();

    /**
     * True only when the URL's extension is streamable and the content is consultable. With
     * profilation off, or no extra-info record for the embed, consultable stays true.
     */
    private boolean openButtonVisible(DBExtraContent extraContent, int idEmbed) {
        boolean consultable = true;

        if (DBEmbeddedObjectService.getInstance().extraContentProfilationEnabled()) {
            DBEMbeddedObjectExtraInfo extraInfo = DBEmbeddedObjectService.getInstance().getExtraInfoByIdEmbed(idEmbed);
            if (extraInfo != null) {
                consultable = extraInfo.consultable;
            }
        }

        return fileToOpenRemotelyExtensions.contains(MimeTypeMap.getFileExtensionFromUrl(extraContent.url)) && consultable;
    }


    /**
     * Action-mode menu for content that is not stored locally. downloadEnabled and deleteEnabled
     * must be set before the mode starts, because onCreateActionMode reads them to decide which
     * items to add.
     */
    class OpenEmbeddedObjectCallback implements ActionMode.Callback {
        private static final int MENU_DOWNLOAD = 2;
        private static final int MENU_OPEN = 3;
        private static final int MENU_DELETE = 4;
        public String currentIssueId;
        public DBEMbeddedObject embeddedObject;
        public DBExtraContent extraContent;
        public String localFileName;
        public String extraContentFolder;
        public boolean downloadEnabled = false;
        public boolean deleteEnabled = false;

        public OpenEmbeddedObjectCallback(String currentIssueId, DBEMbeddedObject embeddedObject, DBExtraContent extraContent, String localFileName, String extraContentFolder) {
            super();
            this.currentIssueId = currentIssueId;
            this.embeddedObject = embeddedObject;
            this.extraContent = extraContent;
            this.localFileName = localFileName;
            this.extraContentFolder = extraContentFolder;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells Android the menu built in onCreateActionMode needs no update.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            DBEMbeddedObjectExtraInfo extraInfo = DBEmbeddedObjectService.getInstance().extraContentProfilationEnabled() ? DBEmbeddedObjectService.getInstance().getExtraInfoByIdEmbed(embeddedObject.idEmbed) : null;
            // The title comes from the extra-info record when profilation is on and a record
            // exists, otherwise from the content title. The extension is appended, for example
            // "Intro (mp4)".
            String embedTitle = extraInfo != null ? extraInfo.title : extraContent.contentTitle;
            mode.setTitle(embedTitle + " (" + MimeTypeMap.getFileExtensionFromUrl(extraContent.url) + ")") ;
            menu.add(Menu.NONE, MENU_OPEN, 0, R.string.btn_extracontent_open);
            if (this.deleteEnabled) {
                menu.add(Menu.NONE, MENU_DELETE, 0, R.string.btn_extracontent_delete);
            }
            if (this.downloadEnabled) {
                menu.add(Menu.NONE, MENU_DOWNLOAD, 0, R.string.btn_extracontent_download);
            }

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = false;

            switch(item.getItemId()) {
                case MENU_DOWNLOAD:
                    mDownloadObjectTask = new DownloadEmbeddedObjectTask(this.currentIssueId, this.embeddedObject, this.localFileName, this.extraContentFolder, MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_ALERT_DOWNLOADING));
                    mDownloadObjectTask.execute(true);
                    mode.finish();
                    result = true;
                    break;
                case MENU_OPEN:
                    // downloadEnabled marks content that is not yet local, so open streams it from
                    // the server. Otherwise the local copy is opened.
                    if (downloadEnabled) {
                        openRemoteEmbeddedObject(this.currentIssueId, this.embeddedObject, this.localFileName);
                    } else {
                        openLocalEmbeddedObject(this.embeddedObject, MondadoriHelpers.getIssuesPath());
                    }
                    mode.finish();
                    result = true;
                    break;
                case MENU_DELETE:
                    deleteLocalExtraContent(this.localFileName, this.extraContentFolder);
                    mode.finish();
                    result = true;
                    break;
            }

            // Stays false for an item id not listed here, so such a click counts as not handled.
            return result;
        }
    }

    /**
     * The Boolean parameter asks for a size check first. If the server reports a size, the task
     * stops after showing a confirmation, and that dialog's download button starts a new task with
     * false. Otherwise the file is downloaded and unpacked, and onPostExecute shows an error or
     * opens the content locally.
     */
    class DownloadEmbeddedObjectTask extends AsyncTask<Boolean, Integer, Void> {
        Exception mException = null;
        String currentIssueId;
        DBEMbeddedObject embeddedObject;
        String localFileName;
        String extraContentFolder;
        String downloadMessage;
        String remoteFileName;
        boolean fileSizeAlertDisplayed;
        DBExtraContent chosenContent; // the row chosen in a several-objects menu; null for the embed's first content

        public DownloadEmbeddedObjectTask(String currentIssueId, DBEMbeddedObject embeddedObject, String localFileName, String extraContentFolder, String downloadMsg) {
            super();
            this.currentIssueId = currentIssueId;
            this.embeddedObject = embeddedObject;
            this.localFileName = localFileName;
            this.extraContentFolder = extraContentFolder;
            this.downloadMessage = downloadMsg;
        }

        /**
         * Fluent setter; it must be called before execute because doInBackground reads
         * chosenContent.
         */
        DownloadEmbeddedObjectTask forContent(DBExtraContent content) {
            this.chosenContent = content;
            return this;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is only built here; downloadRemoteFile shows it when the transfer begins.
            mProgressDialog = new ProgressDialog(MondadoriHelpers.getContext());
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(false);
            // The cancel button interrupts the task and closes the dialog. A cancelled AsyncTask
            // gets onCancelled instead of onPostExecute, so no content is opened afterwards.
            mProgressDialog.setButton(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_BTN_CANCEL), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    DownloadEmbeddedObjectTask.this.cancel(true);
                    mProgressDialog.cancel();
                }
            });
        }

        @Override
        protected Void doInBackground(Boolean... params) {
            try {
                boolean checkFileSize = params[0];
                // Uses the menu row's content when one was set, otherwise the embed's first
                // content.
                DBExtraContent extraContent = this.chosenContent != null ? this.chosenContent : DBEmbeddedObjectService.getInstance().
                        getExtraContentsByEmbedGroup(String.valueOf(this.embeddedObject.idEmbed))[0];

                HashMap<String, String> par = new HashMap<String, String>();
                par.put("{iss}", this.currentIssueId);
                par.put("{url}", MondadoriHelpers.encodeAnchor(extraContent.url));

                this.fileSizeAlertDisplayed = false;

                // The same URL template is used with {out}=size to ask the server for the file
                // size.
                if (checkFileSize) {
                    par.put("{out}", "size");
                    checkFileSize(UrlHelpers.getUrl(R.string.VIEWER_URL_EXTRACONTENT, par));
                }

                // Downloading is skipped when the task was cancelled or a size confirmation was
                // shown instead.
                if (!isCancelled() && !this.fileSizeAlertDisplayed) {
                    DownloadUploadHelper.FileDownloadListener fileDownloadListener = new DownloadUploadHelper.FileDownloadListener() {
                        // lenghtOfFile is filled in onConnectionEstabilished before any progress
                        // arrives. Progress is a running percentage: 512000 of 2048000 bytes gives
                        // 25.
                        long totalBytes = 0;
                        int lenghtOfFile = 0;

                        @Override
                        public void onProgressUpdate(Integer downloadedBytes) {
                            totalBytes += downloadedBytes;
                            DownloadEmbeddedObjectTask.this.publishProgress((int) (totalBytes * 100 / lenghtOfFile));
                        }


                        @Override
                        public boolean isDownloadCancelled() {
                            return isCancelled();
                        }

                        @Override
                        public void onConnectionEstabilished(HttpURLConnection conn) {
                            lenghtOfFile = conn.getContentLength();

                            // The server's file name from the Content-Disposition header is stored
                            // in this task's field.
                            remoteFileName = DownloadUploadHelper.getFilenameFromContentDispositionHeader(conn.getHeaderField("Content-Disposition"));
                        }
                    };
                    
                    // The same parameter map is reused, and {out} now asks for the download
                    // itself.
                    par.put("{out}", "download");
                    downloadRemoteFile(UrlHelpers.getUrl(R.string.VIEWER_URL_EXTRACONTENT, par)
                            , this.extraContentFolder, this.localFileName, fileDownloadListener, this.downloadMessage);
                }
            } catch (IOException e) {
                Log.e("MEBOOK", "Error in downloading extra content", e);
                mException = e;
            }

            return null;
        }

        @Override
        protected void onProgressUpdate (Integer...progress) {
            // Runs on the UI thread, so the progress dialog can be updated directly.
            mProgressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // A dialog left open by unzipping is dismissed here as well, in case the posted
            // dismiss has not run yet.
            mProgressDialog.dismiss();
            if(mUnzipDialog != null) {
                mUnzipDialog.dismiss();
            }

            // On failure a warning alert is shown. Without a size prompt the content is opened
            // with chosenContent, so a menu row opens its own content rather than the embed's
            // first.
            if(mException != null) {
                MondadoriHelpers.showAlertDialog(null,
                        MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_ALERT_WARNING),
                        MondadoriHelpers.getString(R.string.EXTRACONTENT_ERROR_MESSAGE), 1,
                        new String[] { "Ok" },
                        new Object[] {null},
                        true);
            } else if (!this.fileSizeAlertDisplayed) {
                openLocalEmbeddedObject(this.embeddedObject, MondadoriHelpers.getIssuesPath(), this.chosenContent);
            }
        }

        /**
         * The server replies with the size as text. A blank reply means no confirmation is needed.
         * Any other text sets the flag and posts an alert to the UI thread; its download button
         * starts a fresh task with execute(false), so the size is not checked again, and
         * chosenContent carries over.
         */
        private void checkFileSize(String extraContentSizeUrl) throws IOException {
            final String fileSize = DownloadUploadHelper.callUrl(extraContentSizeUrl, 6000);

            Log.i("MEBOOK", "Extra content file size: " + fileSize);

            // For example, " " trims to "" and the download goes ahead, while "12 MB" triggers the
            // alert with that value in the message.
            if (!"".equals(fileSize.trim())) {
                this.fileSizeAlertDisplayed = true;

                handler.post(new Runnable() { // show popup on UI thread
                    public void run() {
                        String message = MondadoriHelpers.getContext().getString(R.string.EXTRACONTENT_FILESIZE_DIALOG_MESSAGE, fileSize);

                        showFileSizeAlertDialog(fileSize, message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mDownloadObjectTask = (new DownloadEmbeddedObjectTask(currentIssueId,
                                        embeddedObject, localFileName, extraContentFolder,
                                        MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_ALERT_DOWNLOADING))).forContent(chosenContent);
                                mDownloadObjectTask.execute(false);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * ArrayAdapter shows each row by calling toString, so the label is what the list displays.
     */
    static class ExtraContentMenuItem {
        public String label;
        public Integer id;

        public ExtraContentMenuItem(Integer id, String label) {
            this.label = label;
            this.id = id;
        }

        @Override
        public String toString() {
            return this.label;
        }
    }

    /**
     * Menu dialog for a MULTIPLE embed: one row per extra content. A row either opens its local
     * copy or offers to open it remotely or download it.
     */
    private class ExtraContentMenuDialog extends Dialog {
        private ImageButton closeBtn;
        private ListView firstLevelListView;
        private DBEMbeddedObject embed;
        private DBExtraContent[] extraContents;

        public ExtraContentMenuDialog(Context context, DBEMbeddedObject embed, DBExtraContent[] extraContents) {
            super(context);
            this.extraContents = extraContents;
            this.embed = embed;
            // The embed object passed in is changed to SINGLE, so reopening a row through
            // onPageClickOpenExtra opens that content instead of showing this menu again. Anyone
            // else holding the same object also sees SINGLE.
            this.embed.embedType = "SINGLE";
        }

        public void initDialog () {
            setContentView(R.layout.popup_extracontent_navigation);
            ((ImageButton) findViewById(R.id.deleteAllButton)).setVisibility(View.GONE);

            this.closeBtn = (ImageButton) findViewById(R.id.closeButton);
            this.firstLevelListView = (ListView) findViewById(R.id.firstLevelListView);

            this.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });

            this.closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeExtraMenuDialog();
                }
            });

            // The adapter starts empty, so the no-content view shows until initSectionsView fills
            // the list.
            this.firstLevelListView.setEmptyView(findViewById(R.id.noExtraContent));
            this.firstLevelListView.setAdapter(new ArrayAdapter(this.getContext(), R.layout.extracontent_navigation_item, R.id.itemCell));
            this.firstLevelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row position indexes extraContents, which only works because
                    // initSectionsView adds the rows from the same array in the same order.
                    DBExtraContent extraContent = extraContents[position];

                    String issueFolder = MondadoriHelpers.getIssuesPath()
                            + "/" + embed.idIssue + "/";
                    String extraContentFolder = issueFolder + PIExtraContent.getFolderFromPath(extraContent.url);
                    String localFileName = PIExtraContent.getFilenameFromPath(extraContent.url);
                    File localFile = new File(extraContentFolder, localFileName);

                    // The one-element array makes this row's content index 0, and since the embed
                    // is now SINGLE it opens directly.
                    if (localFile.exists()) {
                        DBExtraContent[] extraContents = {extraContent};
                        onPageClickOpenExtra(embed, extraContents);
                    } else {
                        String dialogTitle = extraContent.contentTitle + " ("
                                + MimeTypeMap.getFileExtensionFromUrl(localFileName) + ")";
                        CustomAlertDialogBuilder dialog = (CustomAlertDialogBuilder) new CustomAlertDialogBuilder(
                                MondadoriHelpers.getContext()).setTitle(dialogTitle);
                        dialog.setCancelable(true);
                        dialog.setMessage(R.string.EXTRACONTENT_DOWNLOAD_OPEN_CHOICE);
                        dialog.setNegativeButton(MondadoriHelpers.getString(R.string.btn_extracontent_open), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Builds the same remote play URL as openRemoteEmbeddedObject, but
                                // for this row's content instead of the embed's first.
                                HashMap<String, String> par = new HashMap<String, String>();
                                par.put("{out}", "play");
                                par.put("{iss}", embed.idIssue);
                                par.put("{url}", URLEncoder.encode(extraContent.url));

                                viewDocument(Uri.parse(UrlHelpers.getUrl(R.string.VIEWER_URL_EXTRACONTENT, par)),
                                        localFileName, false);
                            }
                        });
                        dialog.setNeutralButton(MondadoriHelpers.getString(R.string.btn_extracontent_download), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // forContent makes the task download and then open this row's
                                // content rather than the embed's first.
                                mDownloadObjectTask = new DownloadEmbeddedObjectTask(embed.idIssue, embed, localFileName, extraContentFolder, MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_ALERT_DOWNLOADING)).forContent(extraContent);
                                mDownloadObjectTask.execute(true);
                            }
                        });
                        dialog.setPositiveButton(MondadoriHelpers.getString(R.string.btn_close), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                }
            });
        }

        /**
         * Replaces the empty adapter with one row per content, labelled by contentTitle, in array
         * order.
         */
        public void initSectionsView(DBExtraContent[] extraContents) {
            ArrayAdapter<ExtraContentMenuItem> sectionsAdapter =
                    new ArrayAdapter<ExtraContentMenuItem>(this.getContext(),
                            R.layout.extracontent_navigation_item, R.id.itemCell);

            for (int pos=0; pos<extraContents.length; pos++) {
                DBExtraContent extraContent = extraContents[pos];
                sectionsAdapter.add(new ExtraContentMenuItem(extraContent.idExtraContent, extraContent.contentTitle));
            }

            this.firstLevelListView.setAdapter(sectionsAdapter);
        }
    }

    public String solveExtraPath(String extraContentUrl, String issuePath) {
        String extraPath = new String(extraContentUrl);
        if(extraPath.contains("#")) {
            extraPath = extraPath.substring(0, extraPath.lastIndexOf("#"));
        }

        // The length checks only require the string to be at least as long as its prefix: 6
        // characters for "extra/" and 15 for "classic-issue:/".
        if(extraPath.length() > 5 && extraPath.startsWith("extra/")) {
            if (extraPath.endsWith(".html") || extraPath.endsWith(".htm"))
                extraContentUrl = "file:///" + issuePath + "/" + extraContentUrl;
            else
                extraContentUrl = issuePath + "/" + extraContentUrl;
        } else if(extraPath.length() > 14 && extraPath.startsWith("classic-issue:/")) {
            if (extraPath.endsWith(".html") || extraPath.endsWith(".htm"))
                extraContentUrl = "file:///" + issuePath + "/" + extraContentUrl;
            else
                extraContentUrl = issuePath + "/" + extraContentUrl;
        }

        return extraContentUrl;
    }

    /**
     * Loads the embed and its content group for a tap on the page, then applies the same decision
     * chain as the menu path.
     */
    private void onPageEmbeddedObjectClick(String idEmbed) {
        DBEMbeddedObject embeddedObject = DBEmbeddedObjectService.getInstance().getEmbeddedObject(Integer.valueOf(idEmbed));
        DBExtraContent[] extraContents = DBEmbeddedObjectService.getInstance().getExtraContentsByEmbedGroup(idEmbed);
        onPageClickOpenExtra(embeddedObject, extraContents);
    }

    /**
     * Same order as the menu click path, with three differences: a local copy opens with this
     * content, streamable content starts an action mode with download enabled, and anything else
     * is downloaded with a size check, galleries included.
     */
    private void onPageClickOpenExtra(DBEMbeddedObject embeddedObject, DBExtraContent[] extraContents) {
        DBExtraContent extraContent = extraContents[0];
        String currentIssueId = embeddedObject.idIssue;
        String issueFolder = MondadoriHelpers.getIssuesPath()
                + "/" + currentIssueId + "/";
        if("MULTIPLE".equalsIgnoreCase(embeddedObject.embedType)) {
            openMultiExtrasMenu(embeddedObject, extraContents);
        } else if("ANCHOR".equalsIgnoreCase(extraContent.contentType)) {
            int page = Integer.parseInt(extraContent.url);
            Signal sgnl = new Signal(R.string.SIGNAL_VIEWER_GOTOPAGE, String.valueOf(page - 1));
            SignalCenter.getInstance().sendSignal(this, sgnl);

        } else if (extraContent.url.startsWith("http://")) {
            manageHttpExtraContent(issueFolder,String.valueOf(embeddedObject.idEmbed));
        } else {


            String extraContentFolder = issueFolder + getFolderFromPath(extraContent.url);
            String localFileName = getFilenameFromPath(extraContent.url);
            File localFile = new File(extraContentFolder, localFileName);

            if (localFile.exists()) {
                openLocalEmbeddedObject(embeddedObject, MondadoriHelpers.getIssuesPath(), extraContent);
            } else if (openButtonVisible(extraContent, embeddedObject.idEmbed)) {
                // Flags are set before the signal is sent because onCreateActionMode reads them
                // when the reader starts the mode.
                mOpenContentCallback = new OpenEmbeddedObjectCallback(currentIssueId, embeddedObject, extraContent, localFileName, extraContentFolder);
                mOpenContentCallback.downloadEnabled = true;
                Signal sgnl = new Signal(R.string.SIGNAL_READER_START_ACTIONMODE, mOpenContentCallback);
                SignalCenter.getInstance().sendSignal(null, sgnl);
            } else {
                mDownloadObjectTask = new DownloadEmbeddedObjectTask(currentIssueId, embeddedObject, localFileName, extraContentFolder, MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_ALERT_DOWNLOADING));
                mDownloadObjectTask.execute(true);
            }
        }
    }

    private OpenEmbeddedObjectCallback mOpenContentCallback;

    /**
     * The negative button runs the given download listener and the positive one only cancels;
     * either button closes the dialog.
     */
    private void showFileSizeAlertDialog(String fileSize, String message, DialogInterface.OnClickListener downloadClickListener) {
        new CustomAlertDialogBuilder(MondadoriHelpers.getContext())
            .setTitle(MondadoriHelpers.getString(R.string.EXTRACONTENT_FILESIZE_DIALOG_TITLE))
            .setMessage(message)
            .setNegativeButton(MondadoriHelpers.getString(R.string.btn_extracontent_download), downloadClickListener)
            .setPositiveButton(MondadoriHelpers.getString(R.string.btn_dialog_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            })
            .show();
    }

    /**
     * Only the most recently started download task; the stop-download signal cancels this one
     * alone.
     */
    DownloadEmbeddedObjectTask mDownloadObjectTask = null;
}
