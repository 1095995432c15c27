/*
 * Builds its list on the first onResume that finds a loaded configuration; later resumes only call
 * adapter.update(). initUI picks a ToolsAdapter from the id in TOOLS_ACTION_PARAM, sets the header
 * title, styles the list and empty view, and applies an optional background image. It then
 * rebuilds the options menu, which reads the adapter back from the list view and shows add and
 * delete buttons only once one is set.
 */
package com.talreria.core;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.ui.adapter.TabletBookmarksListFragmentAdapter;
import com.talreria.core.ui.adapter.TabletFilesListFragmentAdapter;
import com.talreria.core.ui.adapter.TabletNotesListFragmentAdapter;
import com.talreria.core.ui.adapter.TabletNotificationsListFragmentAdapter;
import com.talreria.core.ui.adapter.TabletPasskeysListFragmentAdapter;
import com.talreria.core.ui.adapter.ToolsAdapter;

/**
 * Tablet screen listing one briefcase tool (bookmarks, notes, documents, passkeys or push
 * messages), chosen by the TOOLS_ACTION_PARAM extra. The action bar shows a custom header that acts as a back button.
 */
public class TabletToolsFragmentActivity extends MVLBaseAppActivity implements ActionBar.OnNavigationListener {

	/**
	 * Intent extra holding the briefcase item id; when it is missing, initUI uses "Bookmarks".
	 */
	public static final String TOOLS_ACTION_PARAM = "toolsActionParam";

	/**
	 * Stays null until initUI matches one of its five ids; onResume uses this to decide between
	 * building the UI and refreshing it.
	 */
	protected ToolsAdapter adapter;

