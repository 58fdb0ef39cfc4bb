/*
 * Shows one top-level tab of the app's configuration as a row of category tabs, each tab paired
 * with a swipeable page, and adds one of three section-navigation layouts picked by the configured
 * style: a sliding drawer grid, a carousel, or a bottom navigation bar. onCreate sets up the
 * TabHost and the nested TabsAdapter, then loads the application configuration asynchronously; the
 * callback runs initUI, addCategoryTabs and the start-up prompts. Moving to another top-level tab
 * starts a new instance of this activity with a position extra. Static fields such as
 * itemPosition, actionBar, isDisplayGroupNav and catgConfigList are read by the static
 * TabsAdapter, so onResume copies each instance's own values back into them. It also shows a
 * store-rating prompt and clears web cookies when the app leaves the foreground.
 */
package com.talreria.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.talreria.core.ble.utils.BLELibWrapper;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.tools.AppRater;
import com.talreria.core.tools.AppSharedPreferences;
import com.talreria.core.ui.CustomViewPager;
import com.talreria.core.ui.TabIndicator;
import com.talreria.core.ui.adapter.CarouselAdapter;
import com.talreria.core.ui.adapter.SlidingDrawerGridAdapter;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/*
 Demonstrates combining a TabHost with a ViewPager to implement a tab UI
 * that switches between tabs and also allows the user to perform horizontal
 * flicks to move between the tabs.
 */
public class FragmentTabsPager extends MVLBaseAppActivity
{

    public static Intent currentIntent;

    public static final String TAB_ID = "tag";
    boolean navigationClicked = false;
    private BottomNavigationView bottomNav;
    private static String TAG = "FragmentTabsPager";


    /**
     * Intent extra key for the index into the configuration's top-level tab list that this
     * instance shows.
     */
    public static String ITEM_POSITION = "item_position";
    /**
     * Static so the nested TabsAdapter and the navigation listeners can read it; onCreate and
     * onResume reload it from the resumed instance's intent, defaulting to 0.
     */
    public static int itemPosition;
    /**
     * In onResume the value is cut at "~" and matched against category keys, while addCategoryTabs
     * uses the whole value as a tab tag, which must then equal the full "key~group!section" form.
     */
    public static final String TAG_PARAM = "tag";
    /**
     * Used both as an intent extra naming a tab tag to select and as the bundle key for the map
     * fragment's category.
     */
    public static final String CATEGORY_PARAM = "category";
    public static final String MAP_LIST_PARAM = "map_list_category";
    /**
     * Bundle keys passed to the category fragments created in addCategoryTabs.
     */
    public static final String TOP_MARGIN = "topMargin";
    public static final String IS_MAP = "isMap";
    public static final String IS_GRID = "isGrid";
    public static final String IS_MAP_LIST = "isMapList";
    public static final String IS_DFMP_ORPHAN = "isOrphan";
    public static final String ORPHAN_KEY = "orphanKey";
    public static final String UPDATE_LOCATION = "isUpdateLocation";

    public static String GROUP_POSITION = "group_position";

    /**
     * Index of the selected category tab, written by onTabChanged and by onResume.
     */
    public static int categoryPosition;
    public CustomViewPager mViewPager;
    private TabHost mTabHost;
    private TabsAdapter mTabsAdapter;

    /**
     * Static so TabsAdapter can show, hide and switch mode on it; onResume reassigns it so it
     * belongs to the instance now in front.
     */
    private static ActionBar actionBar;
    /**
     * The current top-level tab's displayGroupNavigation flag; onTabChanged requires it as well as
     * the category's flag before showing the category tab widget.
     */
    private static boolean isDisplayGroupNav;

    /**
     * Shared category list read by TabsAdapter callbacks; another instance of this activity can
     * overwrite it, which is why each instance also keeps ownCatgConfigList and
     * ownDisplayGroupNav.
     */
    private static ArrayList<CategoryConfiguration> catgConfigList;
    /**
     * Set by addCategoryTabs and stays null until the configuration callback has run, which
     * onResume uses to decide whether to restore the static fields.
     */
    private ArrayList<CategoryConfiguration> ownCatgConfigList;
    private boolean ownDisplayGroupNav;
    CarouselAdapter carousalAdapter;

    private ApplicationConfiguration applicationConfiguration;
    private ImageView handle;
    private LinearLayout dataContainer;
    private Target target;
    private String tabBarFragmentImage;
    private String tabBarFragmentOpenImage;
    private MVLBaseAppActivity context;
    private boolean isFullScreen = false;
    boolean firstTime = true;
    /**
     * Kept because addCategoryTabs runs later, inside the configuration callback, and needs the
     * saved tab tag to reselect the tab once tabs exist.
     */
    Bundle savedInstanceState;
    /**
     * Visit count after this launch's increment; askForRate compares it with the configured
     * session trigger.
     */
    private int appVisits;

    private SlidingDrawer.OnDrawerOpenListener onDrawerOpenListener = new SlidingDrawer.OnDrawerOpenListener() {
        @Override
        public void onDrawerOpened() {
            try {
                BaseAppActivityFragmentHelper.haltTwitter = true;
                LinearLayout container = (LinearLayout) findViewById(R.id.dataContainer);
                container.setClickable(false);
                container.setEnabled(false);

                if (tabBarFragmentOpenImage !=null && tabBarFragmentOpenImage.length()>0) {
                    Utils.setDrawableWithActivity(FragmentTabsPager.this, handle, tabBarFragmentOpenImage, handle.getWidth(), handle.getHeight());
                } else if (tabBarFragmentImage != null) {
                    Utils.setDrawableWithActivity(FragmentTabsPager.this, handle, tabBarFragmentImage, handle.getWidth(), handle.getHeight());
                } else
                    handle.setImageDrawable(getResources().getDrawable(R.drawable.handle_bg));
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            }
        }
    };

