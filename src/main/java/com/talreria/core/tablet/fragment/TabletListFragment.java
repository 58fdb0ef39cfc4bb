/*
 * Builds a tablet pane whose tab bar and swipeable pager both show the categories of one
 * application tab, with each non-map category becoming a page backed by a cursor list fragment.
 * onActivityCreated fills the pane from the first configured tab, and setSection later swaps in
 * the categories of another tab with a fresh TabsAdapter. TabsAdapter keeps the tab host and the
 * pager on the same index in both directions. On each tab change it shows or hides the tab bar
 * from the current category's group navigation flag. The category list sits in a static field so
 * the static adapter can read it, and the host activity is cast to both TabletFragmentTabsPager
 * and MVLBaseAppActivity.
 */
package com.talreria.core.tablet.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.talreria.core.LoaderCursorSupport;
import com.talreria.core.MVLBaseAppActivity;
import com.talreria.core.MapViewFragmentActivity;
import com.talreria.core.R;
import com.talreria.core.TabletFragmentTabsPager;
import com.talreria.core.Utils;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.ui.CustomViewPager;
import com.talreria.core.ui.TabIndicator;

import java.util.ArrayList;

public class TabletListFragment extends Fragment {

	private String[] mTabs;
	private TabletFragmentTabsPager mActivity;
	private TabHost mTabHost;
	public CustomViewPager mViewPager;
	private FragmentManager fm;
	private static FragmentTransaction ft;
	private static String TAG = "TabletListFragment";
	private String searchString = "";
	Bundle savedInstanceState;
	public TabsAdapter mTabsAdapter;
	/**
	 * Categories of the section now shown. It is static so the static TabsAdapter listeners can
	 * match tab tags against it, and each addCategoryTabs call replaces it wholesale.
	 */
	private static ArrayList<CategoryConfiguration> catgConfigList;

	/**
	 * Built in onCreate from the constructor values and applied to the inflated root in
	 * onCreateView, so onCreate has to run first.
	 */
	private LinearLayout.LayoutParams lp;
	private int mColour;
	private float mWeight;
	private int marginLeft, marginRight, marginTop, marginBottom;
	/**
	 * Index of the tab last selected, written by TabsAdapter.onTabChanged; being static, it is
	 * shared by every instance.
	 */
	public static int categoryPosition = 0;
	private View mView;

	/**
	 * Weight and margins place this pane inside a horizontal LinearLayout parent; the no-argument
	 * constructor leaves them all at 0.
	 */
	public TabletListFragment(int color, float weight, int marginLeft, int marginRight, int marginTop, int marginBottom) {
		super();
		mColour = color;
		mWeight = weight;
		this.marginLeft = marginLeft;
		this.marginRight = marginRight;
		this.marginTop = marginTop;
		this.marginBottom = marginBottom;

	}

