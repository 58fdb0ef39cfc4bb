/*
 * Shows one category's content headers in an expandable list and acts on taps on them. onCreate
 * fetches the application configuration, builds the UI, then picks the tab and a list, grid or
 * horizontal adapter from intent extras, or from the first category's type when none is given. It
 * starts an asynchronous content load whose callback moves to the UI thread to fill the adapter,
 * expand groups and set the list background. Taps from the list itself and from the grid and
 * horizontal adapters all reach contentHeaderClick, which branches on the header's content data
 * type to open screens, dial, mail, download or start games. The remembered categoryKey lets
 * onResume reload the same content after onPause has cleaned the adapter.
 */
package com.talreria.core;

import android.Manifest;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.BriefcaseItem;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentItem;
import com.talreria.core.model.DownloadedFile;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.model.Tweet;
import com.talreria.core.resources.DownloadManager;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.tools.AppSharedPreferences;
import com.talreria.core.tools.PermissionManager;
import com.talreria.core.ui.adapter.CategoriesContentHorizontalListAdapter;
import com.talreria.core.ui.adapter.CategoriesContentListAdapter;
import com.talreria.core.ui.adapter.CategoriesContentListGridAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * Listens to child clicks of the expandable list and to header clicks from the grid and horizontal
 * adapters, so one activity instance receives taps from all three layouts and routes them the same
 * way.
 */
