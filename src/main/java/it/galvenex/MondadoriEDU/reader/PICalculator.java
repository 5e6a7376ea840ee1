/*
 * Shows a full-screen dialog whose WebView loads a calculator page bundled in the app assets, each
 * time the show-calculator signal arrives. processSignals builds a new dialog on every signal,
 * removes its title bar, has it inflate the shared webview popup layout, and shows it. A progress
 * bar stays visible until the page finishes loading. The init signal is accepted, but initPlugin
 * stores nothing.
 */
package it.galvenex.MondadoriEDU.reader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class PICalculator extends PIBasePlugin {
  
  
  public static final String CALCULATOR_FOLDER  = "calculator";
  /**
   * Holds the most recently created dialog; each show signal replaces it with a new one.
   */
  private CalculatorAlertDialog mPopup = null;
  
  /**
   * Assigned inside the inner dialog's initDialog, so after several shows these point at the views
   * of the latest dialog.
   */
  protected WebView webContent;
  protected ProgressBar spinner;
  
  @Override
  public Object processSignals(IPlugin sender, Signal message) {
    if (message.getID() == R.string.SIGNAL_READER_INIT_PLUGINS){
      this.initPlugin((Activity)message.getData());
    }else if (message.getID() == R.string.SIGNAL_READER_SHOW_CALCULATOR){
      mPopup = new CalculatorAlertDialog(MondadoriHelpers.getContext(), R.style.MEBookDialogStyle_FullscreenDialog);
      // A window feature has to be requested before content is set, which is why this runs ahead
      // of initDialog's setContentView.
      mPopup.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      mPopup.initDialog();
      mPopup.show();
    }
      return null;
  }
  
  private void initPlugin(Activity mParentActivity){
   
  }
  
  public class CalculatorAlertDialog extends Dialog{
    TextView popupTitle;
    ImageButton closeBtn;
    protected CalculatorAlertDialog(Context context) {
      super(context);
    }
    public CalculatorAlertDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }
    public CalculatorAlertDialog(Context context, int theme) {
      super(context, theme);
    }
    public void initDialog(){
      // The helper context is cast to Activity to reach its layout inflater, so it must be an
      // Activity when the dialog is built.
      Activity parentActivity = (Activity)MondadoriHelpers.getContext();
      LayoutInflater layoutInflater = parentActivity.getLayoutInflater();
      View viewDialog = layoutInflater.inflate(R.layout.popup_webview, null);
      this.setContentView(viewDialog);
      // Full width with height wrapping the content, applied after setContentView so the window
      // already holds the inflated layout.
      this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      spinner = (ProgressBar)viewDialog.findViewById(R.id.popupProgressBar);
      closeBtn = (ImageButton)viewDialog.findViewById(R.id.closeButton);
      popupTitle = (TextView)viewDialog.findViewById(R.id.popupTitle);
      popupTitle.setText(R.string.AFLIPIT_READER_CALCULATOR_TITLE);
      
      closeBtn.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
          dismiss();
          
        }
      });
      
      // The spinner is shown before loading starts and hidden by the client's onPageFinished
      // below.
      spinner.setVisibility(View.VISIBLE);
      webContent = (WebView) viewDialog.findViewById(R.id.popupWebview);
      // JavaScript is enabled so the bundled page's scripts can run.
      webContent.getSettings().setJavaScriptEnabled(true);
      webContent.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
      webContent.setWebViewClient(new WebViewClient() {
          @Override
            public void onPageFinished(WebView view, String url) {
              super.onPageFinished(view, url);
              spinner.setVisibility(View.GONE);
            }
        });
      // The asset path is written out in full here.
      webContent.loadUrl("file:///android_asset/calculator/index.html");
    }
    
  }
}