    private SlidingDrawer.OnDrawerCloseListener onDrawerCloseListener = new SlidingDrawer.OnDrawerCloseListener() {
        @Override
        public void onDrawerClosed() {
            LinearLayout container = (LinearLayout) findViewById(R.id.dataContainer);
            container.setClickable(true);
            container.setEnabled(true);

            if (tabBarFragmentImage !=null && tabBarFragmentImage.length()>0) {
                Utils.setDrawableWithActivity(FragmentTabsPager.this, handle, tabBarFragmentImage, handle.getWidth(), handle.getHeight());
            } else
                handle.setImageDrawable(getResources().getDrawable(R.drawable.handle_bg));
            BaseAppActivityFragmentHelper.haltTwitter = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        Configuration config = getBaseContext().getResources().getConfiguration();
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        // Window features have to be requested before setContentView, otherwise the platform
        // throws.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);

        setContentView(R.layout.fragment_tabs_pager);
        checkForNewVersion();
        // Increments the visit count before the configuration callback calls askForRate, which
        // reads appVisits.
        initRater();

        context = this;


        itemPosition = getIntent().getIntExtra(ITEM_POSITION, 0);
        mTabHost = findViewById(android.R.id.tabhost);
        // setup() is needed for a TabHost found by id before any tab can be added.
        mTabHost.setup();
        // No tabs exist yet at this point; addCategoryTabs repeats the same restore after adding
        // them.
        if (savedInstanceState != null) {
            mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }

        mViewPager = findViewById(R.id.pager);

        // The adapter registers itself as the TabHost's tab listener and as the pager's adapter
        // and page listener, so it must exist before addCategoryTabs adds tabs through it.
        mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager);

        actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME);

        ImageView btnFullScreen = findViewById(R.id.btnFullScreen);
        btnFullScreen.setOnClickListener(fullScreenClickListener);

        boolean isForNewLocation = getIntent().getBooleanExtra(UPDATE_LOCATION, false);
        // The callback may run after onCreate returns, so everything that needs the configuration
        // (layout choice, tabs, prompts, beacon service) happens inside it.
        getApplicationConfiguration(new BaseAppHelper.ApplicationConfigurationCallbackHandler() {
            @Override
            public void onResult(ApplicationConfiguration result)
            {
                // Set before initUI because the carousel layout reads its background colour
                // through App.baseHelper.
                App.baseHelper = getBaseAppActivityHelper();
                // A failure in initUI is only logged so the category tabs and prompts below are
                // still set up.
                try {
                    initUI(result);
                } catch (Exception e) {
                    Log.e(TAG + "BUGS", "initUI failed", e);
                }
                ArrayList<TabConfiguration> tabConfigs = result.getTabs();

                // itemPosition must be a valid index into the tab list or get() throws; the flag
                // is also copied to ownDisplayGroupNav for onResume.
                isDisplayGroupNav = tabConfigs.get(itemPosition).isDisplayGroupNavigation();
                ownDisplayGroupNav = isDisplayGroupNav;

                addCategoryTabs(tabConfigs.get(itemPosition).getCategories());

                // Added to prevent display of Section nav bar if Configured "false"
                for(int i = 0; i < catgConfigList .size();i++){
                	if((catgConfigList.get(i)).getKey().equals( mTabHost.getCurrentTabTag().split("~")[0])){
                		
                        TabWidget tabWidget = (TabWidget) mTabHost.findViewById(android.R.id.tabs);
                		if (catgConfigList.get(i).getDisplayGroupNav() && getApplicationConfiguration().getTabs().get(itemPosition).isDisplayGroupNavigation()	)
                    	{
                            tabWidget.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            tabWidget.setVisibility(View.GONE);
                        }
                	}
                }

                // The table cell colour becomes the TabHost background behind the pages.
                int cellColor = Utils.getColorValue(result.getTableCellColor());
                mTabHost.setBackgroundColor(cellColor);
                if (context.getApplicationConfiguration() != null) {
                    if (!(context.getApplicationConfiguration().getSectionTabBarStyle().equals("DFM-Drawer-A")))
                    {
                        if (context.getApplicationConfiguration().getSectionTabBarStyle().equals("Carousel"))
                        {
                            // carousel layout
                        } else {
                            // BOTTOM NAV BAR LAYOUT
                        }

                    }
                }
                // Runs after initRater has stored appVisits; it shows the dialog only when every
                // configured threshold is met.
                askForRate(result);
                AppRater.newSession(FragmentTabsPager.this, result);

                // These App flags are only ever set to true here, so after the first instance
                // shows the popups, later instances of this activity skip them.
                if (!App.isAppStartPopupsDisplayed) {
                    showAppStartPopups(result);
                    App.isAppStartPopupsDisplayed = true;
                }

                if (!App.isScheduledPopupsDisplayed) {
                    showScheduledPopups(result);
                    App.isScheduledPopupsDisplayed = true;
                }
                Log.i(TAG,"CONFIGURED BEACON supported="+result.isGeoFencingSupported() );

                if (result.isGeoFencingSupported())
                {
                    // The beacon monitoring service class is looked up by name through
                    // BLELibWrapper and started only when the configuration enables geofencing.
                    startService(FragmentTabsPager.this, BLELibWrapper.getClass("BeaconMonitoringService"));

                }


            }
        });

        // Runs independently of the configuration callback; the notifications service is started
        // only when no service with that class name is already running.
        boolean isServiceRunning = isServiceRunning(LocalNotificationsService.class.getName());

        if (!isServiceRunning) {
            Intent service = new Intent(this, LocalNotificationsService.class);
            getApplication().startService(service);
        }

        if (isForNewLocation) {
            try {
                Toast.makeText(this, "It will take few seconds while the new location is updated.", Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
                Log.wtf(TAG+"is ForNewLocation", ex.getMessage());
            }


        }

    }


