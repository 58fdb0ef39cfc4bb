/*
 * Shows search results, or the content of a chosen category, in an expandable list on a tablet
 * layout, and routes each tapped item to an action by its content data type. onActivityCreated
 * starts a search with the host intent's "query" extra. The resource manager's callback fills the
 * shared adapter on the UI thread, expands groups, and may open the content the intent asks for.
 * Taps from the list and from both adapter listener interfaces all end in contentHeaderClick. That
 * method can reload the list through initContent and loadData, swap fragments on tablets, or start
 * dial, SMS, mail, map, download or game actions. A Handler built in onActivityCreated rotates
 * Tweet text carried in a message's obj into rows tagged "Animate".
 */
package com.talreria.core.tablet.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;
import com.talreria.core.App;
import com.talreria.core.BaseAppHelper;
import com.talreria.core.FragmentTabsPager;
import com.talreria.core.MVLBaseAppActivity;
import com.talreria.core.R;
import com.talreria.core.TabletFragmentTabsPager;
import com.talreria.core.Utils;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentItem;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.model.Tweet;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.ui.adapter.CategoriesContentHorizontalListAdapter;
import com.talreria.core.ui.adapter.CategoriesContentListAdapter;
import com.talreria.core.ui.adapter.CategoriesContentListGridAdapter;

import custom.android.support.v4.app.ExpandableListFragment;

import java.util.ArrayList;

/**
 * Implements both adapter click interfaces so the grid and horizontal adapters can hand header
 * taps back to this fragment. Every such tap is handled by contentHeaderClick.
 */
