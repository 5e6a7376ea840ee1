/*
 * Opens a non-cancellable dialog for looking up a single word online. Its title, URL template and
 * optional language directions come from the DBDictionaries record carried by the open signal. The
 * title is rendered from HTML, and two direction radio buttons are shown only when the record has
 * a first direction. On submit, the query is trimmed and checked for inner spaces and
 * connectivity; only then are the template's placeholders filled and the result loaded into the
 * embedded WebView. The init signal stores the Activity that parents the warning dialogs.
 */
package it.galvenex.MondadoriEDU.reader;

import android.app.Activity;
import android.app.Dialog;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.TextView;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.UrlHelpers;
import it.galvenex.MondadoriEDU.data.DBDictionaries;

import java.util.HashMap;

public class PIClickAndSearch extends PIBasePlugin {

	/**
	 * Recreated on every open signal, together with the view fields below, so they always refer to
	 * the latest dialog.
	 */
	private Dialog clickAndSearchDialog = null;
	private TextView clickAndSearchDinamicTitle = null;
	private SearchView clickAndSearchSearchView = null;
	private WebView clickAndSearchWebView = null;
	private RadioButton radioButtonDefault = null;
	private RadioButton radioButtonDirOne = null;
	private RadioButton radioButtonDirTwo = null;
	private Activity mParentActivity = null;
	
  @Override
  public Object processSignals(IPlugin sender, Signal message) {
    if (message.getID() == R.string.SIGNAL_READER_INIT_PLUGINS) {
    	this.initPlugin((Activity)message.getData());
    } else if (message.getID() == R.string.SIGNAL_NEWSSTAND_OPEN_CLICKANDSEARCH_DIALOG){
    	DBDictionaries item = (DBDictionaries)message.getData();
			this.setLayoutClickAndSearch(item);
		} 
      
    return null;
  }
  
	private void initPlugin(Activity parent) {
		mParentActivity = parent;
	}
	
	private void setLayoutClickAndSearch(final DBDictionaries item){
		clickAndSearchDialog = new Dialog(MondadoriHelpers.getContext(), R.style.FullHeightDialogTrasparent);
		clickAndSearchDialog.setContentView(R.layout.click_and_search);
		// Neither the back key nor a tap outside closes the dialog; only the close button below
		// dismisses it.
		clickAndSearchDialog.setCancelable(false);
		clickAndSearchDialog.setCanceledOnTouchOutside(false);
		// Resizing for the soft keyboard keeps the search box and results visible while typing.
		clickAndSearchDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		clickAndSearchDinamicTitle = (TextView) clickAndSearchDialog.findViewById(R.id.clickAndSearchDinamicTitle);
		clickAndSearchSearchView = (SearchView) clickAndSearchDialog.findViewById(R.id.clickAndSearchSearchBox);
		clickAndSearchWebView = (WebView) clickAndSearchDialog.findViewById(R.id.clickAndSearchWebView);
		radioButtonDefault = (RadioButton) clickAndSearchDialog.findViewById(R.id.radioButtonDefault);
		// The radio group keeps its layout-defined visibility unless the record has a first
		// direction; only then are both direction buttons looked up and labelled.
		if (item.direction1 != null) {
			clickAndSearchDialog.findViewById(R.id.radioButtonsGroup).setVisibility(View.VISIBLE);
			radioButtonDirOne = (RadioButton) clickAndSearchDialog.findViewById(R.id.radioButtonDirOne);
			radioButtonDirOne.setText(item.labeldirection1);
			radioButtonDirTwo = (RadioButton) clickAndSearchDialog.findViewById(R.id.radioButtonDirTwo);
			radioButtonDirTwo.setText(item.labeldirection2);
		}
		clickAndSearchWebView.setWebViewClient(new WebViewClient() {
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String requestUrl) {
		      // Returning false keeps link navigation inside this WebView instead of handing it to
		      // another app.
		      return false;
		    }
  	});
		ImageButton buttonDismiss = (ImageButton) clickAndSearchDialog.findViewById(R.id.btnClose);
		buttonDismiss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			clickAndSearchDialog.dismiss();
			}
		});
		clickAndSearchDinamicTitle.setText(Html.fromHtml(item.title));
		clickAndSearchSearchView.setOnQueryTextListener(new android.widget.SearchView.OnQueryTextListener(){ 
			@Override
		  public boolean onQueryTextChange(String query){ 
		    // Returning false leaves typing to the default behaviour; a search only happens on
		    // submit.
		    return false;
		  } 
		  @Override
		  public boolean onQueryTextSubmit(String query){
		  	// Despite its name, this also becomes false for the multi-word case; it is simply the
		  	// value returned from submit.
		  	boolean connectionAvailable = true;
				String word = query.trim();
				// Trimming first means "  casa  " passes as "casa", while "casa blu" still has an
				// inner space and is rejected.
				if (word.contains(" ")) {
					MondadoriHelpers.showAlertDialog(mParentActivity,MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_ALERT_WARNING),MondadoriHelpers.getString(R.string.clickAndSearch_only_one_word),1,new String[]{"Ok"},new Object[]{null},true);
					connectionAvailable = false;
				} else if (!MondadoriHelpers.connectionIsAvailable()) {
					MondadoriHelpers.showAlertDialog(mParentActivity,MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_ALERT_WARNING),MondadoriHelpers.getString(R.string.AFLIPIT_NEWSSTAND_ALERT_NETWORK_NOT_AVAILABLE),1,new String[]{"Ok"},new Object[]{null},true);
					connectionAvailable = false;
				} else {
					HashMap<String,String> tags = new HashMap<String,String>(); 
					tags.put("{word}", word);
					// The default choice puts an empty string under {lang}; a checked direction
					// button puts that record's direction code there instead.
					if(radioButtonDefault.isChecked()) tags.put("{lang}", "");
					else if (radioButtonDirOne.isChecked()) tags.put("{lang}", item.direction1);
					else if (radioButtonDirTwo.isChecked()) tags.put("{lang}", item.direction2);
					// An auth parameter with a {vdmth} placeholder is appended to the record URL,
					// and UrlHelpers.getUrl fills the template using the tag map before the
					// WebView loads it.
					clickAndSearchWebView.loadUrl(UrlHelpers.getUrl(item.url + "&auth={vdmth}",tags));
				}
		    // True reports the submit as handled; false, after a warning, leaves it to the
		    // SearchView's default handling.
		    return connectionAvailable;	
		  } 
		 }); 
		clickAndSearchDialog.show();
	}
}