    @Override
    protected void onResume()
    {
        // Another instance may have replaced the shared static action bar while this one was in
        // the background.
        actionBar = getSupportActionBar();
        itemPosition = getIntent().getIntExtra(ITEM_POSITION, 0);
        // When this instance already built its tabs, its own category list, group-nav flag and
        // selected tab go back into the shared statics used by TabsAdapter.
        if (ownCatgConfigList != null) {
            catgConfigList = ownCatgConfigList;
            isDisplayGroupNav = ownDisplayGroupNav;
            categoryPosition = mTabHost.getCurrentTab();
        }

        // Finds the first category, searching every top-level tab in order, whose key equals the
        // key part of the tag extra; catPosition is its index inside that tab's category list. For
        // tag "events~true!true" found at tabs[2].categories[1], the pager moves to page 1; with
        // no match it moves to page 0.
        ArrayList<TabConfiguration> tabList = ApplicationConfiguration.sectionTabs;
        int catPosition = 0;
        String tabTag = getIntent().getStringExtra(TAG_PARAM);
        if (tabTag != null && tabList != null) {
            if (tabTag.contains("~")) {
                tabTag = tabTag.substring(0, tabTag.indexOf("~"));
            }
            // Stop at the first category whose key matches the tag
            outer:
            for (int i = 0; i < tabList.size(); i++) {
                ArrayList<CategoryConfiguration> cc = tabList.get(i).getCategories();
                for (int n = 0; n < cc.size(); n++) {

                    if (cc.get(n).getKey().equals(tabTag)) {
                        catPosition = n;
                        break outer;
                    }
                }
            }
            mViewPager.setCurrentItem(catPosition);
        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved under "tab" so onCreate and addCategoryTabs can reselect the same category after
        // recreation.
        outState.putString("tab", mTabHost.getCurrentTabTag());
    }

    @Override
    protected void onStart()
    {
        super.onStart();

    }

    @Override
    public void initUI(ApplicationConfiguration appConfig) throws Exception
    {
        // Stored before the layouts are built; the drawer, carousel and bottom bar all read the
        // configuration passed in here.
        this.applicationConfiguration = appConfig;

        getSupportActionBar().setBackgroundDrawable(getNavigationBarDrawable(appConfig));

        final String logoImage = appConfig.getLogoImage();
        final ActionBar actionBar = getSupportActionBar();

        // Held in a field because Picasso keeps only a weak reference to a Target, so a local one
        // could be collected before the logo arrives.
        target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
            {
                Log.d("onBitmapLoaded: ", "on Bitmap Loaded ");
                Matrix matrix = new Matrix();
                Paint mPaint = new Paint();
                int sWidth;
                mPaint.setFilterBitmap(true);


                // Screens narrower than 900 px keep the logo at its size; wider ones scale it 5.5
                // times, so a 100x40 logo on a 1080 px screen becomes 550x220 before it is set as
                // the action bar icon.
                sWidth = Utils.getScreenWidth();

                if (sWidth < 900) {
                    matrix.postScale(1, 1);
                } else {
                    matrix.postScale((float) 5.5, (float) 5.5);
                }


                Bitmap resizedBitmap = Bitmap.createBitmap(
                        bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                BitmapDrawable bdrawable = new BitmapDrawable(getResources(), resizedBitmap);

                actionBar.setIcon(bdrawable);

            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable)
            {
                Log.d("onBitmapFailed", "On Bitmap Failed Triggered");
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable)
            {
                Log.d("onPrepareLoad", "On Prepare Load Triggered");
            }
        };
        // These settings apply to Picasso's shared instance, so they affect every image it loads
        // afterwards, not only the logo.
        Picasso.with(getBaseContext()).setIndicatorsEnabled(true);
        Picasso.with(getBaseContext()).setLoggingEnabled(true);
        Picasso.with(getBaseContext())
                .load(logoImage)
                .priority(Picasso.Priority.HIGH)
                .into(target);


        // The header colour from the configuration paints the category tab strip.
        int color = Utils.getColorValue(context.getApplicationConfiguration().getTableHeaderColor());
        mTabHost.getTabWidget().setBackgroundColor(color);

        // Custom Tab Bar Layout
        Log.d(TAG, "TabBar Style: "+appConfig.getSectionTabBarStyle());

        // Only the exact style strings "DFM-Drawer-A" and "Carousel" select the drawer and
        // carousel layouts; any other value gets the bottom navigation bar.
        if (appConfig.getSectionTabBarStyle().equals("DFM-Drawer-A")) {
            Log.d(TAG, "Layout Type: DFM-Drawer-A");
            initDrawerUI(appConfig);
        }
        else
        {
            if (appConfig.getSectionTabBarStyle().equals("Carousel") )
            {
                Log.d(TAG, "Layout Type: Carousel");
                initCarouselUI(appConfig);

            }else{
                Log.d(TAG, "Layout TYPE: Default");
                initBottomNav(appConfig);
            }
        }

    }



    private void initDrawerUI(ApplicationConfiguration appConfig) {
        // Handle TabContent display settings
        final LinearLayout fl = (LinearLayout)findViewById(R.id.layout_DrawerHolder);
        RelativeLayout fc = (RelativeLayout)findViewById(R.id.fragmentContent);
        final SlidingDrawer fd = (SlidingDrawer)findViewById(R.id.fragmentDrawer);
        GridView gridView = (GridView)findViewById(R.id.gridSection);
        handle = (ImageView) findViewById(R.id.fragmentHandle);
        dataContainer = (LinearLayout) findViewById(R.id.dataContainer);

        tabBarFragmentImage = appConfig.getSectionTabBarImageSrc();
        tabBarFragmentOpenImage = appConfig.getSectionTabBarOpenImageSrc();

        dataContainer.setClickable(false);
        dataContainer.setEnabled(false);


        fc.setBackgroundColor(Utils.getColorValue(appConfig.getSectionTabBarColor()));

        fl.setVisibility(View.VISIBLE);


        // The flag is read before setFirstAppOpen records the open, so the drawer starts open only
        // when the stored flag still says first open and starts closed afterwards.
        firstTime = AppSharedPreferences.Macroview.isFirstAppOpen();
        AppSharedPreferences.Macroview.setFirstAppOpen();

        if (tabBarFragmentImage !=null && tabBarFragmentImage.length()>0) {
            Utils.setDrawableWithActivity(this, handle, tabBarFragmentImage, handle.getWidth(), handle.getHeight());
        } else
            handle.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.handle_bg));