public class SearchFragment extends ExpandableListFragment
        implements CategoriesContentListGridAdapter.ContentHeaderClickListener, CategoriesContentHorizontalListAdapter.HorizontalContentHeaderClick {

    String   mCurFilter;
    private static final int SCAN_QR_CODE_REQUEST = 1;
    /**
     * Replaced in onActivityCreated by the tweet-rotating handler. Before that, messages sent here
     * reach the default Handler, whose handleMessage does nothing.
     */
    Handler                  mHandler             = new Handler();
    /**
     * Set only by initContent. contentHeaderClick saves notification state under this key, and the
     * search callback opens content for it. In a pure search flow it stays null until initContent
     * runs.
     */
    String               categoryKey;
    /**
     * Shared by every load callback and by onChildClick, and replaced by initContent and
     * initSearchContent. The callbacks check it for null before filling it.
     */
    CategoriesContentListAdapter mCategoriesContentListAdapter;

    private static String TAG         = "SearchFragment";
    /**
     * Static, so all instances share one index of the next tweet to show. It wraps to 0 when it
     * reaches the list size.
     */
    private static int    tweetNumber = 0;
    private Animation     anim;
    /**
     * Set by the animation listener. While it is true the handler drops incoming messages rather
     * than queuing them, so one rotation finishes before the next starts.
     */
    private boolean isAnimationRunning = false;
    /**
     * Pixel width used for this fragment's layout when not in portrait. It is also handed on to a
     * map fragment created in showMapFragment.
     */
    public int fragmentWidth = 730;

    /**
     * The search request goes out before the animation and handler are built. Failures from
     * initSearchContent are only logged, so the fragment still finishes setup.
     */
    public void onActivityCreated(android.os.Bundle bundle) {
        super.onActivityCreated(bundle);

        setEmptyText("Searching..");

        setHasOptionsMenu(true);

        // May be null when the host intent has no "query" extra. It is passed through to the
        // search unchanged.
        String searchString = getActivity().getIntent().getStringExtra(
            "query");
        try {
            initSearchContent(searchString, getActivity());
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }

        anim = AnimationUtils.loadAnimation(getActivity(), R.anim.lefttoright);
        // Only start and end matter: they bracket the window in which handleMessage ignores
        // messages.
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isAnimationRunning = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimationRunning = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // set tweets
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                // A message that arrives mid-animation is skipped entirely, and tweetNumber does
                // not advance.
                if (isAnimationRunning) {
                    return;
                }

                ExpandableListView listView = getExpandableListView();
                if (listView == null) {
                    return;
                }
                // getChildCount covers only the rows currently attached to the list, so only
                // visible tweet rows are updated.
                for(int i = 0; i < listView.getChildCount(); i++) {
                    try{
                        // A row tagged "Animate" is treated as the tweet row for the row just
                        // above it (i-1). That row's description TextView is reached by fixed
                        // positions: child 1 of its LinearLayout, then child 2 of that
                        // RelativeLayout. A null tag, or i of 0 (which makes getChildAt(-1) return
                        // null), throws and lands in the catch, which skips that row.
                        if(listView.getChildAt(i).getTag().toString().equals("Animate")){
                            TextView descriptionView =  (TextView)(((RelativeLayout)(((LinearLayout)listView.getChildAt(i-1)).getChildAt(1))).getChildAt(2));
                            // The cast assumes plain String text. Styled text would throw
                            // ClassCastException here and the row would be skipped.
                            String description = (String) descriptionView.getText();
                            // Only rows whose description contains the checked keyword, compared
                            // in lower case, receive tweets.
                            if(description!=null && description.toLowerCase().contains("twitter")){
                                // msg.obj is cast without a check; the message sender must put a
                                // List of Tweet there.
                                ArrayList<Tweet> tweets = ((ArrayList<Tweet>)msg.obj);
                                // Re-wraps when the list shrank between messages. For example,
                                // with tweetNumber 5 and a new list of 3, rotation restarts at
                                // index 0.
                                if (tweetNumber >= tweets.size()) {
                                    tweetNumber = 0;
                                }

                                // The username TextView is child 0 of the RelativeLayout at child
                                // 0 of the LinearLayout at child 2 of the row.
                                TextView usernameTxt = ((TextView)((RelativeLayout)((LinearLayout)((LinearLayout) listView.getChildAt(i)).getChildAt(2)).getChildAt(0)).getChildAt(0));
                                // Cuts the username at its first "&". For example, "name&amp;x" is
                                // shown as "name".
                                if(tweets.get(tweetNumber).username.contains("&")){
                                    usernameTxt.setText(tweets.get(tweetNumber).username.substring(0, tweets.get(tweetNumber).username.indexOf("&")));
                                } else {
                                    usernameTxt.setText(tweets.get(tweetNumber).username);
                                }
                                // The message TextView is child 1 of that same inner LinearLayout,
                                // limited to two lines.
                                TextView messageTxt = ((TextView)((LinearLayout)((LinearLayout) listView.getChildAt(i)).getChildAt(2)).getChildAt(1));
                                messageTxt.setText(tweets.get(tweetNumber).message);
                                messageTxt.setMaxLines(2);
                                // Clearing first lets the slide animation restart even if the row
                                // is still animating. The listener then sets isAnimationRunning
                                // again.
                                listView.getChildAt(i).clearAnimation();
                                listView.getChildAt(i).startAnimation(anim);
                                listView.getChildAt(i).setId(View.generateViewId());

                                // Several matching rows on screen each take the next tweet in
                                // turn. For example, with 3 tweets and index 2 just shown, the
                                // next row gets index 0.
                                tweetNumber++;
                                if (tweetNumber >= tweets.size()) {
                                    // reset tweet number
                                    tweetNumber = 0;
                                }
                            }
                        }
                    } catch (Exception e){
                        // Any failure along the fixed view path skips only that row; the loop goes
                        // on with the rest.
                        continue;
                    }
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Assumes the host is a TabletFragmentTabsPager; any other activity throws ClassCastException
     * here. In any orientation other than portrait the view gets a fixed width of fragmentWidth,
     * full height and weight 0.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TabletFragmentTabsPager act = (TabletFragmentTabsPager) getActivity();
        if (act.orientation != Configuration.ORIENTATION_PORTRAIT ) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(fragmentWidth, LinearLayout.LayoutParams.MATCH_PARENT, 0);
            view.setLayoutParams(lp);
        }
        // The left edge is reset before the superclass sees the view.
        view.setLeft(0);
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Reloads this fragment with the category whose key matches, in plain list mode rather than
     * search mode. The lookup only picks the adapter class; loadData fetches the content
     * afterwards. If no category matches, curCat and type stay null and the plain list adapter is
     * used.
     */
    public void initContent(String category) {
        categoryKey = category;
        Bundle bundle = new Bundle();
        bundle.putString("category", category);

        CategoryConfiguration curCat = null;
        String type = null;
        // The labelled break stops at the first category whose key matches, across all tabs in
        // order.
        EXIT: for (TabConfiguration tabConfiguration : App.ac.getTabs()) {
            for (CategoryConfiguration categoryConfiguration : tabConfiguration.getCategories()) {
                if (category.equals(categoryConfiguration.getKey())) {
                    type = categoryConfiguration.getType();
                    curCat = categoryConfiguration;
                    break EXIT;
                }
            }
        }
        // Only the exact type "ListGrid" picks the grid adapter. That adapter gets this fragment
        // as its ContentHeaderClickListener, so grid taps come back to onContentHeaderClick.
        if ("ListGrid".equals(type)) {

            mCategoriesContentListAdapter = new CategoriesContentListGridAdapter(
                    this.getActivity(), this, App.ac, curCat);
        } else {
            mCategoriesContentListAdapter = new CategoriesContentListAdapter(
                    this.getActivity(), App.ac, curCat);
        }
        mCategoriesContentListAdapter.setSearch(false);
        mCategoriesContentListAdapter.notifyDataSetChanged();
        // Taps on child rows come to onChildClick. Removing the group indicator hides the expand
        // arrow.
        getExpandableListView().setClickable(true);
        getExpandableListView().setOnChildClickListener(this);
        ExpandableListView categoriesListView = getExpandableListView();
        categoriesListView.setGroupIndicator(null);
        loadData(category);
    }

    /**
     * Sets up search mode and sends the query. Results arrive in the callback, which replaces the
     * adapter's content list and attaches the adapter. The adapter gets the activity argument,
     * while the loading indicator and session id come from getActivity().
     */
    public void initSearchContent(String searchValue, FragmentActivity activity)
            throws Exception {
        CategoryConfiguration curCat = null;
        // the first category of the first tab that has any
        EXIT: for (TabConfiguration tabConfiguration : App.ac.getTabs()) {
            for (CategoryConfiguration categoryConfiguration : tabConfiguration
                    .getCategories()) {
                curCat = categoryConfiguration;
                break EXIT;
            }
        }
        // If no tab has any category, curCat stays null and the adapter gets null.
        mCategoriesContentListAdapter = new CategoriesContentListAdapter(
                activity, App.ac, curCat);
        mCategoriesContentListAdapter.setSearch(true);
        mCategoriesContentListAdapter.notifyDataSetChanged();
        getExpandableListView().setClickable(true);
        getExpandableListView().setOnChildClickListener(this);
        ExpandableListView categoriesListView = getExpandableListView();
        categoriesListView.setGroupIndicator(null);

        // Wrapped so that a host that is not an MVLBaseAppActivity only logs, without stopping the
        // search.
        try {
            ((MVLBaseAppActivity) this.getActivity()).startLoading();
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }

        setEmptyText("Searching..");

        // The callback posts its UI work with runOnUiThread, so it behaves the same whichever
        // thread delivers the result.
        BaseAppHelper.getResourceManager().search(((MVLBaseAppActivity)getActivity()).getSessionId(false), searchValue, new XmlResourceLoadedCallback<CategoryContentList>() {
            @Override
            public void xmlResourceLoaded(final CategoryContentList categoryContentList) {
                // A null adapter or null result only ends the loading indicator on the UI thread.
                // None of the list work below runs for that delivery.
                if (mCategoriesContentListAdapter == null || categoryContentList == null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                ((MVLBaseAppActivity) getActivity()).finishLoading();
                            } catch (Exception e) {
                                Log.e(TAG, "", e);
                            }
                        }
                    });
                    return;
                }
                Utils.disableThreadPolicy();
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {

                        try {

                            // The content list is set before the adapter is attached, so the
                            // list's first draw already has the results.
                            mCategoriesContentListAdapter.setCategoryContentList(categoryContentList);
                            setListAdapter(mCategoriesContentListAdapter);

                            ExpandableListView categoriesListView = getExpandableListView();
                            // The expand rule reads the app-wide current category, not the curCat
                            // chosen above.
                            CategoryConfiguration curCategory = App.baseHelper.getCurrentCategoryConfiguration();
                            initListBackground(categoryContentList, categoriesListView);

                            // All groups expand unless the current category asks for collapsed
                            // display; a single group always expands. For example, collapse
                            // display with 3 groups leaves all three closed, but with 1 group it
                            // is opened.
                            if (curCategory == null || !curCategory.isDisplayCollapse() || mCategoriesContentListAdapter.getGroupCount() == 1) {
                                for (int i = 0; i < mCategoriesContentListAdapter.getGroupCount(); i++) {
                                    categoriesListView.expandGroup(i);
                                }
                            }

                            // With only one group, group clicks are consumed (returning true), so
                            // that group can never be collapsed.
                            if(mCategoriesContentListAdapter.getGroupCount() == 1) {
                                categoriesListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                                    @Override
                                    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                                        return true;
                                    }
                                });
                            }

                            ((MVLBaseAppActivity) getActivity()).finishLoading();

                            ColorDrawable divider = new ColorDrawable(Color.DKGRAY);
                            categoriesListView.setDividerHeight(4);
                            categoriesListView.setDivider(divider);
                            // When the intent carries "isContent", the content for categoryKey
                            // opens at once. With "isMapList" also set it opens as a map list
                            // instead.
                            boolean showItem = getActivity().getIntent().getBooleanExtra("isContent", false);
                            boolean showMapList = getActivity().getIntent().getBooleanExtra("isMapList", false);
                            if (showItem) {
                                showContent(categoryKey, showMapList);
                            }
                       } catch (Exception e) {
                           Log.e(TAG, "", e);
                       }

                    }
                });
            }
        });
    }

    /**
     * Fetches the content list for a category key and fills the adapter much as the search
     * callback does. Unlike the search, a null adapter or null result returns without ending the
     * loading indicator. Exceptions thrown while starting the request are swallowed.
     */
    public void loadData(final String category) {
        try {
            BaseAppHelper.getResourceManager().getCategoryContentList(App.ac, ((MVLBaseAppActivity)(getActivity())).getSessionId(false), category, false, null, new XmlResourceLoadedCallback<CategoryContentList>() {
				@Override
				public void xmlResourceLoaded(final CategoryContentList categoryContentList) {
					if (mCategoriesContentListAdapter == null || categoryContentList == null) {
                        return;
                    }
                    Utils.disableThreadPolicy();
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                mCategoriesContentListAdapter.setCategoryContentList(categoryContentList);
                                setListAdapter(mCategoriesContentListAdapter);

                                ExpandableListView categoriesListView = getExpandableListView();
                                CategoryConfiguration curCategory = App.baseHelper.getCurrentCategoryConfiguration();

                                // Same expand rule as in the search callback: every group opens
                                // unless collapse display is on, and a lone group always opens.
                                if (curCategory == null || !curCategory.isDisplayCollapse() || mCategoriesContentListAdapter.getGroupCount() == 1) {
                                    for (int i = 0; i < mCategoriesContentListAdapter.getGroupCount(); i++) {
                                        categoriesListView.expandGroup(i);
                                    }
                                }
                                if(mCategoriesContentListAdapter.getGroupCount() == 1) {
                                    categoriesListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                                        @Override
                                        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                                            return true;
                                        }
                                    });
                                }

                                ((MVLBaseAppActivity) getActivity()).finishLoading();

                                // Here the background is applied after loading finishes, whereas
                                // the search callback applies it before expanding groups.
                                initListBackground(categoryContentList, categoriesListView);

                                ColorDrawable divider = new ColorDrawable(Color.DKGRAY);
                                categoriesListView.setDividerHeight(4);
                                categoriesListView.setDivider(divider);
                                boolean showItem = getActivity().getIntent().getBooleanExtra("isContent", false);
                                boolean showMapList = getActivity().getIntent().getBooleanExtra("isMapList", false);
                                if (showItem) {
                                    showContent(category, showMapList);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "", e);
                            }
                    }

                });
			}});
        } catch (Exception e) {
        }
    }

    /**
     * Always paints the app's configured background color. A background image is loaded only when
     * the content list names one. With a null list or an empty image source, the color alone
     * remains.
     */
    private void initListBackground(CategoryContentList categoryContentList, final ExpandableListView categoriesListView) {
        categoriesListView.setBackgroundColor(Utils.getColorValue(App.ac
            .getBackgroundColor()));
        if (categoryContentList == null
            || Utils.isEmpty(categoryContentList.getBackgroundImageSrc())) {
            return;
        }
        // The list's size is read once here and used both as the requested load size and as the
        // drawable's bounds.
        final int finalWidth = categoriesListView.getWidth();
        final int finalHeight =categoriesListView.getHeight();

        // action posts to the UI thread and then runs fastAction, so both delivery paths end in
        // the same bounds-and-background step.
        Utils.setDrawable(categoryContentList.getBackgroundImageSrc(), finalWidth, finalHeight, new Utils.Action() {
            @Override
            public void fastAction(Drawable loadedDrawable) {
                loadedDrawable.setBounds(0, 0, finalWidth, finalHeight);
                categoriesListView.setBackgroundDrawable(loadedDrawable);
            }

            @Override
            public void action(final Drawable loadedDrawable) {
                Utils.disableThreadPolicy();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fastAction(loadedDrawable);
                    }
                });
            }
        });
    }

    /**
     * With showMapList, the id is treated as a map list category and nothing is fetched. Otherwise
     * the content item is loaded and its header is dispatched through contentHeaderClick, as if it
     * had been tapped. A null item throws inside the try and is only logged.
     */
    public void showContent(String cid, boolean showMapList) {
        try {
            if (showMapList) {
                showListOnTheMap(null, cid);
                return;
            }
            final String contentItemId = cid;
            BaseAppHelper.getResourceManager().getContentItem(((MVLBaseAppActivity)(getActivity())).getSessionId(false), contentItemId, new XmlResourceLoadedCallback<ContentItem>() {
				@Override
				public void xmlResourceLoaded(ContentItem contentItem) {
                    try{
                        ContentHeader contentHeader = contentItem.getContentHeader();
                        contentHeaderClick(contentHeader);
                    } catch (Exception e){
                        Log.d(TAG, e.getMessage());
                    }
				}						});
        } catch (Exception e) {
            Log.e(TAG, "init data", e);
        }
    }

    @Override
    public void onHorizontalContentHeaderClick(ContentHeader contentHeader) {
        contentHeaderClick(contentHeader);
    }

    @Override
    public void onContentHeaderClick(ContentHeader contentHeader) {
        contentHeaderClick(contentHeader);
    }

    /**
     * Expandable list taps arrive through onChildClick instead, so this stays empty.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

    }

    /**
     * Looks up the tapped header by group and child position and returns true, so the list does no
     * default handling.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
                                int groupPosition, int childPosition, long id) {
        ContentHeader contentHeader = mCategoriesContentListAdapter
            .getChild(groupPosition, childPosition);
        onContentHeaderClick(contentHeader);
        return true;
    }

    /**
     * Adds the scheme, then collapses a doubled prefix. For example, "555" becomes "tel:555", and
     * "tel:555" becomes "tel:tel:555" and then "tel:555". ACTION_DIAL opens the dialer with the
     * number filled in; it does not place the call.
     */
    private void callByPhone(String externalRef) {
        externalRef = ("tel:" + externalRef).replaceAll("tel:tel:", "tel:");
        Intent callIntent = new Intent(android.content.Intent.ACTION_DIAL,
            Uri.parse(externalRef));
        startActivity(callIntent);
    }

    /**
     * Uses startActivity, so no scan result is returned to this fragment.
     */
    private void scanQRCode(ContentHeader contentHeader) {
        Intent scan = new Intent(getActivity(), CaptureActivity.class);
        startActivity(scan);
    }

    /**
     * Sends body to `to` when `to` is a well-formed SMS address. Otherwise, if body itself is a
     * well-formed address, it sends an empty message to body. If neither is, nothing happens. For
     * example, a title of words with a number in the summary texts that number.
     */
    public void sendSMS(String to, String body) {
        if (PhoneNumberUtils.isWellFormedSmsAddress(to)) {
            Utils.sendSMS(getActivity(), to, body);
        } else if (PhoneNumberUtils.isWellFormedSmsAddress(body)) {
            Utils.sendSMS(getActivity(), body, null);
        }
    }

    /**
     * Loads the item and treats its content detail as the file URL. A null suffix means a
     * document, and "audio" or "video" mean media; the suffix picks the toast and is passed to
     * downloadAndSave.
     */
    private void download(String id, final String defaultContentDetailSuffix) {
        try {
            final String itemId = id;
            BaseAppHelper.getResourceManager().getContentItem(((MVLBaseAppActivity)(getActivity())).getSessionId(false), itemId, new XmlResourceLoadedCallback<ContentItem>() {
				@Override
				public void xmlResourceLoaded(final ContentItem contentItem) {
                if(contentItem!= null){
                    Utils.disableThreadPolicy();
                    getActivity().runOnUiThread(new Runnable(){
                        public void run(){
                            String url = contentItem.getContentDetail();
                            DownloadManager dm = DownloadManager.getInstance(getActivity());
                            DownloadedFile file = dm.getDownloadedFile(url);
                            // A cached copy with a newer version available is deleted, and the
                            // flow falls through to a fresh download as if nothing were cached.
                            if (file != null && dm.isUpdatedVersionExists(file)) {
                                dm.removeFile(file);
                                file = null;
                            }

                            if (file != null) {
                                Utils.viewDownloadedFile(getActivity(), file);
                            } else {
                                // A null suffix shows the "file will open automatically" text; any
                                // suffix shows the "will play automatically" text.
                                Toast.makeText(getActivity(),  defaultContentDetailSuffix == null ? R.string.fileWillOpenAutomatically : R.string.willPlayAutomatically, Toast.LENGTH_LONG).show();
                                dm.downloadAndSave(url, itemId, defaultContentDetailSuffix);
                            }

                        }
                    });
                } else {
                    // A null item only logs; no toast or download follows.
                    Log.e(TAG, "Unable to load content item: "+itemId);
                }

				}						});
        } catch (Exception e) {
            Log.e(TAG, "init data", e);
        }

    }

    /**
     * On phones this starts FragmentTabsPager in a new task at the first tab holding a "Map"
     * category. The item id goes in the "category" extra, along with isMap. If no tab has a map
     * category, the activity starts with no extras. Tablets swap in the map fragment in place
     * instead.
     */
    protected void showOnTheMap(String contentItemId, int topMargin) {
        if (!App.getDeviceFeatures().isTablet()) {
            Intent mapIntent = new Intent(this.getActivity(), FragmentTabsPager.class);
            mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ArrayList<TabConfiguration> tabs = App.ac.getTabs();
            // use the first tab that has a map category
            TABS: for (int i = 0; i < tabs.size(); i++) {
                // The labelled break keeps the first map category found, in tab order.
                for (CategoryConfiguration cc : tabs.get(i).getCategories()) {
                    if (cc.getType().equals("Map")) {
                        mapIntent.putExtra(FragmentTabsPager.ITEM_POSITION, i);
                        mapIntent.putExtra("tag", tabs.get(i).getKey());
                        mapIntent.putExtra("category", contentItemId);
                        mapIntent.putExtra("isMap", true);
                        break TABS;
                    }
                }
            }
            startActivity(mapIntent);
        } else {
            String mapListCategory = null;
            showMapFragment(contentItemId, mapListCategory);
        }

    }

    /**
     * Builds a map intent by loading the class name at runtime. If the class cannot be found it
     * returns null instead of throwing.
     */
    private Intent getShowOnTheMapIntent(String contentItemId, int topMargin) {
        Intent mapIntent =  null;
        try {
            mapIntent = new Intent(this.getActivity(), Class.forName("com.talreria.core.MapViewFragmentActivity.MVLMapFragment"));
        }catch (ClassNotFoundException e){
            Log.e(TAG, "Unable to find MapViewFragmentActivity class", e);
            return null;
        }
        mapIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        mapIntent.putExtra("itemId", contentItemId);
        mapIntent.putExtra("topMargin", topMargin);
        return mapIntent;
    }

    /**
     * Each hide or show is its own transaction. The entry view is hidden first, then the search
     * fragment, then the map fragment is shown, or added in the search pane's place. initializeMap
     * is called right after commit, which only schedules the transaction.
     */
    private void showMapFragment(String category, String mapListCategory) {
        //Hide Entry View
        TabletEntryViewFragment EntryViewFragment = (TabletEntryViewFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.entry_view_fragment);
        if (EntryViewFragment != null) {
            FragmentTransaction fragmentTransaction1 = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction1.hide(EntryViewFragment);
            fragmentTransaction1.commit();
        }

        //Hide Search Fragment
        SearchFragment searchFragment = (SearchFragment)getActivity().getSupportFragmentManager().findFragmentByTag("SEARCH_FRAGMENT");
        if (searchFragment != null) {
            FragmentTransaction fragmentTransaction2 = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction2.hide(searchFragment);
            fragmentTransaction2.commit();
        }
        //Show Map View Fragment
        TabletMapViewFragment mapFragment = (TabletMapViewFragment) getActivity().getSupportFragmentManager().findFragmentByTag("MAP_FRAGMENT");
        // Only a newly created map fragment gets this bundle as its arguments. An existing one
        // receives it through initializeMap, and its arguments are left as they were.
        Bundle bundle = new Bundle();
        bundle.putString("category", category);
        bundle.putString("map_list_category", mapListCategory);
        if (mapFragment != null) {
            FragmentTransaction fragmentTransaction3 = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction3.show(mapFragment);
            fragmentTransaction3.commit();
            mapFragment.initializeMap(bundle);
        } else {
            mapFragment = new TabletMapViewFragment();
            // The new map fragment inherits this fragment's landscape width before it is added.
            mapFragment.fragmentWidth = fragmentWidth;
            mapFragment.setArguments(bundle);
            getActivity().getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, mapFragment, "MAP_FRAGMENT").commit();
        }

    }

    /**
     * Works like showOnTheMap, but on phones it carries "map_list_category" and "isMapList" and no
     * item id. On tablets the map fragment gets a null category and the given list category.
     */
    protected void showListOnTheMap(String contentItemId, String mapListCategory) {
        if (!App.getDeviceFeatures().isTablet()) {

            Intent mapIntent = new Intent(this.getActivity(), FragmentTabsPager.class);
            mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            ArrayList<TabConfiguration> tabs = App.ac.getTabs();

            // use the first tab that has a map category
            TABS: for (int i = 0; i < tabs.size(); i++) {
                for (CategoryConfiguration cc : tabs.get(i).getCategories()) {
                    if (cc.getType().equals("Map")) {
                        mapIntent.putExtra(FragmentTabsPager.ITEM_POSITION, i);
                        mapIntent.putExtra("tag", tabs.get(i).getKey());
                        mapIntent.putExtra("map_list_category", mapListCategory);
                        mapIntent.putExtra("isMapList", true);
                        break TABS;
                    }
                }
            }
            startActivity(mapIntent);
        } else {
            String category = null;
            showMapFragment(category, mapListCategory);
        }

    }

    /**
     * Dispatches a tapped header by its content data type, comparing exact strings in order;
     * unknown types fall to showEntry. Only the Phone, Email, GeoPosition, GeoList, QR and SMS
     * branches set doExtraFetch, which re-requests the item in the background afterwards.
     */
    public void contentHeaderClick(final ContentHeader contentHeader) {
        // The first tap on an unviewed header in a notification list marks it viewed and saves the
        // whole list under categoryKey. Later taps skip the save.
        if(!contentHeader.isViewed() && mCategoriesContentListAdapter != null && mCategoriesContentListAdapter.getCategoryContentList().isNotification()){
            contentHeader.setViewed(true);
            BaseAppHelper.getResourceManager().saveCategoryContentList( categoryKey, mCategoriesContentListAdapter.getCategoryContentList());
        }
        boolean doExtraFetch = false;

        // "List" reloads this same fragment with the header's cid as the category key. "ListMetro"
        // and "List:Metro" open the horizontal list with a null tab key.
        if ("List".equals(contentHeader.getContentDataType())) {
            initContent(contentHeader.getCid());
        } else if ("ListMetro".equals(contentHeader.getContentDataType()) || "List:Metro".equals(contentHeader.getContentDataType())) {
            ((MVLBaseAppActivity)(this.getActivity())).showHorizontalList(null, contentHeader.getCid() );
        } else if ("GroupList".equals(contentHeader.getContentDataType())) {
            // For "GroupList", the item's content detail is a category key. Its type picks a grid,
            // a horizontal list or a tab navigation.
            try {
                BaseAppHelper.getResourceManager().getContentItem(((MVLBaseAppActivity)(getActivity())).getSessionId(false), contentHeader.getCid(), new XmlResourceLoadedCallback<ContentItem>() {
                    // Held per callback object, so a second delivery for the same tap with the
                    // same content detail is ignored. For example, a cached "A" then a fresh "A"
                    // navigates once; "A" then "B" navigates twice.
                    String oldKey;
                    @Override
                    public void xmlResourceLoaded(ContentItem resource) {
                        if(resource == null) {
                            return;
                        }
                        String contentDetail = resource.getContentDetail();
                        if(oldKey == null){
                            oldKey = contentDetail;
                        } else if(oldKey.equals(contentDetail)){
                            return;
                        }

                        String tabKey = null;
                        CategoryConfiguration currentCategory = null;
                        String type = null;

                        // Finds the first category, in any tab, whose key equals the content
                        // detail, and remembers its type and its tab's key.
                        EXIT: for (TabConfiguration tab : App.ac.getTabs()) {
                            for (CategoryConfiguration category : tab.getCategories()) {
                                if (contentDetail.equals(category.getKey())) {
                                    type = category.getType();
                                    tabKey = tab.getKey();
                                    currentCategory = category;
                                    break EXIT;
                                }
                            }
                        }
                        // Unlike initContent, both the "ListGrid" and "List:Grid" spellings are
                        // accepted here.
                        if ("ListGrid".equals(type) || "List:Grid".equals(type)) {
                            ((MVLBaseAppActivity) getActivity()).showGrid(tabKey, contentDetail);
                        } else if ("ListMetro".equals(type) || "List:Metro".equals(type)) {
                            ((MVLBaseAppActivity) getActivity()).showHorizontalList(tabKey, contentDetail);
                        } else {
                            Intent showTab = new Intent(getActivity(), FragmentTabsPager.class);
                            showTab.putExtra("tag", contentDetail);
                            showTab.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            //Search item position on Tabs and set it
                            int position = 0;
                            // The last tab whose key matches wins. If none matches, for instance
                            // when tabKey stayed null, position stays 0 and no ITEM_POSITION extra
                            // is put.
                            ArrayList<TabConfiguration> tabs = App.ac.getTabs();
                            for (int i = 0; i < tabs.size(); i++) {
                                //Searching for this specified Tab
                                if (tabs.get(i).getKey().equals(tabKey)) {
                                    showTab.putExtra(FragmentTabsPager.ITEM_POSITION, i);
                                    position = i;
                                }
                            }

                            if (App.getDeviceFeatures().isTablet()) {
                                TabletListFragment listFragment = (TabletListFragment) getActivity().getSupportFragmentManager().findFragmentById(
                                        R.id.list_fragment);
                                final Bundle bundle = new Bundle();
                                // On tablets navigation goes through the pager by tab index, with
                                // the content detail, the matched category key, as "tab". Phones start a new
                                // FragmentTabsPager task instead.
                                bundle.putString("tab", contentDetail);
                                final int finalPosition = position;
                                // navigate is posted to the UI thread because this callback may
                                // run on another thread.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        TabletFragmentTabsPager fragmentTabsPager = ((TabletFragmentTabsPager) getActivity());
                                        fragmentTabsPager.navigate(finalPosition, bundle, false);
                                    }
                                });
                            } else {
                                startActivity(showTab);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "init data", e);
            }
        } else if ("HTML".equals(contentHeader.getContentDataType()) || "SSIDRequired".equals(contentHeader.getContentDataType()) || "HTMLPushTags".equals(contentHeader.getContentDataType())) {

            // On tablets, the entry view is shown while the search and map fragments are hidden,
            // each in its own transaction. An existing entry view is updated in place. Otherwise a
            // new one replaces the container contents, on the back stack with a fade. Phones use
            // showEntry with false.
            if (App.getDeviceFeatures().isTablet()) {
                TabletEntryViewFragment EntryViewFragment = (TabletEntryViewFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.entry_view_fragment);
                if (EntryViewFragment != null) {
                    FragmentTransaction fragmentTransaction1 = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction1.show(EntryViewFragment);
                    fragmentTransaction1.commit();
                }
                SearchFragment searchFragment = (SearchFragment)getActivity().getSupportFragmentManager().findFragmentByTag("SEARCH_FRAGMENT");
                if (searchFragment != null) {
                    FragmentTransaction fragmentTransaction2 = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction2.hide(searchFragment);
                    fragmentTransaction2.commit();
                }

                TabletMapViewFragment mapFragment = (TabletMapViewFragment)getActivity().getSupportFragmentManager().findFragmentByTag("MAP_FRAGMENT");
                if (mapFragment != null) {
                    FragmentTransaction fragmentTransaction3 = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction3.hide(mapFragment);
                    fragmentTransaction3.commit();
                }

                if (EntryViewFragment != null) {
                    // The trailing false is what differs from the HTMLActiveLocation branch, which
                    // passes true here and to showEntry.
                    EntryViewFragment.updateEntryView(contentHeader.getCid(), getActivity(), false, false, false);
                } else {
                    EntryViewFragment = new TabletEntryViewFragment();
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                            .beginTransaction();
                    transaction.replace(R.id.fragment_container, EntryViewFragment);
                    transaction.addToBackStack(null);
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.commit();

                }
            } else {
                ((MVLBaseAppActivity) getActivity()).showEntry(false,
                        contentHeader.getCid());
            }
        } else if ("HTMLActiveLocation".equals(contentHeader.getContentDataType())) {
            // Same fragment handling as the HTML branch, except updateEntryView and showEntry get
            // true as their last flag.
            if (App.getDeviceFeatures().isTablet()) {
                TabletEntryViewFragment EntryViewFragment = (TabletEntryViewFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.entry_view_fragment);
                if (EntryViewFragment != null) {
                    FragmentTransaction fragmentTransaction1 = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction1.show(EntryViewFragment);
                    fragmentTransaction1.commit();
                }
                //Hide Search Fragment
                SearchFragment searchFragment = (SearchFragment)(getActivity().getSupportFragmentManager().findFragmentByTag("SEARCH_FRAGMENT"));
                if (searchFragment != null) {
                    FragmentTransaction fragmentTransaction2 = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction2.hide(searchFragment);
                    fragmentTransaction2.commit();
                }

                TabletMapViewFragment mapFragment = (TabletMapViewFragment)getActivity().getSupportFragmentManager().findFragmentByTag("MAP_FRAGMENT");
                if (mapFragment != null) {
                    FragmentTransaction fragmentTransaction3 = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction3.hide(mapFragment);
                    fragmentTransaction3.commit();
                }

                if (EntryViewFragment != null) {
                    EntryViewFragment.updateEntryView(contentHeader.getCid(), getActivity(), false, false, true);
                } else {
                    EntryViewFragment = new TabletEntryViewFragment();
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                            .beginTransaction();
                    transaction.replace(R.id.fragment_container, EntryViewFragment);
                    transaction.addToBackStack(null);
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.commit();

                }
            } else {
                ((MVLBaseAppActivity) getActivity()).showEntry(true, contentHeader.getCid());
            }
        } else if ("Phone".equals(contentHeader.getContentDataType())) {
            // The title counts as dialable when, after removing parentheses, spaces and hyphens,
            // every character is dialable. For example, "(555) 123-4567" becomes "5551234567" and
            // passes. An empty title also passes, since the loop has nothing to reject.
            String externalReference = contentHeader.getTitle();
            boolean isMobile = true;
            externalReference = externalReference.replaceAll("[() -]", "");
            char[] chars = externalReference.toCharArray();
            for (char ch : chars) {
                if (!PhoneNumberUtils.isDialable(ch)) {
                    isMobile = false;
                    break;
                }
            }
            String phoneToDial = null;

            // A non-empty external reference wins when it is dialable after stripping the same
            // characters and any "tel:". The original, unstripped value is what gets dialed;
            // callByPhone avoids a doubled scheme.
            if (contentHeader.getExternalReference() != null
                    && !contentHeader.getExternalReference().equals("")) {
                externalReference = contentHeader.getExternalReference();
                externalReference = externalReference.replaceAll("[() -]", "");
                externalReference = externalReference.replaceAll("tel:", "");
                chars = externalReference.toCharArray();
                boolean isExternalDialable = true;
                for (char ch : chars) {
                    if (!PhoneNumberUtils.isDialable(ch)) {
                        isExternalDialable = false;
                        break;
                    }
                }
                if (isExternalDialable) {
                    phoneToDial = contentHeader.getExternalReference();
                }

            }

            if (phoneToDial != null) {
                callByPhone(phoneToDial);
            } else {
                // Without a usable external reference, the title is dialed if it passed the check
                // above, and otherwise the summary.
                String dialString = isMobile ? contentHeader.getTitle()
                        : contentHeader.getSummary();
                callByPhone(dialString);
            }
            doExtraFetch = true;

        } else if ("Email".equals(contentHeader.getContentDataType())) {
            // The fetch is started from a new thread. The mail is built from the header's summary
            // and title plus the item's content detail, sent as HTML content.
            new Thread() {
                public void run() {
                    try {
                        BaseAppHelper.getResourceManager().getContentItem(((MVLBaseAppActivity)(getActivity())).getSessionId(false), contentHeader.getCid(), new XmlResourceLoadedCallback<ContentItem>() {
							// the cached copy and then the fresh one may both come: one mail a tap
							private boolean mailed;

							@Override
							public void xmlResourceLoaded(ContentItem contentItem) {
								if (contentItem == null)
									return;
								if (mailed)
									return;
								mailed = true;
								Utils.sendEmail(getActivity(), contentHeader.getSummary(), contentHeader.getTitle(), contentItem.getContentDetail(), Utils.EMAIL_CONTENT_TYPE_HTML);
							}						});
                    } catch (Exception e) {
                        Log.e(TAG, "init data", e);
                    }
                }
            }.start();
            doExtraFetch = true;
        } else if ("GeoPosition".equals(contentHeader.getContentDataType())) {
            // "GeoPosition" shows a single item on the map. "GeoList" uses the cid as the map list
            // category.
            showOnTheMap(contentHeader.getCid(), 0);
            doExtraFetch = true;
        } else if ("GeoList".equals(contentHeader.getContentDataType())) {
            showListOnTheMap(null, contentHeader.getCid());
            doExtraFetch = true;
        } else if ("QR".equals(contentHeader.getContentDataType())) {
            scanQRCode(contentHeader);
            doExtraFetch = true;
        } else if ("SMS".equals(contentHeader.getContentDataType())) {
            sendSMS(contentHeader.getTitle(), contentHeader.getSummary());
            doExtraFetch = true;
        } else if ("Document".equals(contentHeader.getContentDataType())) {
            // Documents pass a null suffix, and Audio and Video pass "audio" and "video". The
            // suffix decides the toast and is stored with the download.
            download(contentHeader.getCid(), null);
        } else if ("Audio".equals(contentHeader.getContentDataType())) {
            download(contentHeader.getCid(), "audio");
        } else if ("Video".equals(contentHeader.getContentDataType())) {
            download(contentHeader.getCid(), "video");
        } else if ("StaticDisplay".equals(contentHeader.getContentDataType())) {
            // static display items do nothing on click
        } else if ("VirtualPostcards".equals(contentHeader.getContentDataType())) {
            // Postcards open through the host activity; the game types after this branch likewise
            // only call the matching open method on it.
            MVLBaseAppActivity a = (MVLBaseAppActivity) getActivity();
            a.showPostcard(contentHeader.getCid());
        } else if ("GameTotalBlast".equals(contentHeader.getContentDataType())) {
            ((MVLBaseAppActivity)(this.getActivity())).openUnityGame();
        } else if ("GameEmeraldFalls".equals(contentHeader.getContentDataType())) {
            ((MVLBaseAppActivity)(this.getActivity())).openUnityGame();
        } else if ("GameWildHuskies".equals(contentHeader.getContentDataType())) {
            ((MVLBaseAppActivity)(this.getActivity())).openUnityGame();
        } else if ("GameRoulette".equals(contentHeader.getContentDataType()) || "GameIAPRoulette".equals(contentHeader.getContentDataType())) {
            ((MVLBaseAppActivity)(this.getActivity())).openRoulette();
        } else if ("GameVideoPoker".equals(contentHeader.getContentDataType()) || "GameIAPVideoPoker".equals(contentHeader.getContentDataType())) {
            ((MVLBaseAppActivity)(this.getActivity())).openVideoPoker();
        } else if ("GameBlackJack".equals(contentHeader.getContentDataType())) {
            ((MVLBaseAppActivity)(this.getActivity())).openBlackJack();
        } else if ("GameAllThatJazz".equals(contentHeader.getContentDataType())) {
            ((MVLBaseAppActivity)(this.getActivity())).openUnityGame();
        }else {
            ((MVLBaseAppActivity) getActivity()).showEntry(false,
                    contentHeader.getCid());
        }

        // Requests the item once more on a new thread. Its callback ignores the result, so the
        // request is made only for what the resource manager itself does with it.
        if (doExtraFetch) {
            new Thread() {
                public void run() {
                    // fetch the content item again in the background
                    try {
                        BaseAppHelper.getResourceManager().getContentItem(((MVLBaseAppActivity)(getActivity())).getSessionId(false), contentHeader.getCid(), new XmlResourceLoadedCallback<ContentItem>() {
							@Override
							public void xmlResourceLoaded(ContentItem contentItem) { }});
                    } catch (Exception e) {
                        Log.e(TAG, "init data", e);
                    }
                }
            }.start();
        }
    }

}
