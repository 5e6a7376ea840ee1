package it.galvenex.MondadoriEDU.reader;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;

/*
 * Plugin che mostra la lista delle miniature delle pagine in stile coverflow
 */
public class PICoverflowMondadori extends PIBasePlugin {

	private Activity 		parentActivity;
	private MenuItem menuItem;
	private int mIdIcon;
	private int midIconHighlighted;
	private int mIDTitle;
	
	private LinearLayout	contentLayout;
	private WebView webCoverFlow;
	
	/**
	 * @param iconID the id of the icon displayed in the bar
	 * @param idIconHighlighted the id of the highlighted icon to display when the menu is activated
	 * @param titleID the id of the title of the menu item
	 */
	public PICoverflowMondadori(int iconID, int idIconHighlighted, int titleID){
		mIdIcon = iconID;
		
		midIconHighlighted = idIconHighlighted;
		
		mIDTitle = titleID;
	}

	/**
	 * Must run on INIT_PLUGINS before any toggle signal, because the toggle branch uses
	 * contentLayout and webCoverFlow without null checks.
	 */
	private void initPlugin(Activity parentActivity){
		
		this.parentActivity = parentActivity;
		
		// Prendo i riferimenti necessari
		contentLayout = (LinearLayout)this.parentActivity.findViewById(R.id.coverflow);
		
		// Prendo il riferimento del webView a quello predefinito nel layout dell'activity
		webCoverFlow = (WebView)this.parentActivity.findViewById(R.id.readerCoverflow);

		// Abilito il javascript
		webCoverFlow.getSettings().setJavaScriptEnabled(true);

		// Setto il listener
		webCoverFlow.setWebViewClient(new MyWebViewClient());
		
	}
	
	@Override
	public Object processSignals(IPlugin sender, Signal message) {
		// Richiesta di caricamento plugin in corso...
		if (message.getID() == R.string.SIGNAL_READER_INIT_PLUGINS){
			initPlugin((Activity)message.getData());
		}
		else if (message.getID() == R.string.SIGNAL_READER_MENU_SHOWING){
			final Menu mnu = (Menu)message.getData();
			
			// Aggiungo il pulsante alla barra
			menuItem = mnu.add(Menu.NONE, Menu.NONE, Menu.NONE, mIDTitle);
			menuItem.setIcon(mIdIcon);
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					
					Log.d("AFLIPIT", "REFRESH TAPPED");
					
					// E' stato premuto il pulsante, mostro o nascondo la coverflow
					SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_VIEWER_TOGGLE_COVERFLOW, null));
					