	/**
	 * Kept because the title view lives in the action-bar header, not in the content layout that
	 * findViewById searches.
	 */
	private View headerView;


    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.tools_view);

        RelativeLayout customHeaderView = (RelativeLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.inner_tool_action_bar, null);
        headerView = customHeaderView;

        customHeaderView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // setDisplayOptions with only DISPLAY_SHOW_CUSTOM turns off the standard title and home
        // display, so the header is all the bar shows.
        getSupportActionBar().setCustomView(customHeaderView);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

    }

    @Override
    protected void onResume() {
		super.onResume();
		
		if (ApplicationConfiguration.facebookAppId != null) {
			AppEventsLogger.activateApp(this, ApplicationConfiguration.facebookAppId);
		}
		
		// Before the first build the UI is made only when a configuration is available; when it is
		// null, nothing is built here.
		if (adapter == null) {
		    ApplicationConfiguration applicationConfiguration = getApplicationConfiguration();
		    if (applicationConfiguration != null) {
		        initUI(applicationConfiguration);
		    }
		} else {
			adapter.update();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void initUI(ApplicationConfiguration applicationConfiguration) {

        try {

			RelativeLayout headerContainer = (RelativeLayout) findViewById(R.id.headerContainer);
			
			String briefcaseItemId = getIntent().getStringExtra(TOOLS_ACTION_PARAM);
			if (briefcaseItemId == null) {
				briefcaseItemId = "Bookmarks";
			}

			TextView toolsTitle = (TextView) headerView.findViewById(R.id.toolsTitle);
			// A briefcase id missing from the configuration's map throws a NullPointerException
			// here; the catch at the end only logs it, leaving the list unbuilt.
			String briefcaseName = applicationConfiguration.getBriefcaseItems().get(briefcaseItemId).getTitle();
			// Any title containing "bookmark" in any letter case is shown as "Bookmarks", so "My
			// bookmark list" becomes "Bookmarks".
			if(briefcaseName.toLowerCase().contains("bookmark")){
				briefcaseName="Bookmarks";
			}
			toolsTitle.setText(briefcaseName);

			// An id outside these five leaves adapter null.
			if (briefcaseItemId.equals("Bookmarks")) {
				adapter = new TabletBookmarksListFragmentAdapter(this);
			} else if (briefcaseItemId.equals("Notes")) {
				adapter = new TabletNotesListFragmentAdapter(this);
			} else if (briefcaseItemId.equals("Documents")) {
				adapter = new TabletFilesListFragmentAdapter(this);
			} else if (briefcaseItemId.equals("Passkeys")) {
				adapter = new TabletPasskeysListFragmentAdapter(this);
			} else if (briefcaseItemId.equals("NotificationCenter")) {
				adapter = new TabletNotificationsListFragmentAdapter(this);
			}

			String bgImageSrc = applicationConfiguration.getBriefcaseItems().get(briefcaseItemId).getBackgroundImageSrc();

			initContentListUI(applicationConfiguration, bgImageSrc);
			
			getSupportActionBar().setBackgroundDrawable(getNavigationBarDrawable(applicationConfiguration));
			// Rebuilds the options menu, now that the list holds an adapter.
			supportInvalidateOptionsMenu();
		} catch (Exception e) {
			Log.e("bug", "init activity", e);
		}
	}


	private void initContentListUI(ApplicationConfiguration applicationConfiguration, String bgImageSrc) {
		
	    final ListView contentListView = (ListView) findViewById(R.id.contentListView);
	    // The same color fills the list, its scroll cache hint and the empty view, so they look
	    // alike until an image replaces them.
	    int color = Utils.getColorValue(applicationConfiguration.getTableCellColor());
	    contentListView.setCacheColorHint(color);
	    contentListView.setBackgroundColor(color);
	    contentListView.setSelector(new PaintDrawable(getResources().getColor(R.color.selector_color)));
	    contentListView.setAdapter(adapter);
	    
	    // The adapter also handles row taps, so each ToolsAdapter serves as the list's click
	    // listener.
	    contentListView.setOnItemClickListener(adapter);
	    
	    final TextView emptyView = (TextView) findViewById(R.id.empty);
	    emptyView.setTextColor(Utils.getColorValue(applicationConfiguration.getTableTextPrimaryColor()));
	    Typeface tf = Utils.getTypeface(this, applicationConfiguration.getTableCellPrimaryFontName());
	    if(tf!=null){
	    	emptyView.setTypeface(tf);

	    }
	    // A font size of 0.0 in the configuration keeps the size set in the layout.
	    if (applicationConfiguration.getTableCellPrimaryFontPoints() != 0.0) {
	    	emptyView.setTextSize((float)applicationConfiguration.getTableCellPrimaryFontPoints());
	    }
	    emptyView.setBackgroundColor(color);
	  
	    // The styled empty view is shown in place of the list whenever the adapter has no rows.
	    contentListView.setEmptyView(emptyView);
	    
	    // set the custom background
	    if (bgImageSrc != null && bgImageSrc.length() > 0) {
	    	// The background image can arrive through either callback. action may run off the UI
	    	// thread, so it posts the change, while fastAction applies it directly. A transparent cache
	    	// color hint keeps the list from painting a solid color over the image while scrolling.
	    	Utils.setDrawable(bgImageSrc, contentListView.getWidth(), contentListView.getHeight(), new Utils.Action() {
                @Override
                public void action(final Drawable d) {
                    Utils.disableThreadPolicy();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            contentListView.setBackgroundDrawable(d);
	                        contentListView.setCacheColorHint(Color.TRANSPARENT);
	                        emptyView.setBackgroundDrawable(d);
                        }
                    });
                }

		        @Override
		        public void fastAction(Drawable d) {
		            contentListView.setBackgroundDrawable(d);
			        contentListView.setCacheColorHint(Color.TRANSPARENT);
			        emptyView.setBackgroundDrawable(d);
		        }
	        });
	    }
	}

	public boolean onCreateOptionsMenu(Menu menu) {        
		final ListView contentListView = (ListView) findViewById(R.id.contentListView);
		// The adapter is read from the list view rather than the field, so the menu matches what
		// the list actually shows.
		final ToolsAdapter adapter = (ToolsAdapter)contentListView.getAdapter();
		// No list yet (the configuration is still loading, or the id has no page): no buttons.
		if (adapter == null) {
			return super.onCreateOptionsMenu(menu);
		}

		// The add button appears only for adapters that allow new entries; the delete button below
		// is added for every list.
		if (adapter.isAddingPossible()) {
			SubMenu addMenu = menu.addSubMenu("");
			MenuItem addItem = addMenu.getItem();
		    addItem.setIcon(android.R.drawable.ic_menu_add);
		    addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    addItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					adapter.addNew();
					return false;
				}
			});
		}

	    SubMenu deleteMenu = menu.addSubMenu("");
		MenuItem deleteItem = deleteMenu.getItem();
		deleteItem.setIcon(android.R.drawable.ic_menu_delete);
		deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		deleteItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
			    AlertDialog.Builder builder = new AlertDialog.Builder(TabletToolsFragmentActivity.this);
			    String msg;
			    // With exactly one selected entry the message names it; otherwise it shows the
			    // count, so three selected entries use removeEntriesDialogTitle with 3.
			    if (adapter.getSelectedCount() == 1) {
			    	msg = getString(R.string.removeEntryDialogTitle, adapter.getSelectedEntryName());
			    } else {
			    	msg = getString(R.string.removeEntriesDialogTitle, adapter.getSelectedCount());
			    }
			    builder.setMessage(msg)
				       .setCancelable(false)
				       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                adapter.removeSelectedEntries();
				           }
				       })
				       .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       });
			    AlertDialog alert = builder.create();
			    alert.show();
			    // Returning false leaves the menu item's normal handling in place after the dialog
			    // is shown.
			    return false;
			}
		});
        return super.onCreateOptionsMenu(menu);
	}

	/** Opens the category's list, as a content list from a push message is opened. */
	public void showList(String key) {
		// A null first argument is passed, and the key alone selects the list.
		getBaseAppActivityHelper().showList(null, key);
	}

	/**
	 * No action-bar navigation item is handled here.
	 */
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		return false;
	}
}
