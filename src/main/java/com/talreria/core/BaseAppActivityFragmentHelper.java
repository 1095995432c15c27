/*
 * Per-activity helper that builds the shared screen chrome from an ApplicationConfiguration, keeps
 * tab badges current, and turns clicks and action URLs into screen changes. Views made by
 * initCategoryButtons, initTabsUI and setFunctionButton register this object as their click
 * listener. onClick then dispatches on the view's tag: a CategoryConfiguration, a
 * TabConfiguration, or an action URL string that goes to doAction. onResume and onPause must be
 * called as a pair: the first starts a one-minute badge timer and binds NotificationService, the
 * second cancels and unbinds both. Static restart fields carry a pending tab switch from a
 * finishing activity to the one resumed beneath it.
 */
package com.talreria.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.model.Note;
import com.talreria.core.model.Passkey;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.resources.PasskeysManager;
import com.talreria.core.tablet.fragment.SearchFragment;
import com.talreria.core.tablet.fragment.TabletEntryViewFragment;
import com.talreria.core.tablet.fragment.TabletMapViewFragment;
import com.talreria.core.tools.TwitterHelper;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

//class for getting and setting from activity and fragment
public class BaseAppActivityFragmentHelper implements android.view.View.OnClickListener {

    /**
     * Log tag for the errors this helper writes.
     */
    private static final String TAG = "BaseAppActvtyFrgmntHlpr";
    /**
     * The owning activity. Several paths cast it to MVLBaseAppActivity, TabletFragmentTabsPager or
     * View.OnClickListener, so those paths work only when the activity is of that type.
     */
    public Activity mActivity;
    /**
     * Repeating badge-refresh timer. It is non-null only between onResume and onPause, which keeps
     * onResume from scheduling a second one.
     */
    private Timer updateTabsUITimer;

    /**
     * Pending tab switch that onClick records when a tab is chosen in an activity opened without
     * the "start" extra. Because the fields are static, they outlive that activity's finish;
     * onResume reads and clears them in the next helper that resumes with "start" set.
     */
    private static String restartKey;
    private static String restartTab;
    private static String restartType;

    static String UTF_8_ENCODING = "UTF-8";
    static boolean haltTwitter = false;

    /**
     * Intent extra key that the Briefcase action sets to true on the tab pager intent.
     */
    static String OPEN_BRIEFCASE = "openBriefcase";

    /**
     * Cached passkey label text, filled by getPasskeyLabel and by every configuration callback
     * routed through getApplicationConfiguration.
     */
    private String passkeyLabel;

    /**
     * The checked category toggle from the last initCategoryButtons call;
     * getCurrentCategoryConfiguration returns its tag. It keeps its previous value when no
     * category matches the current key.
     */
    private ToggleButton currentCategoryButton;
    /**
     * Title view of the highlighted tab. setCurrentTab sets it, and its icon callback and delayed
     * scroll task read it later.
     */
    private TextView currentTabButton;

    /**
     * Connection passed to bindService in onResume; while non-null, a bind is outstanding for
     * onPause to release.
     */
    private ServiceConnection notificationServiceConnection;

    /**
     * Shared helper that receives the delegated configuration, session and instance id requests.
     */
    private BaseAppHelper baseAppHelper;

    /**
     * Keeps the activity for view lookups and intents, and gets the BaseAppHelper instance through
     * the application context.
     */
    public BaseAppActivityFragmentHelper(Activity activity) {
        super();
        this.mActivity = activity;
        baseAppHelper = BaseAppHelper.getInstance(activity.getApplicationContext());
    }

    /**
     * Shortcut for the two-argument form with forceLoad false.
     */
    public ApplicationConfiguration getApplicationConfiguration(final BaseAppHelper.ApplicationConfigurationCallbackHandler handler) {
        return getApplicationConfiguration(handler, false);
    }

    /**
     * Returns the cached label, or else reads it from the configuration returned at once. When
     * that configuration is null, the literal "Passkey" is returned without caching, so the next
     * call tries again. The empty handler only fills the callback parameter.
     */
    String getPasskeyLabel() {
        String ret;
        if (passkeyLabel == null) {
            ApplicationConfiguration ac = getApplicationConfiguration(new BaseAppHelper.ApplicationConfigurationCallbackHandler() {
                public void onResult(ApplicationConfiguration applicationConfiguration) {
                }
            });
            if (ac != null) {
                passkeyLabel = ac.getPasskeyLabelText();
                ret = passkeyLabel;
            } else {
                ret = "Passkey";
            }
        } else {
            ret = passkeyLabel;
        }
        return ret;
    }

