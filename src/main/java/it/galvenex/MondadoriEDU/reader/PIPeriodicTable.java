/*
 * Shows a full-screen dialog with a web view that loads a periodic table page bundled in the app's
 * assets, opened when the reader sends the show signal. processSignals builds a new
 * PeriodicTableAlertDialog for each such signal, removes its title bar, lets initDialog inflate
 * the layout and start loading the page, then shows it. The dialog writes the spinner and web view
 * into fields of the outer plugin. The spinner stays visible until the web view client reports
 * that the page has finished loading. The init signal does nothing here.
 */
package it.galvenex.MondadoriEDU.reader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;

public class PIPeriodicTable extends PIBasePlugin {

	public static final String PERIODIC_TABLE_FOLDER 		= "periodic_table";

	/**
	 * Replaced by a new dialog each time the show signal arrives, so an earlier instance is never
	 * reused.
	 */
	private PeriodicTableAlertDialog mPopup;

	/**
	 * Assigned by the inner dialog's initDialog, so these stay null until the periodic table has
	 * been shown once.
	 */
	protected ProgressBar spinner;
	protected WebView webContent;
	
	@Override
	public Object processSignals(IPlugin sender, Signal message) {
		
		if(message.getID() == R.string.SIGNAL_READER_INIT_PLUGINS) 	{initPlugin((Activity)message.getData());}
		else if(message.getID() == R.string.SIGNAL_READER_SHOW_PERIODIC_TABLE) {
			
			mPopup = new PeriodicTableAlertDialog(MondadoriHelpers.getContext(), R.style.MEBookDialogStyle_FullscreenDialog);
			// requestFeature has to run before any content is added to the window, which is why it
			// comes before initDialog, since initDialog calls setContentView.
			mPopup.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			mPopup.initDialog();
			mPopup.show();
		}
		
		return null;
	}
	
	private void initPlugin(Activity parentActivity) {	
	}

    public class PeriodicTableAlertDialog extends Dialog 
	{
		ImageButton closeBtn;
		TextView popupTitle;
		
		protected PeriodicTableAlertDialog(Context context) 
		{ 
			super(context, R.style.MEBookDialogStyle_FullscreenDialog);
		}

		public PeriodicTableAlertDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) 
		{
			super(context, cancelable, cancelListener);
		}

		public PeriodicTableAlertDialog(Context context, int theme) 
		{
			super(context, theme);
		}

		public void initDialog()
		{ 
			// The helper context is cast to Activity, and the cast throws ClassCastException if it
			// is anything else. Inflating with a null parent drops the root's layout params, and
			// the window size set below makes the dialog fill the screen.
			View dialogView = ((Activity)MondadoriHelpers.getContext()).getLayoutInflater().inflate(R.layout.popup_webview, null);
			setContentView(dialogView);
			getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			
			spinner = (ProgressBar)dialogView.findViewById(R.id.popupProgressBar);
			closeBtn = (ImageButton)dialogView.findViewById(R.id.closeButton);
			popupTitle = (TextView)dialogView.findViewById(R.id.popupTitle);
			popupTitle.setText(R.string.AFLIPIT_READER_PERIODIC_TABLE_TITLE);
			
			closeBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Closes only this dialog; the plugin keeps its reference until the next show
					// signal replaces it.
					dismiss();
				}
			});
			
			// Shown while loading; onPageFinished below sets it to GONE.
			spinner.setVisibility(View.VISIBLE);
			webContent = (WebView)dialogView.findViewById(R.id.popupWebview);
			webContent.getSettings().setJavaScriptEnabled(true);
			webContent.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
			webContent.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					
					super.onPageFinished(view, url);
					spinner.setVisibility(View.GONE);
				}
			});
			webContent.loadUrl("file:///android_asset/" + PERIODIC_TABLE_FOLDER + "/index.html");
		}
	}
}