        // While the drawer is open haltTwitter is true and the handle shows the open image,
        // falling back to the closed image and then to the bundled handle drawable; the close
        // listener restores the closed image and clears haltTwitter.
        fd.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            public void onDrawerOpened() {
                try {
                    BaseAppActivityFragmentHelper.haltTwitter = true;

                    if (tabBarFragmentOpenImage !=null && tabBarFragmentOpenImage.length()>0) {
                        Utils.setDrawableWithActivity(FragmentTabsPager.this, handle, tabBarFragmentOpenImage, handle.getWidth(), handle.getHeight());
                    } else if (tabBarFragmentImage != null) {
                        Utils.setDrawableWithActivity(FragmentTabsPager.this, handle, tabBarFragmentImage, handle.getWidth(), handle.getHeight());
                    } else
                        handle.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.handle_bg));
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                }
            }
        });

        // Close
        fd.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            public void onDrawerClosed() {
                if (tabBarFragmentImage !=null && tabBarFragmentImage.length()>0) {
                    Utils.setDrawableWithActivity(FragmentTabsPager.this, handle, tabBarFragmentImage, handle.getWidth(), handle.getHeight());
                } else
                    handle.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.handle_bg));
                BaseAppActivityFragmentHelper.haltTwitter = false;
            }
        });


        // On the first open the open-state image is set directly, since fd.open() here is called
        // from code rather than by the user.
        if (firstTime)
        {
            if (tabBarFragmentOpenImage !=null && tabBarFragmentOpenImage.length()>0) {
                Utils.setDrawableWithActivity(FragmentTabsPager.this, handle, tabBarFragmentOpenImage, handle.getWidth(), handle.getHeight());
            } else
                handle.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.handle_bg));
            fd.open();
        }
        else
        {
            fd.close();
        }

        // The grid adapter lists the configuration's top-level tabs, and its positions are the tab
        // indexes used by the click listener below.
        gridView.setAdapter(new SlidingDrawerGridAdapter(this, appConfig, this));
        // These checks run in sequence and later matches overwrite earlier ones. With 8 tabs the
        // "<= 8" block sets 80dp and 250dp, then the "== 8" block sets 70dp and 270dp; with 6 tabs
        // the "<= 6" block wins with 100dp and 250dp (200dp at 320 px or narrower); with 3 tabs
        // the last block sets 90dp and 320dp; with 15 tabs the padding ends at 30dp.
        if (Utils.getScreenWidth() <= 540)
        {
            gridView.setColumnWidth(Utils.dpToScaledPixels(this, 100));
        }

        if (appConfig.getTabs().size() <= 8)
        {
            gridView.setColumnWidth(Utils.dpToScaledPixels(this, 80));
            fl.setPadding(0, Utils.dpToScaledPixels(this, 250), 0, 0);
            if (Utils.getScreenWidth() <= 320)
			{
                fl.setPadding(0, Utils.dpToScaledPixels(this, 225), 0, 0);
            }
        }

        if (appConfig.getTabs().size() == 9){
            gridView.setColumnWidth(Utils.dpToScaledPixels(this, 90));
            fl.setPadding(0, Utils.dpToScaledPixels(this, 160), 0, 0);
        }
        if (appConfig.getTabs().size() == 8)
		{
            gridView.setColumnWidth(Utils.dpToScaledPixels(this, 70));
            fl.setPadding(0, Utils.dpToScaledPixels(this, 270), 0, 0);
        }

        if (appConfig.getTabs().size() <= 6){
            gridView.setColumnWidth(Utils.dpToScaledPixels(this, 100));
            fl.setPadding(0, Utils.dpToScaledPixels(this, 250), 0, 0);
            if ( Utils.getScreenWidth()<=320)
			{
                fl.setPadding(0, Utils.dpToScaledPixels(this, 200), 0, 0);
            }
        }

        // With 10 to 14 tabs only this padding is applied, and the column width is either the
        // 100dp from the narrow-screen check or the width set by the layout.
        if (appConfig.getTabs().size() > 9){
            fl.setPadding(0, Utils.dpToScaledPixels(this, 70), 0, 0);
        }
        if (appConfig.getTabs().size() == 15){
            gridView.setColumnWidth(Utils.dpToScaledPixels(this, 100));
            fl.setPadding(0, Utils.dpToScaledPixels(this, 30), 0, 0);
        }

        if (appConfig.getTabs().size() == 3)
		{
            gridView.setColumnWidth(Utils.dpToScaledPixels(this, 90));
            fl.setPadding(0, Utils.dpToScaledPixels(this, 320), 0, 0);
        }


        // Picking a grid cell starts a new instance of this activity for that top-level tab
        // instead of switching tabs in place.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(FragmentTabsPager.this, FragmentTabsPager.class);
                intent.putExtra(FragmentTabsPager.ITEM_POSITION, position);
                startActivity(intent);
            }
        });


    }

    private void initCarouselUI(final ApplicationConfiguration appConfig) {
        // Carousel layout
        RelativeLayout carousal = (RelativeLayout) findViewById(R.id.carousal);
        carousal.setVisibility(View.VISIBLE);
        // Depends on App.baseHelper, which the configuration callback in onCreate sets before
        // initUI runs.
        carousal.setBackgroundColor(App.baseHelper.getSliderContentBgColor(appConfig));

        final CarouselListView listView = (CarouselListView) findViewById(R.id.scroll);
        final ImageView leftArrow = (ImageView) findViewById(R.id.left_arrow);
        final ImageView rightArrow = (ImageView) findViewById(R.id.right_arrow);

        Log.d(TAG, appConfig.getCarouselSectionTabBarImageRight());
        Utils.setDrawableWithActivity(this, leftArrow, appConfig.getCarouselSectionTabBarImageLeft(), 48, 48);
        Utils.setDrawableWithActivity(this, rightArrow, appConfig.getCarouselSectionTabBarImageRight(), 48, 48);

        leftArrow.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Scrolls back four items from the leftmost visible one, stopping at 0:
                        // from index 6 it goes to 2, from 3 it goes to 0.
                        if (listView.getLeftViewIndex() < 4) {
                            listView.scrollToIndex(0);
                        } else {
                            listView.scrollToIndex(listView.getLeftViewIndex() - 4);	// Scroll back four items
                        }

                    }
                });

        rightArrow.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // rightPosition is the tab count minus five; with 10 tabs it is 5, so a
                        // leftmost index above 5 scrolls to 5 and any other scrolls to the last
                        // index, 9.
                        int rightPosition = 0;
                        rightPosition = appConfig.getTabs().size() - 1 - 4;
                        if (listView.getLeftViewIndex() > rightPosition) {
                            listView.scrollToIndex(rightPosition);
                        } else {
                            listView.scrollToIndex(appConfig.getTabs().size() - 1);
                        }
                    }
                });



        final RelativeLayout sectionLayout = (RelativeLayout) findViewById(R.id.sectionLayout);
        // The carousel adapter needs the measured width of sectionLayout, which exists only after
        // layout, so it is built in the first global layout pass and the listener removes itself
        // so this runs once.
        sectionLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                sectionLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                Log.d(TAG, "onPreDraw tv height is " + sectionLayout.getMeasuredWidth());
                carousalAdapter = new CarouselAdapter(context, itemPosition, appConfig, sectionLayout.getMeasuredWidth());

                listView.setAdapter(carousalAdapter);
                // Scrolls the carousel so the current top-level tab is in view.
                listView.scrollToIndex(itemPosition);

                // Picking a carousel item starts a new instance of this activity for that
                // top-level tab.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                        Intent intent = new Intent(FragmentTabsPager.this, FragmentTabsPager.class);
                        intent.putExtra(FragmentTabsPager.ITEM_POSITION, position);
                        startActivity(intent);
                    }
                });
            }
        });
    }

    private void initBottomNav(ApplicationConfiguration configuration) {

        bottomNav = findViewById(R.id.bottom_navigation);
        bottomNav.setBackground(getNavigationBarDrawable(configuration));
        // the server's tab icons show in their own colours, not tinted
        bottomNav.setItemIconTintList(null);

        int navgroupCount=0;

        // Only tabs at indexes 0 to 4 can become items, and only when group navigation is on and a
        // highlight icon is set. Each item's order is its index in the configuration, so if tabs 0
        // and 2 are shown, picking the second item navigates to tab 2.
        for(int i=0; i<configuration.getTabs().size();i++)
        {
            final TabConfiguration config = configuration.getTabs().get(i);

            if(i>4){
                Log.w(TAG, "ERROR: BOTTOM NAV BAR MENU ITEMS EXCEEDED, "+config.getTitle().toString() + " not drawn");

            }
            else if (config.isDisplayGroupNavigation()) {
                if(StringUtils.isEmpty(config.getIconHighlight()))
                    continue;

                navgroupCount = navgroupCount+1;

                final MenuItem newMenuItem = bottomNav.getMenu().add(0,0,i,config.getTitle());

                // Get the icons and icon parameters
                int containerIconSize = Utils.dpToScaledPixels(this, 36);
                String tabBarIcon = config.getIconHighlight();

                // action() may be called off the UI thread, so it posts fastAction() to the UI
                // thread, which sets the icon only when a drawable was produced.
                Utils.setDrawable(tabBarIcon, containerIconSize, containerIconSize, new Utils.Action() {

                    @Override
                    public void action(Drawable icon) {
                        Utils.disableThreadPolicy();
                        context.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                fastAction(icon);
                            }
                        });
                    }

                    @Override
                    public void fastAction(Drawable icon) {
                        if (icon != null) {

                            newMenuItem.setIcon(icon);
                        }
                    }
                });
                // Returning false leaves the click unconsumed so the bar's own selection listener
                // below still handles it.
                newMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
                {
                    public boolean onMenuItemClick(MenuItem item)
                    {

                        return false;
                    }
                });
                // Marks the item for the tab this instance shows as checked.
                if(i==itemPosition)
                {
                    newMenuItem.setChecked(true);
                }
            }

        }

        // Runs after all items are added because it walks the item views created for them.
        removePaddingFromNavigationItem();
        bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener()
        {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item)
            {

                // Reselecting the item for the tab already shown does nothing; any other item
                // opens that tab through navigate().
                if(itemPosition !=  item.getOrder())
                    navigate(item.getOrder());

                return true;
            }
        });

        // The bar is shown only with between two items and the bar's maximum; with fewer it keeps
        // the visibility set by the layout.
        if(navgroupCount<=bottomNav.getMaxItemCount() && navgroupCount>1)
        {
            bottomNav.setVisibility(View.VISIBLE);
            bottomNav.setLabelVisibilityMode(1); // labeled
        }


    }

    /**
     * Zeroes the padding of each item's large label. It relies on the first child of the
     * BottomNavigationView being its menu view and each child of that being an item view.
     */
    public void removePaddingFromNavigationItem(){

        BottomNavigationMenuView bottomNavigationMenuView = (BottomNavigationMenuView)bottomNav.getChildAt(0);
        for (int i = 0; i < bottomNavigationMenuView.getChildCount(); i++) {
            View iconView = ((BottomNavigationItemView)bottomNavigationMenuView.getChildAt(i))
                    .findViewById(R.id.largeLabel);
            if ((iconView) instanceof TextView){
                TextView textView = ((TextView) iconView);
                textView.setPadding(0, 0, 0, 0);

            }

        }

    }


    /**
     * Toggles full screen by hiding or showing the category tab widget and the action bar;
     * isFullScreen keeps the state, and the button icon switches to show the action the next click
     * will take.
     */
    public View.OnClickListener fullScreenClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {

            TabHost host = (TabHost) findViewById(android.R.id.tabhost);
            TabWidget tabWidget = (TabWidget)host.findViewById(android.R.id.tabs);

            if (isFullScreen)
            {
                ((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.ic_full_screen));
                // Leaving full screen always makes the tab widget visible, whatever the category's
                // group navigation flags are.
                tabWidget.setVisibility(View.VISIBLE);
                getSupportActionBar().show();

                isFullScreen = false;
            } else {
                ((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.ic_return_from_full_screen));

                tabWidget.setVisibility(View.GONE);
                getSupportActionBar().hide();
                isFullScreen = true;
            }


        }
    };

    private void initRater()
    {
        // Increments the stored visit count once per creation and keeps the new value for
        // askForRate.
        appVisits = AppSharedPreferences.Macroview.incrementAppVisitCount();
    }

    private void askForRate(final ApplicationConfiguration appConfig)
    {
        // The prompt needs all of: not yet rated, prompting enabled, visits and content visits at
        // or above their triggers, and enough time since install. With a trigger of 3 days, millis
        // is 259,200,000, so the dialog waits until three days after install.
        long appInstallTime = AppSharedPreferences.Macroview.getInstallTime();
        long currentTime = new Date().getTime();
        long expectedTime = currentTime - appInstallTime;
        long millis = appConfig.getAppStoreRatingPromptDaysCountTrigger()*24*60*60*1000; // compute in millis
        boolean isAppRated = AppSharedPreferences.Macroview.isAppRated();
        int contentCount= AppSharedPreferences.Macroview.getContentVisitCount();

        if(!isAppRated) {
            if (appConfig.isAppStoreRatingPrompt()) {

                if (appVisits >= appConfig.getAppStoreRatingPromptSessionCountTrigger() &&
                        contentCount >= appConfig.getAppStoreRatingPromptContentCountTrigger()) {
                    if (expectedTime >= millis) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(appConfig.getAppStoreRatingPromptMessage())
                                .setCancelable(false)
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                        {
                            // Cancel only dismisses the dialog, leaving the app unrated, so the
                            // prompt can appear again on a later creation.
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                            }
                        })
                                .setPositiveButton("Rate Now", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // Marked as rated before the store link is opened, so the prompt
                                // stops even when no app can open the link.
                                AppSharedPreferences.Macroview.setAppRated();
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    // No app store is available to handle the link.
                                }
                            }
                        });

                        AlertDialog alert = builder.create();
                        alert.show();

                    }
                }
            }
        }

    }

    /**
     * Opens the given top-level tab as a new instance of this activity in a new task, with the
     * optional page transition.
     */
    private void navigate(int pos)
    {
        Intent intent = new Intent(this, FragmentTabsPager.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(FragmentTabsPager.ITEM_POSITION, pos);
        startActivity(intent);
        if (App.enableAnimations)
            overridePendingTransition(R.anim.page_enter, R.anim.page_exit);
        App.activityCount++;
        // When App.activityStack holds more than four activities, the three oldest are finished
        // and removed; with five entries, two remain.
        if (App.activityStack.size() > 4)
        {
            for (int i = 0; i < 3; i++)
            {
                App.activityStack.get(0).finish();
                App.activityStack.remove(0);
            }
        }
        // activityCount goes up on each call, and on every third call this instance finishes and
        // the count goes back to 0.
        if (App.activityCount > 2)
        {
            this.finish();
            App.activityCount = 0;
        }
    }

    /**
     * Builds one tab and one pager page per category, in list order, then picks the starting tab
     * and styles the tab strip.
     */
    private void addCategoryTabs(ArrayList<CategoryConfiguration> catgConfigs) {
        int catgCount = catgConfigs.size();
        // Both the shared static list and this instance's own copy are set, so onResume can
        // restore this list after another instance has replaced the static one.
        catgConfigList =catgConfigs;
        ownCatgConfigList = catgConfigs;

        for (int i = 0; i < catgCount; i++) {

            Bundle b = new Bundle();
            b.putString("category", (catgConfigs.get(i)).getKey());
            b.putString("tag",  (catgConfigs.get(i)).getTitle());
            // The tab tag packs the key and two flags, e.g. key "news" with group nav true and
            // section nav false gives "news~true!false"; TabsAdapter.onTabChanged parses the flags
            // back out of it.
            String tabStr = String.format("%1$s~%2$s!%3$s",(catgConfigs.get(i)).getKey(),catgConfigs.get(i).getDisplayGroupNav(),catgConfigs.get(i).getDisplaySectionNav());

            // "Map" categories get the map fragment, with a top margin of action bar height plus
            // TabHost height and a category from the intent extra, defaulting to "Map-Default".
            if ( (catgConfigs.get(i)).getType().equals( "Map")) {
                int topMargin = getSupportActionBar().getHeight() + mTabHost.getHeight();
                b.putBoolean(IS_MAP, true);

                String categoryFromIntent = getIntent().getExtras().getString(CATEGORY_PARAM);
                if (categoryFromIntent == null) {
                    b.putString(CATEGORY_PARAM, "Map-Default");
                } else {
                    b.putString(CATEGORY_PARAM, categoryFromIntent);
                }


                String childCategory = getIntent().getExtras().getString(MAP_LIST_PARAM);
                if (childCategory == null) {
                    b.putString(MAP_LIST_PARAM, (null));
                } else {
                    b.putString(MAP_LIST_PARAM, childCategory);
                }

                b.putInt(TOP_MARGIN, topMargin);

                mTabsAdapter.addTab(mTabHost.newTabSpec(tabStr).setIndicator((catgConfigs.get(i)).getTitle()),
                        MapViewFragmentActivity.MVLMapFragment.class, b);

            } else if ((catgConfigs.get(i)).getType().equals( "List:Grid")) {
                b.putBoolean(IS_GRID, true);
                mTabsAdapter.addTab(mTabHost.newTabSpec(tabStr).setIndicator((catgConfigs.get(i)).getTitle()),
                        LoaderCursorSupport.CursorLoaderListFragment.class, b);

            }
            else {

                mTabsAdapter.addTab(mTabHost.newTabSpec(tabStr).setIndicator((catgConfigs.get(i)).getTitle()),
                        LoaderCursorSupport.CursorLoaderListFragment.class, b);
            }

        }

        // Tab selection is applied in order: saved state, then the TAG_PARAM extra, then the
        // CATEGORY_PARAM extra, and each later match overrides an earlier one.
        if (savedInstanceState != null) {
            mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }


        if (getIntent().getStringExtra(TAG_PARAM) != null)
        {
            mTabHost.setCurrentTabByTag(getIntent().getStringExtra(TAG_PARAM));
        }

        String tagFromIntent = getIntent().getStringExtra(CATEGORY_PARAM);
        if (tagFromIntent != null) {
            mTabHost.setCurrentTabByTag(tagFromIntent);
        }


        // Style each tab indicator
        TabWidget tabWidget = (TabWidget) mTabHost.findViewById(android.R.id.tabs);
        // Each tab gets a state-list background built from a lighter shade of the header colour;
        // the selected state is added before the empty state because a StateListDrawable uses the
        // first state that matches.
        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            View v = tabWidget.getChildTabViewAt(i);

            TabIndicator selectedDrawable = new TabIndicator(Utils.lighter(Utils.getColorValue(context.getApplicationConfiguration().getTableHeaderColor())), TabIndicator.SELECTED, this);
            TabIndicator unSelectedDrawable = new TabIndicator(Utils.lighter(Utils.getColorValue(context.getApplicationConfiguration().getTableHeaderColor())), TabIndicator.UNSELECTED, this);

            StateListDrawable stateListDrawable = new StateListDrawable();

            stateListDrawable.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
            stateListDrawable.addState(new int[]{}, unSelectedDrawable);
            v.setBackground(stateListDrawable);
            v.setPadding(0, 0, 0, 0);

            // Titles are 12sp, centred, allowed to wrap, and fill the tab's height.
            TextView title = (TextView) v.findViewById(android.R.id.title);
            title.setTextSize(12);
            title.setTextColor(Utils.getColorValue(context.getApplicationConfiguration().getTableHeaderTextColor()));
            title.setGravity(Gravity.CENTER);
            title.setSingleLine(false);
            title.getLayoutParams().height = RadioGroup.LayoutParams.MATCH_PARENT;
            title.getLayoutParams().width = RadioGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    @Override
    protected void onPause()
    {
        // Counts a content visit each time the activity pauses; askForRate compares this count
        // with its content trigger.
        AppSharedPreferences.Macroview.incrementContentVisitCount();
        super.onPause();

    }

    /**
     * Connects a ViewPager with a TabHost. Each tab gets a dummy content view;
     * tab changes move the pager to the matching page and page changes select
     * the matching tab.
     */


    public static class TabsAdapter extends FragmentPagerAdapter implements TabHost.OnTabChangeListener,ViewPager.OnPageChangeListener {
        /**
         * mTabs stays parallel to the TabHost's tabs and the pager's pages: entry i is tab i and
         * page i, which addTab keeps in step.
         */
        private final Context mContext;
        private final TabHost mTabHost;
        private final CustomViewPager mViewPager;
        private final ArrayList<TabInfo> mTabs = new ArrayList<>();

        static final class TabInfo {
            private final String tag;
            private final Class<?> clss;
            private final Bundle args;

            TabInfo(String _tag, Class<?> _class, Bundle _args) {
                tag = _tag;
                clss = _class;
                args = _args;
            }
        }

        /**
         * Each tab gets an empty view as its content because the visible content is the pager's
         * fragment.
         */
        static class DummyTabFactory implements TabHost.TabContentFactory {
            private final Context mContext;

            public DummyTabFactory(Context context) {
                mContext = context;
            }

            @Override
            public View createTabContent(String tag) {
                return new View(mContext);
            }
        }

        public TabsAdapter(FragmentActivity activity, TabHost tabHost,
                           CustomViewPager pager) {
            super(activity.getSupportFragmentManager());
            mContext = activity;
            mTabHost = tabHost;
            mViewPager = pager;
            // Registering here lets tab clicks move the pager and swipes move the tab, as both
            // listeners live in this adapter.
            mTabHost.setOnTabChangedListener(this);
            mViewPager.setAdapter(this);
            mViewPager.addOnPageChangeListener(this);
        }

        @TargetApi(4)
        public void addTab(TabHost.TabSpec tabSpec, Class<?> clss,
                           Bundle args) {
            // The tab's content is an empty view; the class and arguments are stored in mTabs to
            // create the page's fragment later.
            tabSpec.setContent(new DummyTabFactory(mContext));
            String tag = tabSpec.getTag();
            TabInfo info = new TabInfo(tag, clss, args);
            mTabs.add(info);
            mTabHost.addTab(tabSpec);
            // Tells the pager the page count changed so the new page can be shown.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Creates the fragment from its stored class name and arguments; FragmentPagerAdapter
            // calls this only for positions that have no fragment yet.
            TabInfo info = mTabs.get(position);
            return Fragment.instantiate(mContext, info.clss.getName(),
                    info.args);
        }

        @Override
        public void onTabChanged(String tabId) {
            // Tab ids have the form "key~displayGroupNav!displaySectionNav"
            boolean displaySecondaryNavBar= Boolean.parseBoolean(tabId.substring(tabId.indexOf("~")+1, tabId.indexOf("!")));
            boolean displayPrimaryNav= Boolean.parseBoolean(tabId.substring(tabId.indexOf("!")+1));

            int selectedTabPosition = mTabHost.getCurrentTab();

            // With section navigation off, the action bar goes to standard mode and the drawer
            // holder is hidden.
            if(!displayPrimaryNav){
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                LinearLayout fl = (LinearLayout) ((Activity) mContext).findViewById(R.id.layout_DrawerHolder);
                fl.setVisibility(View.GONE);
            }


            TabWidget tabWidget = (TabWidget) mTabHost.findViewById(android.R.id.tabs);

            Log.i(TAG, "Called onTabChanged " +displaySecondaryNavBar+"--"+ isDisplayGroupNav);

            // The tab widget is visible only when both the tag's group flag and the top-level
            // tab's static flag are true; the matching-category loop below may set it again.
            if (displaySecondaryNavBar && isDisplayGroupNav)
            {
                tabWidget.setVisibility(View.VISIBLE);

            }
            else
            {
                tabWidget.setVisibility(View.GONE);

            }


            categoryPosition = selectedTabPosition;
            // Moving the pager fires onPageSelected, which selects this tab again; the listeners
            // stop calling each other because selecting the current tab or page again does
            // nothing.
            mViewPager.setCurrentItem(selectedTabPosition);

            for (int i = 0; i < catgConfigList.size(); i++) {

                // Finds the category whose key equals the tag's key part, records it as
                // App.currentCategoryKey, and applies its header bar flag and nav settings.
                if ((catgConfigList.get(i)).getKey().equals(mTabHost.getCurrentTabTag().split("~")[0])) {

                    boolean displayHeaderBar = catgConfigList.get(i).getDisplaySectionNav();
                    boolean isDisplayHeaderBar = catgConfigList.get(i).getDisplayHeaderBar();
                    App.currentCategoryKey = catgConfigList.get(i).getKey();
                    if (!displayHeaderBar)
                    {
                        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                        LinearLayout fl = (LinearLayout) ((Activity) mContext).findViewById(R.id.layout_DrawerHolder);
                        fl.setVisibility(View.GONE);
                    }

                    Log.i(TAG, "isDisplayHeaderBar= " + isDisplayHeaderBar );

                    if (isDisplayHeaderBar)
                        actionBar.show();
                    else
                        actionBar.hide();


                    // Here the decision uses App.ac's flag for the current top-level tab, so
                    // App.ac must hold the loaded configuration with an entry at itemPosition.
                    if (catgConfigList.get(i).getDisplayGroupNav()&& App.ac.getTabs().get(itemPosition).isDisplayGroupNavigation())
                    {
                        tabWidget.setVisibility(View.VISIBLE);

                    }
                    else
                    {
                        tabWidget.setVisibility(View.GONE);

                    }

                }

            }

        }

        @Override
        public void onPageScrolled(int i, float v, int i2) {

        }

        @Override
        public void onPageSelected(int position)
        {

            Log.i(TAG, "Called onPageSelected");

            // Keeps the tab strip on the same index as the page just swiped to.
            mTabHost.setCurrentTab(position);

            for (int i = 0; i < catgConfigList.size(); i++) {

                // Pages and categories share indexes, so the category at this position decides the
                // header bar and navigation mode.
                if (i == position) {
                    App.currentCategoryKey = catgConfigList.get(i).getKey();

                    boolean isDisplayHeaderBar = catgConfigList.get(i).getDisplayHeaderBar();
                    // This local holds the category's section-nav flag and hides the static field
                    // of the same name inside this method.
                    boolean isDisplayGroupNav = catgConfigList.get(i).getDisplaySectionNav();

                    if (isDisplayHeaderBar) {
                        actionBar.show();
                    } else {
                        actionBar.hide();
                    }

                    // Standard navigation mode is set in every case except section nav on with the
                    // "DFM-Drawer-A" style, where the mode is left as it was.
                    if (isDisplayGroupNav) {
                        if (((FragmentTabsPager) mContext).getApplicationConfiguration() != null) {
                            if (!((FragmentTabsPager) mContext).getApplicationConfiguration().getSectionTabBarStyle().equals("DFM-Drawer-A"))
                            {
                                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

                            }
                        }
                    } else {
                        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

                    }

                    if(!isDisplayGroupNav)
                    {
                        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

                    }

                }
            }

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }


    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindDrawables(findViewById(R.id.relLayoutFragment));
        // System.gc only asks the runtime for a collection; it does not force one.
        System.gc();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        // Home is handled here only after the list fragment has recorded a previous category key;
        // it clears App.isNestList, reopens the current top-level tab as a new instance and
        // finishes this one.
        if (LoaderCursorSupport.CursorLoaderListFragment.prevCategoryKey != null)
        {
            if (item.getItemId() == android.R.id.home) {

                App.isNestList = false;
                navigate(FragmentTabsPager.itemPosition);
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onStop() {
        // Web cookies are removed only when the check below finds another app's activity at the
        // top of the running task.
        if(isApplicationSentToBackground(this))
        {
            // Creates the CookieSyncManager singleton, which older platform versions require
            // before CookieManager is used.
            CookieSyncManager.createInstance(this);
            CookieManager.getInstance().removeAllCookie();
        }
        super.onStop();
    }


    public boolean isApplicationSentToBackground(final Context context) {
        boolean appSentToBack=false;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Asks only for the most recent task; if its top activity belongs to another package
            // the app counts as sent to the background.
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            if (!tasks.isEmpty()) {
                ComponentName topActivity = tasks.get(0).topActivity;
                if (!topActivity.getPackageName().equals(context.getPackageName())) {
                    return appSentToBack =true;
                }
            }

        }catch (SecurityException ex)
        {
            Log.wtf( TAG+" SecurityException: " , ex.getMessage());
        }
        return appSentToBack;
    }




}