	public TabletListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A width of 0 with a weight makes the parent split its free width by weight, so weight 1
		// beside a sibling of weight 2 gets one third.
		lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, mWeight);
		lp.setMargins(marginLeft, marginTop, marginRight, marginBottom);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the params set on the next line are the only ones the root
		// carries until it is attached.
		mView = inflater.inflate(R.layout.tablet_fragment_tabs_pager, null);
		mView.setLayoutParams(lp);
		return mView;
	}

	public void setSearchString(String searchString, FragmentActivity tabletFragmentTabsPager) {
		this.searchString = searchString;
		// Also stored in the host activity's intent under "query", where SearchFragment reads it.
		tabletFragmentTabsPager.getIntent().putExtra("query", searchString);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// setup() must run before any tab is added, because this tab host comes from the inflated
		// layout and not from a TabActivity.
		mTabHost = (TabHost) mView.findViewById(android.R.id.tabhost);
		mTabHost.setup();

		mViewPager = (CustomViewPager) mView.findViewById(R.id.pager);

		// While it is being built, the adapter registers itself as the tab listener and as the
		// pager's adapter and page listener.
		mTabsAdapter = new TabsAdapter(getActivity(), mTabHost, mViewPager);

		fm = getActivity().getSupportFragmentManager();

		mActivity = (TabletFragmentTabsPager) getActivity();

		try {
			// Only the first configured tab's categories are shown at start; an empty tab list
			// throws here, and the catch then skips the colouring and the restore.
			ArrayList<TabConfiguration> tabs = ((MVLBaseAppActivity) getActivity()).getApplicationConfiguration().getTabs();
			addCategoryTabs(tabs.get(0).getCategories(), null);

			int color = Utils.getColorValue(((MVLBaseAppActivity) getActivity()).getApplicationConfiguration().getTableCellColor());
			mTabHost.setBackgroundColor(color);

			color = Utils.getColorValue(((MVLBaseAppActivity) getActivity()).getApplicationConfiguration().getTableHeaderColor());
			mTabHost.getTabWidget().setBackgroundColor(color);

			// For Navigation
			for (int i = 0; i < catgConfigList.size(); i++) {
				// Shows the tab bar only when the current tab's category has group navigation on;
				// if no key matches the current tag, visibility is left as it was.
				if (catgConfigList.get(i).getKey().equals(mTabHost.getCurrentTabTag())) {

					TabWidget tabwidget = (TabWidget) mTabHost.findViewById(android.R.id.tabs);
					if (catgConfigList.get(i).getDisplayGroupNav())
						tabwidget.setVisibility(View.VISIBLE);
					else
						tabwidget.setVisibility(View.GONE);

				}
			}

			this.savedInstanceState = savedInstanceState;
			// Reselects the tab whose tag the saved state holds under "tab".
			if (savedInstanceState != null) {
				mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public TabsAdapter getAdapter() {
		return mTabsAdapter;
	}

	/**
	 * Tabs, adapter entries and pager views are all cleared before the categories of application
	 * tab position are added, and a "tab" tag in bundle picks the selection afterwards.
	 */
	public void setSection(int position, Bundle bundle) {
		ArrayList<TabConfiguration> tabs = ((MVLBaseAppActivity) getActivity()).getApplicationConfiguration().getTabs();

		mTabHost.clearAllTabs();
		mTabsAdapter.mTabs.clear();
		mViewPager.removeAllViews();
		mTabsAdapter.notifyDataSetChanged();
		// The constructor rebinds the tab listener and the pager adapter, so the new adapter takes
		// over from the cleared one.
		mTabsAdapter = new TabsAdapter(getActivity(), mTabHost, mViewPager);
		addCategoryTabs(tabs.get(position).getCategories(), bundle);
	}

	/**
	 * Adds one tab and one page per non-map category in configuration order, so tab index and page
	 * index stay equal. Each page gets the category key as "category" and its title as "tag".
	 */
	private void addCategoryTabs(ArrayList<CategoryConfiguration> categories, Bundle bd) {
		catgConfigList = categories;

		for (int i = 0; i < catgConfigList.size(); i++) {
			Bundle args = new Bundle();
			args.putString("category", catgConfigList.get(i).getKey());
			args.putString("tag", catgConfigList.get(i).getTitle());

			// Map categories get no tab here
			if (!catgConfigList.get(i).getType().equals("Map")) {
				// ListGrid pages are flagged with isGrid in their arguments; both kinds use the
				// same fragment class.
				if (catgConfigList.get(i).getType().equals("ListGrid")) {
					args.putBoolean("isGrid", true);
					mTabsAdapter.addTab(mTabHost.newTabSpec(catgConfigList.get(i).getKey()).setIndicator(catgConfigList.get(i).getTitle()), LoaderCursorSupport.CursorLoaderListFragment.class, args);
				} else {

					mTabsAdapter.addTab(mTabHost.newTabSpec(catgConfigList.get(i).getKey()).setIndicator(catgConfigList.get(i).getTitle()), LoaderCursorSupport.CursorLoaderListFragment.class, args);
				}
			}
		}

		// The tag from bd is applied after the saved one, so it wins when both are present.
		if (savedInstanceState != null) {
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}

		if (bd != null) {
			mTabHost.setCurrentTabByTag(bd.getString("tab"));
		}

		TabWidget widget = (TabWidget) mTabHost.findViewById(android.R.id.tabs);

		TabWidget widgetTab = mTabHost.getTabWidget();

		// Styles every tab view; a failure on one tab is logged and the loop moves on to the next.
		for (int i = 0; i < widget.getChildCount(); i++) {

			try {
				View v = widget.getChildTabViewAt(i);

				Drawable d1 = new TabIndicator(Utils.lighter(Utils.getColorValue(((MVLBaseAppActivity) getActivity()).getApplicationConfiguration().getTableHeaderColor())),
						TabIndicator.SELECTED, getActivity());
				Drawable d2 = new TabIndicator(Utils.lighter(Utils.getColorValue(((MVLBaseAppActivity) getActivity()).getApplicationConfiguration().getTableHeaderColor())),
						TabIndicator.UNSELECTED, getActivity());

				// The selected state is added first because a StateListDrawable uses the first
				// matching entry, and the empty state set matches every state.
				StateListDrawable d = new StateListDrawable();
				d.addState(new int[] { android.R.attr.state_selected }, d1);
				d.addState(new int[] {}, d2);

				v.setBackgroundDrawable(d);
				v.setPadding(0, 0, 0, 0);

				TextView tv = (TextView) v.findViewById(android.R.id.title);
				// For Tab Title size
				tv.setTextSize(12f);

				int color = Utils.getColorValue(mActivity.getApplicationConfiguration().getTableHeaderTextColor());
				tv.setTextColor(color);
			} catch (Exception e) {
				Log.d(TAG, String.valueOf(e.getMessage()));
			}

			// For Navigation
			for (int j = 0; j < catgConfigList.size(); j++) {
				// Runs once per tab view, but the outcome depends only on the current tab's
				// category.
				if (catgConfigList.get(j).getKey().equals(mTabHost.getCurrentTabTag())) {
					TabWidget tabwidget = (TabWidget) mTabHost.findViewById(android.R.id.tabs);
					if (catgConfigList.get(j).getDisplayGroupNav())
						tabwidget.setVisibility(View.VISIBLE);
					else
						tabwidget.setVisibility(View.GONE);

				}
			}

		}
	}

	/**
	 * Selects the tab whose tag equals the given category key; the pager follows through
	 * onTabChanged.
	 */
	public void changeTab(String searchString) {
		mTabHost.setCurrentTabByTag(searchString);
	}

	/**
	 * Helper that connects a ViewPager with a TabHost. Each tab gets a dummy view as its content; selecting a tab switches the
	 * ViewPager page and selecting a page switches the current tab.
	 */
	public static class TabsAdapter extends FragmentStatePagerAdapter implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

		private final Context mContext;
		private final TabHost mTabHost;
		public final CustomViewPager mViewPager;
		/**
		 * Page entries kept in the order their tabs were added, so entry i backs tab i.
		 */
		public final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

		/**
		 * Holds what getItem needs to build a tab's page: the tag, the fragment class and the
		 * arguments.
		 */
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
		 * Gives each tab an empty View as content, since the pages are shown by the pager, not by
		 * the tab host.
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

		/**
		 * Binds itself to both widgets as soon as it is built, replacing whatever adapter and
		 * listeners they had before.
		 */
		public TabsAdapter(FragmentActivity activity, TabHost tabHost, CustomViewPager pager) {
			super(activity.getSupportFragmentManager());
			mContext = activity;
			mTabHost = tabHost;
			mViewPager = pager;
			mTabHost.setOnTabChangedListener(this);
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only removes fragments whose position is at or past the current count, such as after
			// setSection clears the list to 0 entries. Pages still in range keep their fragments.
			if (position >= getCount()) {
				FragmentManager manager = ((Fragment) object).getFragmentManager();
				FragmentTransaction trans = manager.beginTransaction();
				trans.remove((Fragment) object);
				trans.commit();

			}
		}

		@TargetApi(4)
		public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {

			// TabHost requires content for every spec, and the dummy factory provides it.
			tabSpec.setContent(new DummyTabFactory(mContext));
			String tag = tabSpec.getTag();

			TabInfo info = new TabInfo(tag, clss, args);
			mTabs.add(info);

			mTabHost.addTab(tabSpec);

			// Tells the pager the page count changed so the new page can appear.
			notifyDataSetChanged();

		}

		@Override
		public int getCount() {
			return mTabs.size();
		}

		/**
		 * Builds a fresh fragment on each request, choosing the class by name: the map fragment
		 * for MVLMapFragment entries and the cursor list fragment otherwise, with the entry's
		 * arguments attached.
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment cfg = null;

			TabInfo info = mTabs.get(position);
			if (info != null) {

				if (info.clss.getName().equals(MapViewFragmentActivity.MVLMapFragment.class.getName())) {
					cfg = new MapViewFragmentActivity.MVLMapFragment();
				} else {

					cfg = new LoaderCursorSupport.CursorLoaderListFragment();

				}
				cfg.setArguments(info.args);

				return cfg;

			} else {
				cfg = new LoaderCursorSupport.CursorLoaderListFragment();
			}
			return cfg;
		}

		@Override
		public void onTabChanged(String tabId) {
			// Stores the index in the shared static field and then moves the pager to the same
			// index; errors from the pager are only logged.
			categoryPosition = mTabHost.getCurrentTab();		
			try {
				mViewPager.setCurrentItem(categoryPosition);
			} catch (Exception e) {
				Log.d(TAG, String.valueOf(e.getMessage()));
			}

			TabWidget tw = mTabHost.getTabWidget();

			for (int j = 0; j < tw.getTabCount(); j++) {
				View v = tw.getChildAt(j);
				TextView tv = (TextView) v.findViewById(android.R.id.title);
			}

			// For the matching category, visibility first follows the group navigation flag, and
			// then a title equal to home in any case hides the bar. With the flag on, title Home
			// ends GONE and title News ends VISIBLE.
			for (int j = 0; j < catgConfigList.size(); j++) {

				if (catgConfigList.get(j).getKey().equals(mTabHost.getCurrentTabTag())) {

					TabWidget widget = (TabWidget) mTabHost.findViewById(android.R.id.tabs);
					if (catgConfigList.get(j).getDisplayGroupNav())
						widget.setVisibility(View.VISIBLE);
					else
						widget.setVisibility(View.GONE);

				}
				
				// Hide the tab bar for the home category
				TabWidget widget = (TabWidget) mTabHost.findViewById(android.R.id.tabs);
				if (!catgConfigList.get(j).getKey().equals(mTabHost.getCurrentTabTag())) {
					continue;
				}
				if (catgConfigList.get(j).getTitle().toLowerCase().equals("home")) {

					widget.setVisibility(View.GONE);
				} else if (catgConfigList.get(j).getDisplayGroupNav()) {
					widget.setVisibility(View.VISIBLE);
				}
				
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Keeps the current tab in step when the user swipes pages.
			mTabHost.setCurrentTab(position);

			for (int j = 0; j < catgConfigList.size(); j++) {

				// Finds the category whose key is the selected page's tag and applies the same
				// tab-bar rules as onTabChanged.
				if (catgConfigList.get(j).getKey().equals(mTabs.get(position).tag)) {

					String catId = catgConfigList.get(j).getKey();

					String tabTitle = "";
					String groupTitle = "";

					for (TabConfiguration tab : ((MVLBaseAppActivity) mContext).getApplicationConfiguration().getTabs()) {
						boolean found = false;
						for (CategoryConfiguration cat : tab.getCategories()) {
							if (catId.equals(cat.getKey())) {
								found = true;
								tabTitle = tab.getTitle();
								groupTitle = cat.getTitle();
								break;
							}
						}
						if (found)
							break;
					}

					// For Navigation
					TabWidget widget = (TabWidget) mTabHost.findViewById(android.R.id.tabs);
					if (catgConfigList.get(j).getDisplayGroupNav())
						widget.setVisibility(View.VISIBLE);
					else
						widget.setVisibility(View.GONE);

					// Hide the tab bar for the home category
					if (catgConfigList.get(j).getTitle().toLowerCase().equals("home")) {

						widget.setVisibility(View.GONE);
					} else if (catgConfigList.get(j).getDisplayGroupNav()) {
						widget.setVisibility(View.VISIBLE);
					}
				}
				
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

}
