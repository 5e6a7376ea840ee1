/*
 * Shows a downloaded extra in one of two ways: as a three-level menu read from the extra's
 * embedded database, or as a local HTML player page in a WebView. onCreate sets up the WebView and
 * the action bar, then initLayout looks up the extra named by the "idExtra" intent value. A "plus"
 * extra opens its database by signal and, if the profiling tables exist, builds the menu through
 * initExtraNavigation and then initSectionsView; any other extra loads player.html. Choosing a
 * section fills the units list and choosing a unit fills the objects list, each sliding the
 * ViewAnimator forward, while the back button slides it back. Menu creation, menu taps,
 * configuration changes and object clicks are passed to other plugins as signals, and
 * processSignals itself handles nothing.
 */
package it.galvenex.MondadoriEDU.reader;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.AccessLevel;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.data.DBEmbeddedObjectService;
import it.galvenex.MondadoriEDU.data.DBExtraNewsstandService;
import it.galvenex.MondadoriEDU.data.DBNewsstandExtra;

import java.util.HashSet;
import java.util.Set;

public class PIExtrasReader extends Activity implements IPlugin{
	// Extras Layout items
		private View extrasReaderNavigationMenu;
		private View extrasReaderWebContentContainer;
		private WebView extrasReaderWebView;
		private ImageButton backBtn;
		/**
		 * Shows child 0, 1 or 2, which are the section, unit and object lists; the click handlers
		 * and the back button move between these indexes.
		 */
		private ViewAnimator listAnimator;

		private ListView firstLevelListView;
		private ListView secondLevelListView;
		private TextView firstBreadcrumb;
		private TextView secondBreadcrumb;
		
		private ListView thirdLevelListView;

		// DATA
		public String currentIdExtra;
		/**
		 * Filter passed to every embedded-object query; it stays null until initExtraNavigation
		 * fills it.
		 */
		private Set<AccessLevel> currentAccessLevel;
		
	@Override
	public Object processSignals(IPlugin sender, Signal message) {
		// No signal is handled here; every message gets null back.
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.extras_reader);

		extrasReaderWebContentContainer = findViewById(R.id.extrasReaderWebContentContainer);
		extrasReaderWebView = (WebView) findViewById(R.id.extrasReaderWebView);
		// These settings also apply to any page the player links to; LOAD_NO_CACHE makes each load
		// read the files again rather than a cached copy.
		extrasReaderWebView.getSettings().setJavaScriptEnabled(true);
		extrasReaderWebView.getSettings().setLoadWithOverviewMode(true);
		extrasReaderWebView.getSettings().setUseWideViewPort(true);
		extrasReaderWebView.setFocusable(true);
		extrasReaderWebView.setFocusableInTouchMode(true);
		extrasReaderWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		extrasReaderWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		extrasReaderWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		extrasReaderWebView.getSettings().setDomStorageEnabled(true);
		extrasReaderWebView.getSettings().setDatabaseEnabled(true);
		extrasReaderWebView.getSettings().setAppCacheEnabled(true);


		extrasReaderWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		// Decides for each URL whether the WebView loads it, guessing the MIME type from the file
		// extension alone. A link with no known extension, or one ending in .html, gives null or
		// text/html and returns false, so the WebView loads it. A link ending in .pdf gives
		// application/pdf, returns true so the WebView does not load it, and opens a chooser
		// instead.
		extrasReaderWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean webviewCanLoadMimeType = false;
				String extension = MimeTypeMap.getFileExtensionFromUrl(url);
				String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				
				Log.d("MEBOOK",extension+" mime type guess: "+mimeType);
				if (mimeType == null || mimeType.equals("text/html"))
					webviewCanLoadMimeType = false;
				else
				{
					// Non-HTML content is handed to an external app
					webviewCanLoadMimeType = true;
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// The intent is started from the context stored in MondadoriHelpers rather
					// than from this activity, so a new task is requested.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(Uri.parse(url),mimeType);
					// That shared context is set to this activity in onResume.
					MondadoriHelpers.getContext().startActivity(Intent.createChooser(intent, "Apri con:"));
				}
				return webviewCanLoadMimeType;
			}
		});

		extrasReaderNavigationMenu = findViewById(R.id.extrasReaderNavigationMenu);

		// Home-as-up shows a back arrow whose tap reaches onOptionsItemSelected as
		// android.R.id.home.
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getActionBar().setDisplayShowHomeEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		
		// Must run after the navigation menu and web container views above are found, because
		// initLayout sets their visibility.
		initLayout();
		
		//Register this plugin (IPlugin) to the signal handler
		SignalCenter.getInstance().registerPlugin(this);
	}
	
	/**
	 * Chooses the layout by comparing the extra's issue_type to "plus" without regard to case, so
	 * "PLUS" also takes the menu path. The database is opened by signal before the table check,
	 * because that check and every later menu query go through DBEmbeddedObjectService. If the
	 * tables are missing, neither view's visibility is changed here.
	 */
	private void initLayout(){ 
		

		currentIdExtra = this.getIntent().getStringExtra("idExtra");

		DBNewsstandExtra extra = DBExtraNewsstandService.getInstance().getExtra(currentIdExtra);
		
		if ("plus".equalsIgnoreCase(extra.issue_type))
		{
			// Example: for idExtra "42" this is extrasPath + "/42/" + the AFLIPIT_EXTRAS_DB
			// string.
			String dbPath = MondadoriHelpers.getExtrasPath()+"/"+currentIdExtra+"/"+MondadoriHelpers.getString(R.string.AFLIPIT_EXTRAS_DB); 
			SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_ISSUEDB_OPENDB_USING_PATH, dbPath));

			if (DBEmbeddedObjectService.getInstance().extraContentProfilationTablesExist()){
				TextView extraTitleTxv = (TextView) extrasReaderNavigationMenu.findViewById(R.id.extrasNavigationTitle);
				extraTitleTxv.setText(extra.title.trim());
				ImageView extraCoverImg = (ImageView) extrasReaderNavigationMenu.findViewById(R.id.extraCover);
				// If the thumbnail file cannot be decoded, decodeFile returns null and the cover
				// is left empty.
				extraCoverImg.setImageBitmap(BitmapFactory.decodeFile(MondadoriHelpers.getNewsStandPath()+"/images/"+extra.thumb_url));
				Log.d("MEBOOK","file://"+MondadoriHelpers.getNewsStandPath()+"/images/"+extra.thumb_url);
				// Initialize extra navigation if profilation is enabled
				extrasReaderNavigationMenu.setVisibility(View.VISIBLE);
				extrasReaderWebContentContainer.setVisibility(View.GONE);
				// Must come before initSectionsView, which uses the access-level set and the list
				// and animator fields this call fills.
				initExtraNavigation();
				initSectionsView();
			}
		}
		else
		{
			TextView extraTitleTxv = (TextView) extrasReaderWebContentContainer.findViewById(R.id.extrasWebViewTitle);
			extraTitleTxv.setText(extra.title.trim());
			extrasReaderWebContentContainer.setVisibility(View.VISIBLE);
			extrasReaderNavigationMenu.setVisibility(View.GONE);
 
			String indexPath = "file://"+MondadoriHelpers.getExtrasPath()+"/"+currentIdExtra+"/extra/player.html";
			Log.d("MEBOOK","Loading url: "+indexPath);
			extrasReaderWebView.loadUrl(indexPath);
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Makes this activity the shared context used by the WebView client's chooser and by the
		// adapter's icon lookup.
		MondadoriHelpers.setContext(this);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Passes the new Configuration to the other registered plugins.
		SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_GENERIC_DEVICE_CONFIG_CHANGE,newConfig));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//Clear previously inserted menu items
	      menu.clear();
	      
	      //Send signal SIGNAL_EXTRASREADER_MENU_SHOWING to let plugins set their items
	      SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_EXTRASREADER_MENU_SHOWING, menu));
	      
	      //Return true to display newly inserted items
	      return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home:
            {
            	// Closes the database opened in initLayout before leaving. The switch then falls
            	// through to SIGNAL_MENU_TAPPED, so the home tap is also announced.
            	SignalCenter.getInstance().sendSignal(null,
	       					 new Signal(R.string.SIGNAL_ISSUEDB_CLOSEDB,null));
                finish();
                break;
            }
        }
        
        //Notify items selection
        SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_MENU_TAPPED, item));
        
        // Reports every item as handled, whether or not a plugin acted on it.
        return true;
    }

	@Override
	public String getName() {
		return getClass().getName();
	}
	
	/**
	 * Wires the three lists, the back button and the slide animations. The first list only gets an
	 * empty adapter here; initSectionsView supplies the sections.
	 */
	public void initExtraNavigation() {
		
		// Each call builds a new set holding all three levels, so queries return content meant for
		// any of them.
		currentAccessLevel = new HashSet<AccessLevel>();
		currentAccessLevel.add(AccessLevel.PLUS);
		currentAccessLevel.add(AccessLevel.STUDENTE);
		currentAccessLevel.add(AccessLevel.DOCENTE);
	
		backBtn = (ImageButton) findViewById(R.id.backButton);
        listAnimator = (ViewAnimator) findViewById(R.id.listAnimator);
		firstLevelListView = (ListView) findViewById(R.id.firstLevelListView);
		secondLevelListView = (ListView) findViewById(R.id.secondLevelListView);
		thirdLevelListView = (ListView) findViewById(R.id.thirdLevelListView);
		firstBreadcrumb = (TextView) findViewById(R.id.firstBreadcrumb);
		secondBreadcrumb = (TextView) findViewById(R.id.secondBreadcrumb);
		
		// Lists are disabled while a transition animation is running
		final Animation.AnimationListener animationListener = new Animation.AnimationListener() {
			@Override
            public void onAnimationEnd(Animation animation) {
				// The listener is attached to the outgoing animation before every slide, so the
				// lists take taps again only when the slide ends; this keeps a second tap from
				// stacking another step mid-transition.
				firstLevelListView.setEnabled(true);
				secondLevelListView.setEnabled(true);
				thirdLevelListView.setEnabled(true);
            }
			@Override
			public void onAnimationRepeat(Animation animation) {}
            @Override
			public void onAnimationStart(Animation animation) {
            	firstLevelListView.setEnabled(false);
            	secondLevelListView.setEnabled(false);
            	thirdLevelListView.setEnabled(false);
            }
		};
		
		// Setup back button to pop back list stack.
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backBtn.post(new Runnable() {
					@Override
					public void run() {
						// Going back from child 1 lands on the sections list, which has no earlier
						// level, so the button hides. Going back from child 2 leaves it visible.
						if (listAnimator.getDisplayedChild() == 1) {
							backBtn.setVisibility(View.GONE);
                        }
						
						// pop back list stack.
	                    if (listAnimator.getDisplayedChild() > 0) {
	                    	// The slide directions are the reverse of the forward steps, so the
	                    	// previous list enters from the left.
	                    	listAnimator.setInAnimation(PIExtrasReader.this, R.anim.slide_in_left);
	                    	listAnimator.setOutAnimation(PIExtrasReader.this,R.anim.slide_out_right);
	                        listAnimator.getOutAnimation().setAnimationListener(animationListener);
	                        listAnimator.showPrevious();
	                    }
					}
				});
			}
		});


		// Setup list selections
		firstLevelListView.setEmptyView(findViewById(R.id.noExtraContent));
		// With the empty view set, noExtraContent shows until sections are added, and it keeps
		// showing if the query returns none.
		firstLevelListView.setAdapter(new ArrayAdapter<ExtraContentMenuItem>(this, R.layout.extracontent_navigation_item, R.id.itemCell));
		firstLevelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// Level 1 and beyond have somewhere to go back to.
            	backBtn.setVisibility(View.VISIBLE);
            	listAnimator.setInAnimation(PIExtrasReader.this, R.anim.slide_in_right);
            	listAnimator.setOutAnimation(PIExtrasReader.this,R.anim.slide_out_left);
                listAnimator.getOutAnimation().setAnimationListener(animationListener);
                // The slide starts before the units adapter is built; the second list is filled
                // while it animates in.
                listAnimator.showNext();
                
            			
            	ArrayAdapter<ExtraContentMenuItem> unitsAdapter = new ArrayAdapter<ExtraContentMenuItem>(PIExtrasReader.this, R.layout.extracontent_navigation_item, R.id.itemCell);
            			ExtraContentMenuItem clickedItem = (ExtraContentMenuItem) firstLevelListView.getItemAtPosition(position); 
            			// Loads the clicked section's units under the access filter, with id_units
            			// as the item id and units_description as its label; zero rows leave the
            			// list empty.
            			Cursor cursor = DBEmbeddedObjectService.getInstance().getNotEmptyUnitsBySection(currentAccessLevel,clickedItem.id); 
            			for (int pos=0; pos<cursor.getCount() ;pos++) {
            				cursor.moveToPosition(pos);
            				unitsAdapter.add(new ExtraContentMenuItem(cursor.getInt(cursor.getColumnIndex("id_units")), cursor.getString(cursor.getColumnIndex("units_description"))));
            			}
            			cursor.close();
            		
            	// Each click builds a fresh adapter, so choosing another section replaces the
            	// previous units.
            	secondLevelListView.setAdapter(unitsAdapter);
            }
        });
		
		// Setup list selections
		secondLevelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// A non-null icon view id makes each object row show its category icon, and
            	// id_category is read into each item for that.
            	ExtraContentMenuAdapter objectAdapter = new ExtraContentMenuAdapter(PIExtrasReader.this, R.layout.extracontent_navigation_item, R.id.itemCell, R.id.itemIcon);
            	

            			ExtraContentMenuItem clickedItem = (ExtraContentMenuItem) secondLevelListView.getItemAtPosition(position); 
            			Cursor cursor = DBEmbeddedObjectService.getInstance().getExtraInfoByUnit(currentAccessLevel, clickedItem.id);
            			for (int pos=0; pos<cursor.getCount() ;pos++) {
            				cursor.moveToPosition(pos);
            				objectAdapter.add(new ExtraContentMenuItem(cursor.getInt(cursor.getColumnIndex("id_embed")), cursor.getString(cursor.getColumnIndex("title")), cursor.getInt(cursor.getColumnIndex("id_category"))));
            			}
            			cursor.close();
            		
            	// Unlike the units step, the adapter is set before the list slides in.
            	thirdLevelListView.setAdapter(objectAdapter);
            	listAnimator.setInAnimation(PIExtrasReader.this, R.anim.slide_in_right);
            	listAnimator.setOutAnimation(PIExtrasReader.this,R.anim.slide_out_left);
                listAnimator.getOutAnimation().setAnimationListener(animationListener);
                listAnimator.showNext();
                	
            }
        });

		// Setup list selections
		thirdLevelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// Sends the object's label, its id as text and the extras root as a String[] with
            	// no sender; for example, id 7 labelled "Quiz" sends {"Quiz", "7", extrasPath}.
            	SignalCenter.getInstance().sendSignal(null,
        					 new Signal(R.string.SIGNAL_MENU_EXTRACONTENT_CLICKED,new String[]{((ExtraContentMenuItem) thirdLevelListView.getItemAtPosition(position)).label, String.valueOf(((ExtraContentMenuItem) thirdLevelListView.getItemAtPosition(position)).id), MondadoriHelpers.getExtrasPath()}));
            }
        });
	}
	
	/**
	 * Clears both animations before setDisplayedChild(0) so the jump to the sections list happens
	 * without a slide, then fills that list from the non-empty sections under the access filter.
	 */
	public void initSectionsView()
	{
		listAnimator.setInAnimation(null);
		listAnimator.setOutAnimation(null);
		listAnimator.setDisplayedChild(0);
		ArrayAdapter<ExtraContentMenuItem> sectionsAdapter = new ArrayAdapter<ExtraContentMenuItem>(this, R.layout.extracontent_navigation_item, R.id.itemCell);
		Cursor cursor = DBEmbeddedObjectService.getInstance().getNotEmptySections(currentAccessLevel);
		for (int pos=0; pos<cursor.getCount() ;pos++) {
			cursor.moveToPosition(pos);
			sectionsAdapter.add(new ExtraContentMenuItem(cursor.getInt(cursor.getColumnIndex("id_sections")), cursor.getString(cursor.getColumnIndex("sections_description"))));
		}
		cursor.close();
		firstLevelListView.setAdapter(sectionsAdapter);
	}
	
	/**
	 * Row value used by all three lists. Sections and units leave categoryId null; only objects
	 * set it.
	 */
	static class ExtraContentMenuItem
	{
		public String label;
		public Integer id;
		public Integer categoryId=null;
		
		public ExtraContentMenuItem(Integer id, String label)
		{
			this.label = label;
			this.id = id;
		}
		
		public ExtraContentMenuItem(Integer id, String label, Integer categoryId)
		{
			this.label = label;
			this.id = id;
			this.categoryId = categoryId;
		}
		
		@Override
		public String toString()
		{
			// ArrayAdapter shows this value in the itemCell text view, so the label is what the
			// user sees.
			return label;
		}
	}
	
	/**
	 * ArrayAdapter that adds a category icon to each row.
	 */
	static class ExtraContentMenuAdapter extends ArrayAdapter<ExtraContentMenuItem>{
		Integer imageViewResourceId;
		
		public ExtraContentMenuAdapter(Context context, int resource,
				int textViewResourceId, Integer imageViewResourceId) {
			super(context, resource, textViewResourceId);
			this.imageViewResourceId = imageViewResourceId;
		}
	  
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The superclass inflates or reuses the row and sets its text from toString.
			View v = super.getView(position, convertView, parent);  

			// The stored id is only tested for null; the view looked up is always R.id.itemIcon.
			if(imageViewResourceId!=null) {             
				ImageView itemIcon = (ImageView) v.findViewById(R.id.itemIcon);                
				itemIcon.setImageDrawable(getCategoryDrawable(getItem(position).categoryId));
				itemIcon.setVisibility(View.VISIBLE);
			}           
			return v;
			}
		
	  
		/**
		 * Maps a category id to its icon: 1 to 29 each get their own drawable, and any other
		 * number gets the default icon.
		 */
		private Drawable getCategoryDrawable(Integer categoryId) {
			
			int itemDrawableId;
			switch(categoryId){
			case 1: //test
				itemDrawableId=R.drawable.extra_icon_test;
				break;
			case 2: //audio
				itemDrawableId=R.drawable.extra_icon_audio;
				break;
			case 3: //tutorial
				itemDrawableId=R.drawable.extra_icon_tutorial;
				break;
			case 4: //mp3
				itemDrawableId=R.drawable.extra_icon_mp3;
				break;
			case 5: //cruciverba
				itemDrawableId=R.drawable.extra_icon_cruciverba;
				break;
			case 6: //video
				itemDrawableId=R.drawable.extra_icon_video;
				break;
			case 7: //lettura
				itemDrawableId=R.drawable.extra_icon_lettura;
				break;
			case 8: //app
				itemDrawableId=R.drawable.extra_icon_app;
				break;
			case 9: //ebook
				itemDrawableId=R.drawable.extra_icon_ebook;
				break;
			case 10: //animazione
				itemDrawableId=R.drawable.extra_icon_animazione;
				break;
			case 11: //documento
				itemDrawableId=R.drawable.extra_icon_documento;
				break;
			case 12: //laboratorio
				itemDrawableId=R.drawable.extra_icon_laboratorio;
				break;
			case 13: //mappa
				itemDrawableId=R.drawable.extra_icon_mappa;
				break;
			case 14: //atlante
				itemDrawableId=R.drawable.extra_icon_atlante;
				break;
			case 15: //biblioteca
				itemDrawableId=R.drawable.extra_icon_biblioteca;
				break;
			case 16: //verifica
				itemDrawableId=R.drawable.extra_icon_verifica;
				break;
			case 17: //classe_virtuale
				itemDrawableId=R.drawable.extra_icon_classe_virtuale;
				break;
			case 18: //linea_tempo
				itemDrawableId=R.drawable.extra_icon_linea_tempo;
				break;
			case 19: //glossario
				itemDrawableId=R.drawable.extra_icon_glossario;
				break;
			case 20: //aggiornamenti
				itemDrawableId=R.drawable.extra_icon_aggiornamenti;
				break;
			case 21: //flashcard
				itemDrawableId=R.drawable.extra_icon_flashcard;
				break;
			case 22: //ecommerce
				itemDrawableId=R.drawable.extra_icon_ecommerce;
				break;
			case 23: //lezione_lim
				itemDrawableId=R.drawable.extra_icon_lezione_lim;
				break;
			case 24: //apprendiscienza
				itemDrawableId=R.drawable.extra_icon_apprendiscienza;
				break;
			case 25: //simulazione
				itemDrawableId=R.drawable.extra_icon_simulazione;
				break;
			case 26: //lezione
				itemDrawableId=R.drawable.extra_icon_lezione;
				break;
			case 27: //BES
				itemDrawableId=R.drawable.extra_icon_bes;
				break;
			case 28: //Karaoke
				itemDrawableId=R.drawable.extra_icon_karaoke;
				break;
			case 29: //Slideshow
				itemDrawableId=R.drawable.extra_icon_slideshow;
				break;
			default: //default icon
				itemDrawableId=R.drawable.extra_icon_default;
				break;
			}
			
			// Resources come from the shared context that onResume sets.
			return MondadoriHelpers.getContext().getResources().getDrawable(itemDrawableId); 
		}
}
}
