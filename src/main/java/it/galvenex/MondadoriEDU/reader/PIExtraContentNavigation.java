/*
 * Adds a reader menu entry that opens a dialog for browsing extra content in three levels:
 * sections or categories, then units, then embedded objects, each level filled from database
 * cursors. Signals drive it: the menu signal adds the entry, and a click on it calls
 * openPagePopup. That method reads the issue's access policy into currentAccessLevel, which every
 * later query is filtered by. The dialog must be built with initDialog before initSectionsView or
 * initCategoriesView fills the first list. Choosing an object sends its title, id and the issues
 * path as a signal, and dismissing the dialog sends a stop-download signal.
 */
package it.galvenex.MondadoriEDU.reader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewAnimator;

import it.galvenex.MondadoriEDU.R;
import it.galvenex.MondadoriEDU.core.AccessLevel;
import it.galvenex.MondadoriEDU.core.IPlugin;
import it.galvenex.MondadoriEDU.core.MondadoriHelpers;
import it.galvenex.MondadoriEDU.core.PIBasePlugin;
import it.galvenex.MondadoriEDU.core.Signal;
import it.galvenex.MondadoriEDU.core.SignalCenter;
import it.galvenex.MondadoriEDU.data.DBEmbeddedObjectService;

import java.util.Set;

/**
 * Lives only as long as its dialog field; closePagePopup and the close-all signal dismiss
 * whichever dialog was opened last.
 */
public class PIExtraContentNavigation extends PIBasePlugin {
	
	private int mIdIcon;
	private int mIDTitle;

	private MenuItem menuItem;
	private ExtraContentNavigationDialog dialog;
	
	/**
	 * Null when the issue-policy signal returns null; it is passed to every query as it is.
	 */
	private Set<AccessLevel> currentAccessLevel;
	
	/**
	 * One list row holding a database id and a label; toString is what the ArrayAdapter rows
	 * display.
	 */
	static class ExtraContentMenuItem {
		public String label;
		public Integer id;
		
		public ExtraContentMenuItem(Integer id, String label) {
			this.label = label;
			this.id = id;
		}
		
		public String toString() { return label; }
	}
	
	/**
	 * Picks which first-level list the dialog drills down from, and so which queries the lower
	 * levels run.
	 */
	public enum NavigationMode
	{
		CATEGORIES, SECTIONS
	}
	
	private void initPlugin(Activity parentActivity) {
	}
	
	/**
	 * Takes resource ids for the menu entry's icon and title; they are used only when the menu is
	 * built.
	 */
	public PIExtraContentNavigation(int idIcon, int idTitle) {
		mIdIcon = idIcon;
		mIDTitle = idTitle;
	}

