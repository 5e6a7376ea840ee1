package it.galvenex.MondadoriEDU.newsstand;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.CustomAlertDialogBuilder;
import it.galvenex.MondadoriEDU.core.DownloadUploadHelper;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.NewsstandIssuesHelper;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.core.UrlHelpers;
import it.galvenex.MondadoriEDU.data.DBIssue;
import it.galvenex.MondadoriEDU.data.DBIssueMode;
import it.galvenex.MondadoriEDU.data.DBLocalIssue;
import it.galvenex.MondadoriEDU.data.DBLocalIssuesService;
import it.galvenex.MondadoriEDU.data.DBNewsstandService;
import it.galvenex.MondadoriEDU.data.UserPIDParserXML;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Newsstand screen that SignalCenter treats as a plugin: it is registered in onCreate and
 * unregistered in onDestroy. It also listens for action bar tab events and for commands from the
 * grid adapter, and turns each of them into a signal or a task.
 */
public class PINativeNewsstand extends Activity implements IPlugin, ActionBar.TabListener,
    GridNewsstandAdapter.IssueCommandListener {

  protected ViewGroup newsstandContainer = null;
  protected ProgressBar spinner = null;
  protected GridNewsstandAdapter newsstandAdapter = null;
  protected GridView mNewsstandGridView = null;
  /**
   * Created by ReadIssueTask and set back to null when that task finishes. The pause signal
   * dismisses it without clearing the field, so the resume signal can show the same dialog again
   * while a read is still pending.
   */
  private ProgressDialog mProgressDialog;
  /**
   * Limits the login reminder shown after a completed download to once for each instance of this
   * activity.
   */
  private boolean mLoginAlertShown = false;

  @Override
  public Object processSignals(IPlugin plugin, Signal message) {
    if (message.getID() == R.string.SIGNAL_NEWSSTAND_SHOW) {
      // The payload is compared with the string "true", so any other value, including null, hides
      // the container.
      newsstandContainer.setVisibility("true".equals(message.getData()) ? View.VISIBLE : View.GONE);
      if ("true".equals(message.getData())) {
      }
    } else if (message.getID() == R.string.SIGNAL_NEWSSTAND_ACTIVITY) {
      // Hands this activity to other plugins so they can use it as a context or host.
      return PINativeNewsstand.this;
    } else if (message.getID() == R.string.SIGNAL_SET_SYSTEM_UI_HIDE) {
      this.getActionBar().hide();
    } else if (message.getID() == R.string.SIGNAL_SET_SYSTEM_UI_VISIBLE) {
      this.getActionBar().show();
    } else if (message.getID() == R.string.SIGNAL_GET_ACTIONBAR_HEIGHT) {
      return this.getActionBar().getHeight();
    } else if (message.getID() == R.string.SIGNAL_NEWSSTAND_ISSUE_EXIST) {
      String id = (String) message.getData();
      // An issue counts as present when the folder getIssuesPath()/id exists. The answer is the
      // string "true" or "false", not a Boolean.
      File issueDir = new File(MondadoriHelpers.getIssuesPath() + "/" + id);
      return (issueDir.isDirectory()) ? "true" : "false";
    } else if (message.getID() == R.string.SIGNAL_ISSUE_UNZIP_COMPLETE) {
      // Expected payload: index 0 is the issue id, index 2 is the chapter id (an Integer that may
      // be null), and index 3 is the fluid flag. Index 1 is not read here. Boolean.TRUE.equals
      // makes a null flag count as standard.
      final Object[] issueData = (Object[]) message.getData();
      final String idIssue = (String) issueData[0];
      final Integer idChapter = (Integer) issueData[2];
      final boolean isFluid = Boolean.TRUE.equals((Boolean) issueData[3]);
      if (!isFluid) {
        // A local version is stored only when a whole standard issue finishes, meaning the chapter
        // is null or 0. Storing the catalogue issue_version here makes the later comparison in
        // UpdateIssuesAdapterTask stop reporting an update for this issue.
        if (idChapter == null || idChapter == 0) {
          DBIssue dbIssue = DBNewsstandService.getInstance().getIssue(idIssue);
          DBLocalIssuesService.getInstance().setLocalIssue(
              new DBLocalIssue(idIssue, dbIssue.issue_version));
        }
      }
      NewsstandIssue issue = null;
      // Linear search by issue id that updates only the first match. A fluid unzip also marks the
      // standard edition as downloaded, while a standard unzip clears updateAvailable.
      for (int i = 0; i < newsstandAdapter.getCount(); ++i) {
        NewsstandIssue item = (NewsstandIssue) newsstandAdapter.getItem(i);
        if (item.dbIssue.idissue.equals(idIssue)) {
          issue = item;
          issue.isStandardDownloaded = true;
          if (isFluid)
            issue.isFluidDownloaded = true;
          else
            issue.updateAvailable = false;
          break;
        }
      }
      // Redraws the grid even when no item matched, so the other branches stay consistent.
      newsstandAdapter.notifyDataSetChanged();
      // Single chapters are not opened automatically
      if (issue == null || (idChapter != null && idChapter != 0)) {
        return null;
      }
      // Reached only for a matched issue that was not a single chapter. It opens the fluid or the
      // standard reader through ReadIssueTask.
      readIssue(issue, isFluid);
      return null;

    } else if (message.getID() == R.string.SIGNAL_NEWSSTAND_DOWNLOAD_COMPLETE) {
      // Reloads the list with user data refreshed and thumbnails downloaded.
      new UpdateIssuesAdapterTask(true, true).execute();
      // An empty userid preference is taken to mean nobody is logged in, so the reminder is shown
      // once.
      if ("".equals(MondadoriHelpers.getPreferenceString("userid"))
          && !mLoginAlertShown) {
        MondadoriHelpers.showAlertDialog(this, MondadoriHelpers.getString(R.string.app_name),
            MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_ALERT_LOGIN), 1,
            new String[] {"Ok"}, new Object[] {null}, true);
        mLoginAlertShown = true;
      }
    } else if (message.getID() == R.string.SIGNAL_NEWSSTAND_RELOAD) {
      Boolean updateUserData = (Boolean) message.getData();
      // The payload decides whether login data is refreshed before the reload. Thumbnails are not
      // downloaded on this path.
      new UpdateIssuesAdapterTask(updateUserData, false).execute();
    } else if (message.getID() == R.string.SIGNAL_NEWSSTANDDB_GET_ISSUES) {
      // A null filter becomes the empty string before the query.
      return DBNewsstandService.getInstance().getIssues(
          (String) message.getData() == null ? "" : (String) message.getData());
    } else if (message.getID() == R.string.SIGNAL_NEWSSTANDDB_GET_METADATA) {
      return DBNewsstandService.getInstance().getMetadata((String) message.getData());
    } else if (message.getID() == R.string.SIGNAL_NEWSSTANDDB_ISSUE_IS_FREE) {
      return DBNewsstandService.getInstance().issueIsFree((String) message.getData());
    } else if (message.getID() == R.string.SIGNAL_NEWSSTAND_GET_DBISSUE) {
      return DBNewsstandService.getInstance().getIssue((String) message.getData());
    } else if (message.getID() == R.string.SIGNAL_NEWSSTANDDB_GET_PREVIEW_ID) {
      // Returns only the preview id field of the catalogue row for this issue.
      return DBNewsstandService.getInstance().getIssue((String) message.getData()).issue_preview;
    } else if (message.getID() == R.string.SIGNAL_NEWSSTANDDB_GET_ANALITICINDEX_KEYWORDS) {

      return DBNewsstandService.getInstance().getAnaliticIndexKeywords(
          (String) message.getData());

    } else if (message.getID() == R.string.SIGNAL_NEWSSTANDDB_GET_ANALITICINDEX_RESULT) {

      return DBNewsstandService.getInstance().getAnaliticIndexResult((String) message.getData());

    } else if (message.getID() == R.string.SIGNAL_NEWSSTANDDB_GET_COVER_URL) {
      return DBNewsstandService.getInstance().getCoverName((String) message.getData());
    } else if (message.getID() == R.string.SIGNAL_READER_ONPAUSE) {
      // Closes the newsstand database when the reader pauses.
      DBNewsstandService.getInstance().closeNewsstandDb();
    } else if (message.getID() == R.string.SIGNAL_NEWSSTAND_LOGIN_UPDATE_USER_PID) {
      return NewsstandIssuesHelper.updateUserPID();
    } else if (message.getID() == R.string.SIGNAL_NEWSSTAND_LOGIN_GET_USER_PID) {
      return MondadoriHelpers.getUserPidData();
    } else if (message.getID() == R.string.SIGNAL_NEWSSTAND_ONPAUSE) {
      // Hides the dialog while paused but keeps the reference so ONRESUME can show it again.
      if (mProgressDialog != null && mProgressDialog.isShowing()) {
        mProgressDialog.dismiss();
      }
    } else if (message.getID() == R.string.SIGNAL_NEWSSTAND_ONRESUME) {
      if (mProgressDialog != null) {
        mProgressDialog.show();
      }
    }
    return null;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Order matters here. The helper context is set first because dialogs and paths go through
    // MondadoriHelpers. The views are looked up before initNewsstandView, which attaches the
    // adapter to mNewsstandGridView.
    super.onCreate(savedInstanceState);
    MondadoriHelpers.setContext(this);
    this.setContentView(R.layout.newsstand);
    this.spinner = (ProgressBar) this.findViewById(R.id.spinnerNewsstand);
    this.newsstandContainer = (ViewGroup) this.findViewById(R.id.newsstandContainer);
    this.mNewsstandGridView = (GridView) this.findViewById(R.id.newsstandGridView);
    this.initNewsstandView();

    final ActionBar actionBar = this.getActionBar();
    actionBar.setBackgroundDrawable(getResources().getDrawable(
        R.drawable.action_bar_newsstand_bg));
    // Clears any old tabs and switches to tab navigation. No tabs are added in this method.
    actionBar.removeAllTabs();
    actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO);
    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    actionBar.setDisplayShowHomeEnabled(true);
    MondadoriHelpers.renameOldSDFolder();
    // Registers this activity before the init and startup signals are sent, so it is already on
    // the bus when they are dispatched. The init signal carries this activity as its data.
    SignalCenter.getInstance().registerPlugin(this);
    SignalCenter.getInstance().sendSignal(this,
        new Signal(R.string.SIGNAL_NEWSSTAND_INIT_PLUGINS, this));
    SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_NEWSSTAND_STARTUP, null));
  }

  /**
   * Creates the images folder under the newsstand path if it is missing. It then builds the grid
   * adapter and sets this activity as its command listener, so taps come back to
   * onCommandReceived.
   */
  protected void initNewsstandView() {
    File f = new File(MondadoriHelpers.getNewsStandPath() + "/images");
    if (!f.isDirectory()) {
      File myNewFolder = new File(MondadoriHelpers.getNewsStandPath() + "/images");
      myNewFolder.mkdirs();
    }
    this.newsstandAdapter = new GridNewsstandAdapter(this, R.layout.newsstand_issue_item);
    this.newsstandAdapter.setCommandListener(this);
    mNewsstandGridView.setAdapter(newsstandAdapter);
  }

  @Override
  public void onCommandReceived(String command, int elementPosition) {
    if (command.startsWith("vdm:")) {
      NewsstandIssue issue = (NewsstandIssue) newsstandAdapter.getItem(elementPosition);

      if (command.startsWith("vdm://downloadissue/")) {
        // A null version marks a plain download. The update branch below passes the catalogue
        // version instead.
        downloadIssue(issue, null);
      } else if (command.startsWith("vdm://downloadissueupdate/")) {
        downloadIssue(issue, issue.dbIssue.issue_version);
      } else if (command.startsWith("vdm://chapterdownloadissue/")) {
        chapterDownloadIssue(issue.dbIssue.idissue);
      } else if (command.startsWith("vdm://readissue/")) {
        readIssue(issue, false);
      } else if (command.startsWith("vdm://deleteissue/")) {
        deleteIssue(issue);
      } else if (command.startsWith("vdm://downloadfluidissue/")) {
        downloadFluidIssue(issue, issue.dbIssue.issue_version);
      } else if (command.startsWith("vdm://downloadpreview/")) {
        SignalCenter.getInstance().sendSignal(null,
            new Signal(R.string.SIGNAL_NEWSSTAND_ISSUE_DOWNLOAD_PREVIEW, issue.getId()));
      }
    }
  }



  /**
   * Asks for confirmation before a chapter download. After Yes, an offline device only gets an
   * alert and the confirmation stays open, because it is dismissed only after the signal is sent.
   */
  protected void chapterDownloadIssue(final String idIssue) {
    // processSignals answers this ID by returning the catalogue row, and its title goes into the
    // message.
    DBIssue dbissue =
        (DBIssue) SignalCenter.getInstance().sendSignal(null,
            new Signal(R.string.SIGNAL_NEWSSTAND_GET_DBISSUE, idIssue));
    final AlertDialog alertDialog =
        new CustomAlertDialogBuilder(MondadoriHelpers.getContext()).create();

    alertDialog
        .setTitle(MondadoriHelpers.getString(R.string.app_name));
    alertDialog.setMessage(MondadoriHelpers.getContext().getString(
        R.string.AFLIPIT_NEWSSTAND_DOWNLOAD_ALERT, dbissue.title));
    alertDialog.setButton(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_BTN_NO),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {

            alertDialog.dismiss();

          }
        });
    alertDialog.setButton2(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_BTN_YES),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            if (MondadoriHelpers.connectionIsAvailable() == false) {
              MondadoriHelpers.showAlertDialog((Activity) MondadoriHelpers.getContext(),
                  MondadoriHelpers.getString(R.string.app_name),
                  MondadoriHelpers
                      .getString(R.string.AFLIPIT_NEWSSTAND_ALERT_NETWORK_NOT_AVAILABLE), 1,
                  new String[] {"Ok"}, new Object[] {null}, true);
            } else {

              // Payload is {issue id, section 0, null}, and it is sent only when a connection is
              // available.
              Integer idSection = 0;
              Object[] params = {idIssue, idSection, null};
              SignalCenter.getInstance().sendSignal(null,
                  new Signal(R.string.SIGNAL_ISSUE_CHAPTER_DOWNLOAD, params));
              alertDialog.dismiss();
            }
          }
        });

    alertDialog.show();
  }

  /**
   * Opening always goes through ReadIssueTask, which shows a progress dialog and then sends the
   * reader signal.
   */
  protected void readIssue(NewsstandIssue issue, Boolean isfluid) {
    ReadIssueTask _readIssueTask = new ReadIssueTask(issue, isfluid);
    _readIssueTask.execute();
  }

  /**
   * Same confirmation flow as chapterDownloadIssue, but Yes sends SIGNAL_NEWSSTAND_ISSUE_DOWNLOAD
   * with {issue id, issueVersion}. issueVersion is null for a first download and the catalogue
   * version for an update.
   */
  protected void downloadIssue(final NewsstandIssue issue, final Integer issueVersion) {
    DBIssue dbissue =
        (DBIssue) SignalCenter.getInstance().sendSignal(null,
            new Signal(R.string.SIGNAL_NEWSSTAND_GET_DBISSUE, issue.getId()));
    final AlertDialog alertDialog =
        new CustomAlertDialogBuilder(MondadoriHelpers.getContext()).create();
    alertDialog
        .setTitle(MondadoriHelpers.getString(R.string.app_name));
    alertDialog.setMessage(MondadoriHelpers.getContext().getString(
        R.string.AFLIPIT_NEWSSTAND_BOOK_DOWNLOAD_ALERT, dbissue.title));
    alertDialog.setButton(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_BTN_NO),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            alertDialog.dismiss();
          }
        });
    alertDialog.setButton2(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_BTN_YES),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            if (MondadoriHelpers.connectionIsAvailable() == false) {
              MondadoriHelpers.showAlertDialog((Activity) MondadoriHelpers.getContext(),
              MondadoriHelpers.getString(R.string.app_name),
              MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_ALERT_NETWORK_NOT_AVAILABLE),
              1, new String[] {"Ok"}, new Object[] {null}, true);
            } else {
              SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_NEWSSTAND_ISSUE_DOWNLOAD, new Object[] {issue.getId(), issueVersion}));
              alertDialog.dismiss();
            }
          }
        });
    alertDialog.show();
  }

  /**
   * Fluid variant of downloadIssue. It uses its own prompt text and sends
   * SIGNAL_NEWSSTAND_FLUID_ISSUE_DOWNLOAD with {issue id, issueVersion}.
   */
  protected void downloadFluidIssue(final NewsstandIssue issue, final Integer issueVersion) {
    DBIssue dbissue =
        (DBIssue) SignalCenter.getInstance().sendSignal(null,
            new Signal(R.string.SIGNAL_NEWSSTAND_GET_DBISSUE, issue.getId()));
    final AlertDialog alertDialog =
        new CustomAlertDialogBuilder(MondadoriHelpers.getContext()).create();
    alertDialog
        .setTitle(MondadoriHelpers.getString(R.string.app_name));
    alertDialog.setMessage(MondadoriHelpers.getContext().getString(
        R.string.AFLIPIT_NEWSSTAND_FLUID_BOOK_DOWNLOAD_ALERT, dbissue.title));
    alertDialog.setButton(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_BTN_NO),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            alertDialog.dismiss();
          }
        });
    alertDialog.setButton2(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_BTN_YES),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            if (MondadoriHelpers.connectionIsAvailable() == false) {
              MondadoriHelpers.showAlertDialog((Activity) MondadoriHelpers.getContext(),
              MondadoriHelpers.getString(R.string.app_name),
              MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_ALERT_NETWORK_NOT_AVAILABLE),
              1, new String[] {"Ok"}, new Object[] {null}, true);
            } else {

              SignalCenter.getInstance().sendSignal(
                  null,
                  new Signal(R.string.SIGNAL_NEWSSTAND_FLUID_ISSUE_DOWNLOAD, new Object[] {
                      issue.getId(), issueVersion}));
              alertDialog.dismiss();
            }
          }
        });

    alertDialog.show();
  }

  /**
   * Confirms and then deletes an issue that is on the device. Yes does nothing when the issue
   * folder is absent, and the confirmation is dismissed in every case.
   */
  protected void deleteIssue(final NewsstandIssue issue) {
    final AlertDialog alertDialog =
        new CustomAlertDialogBuilder(MondadoriHelpers.getContext()).create();
    alertDialog
        .setTitle(MondadoriHelpers.getString(R.string.app_name));

    DBIssue dbissue =
        (DBIssue) SignalCenter.getInstance().sendSignal(null,
            new Signal(R.string.SIGNAL_NEWSSTAND_GET_DBISSUE, issue.dbIssue.idissue));
    alertDialog.setMessage(MondadoriHelpers
        .getString(R.string.AFLIPIT_NEWSSTAND_ALERT_DELETE) + " \"" + dbissue.title + "\" ?");
    alertDialog.setButton(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_BTN_NO),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            alertDialog.dismiss();
          }
        });
    alertDialog.setButton2(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_BTN_YES),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            File issueDir =
                new File(MondadoriHelpers.getIssuesPath() + "/" + issue.dbIssue.idissue);
            if (issueDir.isDirectory()) {
              // The login answer is cast to Boolean and unboxed.
              boolean userLoggedIn =
                  (Boolean) SignalCenter.getInstance()
                      .sendSignal(
                          null,
                          new Signal(R.string.SIGNAL_NEWSSTAND_LOGIN_USER_CONNECTED,
                              null));
              // A logged-in user must be online, because DeleteIssueTask then calls the server
              // before it removes anything.
              if (userLoggedIn && !MondadoriHelpers.connectionIsAvailable()) {
                MondadoriHelpers.showAlertDialog((Activity) MondadoriHelpers.getContext(),
                    MondadoriHelpers.getString(R.string.app_name), MondadoriHelpers
                        .getString(R.string.AFLIPIT_NEWSSTAND_OFFLINE_DELETE_ISSUE), 1,
                    new String[] {"Ok"}, new Object[] {null}, true);
              } else {
                new DeleteIssueTask().execute(issue);
              }
            }

            alertDialog.dismiss();
          }
        });
    alertDialog.show();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Building the menu is left to plugins through the signal. Returning true makes the menu
    // display.
    SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_NEWSSTAND_MENU_SHOWING, menu));
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Every item tap is forwarded and reported as handled.
    SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_MENU_TAPPED, item));
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return true;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Passes the new configuration on to plugins after the framework has applied it.
    SignalCenter.getInstance().sendSignal(this,
        new Signal(R.string.SIGNAL_GENERIC_DEVICE_CONFIG_CHANGE, newConfig));
  }

  @Override
  public String getName() {
    // The plugin name is the fully qualified class name.
    return this.getClass().getName();
  }

  @Override
  public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}

  @Override
  public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
    // Forwards the tapped tab's tag, and other plugins decide what each tag means.
    SignalCenter.getInstance().sendSignal(this,
        new Signal(R.string.SIGNAL_NEWSSTAND_TAB_TAPPED, tab.getTag()));
  }

  @Override
  public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    SignalCenter.getInstance().sendSignal(this,
        new Signal(R.string.SIGNAL_NEWSSTAND_TAB_UNSELECTED, tab.getTag()));
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Resets the helper context to this activity, because other screens may have changed it.
    MondadoriHelpers.setContext(this);
    SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_NEWSSTAND_ONRESUME, null));
  }

  @Override
  protected void onPause() {
    super.onPause();
    // onBackPressed destroys the SignalCenter instance before finish. For that reason the pause
    // and destroy that follow check that the instance still exists before using it.
    if (SignalCenter.instanceInitialized()) {
      SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_NEWSSTAND_ONPAUSE, null));
    }
  }

  @Override
  public void onBackPressed() {
    SignalCenter.destroyInstance();
    finish();
  }

  @Override
  protected void onDestroy() {
    if (SignalCenter.instanceInitialized()) {
      SignalCenter.getInstance().unregisterPlugin(this);
    }
    super.onDestroy();
  }



  /**
   * Rebuilds the grid contents. Setup runs on the UI thread, the database and disk checks run in
   * the background, and the results are published on the UI thread. updateUserData refreshes login
   * data first, and downloadThumbs makes the adapter fetch all thumbnails afterwards.
   */
  class UpdateIssuesAdapterTask extends AsyncTask<Void, Void, Void> {
    boolean updateUserData = false;
    boolean downloadThumbs = false;
    /**
     * Filled only in doInBackground and copied into the adapter only in onPostExecute, so the
     * adapter is never touched from the background thread.
     */
    private final ArrayList<NewsstandIssue> loadedIssues = new ArrayList<NewsstandIssue>();

    public UpdateIssuesAdapterTask(boolean updateUserData, boolean downloadThumbs) {
      super();
      this.updateUserData = updateUserData;
      this.downloadThumbs = downloadThumbs;
    }

    @Override
    protected void onPreExecute() {
      // Hides and empties the grid and shows the spinner until onPostExecute.
      mNewsstandGridView.setVisibility(View.GONE);
      spinner.setVisibility(View.VISIBLE);
      newsstandAdapter.clear();
    }

    @Override
    protected Void doInBackground(Void... params) {
      Cursor issues = null;
      // The catalogue filter comes from whichever plugin answers this signal.
      String filter =
          (String) SignalCenter.getInstance().sendSignal(null,
              new Signal(R.string.SIGNAL_NEWSSTANDDB_GET_FILTER, null));
      /*
       * Controllo se il login è abilitato e l'utente è loggato
       */
      if (SignalCenter.getInstance().sendSignal(null,
              new Signal(R.string.SIGNAL_NEWSSTAND_PLUGIN_LOGIN_IS_ENABLE, null)) != null) {
        // Login is treated as enabled when any plugin answers the signal with a non-null value.
        // The user data is refreshed only when this task asked for it and the connected answer is
        // true.
        if (updateUserData
            && (Boolean) SignalCenter.getInstance().sendSignal(null,
                new Signal(R.string.SIGNAL_NEWSSTAND_LOGIN_USER_CONNECTED, null))) {
          Object loginResponse =
              SignalCenter.getInstance().sendSignal(null,
                  new Signal(R.string.SIGNAL_NEWSSTAND_LOGIN_UPDATE_USER_PID, null));
          manageLoginResponse(loginResponse);
        }
        issues =
            DBNewsstandService.getInstance().getIssuesLoggedInUser(filter);
      } else {
        issues = DBNewsstandService.getInstance().getIssues(filter);
      }

      // With a null cursor the list stays empty, and onPostExecute still shows the empty grid.
      if (issues != null) {
        try {
          for (int pos = 0; pos < issues.getCount(); pos++) {
            try {
              DBIssue issue = new DBIssue(issues, pos);
              
              // Rows with showinstore false are read but never added to the list.
              if (issue.showinstore) {
                String prevId = (issue.issue_preview == null) ? "" : issue.issue_preview;
                NewsstandIssue newsstandIssue = new NewsstandIssue(issue);

                DBIssueMode issueMode = null;
                // The mode table is optional. Without the table, or without a row for the issue,
                // the issue is treated as standard only.
                if(DBNewsstandService.getInstance().checkIssueModeTable())
                	issueMode = DBNewsstandService.getInstance().getIssueMode(issue.idissue);
                
                if(issueMode == null) {
                	newsstandIssue.isStandardEnable = true;
                	newsstandIssue.isFluidEnable = false;
                } else {
	                // Each mode flag is enabled only by the text "1", compared without regard to
	                // case.
	                newsstandIssue.isStandardEnable = issueMode.is_standard.equalsIgnoreCase("1");
	                newsstandIssue.isFluidEnable = issueMode.is_fluid.equalsIgnoreCase("1");
                }

                // Controllo esistenza fluid
                if (newsstandIssue.isFluidEnable) {
                  // The fluid edition counts as downloaded when its subfolder exists inside the
                  // issue folder.
                  File fluidDir =
                      new File(MondadoriHelpers.getIssuesPath() + "/" + issue.idissue + "/"
                          + MondadoriHelpers.getIssuesFluidFolderName());
                  if (fluidDir.isDirectory())
                    newsstandIssue.isFluidDownloaded = true;
                }

                // Controllo esistenza anteprima
                newsstandIssue.hasPreview =
                    !prevId.isEmpty()
                        && new File(MondadoriHelpers.getIssuesPath() + "/" + prevId).isDirectory();

                
                
                // Controllo esistenza normal
                if (newsstandIssue.isStandardEnable) {
                  // The standard edition counts as downloaded when the page folder exists inside
                  // the issue folder.
                  File issueDir =
                      new File(MondadoriHelpers.getIssuesPath() + "/" + issue.idissue + "/"
                          + MondadoriHelpers.getString(R.string.AFLIPIT_ISSUE_PAGE_FOLDER));
                  if (issueDir.isDirectory()) {
                    newsstandIssue.isStandardDownloaded = true;
                    DBLocalIssue localIssue =
                        DBLocalIssuesService.getInstance().getLocalIssue(issue.idissue);
                    // A downloaded issue with no local record gets version 1. Example: a local
                    // version of 1 and a catalogue version of 2 set updateAvailable and log the
                    // pair.
                    if (localIssue == null) {
                      localIssue = new DBLocalIssue(issue.idissue, 1);
                      DBLocalIssuesService.getInstance().setLocalIssue(localIssue);
                    }
                    if (localIssue.issue_version < issue.issue_version) {
                      newsstandIssue.updateAvailable = true;
                      Log.i(
                          "MEBOOK",
                          String
                              .format(
                                  "Issue %s da aggiornare dalla versione %s alla versione %s",
                                  issue.idissue, localIssue.issue_version, issue.issue_version));
                    }
                  }

                }

                loadedIssues.add(newsstandIssue);
              }
            } catch (Exception e) {
              // Any error stops the whole loop. The issues collected so far are still shown, and
              // the finally block closes the cursor.
              Log.e("MEBOOK", "Error updating newsstand", e);
              break;
            }

          }
        } finally {
          issues.close();
        }
      }
      return null;
    }

    @Override
    protected void onPostExecute(final Void result) {
      // Tells plugins to refresh extra content and passes the thumbnail flag on.
      SignalCenter.getInstance().sendSignal(
          null,
          new Signal(R.string.SIGNAL_NEWSSTAND_EXTRAS_REFRESH, Boolean.valueOf(downloadThumbs)));
      spinner.setVisibility(View.GONE);
      mNewsstandGridView.setVisibility(View.VISIBLE);
      // Clears again before adding, so only this run's list is shown.
      newsstandAdapter.clear();
      for (NewsstandIssue newsstandIssue : loadedIssues)
        newsstandAdapter.addElement(newsstandIssue);
      newsstandAdapter.notifyDataSetChanged();

      if (downloadThumbs) {
        newsstandAdapter.downloadAllThumbs();
      }
    }

    /**
     * Runs on the background thread, so every alert is posted to the grid view's UI thread. A
     * response that is not UserPidData, including null, gets the generic user data error.
     */
    private void manageLoginResponse(Object loginResponse) {
      if (loginResponse instanceof UserPIDParserXML.UserPidData) {
        final UserPIDParserXML.UserPidData userPidData = (UserPIDParserXML.UserPidData) loginResponse;
        // Se UserPIDData è ok non faccio niente, altrimenti gestisco l'errore
        if (!userPidData.esito.equalsIgnoreCase("ok")) {
          mNewsstandGridView.post(new Runnable() {

            @Override
            public void run() {
              // Only this exact description also triggers a logout signal, which is sent before
              // the alert.
              if ("utente non loggato".equals(userPidData.descrizione))
                SignalCenter.getInstance().sendSignal(null,
                    new Signal(R.string.SIGNAL_NEWSSTAND_DOLOGOUT, null));
              MondadoriHelpers.showAlertDialog((Activity) MondadoriHelpers.getContext(),
                  "Attenzione", userPidData.descrizione, 1, new String[] {"Ok"},
                  new Object[] {null}, true);
            }
          });
        }

      } else {
        mNewsstandGridView.post(new Runnable() {

          @Override
          public void run() {
            MondadoriHelpers.showAlertDialog((Activity) MondadoriHelpers.getContext(),
                "Attenzione", MondadoriHelpers.getString(
                    R.string.AFLIPIT_NEWSSTAND_USERDATA_DOWNLOAD_ERROR), 1, new String[] {"Ok"},
                new Object[] {null}, true);
          }
        });
      }
    }
  }
  
  

  /**
   * Shows a non-cancelable progress dialog, then sends the fluid or standard open reader signal.
   * If the background result is false, it shows a warning whose OK button opens the reader anyway.
   */
  class ReadIssueTask extends AsyncTask<Void, Void, Boolean> {
    NewsstandIssue issue = null;
    Boolean isFluid = null;

    public ReadIssueTask(NewsstandIssue issue, Boolean isfluid) {
      super();
      this.issue = issue;
      this.isFluid = isfluid;
    }

    protected void onPreExecute() {
      super.onPreExecute();

      mProgressDialog = new ProgressDialog(MondadoriHelpers.getContext());
      mProgressDialog.setMessage(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_UPDATING));
      mProgressDialog.setCancelable(false);
      mProgressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      boolean checkIssuePolicySuccess =
          true;
      return checkIssuePolicySuccess;
    }

    @Override
    protected void onPostExecute(final Boolean checkIssuePolicySuccess) {
      if (mProgressDialog != null) {
        mProgressDialog.dismiss();
        mProgressDialog = null;
      }
      int openReaderSignal;
      // The Boolean flag is unboxed here to choose the reader signal.
      if (isFluid)
        openReaderSignal = R.string.SIGNAL_OPEN_FLUID_READER;
      else
        openReaderSignal = R.string.SIGNAL_OPEN_READER;
      // Payload is {issue id, 0}, the same for both readers.
      final Object[] par = {issue.dbIssue.idissue, 0};

      if (checkIssuePolicySuccess) {
        SignalCenter.getInstance().sendSignal(null, new Signal(openReaderSignal, par));
      } else {
        final AlertDialog alertDialog =
            new CustomAlertDialogBuilder(MondadoriHelpers.getContext()).create();
        alertDialog.setTitle(MondadoriHelpers
            .getString(R.string.AFLIPIT_NEWSSTAND_ALERT_WARNING));
        alertDialog.setCancelable(false);
        alertDialog.setMessage(MondadoriHelpers
            .getString(R.string.AFLIPIT_READER_MISSING_POLICY_ALERT));
        // Copied into a final local so the click listener can use the chosen signal.
        final int i = openReaderSignal;
        alertDialog.setButton(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_BTN_OK),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                // risposta prima utente --> apri comunque..
                alertDialog.dismiss();
                SignalCenter.getInstance().sendSignal(null, new Signal(i, par));
              }
            });

          alertDialog.show();
        
      }
    }
  };

  /**
   * One grid cell: the catalogue DBIssue plus device state. UpdateIssuesAdapterTask fills that
   * state, and processSignals and DeleteIssueTask update it later.
   */
  public static class NewsstandIssue implements GridNewsstandAdapter.NewsstandGridElement {

    /**
     * A soft reference, so the thumbnail can be reclaimed under memory pressure. The adapter
     * stores it and reads it back through the accessors below.
     */
    public SoftReference<Bitmap> issueThumbBitmap;
    public boolean isStandardDownloaded = false;
    public boolean isStandardEnable = false;
    public boolean isFluidDownloaded = false;
    public boolean isFluidEnable = false;
    public boolean updateAvailable = false;
    public boolean hasPreview = false;
    public boolean downloadStopped = false;
    public DBIssue dbIssue;

    public NewsstandIssue(DBIssue dbIssue) {
      super();
      this.dbIssue = dbIssue;
    }

    @Override
	public String getId() {
      return dbIssue.idissue;
    }

    @Override
	public String getThumbUrl() {
      return dbIssue.thumb_url;
    }

    @Override
	public String getTitle() {
      return dbIssue.title;
    }

    @Override
	public boolean isStandardEnable() {
      return isStandardEnable;
    }

    @Override
	public boolean isStandardDownloaded() {
      return isStandardDownloaded;
    }

    @Override
	public boolean isFluidEnable() {
      return isFluidEnable;
    }

    @Override
	public boolean isFluidDownloaded() {
      return isFluidDownloaded;
    }

    @Override
	public boolean isUpdateAvailable() {
      return updateAvailable;
    }

    /** The catalogue names a preview and it is not on the device yet (hasPreview). */
    @Override
	public boolean isPreviewAvailable() {
      // Example: with issue_preview "P1" and hasPreview false, the preview is offered. Once its
      // folder exists, the next reload sets hasPreview and this becomes false.
      return !hasPreview && dbIssue.issue_preview != null && !dbIssue.issue_preview.isEmpty();
    }

    @Override
	public SoftReference<Bitmap> getThumbBitmap() {
      return issueThumbBitmap;
    }

    @Override
	public void setThumbBitmap(SoftReference<Bitmap> bitmap) {
      issueThumbBitmap = bitmap;
    }


  }

  /**
   * Run with exactly one issue. Anonymous users are deleted locally at once. Logged-in users are
   * deleted only after the server answers "ok" to the counter request, and any other outcome shows
   * the error alert.
   */
  class DeleteIssueTask extends AsyncTask<NewsstandIssue, Void, Void> {
    
    boolean success = false;
    NewsstandIssue issue = null;

    @Override
    protected Void doInBackground(NewsstandIssue... params) {
      // Kept in a field so onPostExecute and the private deleteIssue can use it.
      issue = params[0];
      boolean userLoggedIn =
          (Boolean) SignalCenter.getInstance().sendSignal(null,
              new Signal(R.string.SIGNAL_NEWSSTAND_LOGIN_USER_CONNECTED, null));
      if (!userLoggedIn) {
        deleteIssue();
        success = true;
        SignalCenter.getInstance().sendSignal(PINativeNewsstand.this,
            new Signal(R.string.SIGNAL_AFTER_ISSUE_DELETION, issue.dbIssue.idissue));
      }
      /*
       * Se l'utente è loggato cancello il download dall'utente
       */
      else {
        String response = null;
        HashMap<String, String> par = new HashMap<String, String>();
        // The {iss} placeholder in the URL template becomes the trimmed Base64 form of the issue
        // id. The call is made with a timeout value of 30000.
        par.put("{iss}", MondadoriHelpers.toBase64fromString(issue.dbIssue.idissue).trim());
        try {
          response =
              DownloadUploadHelper.callUrl(UrlHelpers.getUrl(
                  R.string.NEWSSTAND_URL_DECREASE_COUNTER, par), 30000);
        } catch (IOException e) {
          // A failed call leaves response null, so the check below fails and the error alert is
          // shown.
          Log.e("MEBOOK", e.getMessage(), e);
        }
        if ("ok".equals(response)) {
          deleteIssue();
          success = true;
          SignalCenter.getInstance().sendSignal(PINativeNewsstand.this,
              new Signal(R.string.SIGNAL_AFTER_ISSUE_DELETION, issue.dbIssue.idissue));
        } 
        
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      if (success) {
        // deleteIssue only changed flags on the existing item, so a redraw is enough.
        newsstandAdapter.notifyDataSetChanged();
      } else {
    	  MondadoriHelpers.showAlertDialog((Activity) MondadoriHelpers.getContext(),
            	  MondadoriHelpers.getString(R.string.app_name), 
            	  MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_DELETE_ISSUE_ERROR), 
            	  1,
                  new String[] {"Ok"},
                  new Object[] {null},
                  true);
      }
    }

	/**
	 * Removes the issue folder and its local version record, then clears both downloaded flags so
	 * the cell shows the issue as not on the device.
	 */
	private void deleteIssue() {
		MondadoriHelpers.deleteDirectory(MondadoriHelpers.getIssuesPath() + "/"
              + issue.dbIssue.idissue);
		  DBLocalIssuesService.getInstance()
              .deleteLocalIssue(issue.dbIssue.idissue);
		  issue.isStandardDownloaded = false;
		  issue.isFluidDownloaded = false;
	}

  }
}