public class ListViewActivity extends BaseAppActivity implements
        ExpandableListView.OnChildClickListener,
		CategoriesContentListGridAdapter.ContentHeaderClickListener,
		CategoriesContentHorizontalListAdapter.HorizontalContentHeaderClick {
	private static final String TAG = "ListViewActivity";
	/**
	 * Intent extra holding a plain list category key; init and initCategories read it, and
	 * together with GRID_PARAM and HORIZONTAL_LIST_PARAM it decides which adapter is built.
	 */
	public static final String CATEGORY_PARAM = "category";
    /**
     * Category key from a push; when present and non-empty it replaces the category both in
     * initCategoryContent and in onResume, and is removed from the intent once used so it applies
     * only once.
     */
    public static final String CATEGORY_PARAM_FROM_PUSH = "category_push";
    public static final String CATEGORY_PARAM_NOTIFICATON = "category_notification";//category to show notification list
	/**
	 * When CATEGORY_PARAM is absent, the first non-null of the grid and horizontal keys decides
	 * both the tab search and the adapter type.
	 */
	public static final String GRID_PARAM = "grid";
	public static final String HORIZONTAL_LIST_PARAM = "horizontal";
    public static final String START_PARAM = "start";
	/**
	 * When set, init picks the tab with this key and skips the search by category key.
	 */
	public static final String TAB_PARAM = "tab";
    /**
     * Boolean extras read after the content loads: PARAM_IS_CONTENT opens the category key at once
     * through showContent, and PARAM_IS_MAPLIST sends it to the map list instead.
     */
    public static final String PARAM_IS_CONTENT = "isContent";
    public static final String PARAM_IS_GROUP = "isGroup";
    public static final String PARAM_IS_MAPLIST = "isMapList";
	public static final String IS_HTML_ACTIVE_LOCATION = "isHtmlActiveLocation";
    /**
     * Extra put on every dial intent built by callByPhone.
     */
    public static final String FROM_PHONE_CALL = "fromPhoneCall";
    /**
     * Slide-in animation played on the tweet row each time its text changes; its listener below
     * keeps isAnimationRunning current so the handler can skip updates while it plays.
     */
    private Animation anim;
	private boolean isAnimationRunning = false;
	/**
	 * Index of the next tweet to show; being static, the rotation position is shared by all
	 * instances and survives recreation of the activity within the same process.
	 */
	private static int tweetNumber;
    /**
     * Receives messages whose obj is a list of Tweet and rotates them, one per message, through
     * the list row tagged Animate.
     */
    private Handler mHandler;
    private static final int MY_PERMISSION_CALL_PHONE = 20;
    private Context mContext;
	/**
	 * Tab title and category title, filled in initCategoryContent once the loaded category key is
	 * found among the tabs.
	 */
	String tabName = "";
	String groupName = "";
    /**
     * Null until a content load finishes in initCategoryContent or a push key sets it in onResume;
     * while null, onResume reloads nothing.
     */
    private String categoryKey;// category key, used to reload the content in onResume
	/**
	 * A grid or horizontal subclass in those layouts. Null until init or initCategories builds one
	 * and again after onDestroy, so the load callbacks check it before use.
	 */
	private CategoriesContentListAdapter mCategoriesContentListAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_view);
		Log.i(TAG, "In ListViewActivity");
        mContext = getBaseContext();

        checkForNewVersion();

        // Counts this creation as an app visit; the updated total is captured for the rating check
        // inside the callback.
        final int appVisits = AppSharedPreferences.Macroview.incrementAppVisitCount();

        // Everything that needs the configuration runs in this callback; any exception in it is
        // passed to Utils.sendExceptionToDeveloper instead of escaping onCreate.
        getApplicationConfiguration(new BaseAppHelper.ApplicationConfigurationCallbackHandler() {
            @Override
            public void onResult(ApplicationConfiguration applicationConfiguration) {
                try {
                    // initUI runs first because init looks up the list view that
                    // initCategoriesListUI has already styled and given a click listener.
                    initUI(applicationConfiguration);
                    init(applicationConfiguration);

                    // Milliseconds since the stored install time; the Later button moves that time
                    // forward, which makes this value smaller.
                    long installTime = new Date().getTime() - AppSharedPreferences.Macroview.getInstallTime();
                    // Day trigger converted to milliseconds; for 3 days this is 3 * 86,400,000 =
                    // 259,200,000.
                    long days = applicationConfiguration.getAppStoreRatingPromptDaysCountTrigger() * 24 * 60 * 60 * 1000;
                    boolean isAppRated = AppSharedPreferences.Macroview.isAppRated();

                    // Content visits are counted in onPause, so each time this screen is paused
                    // the total grows by one.
                    final int contentCount = AppSharedPreferences.Macroview.getContentVisitCount();
                    //Check if app has not been rated and the app store rating prompt is enabled
                    if (!isAppRated && applicationConfiguration.isAppStoreRatingPrompt()) {
                        //Check if app has been opened for specified sessions and content opened in prompt
                        if (appVisits >= applicationConfiguration.getAppStoreRatingPromptSessionCountTrigger()
                                && contentCount >= applicationConfiguration.getAppStoreRatingPromptContentCountTrigger()
                                && installTime >= days) {
                            // A missing or empty configured message falls back to a fixed
                            // question.
                            String message = applicationConfiguration.getAppStoreRatingPromptMessage();
                            if (message == null || message.equals(""))
                                message = "Do you want to rate the app ?";

                            // The dialog is not cancelable, so it closes only through one of its
                            // three buttons.
                            AlertDialog.Builder builder = new AlertDialog.Builder(ListViewActivity.this);
                            builder.setMessage(message)
                                    .setCancelable(false)
                                    .setNegativeButton("Never",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Never marks the app as rated; since the prompt
                                                    // requires isAppRated to be false, it will not be
                                                    // shown again.
                                                    AppSharedPreferences.Macroview.setAppRated();
                                                    dialog.cancel();
                                                }
                                            }
                                    )
                                    .setNeutralButton("Later",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Later pushes the stored install time forward by
                                                    // one week (7 * 86,400,000 = 604,800,000 ms), so
                                                    // installTime shrinks and the day trigger must be
                                                    // met again; the session and content counts are not
                                                    // reset.
                                                    AppSharedPreferences.Macroview.setInstallTime(AppSharedPreferences.Macroview.getInstallTime() + 7 * 24 * 60 * 60 * 1000);
                                                    dialog.cancel();
                                                }
                                            }
                                    )
                                    .setPositiveButton("Rate Now",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // The app is marked rated before the store is
                                                    // opened, so the prompt stays off even when no store
                                                    // app can handle the link.
                                                    AppSharedPreferences.Macroview.setAppRated();
                                                    // Market URI built from this app's own package name.
                                                    Intent goToMarket = new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
                                                    try {
                                                        startActivity(goToMarket);
                                                    } catch (ActivityNotFoundException e) {
                                                        // No app store is available to handle the link.
                                                    }
                                                }
                                            }
                                    );

                            AlertDialog rateDialogAlert = builder.create();
                            rateDialogAlert.show();
                        }
                    }
                }catch (Exception ex) {

                    Utils.sendExceptionToDeveloper(ListViewActivity.this, ex);

                }
            }
        });

		// Loaded once per activity and reused for every tweet change.
		anim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.lefttoright);

        anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
				// Set on start and cleared on end, so the handler drops tweet messages that arrive
				// while the row is still sliding in.
				isAnimationRunning = true;
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			@Override
			public void onAnimationEnd(Animation arg0) {
				isAnimationRunning = false;
			}
		});

		// The tweet list comes in msg.obj; each accepted message writes one tweet into the Animate
		// row and restarts the slide-in.
		mHandler = new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				// A message that arrives mid-animation is dropped rather than queued, so the row
				// does not change while it slides.
				if (!isAnimationRunning) {
					ExpandableListView elv = (ExpandableListView) findViewById(R.id.categoriesListView);
					if(elv==null) {
						return;
					}
					// Scans the visible rows for one tagged Animate whose previous row carries
					// detail text mentioning twitter.
					for (int i = 0; i < elv.getChildCount(); i++) {
						try {
							View child = elv.getChildAt(i);
							String header = child.getTag().toString();
							if (header.equals("Animate")) {
								// Relies on a fixed view tree: the previous row's child 1 is a
								// RelativeLayout whose child 2 holds the detail text. A layout
								// mismatch, a missing tag or an Animate row at index 0 throws and
								// is swallowed below.
								LinearLayout prevDataFrame = (LinearLayout) elv.getChildAt(i - 1);
								RelativeLayout relLayout = (RelativeLayout) prevDataFrame.getChildAt(1);
								TextView tv1 = (TextView) relLayout.getChildAt(2);
								String detail = (String) tv1.getText();
								if (detail != null
										&& detail.toLowerCase().contains("twitter")) {
									// Wraps around before reading, so a list that has shrunk since
									// the last message still yields a valid index.
									ArrayList<Tweet> tweets = (ArrayList<Tweet>) msg.obj;
									if (tweetNumber >= tweets.size()) {
										tweetNumber = 0;
									}
									// Walks the Animate row's own tree to reach the name and
									// message text views.
									LinearLayout dataFrame = (LinearLayout) elv.getChildAt(i);
									LinearLayout innerFrame = (LinearLayout) dataFrame.getChildAt(0);
									LinearLayout l1 = (LinearLayout) innerFrame.getChildAt(1);
									RelativeLayout relLayout2 = (RelativeLayout) l1.getChildAt(0);
									TextView tv2 = (TextView) relLayout2.getChildAt(0);
									// Shows the username only up to the first ampersand, so name&x
									// displays as name.
									if(tweets.get(tweetNumber).username.contains("&")) {
										tv2.setText(tweets.get(tweetNumber).username.substring(0, tweets.get(tweetNumber).username.indexOf("&")));
									} else {
										tv2.setText(tweets.get(tweetNumber).username);
									}
									TextView tv3 = (TextView) l1.getChildAt(1);
									tv3.setText(tweets.get(tweetNumber).message);
									tv3.setMaxLines(2);
									// Clearing first lets the animation restart even when it is
									// already set on this view.
									elv.getChildAt(i).clearAnimation();
									elv.getChildAt(i).startAnimation(anim);
									// Moves to the following tweet and wraps to 0 after the last,
									// so the next message continues the rotation.
									tweetNumber++;
									if(tweetNumber >= tweets.size()){
										tweetNumber = 0;
									}
								}
							}
						} catch (Exception ex){
							// no worry it can be anything no need to throw the
							// error
						}
                    }
				}
			}
		};

        // The local notifications service is started only when it is not already running, so
        // reopening this screen does not issue another start.
        if(!isServiceRunning(LocalNotificationsService.class.getName())) {
            Intent startServiceIntent = new Intent(this, LocalNotificationsService.class);
            getApplication().startService(startServiceIntent);
        }
	}

    /*
    * Reloads the content of the remembered category (categoryKey) on resume.
    * */
    @Override
    public void onResume() {
        super.onResume();
        // onPause cleaned the adapter; what it watches or advances starts again
        if (mCategoriesContentListAdapter != null)
            mCategoriesContentListAdapter.resume((ExpandableListView) findViewById(R.id.categoriesListView));
        // A push key delivered to this instance takes over the remembered category; removing it
        // means a later resume reloads categoryKey without applying the push again.
        String categoryKeyPush = getIntent().getStringExtra(CATEGORY_PARAM_FROM_PUSH);
        if (categoryKeyPush != null && !categoryKeyPush.equals("")) {
            categoryKey = categoryKeyPush;
            // Paired with finishLoading inside the configuration callback below.
            startLoading();
            getIntent().removeExtra(CATEGORY_PARAM_FROM_PUSH);
        }
        if (categoryKey!= null) {
            getApplicationConfiguration(new BaseAppHelper.ApplicationConfigurationCallbackHandler() {
                @Override
                public void onResult(final ApplicationConfiguration applicationConfiguration) {
                    try {
                        // Fetches the category again with the same arguments as
                        // initCategoryContent; the callback repeats the expand and single-group
                        // steps on the UI thread, and does nothing if the adapter is gone or no
                        // list came back.
                        BaseAppHelper.getResourceManager().getCategoryContentList(applicationConfiguration,
                            getSessionId(false), categoryKey, false, null,
                            new XmlResourceLoadedCallback<CategoryContentList>() {
                                @Override
                                public void xmlResourceLoaded(final CategoryContentList i_categoryContentList) {
                                    if (mCategoriesContentListAdapter != null && i_categoryContentList != null) {
                                        Utils.disableThreadPolicy();
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                try {
                                                    mCategoriesContentListAdapter.setCategoryContentList(i_categoryContentList);
                                                    CategoryConfiguration categoryConfiguration = getBaseAppActivityHelper()
                                                            .getCurrentCategoryConfiguration();
                                                    // Expands every group unless the category asks to
                                                    // start collapsed and there is more than one group;
                                                    // with no category configuration all groups are
                                                    // expanded.
                                                    if (categoryConfiguration == null
                                                            || categoryConfiguration.isDisplayCollapse() == false
                                                            || mCategoriesContentListAdapter.getGroupCount() == 1) {
                                                        ExpandableListView generalSongsList = (ExpandableListView) findViewById(R.id.categoriesListView);
                                                        for (int i = 0; i < mCategoriesContentListAdapter.getGroupCount(); i++) {
                                                            generalSongsList.expandGroup(i);
                                                        }
                                                    }
                                                    // With a single group its header click is consumed,
                                                    // so the default collapse never happens and the only
                                                    // group stays open.
                                                    if (mCategoriesContentListAdapter.getGroupCount() == 1) {
                                                        ExpandableListView generalSongsList = (ExpandableListView) findViewById(R.id.categoriesListView);
                                                        generalSongsList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                                                            @Override
                                                            public boolean onGroupClick(ExpandableListView parent,
                                                                                        View v, int groupPosition, long id) {
                                                                return true;
                                                            }
                                                        });
                                                    }
                                                } catch (Exception e) {
                                                }
                                            }
                                        });
                                    }
                                }
                            });

                        // The flag passed is true only for the drawer style named here and false
                        // for every other style.
                        if (applicationConfiguration.getSectionTabBarStyle().equals("DFM-Drawer-A")) {
                            getBaseAppActivityHelper().updateNotificationCountsInTab(applicationConfiguration, true);
                        } else {
                            getBaseAppActivityHelper().updateNotificationCountsInTab(applicationConfiguration, false);
                        }
                        // Called right after the request is issued, not from its callback, so the
                        // loading state ends before the new content arrives.
                        finishLoading();
                    }catch (Exception e){
                        Log.e(TAG, "reload error", e);
                    }


                }
            });
        }
        // The adapter is resumed against the list a second time, after the reload request has been
        // made.
        if (mCategoriesContentListAdapter != null) {
            ExpandableListView generalSongsList = (ExpandableListView) findViewById(R.id.categoriesListView);
            mCategoriesContentListAdapter.resume(generalSongsList);
        }
    }

	@Override
    protected void onPause() {
        // Each pause counts as one content visit toward the rating prompt checked in onCreate.
        AppSharedPreferences.Macroview.incrementContentVisitCount();
        super.onPause();
        // Release the resources used by the adapter
        if (mCategoriesContentListAdapter != null)
            mCategoriesContentListAdapter.clean();
    }

	@Override
	public void onDestroy() {
		if(mCategoriesContentListAdapter!=null)
			mCategoriesContentListAdapter = null;
		super.onDestroy();
		// Unbinds drawables under the root layout after super.onDestroy so their bitmaps can be
		// released.
		unbindDrawables(findViewById(R.id.relLayout1));
        // Only a request to the runtime to collect the released views and bitmaps.
        System.gc();
	}

    @Override
    public void initUI(ApplicationConfiguration applicationConfiguration) throws Exception {
		// Base and tab UI come first, then the container colour, then the list styling.
		initBaseUI(applicationConfiguration);
		initTabsUI(applicationConfiguration);
		LinearLayout categoriesContainer = (LinearLayout) findViewById(R.id.categoriesContainer);
		// The opacity is unboxed below, so the configuration must supply a value or this throws.
		Double backgroundOpacity = applicationConfiguration
				.getBackgroundOpacity();
		categoriesContainer.setBackgroundColor(Utils.getColorValue(
				applicationConfiguration.getBackgroundColor(),
				backgroundOpacity.doubleValue()));
		initCategoriesListUI(applicationConfiguration);
	}

	private void init(final ApplicationConfiguration applicationConfiguration) throws Exception {
		// A search intent shows results in a plain adapter with no category configuration and
		// hides the category buttons container.
		boolean isSearch = Intent.ACTION_SEARCH.equals(getIntent().getAction());
		if (isSearch) {
			String query = getIntent().getStringExtra(SearchManager.QUERY);
			LinearLayout categoriesContainer = (LinearLayout) findViewById(
					R.id.categoriesContainer);
			categoriesContainer.setVisibility(View.GONE);
			ExpandableListView generalSongsList = (ExpandableListView) findViewById(
					R.id.categoriesListView);
			mCategoriesContentListAdapter = new CategoriesContentListAdapter(this,
                    applicationConfiguration, null);
			// The adapter is resumed against the list before it is attached, in the same order
			// initCategories uses.
			mCategoriesContentListAdapter.setSearch(true);
			mCategoriesContentListAdapter.resume(generalSongsList);

			generalSongsList.setAdapter(mCategoriesContentListAdapter);
			// Search results fill the adapter asynchronously, like category content.
			initSearchContent(applicationConfiguration, query);
		} else {
			String tabKey = getIntent().getStringExtra(TAB_PARAM);

			TabConfiguration tabConfiguration = null;
			if (tabKey != null) {
				// Linear search by tab key; if no tab matches, tabConfiguration stays null and is
				// passed on as null.
				for (TabConfiguration tab : applicationConfiguration.getTabs()) {
					if (tab.getKey().equals(tabKey)) {
						tabConfiguration = tab;
						break;
					}
				}
			} else {
				// tabKey was not set in intent.
				String categoryKey = getIntent()
						.getStringExtra(CATEGORY_PARAM);
				String gridCategoryKey = getIntent().getStringExtra(
						GRID_PARAM);
				String horListCategoryKey = getIntent().getStringExtra(
						HORIZONTAL_LIST_PARAM);
				// Same priority as initCategories: the category key first, then the grid key, then
				// the horizontal key.
				String searchedCategoryKey = categoryKey != null ? categoryKey
						: (gridCategoryKey != null ? gridCategoryKey
								: horListCategoryKey);
                // Defaults to the first tab, which is kept when no key is given or no tab owns it;
                // getTabs must not be empty.
                tabConfiguration = applicationConfiguration.getTabs().get(0);
				if (searchedCategoryKey != null) {
					// search tab by category key
					int dashIndex = searchedCategoryKey.indexOf("-");
					searchedCategoryKey = dashIndex > 0 ? searchedCategoryKey
							.substring(0, dashIndex) : searchedCategoryKey;
					// The labelled break leaves both loops at the first tab owning a matching
					// category.
					found: for (TabConfiguration tab : applicationConfiguration
							.getTabs()) {
						for (CategoryConfiguration category : tab
								.getCategories()) {
							if (searchedCategoryKey.equals(category.getKey())) {
								tabConfiguration = tab;
								break found;
							}
						}
					}
				}
            }
            // initCategories may start another activity and finish this one; setCurrentTab still
            // runs afterwards in that case.
            initCategories(applicationConfiguration, tabConfiguration);
            // Save the current tab to the base activity helper
            getBaseAppActivityHelper().setCurrentTab(applicationConfiguration, tabConfiguration);
        }
        // Runs on both the search and the category path.
        updateNetworkMode(applicationConfiguration);
	}

    /**
     * Refreshes the function buttons from the configuration; the search path calls it again when a
     * search returns no list.
     */
    private void updateNetworkMode(final ApplicationConfiguration applicationConfiguration) {
        getBaseAppActivityHelper().updateFunctionButtons(applicationConfiguration);
    }

    private void initCategories(ApplicationConfiguration applicationConfiguration,
			TabConfiguration categoriesTabConfiguration) throws Exception {
		String categoryKey = getIntent().getStringExtra(CATEGORY_PARAM);
		// different search params for group view and other
		String gridCategoryKey = getIntent().getStringExtra(
				GRID_PARAM);
		String horListCategoryKey = getIntent().getStringExtra(
				HORIZONTAL_LIST_PARAM);

		// With no key in the intent, the tab's first category type decides the layout: ListGrid or
		// List:Grid gives the grid, ListMetro or List:Metro the horizontal list, ListMultiView
		// hands off to HTMLViewActivity and finishes this activity, any other type the plain list.
		if (categoryKey == null && gridCategoryKey == null
				&& horListCategoryKey == null) {
			CategoryConfiguration category = categoriesTabConfiguration
					.getCategories().get(0);
			if ("ListGrid".equals(category.getType()) || "List:Grid".equals(category.getType())) {
				gridCategoryKey = category.getKey();
			} else if ("ListMultiView".equals(category.getType())) {
				Log.i(TAG, "getShowMultiViewIntent two");
				startActivity(getShowMultiViewIntent("",
						category.getKey()));
				finish();
				return;
			} else if ("ListMetro".equals(category.getType()) || "List:Metro".equals(category.getType())) {
				horListCategoryKey = category.getKey();
			} else {
				categoryKey = category.getKey();
			}
		}
		// When the intent holds several keys, the category key wins, then the grid key, then the
		// horizontal key; the same priority picks the adapter below.
		if (categoryKey != null) {
			initCategoryButtons(categoriesTabConfiguration, categoryKey);
		} else if (gridCategoryKey != null) {
			initCategoryButtons(categoriesTabConfiguration, gridCategoryKey);
		} else if (horListCategoryKey != null) {
			initCategoryButtons(categoriesTabConfiguration, horListCategoryKey);
		}
		// Taken after initCategoryButtons has run and handed to whichever adapter is built.
		CategoryConfiguration currentCategoryConfiguration = getBaseAppActivityHelper()
				.getCurrentCategoryConfiguration();
		ExpandableListView generalSongsList = (ExpandableListView) findViewById(
				R.id.categoriesListView);
		if (categoryKey != null) {
			mCategoriesContentListAdapter = new CategoriesContentListAdapter(this,
					applicationConfiguration, currentCategoryConfiguration);
			mCategoriesContentListAdapter.resume(generalSongsList);
		} else if (gridCategoryKey != null) {
			// Grid and horizontal adapters also get this activity as their header click listener,
			// and list dividers are hidden for them.
			mCategoriesContentListAdapter = new CategoriesContentListGridAdapter(
					this, this,
					applicationConfiguration, currentCategoryConfiguration);
			mCategoriesContentListAdapter.resume(generalSongsList);
			generalSongsList.setDividerHeight(0);
		} else if (horListCategoryKey != null) {
			mCategoriesContentListAdapter = new CategoriesContentHorizontalListAdapter(
					this, this,
					applicationConfiguration, currentCategoryConfiguration);
			mCategoriesContentListAdapter.resume(generalSongsList);
			generalSongsList.setDividerHeight(0);
		}
		generalSongsList.setAdapter(mCategoriesContentListAdapter);
		// The content is loaded for the same key that chose the adapter.
		initCategoryContent(applicationConfiguration,
				categoryKey != null ? categoryKey
						: (gridCategoryKey != null ? gridCategoryKey
								: horListCategoryKey));
	}

	/**
	 * Builds an intent that opens HTMLViewActivity for the given category key in a new task.
	 */
	public Intent getShowMultiViewIntent(String tabKey, String categoryKey) {
		Intent intent;
        intent = new Intent(this, HTMLViewActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(ListViewActivity.CATEGORY_PARAM,
				categoryKey);
		return intent;
	}

	private void initCategoryContent(final ApplicationConfiguration applicationConfiguration,
			String categoryKey) throws Exception {
		// Cleared by finishLoading in the callback, which runs only while the adapter still
		// exists.
		startLoading();
        // A push key replaces the requested category and is consumed here, so onResume finds
        // nothing to apply afterwards.
        String categoryKeyPush= getIntent().getStringExtra(CATEGORY_PARAM_FROM_PUSH);
        if (categoryKeyPush!=null && !categoryKeyPush.equals("")){
            categoryKey = categoryKeyPush;
            getIntent().removeExtra(CATEGORY_PARAM_FROM_PUSH);
        }
        // Final copy for the callback, since categoryKey may be reassigned above.
        final String catgKey = categoryKey;
		// The callback posts its work with runOnUiThread, so it may be delivered on any thread.
		BaseAppHelper.getResourceManager().getCategoryContentList(applicationConfiguration,
				getSessionId(false), categoryKey, false, null,
				new XmlResourceLoadedCallback<CategoryContentList>() {
					@Override
					public void xmlResourceLoaded(final CategoryContentList i_categoryContentList) {
						Utils.disableThreadPolicy();
						runOnUiThread(new Runnable() {
							public void run() {
								// Skipped once onDestroy has dropped the adapter.
								if (mCategoriesContentListAdapter != null) {
									mCategoriesContentListAdapter
											.setCategoryContentList(i_categoryContentList);
									CategoryConfiguration categoryConfiguration = getBaseAppActivityHelper()
											.getCurrentCategoryConfiguration();
									// Expands every group unless the category asks to start
									// collapsed and more than one group exists.
									if (categoryConfiguration == null
											|| categoryConfiguration
											.isDisplayCollapse() == false
											|| mCategoriesContentListAdapter
											.getGroupCount() == 1) {
										ExpandableListView generalSongsList = (ExpandableListView) findViewById(
												R.id.categoriesListView);
										for (int i = 0; i < mCategoriesContentListAdapter
												.getGroupCount(); i++) {
											generalSongsList.expandGroup(i);
										}
									}
									// A single group cannot be collapsed: its header clicks are
									// consumed.
									if (mCategoriesContentListAdapter
											.getGroupCount() == 1) {
										ExpandableListView generalSongsList = (ExpandableListView) findViewById(
												R.id.categoriesListView);
										generalSongsList
												.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
													@Override
													public boolean onGroupClick(
															ExpandableListView parent,
															View v,
															int groupPosition,
															long id) {
														return true;
													}
												});
									}

									// Looks for the loaded key among every tab's categories: on a
									// match it stores the tab title and the current category's
									// title, and if the current category is a notification group
									// it rebuilds the tabs UI, makes that tab current and stops
									// searching.
									outerloop: for (TabConfiguration tab : applicationConfiguration
											.getTabs()) {
										for (CategoryConfiguration category : tab
												.getCategories()) {
											if (category.getKey().equals(catgKey) && categoryConfiguration != null) {
												tabName  = tab.getTitle();
												groupName = categoryConfiguration.getTitle();
											}
											if (category.getKey().equals(catgKey) && categoryConfiguration != null) {
												if (categoryConfiguration
														.isNotificationGroup()) {
													try {
														initTabsUI(applicationConfiguration);
														getBaseAppActivityHelper().setCurrentTab(
																applicationConfiguration,
                                                                tab
														);
                                                    } catch (Exception ex) {
                                                        Log.e(TAG, "initCategoryContent - update tabs", ex);
                                                    }
													break outerloop;
												}
											}
										}
									}
									finishLoading();
									// Remembered only after a successful delivery, so onResume
									// reloads this key.
									ListViewActivity.this.categoryKey = catgKey;
									getBaseAppActivityHelper().setCurrentCategoryKey(ListViewActivity.this.categoryKey);
									ExpandableListView generalSongsList = (ExpandableListView) findViewById(
											R.id.categoriesListView);
									// Uses the list's current size for the background image.
									initListBackground(i_categoryContentList,
											generalSongsList);
									// With PARAM_IS_CONTENT the category key itself is opened as a
									// content id.
									boolean isContent = getIntent().getBooleanExtra(PARAM_IS_CONTENT, false);
									boolean isMapList = getIntent().getBooleanExtra(PARAM_IS_MAPLIST, false);
									if (isContent) {
										showContent(catgKey, isMapList);
									}
								}
							}
						});
					}
				});
	}

	private void initSearchContent(final ApplicationConfiguration applicationConfiguration,
			String query) throws Exception {
		((TextView) findViewById(R.id.empty)).setText("");
		startLoading();
		BaseAppHelper.getResourceManager().search(
				getSessionId(false), query,
				new XmlResourceLoadedCallback<CategoryContentList>() {
					@Override
					public void xmlResourceLoaded(final CategoryContentList i_categoryContentList) {
						Utils.disableThreadPolicy();
						runOnUiThread(new Runnable() {
							public void run() {
								// A null result skips the adapter and refreshes the function
								// buttons instead.
								if (i_categoryContentList != null) {
									ExpandableListView elv = (ExpandableListView) findViewById(
											R.id.categoriesListView);
									if (mCategoriesContentListAdapter != null) {
										mCategoriesContentListAdapter
												.setCategoryContentList(i_categoryContentList);
										// Search results are always fully expanded, regardless of
										// any collapse setting.
										for (int i = 0; i < mCategoriesContentListAdapter
												.getGroupCount(); i++) {
											elv.expandGroup(i);
										}
									}
									initListBackground(i_categoryContentList, elv);
								} else {
									updateNetworkMode(applicationConfiguration);
								}
								// The no-results text is set in both cases; as the list's empty
								// view it is visible only when the list has no rows.
								try {
									((TextView) findViewById(R.id.empty))
											.setText(R.string.no_results);
								} catch (Exception ex) {
								}
								finishLoading();
							}
						});
					}
				});
	}

	private void initCategoriesListUI(
			ApplicationConfiguration applicationConfiguration) {
		ExpandableListView listView = (ExpandableListView) findViewById(
				R.id.categoriesListView);
		// Removes the default expand indicator from group headers.
		listView.setGroupIndicator(null);

		int tableCellBackgroundColor = Utils
				.getColorValue(applicationConfiguration.getTableCellColor());
		// A transparent cache colour hint keeps the container background visible while the list
		// scrolls.
		listView.setCacheColorHint(Color.TRANSPARENT);
		findViewById(R.id.dataContainer).setBackgroundColor(
				tableCellBackgroundColor);

		TextView emptyView = (TextView) findViewById(R.id.empty);
		emptyView.setTextColor(Utils
				.getColorValue(applicationConfiguration
				.getTableTextPrimaryColor()));
		Typeface font = Utils.getTypeface(this,
				applicationConfiguration.getTableCellPrimaryFontName());
		if (font != null) {
			emptyView.setTypeface(font);
		}
		// A size of 0 keeps the empty view's layout size.
		if (applicationConfiguration
				.getTableCellPrimaryFontPoints() != 0) {
			emptyView.setTextSize(
					(float)applicationConfiguration
					.getTableCellPrimaryFontPoints());
		}
		// The list shows this view whenever the adapter has no rows.
		listView.setEmptyView(emptyView);

		boolean isSearch = Intent.ACTION_SEARCH.equals(this.getIntent()
				.getAction());
		// Outside search the empty view stays blank; initSearchContent sets its text once results
		// arrive.
		if (!isSearch)
			emptyView.setText("");

		// Generate default android style selector
		Drawable selector = new PaintDrawable(getResources().getColor(R.color.selector_color));
		listView.setSelector(selector);
		// Child taps reach onChildClick, which forwards them to contentHeaderClick.
		listView.setOnChildClickListener(this);
	}

    @Override
    public void onContentHeaderClick(ContentHeader ch) {
        // Grid adapter taps take the same path as list taps.
        contentHeaderClick(ch);
    }

	public void contentHeaderClick(final ContentHeader cch) {
        // Only in notification lists: the first tap marks the header viewed, saves the whole list
        // under the remembered categoryKey and refreshes widgets, so the mark persists across
        // reloads.
        if (!cch.isViewed() && mCategoriesContentListAdapter != null
                && mCategoriesContentListAdapter.getCategoryContentList().isNotification()) {
            // Save the viewed mark of the notification
            cch.setViewed(true);
            BaseAppHelper.getResourceManager().saveCategoryContentList(categoryKey,
                    mCategoriesContentListAdapter.getCategoryContentList());
            NotificationService.updateWidgets(getApplicationContext());
        }

        boolean shouldTrackRead = false; // set to true if the content item should be requested after the action
        String contentDataType = cch.getContentDataType();
        // A switch on a null String throws NullPointerException, so every header needs a content
        // data type.
        switch(contentDataType) {
            case "List":
                // The header's id is opened as a category in the tab from the current intent.
                showList(getIntent().getStringExtra(ListViewActivity.TAB_PARAM), cch.getCid());
                break;
            case "ListMetro":
            case "List:Metro":
                showHorizontalList(getIntent().getStringExtra(ListViewActivity.TAB_PARAM), cch.getCid());
                break;
            case "GroupList":
                try {
                    // Fetches the content item whose detail holds a category key, finds that
                    // category's type and tab among all tabs, and opens the matching layout; a key
                    // found in no tab opens the plain list in the intent's tab.
                    BaseAppHelper.getResourceManager().getContentItem(getSessionId(false), cch.getCid(),
                            new XmlResourceLoadedCallback<ContentItem>() {
                                private String oldKey;

                                @Override
                                public void xmlResourceLoaded(ContentItem i_contentItem) {
                                    if (i_contentItem == null) {
                                        return;
                                    }
                                    String groupCategoryKey = i_contentItem.getContentDetail();
                                    // ignore a repeated callback for the same category
                                    if (oldKey == null) {
                                        // The first key is remembered and opened; a later delivery
                                        // with the same key returns early, while a different key
                                        // is opened again.
                                        oldKey = groupCategoryKey;
                                    } else if (oldKey.equals(groupCategoryKey)) {
                                        return;
                                    }
                                    String tabKey = getIntent().getStringExtra(ListViewActivity.TAB_PARAM);
                                    String categoryType = null;
                                    found: for (TabConfiguration tab : getApplicationConfiguration().getTabs()) {
                                        for (CategoryConfiguration category : tab.getCategories()) {
                                            if (groupCategoryKey.equals(category.getKey())) {
                                                categoryType = category.getType();
                                                tabKey = tab.getKey();
                                                break found;
                                            }
                                        }
                                    }
                                    // A key found in no tab gives an empty type, which falls to
                                    // the default plain list.
                                    switch (categoryType == null ? "" : categoryType) {
                                        case "ListGrid":
                                        case "List:Grid":
                                            showGrid(tabKey, groupCategoryKey);
                                            break;
                                        case "ListMetro":
                                        case "List:Metro":
                                            showHorizontalList(tabKey, groupCategoryKey);
                                            break;
                                        default:
                                            showList(tabKey, groupCategoryKey);
                                            break;
                                    }
                                }
                            });
                } catch (Exception e) {
                    Log.e(TAG, "Category Tabs Data Error: ", e);
                }
                break;
            case "HTML":
                // HTML opens the entry without active location; HTMLPushTags also passes false and
                // HTMLActiveLocation passes true.
                showEntry(false, cch.getCid());
                break;
            case "HTMLPushTags":
            case "HTMLActiveLocation":
                showEntry("HTMLActiveLocation".equals(contentDataType), cch.getCid());
                break;
            case "Phone":
                // Brackets, spaces and dashes are stripped before checking, so (01) 23-45 becomes
                // 012345.
                final char titleChars[] = cch.getTitle().replaceAll("[() -]", "").toCharArray();

                boolean isTitleDialable = true;
                for (final char c :  titleChars) {
                    if (!PhoneNumberUtils.isDialable(c)) {
                        isTitleDialable = false;
                        break;
                    }
                }
                // The external reference is used when it is non-empty and every character left
                // after also dropping tel: is dialable; otherwise the title is dialled if
                // dialable, else the summary.
                boolean isReferenceDialable = false;
                if(cch.getExternalReference() != null && !cch.getExternalReference().equals("")){
                    final char referenceChars[] = cch.getExternalReference().replaceAll("[() -]", "").replaceAll("tel:", "").toCharArray();
                    isReferenceDialable = true;
                    for (final char c :  referenceChars) {
                        if (!PhoneNumberUtils.isDialable(c)) {
                            isReferenceDialable = false;
                            break;
                        }
                    }
                }
                if(isReferenceDialable){
                    // The unstripped reference is passed; callByPhone collapses a doubled tel:
                    // prefix.
                    callByPhone(cch.getExternalReference());
                }else{
                    callByPhone(isTitleDialable ? cch.getTitle() : cch.getSummary());
                }
                shouldTrackRead = true;
                break;
            case "QR":
                scanQRCode(cch);
                shouldTrackRead = true;
                break;
            case "SMS":
                // The title is tried as the recipient first, with the summary as the body.
                sendSMS(cch.getTitle(), cch.getSummary());
                shouldTrackRead = true;
                break;
            case "Email":
                // The item is fetched on a new thread; the mail is built from the header's summary
                // and title and the item's detail as HTML.
                new Thread() {
                    public void run() {
                        try {
                            BaseAppHelper.getResourceManager().getContentItem(getSessionId(false),
                                    cch.getCid(), new XmlResourceLoadedCallback<ContentItem>() {
                                        // the cached copy and then the fresh one may both come: one mail a tap
                                        private boolean mailed;

                                        @Override
                                        public void xmlResourceLoaded(final ContentItem i_contentItem) {
                                            if (i_contentItem == null)
                                                return;
                                            if (mailed)
                                                return;
                                            mailed = true;
                                            Utils.sendEmail(
                                                    ListViewActivity.this,
                                                    cch.getSummary(),
                                                    cch.getTitle(),
                                                    i_contentItem.getContentDetail(),
                                                    Utils.EMAIL_CONTENT_TYPE_HTML);
                                        }
                                    });
                        } catch (Exception e) {
                            Log.e(TAG, "init data", e);
                        }
                    }
                }.start();
                shouldTrackRead = true;
                break;
            case "GeoPosition":
                // Map screens receive the intent's tab key and the header id.
                showOnTheMap(getIntent().getStringExtra(
                        ListViewActivity.TAB_PARAM), cch.getCid());
                shouldTrackRead = true;
                break;
            case "GeoList":
                showListOnTheMap(getIntent().getStringExtra(
                        ListViewActivity.TAB_PARAM), cch.getCid());
                shouldTrackRead = true;
                break;
            case "Audio":
                // Audio and video pass a type that selects the will-play message in download;
                // documents pass null.
                download(cch.getCid(), "audio");
                break;
            case "Video":
                download(cch.getCid(), "video");
                break;
            case "Document":
                download(cch.getCid(), null);
                break;
            // These types do nothing on tap and are not tracked.
            case "Static":
            case "StaticDisplay":
            case "TwitterFeed":
                break;
            case "LoyaltyLink":
                // Opens the header's external reference rather than its content id.
                showLoyaltyLink(cch.getExternalReference());
                break;
            case "VirtualPostcards":
                showPostcard(cch.getCid());
               break;
            case "Redirect":
                // Redirect also opens the external reference rather than a content id.
                showEntry(cch.getExternalReference(), true);
                break;
            case "GameEmeraldFalls":
            case "GameTotalBlast":
            case "GameWildHuskies":
            case "GameAllThatJazz":
                // The four named game types all open the same game screen.
                openUnityGame();
                break;
            case "Play4Fun":
                openPlay4Fun();
                break;
            case "GameVideoPoker":
            case "GameIAPVideoPoker":
                openVideoPoker();
                break;
            case "GameBlackJack":
            case "GameIAPBlackJack":
                openBlackJack();
                break;
            case "GameRoulette":
            case "GameIAPRoulette":
                openRoulette();
                break;
            default:
                // Unknown types do nothing on tap but still request the item for tracking.
                shouldTrackRead = true;
                break;
        }

        if (shouldTrackRead) {
            // The request runs on its own thread and its callback ignores the result; only the
            // request itself matters.
            new Thread() {
                 public void run() {
                    try {
                        BaseAppHelper.getResourceManager().getContentItem(getSessionId(false), cch.getCid(),
                                new XmlResourceLoadedCallback<ContentItem>() {
                                    @Override
                                    public void xmlResourceLoaded(ContentItem i_contentItem) {
                                    }
                                });
                    } catch (Exception e) {
                        Log.e(TAG, "init data", e);
                    }
                }
            }.start();
        }
	}

    @Override
    public void onHorizontalContentHeaderClick(ContentHeader ch) {
        contentHeaderClick(ch);
    }

    public void sendSMS(String subject, String message) {
        // Uses subject as the recipient with message as body when subject is a well-formed SMS
        // address; otherwise message, if well-formed, becomes the recipient with no body; if
        // neither is, nothing is sent.
        if(PhoneNumberUtils.isWellFormedSmsAddress(subject)){
            Utils.sendSMS(this, subject, message);
        }else{
            if(PhoneNumberUtils.isWellFormedSmsAddress(message)) {
                Utils.sendSMS(this, message, null);
            }
        }
    }

    private static final int SCAN_QR_CODE_REQUEST = 1;
    /**
     * Set by scanQRCode when camera permission is missing, and read by onRequestPermissionsResult
     * to check the answer.
     */
    private PermissionManager permissionManager;
    private void scanQRCode(ContentHeader tmp){
        // Without camera permission it is asked for, and onRequestPermissionsResult starts the
        // scanner once it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Asks for the camera permission and nothing else.
            permissionManager = new PermissionManager() {
                @Override
                public String[] getRequiredPermissions() {
                    return new String[] { Manifest.permission.CAMERA };
                }
            };
            permissionManager.checkAndRequestPermissions(this);
            return;
        }
        // Opens the scanner directly when the camera permission is already granted.
        Intent i = new Intent(this, CaptureActivity.class);
        startActivity(i);
    }

    private void download(final String cid, final String contentType) {
        // Fetches the item for its URL, then on the UI thread opens an already downloaded copy, or
        // shows a toast and starts the download; a copy with a newer version available is removed
        // first so it is fetched again.
        try {
            BaseAppHelper.getResourceManager().getContentItem(
                    getSessionId(false), cid,
                    new XmlResourceLoadedCallback<ContentItem>() {
                        private boolean handled; // a cached copy and then the fresh one may both arrive

                        @Override
                        public void xmlResourceLoaded(final ContentItem document) {
                            // A null item logs an error; a repeated delivery after the first also
                            // falls to the else branch and only logs.
                            if (document != null && !handled) {
                                handled = true;
                                Utils.disableThreadPolicy();
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        String url = document
                                                .getContentDetail();
                                        DownloadManager dm = DownloadManager
                                                .getInstance(ListViewActivity.this);
                                        DownloadedFile file = dm
                                                .getDownloadedFile(url);
                                        // A stale copy is deleted and treated as absent, so the
                                        // branch below downloads it again.
                                        if (file != null
                                                && dm.isUpdatedVersionExists(file)) {
                                            // Delete and download
                                            // updated file again.
                                            dm.removeFile(file);
                                            file = null;
                                        }
                                        if (file != null) {
                                            Utils.viewDownloadedFile(
                                                    ListViewActivity.this, file);
                                        } else {
                                            Toast.makeText(
                                                    ListViewActivity.this,
                                                    contentType == null ? R.string.fileWillOpenAutomatically
                                                            : R.string.willPlayAutomatically,
                                                    Toast.LENGTH_LONG)
                                                    .show();
                                            dm.downloadAndSave(url, cid,
                                                    contentType);
                                            // Redraws the list once the download has been started.
                                            mCategoriesContentListAdapter
                                                    .notifyDataSetChanged();
                                        }
                                    }
                                });
                            } else {
                                Log.e(TAG, "Unable to load content item: " + cid);
                            }
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "init data", e);
        }
    }

	private void callByPhone(String phone) {
		// Adds tel: and collapses a doubled prefix, so 123 and tel:123 both give tel:123.
		String url = ("tel:" + phone).replaceAll("tel:tel:", "tel:");
		// ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
		intent.putExtra(FROM_PHONE_CALL, true);
		startActivity(intent);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The call-phone code dials only if the first result and a fresh permission check both
        // grant; any other code is treated as the camera request from scanQRCode.
        switch (requestCode) {
            case MY_PERMISSION_CALL_PHONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.CALL_PHONE)
                            == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(Intent.ACTION_DIAL,
                                Uri.parse(permissions[1]));
                        startActivity(intent);
                    }
                } else {
                    Log.e(TAG, "PERMISSION - DAIL_PHONE DENIED");
                }
                break;
            default:
                // the camera, asked for by scanQRCode
                if (permissionManager != null) {
                    permissionManager.checkResult(requestCode, permissions, grantResults, false);
                    // The scanner starts only when the first status entry lists the camera as
                    // allowed.
                    if (permissionManager.getStatus().get(0).allowed.contains(Manifest.permission.CAMERA)) {
                        startActivity(new Intent(this, CaptureActivity.class));
                    }
                }
        }
    }

    private void initListBackground(CategoryContentList i_categoryContentList,
									final ExpandableListView i_elv) {
		// Runs only when the list has a background image source; width and height are read now, so
		// a list not yet laid out passes 0.
		if (i_categoryContentList != null) {
			if (!Utils.isEmpty(i_categoryContentList
							.getBackgroundImageSrc())) {

				int width = i_elv.getWidth();
				int height = i_elv.getHeight();
				Utils.Action action = new Utils.Action() {
					public void fastAction(Drawable bg) {
						Bitmap drawableToBitmap = ((BitmapDrawable) bg)
								.getBitmap();
                        Bitmap bittemp;
                        try {
                            // Keeps the top 400 pixels at full width; createBitmap throws when the
                            // image is shorter, and the catch then uses the whole image.
                            bittemp = Bitmap.createBitmap(drawableToBitmap, 0, 0, drawableToBitmap.getWidth(), 400);
                        }catch (Exception ex){
                            bittemp = Bitmap.createBitmap(drawableToBitmap, 0, 0, drawableToBitmap.getWidth(), drawableToBitmap.getHeight());
                        }
						BitmapDrawable bmp = new BitmapDrawable(bittemp);
						i_elv.setBackgroundDrawable(bmp);
					}

					// Posts fastAction to the UI thread, where the list's background may be
					// changed.
					public void action(Drawable image) {
						Utils.disableThreadPolicy();
						final Drawable bg = image;
						runOnUiThread(new Runnable() {
							public void run() {
								fastAction(bg);
							}
						});
					}
				};
				Utils.setDrawable(i_categoryContentList
						.getBackgroundImageSrc(), width, height, action);
			}
		}
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds up to four briefcase entries, each only if configured; returns true so the menu is
		// shown.
		ApplicationConfiguration applicationConfiguration = getApplicationConfiguration();

        addBriefcaseMenuItem(applicationConfiguration, menu, "Bookmarks", R.drawable.ic_menu_bookmarks, false);
		addBriefcaseMenuItem(applicationConfiguration, menu, "Notes", R.drawable.ic_menu_notes, false);
		addBriefcaseMenuItem(applicationConfiguration, menu, "Documents", R.drawable.ic_menu_documents, false);
		addBriefcaseMenuItem(applicationConfiguration, menu, "Passkeys", R.drawable.ic_menu_passkeys, false);
        return true;
	}

	/**
	 * Keys missing from the briefcase map add nothing. A key containing bookmark gets a fixed
	 * title, others the configured one. Each item opens ToolsActivity, or ImageThumbnailsActivity
	 * when isMultiview, with the key as toolsActionParam.
	 */
	private void addBriefcaseMenuItem(ApplicationConfiguration applicationConfiguration, Menu menu, String key, int icon, boolean isMultiview) {
		BriefcaseItem briefcaseItem = applicationConfiguration.getBriefcaseItems().get(key);
		if (briefcaseItem != null){
			MenuItem profileMenuItem;
            if (key.toLowerCase().contains("bookmark")) {
                profileMenuItem = menu.add("Bookmarks");
            } else {
                profileMenuItem = menu.add(briefcaseItem.getTitle());
            }
			profileMenuItem.setIcon(icon);
			Intent profileIntent = isMultiview ? new Intent(this, ImageThumbnailsActivity.class)
			: new Intent(this, ToolsActivity.class);
			profileIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			profileIntent.putExtra("toolsActionParam", key);
			profileMenuItem.setIntent(profileIntent);
		}
	}

	/**
	 * Downloads and decodes an image synchronously, blocking the caller until done; the stream and
	 * connection are closed in finally blocks, and any IOException returns null.
	 */
	public static Bitmap getBitmapFromURL(String src) {
		try {
			Log.e("src", src);
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			try {
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				try {
					// decodeStream returns null for data it cannot decode, so callers must handle
					// null either way.
					Bitmap myBitmap = BitmapFactory.decodeStream(input);
					Log.e("Bitmap", "returned");
					return myBitmap;
				} finally {
					input.close();
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("Exception", e.getMessage());
			return null;
		}
	}

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Maps the clicked position to its header through the adapter and returns true to mark the
        // click handled.
        onContentHeaderClick(mCategoriesContentListAdapter.getChild(groupPosition, childPosition));
        return true;
    }

    public void showContent(String cid, boolean isMapList) {
        try {
            // With isMapList the id goes to the map list; otherwise the item is fetched and its
            // header replayed through contentHeaderClick, so it opens as if tapped, and failures
            // such as a null item are logged at debug level.
            if (isMapList) {
                showListOnTheMap(getIntent().getStringExtra(
                        ListViewActivity.TAB_PARAM), cid);
            } else {
                BaseAppHelper.getResourceManager().getContentItem(getSessionId(false), cid, new XmlResourceLoadedCallback<ContentItem>() {
                    @Override
                    public void xmlResourceLoaded(ContentItem contentItem) {
                        try {
                            contentHeaderClick(contentItem.getContentHeader());
                        } catch (Exception ex) {
                            Log.d(TAG, ex.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "init data", e);
        }
    }
}