	@Override
	public Object processSignals(IPlugin sender, Signal message) {
		
		if (message.getID() == R.string.SIGNAL_READER_INIT_PLUGINS) {
			initPlugin((Activity) message.getData());
		} else if (message.getID() == R.string.SIGNAL_READER_MENU_SHOWING) {
			Menu mnu = (Menu)message.getData();
			// Group, item id and order are all zero; the click listener, not the id, tells this
			// entry apart.
			menuItem = mnu.add(0, 0, 0, mIDTitle);
			menuItem.setIcon(mIdIcon);
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	            public boolean onMenuItemClick(MenuItem item) {
	            	openPagePopup();
	                return false;
	            }
	        });
		} else if (message.getID() == R.string.SIGNAL_VIEWER_CLOSE_ALL) {
			// Skips close-all signals this plugin sent itself, such as the one openPagePopup
			// broadcasts just before opening.
			if (sender != this)
				closePagePopup();
		}
		return null;
	}
	
	/**
	 * A new dialog is built on each call and replaces the dialog field.
	 */
	public void openPagePopup() {
		// Asks the other viewers to close before this popup opens.
		SignalCenter.getInstance().sendSignal(this, new Signal(R.string.SIGNAL_VIEWER_CLOSE_ALL, null));
		Set<String> currIssuePolicies = (Set<String>)SignalCenter.getInstance().
				sendSignal(this, new Signal(R.string.SIGNAL_VIEWER_GET_ISSUE_POLICY, null));
		// Converts the policy strings to access levels, so the list queries only return content
		// the issue allows.
		currentAccessLevel = currIssuePolicies != null ? AccessLevel.fromStringSet(currIssuePolicies): null;
		Log.d("MEBOOK", "Current issue policy: " + currentAccessLevel);
		

		// Uses the helper's context rather than an Activity passed in with the call.
		dialog = new ExtraContentNavigationDialog(MondadoriHelpers.getContext());
		
		// Must come before initDialog, because Android rejects requestFeature once setContentView
		// has added content.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.initDialog();
		// If the profiling tables are missing, the first list keeps its empty adapter and the
		// noExtraContent view is shown.
		if( DBEmbeddedObjectService.getInstance().extraContentProfilationTablesExist() ) {
			dialog.initSectionsView();	
		}
		dialog.show();
	}
	
	/**
	 * Child 0 of listAnimator is the first level, child 1 the units and child 2 the embedded
	 * objects; the breadcrumbs show the labels picked on the way down.
	 */
	private class ExtraContentNavigationDialog extends Dialog
	{
		private ImageButton closeBtn;
		private ImageButton backBtn;
		private ImageButton deleteAllBtn;
		private ToggleButton sectionsCategoriesBtn;
		
		private ViewAnimator listAnimator;
		private ListView firstLevelListView;
		private ListView secondLevelListView;
		private ListView thirdLevelListView;
		
		private TextView firstBreadcrumb;
		private TextView secondBreadcrumb;
		
		/**
		 * Starts in SECTIONS mode, which matches the initSectionsView call in openPagePopup; the
		 * toggle flips it.
		 */
		private NavigationMode navigationMode = NavigationMode.SECTIONS;
		/**
		 * Set only by a first-level click in CATEGORIES mode; the second-level category query
		 * reads it back.
		 */
		private Integer selectedCategoryId = null; 
		
		public ExtraContentNavigationDialog(Context context) {
			super(context);
		}
		
		public ExtraContentNavigationDialog(Context context, int theme) {
			super(context, theme);
		}
		
		public ExtraContentNavigationDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
			super(context, cancelable, cancelListener);
		}
		
		/**
		 * Looks up the views in the layout and wires every listener; the lists stay empty until
		 * one of the init views runs.
		 */
		public void initDialog() {
			setContentView(R.layout.popup_extracontent_navigation);
			closeBtn = (ImageButton)findViewById(R.id.closeButton);
			sectionsCategoriesBtn = (ToggleButton)findViewById(R.id.sectionsCategoriesSelector);
			backBtn = (ImageButton)findViewById(R.id.backButton);
			deleteAllBtn = (ImageButton)findViewById(R.id.deleteAllButton);
			listAnimator = (ViewAnimator)findViewById(R.id.listAnimator);
			firstLevelListView = (ListView)findViewById(R.id.firstLevelListView);
			secondLevelListView = (ListView)findViewById(R.id.secondLevelListView);
			thirdLevelListView = (ListView)findViewById(R.id.thirdLevelListView);
			firstBreadcrumb = (TextView)findViewById(R.id.firstBreadcrumb);
			secondBreadcrumb = (TextView)findViewById(R.id.secondBreadcrumb);
			
			// Disables all three lists while a slide runs, so a tap cannot start another
			// drill-down or read a list mid-transition.
			Animation.AnimationListener animationListener = new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					firstLevelListView.setEnabled(false);
					secondLevelListView.setEnabled(false);
					thirdLevelListView.setEnabled(false);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					firstLevelListView.setEnabled(true);
					secondLevelListView.setEnabled(true);
					thirdLevelListView.setEnabled(true);					
				}
			};
			
			// Dismissing by any route, including the close button, signals any running
			// extra-content download to stop.
			setOnDismissListener(new OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					SignalCenter.getInstance().sendSignal(PIExtraContentNavigation.this, new Signal(R.string.SIGNAL_EXTRACONTENT_STOP_DOWNLOAD, null));
				}
			});
			
			closeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closePagePopup();
				}
			});
			
			// Checked means categories. Each switch rebuilds the first list and jumps back to
			// child 0.
			sectionsCategoriesBtn.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked) { //Categories
						navigationMode = NavigationMode.CATEGORIES;
						initCategoriesView();
					} else { //Sections
						navigationMode = NavigationMode.SECTIONS;
						initSectionsView();
					}						
				}
			});
			
			backBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Posting defers the step until the current click has been handled. From child
					// 2 it clears the second breadcrumb and shows child 1. From child 1 it also
					// hides back, clears the first breadcrumb and restores the toggle.
					backBtn.post(new Runnable() {
						
						@Override
						public void run() {
							secondBreadcrumb.setText("");
							if(listAnimator.getDisplayedChild() == 1) {
								backBtn.setVisibility(View.GONE);
								firstBreadcrumb.setText("");
								sectionsCategoriesBtn.setVisibility(View.VISIBLE);								
							}
							// On child 0 nothing moves, because there is no previous level.
							if(listAnimator.getDisplayedChild() > 0) {
								listAnimator.setInAnimation(getContext(), R.anim.slide_in_left);
								listAnimator.setOutAnimation(getContext(), R.anim.slide_out_right);
								listAnimator.getOutAnimation().setAnimationListener(animationListener);
								listAnimator.showPrevious();									
							}
						}
					});
				}
			});
			
			deleteAllBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sends delete-all with a null sender, so this plugin's own close-all check
					// does not apply to it.
					backBtn.post(new Runnable() {
						
						@Override
						public void run() {
							SignalCenter.getInstance().sendSignal(null, new Signal(R.string.SIGNAL_EXTRACONTENT_DELETE_ALL, null));
						}
					});									
				}
			});
			
			// Shows the noExtraContent view whenever the first-level adapter has no rows.
			firstLevelListView.setEmptyView(findViewById(R.id.noExtraContent));
			firstLevelListView.setAdapter(new ArrayAdapter<ExtraContentMenuItem>(getContext(), 
					R.layout.extracontent_navigation_item, R.id.itemCell));
			
			// Moves from level 1 to level 2: it hides the toggle, slides in the units list and
			// fills it for the clicked section or category.
			firstLevelListView.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					backBtn.setVisibility(View.VISIBLE);
					sectionsCategoriesBtn.setVisibility(View.GONE);
					
					listAnimator.setInAnimation(getContext(), R.anim.slide_in_right);
					listAnimator.setOutAnimation(getContext(), R.anim.slide_out_left);
					listAnimator.getOutAnimation().setAnimationListener(animationListener);
					// The slide starts before the units are loaded, so the unit list fills while
					// it slides in.
					listAnimator.showNext();
					
					ArrayAdapter<ExtraContentMenuItem> unitsAdapter = 
							new ArrayAdapter<ExtraContentMenuItem>(getContext(), 
									R.layout.extracontent_navigation_item, R.id.itemCell);
					
					// The row's database id is read from the item itself; the position and id
					// arguments are not used.
					ExtraContentMenuItem clickedItem = (ExtraContentMenuItem)firstLevelListView.getItemAtPosition(position);					
					firstBreadcrumb.setText(clickedItem.label);
					Cursor cursor; 						

					// The category id is stored here because the level-2 category query needs it
					// along with the unit id.
					if(navigationMode == NavigationMode.CATEGORIES) {
						selectedCategoryId = clickedItem.id;
						cursor = DBEmbeddedObjectService.getInstance().getNotEmptyUnitsByCategory(currentAccessLevel, clickedItem.id);
					} else {
						cursor = DBEmbeddedObjectService.getInstance().getNotEmptyUnitsBySection(currentAccessLevel, clickedItem.id);
					}
					// Walks the cursor by position, reading the "id_units" and "units_description"
					// columns for each row; an empty cursor leaves the list empty.
					for (int pos = 0; pos < cursor.getCount(); ++pos)
					{
						cursor.moveToPosition(pos);							
						unitsAdapter.add(new ExtraContentMenuItem(cursor.getInt(cursor.getColumnIndex("id_units")), 
								cursor.getString(cursor.getColumnIndex("units_description"))));
					}
					cursor.close();
					secondLevelListView.setAdapter(unitsAdapter);
				}
			});
			
			// Moves from level 2 to level 3. Unlike level 1, it fills the object list first and
			// only then slides to it.
			secondLevelListView.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					ArrayAdapter<ExtraContentMenuItem> objectAdapter = 
							new ArrayAdapter<ExtraContentMenuItem>(getContext(), 
									R.layout.extracontent_navigation_item, R.id.itemCell);
					
					ExtraContentMenuItem clickedItem = (ExtraContentMenuItem)secondLevelListView.getItemAtPosition(position);						
					// The " > " prefix makes this read as a continuation of the first breadcrumb.
					secondBreadcrumb.setText(" > " + clickedItem.label);
					Cursor cursor;						

					// In SECTIONS mode selectedCategoryId is ignored and objects are looked up by
					// unit alone.
					if(navigationMode == NavigationMode.CATEGORIES) {
						cursor = DBEmbeddedObjectService.getInstance().getExtraInfoByUnitAndCategory(currentAccessLevel, selectedCategoryId, clickedItem.id);
					} else {
						cursor = DBEmbeddedObjectService.getInstance().getExtraInfoByUnit(currentAccessLevel, clickedItem.id);
					}
					for (int pos = 0; pos < cursor.getCount(); ++pos)
					{
						cursor.moveToPosition(pos);							
						objectAdapter.add(new ExtraContentMenuItem(cursor.getInt(cursor.getColumnIndex("id_embed")), 
								cursor.getString(cursor.getColumnIndex("title"))));
					}
					cursor.close();
					thirdLevelListView.setAdapter(objectAdapter);
					listAnimator.setInAnimation(getContext(), R.anim.slide_in_right);
					listAnimator.setOutAnimation(getContext(), R.anim.slide_out_left);
					listAnimator.getOutAnimation().setAnimationListener(animationListener);
					listAnimator.showNext();
				}
			});
			
			// Choosing an object leaves the dialog open; what happens next is up to the
			// SIGNAL_MENU_EXTRACONTENT_CLICKED receivers.
			thirdLevelListView.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Payload is a three-string array: object title, its "id_embed" value as text,
					// and the issues path.
					SignalCenter.getInstance().sendSignal(null, 
							new Signal(R.string.SIGNAL_MENU_EXTRACONTENT_CLICKED, new String[] { 
									((ExtraContentMenuItem)thirdLevelListView.getItemAtPosition(position)).label,
									String.valueOf(((ExtraContentMenuItem)thirdLevelListView.getItemAtPosition(position)).id),
									MondadoriHelpers.getIssuesPath() }));
				}
			});
		}
		
		/**
		 * Refills the first list with categories that are not empty under the current access
		 * level, from the "id_category" and "category_description" columns.
		 */
		public void initCategoriesView() {			
			sectionsCategoriesBtn.setVisibility(View.VISIBLE);
			// Animations are cleared so setDisplayedChild(0) jumps straight to the first level
			// instead of sliding.
			listAnimator.setInAnimation(null);
			listAnimator.setOutAnimation(null);
			listAnimator.setDisplayedChild(0);				
			ArrayAdapter<ExtraContentMenuItem> categoriesAdapter = 
					new ArrayAdapter<ExtraContentMenuItem>(getContext(), 
							R.layout.extracontent_navigation_item, R.id.itemCell);
			Cursor cursor = DBEmbeddedObjectService.getInstance().getNotEmptyCategories(currentAccessLevel);
			for (int pos = 0; pos < cursor.getCount(); ++pos)
			{
				cursor.moveToPosition(pos);
				categoriesAdapter.add(new ExtraContentMenuItem(cursor.getInt(cursor.getColumnIndex("id_category")), 
						cursor.getString(cursor.getColumnIndex("category_description"))));
			}
			cursor.close();
			firstLevelListView.setAdapter(categoriesAdapter);
		}
		
		/**
		 * Same as initCategoriesView but for sections, from the "id_sections" and
		 * "sections_description" columns. The second and third list adapters are kept, but
		 * reaching them again requires a first-level click.
		 */
		public void initSectionsView() {
			sectionsCategoriesBtn.setVisibility(View.VISIBLE);
			listAnimator.setInAnimation(null);
			listAnimator.setOutAnimation(null);
			listAnimator.setDisplayedChild(0);				
			ArrayAdapter<ExtraContentMenuItem> sectionsAdapter =
					new ArrayAdapter<ExtraContentMenuItem>(getContext(), 
							R.layout.extracontent_navigation_item, R.id.itemCell);
			Cursor cursor = DBEmbeddedObjectService.getInstance().getNotEmptySections(currentAccessLevel);	
			for (int pos = 0; pos < cursor.getCount(); ++pos)
			{
				cursor.moveToPosition(pos);
				sectionsAdapter.add(new ExtraContentMenuItem(cursor.getInt(cursor.getColumnIndex("id_sections")), 
						cursor.getString(cursor.getColumnIndex("sections_description"))));
			}
			cursor.close();
			firstLevelListView.setAdapter(sectionsAdapter);
		}
	}
	
	/**
	 * Does nothing if no dialog has been opened yet; otherwise dismissing it also fires the
	 * stop-download signal.
	 */
	public void closePagePopup() {
		if (dialog != null)
			dialog.dismiss();
	}
	
}