					// Returning false leaves the click unconsumed, so the activity's own menu
					// handling still runs.
					return false;
				}
			}
			);
		}
		else if (message.getID() == R.string.SIGNAL_VIEWER_TOGGLE_COVERFLOW){
			// Nascondo tutto
			SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_VIEWER_CLOSE_ALL, null));
			
			// CLOSE_ALL was sent with this as sender, so this plugin's own CLOSE_ALL branch skips
			// it and the test still sees the visibility from before the close.
			if (contentLayout.getVisibility() == View.GONE){
				// Nascosto, lo mostro

				if (webCoverFlow.getUrl() == null){
					// Se e' la prima volta che viene mostrato, genero il codice html
					generateHTML();
				}
				
				// Disabilito le macro ed i tap sulle pagine
				SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_VIEWER_ENABLE_READER, "false"));
				
				// La mostro
				contentLayout.setVisibility(View.VISIBLE); 
				menuItem.setIcon(midIconHighlighted);
				
				// Lo porto in primo piano
				parentActivity.findViewById(R.id.coverflow).bringToFront();
			}
			else {
				// Mostrato, lo nascondo
				contentLayout.setVisibility(View.GONE);
				menuItem.setIcon(mIdIcon);
				
				// Abilito le macro all'interno degli articoli
				SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_VIEWER_ENABLE_READER, "true"));
				
			}
		}
		else if (message.getID() == R.string.SIGNAL_VIEWER_CLOSE_ALL){
			// Chiudo tutto, questo plugin si dovrà chiudere (non era lui a chiedere la chiusura di tutto)
			if ((sender != this) && (contentLayout != null)){
				// contentLayout is null until INIT_PLUGINS arrives, so CLOSE_ALL received earlier
				// is ignored.
				contentLayout.setVisibility(View.GONE);
				menuItem.setIcon(mIdIcon);
			}
		}
		else if (message.getID() == R.string.SIGNAL_VIEWER_SET_TOOLBAR_ENABLED){
			// Abilito o disabilito il pulsante
			if (((String)message.getData()).equals("true")){
				// Only the exact string "true" enables the button; any other value disables it.
				menuItem.setEnabled(true);
			}
			else {
				menuItem.setEnabled(false);
			}
		}
		
		// Every signal is answered with null.
		return null;
	}
	
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Gestisco i click sulla coverflow
			boolean retvalue = false;  
			
			if (url.startsWith("vdm:")){
				// Protocollo ricevuto
				
				// COVERFLOW-TAP: utente ha fatto tap su una pagina
				if (url.startsWith("vdm://coverflow-tap")){
					int pageNumber = Integer.parseInt(url.replace("vdm://coverflow-tap/", ""))-1;
					SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_VIEWER_GOTOPAGE, "" + pageNumber));
				}
				
				// COVERFLOW-READY: la coverflow e' stata caricata, nessuna azione
				if (url.startsWith("vdm://coverflow-ready")){
				}

				// Every "vdm:" URL is consumed here, including coverflow-ready, so the WebView
				// never tries to load it.
				retvalue = true;
			}
			else	// Apro il link nella stessa webview
	        	view.loadUrl(url);
			
			return retvalue;
		}
	}
	
	/**
	 * Questo metodo genera il file html con la miniatura delle pagine
	 */    
	private void generateHTML() {
		
		AsyncTask<Void, Void, Void> creaMiniature = new AsyncTask<Void, Void, Void>() {
			
			String currentIssue = null;
			boolean generated = false;

			@Override
			protected void onPreExecute(){
				// The current issue is read in onPreExecute, on the UI thread, before the
				// background work starts.
				currentIssue = (String)SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_READER_GET_CURRENT_ISSUE, null));

			}

			@Override
			protected Void doInBackground(Void... params) {
				
				// %COVERID% appears twice, and String.replace substitutes every occurrence: page 7
				// becomes id "007" and image smaller/007.jpg.
				String coverTemplate = "<div class=\"cover-content\" id=\"%COVERID%\" onclick=\"_CoverTap(%COVERNUMBER%)\">%BULLET_EXTRA%" +
						"<div class=\"cover-label\"><p>%COVERLABEL%</p></div>" +
						"<div class=\"cover-img\" style=\"background-image: url(smaller/%COVERID%.jpg); background-size: 100% ; background-repeat: no-repeat no-repeat; \"></div>" +
						"</div>";
				
				String htmlItemList = "";
				
				try{
					// Leggo la lista delle pagine con l'extracontent
					@SuppressWarnings("unchecked")
					ArrayList<Integer> pageArrayOfExtraContent = (ArrayList<Integer>) SignalCenter.getInstance().sendSignal(PICoverflowMondadori.this, 
								new Signal(R.string.SIGNAL_ISSUEDB_GET_PAGES_OF_EXTRACONTENT_ISSUE_VERIFIED_ACCESS, currentIssue));
					
					// Carico il template
					InputStream	fis = MondadoriHelpers.getContext().getResources().getAssets().open("files/coverflow-template.html");
					String htmlString = MondadoriHelpers.convertStreamToString(fis);
					fis.close();
					
					// Quante pagine ci sono?
					int coverCount = 0;
					File issueDir = new File(MondadoriHelpers.getIssuesPath() + "/" + currentIssue + "/smaller");
					if(issueDir.isDirectory()){
						// The page count is the number of entries in "smaller", so every file
						// there counts as a page and thumbnails are expected to be named 001.jpg,
						// 002.jpg and so on.
						coverCount = issueDir.list().length;
					}
					
					// Aggiungo le pagine
					for (int counter = 1; counter <= coverCount; counter++){
						// Lavoro con un nuovo template, atomico per la pagina
						String htmlItem = coverTemplate;
						// Prendo la stringa corrispondente, localizzata, al numero della pagina
						String pageLabel = (String)SignalCenter.getInstance().sendSignal(PICoverflowMondadori.this,
								new Signal(R.string.SIGNAL_VIEWER_GET_PAGE_LABEL, counter));
						
						// Rimpiazzo il template per tutti i tag che trova
						htmlItem = htmlItem.replace("%COVERID%", String.format("%03d", counter)).replace("%COVERLABEL%", pageLabel);
						
						// Il numero usato quando cliccato
						htmlItem = htmlItem.replace("%COVERNUMBER%", String.valueOf(counter));
						
						// Il bullet per indicare l'extra contenuto
						if (pageArrayOfExtraContent.contains(counter-1)){
							// The extra-content list holds 0-based page indexes, hence counter-1:
							// page 3 is checked as index 2.
							htmlItem = htmlItem.replace("%BULLET_EXTRA%", "<div class='bullet-extra'></div>");
						}
						else{
							// Nessun extracontenuto
							htmlItem = htmlItem.replace("%BULLET_EXTRA%", "");
						}
						
						// La aggiungo al codice complessivo
						htmlItemList = htmlItemList.concat(htmlItem);
					}
					
					// Rimpiazzo il placeholder per la lista
					htmlString = htmlString.replace("<!--COVERLIST-->", htmlItemList);
	
					// Il conto delle pagine
					htmlString = htmlString.replace("%COVERNUMBER%", coverCount + "");
					
			        // Scrivo il file nella cartella del numero
					OutputStream output = new FileOutputStream(MondadoriHelpers.getIssuesPath() + "/" + currentIssue + "/coverflow.html");
					output.write(htmlString.getBytes(Charset.forName("UTF-8")));
					output.close();
					generated = true;
					
				}
				catch(Exception e){
					// Any failure, including a null extra-content list or a missing template, is
					// logged and onPostExecute then leaves the WebView unloaded, so the next
					// toggle generates the file again.
					Log.e("MEBOOK" ,"Errore nella generazione delle miniature", e);
				}
				
				return null;
			}
			
			
			@Override
			protected void onPostExecute(Void result)
			{
				// onPostExecute runs on the UI thread, so the WebView is loaded only after the
				// file has been written.
				super.onPostExecute(result);
				// Ora che l'attivita' e' stata completata, carico il file html
				if (generated){
					webCoverFlow.loadUrl("file:///" + MondadoriHelpers.getIssuesPath() + "/" + currentIssue + "/coverflow.html");
				}
			}
			
		};
		creaMiniature.execute();
	}


}
