/*
 * Shows the splash screen and starts the plugin system that the rest of the app talks through. If
 * external storage is not writable, it only shows a warning dialog that closes the activity.
 * Otherwise it fills SignalCenter with every plugin, unless an instance already exists, and
 * registers itself as a plugin. After three seconds it sends a timeout signal, which
 * processSignals turns into a close signal. The activity finishes on a newsstand-resume signal or
 * on back press. A back press also tears down SignalCenter, and onDestroy unregisters the activity
 * only while an instance still exists.
 */
package it.galvenex.MondadoriEDU;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;

import it.galvenex.MondadoriEDU.core.CustomAlertDialogBuilder;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.PIActivityManager;
import it.galvenex.MondadoriEDU.core.PIBrowserDialog;
import it.galvenex.MondadoriEDU.core.PIDownloadManagerMondadori;
import it.galvenex.MondadoriEDU.core.PIExtraContent;
import it.galvenex.MondadoriEDU.core.PILocalDbManager;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.newsstand.PIExtraNativeNewsstand;
import it.galvenex.MondadoriEDU.newsstand.PINativeCampus;
import it.galvenex.MondadoriEDU.newsstand.PINativeNewsstand;
import it.galvenex.MondadoriEDU.newsstand.PINewsstandBtnLogin;
import it.galvenex.MondadoriEDU.newsstand.PINewsstandBtnNotification;
import it.galvenex.MondadoriEDU.newsstand.PINewsstandBtnRefresh;
import it.galvenex.MondadoriEDU.newsstand.PINewsstandDbManager;
import it.galvenex.MondadoriEDU.newsstand.PINewsstandExtrasSectionsMondadori;
import it.galvenex.MondadoriEDU.newsstand.PINewsstandLogin;
import it.galvenex.MondadoriEDU.newsstand.PINewsstandNotification;
import it.galvenex.MondadoriEDU.newsstand.PINewsstandSectionsMondadori;
import it.galvenex.MondadoriEDU.newsstand.PINewsstandTabCampus;
import it.galvenex.MondadoriEDU.newsstand.PINewsstandTabCredits;
import it.galvenex.MondadoriEDU.newsstand.PINewsstandTabExtraNewsstand;
import it.galvenex.MondadoriEDU.newsstand.PINewsstandTabHelp;
import it.galvenex.MondadoriEDU.newsstand.PINewsstandTabNewsStand;
import it.galvenex.MondadoriEDU.reader.PIAudioNotes;
import it.galvenex.MondadoriEDU.reader.PIAudioRecorder;
import it.galvenex.MondadoriEDU.reader.PIBookmarks;
import it.galvenex.MondadoriEDU.reader.PIBtnCurrentPageMondadori;
import it.galvenex.MondadoriEDU.reader.PIBtnFirstPage;
import it.galvenex.MondadoriEDU.reader.PIBtnLastPage;
import it.galvenex.MondadoriEDU.reader.PIBtnSwitchReaderMode;
import it.galvenex.MondadoriEDU.reader.PIBtnToolsMenu;
import it.galvenex.MondadoriEDU.reader.PICalculator;
import it.galvenex.MondadoriEDU.reader.PIClickAndSearch;
import it.galvenex.MondadoriEDU.reader.PIContactUs;
import it.galvenex.MondadoriEDU.reader.PICoverflowMondadori;
import it.galvenex.MondadoriEDU.reader.PIEditorNotes;
import it.galvenex.MondadoriEDU.reader.PIEditorPaths;
import it.galvenex.MondadoriEDU.reader.PIEvolvedNotes;
import it.galvenex.MondadoriEDU.reader.PIExercises;
import it.galvenex.MondadoriEDU.reader.PIExtraContentNavigation;
import it.galvenex.MondadoriEDU.reader.PIExtrasReader;
import it.galvenex.MondadoriEDU.reader.PIFluidReaderStorage;
import it.galvenex.MondadoriEDU.reader.PIIssueChaptersViewer;
import it.galvenex.MondadoriEDU.reader.PIIssueDbManager;
import it.galvenex.MondadoriEDU.reader.PILinearHighlighter;
import it.galvenex.MondadoriEDU.reader.PIOverlayLayer;
import it.galvenex.MondadoriEDU.reader.PIPageNotes;
import it.galvenex.MondadoriEDU.reader.PIPageText;
import it.galvenex.MondadoriEDU.reader.PIPencil;
import it.galvenex.MondadoriEDU.reader.PIPeriodicTable;
import it.galvenex.MondadoriEDU.reader.PIPlaceholderLayer;
import it.galvenex.MondadoriEDU.reader.PISearchIndexNativoMondadori;
import it.galvenex.MondadoriEDU.reader.PIShapeHighlighter;
import it.galvenex.MondadoriEDU.reader.PISocialReading;
import it.galvenex.MondadoriEDU.reader.PISynchronizationManager;
import it.galvenex.MondadoriEDU.reader.PITextToSpeech;
import it.galvenex.MondadoriEDU.reader.PIToolsMenu;
import it.galvenex.MondadoriEDU.reader.PIToolsMenuRowAudioNotes;
import it.galvenex.MondadoriEDU.reader.PIToolsMenuRowBookmarks;
import it.galvenex.MondadoriEDU.reader.PIToolsMenuRowCalculator;
import it.galvenex.MondadoriEDU.reader.PIToolsMenuRowClickAndSearch;
import it.galvenex.MondadoriEDU.reader.PIToolsMenuRowDeleteNotes;
import it.galvenex.MondadoriEDU.reader.PIToolsMenuRowDownloadNotes;
import it.galvenex.MondadoriEDU.reader.PIToolsMenuRowEditorNotes;
import it.galvenex.MondadoriEDU.reader.PIToolsMenuRowEditorPaths;
import it.galvenex.MondadoriEDU.reader.PIToolsMenuRowEvolvedNotes;
import it.galvenex.MondadoriEDU.reader.PIToolsMenuRowExercises;
import it.galvenex.MondadoriEDU.reader.PIToolsMenuRowLinearHighlighter;
import it.galvenex.MondadoriEDU.reader.PIToolsMenuRowPageNotes;
import it.galvenex.MondadoriEDU.reader.PIToolsMenuRowPageText;
import it.galvenex.MondadoriEDU.reader.PIToolsMenuRowPencil;
import it.galvenex.MondadoriEDU.reader.PIToolsMenuRowPeriodicTable;
import it.galvenex.MondadoriEDU.reader.PIToolsMenuRowRestoreNotes;
import it.galvenex.MondadoriEDU.reader.PIToolsMenuRowShapeHighlighter;
import it.galvenex.MondadoriEDU.reader.PIToolsMenuRowSharedNotes;
import it.galvenex.MondadoriEDU.reader.PIToolsMenuRowSynchronizeNotes;