    /**
     * Requests the configuration from BaseAppHelper and wraps the caller's handler. The wrapper
     * caches the passkey label from any non-null result, then runs the handler on the UI thread,
     * logging rather than throwing if it fails. The return value is whatever BaseAppHelper hands
     * back immediately; it may be null while the handler still fires later.
     */
    public ApplicationConfiguration getApplicationConfiguration(final BaseAppHelper.ApplicationConfigurationCallbackHandler handler, boolean forceLoad) {
        return baseAppHelper.getApplicationConfiguration(false, new BaseAppHelper.ApplicationConfigurationCallbackHandler() {
            public void onResult(final ApplicationConfiguration applicationConfiguration) {
                if (applicationConfiguration != null) {
                    passkeyLabel = applicationConfiguration.getPasskeyLabelText();
                }
                Utils.disableThreadPolicy();
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            handler.onResult(applicationConfiguration);
                        } catch (Exception e) {
                            Log.e(TAG, "getApplicationConfiguration" + e);
                        }
                    }
                });
            }
        }, forceLoad);
    }

    /**
     * The single loading overlay; while it is non-null, startLoading creates no other.
     */
    private Dialog progressDialog;

    public void startLoading() {
        try {
            // Creates nothing when a dialog already exists or the activity is finishing. Any other
            // exception is swallowed, so loading feedback never interrupts the caller.
            if (progressDialog == null && !mActivity.isFinishing()) {
                progressDialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar);
                progressDialog.setContentView(R.layout.progress_dialog);
                progressDialog.show();
            }
        } catch(Exception e) {
            //ignore
        }
    }

    public void finishLoading() {
        // The field is cleared only after a dismiss. A dialog that exists but is not showing, or a
        // call made while the activity is finishing, leaves progressDialog set.
        if (progressDialog != null && progressDialog.isShowing() && !mActivity.isFinishing()){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Header background: a top-to-bottom gradient from a lighter shade of the nav bar tint,
     * through the tint itself, to a darker shade, with a one-pixel black border.
     */
    protected GradientDrawable getNavigationBarDrawable(ApplicationConfiguration applicationConfiguration) {
        int color = Utils.getColorValue(applicationConfiguration.getNavBarTint());
        int startColor = Utils.lighter(color);
        int endColor = Utils.darker(color);
        GradientDrawable navBarGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { startColor, color, endColor });
        navBarGradient.setShape(GradientDrawable.RECTANGLE);
        navBarGradient.setStroke(1, mActivity.getResources().getColor(R.color.black)); //int width, int color
        return navBarGradient;
    }

    /**
     * Section tab bar colour from the configuration, converted by Utils.getColorValue.
     */
    int getSliderContentBgColor(ApplicationConfiguration ac) {
        return Utils.getColorValue(ac.getSectionTabBarColor());
    }

    /**
     * State list for navigation buttons. Released buttons fade from a lighter tint at the top to a
     * darker one at the bottom; pressed buttons fade from gray to black. Both use 5-pixel corners
     * and a one-pixel gray border.
     */
    Drawable getNavigationButtonsDrawable(ApplicationConfiguration applicationConfiguration) {
        int color = Utils.getColorValue(applicationConfiguration.getNavBarTint());
        int startColor = Utils.darker(color);
        int endColor = Utils.lighter(color);
        int pressedStartColor = mActivity.getResources().getColor(R.color.black);
        int pressedEndColor = mActivity.getResources().getColor(R.color.gray);

        GradientDrawable navBtnGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { endColor, color, startColor });
        GradientDrawable pressedNavBtnGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { pressedEndColor, pressedStartColor, pressedStartColor });

        navBtnGradient.setShape(GradientDrawable.RECTANGLE);
        pressedNavBtnGradient.setShape(GradientDrawable.RECTANGLE);
        navBtnGradient.setCornerRadius(5);
        pressedNavBtnGradient.setCornerRadius(5);
        navBtnGradient.setStroke(1, mActivity.getResources().getColor(R.color.gray)); //int width, int color
        pressedNavBtnGradient.setStroke(1, mActivity.getResources().getColor(R.color.gray)); //int width, int color

        StateListDrawable sld = new StateListDrawable();
        // The two state sets are complementary, so exactly one entry matches whatever the pressed
        // state is.
        sld.addState(new int[] {-android.R.attr.state_pressed}, navBtnGradient); //if not pressed
        sld.addState(new int[] {android.R.attr.state_pressed}, pressedNavBtnGradient); //if pressed
        return sld;
    }

    /**
     * Fill for the highlighted tab: alpha 0x66 is 102 of 255, about 40 percent opacity. The
     * configuration argument does not affect the result.
     */
    private Drawable getActiveTabButtonsDrawable(ApplicationConfiguration applicationConfiguration) {
        //semi-transparent white
        GradientDrawable navBtnGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0x66ffffff, 0x66ffffff });

        navBtnGradient.setShape(GradientDrawable.RECTANGLE);
        return navBtnGradient;
    }

    /**
     * Shows either the header image or the client name as text, then paints the header with the
     * navigation bar gradient. Failures in the image and background steps are ignored, but a
     * missing logoText view in the text branch throws to the caller.
     */
    protected void initBaseUI(ApplicationConfiguration applicationConfiguration) throws Exception {
        String headerImageUrl = applicationConfiguration.getHeaderImage();
        if (headerImageUrl != null && headerImageUrl.length() > 0) {
            try {
                ImageView logoImage = (ImageView) mActivity.findViewById(R.id.logoImage);
                logoImage.setVisibility(View.VISIBLE);
                // The view's current width and height are passed as the target size.
                Utils.setDrawableWithActivity(mActivity, logoImage, headerImageUrl, logoImage.getWidth(), logoImage.getHeight());
            } catch (Exception e) {
                //ignore
            }
        } else {
            TextView logoText = (TextView) mActivity.findViewById(R.id.logoText);
            logoText.setVisibility(View.VISIBLE);

            //-------------- autofit text ---------------------------------------
            String text = applicationConfiguration.getClientName();
            logoText.setText(text);
            logoText.setTextColor(Utils.getColorValue(applicationConfiguration.getTableCellColor()));
            float size = 24; //default text size
            logoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
            float textSize = logoText.getPaint().measureText(text);
            // Shrinks the text one dip at a time from 24 until its measured width is at most three
            // quarters of the screen width. Example: on a 1080-pixel screen the limit is 3 * 1080
            // / 4 = 810, so a name measuring 900 pixels at 24 dip shrinks until it measures 810 or
            // less. The division is done on ints before the float cast, so any remainder is
            // dropped.
            float allowedTextSize = (float)(3 * Utils.getScreenWidth()/4);
            while (textSize > allowedTextSize) {
                size -= 1.0f; //by one DIP
                // setTextSize updates the paint, so the next measureText sees the new size.
                logoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
                textSize = logoText.getPaint().measureText(text);
            }
            //--------------------------------------------------------------------------------------------------
        }
        try {
            RelativeLayout headerContainer = (RelativeLayout) mActivity.findViewById(R.id.headerContainer);
            headerContainer.setBackgroundDrawable(getNavigationBarDrawable(applicationConfiguration));
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Rebuilds the category toggles for one tab. It then sets the visibility of the category bar,
     * section navigation and header bar from the matched category, falling back to the tab's own
     * flag for the category bar.
     */
    void initCategoryButtons(ApplicationConfiguration ac, TabConfiguration tabConfiguration, String currentCategoryKey) {
        // Only the part before the first dash is compared with category keys, so "news-2" selects
        // category "news". A key that starts with a dash (index 0), or has no dash, is used whole.
        int dashIndex = currentCategoryKey.indexOf("-");
        if (dashIndex > 0) {
            currentCategoryKey = currentCategoryKey.substring(0, dashIndex);
        }

        LinearLayout categoriesContainer = (LinearLayout) mActivity.findViewById(R.id.categoriesContainer);
        categoriesContainer.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int i = 0;

        int color = Utils.getColorValue(ac.getCategoryButtonColor());

        //check if categoryConf contain fragment data
        CategoryConfiguration currentConfiguration = null;
        for (CategoryConfiguration categoryConf : tabConfiguration.getCategories()) {
            // Each toggle carries its CategoryConfiguration as its tag, which onClick reads to
            // choose the screen to open.
            ToggleButton categoryButton = (ToggleButton) inflater.inflate(R.layout.category_button, null);
            categoryButton.setText(categoryConf.getTitle());
            categoryButton.setTextOff(categoryConf.getTitle());
            categoryButton.setTextOn(categoryConf.getTitle());
            categoryButton.setTag(categoryConf);
            categoryButton.setOnClickListener(this);

            // The matching toggle is checked and made unclickable so the current category cannot
            // be reopened. If several categories share the key, the last one becomes
            // currentCategoryButton.
            if (categoryConf.getKey().equals(currentCategoryKey)) {
                currentConfiguration = categoryConf;
                categoryButton.setChecked(true);
                currentCategoryButton = categoryButton;
                currentCategoryButton.setClickable(false);
            }

            // The first and last flags let Utils shape the two ends of the row differently; with a
            // single category both are true.
            categoryButton.setBackgroundDrawable(Utils.getCategoryButtonDrawable(mActivity.getResources(), color, i == 0, i == tabConfiguration.getCategories().size() - 1));
            categoriesContainer.addView(categoryButton);
            i++;
        }

        // A non-null displayGroupNav on the current category overrides the tab's
        // isDisplayGroupNavigation. The tab flag decides only when nothing matched or the category
        // leaves the value null.
        if (currentConfiguration != null && currentConfiguration.getDisplayGroupNav() != null) {
            if (currentConfiguration.getDisplayGroupNav()) {
                //fragments nav bar will set visible
                categoriesContainer.setVisibility(View.VISIBLE);
            } else {
                //fragment set to false - hide. Base on fragment will override the UI toggles
                categoriesContainer.setVisibility(View.GONE);
            }
        } else if (tabConfiguration.isDisplayGroupNavigation()) {
            categoriesContainer.setVisibility(View.VISIBLE);
        } else {
            categoriesContainer.setVisibility(View.GONE);
        }


        //set the proper visibility setting for tabs
        if (currentConfiguration != null && currentConfiguration.getDisplaySectionNav() != null) {
            // Section navigation is only ever made visible here, never hidden. The drawer holder
            // is used for the "DFM-Drawer-A" tab bar style and the tab container otherwise; a null
            // or false displaySectionNav changes nothing.
            RelativeLayout tabsContainer = (RelativeLayout) mActivity.findViewById(R.id.tabsContainer);
            LinearLayout fragmentDrawerHolder = (LinearLayout) mActivity.findViewById(R.id.layout_DrawerHolder);
            if (currentConfiguration.getDisplaySectionNav()) {
                if(ac.getSectionTabBarStyle().equals( "DFM-Drawer-A" )){
                    fragmentDrawerHolder.setVisibility(View.VISIBLE);
                }else{
                    tabsContainer.setVisibility(View.VISIBLE);
                }
            }
        }

        // Header bar visibility changes only when the current category sets displayHeaderBar;
        // otherwise it keeps its state.
        if (currentConfiguration != null && currentConfiguration.getDisplayHeaderBar() != null) {
            RelativeLayout headerContainer = (RelativeLayout) mActivity.findViewById(R.id.headerContainer);
            if (currentConfiguration.getDisplayHeaderBar()) {
                headerContainer.setVisibility(View.VISIBLE);
            } else {
                headerContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the left arrow once the tab strip is scrolled away from its start, and the right arrow
     * while more than 20 pixels of the strip lie past the visible edge. Example: strip right 1200,
     * scrollX 300, width 800 and no padding leave 1200 - 300 - 800 = 100, so both arrows show. Any
     * exception, such as a missing view, leaves the arrows as they were.
     */
    private void processTabArrows() {
        try {
            HorizontalScrollView tabsScroll = (HorizontalScrollView) mActivity.findViewById(R.id.tabsScroll);
            final int scrollX = tabsScroll.getScrollX();
            final int visible_width = tabsScroll.getWidth() - tabsScroll.getPaddingRight();
            final int total_width = tabsScroll.getChildAt(0).getRight() - scrollX - visible_width;
            mActivity.findViewById(R.id.left).setVisibility(scrollX == 0 ? View.INVISIBLE : View.VISIBLE);
            mActivity.findViewById(R.id.right).setVisibility(total_width > 20 ? View.VISIBLE : View.INVISIBLE);
        } catch(Exception e) {
            //ignore
        }
    }

    /**
     * Recomputes the badge on every tab item. The drawer style keeps items in gridSection inside
     * fragmentContent; the tab bar style keeps them in tabsContent inside tabsContainer. Each item
     * must hold a tabContent view tagged with its TabConfiguration and a badge view. An exception
     * ends the loop, so items after the one that threw keep their old badges.
     */
    void updateNotificationCountsInTab(ApplicationConfiguration applicationConfiguration, boolean isSliderDrawer) {
        try {

            RelativeLayout tabsContainer;
            if(isSliderDrawer){
                tabsContainer = (RelativeLayout) mActivity.findViewById(R.id.fragmentContent);
            }else{
                tabsContainer = (RelativeLayout) mActivity.findViewById(R.id.tabsContainer);
            }


            if (tabsContainer != null) {

                ViewGroup tabsContent;
                if(isSliderDrawer) {
                    tabsContent = (ViewGroup) tabsContainer.findViewById(R.id.gridSection);
                }else{
                    tabsContent = (LinearLayout) tabsContainer.findViewById(R.id.tabsContent);
                }

                for (int i = 0; i < tabsContent.getChildCount(); ++i) {
                    View v = tabsContent.getChildAt(i);

                    TextView tabButtonTitle = (TextView) v.findViewById(R.id.tabContent);

                    TabConfiguration tabConfiguration = (TabConfiguration) tabButtonTitle.getTag();
                    int notificationCount = getNotificationCount(tabConfiguration);
                    TextView badgeView = (TextView) v.findViewById(R.id.badge);
                    // Any non-zero count is shown as decimal text; zero hides the badge.
                    if (notificationCount != 0) {
                        badgeView.setVisibility(View.VISIBLE);
                        badgeView.setText(Integer.toString(notificationCount));
                    } else {
                        badgeView.setVisibility(View.GONE);
                    }
                }
            }
        } catch(Exception e) {
            //ignore
        }
    }

    /**
     * Counts unread, unexpired headers across the tab's notification categories, using the lists
     * already persisted rather than fetching new ones. A header counts when it is not viewed and
     * its expiration date is now or later. A category with no stored list adds nothing.
     */
    private static int getNotificationCount(TabConfiguration tabConfiguration) {
        int result = 0;
        for (CategoryConfiguration cc : tabConfiguration.getCategories()) {
            if (cc.isNotificationGroup()) {
                CategoryContentList ccl = BaseAppHelper.getResourceManager().loadOldCategoryContentList(cc.getKey()); //get persisted version
                if (ccl != null) {
                    for (CategoryContent content : ccl.getCategoryContent()) {
                        for (ContentHeader contentHeader : content.getHeaders()) {
                            // compareTo >= 0 means an item expiring at this exact moment still
                            // counts.
                            if (!contentHeader.isViewed() && contentHeader.getExpirationDate().compareTo(new Date()) >= 0) {
                                result++;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Icon edge for the highlighted tab: 32 dp converted by Utils.dpToScaledPixels.
     */
    private int getTabIconSize() {
        return Utils.dpToScaledPixels(mActivity, 32);
    }

    /**
     * Null until initCategoryButtons has matched a category.
     */
    public CategoryConfiguration getCurrentCategoryConfiguration() {
        return currentCategoryButton == null ? null : (CategoryConfiguration) currentCategoryButton.getTag();
    }

    /**
     * One item per tab in R.id.tabsContent: a tabContent title tagged with its TabConfiguration,
     * which setCurrentTab and the badge update look up, and a badge with its unread count.
     */
    void initTabsUI(ApplicationConfiguration ac) {
        LinearLayout tabsContent = (LinearLayout) mActivity.findViewById(R.id.tabsContent);
        if (tabsContent == null) {
            return;
        }
        // Old items are removed first, so repeated calls do not duplicate tabs.
        tabsContent.removeAllViews();
        int padding = Utils.dpToScaledPixels(mActivity, 8);
        for (TabConfiguration tab : ac.getTabs()) {
            LinearLayout item = new LinearLayout(mActivity);
            TextView title = new TextView(mActivity);
            title.setId(R.id.tabContent);
            title.setText(tab.getTitle());
            title.setTextColor(Utils.getColorValue(ac.getTableCellColor()));
            title.setPadding(padding, padding, padding, padding);
            // The tag lets setCurrentTab find this title with findViewWithTag and lets onClick
            // recognise a tab click.
            title.setTag(tab);
            title.setOnClickListener(this);
            TextView badge = new TextView(mActivity);
            badge.setId(R.id.badge);
            // Badges start hidden. The updateNotificationCountsInTab call at the end fills them,
            // always in tab-bar mode.
            badge.setVisibility(View.GONE);
            item.addView(title);
            item.addView(badge);
            tabsContent.addView(item);
        }
        updateNotificationCountsInTab(ac, false);
    }

    /**
     * Shows the offline button while offline, and tags the function buttons with their action
     * URLs, which onClick hands to doAction.
     */
    void updateFunctionButtons(ApplicationConfiguration ac) {
        View offlineButton = mActivity.findViewById(R.id.offlineButton);
        if (offlineButton != null) {
            // Visible only while the resource manager reports offline; a click on it opens the
            // offline alert through onClick.
            offlineButton.setVisibility(BaseAppHelper.getResourceManager().isOffline() ? View.VISIBLE : View.GONE);
            offlineButton.setOnClickListener(this);
        }
        setFunctionButton(R.id.primaryFunctionButton, ac.getPrimaryFunctionUrl());
        setFunctionButton(R.id.secondaryFunctionButton, ac.getSecondaryFunctionUrl());
    }

    /**
     * Hides the button when the URL is empty and tags it with the URL. onClick's String branch
     * then passes the URL to doAction with App.currentCategoryKey as the group; a missing view is
     * skipped.
     */
    private void setFunctionButton(int id, String url) {
        View button = mActivity.findViewById(id);
        if (button != null) {
            button.setVisibility(Utils.isEmpty(url) ? View.GONE : View.VISIBLE);
            button.setTag(url);
            button.setOnClickListener(this);
        }
    }

    /**
     * Stores the key globally in App, where onClick reads it as the group id for function button
     * actions.
     */
    void setCurrentCategoryKey(String categoryKey) {
        App.currentCategoryKey = categoryKey;
    }

    @Override
    public void onClick(final View v) {

        // The offline button is matched by id before any tag check, so it always shows the alert.
        if (v.getId() == R.id.offlineButton) {
            showOfflineAlert();
        } else {
            Object tag = v.getTag();
            if (tag instanceof CategoryConfiguration) {
                CategoryConfiguration categoryConf = (CategoryConfiguration) tag;
                String type = categoryConf.getType();
                // The category branch takes the tab key from the current activity's "tab" extra,
                // because the tag holds only the category.
                String tabKey = mActivity.getIntent().getStringExtra("tab");
                String categoryKey = categoryConf.getKey();
                // "List" and any unknown type open a list. "Map" opens the map without the
                // category key; "ListGrid" or "List:Grid" opens a grid; "ListMetro" or
                // "List:Metro" opens a horizontal list. "ListMultiView" is not tested in this
                // branch, so it also opens a list.
                if (type.equals("List")) {
                    showList(tabKey, categoryKey);
                } else if (type.equals("Map")) {
                    showOnTheMap(tabKey, null);
                } else if (type.equals("ListGrid") || type.equals("List:Grid")) {
                    showGrid(tabKey, categoryKey);
                } else if (type.equals("ListMetro") || type.equals("List:Metro")) {
                    showHorizontalList(tabKey, categoryKey);
                } else {
                    showList(tabKey, categoryKey);
                }

                // After 2000 ms the toggle is unchecked again on the UI thread, using a new Timer
                // for each click.
                if (v instanceof ToggleButton) {
                    new Timer().schedule(new TimerTask() {
                        public void run() {
                            Utils.disableThreadPolicy();
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    ((ToggleButton) v).setChecked(false);
                                }
                            });
                        }
                    }, 2000);
                }
            } else if (tag instanceof TabConfiguration) {
                // A tab opens its first category, so a tab with no categories throws here.
                TabConfiguration tabConf = (TabConfiguration) tag;
                CategoryConfiguration categoryConf = tabConf.getCategories().get(0);
                String type = categoryConf.getType();
                String tabKey = tabConf.getKey();
                String categoryKey = categoryConf.getKey();
                // Without the "start" extra this activity is not the root one. The target is saved
                // in the static restart fields and the activity finishes, leaving the root
                // activity's onResume to open it.
                boolean startActivity = mActivity.getIntent().getBooleanExtra("start", false);
                if (!startActivity) {
                    restartKey = categoryKey;
                    restartTab = tabKey;
                    restartType = type;
                    mActivity.finish();
                    return;
                }
                // In the root activity the intent is built at once, using the same type rules as
                // onResume, including "ListMultiView".
                Intent intent;
                if (type.equals("List")) {
                    intent = getShowListIntent(tabKey, categoryKey);
                } else if (type.equals("Map")) {
                    intent = getShowOnTheMapIntent(null);
                } else if (type.equals("ListGrid") || type.equals("List:Grid")) {
                    intent = getShowGridIntent(tabKey, categoryKey);
                } else if (type.equals("ListMetro") || type.equals("List:Metro")) {
                    intent = getShowHorizontalListIntent(tabKey, categoryKey);
                } else if (type.equals("ListMultiView")) {
                    intent = getShowMultiViewIntent(tabKey, categoryKey);
                } else {
                    intent = getShowListIntent(tabKey, categoryKey);
                }
                mActivity.startActivity(intent);
            } else if (tag instanceof String) {
                String action = (String) tag;
                doAction(App.currentCategoryKey, null, action);
            }
        }
    }

    /**
     * Modal notice with one OK button; setCancelable(false) means only that button closes it.
     */
    private void showOfflineAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.offlineAlert).setMessage(R.string.offlineMessage).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    protected void onStart() {
    }

    public void onDestroy() {
    }

    /**
     * When a tab switch is pending, a root activity (one with "start") opens it with "start" set
     * and clears the fields. An activity without "start" keeps the fields for the one beneath. In
     * both cases this activity finishes, and the rest of onResume still runs.
     */
    protected void onResume() {
        if (restartKey != null || restartTab != null) {
            boolean start = mActivity.getIntent().getBooleanExtra("start", false);
            if (start) {
                Intent intent;
                if (restartType.equals("List")) {
                    intent = getShowListIntent(restartTab, restartKey);
                } else if (restartType.equals("Map")) {
                    intent = getShowOnTheMapIntent(null);
                } else if (restartType.equals("ListGrid") || restartType.equals("List:Grid")) {
                    intent = getShowGridIntent(restartTab, restartKey);
                } else if (restartType.equals("ListMetro") || restartType.equals("List:Metro")) {
                    intent = getShowHorizontalListIntent(restartTab, restartKey);
                } else if (restartType.equals("ListMultiView")) {
                    intent = getShowMultiViewIntent(restartTab, restartKey);
                } else {
                    intent = getShowListIntent(restartTab, restartKey);
                }
                // "start" makes the opened activity act as root for later tab clicks and back
                // presses.
                intent.putExtra("start", Boolean.TRUE);
                mActivity.startActivity(intent);
                restartKey = null;
                restartTab = null;
                restartType = null;
            }
            mActivity.finish();
        }

        // The first refresh comes after one minute, then one every minute until onPause cancels
        // the timer. Each run requests the configuration and refreshes badges in drawer mode for
        // "DFM-Drawer-A" and in tab-bar mode otherwise, skipping a finishing activity.
        if (updateTabsUITimer == null) {
            updateTabsUITimer = new java.util.Timer();

            updateTabsUITimer.schedule(new java.util.TimerTask() {
                @Override
                public void run() {
                    final BaseAppHelper.ApplicationConfigurationCallbackHandler handler = new BaseAppHelper.ApplicationConfigurationCallbackHandler() {
                        public void onResult(ApplicationConfiguration applicationConfiguration) {
                            if (!mActivity.isFinishing()) {
                                if(applicationConfiguration.getSectionTabBarStyle().equals( "DFM-Drawer-A" )) {
                                    updateNotificationCountsInTab(applicationConfiguration, true);
                                }else {
                                    updateNotificationCountsInTab(applicationConfiguration, false);
                                }
                            }
                        }
                    };
                    // When a configuration comes back immediately, the same handler is also posted
                    // with it, so badges may update both here and from the callback.
                    final ApplicationConfiguration ac = getApplicationConfiguration(handler);
                    if (ac != null) {
                        Utils.disableThreadPolicy();
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                handler.onResult(ac);
                            }
                        });
                    }
                }
            }, 1 * 60 * 1000, //delay
                    1 * 60 * 1000);  //period
        }
        // The splash screen does not bind. Other activities bind NotificationService with
        // BIND_AUTO_CREATE, which creates the service if needed for as long as it is bound. The
        // connection callbacks do nothing.
        if (!(mActivity instanceof SplashScreenActivity)) {
            try {
                Intent startNotificationServiceIntent = new Intent(mActivity, NotificationService.class);
                notificationServiceConnection = new ServiceConnection() {
                    public void onServiceDisconnected(ComponentName name) {
                    }

                    public void onServiceConnected(ComponentName name, IBinder service) {
                    }
                };
                mActivity.bindService(startNotificationServiceIntent, notificationServiceConnection, Context.BIND_AUTO_CREATE);
            } catch(Exception e) {
                // ignore
            }
        }
    }

    /**
     * Undoes onResume: cancels the badge timer and unbinds, nulling both so the next onResume sets
     * them up again. If the unbind throws, the connection field stays set.
     */
    protected void onPause() {
        if (updateTabsUITimer != null) {
            updateTabsUITimer.cancel();
            updateTabsUITimer = null;
        }
        if (notificationServiceConnection != null) {
            try {
                mActivity.unbindService(notificationServiceConnection);
                notificationServiceConnection = null;
            } catch(Exception e) {
                //ignore
            }
        }
    }

    void showList(String tab, String key) {
        Intent i = getShowListIntent(tab, key);
        mActivity.startActivity(i);
    }

    /**
     * Builds the tab pager intent (the tablet class on tablets) for a category. The first tab
     * containing the key gives the pager position and tab key: with tabs A{news} and B{events,
     * news}, key "news" yields position 0 and tag A. With no match the category is an orphan. The
     * pager's static itemPosition is kept, the caller's tab key becomes "tag", and the key goes in
     * "orphanKey".
     */
    private Intent getShowListIntent(String tab, String key) {
        Intent showCategoryIntent = new Intent(mActivity, FragmentTabsPager.class);
        if (App.getDeviceFeatures().isTablet()) {
            showCategoryIntent = new Intent(mActivity, TabletFragmentTabsPager.class);
        }
        showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Precondition: mActivity must be an MVLBaseAppActivity.
        ArrayList<TabConfiguration> tabs = ((MVLBaseAppActivity) mActivity).getApplicationConfiguration().getTabs();
        int position = -1;
        String tabkey = "tabkey_none";
        String catgKey = "catgkey_none";
        // stop at the first tab that contains the category
        tabsLoop:
        for (int i=0; i<tabs.size(); i++){
            for (CategoryConfiguration cc : tabs.get(i).getCategories()) {
                if(cc.getKey().equals(key)) {
                    position = i;
                    tabkey = tabs.get(i).getKey();
                    catgKey = key;
                    break tabsLoop;
                }
            }
        }
        if (position == -1){
            showCategoryIntent.putExtra(FragmentTabsPager.ITEM_POSITION, FragmentTabsPager.itemPosition);
            showCategoryIntent.putExtra("tag", tab);
            showCategoryIntent.putExtra("orphanKey", key);
            showCategoryIntent.putExtra("isOrphan", true);
        } else {
            showCategoryIntent.putExtra(FragmentTabsPager.ITEM_POSITION, position);
            showCategoryIntent.putExtra("tag", tabkey);
            showCategoryIntent.putExtra("category", catgKey);
        }
        return showCategoryIntent;
    }

    // multi view
    private Intent getShowMultiViewIntent(String tab, String key) {
        // Opens HTMLViewActivity with only the category key; the tab argument is not read.
        Intent showCategoryIntent = new Intent(mActivity, HTMLViewActivity.class);
        showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        showCategoryIntent.putExtra("category", key);
        return showCategoryIntent;
    }

    /**
     * Ignores the tab and delegates with the content id and a top margin of 0.
     */
    void showOnTheMap(String tab, String cid) {
        showOnTheMap(cid, 0);
    }

    private Intent getShowOnTheMapIntent(String cid) {
        Intent intent;
        try {
            // MapActivityForKindle is resolved by name at runtime. If missing, null is returned.
            intent = new Intent(mActivity, Class.forName("com.talreria.core.MapActivityForKindle"));
            intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.putExtra("itemId", cid);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Unable to find MapActivityForKindle class", e);
            intent = null;
        }
        return intent;
    }


    /**
     * On phones, opens the pager at the first tab that has a category of type "Map". It passes
     * that category's key as "tag", the content id as "category", and "isMap". GROUP_POSITION is 1
     * in every case; if no tab has a map category, the intent carries only GROUP_POSITION. Tablets
     * show the map fragment instead, and topMargin is not read.
     */
    private void showOnTheMap(String cid, int topMargin) {

        if (!App.getDeviceFeatures().isTablet()) {
            Intent showCategoryIntent = new Intent(mActivity, FragmentTabsPager.class);
            showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ArrayList<TabConfiguration> tabs = ((MVLBaseAppActivity) mActivity).getApplicationConfiguration().getTabs();
            // stop at the first map category
            tabsLoop:
            for (int i = 0; i < tabs.size(); i++) {
                for (CategoryConfiguration cc : tabs.get(i).getCategories()) {
                    if (cc.getType().equals("Map")) {
                        showCategoryIntent.putExtra(FragmentTabsPager.ITEM_POSITION, i);
                        showCategoryIntent.putExtra("tag", cc.getKey());
                        showCategoryIntent.putExtra("category", cid);
                        showCategoryIntent.putExtra("isMap", true);
                        break tabsLoop;
                    }
                }
            }
            showCategoryIntent.putExtra(FragmentTabsPager.GROUP_POSITION, 1);
            mActivity.startActivity(showCategoryIntent);
        } else {
            showMapFragment(cid, null);
        }
    }

    /**
     * Tablet only: mActivity must be a TabletFragmentTabsPager hosting entry_view_fragment. When
     * the lower-cased manufacturer equals the App constant it is compared with, the entry view is
     * shown and updated with the item instead of a map.
     */
    private void showMapFragment(String itemId, String listId) {
        TabletEntryViewFragment details = (TabletEntryViewFragment) ((TabletFragmentTabsPager) mActivity).getSupportFragmentManager().findFragmentById(R.id.entry_view_fragment);
        if (App.getManufacturer().toLowerCase().equals(App.AMAZON)) {
            FragmentTransaction ft = ((TabletFragmentTabsPager) mActivity).getSupportFragmentManager().beginTransaction();
            ft.show(details);
            ft.commit();

            details.updateEntryView(itemId, (TabletFragmentTabsPager) mActivity, false, true, false);
        } else {

            // The width is read before the hide so that a newly created map fragment can take the
            // entry view's measured width.
            int fragmentWidth = details.getView().getMeasuredWidth();

            //---------- hide entry view fragment ---------------
            FragmentTransaction ft = ((TabletFragmentTabsPager) mActivity).getSupportFragmentManager().beginTransaction();
            ft.hide(details);
            ft.commit();

            //---------- hide search fragment if it's not null ---------------
            SearchFragment searchFragment = (SearchFragment) ((TabletFragmentTabsPager) mActivity).getSupportFragmentManager().findFragmentByTag("SEARCH_FRAGMENT");
            if (searchFragment != null) {
                ft = ((TabletFragmentTabsPager) mActivity).getSupportFragmentManager().beginTransaction();
                ft.hide(searchFragment);
                ft.commit();
            }

            //-------  show existing map fragment else show newly created map fragment ------------
            TabletMapViewFragment mapFragment = (TabletMapViewFragment) ((TabletFragmentTabsPager) mActivity).getSupportFragmentManager().findFragmentByTag("MAP_FRAGMENT");
            // An existing map fragment is shown and re-initialised with a fresh bundle. Otherwise
            // a new one gets the measured width and the ids in its arguments, and is added under
            // "MAP_FRAGMENT" so later calls find it.
            if (mapFragment != null) {
                ft = ((TabletFragmentTabsPager) mActivity).getSupportFragmentManager().beginTransaction();
                ft.show(mapFragment);
                ft.commit();
                //---- initialize map with updated params ------------
                Bundle bundle = new Bundle();
                bundle.putString("category", itemId);
                bundle.putString("map_list_category", listId);
                mapFragment.initializeMap(bundle);

            } else {
                TabletMapViewFragment newMapFragment = new TabletMapViewFragment();
                newMapFragment.fragmentWidth = fragmentWidth;
                newMapFragment.getArguments().putString("category", itemId);
                newMapFragment.getArguments().putString("map_list_category", listId);
                ((TabletFragmentTabsPager) mActivity).getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, newMapFragment, "MAP_FRAGMENT").commit();
            }
        }
    }

    /**
     * Opens the map activity, loaded by class name, with "listId". If the class is missing it logs
     * and opens nothing; the tab argument is not read.
     */
    void showListOnTheMap(String tab, String cid) {
        try {
            Intent showCategoryIntent = new Intent(mActivity, Class.forName("com.talreria.core.MapActivityForKindle"));
            showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            showCategoryIntent.putExtra("listId", cid);
            mActivity.startActivity(showCategoryIntent);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Unable to find MapActivityForKindle class", e);
        }
    }

    /**
     * Highlights the tab whose view is tagged with currentTab (findViewWithTag compares with
     * equals). It marks the tab pressed and unclickable, applies the highlight text colour and
     * translucent fill, loads the highlight icon, then centres the tab in the strip. If no view
     * matches, only the arrows are refreshed.
     */
    void setCurrentTab(ApplicationConfiguration ac, TabConfiguration currentTab) {
        View tabsContainer = mActivity.findViewById(R.id.tabsContent);
        currentTabButton = (TextView) tabsContainer.findViewWithTag(currentTab);
        if (currentTabButton != null) {
            currentTabButton.setPressed(true);
            currentTabButton.setClickable(false);

            int textColor = Utils.getColorValue(currentTab.getTitleHighlightColor());
            currentTabButton.setTextColor(textColor);

            currentTabButton.setBackgroundDrawable(getActiveTabButtonsDrawable(ac));

            if (!Utils.isEmpty(currentTab.getIconHighlight())) {
                final int iconSize = getTabIconSize();
                //TODO: should this be done here instead of in Utils
                Utils.setDrawable(currentTab.getIconHighlight(), iconSize, iconSize, new Utils.Action() {
                    public void action(final Drawable d) {
                        Utils.disableThreadPolicy();
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                fastAction(d);
                            }
                       });
                    }

                    public void fastAction(Drawable d) {
                        if (d != null) {
                            d.setBounds(0, 0, iconSize, iconSize);
                            currentTabButton.setCompoundDrawables(null, d, null, null);
                        }
                    }
                });
            }

            if (mActivity.findViewById(R.id.tabsScroll) != null) {
                // After 100 ms, on the UI thread, scrolls so the button's centre sits at the
                // strip's centre, then refreshes the arrows. Example: left 600, strip width 800
                // and button width 120 give 600 - (400 - 60) = 260. The offsets are read when the
                // timer fires, not when it is scheduled.
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        Utils.disableThreadPolicy();
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                HorizontalScrollView tabsScroll = (HorizontalScrollView) mActivity.findViewById(R.id.tabsScroll);
                                int scrollX = currentTabButton.getLeft() - (tabsScroll.getWidth() / 2 - currentTabButton.getWidth() / 2);
                                tabsScroll.scrollTo(scrollX, 0);
                                processTabArrows();
                            }
                        });
                    }
                };
                Timer t = new Timer();
                t.schedule(timerTask, 100);
            }
        } else {
            processTabArrows();
        }
    }

    /**
     * Starts the grid variant of the list intent built by getShowGridIntent.
     */
    void showGrid(String tab, String key) {
        mActivity.startActivity(getShowGridIntent(tab, key));
    }

    void showHorizontalList(String tab, String key) {
        mActivity.startActivity(getShowHorizontalListIntent(tab, key));
    }

    /**
     * Starts from the list intent, then setFlags replaces NEW_TASK with RESET_TASK_IF_NEEDED,
     * since setFlags overwrites rather than adds. It adds "grid" with the category key and "tab"
     * with the caller's tab key.
     */
    private Intent getShowGridIntent(String tab, String key) {
        Intent showCategoryIntent = getShowListIntent(tab, key);
        showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        showCategoryIntent.putExtra("grid", key);
        showCategoryIntent.putExtra("tab", tab);
        return showCategoryIntent;
    }

    /**
     * Same as the grid intent, except the category key goes in "horizontal".
     */
    private Intent getShowHorizontalListIntent(String tab, String key) {
        Intent showCategoryIntent = getShowListIntent(tab, key);
        showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        showCategoryIntent.putExtra("horizontal", key);
        showCategoryIntent.putExtra("tab", tab);
        return showCategoryIntent;
    }

    /**
     * On a root screen (no search action and neither a "category" nor a "grid" extra), asks before
     * closing: "Yes" finishes, "No" dismisses the dialog and does nothing else. Anywhere else it
     * returns to FragmentTabsPager with "start" set, on every device type, and finishes this
     * activity.
     */
    public void onBackPressed() {
        String categoryKey = mActivity.getIntent().getStringExtra("category");
        String gridKey = mActivity.getIntent().getStringExtra("grid");
        boolean search = Intent.ACTION_SEARCH.equals(mActivity.getIntent().getAction());
        if (!search && categoryKey == null && gridKey == null) {
            AlertDialog.Builder closeWindowBuilder = new AlertDialog.Builder(mActivity);
            closeWindowBuilder.setMessage(mActivity.getResources().getString(R.string.alertCloseWindow)).setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    mActivity.finish();
                }
            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            closeWindowBuilder.show();
        } else {
            Intent showCategoryIntent = new Intent(mActivity, FragmentTabsPager.class);
            showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            showCategoryIntent.putExtra("start", Boolean.TRUE);
            mActivity.startActivity(showCategoryIntent);
            if (App.enableAnimations) {
                // The custom transition runs only when App.enableAnimations is set, and it follows
                // startActivity so that it applies to that launch.
                mActivity.overridePendingTransition(R.anim.page_exit, R.anim.page_enter);
            }
            mActivity.finish();
        }
    }

    /**
     * Executes an action URL and returns true when it was handled. Every URL is first reported
     * through notifyDfmp with the current session, including ones that end up unhandled. Branches
     * are tested in order by prefix, so a longer command must come before a shorter one it starts
     * with, as "Passkey/Add/" does before "Passkey". "Redirect/", "InBrowserUrlRedirect/" and
     * unknown URLs return false; "Rate" and "Bookmark" forward a click on the activity's own
     * button to the activity.
     */
    public boolean doAction(String groupId, String contentId, String actionUrl) {
        BaseAppHelper.getResourceManager().notifyDfmp(getSessionId(false), contentId, groupId, actionUrl);
        String dfmpProtocolName = "dfmp" + mActivity.getString(R.string.dfmp_postfix) + "://";
        if (actionUrl.startsWith("dfmp")) {
            dfmpProtocolName = actionUrl.substring(0, actionUrl.indexOf("://") + 3);
        }
        // Each branch strips the scheme length plus the length of its own command word to reach
        // the payload, so each command word must match its startsWith prefix exactly.
        int schemeLength = dfmpProtocolName.length();
        if (actionUrl.startsWith("tel:")) {
            // Plain tel: URLs are dialled only when longer than 13 characters; shorter ones do
            // nothing but still return true.
            if (actionUrl.length() > 13) {
                Utils.callPhoneNumber(mActivity, Uri.parse(actionUrl));
            }
        } else if (actionUrl.startsWith(dfmpProtocolName + "Dial/")) {
            String phoneNum = actionUrl.substring(("Dial/").length() + schemeLength);
            Utils.callPhoneNumber(mActivity, Uri.parse("tel:" + phoneNum));
        } else if (actionUrl.startsWith(dfmpProtocolName + "Email/")) {
            String emailData = actionUrl.substring(("Email/").length() + schemeLength);
            // The payload is a list of key=value pairs separated by "&", and every pair must
            // contain "=". Only to, subject and body are read, each URL-decoded with the platform
            // default charset, so "+" becomes a space: subject=Hello+there gives "Hello there".
            // Keys that are absent stay null.
            String[] pairs = emailData.split("&");
            String to = null;
            String subject = null;
            String body = null;
            for (String pair : pairs) {
                int indx = pair.indexOf("=");
                String key = pair.substring(0, indx);
                String value = pair.substring(indx + 1);
                if ("to".equals(key)) {
                    to = URLDecoder.decode(value);
                } else if ("body".equals(key)) {
                    body = URLDecoder.decode(value);
                } else if ("subject".equals(key)) {
                    subject = URLDecoder.decode(value);
                }
            }
            Utils.sendEmail(mActivity, to, subject, body, Utils.EMAIL_CONTENT_TYPE_PLAIN);
        } else if (actionUrl.startsWith(dfmpProtocolName + "SMS/")) {
            String smsData = actionUrl.substring(("SMS/").length() + schemeLength);
            // Same pair format as Email, reading only to and body.
            String[] pairs = smsData.split("&");
            String to = null;
            String body = null;
            for (String pair : pairs) {
                int indx = pair.indexOf("=");
                String key = pair.substring(0, indx);
                String value = pair.substring(indx + 1);
                if ("to".equals(key)) {
                    to = URLDecoder.decode(value);
                } else if ("body".equals(key)) {
                    body = URLDecoder.decode(value);
                }
            }
            Utils.sendSMS(mActivity, to, body);
        } else if (actionUrl.startsWith("sms:")) {
            // Plain sms: URLs pass everything after "sms:" as the recipient, with no body.
            String smsTo = actionUrl.substring(("sms:").length());
            Utils.sendSMS(mActivity, smsTo, null);
        } else if (actionUrl.startsWith(dfmpProtocolName + "Download/")) {
            String downloadUrl = actionUrl.substring(("Download/").length() + schemeLength);
            download(downloadUrl);
        } else if (actionUrl.startsWith(dfmpProtocolName + "Browser/")) {
            if (actionUrl.contains("mobile.twitter.com")) {
                // select the profile name
                String twitterProfile = actionUrl.substring(actionUrl.indexOf("mobile.twitter.com") + 19);
                TwitterHelper.showTweets(mActivity, mActivity.getApplicationContext(), twitterProfile);
                return true;
            }
            // Other Browser URLs open in an external viewer with everything after "Browser/".
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl.substring(("Browser/").length() + schemeLength))));
        } else if (actionUrl.startsWith(dfmpProtocolName + "Redirect/")) {
            return false;
        } else if (actionUrl.startsWith(dfmpProtocolName + "InBrowserUrlRedirect/")) {
            return false;
        } else if (actionUrl.startsWith(dfmpProtocolName + "ContentList/")) {
            // ContentList and ContentGroup both open the named category as a list, passing groupId
            // as the tab key.
            String contentGroup = actionUrl.substring(("ContentList/").length() + schemeLength);
            showList(groupId, contentGroup);
        } else if (actionUrl.startsWith(dfmpProtocolName + "ContentGroup/")) {
            String contentGroup = actionUrl.substring(("ContentGroup/").length() + schemeLength);
            showList(groupId, contentGroup);
        } else if (actionUrl.startsWith(dfmpProtocolName + "PushTag/")) {
            String url = actionUrl.substring(("PushTag/").length() + schemeLength);
            // The parameters are whatever follows "Change?", which is 7 characters long: a payload
            // "Tags/Change?add=sports" gives "add=sports". Send failures are printed and the
            // action still counts as handled.
            String params = url.substring(url.indexOf("Change?") + 7);
            try {
                BaseAppHelper.getResourceManager().sendPushTags(params, getInstanceId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (actionUrl.startsWith(dfmpProtocolName + "Content/")) {
            String id = actionUrl.substring(("Content/").length() + schemeLength);
            showEntry(id);
        } else if (actionUrl.startsWith(dfmpProtocolName + "Item/")) {
            ((MVLBaseAppActivity) mActivity).openPlay4Fun();
        } else if (actionUrl.startsWith(dfmpProtocolName + "Map/")) {
            String cid = actionUrl.substring(("Map/").length() + schemeLength);
            showOnTheMap(null, cid);
        } else if (actionUrl.startsWith(dfmpProtocolName + "MapList/")) {
            String cid = actionUrl.substring(("MapList/").length() + schemeLength);
            showListOnTheMap(null, cid);
        } else if (actionUrl.startsWith(dfmpProtocolName + "Search")) {
            // "Search" alone or with a trailing slash opens the system search UI. Anything longer
            // drops the seven characters after the scheme, so "Search/pizza" searches
            // ListViewActivity for "pizza".
            if (actionUrl.equals(dfmpProtocolName + "Search") || actionUrl.equals(dfmpProtocolName + "Search/")) {
                mActivity.onSearchRequested();
            } else {
                String searchRequest = actionUrl.substring(("Search/").length() + schemeLength);
                Intent showCategoryIntent = new Intent(mActivity, ListViewActivity.class);
                showCategoryIntent.setAction(Intent.ACTION_SEARCH);
                showCategoryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                showCategoryIntent.putExtra(SearchManager.QUERY, searchRequest);
                mActivity.startActivity(showCategoryIntent);

            }
        } else if (actionUrl.startsWith(dfmpProtocolName + "Rate")) {
            ((View.OnClickListener) mActivity).onClick(mActivity.findViewById(R.id.rateButton));
        } else if (actionUrl.startsWith(dfmpProtocolName + "PhotoShare/")) {
            // Opens ImageThumbnailsActivity through a copy of the intent built here.
            Intent photoShareIntent = new Intent(mActivity.getApplicationContext(), ImageThumbnailsActivity.class);
            mActivity.startActivity(new Intent(photoShareIntent));
        } else if (actionUrl.startsWith(dfmpProtocolName + "Bookmark")) {
            ((View.OnClickListener) mActivity).onClick(mActivity.findViewById(R.id.setBookmarkButton));
        } else if (actionUrl.startsWith(dfmpProtocolName + "Note")) {
            // Opens the note editor with an empty Note.
            Intent editIntent = new Intent(mActivity, EditNotesActivity.class);
            editIntent.putExtra("note", new Note());
            mActivity.startActivity(editIntent);
        } else if (actionUrl.startsWith(dfmpProtocolName + "Calendar/Add/")) {
            // The whole URL is decoded once, then each parameter is found by name. start and end
            // each run to the next "&", and title also needs a "&" after it, while location runs
            // to the end of the string. Location must therefore come last, as in
            // start=S&end=E&title=T&location=L. The Utils getters split each time into fields, and
            // the event is offered through a chooser for an ACTION_EDIT intent.
            String s = URLDecoder.decode(actionUrl);
            int startTimeStart = s.indexOf("start=") + "start=".length();
            int startTimeEnd = s.indexOf("&", startTimeStart);
            int endTimeStart = s.indexOf("end=") + "end=".length();
            int endTimeEnd = s.indexOf("&", endTimeStart);
            int locationStart = s.indexOf("location=") + "location=".length();
            s.indexOf("&", locationStart);
            int titleStart = s.indexOf("title=") + "title=".length();
            String title = s.substring(titleStart);
            title = title.substring(0, title.indexOf("&"));
            String endTime = s.substring(endTimeStart, endTimeEnd);
            String startTime = s.substring(startTimeStart, startTimeEnd);
            String eventLocation = s.substring(locationStart, s.length());
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setType("vnd.android.cursor.item/event");
            Calendar startDate = Calendar.getInstance();
            startDate.set(Utils.getYear(startTime), Utils.getMonth(startTime), Utils.getDay(startTime), Utils.getHour(startTime), Utils.getMinute(startTime), Utils.getSecond(startTime));
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate.getTimeInMillis());
            Calendar endDate = Calendar.getInstance();
            endDate.set(Utils.getYear(endTime), Utils.getMonth(endTime), Utils.getDay(endTime), Utils.getHour(endTime), Utils.getMinute(endTime), Utils.getSecond(endTime));
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate.getTimeInMillis());
            intent.putExtra(Events.TITLE, title);
            intent.putExtra(Events.EVENT_LOCATION, eventLocation);
            mActivity.startActivity(Intent.createChooser(intent, mActivity.getString(R.string.addToCalendar)));
        } else if (actionUrl.startsWith(dfmpProtocolName + "Passkey/Add/")) {
            String passkeyValue = actionUrl.substring(("Passkey/Add/").length() + schemeLength);
            Passkey passkey = new Passkey();
            passkey.setKey(passkeyValue);
            // Whether the key was already stored is checked before saving, so the toast can tell a
            // repeat from a new or swapped key. isHidden is read after savePasskey.
            boolean known = PasskeysManager.getInstance().havePasskey(passkeyValue);
            PasskeysManager.getInstance().savePasskey(passkey);
            if (!passkey.isHidden()) {
                if (known) {
                    Toast.makeText(mActivity, mActivity.getString(R.string.passkeyAlreadyAdded, getPasskeyLabel().toLowerCase()), Toast.LENGTH_LONG).show();
                } else {
                    String s = passkey.isSwappable() ? mActivity.getString(R.string.passkeySwapped, getPasskeyLabel()) : mActivity.getString(R.string.passkeyAdded, getPasskeyLabel());
                    Toast.makeText(mActivity, s, Toast.LENGTH_LONG).show();
                }
            }

            // For a hidden passkey, the configuration is force-reloaded and the pager restarts
            // only in that callback. Otherwise the pager restarts at once. Both paths finish this
            // activity.
            if (passkey.isHidden()) {
                getApplicationConfiguration(new BaseAppHelper.ApplicationConfigurationCallbackHandler() {
                    public void onResult(ApplicationConfiguration applicationConfiguration) {

                        Intent showCategoryIntent = new Intent(mActivity, FragmentTabsPager.class);
                        if (App.getDeviceFeatures().isTablet()) {
                            showCategoryIntent = new Intent(mActivity, TabletFragmentTabsPager.class);
                        }
                        mActivity.startActivity(showCategoryIntent);
                        mActivity.finish();
                    }
                }, true);
            } else {
                Intent showCategoryIntent = new Intent(mActivity, FragmentTabsPager.class);
                if (App.getDeviceFeatures().isTablet()) {
                    showCategoryIntent = new Intent(mActivity, TabletFragmentTabsPager.class);
                }
                mActivity.startActivity(showCategoryIntent);
                mActivity.finish();
            }
        } else if (actionUrl.startsWith(dfmpProtocolName + "Passkey")) {
            // Any other URL starting with "Passkey" opens the passkey editor with an empty
            // Passkey.
            Intent editIntent = new Intent(mActivity, EditPasskeyActivity.class);
            editIntent.putExtra("passkey", new Passkey());
            mActivity.startActivity(editIntent);
        } else if (actionUrl.startsWith(dfmpProtocolName + "EmbeddedVideo/")) {
            String videoUrl = actionUrl.substring(("EmbeddedVideo/").length() + schemeLength);
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl)));
        } else if (actionUrl.startsWith(dfmpProtocolName + "Briefcase")) {
            Intent intent;
            if (App.getDeviceFeatures().isTablet()) {
                intent = new Intent(mActivity, TabletFragmentTabsPager.class);
            } else {
                intent = new Intent(mActivity, FragmentTabsPager.class);
            }
            // The pager receives OPEN_BRIEFCASE set to true and starts in a new task.
            intent.putExtra(OPEN_BRIEFCASE, true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(intent);
        } else if (actionUrl.startsWith(dfmpProtocolName + "GameTotalBlast") || actionUrl.startsWith(dfmpProtocolName + "GameEmeraldFalls") || actionUrl.startsWith(dfmpProtocolName + "GameWildHuskies")) {
            // The game activity is looked up by name. When Utils.stringToClass returns null
            // nothing starts, yet the action still counts as handled.
            Class<?> unityGameActivityClass = Utils.stringToClass("com.talreria.core.UnityGameActivity");
            if (unityGameActivityClass != null) {
                Intent unityGameIntent = new Intent(mActivity, unityGameActivityClass);
                unityGameIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mActivity.startActivity(unityGameIntent);
            }
        } else if(actionUrl.startsWith( dfmpProtocolName + "GameRoulette" )) {
            try {
                // Loaded by name. If the class is absent the exception is printed and the action
                // still returns true.
                Class cRoulette = Class.forName("com.rnftechs.roulette.activities.SplashScreenActivity");
                Intent rouletteIntent = new Intent(mActivity, cRoulette);
                rouletteIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                mActivity.startActivity(rouletteIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(actionUrl.startsWith( dfmpProtocolName + "GameIAPRoulette" )) {
            try {
                // GameIAPRoulette opens the same activity as GameRoulette.
                Class cRoulette = Class.forName("com.rnftechs.roulette.activities.SplashScreenActivity");
                Intent rouletteIntent = new Intent(mActivity, cRoulette);
                rouletteIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                mActivity.startActivity(rouletteIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(actionUrl.startsWith( dfmpProtocolName + "Zappar" )){
            // recognised, but nothing to do
        } else if(actionUrl.startsWith( dfmpProtocolName + "GameVideoPoker" )) {
            try {
                Class cVideoPoker = Class.forName("com.rnftechs.videopoker.activities.SplashScreenActivity");
                Intent videoPokerIntent = new Intent(mActivity, cVideoPoker);
                videoPokerIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                mActivity.startActivity(videoPokerIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(actionUrl.startsWith( dfmpProtocolName + "GameBlackJack" )) {
            try {
                Class cBlackJack = Class.forName("com.rnftechs.blackjack.activities.SplashScreenActivity");
                Intent blackJackIntent = new Intent(mActivity, cBlackJack);
                blackJackIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                mActivity.startActivity(blackJackIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(actionUrl.startsWith( dfmpProtocolName + "GameIAPVideoPoker" )) {
            try {
                // GameIAPVideoPoker opens the same activity as GameVideoPoker.
                Class cVideoPoker = Class.forName("com.rnftechs.videopoker.activities.SplashScreenActivity");
                Intent videoPokerIntent = new Intent(mActivity, cVideoPoker);
                videoPokerIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                mActivity.startActivity(videoPokerIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(actionUrl.startsWith( dfmpProtocolName + "GameIAPBlackJack" )) {
            try {
                // GameIAPBlackJack opens the same activity as GameBlackJack.
                Class cBlackJack = Class.forName("com.rnftechs.blackjack.activities.SplashScreenActivity");
                Intent blackJackIntent = new Intent(mActivity, cBlackJack);
                blackJackIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                mActivity.startActivity(blackJackIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            return false; //Nothing done, unhandled action
        }
        return true;
    }

    /**
     * If a stored copy has a newer version, it is removed and treated as absent, and an absent
     * file is queued with downloadAndSave. The dialog then reports the item as queued or as
     * already downloaded. Its View button opens TabletToolsFragmentActivity with toolsActionParam
     * "Documents".
     */
    private void download(String path) {
        DownloadManager dm = DownloadManager.getInstance(mActivity);
        DownloadedFile df = dm.getDownloadedFile(path);
        if (df != null && dm.isUpdatedVersionExists(df)) {
            dm.removeFile(df);
            df = null;
        }
        if (df == null) {
            dm.downloadAndSave(path);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(df == null ? R.string.item_queued : R.string.item_already_downloaded).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).setNegativeButton(R.string.view, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent showEntryIntent = new Intent(mActivity, TabletToolsFragmentActivity.class);
                showEntryIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                showEntryIntent.putExtra( "toolsActionParam", "Documents" );
                mActivity.startActivity(showEntryIntent);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void showEntry(String cid) {
        // Any string other than "true" (case-insensitive) parses as false. Both branches open
        // EntryViewFragmentActivity, the one entry screen, with the same entryId extra.
        boolean createWithNewUI = Boolean.parseBoolean( mActivity.getString( R.string.createWithNewUI ) );
        Intent showEntryIntent;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && createWithNewUI) {
                // from Honeycomb MR2 on, use new EntryViewFragmentActivity
                showEntryIntent = new Intent(mActivity, EntryViewFragmentActivity.class);
            } else {
                showEntryIntent = new Intent(mActivity, EntryViewFragmentActivity.class);
            }
        } catch(Exception e) {
            showEntryIntent = new Intent(mActivity, EntryViewFragmentActivity.class);
        }

        // NEW_TASK replaces any other flags, and the content id travels as "entryId".
        showEntryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        showEntryIntent.putExtra("entryId", cid);
        mActivity.startActivity(showEntryIntent);
    }

    String getServiceUrl() {
        return baseAppHelper.getServiceUrl();
    }

    /**
     * Delegates to BaseAppHelper; doAction passes false when reporting actions.
     */
    public String getSessionId(boolean useOldSession) {
        return baseAppHelper.getSessionId(useOldSession);
    }

    public String getInstanceId() throws Exception {
        return baseAppHelper.getInstanceId();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
