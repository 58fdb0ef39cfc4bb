package com.talreria.core;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.SearchView;

import com.talreria.core.ble.utils.BLELibWrapper;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.BriefcaseItem;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.ContentItem;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.tablet.fragment.SearchFragment;
import com.talreria.core.tablet.fragment.TabletEntryViewFragment;
import com.talreria.core.tablet.fragment.TabletListFragment;

import java.util.ArrayList;

/**
 * Tablet main screen: the list pane (categories) beside the entry pane, a container for the
 * search and map panes, and the section bar under them. In portrait the list pane is a drawer:
 * the home button opens it and closeDrawer closes it.
 */
public class TabletFragmentTabsPager extends MVLBaseAppActivity
{
    private static String TAG = "TabletFragmentTabsPager";
    private static final String[] BRIEFCASE_KEYS = {"Bookmarks", "Notes", "Documents", "Passkeys", "Photos", "NotificationCenter"};
    private static final Class<?>[] BRIEFCASE_SCREENS = {TabletToolsFragmentActivity.class, TabletToolsFragmentActivity.class,
            TabletToolsFragmentActivity.class, TabletToolsFragmentActivity.class, ImageThumbnailsActivity.class, ToolsFragmentActivity.class};

    /**
     * Index of the section shown in the list pane.
     */
    public static int itemPosition;
    public static ContentItem contentItem;
    public int orientation;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tablet_main);
        orientation = getResources().getConfiguration().orientation;
        itemPosition = 0;
        getSupportActionBar().setDisplayHomeAsUpEnabled(orientation == Configuration.ORIENTATION_PORTRAIT);
        checkForNewVersion();

        final View entryPane = findViewById(R.id.entry_view_fragment);
        entryPane.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout()
            {
                // A hidden entry fragment would leave its weighted pane empty, so the pane goes
                // with it and the search or map pane gets the room.
                Fragment entryView = getSupportFragmentManager().findFragmentById(R.id.entry_view_fragment);
                int visibility = entryView != null && entryView.isHidden() ? View.GONE : View.VISIBLE;
                if (entryPane.getVisibility() != visibility) {
                    entryPane.setVisibility(visibility);
                }
            }
        });

        getApplicationConfiguration(new BaseAppHelper.ApplicationConfigurationCallbackHandler() {
            @Override
            public void onResult(ApplicationConfiguration result)
            {
                App.baseHelper = getBaseAppActivityHelper();
                try {
                    initUI(result);
                } catch (Exception e) {
                    Log.e(TAG, "initUI", e);
                }

                if (!App.isAppStartPopupsDisplayed) {
                    showAppStartPopups(result);
                    App.isAppStartPopupsDisplayed = true;
                }
                if (!App.isScheduledPopupsDisplayed) {
                    showScheduledPopups(result);
                    App.isScheduledPopupsDisplayed = true;
                }
                if (result.isGeoFencingSupported()) {
                    startService(TabletFragmentTabsPager.this, BLELibWrapper.getClass("BeaconMonitoringService"));
                }
            }
        });
        startService(this, LocalNotificationsService.class);
    }

    /**
     * The panes are added in code with their weights; restored copies would be rebuilt through the
     * no-argument constructors with no width. So no fragment or view state is kept, and every
     * start builds the panes afresh.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.clear();
    }

    @Override
    public void initUI(ApplicationConfiguration appConfig)
    {
        getSupportActionBar().setBackgroundDrawable(getNavigationBarDrawable(appConfig));
        // The configuration may arrive more than once; the panes are added the first time only.
        if (getSupportFragmentManager().findFragmentById(R.id.list_fragment) != null) {
            return;
        }
        int cellColor = Utils.getColorValue(appConfig.getTableCellColor());
        getSupportFragmentManager().beginTransaction()
                .add(R.id.list_fragment, new TabletListFragment(cellColor, 1, 0, 0, 0, 0))
                .add(R.id.entry_view_fragment, new TabletEntryViewFragment(cellColor, 2, 0, 0, 0, 0))
                .commitNow();
        initSections(appConfig);
        invalidateOptionsMenu();

        // Posted, so it runs once the panes have their views.
        new Handler().post(new Runnable() {
            @Override
            public void run()
            {
                showLaunchContent(getIntent());
            }
        });
    }

    /**
     * The section bar: one item a section (as many as it holds), the shown one checked.
     */
    private void initSections(ApplicationConfiguration appConfig)
    {
        BottomNavigationView sections = findViewById(R.id.bottom_navigation);
        sections.setBackground(getNavigationBarDrawable(appConfig));
        ArrayList<TabConfiguration> tabs = appConfig.getTabs();
        for (int i = 0; i < tabs.size() && i < sections.getMaxItemCount(); i++) {
            sections.getMenu().add(0, 0, i, tabs.get(i).getTitle());
        }
        checkSection(itemPosition);
        sections.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item)
            {
                navigate(item.getOrder(), new Bundle(), false);
                return true;
            }
        });
        sections.setVisibility(tabs.size() > 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows what the launching intent asks for: a search, a category (list, grid or horizontal
     * list) with its section, and an entry.
     */
    private void showLaunchContent(Intent intent)
    {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            showSearch(intent.getStringExtra("query"));
        }

        String category = intent.getStringExtra(FragmentTabsPager.CATEGORY_PARAM);
        if (category == null) {
            category = intent.getStringExtra("grid");
        }
        if (category == null) {
            category = intent.getStringExtra("horizontal");
        }
        int position = intent.getIntExtra(FragmentTabsPager.ITEM_POSITION, getSectionPosition(category));
        if (position != itemPosition || category != null) {
            Bundle bundle = new Bundle();
            bundle.putString("tab", category);
            navigate(position, bundle, false);
        }

        String entryId = intent.getStringExtra(TabletEntryViewFragment.ENTRY_ID_PARAM);
        if (entryId != null) {
            ((TabletEntryViewFragment) getSupportFragmentManager().findFragmentById(R.id.entry_view_fragment))
                    .updateEntryView(entryId, this, true, false, false);
        }
    }

    /**
     * The section holding the category, or the shown one when no section does.
     */
    private int getSectionPosition(String categoryKey)
    {
        ArrayList<TabConfiguration> tabs = getApplicationConfiguration().getTabs();
        for (int i = 0; i < tabs.size(); i++) {
            for (CategoryConfiguration category : tabs.get(i).getCategories()) {
                if (category.getKey().equals(categoryKey)) {
                    return i;
                }
            }
        }
        return itemPosition;
    }

    /**
     * Shows section tabIndex in the list pane, on the category tab named by "tab" in the bundle.
     * Every caller passes false for newTask: the section is switched in this screen.
     */
    public void navigate(int tabIndex, Bundle bundle, boolean newTask)
    {
        TabletListFragment listPane = (TabletListFragment) getSupportFragmentManager().findFragmentById(R.id.list_fragment);
        findViewById(R.id.list_fragment).setVisibility(View.VISIBLE);
        checkSection(tabIndex);
        // Within the shown section only the category tab changes.
        if (tabIndex == itemPosition) {
            listPane.changeTab(bundle.getString("tab"));
        } else {
            itemPosition = tabIndex;
            listPane.setSection(tabIndex, bundle);
        }
    }

    private void checkSection(int tabIndex)
    {
        Menu sections = ((BottomNavigationView) findViewById(R.id.bottom_navigation)).getMenu();
        if (tabIndex < sections.size()) {
            sections.getItem(tabIndex).setChecked(true);
        }
    }

    public void closeDrawer()
    {
        findViewById(R.id.list_fragment).setVisibility(View.GONE);
    }

    /**
     * The search pane replaces the entry and map panes. SearchFragment reads the query from the
     * intent's "searchString" when it is created, so each search gets a new pane.
     */
    private void showSearch(String query)
    {
        FragmentManager fm = getSupportFragmentManager();
        ((TabletListFragment) fm.findFragmentById(R.id.list_fragment)).setSearchString(query, this);
        FragmentTransaction ft = fm.beginTransaction();
        hide(ft, fm.findFragmentById(R.id.entry_view_fragment));
        hide(ft, fm.findFragmentByTag("MAP_FRAGMENT"));
        Fragment oldSearch = fm.findFragmentByTag("SEARCH_FRAGMENT");
        if (oldSearch != null) {
            ft.remove(oldSearch);
        }
        ft.add(R.id.fragment_container, new SearchFragment(), "SEARCH_FRAGMENT").commit();
    }

    private static void hide(FragmentTransaction ft, Fragment fragment)
    {
        if (fragment != null) {
            ft.hide(fragment);
        }
    }

    /**
     * The list pages add no menu items on tablets, so this screen adds the search field and the
     * briefcase.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        ApplicationConfiguration appConfig = getApplicationConfiguration();
        if (appConfig == null) {
            return super.onCreateOptionsMenu(menu);
        }
        if (String.valueOf(appConfig.getPrimaryFunctionUrl()).contains("Search")) {
            MenuItem item = menu.add("");
            item.setIcon(R.drawable.ic_action_search2);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            SearchView searchView = new SearchView(this);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query)
                {
                    showSearch(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText)
                {
                    return false;
                }
            });
            item.setActionView(searchView);
        }
        if (String.valueOf(appConfig.getSecondaryFunctionUrl()).contains("Briefcase")
                || getIntent().getBooleanExtra(BaseAppActivityFragmentHelper.OPEN_BRIEFCASE, false)) {
            SubMenu subMenu = menu.addSubMenu("");
            subMenu.getItem().setIcon(R.drawable.ic_action_overflow2);
            subMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // Only the tools the configuration names are offered.
            for (int i = 0; i < BRIEFCASE_KEYS.length; i++) {
                BriefcaseItem briefcaseItem = appConfig.getBriefcaseItems().get(BRIEFCASE_KEYS[i]);
                if (briefcaseItem != null) {
                    Intent intent = new Intent(this, BRIEFCASE_SCREENS[i]);
                    intent.putExtra(TabletToolsFragmentActivity.TOOLS_ACTION_PARAM, BRIEFCASE_KEYS[i]);
                    subMenu.add(briefcaseItem.getTitle()).setIntent(intent);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            View listPane = findViewById(R.id.list_fragment);
            listPane.setVisibility(listPane.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back first brings the entry pane in front of a search or map pane, then steps back through
     * the shown entries, then leaves.
     */
    @Override
    public void onBackPressed()
    {
        FragmentManager fm = getSupportFragmentManager();
        TabletEntryViewFragment entryView = (TabletEntryViewFragment) fm.findFragmentById(R.id.entry_view_fragment);
        if (entryView != null) {
            if (entryView.isHidden()) {
                FragmentTransaction ft = fm.beginTransaction().show(entryView);
                hide(ft, fm.findFragmentByTag("SEARCH_FRAGMENT"));
                hide(ft, fm.findFragmentByTag("MAP_FRAGMENT"));
                ft.commit();
                return;
            }
            TabletEntryViewFragment.goBackObject.removeContent();
            TabletEntryViewFragment.BackContent previous = TabletEntryViewFragment.goBackObject.lastContent();
            if (previous != null) {
                // The earlier entry is shown again without being added to the history twice.
                TabletEntryViewFragment.isBackButtonPress = true;
                entryView.updateEntryView(previous.getEntryId(), this, previous.isDefaultPage(), previous.isMap(),
                        previous.isHtmlActiveLocation());
                return;
            }
        }
        // Opened from the launcher, Back asks before closing the app.
        if (getIntent().getBooleanExtra("start", false)) {
            getBaseAppActivityHelper().onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