/**
 * Implements IPlugin so that SignalCenter can deliver signals to this activity and identify it
 * through getName.
 */
public class PIMondadoriEDUSplash extends Activity implements IPlugin
{
	
	/**
	 * The helper context must be set first, because every MondadoriHelpers.getString and
	 * getContext call below, including those in the dialog and in initPlugins, reads it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
		MondadoriHelpers.setContext(this);
        setContentView(R.layout.splash_mondadoriedu);
        
        // Without writable external storage the app cannot go on: no plugins are registered, no
        // timer starts, and the only way out is the dialog button.
        if (!(MondadoriHelpers.isExternalStorageWritable()))
        {
			// Built on the helper context, which is this activity since the first lines of
			// onCreate, so the dialog attaches to the splash window.
			final AlertDialog alertDialog = new CustomAlertDialogBuilder(MondadoriHelpers.getContext()).create();
			alertDialog.setTitle(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_ALERT_WARNING));
			alertDialog.setMessage(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_ALERT_MISSING_SD));
			alertDialog.setButton(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_BTN_OK), new DialogInterface.OnClickListener()
			{
					public void onClick(DialogInterface dialog, int which)
					{
						// Dismissing before finish() closes the dialog window while its activity
						// still exists; finish() then ends the splash with nothing registered.
						alertDialog.dismiss();
						finish();
					}
			});
			alertDialog.show();
		}
        else
        {			
			// Plugins are created only when no SignalCenter instance exists yet. A second splash
			// created while the instance lives reuses the registered set instead of registering
			// every plugin again.
			if (!(SignalCenter.instanceInitialized()))
				initPlugins();
		
            // register this activity as plugin (to receive/transmit signals)
            SignalCenter.getInstance().registerPlugin(this);
            	        
	        // create a timer to expire the splash
	        Handler handler;
	        // The no-argument Handler binds to the looper of the calling thread, here the main
	        // thread, so the Runnable below runs on the UI thread about 3000 ms after onCreate.
	        handler = new Handler();
	        handler.postDelayed(new Runnable()
	        {
	        	public void run()
	        	{
					// Checked again because the instance can be destroyed during the delay, for
					// example by onBackPressed; in that case the timeout is dropped and no signal
					// is sent.
					if (SignalCenter.instanceInitialized())
						SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_SPLASH_DEFAULT_TIME_EXPIRED, null));
	        	}
	        }, 3000);
	    }
	}
	
	/**
	 * Reacts to two signal IDs and ignores all others; the return value is null in every case.
	 */
	@Override
	public Object processSignals(IPlugin sender, Signal message)
	{
		// Signal IDs are string resource ids, so comparing with == on the int IDs is enough to
		// tell signals apart.
		if (message.getID() == R.string.SIGNAL_NEWSSTAND_ONRESUME)
			finish();
		else if (message.getID() == R.string.SIGNAL_SPLASH_DEFAULT_TIME_EXPIRED)
		{
			// Turns the splash timeout into the close signal. It is sent with a null sender, like
			// the timeout itself, so receivers cannot tell it came from this activity.
			SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_SPLASH_CLOSE, null));
		}
	 	return null;
	}
	
	/**
	 * Creates one instance of each plugin and registers it with SignalCenter. It is called only
	 * from onCreate, and only when no SignalCenter instance existed. The groups follow the inline
	 * comments: newsstand services, newsstand tabs, newsstand buttons, reader page buttons,
	 * tools-menu rows, page-layer plugins and reader menu buttons.
	 */
	protected void initPlugins()
	{
        // newsstand plugins
        new PIActivityManager(PINativeNewsstand.class, PIMondadoriEDUReader.class, PIExtrasReader.class, PIMondadoriEDUFluidReader.class).registerAsPlugin();
        // Login and notifications get this activity plus layout ids for their views. Login takes
        // two layouts, one for the login state and one for the logout state.
        new PINewsstandLogin(this, R.layout.login, R.layout.logout).registerAsPlugin();
        new PISocialReading().registerAsPlugin();
        new PINewsstandNotification(this, R.layout.notifications).registerAsPlugin();
        new PIExtraContent().registerAsPlugin();
        new PIBrowserDialog().registerAsPlugin();
        new PIDownloadManagerMondadori().registerAsPlugin();
        new PINewsstandDbManager().registerAsPlugin();
        new PIIssueDbManager().registerAsPlugin();
        new PILocalDbManager().registerAsPlugin();
        new PITextToSpeech().registerAsPlugin();
        new PIAudioRecorder().registerAsPlugin();
        new PIFluidReaderStorage().registerAsPlugin();
        new PINativeCampus().registerAsPlugin();
        new PIExtraNativeNewsstand().registerAsPlugin();
        
        // newsstand 'Tabs' view
        new PINewsstandTabNewsStand(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_TAB_NEWSSTAND), R.drawable.tab_newsstand).registerAsPlugin();
        new PINewsstandTabHelp(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_TAB_HELP), R.drawable.tab_help).registerAsPlugin();
        new PINewsstandTabCredits(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_TAB_CREDITS), R.drawable.tab_credits).registerAsPlugin();
        new PINewsstandTabExtraNewsstand(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_TAB_EXTRAS), R.drawable.tab_extras).registerAsPlugin();
        new PINewsstandTabCampus(MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_TAB_CAMPUS), R.drawable.tab_campus).registerAsPlugin();

        // btn section extra
        new PINewsstandExtrasSectionsMondadori(R.drawable.ic_menu_sections, R.drawable.ic_menu_sections_on, R.string.btn_sections).registerAsPlugin();

        // btn
        new PINewsstandSectionsMondadori(R.drawable.ic_menu_sections, R.drawable.ic_menu_sections_on, R.string.btn_sections).registerAsPlugin();
        // The notification, login and refresh buttons receive this activity as their first
        // argument, unlike the other buttons, which receive only resource ids.
        new PINewsstandBtnNotification(this, R.drawable.ic_notification_enabled, R.drawable.ic_notification_disabled, R.string.btn_notifications).registerAsPlugin();
        new PINewsstandBtnLogin(this, R.drawable.ic_menu_logout, R.drawable.ic_menu_login, R.drawable.ic_menu_login, R.string.btn_login).registerAsPlugin();
        new PINewsstandBtnRefresh(this, R.drawable.ic_menu_refresh, R.drawable.ic_menu_refresh, R.string.btn_refresh).registerAsPlugin();
		
		// reader menu btn section
        new PIBtnFirstPage(R.drawable.ic_menu_firstpage, R.string.btn_space_h).registerAsPlugin();
        new PIBtnCurrentPageMondadori(0, R.string.btn_space_h, true).registerAsPlugin();
        new PIBtnLastPage(R.drawable.ic_menu_lastpage, R.string.btn_space_h).registerAsPlugin();
        
        // reader menu toolsMenu section
        new PIBtnToolsMenu(R.drawable.ic_menu_tools, R.drawable.ic_menu_tools, R.string.btn_tools_menu).registerAsPlugin();
        // The tools menu is registered before its rows. Each row after it is constructed with no
        // arguments, except the click-and-search row.
        new PIToolsMenu().registerAsPlugin();
        new PIToolsMenuRowSynchronizeNotes().registerAsPlugin();
        new PIToolsMenuRowDownloadNotes().registerAsPlugin();
        new PIToolsMenuRowBookmarks().registerAsPlugin();
        new PIToolsMenuRowPageText().registerAsPlugin();
        new PIToolsMenuRowLinearHighlighter().registerAsPlugin();
        new PIToolsMenuRowShapeHighlighter().registerAsPlugin();
        new PIToolsMenuRowPencil().registerAsPlugin();
        new PIToolsMenuRowPageNotes().registerAsPlugin();
        new PIToolsMenuRowAudioNotes().registerAsPlugin();
        new PIToolsMenuRowEvolvedNotes().registerAsPlugin();
        new PIToolsMenuRowSharedNotes().registerAsPlugin();
        new PIToolsMenuRowExercises().registerAsPlugin();
        new PIToolsMenuRowEditorPaths().registerAsPlugin();
        new PIToolsMenuRowEditorNotes().registerAsPlugin();
        new PIToolsMenuRowCalculator().registerAsPlugin();
        new PIToolsMenuRowPeriodicTable().registerAsPlugin();
        // This row takes an icon and an already resolved label string, unlike the argument-free
        // rows around it.
        new PIToolsMenuRowClickAndSearch(R.drawable.ic_menu_dizionari, MondadoriHelpers.getString(R.string.btn_dictionary)).registerAsPlugin();
        new PIToolsMenuRowRestoreNotes().registerAsPlugin();
        new PIToolsMenuRowDeleteNotes().registerAsPlugin();
        
        // post-pagedecode plugins
        new PIEditorNotes().registerAsPlugin();
        new PIBookmarks().registerAsPlugin();
        new PIEvolvedNotes().registerAsPlugin();
        new PILinearHighlighter().registerAsPlugin();
        new PIShapeHighlighter().registerAsPlugin();
        new PIPlaceholderLayer().registerAsPlugin();
        new PIOverlayLayer().registerAsPlugin();
        // Page notes and audio notes each get two placeholder drawables, one for plain notes and
        // one for shared notes.
        new PIPageNotes(R.drawable.placeholder_inpagenote, R.drawable.placeholder_inpagenote_shared).registerAsPlugin();
        new PIAudioNotes(R.drawable.placeholder_audionote, R.drawable.placeholder_audionote_shared).registerAsPlugin();
        new PIPencil().registerAsPlugin();
        new PIPageText().registerAsPlugin();
        new PIPeriodicTable().registerAsPlugin();
        new PICalculator().registerAsPlugin();
        new PIEditorPaths().registerAsPlugin();
        new PIClickAndSearch().registerAsPlugin();
        new PISynchronizationManager().registerAsPlugin();
        new PIExercises().registerAsPlugin();
        
        // reader menu buttons
        new PIIssueChaptersViewer(R.drawable.ic_menu_chapterdownload, R.string.btn_chapters).registerAsPlugin();
        new PISearchIndexNativoMondadori(R.drawable.ic_menu_index, R.drawable.ic_menu_index, R.string.btn_index).registerAsPlugin();
        new PICoverflowMondadori(R.drawable.ic_menu_view, R.drawable.ic_menu_view, R.string.btn_pages).registerAsPlugin();
        new PIExtraContentNavigation(R.drawable.ic_menu_extracontent, R.string.btn_extracontent_navigation).registerAsPlugin();
        new PIBtnSwitchReaderMode(R.drawable.ic_menu_reader_switch, R.string.btn_reader_switch).registerAsPlugin();
        new PIContactUs(R.drawable.ic_menu_contactus, R.string.btn_contactus).registerAsPlugin();
	}

    /**
     * Forwards each configuration change to the plugins as a signal whose payload is the new
     * Configuration. Unlike the timer signals, this one names this activity as the sender.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
		super.onConfigurationChanged(newConfig);
		SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_GENERIC_DEVICE_CONFIG_CHANGE, newConfig));
    }

    /**
     * The helper keeps a single context. It is set again here because onCreate does not rerun when
     * the activity returns to the foreground.
     */
    @Override
    protected void onResume()
    {
    	super.onResume();
        MondadoriHelpers.setContext(this);
    }

    /**
     * Destroys the SignalCenter singleton before finishing. The next launch then finds no instance
     * and runs initPlugins again, and the pending splash timer finds no instance and sends
     * nothing.
     */
    @Override
    public void onBackPressed()
    {
        SignalCenter.destroyInstance();
        finish();
	}
	
	/**
	 * After a back press the instance is already destroyed, so the check skips unregistering
	 * instead of calling getInstance on a torn-down center.
	 */
	@Override
	protected void onDestroy()
	{
        // unregister activity plug-in
        if (SignalCenter.instanceInitialized())
            SignalCenter.getInstance().unregisterPlugin(this);
		super.onDestroy();
	}
	
	/**
	 * Returns the fully qualified class name, it.galvenex.MondadoriEDU.PIMondadoriEDUSplash, as
	 * this plugin's name.
	 */
	public String getName()
	{
		return getClass().getName();
	}
}
