/*
 * Helper bound to one activity that loads the app configuration through BaseAppHelper and relays
 * it to the UI thread, builds the header, category and tab bars with their themed drawables, and
 * turns taps and action URLs into activity launches or tablet fragment swaps. Clicks on category,
 * tab and action views all arrive in onClick, which routes them to the show methods, to a restart
 * handoff, or to doAction. A tab switch from a screen not launched with the start extra is stored
 * in static restart fields and replayed by onResume of a screen that has that extra. onResume and
 * onPause also start and stop a one-minute badge refresh timer and the notification service
 * binding. Several paths cast the activity to MVLBaseAppActivity or TabletFragmentTabsPager, so
 * those paths expect that type.
 */
package com.talreria.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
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

import com.talreria.core.BaseAppHelper.ApplicationConfigurationCallbackHandler;
import com.talreria.core.BaseAppHelper.ApplicationConfigurationErrorHandler;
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

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class BaseAppActivityFragmentHelper implements View.OnClickListener {

	static boolean haltTwitter;
	/**
	 * Pending navigation target written by a tab click on a screen without the start extra. These
	 * fields are static, so they outlive that activity finishing and are read by onResume in
	 * whichever helper instance runs next; they are cleared only after the replay launches.
	 */
	private static String restartKey;
	private static String restartTab;
	private static String restartType;
	/**
	 * Activity this helper acts on; getShowListIntent and the phone map path cast it to
	 * MVLBaseAppActivity, and the tablet map path to TabletFragmentTabsPager.
	 */
	public Activity mActivity;
	/**
	 * Intent extra key that asks the pager to open the briefcase, set by the Briefcase action.
	 */
	static String OPEN_BRIEFCASE = "openBriefcase";

	/**
	 * Single translucent progress overlay; while this is non-null, startLoading creates no second
	 * one.
	 */
	private Dialog progressDialog;
	/**
	 * Badge refresh timer, created in onResume only when null and cancelled and nulled in onPause,
	 * so at most one runs per helper.
	 */
	private Timer updateTabsUITimer;
	/**
	 * Checked category button from initCategoryButtons; its tag is the CategoryConfiguration
	 * returned by getCurrentCategoryConfiguration.
	 */
	private ToggleButton currentCategoryButton;
	/**
	 * Tab button found by setCurrentTab; the delayed scroll task reads its position when it runs.
	 */
	private TextView currentTabButton;

	/**
	 * Cached passkey label text, refreshed whenever any configuration callback set up by this
	 * helper fires.
	 */
	private String passkeyLabel;

	private BaseAppHelper baseAppHelper;
	/**
	 * Kept so onPause can unbind the service bound in onResume.
	 */
	private ServiceConnection notificationServiceConnection;

	private static final String TAG = "BaseAppActvtyFrgmntHlpr";

	static String UTF_8_ENCODING = "UTF-8";


	public BaseAppActivityFragmentHelper(Activity activity) {
		this.mActivity = activity;
		// The shared BaseAppHelper is obtained with the application context rather than the
		// activity.
		baseAppHelper = BaseAppHelper.getInstance(activity.getApplicationContext());
	}

	public ApplicationConfiguration getApplicationConfiguration(final ApplicationConfigurationCallbackHandler handler) {
		// Shortcut with no forced refresh.
		return getApplicationConfiguration(handler, false);
	}

	private String getPasskeyLabel() {
		// Returns the cached label when present; otherwise asks for the configuration and caches
		// its label when the call returns one at once. On a null result the literal fallback is
		// returned and nothing is cached, so the next call asks again. The empty handler exists
		// only because the call needs one; the wrapper still refreshes the cache when the result
		// arrives.
		if (passkeyLabel == null) {
			ApplicationConfiguration configuration = getApplicationConfiguration(new ApplicationConfigurationCallbackHandler() {
				@Override
				public void onResult(ApplicationConfiguration applicationConfiguration) {
					// do nothing
				}
			});
			if (configuration != null) {
				passkeyLabel = configuration.getPasskeyLabelText();
				return passkeyLabel;
			} else {
				return "Passkey";
			}
		} else {
			return passkeyLabel;
		}
	}

	public ApplicationConfiguration getApplicationConfiguration(final ApplicationConfigurationCallbackHandler handler, boolean forcedRefresh) {
		// Wraps the caller's handler so each result first refreshes passkeyLabel and then reaches
		// the caller on the UI thread, with any exception from the caller's handler logged and
		// swallowed. The returned value is whatever BaseAppHelper hands back at call time,
		// separate from the callback.
		return baseAppHelper.getApplicationConfiguration(false,
				new ApplicationConfigurationCallbackHandler() {
					@Override
					public void onResult(final ApplicationConfiguration applicationConfiguration) {
						BaseAppActivityFragmentHelper.this.passkeyLabel = applicationConfiguration.getPasskeyLabelText();
						Utils.disableThreadPolicy();
						// runOnUiThread runs the relay at once when already on the UI thread and
						// posts it otherwise, so the caller's handler always runs on the UI
						// thread.
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									handler.onResult(applicationConfiguration);
								} catch (Exception e) {
									Log.e(TAG, "getApplicationConfiguration" + e);
								}
							}
						});
					}
				}, forcedRefresh);
	}

	public ApplicationConfiguration getApplicationConfiguration(
			final ApplicationConfigurationCallbackHandler handler,
			final ApplicationConfigurationErrorHandler errorHandler,
			final boolean forcedRefresh) {

		// Same relay as the two-argument form, plus an error relay: errors are also posted to the
		// UI thread, and exceptions thrown by the caller's error handler are logged instead of
		// propagated. Errors do not touch the cached label.
		return baseAppHelper.getApplicationConfiguration(false,
				new ApplicationConfigurationCallbackHandler() {
					@Override
					public void onResult(final ApplicationConfiguration applicationConfiguration) {
						BaseAppActivityFragmentHelper.this.passkeyLabel = applicationConfiguration.getPasskeyLabelText();
						Utils.disableThreadPolicy();
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									handler.onResult(applicationConfiguration);
								} catch (Exception e) {
									Log.e(TAG, "getApplicationConfiguration" + e);
								}
							}
						});
					}
				}, new ApplicationConfigurationErrorHandler() {

					@Override
					public void onError(final Exception e) {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									errorHandler.onError(e);
								} catch (Exception ex) {
									Log.e(TAG, "getApplicationConfiguration" + ex);
								}
							}
						});
					}
				}, forcedRefresh);
	}

	public void startLoading() {
		try {
			// Shows the overlay unless one is already held or the activity is finishing; any
			// exception while building or showing it is ignored.
			if ((progressDialog == null) && !mActivity.isFinishing()) {
				progressDialog = new Dialog(mActivity,
						android.R.style.Theme_Translucent_NoTitleBar);
				progressDialog.setContentView(R.layout.progress_dialog);
				progressDialog.show();
			}
		} catch (Exception e) {
			// ignore
		}
	}

	public void finishLoading() {
		// The overlay is dismissed and forgotten only while it is showing and the activity is
		// alive; otherwise the field keeps its reference and a later startLoading will not build a
		// new one.
		if ((progressDialog != null) && progressDialog.isShowing() && !mActivity.isFinishing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	protected GradientDrawable getNavigationBarDrawable(ApplicationConfiguration applicationConfiguration) {
		// Vertical three-stop gradient from the nav bar tint: a lighter shade on top, the tint in
		// the middle and a darker shade at the bottom, framed by a one-pixel black stroke.
		int color_mid = Utils.getColorValue(applicationConfiguration.getNavBarTint());
		int color_step_top = Utils.lighter(color_mid);
		int color_step_bottom = Utils.darker(color_mid);
		GradientDrawable gd = new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{
				color_step_top,
				color_mid,
				color_step_bottom
		});
		gd.setShape(GradientDrawable.RECTANGLE);
		gd.setStroke(1, mActivity.getResources().getColor(R.color.black));
		return gd;
	}

	/**
	 * section tab bar color
	 * @param applicationConfiguration
	 * @return
	 */
	int getSliderContentBgColor(ApplicationConfiguration applicationConfiguration) {
		// The configured color string is turned into an int color by Utils.getColorValue.
		return Utils.getColorValue(applicationConfiguration.getSectionTabBarColor());
	}

	/**
	 * create shape drawable
	 * @param applicationConfiguration
	 * @return
	 */
	Drawable getNavigationButtonsDrawable(ApplicationConfiguration applicationConfiguration) {
		// Unpressed state uses the tint gradient, lighter at the top and darker at the bottom;
		// pressed state fades from gray into black. Both are rectangles with a 5-pixel corner
		// radius and a one-pixel gray border.
		int color_mid = Utils.getColorValue(applicationConfiguration.getNavBarTint());
		int color_step_top = Utils.darker(color_mid);
		int color_step_bottom = Utils.lighter(color_mid);
		int color_black = mActivity.getResources().getColor(R.color.black);
		int color_gray = mActivity.getResources().getColor(R.color.gray);

		GradientDrawable gd_on = new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{
				color_step_bottom,
				color_mid,
				color_step_top
		});
		GradientDrawable gd_off = new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{
				color_gray,
				color_black,
				color_black}
		);
		gd_on.setShape(GradientDrawable.RECTANGLE);
		gd_off.setShape(GradientDrawable.RECTANGLE);
		gd_on.setCornerRadius(5.0f);
		gd_off.setCornerRadius(5.0f);
		gd_on.setStroke(1, mActivity.getResources().getColor(R.color.gray));
		gd_off.setStroke(1, mActivity.getResources().getColor(R.color.gray));

		StateListDrawable d = new StateListDrawable();
		// StateListDrawable takes the first entry that matches, so the not-pressed entry and the
		// pressed entry together cover every state.
		d.addState(new int[]{-android.R.attr.state_pressed}, gd_on); // not pressed
		d.addState(new int[]{android.R.attr.state_pressed}, gd_off); // pressed
		return d;
	}

	private Drawable getActiveTabButtonsDrawable(ApplicationConfiguration applicationConfiguration) {
		// Flat white at alpha 102 of 255, about 40 percent, laid over the current tab; the
		// configuration argument is not read.
		GradientDrawable gd = new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{
				Color.argb(102, 255, 255, 255),
				Color.argb(102, 255, 255, 255)}
		);
		gd.setShape(GradientDrawable.RECTANGLE);
		return gd;
	}

	protected void initBaseUI(ApplicationConfiguration configuration)
			throws Exception {
		// Shows the header image when the configuration names a non-empty one, otherwise the
		// client name as text, then paints the header container with the nav bar gradient. Image
		// and background failures are ignored, while a missing logoText view throws to the caller.
		String headerImage = configuration.getHeaderImage();
		if ((headerImage != null) && (headerImage.length() > 0)) {
			try {
				ImageView logoImage = (ImageView) mActivity.findViewById(R.id.logoImage);
				logoImage.setVisibility(View.VISIBLE);
				// The view's current width and height are passed, and both are zero if the view
				// has not been laid out yet.
				Utils.setDrawableWithActivity(mActivity, logoImage, headerImage, logoImage.getWidth(), logoImage.getHeight());
			} catch (Exception e) { // ignore

			}
		} else {
			TextView logoText = (TextView) mActivity.findViewById(R.id.logoText);
			logoText.setVisibility(View.VISIBLE);
			String clientName = configuration.getClientName();
			logoText.setText(clientName);
			logoText.setTextColor(Utils.getColorValue(configuration.getTableCellColor()));
			// Starts at 24dp and the loop below drops 1dp per pass until the measured text fits;
			// for example, a 1080-pixel screen gives a limit of 810 pixels.
			float logoTextSize = 24f;
			logoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, logoTextSize);
			float needWidth = logoText.getPaint().measureText(clientName);
			float maxWidth = Utils.getScreenWidth() * 3 / 4;
			// shrink the text until it fits into three quarters of the screen width
			while (needWidth > maxWidth) {
				logoTextSize -= 1.0f;
				logoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, logoTextSize);
				needWidth = logoText.getPaint().measureText(clientName);
			}
		}
		try {
			RelativeLayout headerContainer = (RelativeLayout)mActivity.findViewById(R.id.headerContainer);
			headerContainer.setBackgroundDrawable(getNavigationBarDrawable(configuration));
		} catch (Exception e) {// ignore
		}
	}

	void initCategoryButtons(ApplicationConfiguration configuration,
							 TabConfiguration tabConfiguration, String currentCategoryKey) {
		// Rebuilds the category toggle bar for one tab. Orphan keys carry a suffix after a hyphen:
		// "news-42" becomes "news" so its button can be found, while a hyphen at position 0 leaves
		// the key unchanged.
		int orphanCategoryKeySeparatorPosition = currentCategoryKey.indexOf("-");
		if (orphanCategoryKeySeparatorPosition > 0) {
			currentCategoryKey = currentCategoryKey.substring(0, orphanCategoryKeySeparatorPosition);
		}
		LinearLayout categoriesContainer = (LinearLayout) mActivity.findViewById(R.id.categoriesContainer);
		// Cleared first so repeated calls do not append a second set of buttons.
		categoriesContainer.removeAllViews();
		CategoryConfiguration catConf = null;
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int categoryButtonColor = Utils.getColorValue(configuration.getCategoryButtonColor());
		int categoryIndex = 0;

		for (CategoryConfiguration category : tabConfiguration.getCategories()) {
			ToggleButton catButton = (ToggleButton) inflater.inflate(R.layout.category_button, null);
			catButton.setText(category.getTitle());
			catButton.setTextOff(category.getTitle());
			catButton.setTextOn(category.getTitle());
			catButton.setTag(category);
			catButton.setOnClickListener(this);

			// The matching button is checked and made unclickable so tapping it cannot reopen the
			// same category. If no key matches, nothing is checked and currentCategoryButton keeps
			// whatever it held before.
			if (category.getKey().equals(currentCategoryKey)) {
				catButton.setChecked(true);
				catButton.setClickable(false);
				currentCategoryButton = catButton;
				catConf = category;
			}

			Resources res = mActivity.getResources();
			boolean isFirst = categoryIndex == 0;
			// Position flags go to Utils.getCategoryButtonDrawable; with a single category both
			// are true.
			boolean isLast = categoryIndex == tabConfiguration.getCategories().size() - 1;
			catButton.setBackgroundDrawable(Utils.getCategoryButtonDrawable(res, categoryButtonColor, isFirst, isLast));
			categoriesContainer.addView(catButton);
			categoryIndex++;
		}

		// A category-level setting, when present, overrides the tab's displayGroupNavigation flag.
		if ((catConf != null) && (catConf.getDisplayGroupNav() != null)) {
			if (catConf.getDisplayGroupNav()) {
				categoriesContainer.setVisibility(View.VISIBLE);
			} else {
				categoriesContainer.setVisibility(View.GONE);
			}
		} else if (tabConfiguration.isDisplayGroupNavigation()) {
			categoriesContainer.setVisibility(View.VISIBLE);
		} else {
			categoriesContainer.setVisibility(View.GONE);
		}

		// check if tabs or header should be shown
		if ((catConf != null) && (catConf.getDisplaySectionNav() != null)) {

			// Section navigation is only ever shown here, never hidden. The drawer style string
			// picks the drawer holder; any other style shows the tab strip.
			RelativeLayout tabsContainer = ((RelativeLayout) mActivity.findViewById(R.id.tabsContainer));
			LinearLayout drawerContainer = ((LinearLayout) mActivity.findViewById(R.id.layout_DrawerHolder));

			if (catConf.getDisplaySectionNav()) {
				if(configuration.getSectionTabBarStyle().equals("DFM-Drawer-A")){
					drawerContainer.setVisibility(View.VISIBLE);
				}else{
					tabsContainer.setVisibility(View.VISIBLE);
				}
			}
		}

		// The header bar changes only when the category sets the flag; otherwise it keeps its
		// current visibility.
		if ((catConf != null) && (catConf.getDisplayHeaderBar() != null)) {
			RelativeLayout headerBar = ((RelativeLayout) mActivity
					.findViewById(R.id.headerContainer));
			if (catConf.getDisplayHeaderBar()) {
				headerBar.setVisibility(View.VISIBLE);
			} else {
				headerBar.setVisibility(View.GONE);
			}
		}
	}

	private void processTabArrows() {
		// Shows the left arrow only once the strip is scrolled, and the right arrow only while
		// more than 20 pixels of content lie past the visible edge. Example: width 400, right
		// padding 0, scroll 0 and a content right edge of 700 give rightExtra 300, so the right
		// arrow shows and the left one stays hidden. Any exception, such as a missing view, is
		// ignored.
		try {
			HorizontalScrollView hscroll = (HorizontalScrollView) mActivity.findViewById(R.id.tabsScroll);
			int scrollViewWidth = hscroll.getWidth();
			int scrollViewRightPadding = hscroll.getPaddingRight();
			int scrollViewScrollX = hscroll.getScrollX();

			int leftShift = scrollViewScrollX;
			int rightShift = scrollViewWidth - scrollViewRightPadding;
			int rightExtra = hscroll.getChildAt(0).getRight() - leftShift - rightShift;

			int rightBorder = 20;

			mActivity.findViewById(R.id.left).setVisibility(leftShift == 0 ? View.INVISIBLE : View.VISIBLE);
			mActivity.findViewById(R.id.right).setVisibility((rightExtra - rightBorder) <= 0 ? View.INVISIBLE : View.VISIBLE);
		} catch (Exception e) {
		}
	}



	private void updateNotificationCountsInTab(ApplicationConfiguration configuration, boolean drawer) {
		// Sets each tab's badge to its notification count, or hides the badge at zero. Each tab
		// view must hold a tabContent view tagged with its TabConfiguration and a badge view; any
		// failure stops the update silently.
		try {
			RelativeLayout tabsContainer = null;

			// drawer tab style uses the fragment content container
			if (drawer) {
				tabsContainer = ((RelativeLayout) mActivity.findViewById(R.id.fragmentContent));
			} else {
				tabsContainer = ((RelativeLayout) mActivity.findViewById(R.id.tabsContainer));
			}
			if (tabsContainer != null) {
				ViewGroup tabs = null;
				if (drawer) {
					tabs = (ViewGroup) tabsContainer.findViewById(R.id.gridSection);
				} else {
					tabs = (LinearLayout) tabsContainer.findViewById(R.id.tabsContent);
				}

				for (int i = 0; i < tabs.getChildCount(); i++) {
					View tab = tabs.getChildAt(i);
					TextView button = (TextView) tab.findViewById(R.id.tabContent);

					TabConfiguration tabConfiguration = (TabConfiguration) button.getTag(); // getting TabConfiguration from tag
					int count = getNotificationCount(tabConfiguration);

					TextView badge = (TextView) tab.findViewById(R.id.badge);
					if (count != 0) {
						badge.setVisibility(View.VISIBLE);
						badge.setText(String.valueOf(count));
					} else {
						badge.setVisibility(View.GONE);
					}
				}
			}
		} catch (Exception e) {
			// do nothing
		}
	}

	private static int getNotificationCount(TabConfiguration tabConfiguration) {
		// Sums, over the tab's notification categories only, headers from the list
		// loadOldCategoryContentList returns that are unviewed and not yet expired; a category
		// with no list adds nothing.
		int counter = 0;
		for (CategoryConfiguration categoryConfiguration : tabConfiguration.getCategories()) {
			if (categoryConfiguration.isNotificationGroup()) {
				CategoryContentList categoryContentList = BaseAppHelper.getResourceManager().
						loadOldCategoryContentList(categoryConfiguration.getKey());
				if (categoryContentList != null) {
					for (CategoryContent content : categoryContentList.getCategoryContent()) {
						for (ContentHeader header : content.getHeaders()) {
							// compareTo is zero or more when the expiration date is not before the
							// current time, so a header expiring right now still counts.
							if (!header.isViewed() && (header.getExpirationDate().compareTo(new Date()) >= 0)) {
								counter++;
							}
						}
					}
				}
			}
		}
		return counter;
	}

	private int getTabIconSize() {
		// 32 density-independent pixels, converted by Utils for this device.
		return Utils.dpToScaledPixels(mActivity, 32);
	}

	public CategoryConfiguration getCurrentCategoryConfiguration() {
		// Null until initCategoryButtons has matched a category.
		if (currentCategoryButton == null) {
			return null;
		}
		return (CategoryConfiguration) currentCategoryButton.getTag();
	}

	@Override
	public void onClick(final View v) {
		// The offline button is matched by id before any tag is read. Category tags open that
		// category in a new screen, tab tags switch tabs directly or through the restart handoff,
		// and string tags are action URLs for doAction.
		if (v.getId() == R.id.offlineButton) {
			showOfflineAlert();
		} else {
			Object tag = v.getTag();
			if (tag instanceof CategoryConfiguration) {
				CategoryConfiguration category = (CategoryConfiguration) tag;
				String categoryType = category.getType();
				// The tab key comes from this activity's launch intent, not from the category.
				String tab = mActivity.getIntent().getStringExtra("tab");
				String categoryKey = category.getKey();
				if (categoryType.equals("List")) {
					showList(tab, categoryKey);
				} else if (categoryType.equals("Map")) {
					// Map categories ignore the key and open the map without a category filter.
					showOnTheMap(tab, null);
				} else if (categoryType.equals("ListGrid") || categoryType.equals("List:Grid")) {
					showGrid(tab, categoryKey);
				} else if (categoryType.equals("ListMetro") || categoryType.equals("List:Metro")) {
					showHorizontalList(tab, categoryKey);
				} else {
					// Unknown types fall back to the list view.
					showList(tab, categoryKey);
				}
				// uncheck the toggle button after a delay
				if (v instanceof ToggleButton) {
					// Two seconds after the launch the button is unchecked on the UI thread, since
					// Timer tasks run on a background thread.
					new Timer().schedule(new TimerTask() {
						@Override
						public void run() {
							Utils.disableThreadPolicy();
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									((ToggleButton) v).setChecked(false);
								}
							});
						}
					}, 2000);
				}
			} else if (tag instanceof TabConfiguration) {
				TabConfiguration tab = (TabConfiguration) tag;
				// Only the tab's first category decides where the tab opens, so the tab must have
				// at least one category.
				CategoryConfiguration category = tab.getCategories().get(0);
				String categoryType = category.getType();
				String tabKey = tab.getKey();
				String categoryKey = category.getKey();
				// The start extra marks the root screen of this navigation. Any other screen
				// records the target in the static restart fields and finishes, and onResume of a
				// screen launched with start replays it.
				boolean isOrphan = mActivity.getIntent().getBooleanExtra("start", false);
				if (!isOrphan) {
					restartKey = categoryKey;
					restartTab = tabKey;
					restartType = categoryType;
					mActivity.finish();
				} else {
					Intent intent;

					if (categoryType.equals("List")) {
						intent = getShowListIntent(tabKey, categoryKey);
					} else if (categoryType.equals("Map")) {
						intent = getShowOnTheMapIntent(null);
					} else if (categoryType.equals("ListGrid") || categoryType.equals("List:Grid")) {
						intent = getShowGridIntent(tabKey, categoryKey);
					} else if (categoryType.equals("ListMetro") || categoryType.equals("List:Metro")) {
						intent = getShowHorizontalListIntent(tabKey, categoryKey);
					} else if (categoryType.equals("ListMultiView")){
						intent = getShowMultiViewIntent(tabKey, categoryKey);
					}else{
						intent = getShowListIntent(tabKey, categoryKey);
					}
					mActivity.startActivity(intent);
				}
			} else if (tag instanceof String) {
				String url = (String) tag;
				// Action URLs get the app's current category key as the tab argument and no
				// category.
				String currentCategory = App.currentCategoryKey;
				doAction(currentCategory, null, url);
			}
		}
	}

	private void showOfflineAlert() {
		// Modal notice with a single OK button that closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		AlertDialog alert;
		builder.setTitle(R.string.offlineAlert)
				.setMessage(R.string.offlineMessage)
				.setCancelable(false)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}
				);
		alert = builder.create();
		alert.show();
	}

	protected void onResume() {

		// Replays a pending tab switch. A screen without the start extra also finishes and leaves
		// the fields set, so each such screen that resumes finishes in turn until a start screen
		// launches the target, clears the fields and finishes as well. Example: type "List:Grid"
		// with key "b" opens the grid intent for "b".
		if ((restartKey != null) || (restartTab != null)) {
			boolean isOrphan = mActivity.getIntent().getBooleanExtra("start", false);
			if (isOrphan) {
				Intent intent;
				if (restartType.equals("List")) {
					intent = getShowListIntent(restartTab, restartKey);
				} else if (restartType.equals("Map")) {
					intent = getShowOnTheMapIntent(null);
				} else if (restartType.equals("ListGrid") || restartType.equals("List:Grid")) {
					intent = getShowGridIntent(restartTab, restartKey);
				} else if (restartType.equals("ListMetro") || restartType.equals("List:Metro")) {
					intent = getShowHorizontalListIntent(restartTab, restartKey);
				} else if (restartType.equals("ListMultiView")){
					intent = getShowMultiViewIntent(restartTab, restartKey);
				}else {
					intent = getShowListIntent(restartTab, restartKey);
				}
				// The replacement screen is marked with start so it becomes the root for the next
				// handoff.
				intent.putExtra("start", Boolean.TRUE);
				mActivity.startActivity(intent);

				restartKey = null;
				restartTab = null;
				restartType = null;
			}
			mActivity.finish();
		}

		// First run after one minute, then every minute; the fetch runs on the timer thread. When
		// a configuration comes back at once the handler is also posted directly, so a cycle can
		// update badges both through that post and through the callback.
		if (updateTabsUITimer == null) {
			updateTabsUITimer = new Timer();
			updateTabsUITimer.schedule(new TimerTask() {
				@Override
				public void run() {
					final ApplicationConfigurationCallbackHandler handler = new ApplicationConfigurationCallbackHandler() {
						@Override
						public void onResult(ApplicationConfiguration configuration) {
							// Skipped while the activity is finishing, so the views of a closing
							// screen are left alone.
							if (!mActivity.isFinishing()) {

								// drawer style keeps the tabs in a different container
								if (configuration.getSectionTabBarStyle().equals("DFM-Drawer-A")) {
									updateNotificationCountsInTab(configuration, true);
								} else {
									updateNotificationCountsInTab(configuration, false);
								}
							}
						}
					};
					final ApplicationConfiguration configuraiton =
							getApplicationConfiguration(handler);
					if (configuraiton != null) {
						Utils.disableThreadPolicy();
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								handler.onResult(configuraiton);
							}
						});
					}
				}
			}, 60 * 1000, 60 * 1000);
		}

		// The splash screen never binds. Other screens bind the notification service with
		// BIND_AUTO_CREATE and a connection whose callbacks do nothing, so the service is created
		// while this binding lasts.
		if (!(mActivity instanceof SplashScreenActivity)) {
			try {
				Intent serviceIntent = new Intent(mActivity, NotificationService.class);
				notificationServiceConnection = new ServiceConnection() {

					@Override
					public void onServiceDisconnected(ComponentName name) {
					}

					@Override
					public void onServiceConnected(ComponentName name, IBinder service) {
					}
				};
				mActivity.bindService(serviceIntent, notificationServiceConnection, Context.BIND_AUTO_CREATE);
			} catch (Exception e) {
				// ignore
			}
		}
	}

	protected void onPause() {
		// Undoes onResume: the timer is cancelled and nulled so the next onResume starts a fresh
		// one, and the service is unbound; if unbinding throws, the connection field stays set.
		if (updateTabsUITimer != null) {
			updateTabsUITimer.cancel();
			updateTabsUITimer = null;
		}
		if (notificationServiceConnection != null) {
			try {
				mActivity.unbindService(notificationServiceConnection);
				notificationServiceConnection = null;
			} catch (Exception e) {
				// do nothing
			}
		}
	}


	void showList(String tab, String categoryKey) {
		Intent intent = getShowListIntent(tab, categoryKey);
		mActivity.startActivity(intent);
	}

	private Intent getShowListIntent(String tab, String categoryKey) {
		// Tablets use the tablet pager with the same extras.
		Intent intent = new Intent(mActivity, FragmentTabsPager.class);
		if (App.getDeviceFeatures().isTablet()) {
			intent = new Intent(mActivity, TabletFragmentTabsPager.class);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ArrayList<TabConfiguration> tabs = ((MVLBaseAppActivity) mActivity).getApplicationConfiguration().getTabs();
		// Scans tabs in order and stops at the first tab owning categoryKey. A match sends that
		// tab's index and key; no match opens it as an orphan at the pager's current position,
		// keeping the given tab key in tag. Example: key "b" in the third tab gives ITEM_POSITION
		// 2 with tag and category "b".
		int tabIndex = -1;
		// Placeholder replaced on a match; with no match it is never sent.
		String catKey = "catgkey_none";
		for (int i = 0; i < tabs.size(); ++i) {
			TabConfiguration tabConf = tabs.get(i);
			for (CategoryConfiguration catrgoryConf : tabConf.getCategories()) {
				if (catrgoryConf.getKey().equals(categoryKey)) {
					tabIndex = i;
					catKey = categoryKey;
					// This break leaves only the category loop; the tabIndex check below ends the
					// tab loop.
					break;
				}
			}
			if (tabIndex != -1) {
				break;
			}
		}
		if (tabIndex == -1) { // not found
			intent.putExtra(FragmentTabsPager.ITEM_POSITION, FragmentTabsPager.itemPosition);
			intent.putExtra("tag", tab);
			intent.putExtra("orphanKey", categoryKey);
			intent.putExtra("isOrphan", true);
		} else {
			intent.putExtra(FragmentTabsPager.ITEM_POSITION, tabIndex);
			intent.putExtra("tag", catKey);
			intent.putExtra("category", catKey);
		}
		return intent;
	}

	private Intent getShowMultiViewIntent(String tabKey, String categoryKey) {
		// Multi-view categories open the HTML view with only the category key; the tab key is not
		// sent.
		Intent intent = new Intent(mActivity, HTMLViewActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("category", categoryKey);
		return intent;
	}

	void showOnTheMap(String tab, String category) {
		// The tab argument is dropped and the category is forwarded to the map overload.
		showOnTheMap(category, 0);
	}

	private Intent getShowOnTheMapIntent(String itemId) {
		Intent intent;
		// The map screen is loaded by class name; if that class is missing the error is logged and
		// null is returned.
		try {
			intent = new Intent(mActivity, Class.forName("com.talreria.core.MapActivityForKindle"));
			intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			intent.putExtra("itemId", itemId);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "Unable to find MapViewActivity class", e);
			return null;
		}
		return intent;
	}

	private void showOnTheMap(String category, int mapItems) {
		// Tablets swap in the map fragment inside the current pager. Phones open the pager on the
		// first tab holding a Map-type category, passing that category's key as tag and the
		// requested category as filter; GROUP_POSITION 1 is always sent, and when no tab has a map
		// category it is the only extra.
		if (App.getDeviceFeatures().isTablet()) {
			showMapFragment(category, null);
		} else {
			Intent intent = new Intent(mActivity, FragmentTabsPager.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ArrayList<TabConfiguration> tabs = ((MVLBaseAppActivity) mActivity).getApplicationConfiguration().getTabs();
			// The label lets the inner match end both loops at once.
			tabsLoop:
			for (int t = 0; t < tabs.size(); t++) {
				TabConfiguration tabConf = tabs.get(t);
				for (Iterator<CategoryConfiguration> iterator2 = tabConf.getCategories().iterator(); iterator2.hasNext(); ) {
					CategoryConfiguration category2 = iterator2.next();
					if (category2.getType().equals("Map")) {
						intent.putExtra(FragmentTabsPager.ITEM_POSITION, t);
						intent.putExtra("tag", category2.getKey());
						intent.putExtra("category", category);
						intent.putExtra("isMap", true);
						break tabsLoop;
					}
				}
			}
			intent.putExtra(FragmentTabsPager.GROUP_POSITION, 1);
			mActivity.startActivity(intent);
		}
	}

	private void showMapFragment(String category, String mapCategory) {
		// Requires the activity to be TabletFragmentTabsPager with an entry view fragment in
		// place.
		TabletEntryViewFragment fragment = (TabletEntryViewFragment) ((TabletFragmentTabsPager) mActivity).getSupportFragmentManager()
				.findFragmentById(R.id.entry_view_fragment);

		// Amazon devices: show the entry view fragment instead of the map fragment
		if(App.getManufacturer().toLowerCase().equals(App.AMAZON)) {
			// The manufacturer name is lowercased before the comparison. On that branch the entry
			// fragment is shown and refreshed with the category, and no map fragment is touched.
			FragmentTransaction show = ((TabletFragmentTabsPager) mActivity).getSupportFragmentManager().beginTransaction();
			show.show(fragment);
			show.commit();
			fragment.updateEntryView(category, (TabletFragmentTabsPager) mActivity, false, true, false);
		} else {
			// Read before the hide and handed only to a newly created map fragment.
			int fragmentWidth = fragment.getView().getMeasuredWidth();

			FragmentTransaction ft = ((TabletFragmentTabsPager) mActivity).getSupportFragmentManager().beginTransaction();
			ft.hide(fragment);  // hide, not remove
			ft.commit();

			// Check whether we need to hide SearchFragment.
			SearchFragment searchFragment = (SearchFragment) ((TabletFragmentTabsPager) mActivity)
					.getSupportFragmentManager().findFragmentByTag("SEARCH_FRAGMENT");
			if (searchFragment != null) {
				FragmentTransaction searchFt = ((TabletFragmentTabsPager) mActivity).getSupportFragmentManager().beginTransaction();
				searchFt.hide(searchFragment);  // hide, not remove
				searchFt.commit();
			}

			// Check if we already have MapFragment.
			TabletMapViewFragment mapFragment = (TabletMapViewFragment) ((TabletFragmentTabsPager) mActivity).getSupportFragmentManager()
					.findFragmentByTag("MAP_FRAGMENT");
			// An existing map fragment is shown and reinitialized with the category. A new one is
			// added with these arguments.
			Bundle mapBundle = new Bundle();
			mapBundle.putString("category", category);
			mapBundle.putString("map_list_category", mapCategory);
			if (mapFragment != null) {
				FragmentTransaction mapFt = ((TabletFragmentTabsPager) mActivity).getSupportFragmentManager().beginTransaction();
				mapFt.show(mapFragment);
				mapFt.commit();
				mapFragment.initializeMap(mapBundle);
			} else {
				// Tagged MAP_FRAGMENT so the lookup above finds and reuses it on the next call.
				mapFragment = new TabletMapViewFragment();
				mapFragment.fragmentWidth = fragmentWidth;
				mapFragment.setArguments(mapBundle);
				((TabletFragmentTabsPager) mActivity).getSupportFragmentManager()
						.beginTransaction()
						.add(R.id.fragment_container, mapFragment, "MAP_FRAGMENT")
						.commit();
			}
		}
	}

	void showListOnTheMap(String tab, String category) {
		// Opens the map screen filtered by list id; the tab argument is not read, and a missing
		// class only produces a log entry.
		Intent intent;
		try {
			intent = new Intent(mActivity, Class.forName("com.talreria.core.MapActivityForKindle"));
			intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			intent.putExtra("listId", category);
			mActivity.startActivity(intent);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "Unable to find MapViewActivity class", e);
		}
	}


	private void setCurrentTab(ApplicationConfiguration configuration, TabConfiguration tabConf) {
		// Highlights the tab whose view is tagged with tabConf: pressed, unclickable, highlight
		// text color, the translucent active background, and the highlight icon when one is set.
		// It then centers the tab in the scroll strip and refreshes the arrows; with no matching
		// view only the arrows are refreshed.
		View tabsContent = mActivity.findViewById(R.id.tabsContent);
		currentTabButton = (TextView) tabsContent.findViewWithTag(tabConf);
		if (currentTabButton != null) {
			currentTabButton.setPressed(true);
			currentTabButton.setClickable(false);
			int textColor = Utils.getColorValue(tabConf.getTitleHighlightColor());
			currentTabButton.setTextColor(textColor);
			currentTabButton.setBackgroundDrawable(getActiveTabButtonsDrawable(configuration));

			// The icon loads through Utils; action hops to the UI thread and calls fastAction,
			// which places the drawable above the text.
			if (!Utils.isEmpty(tabConf.getIconHighlight())) {
				final TextView highlightedTabButton = currentTabButton;
				final int iconSize = getTabIconSize();
				Utils.setDrawable(tabConf.getIconHighlight(), iconSize, iconSize,
						new Utils.Action() {

							@Override
							public void action(final Drawable d) {
								Utils.disableThreadPolicy();
								mActivity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										fastAction(d);
									}
								});
							}

							@Override
							public void fastAction(Drawable drawable) {
								if (drawable != null) {
									// without bounds the compound drawable is not drawn
									drawable.setBounds(0, 0, iconSize, iconSize);
									highlightedTabButton.setCompoundDrawables(null, drawable, null, null);
								}
							}
						});
			}

			if (mActivity.findViewById(R.id.tabsScroll) != null) {
				// Runs 100 ms later on the UI thread, reading the currentTabButton field at that
				// moment. Subtracting half the free space from the button's left edge centers it:
				// left 500, width 100 and strip width 400 give 500 - (200 - 50) = 350.
				TimerTask scrollToCurrentTab = new TimerTask() {
					@Override
					public void run() {
						Utils.disableThreadPolicy();
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								HorizontalScrollView v = (HorizontalScrollView) mActivity.findViewById(R.id.tabsScroll);
								int firstColumnLeftPosition = currentTabButton.getLeft();
								int scrollPosition = firstColumnLeftPosition - (v.getWidth() / 2 - currentTabButton.getWidth() / 2);
								v.scrollTo(scrollPosition, 0);
								processTabArrows();
							}
						});
					}
				};
				new Timer().schedule(scrollToCurrentTab, 100);
			}
		} else {
			processTabArrows();
		}
	}

	void showGrid(String tab, String categoryKey) {
		Intent intent = getShowGridIntent(tab, categoryKey);
		mActivity.startActivity(intent);
	}

	void showHorizontalList(String tab, String categoryKey) {
		Intent intent = getShowHorizontalListIntent(tab, categoryKey);
		mActivity.startActivity(intent);
	}

	private Intent getShowGridIntent(String tab, String categoryKey) {
		// Grid screen in the pager: the category key travels in the grid extra with the tab key,
		// and onBackPressed treats a grid extra as a non-root screen.
		Intent intent = new Intent(mActivity, FragmentTabsPager.class);
		if (App.getDeviceFeatures().isTablet()) {
			intent = new Intent(mActivity, TabletFragmentTabsPager.class);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		intent.putExtra("grid", categoryKey);
		intent.putExtra("tab", tab);
		return intent;
	}

	private Intent getShowHorizontalListIntent(String tab, String categoryKey) {
		// Same as the grid intent but with the horizontal extra.
		Intent intent = new Intent(mActivity, FragmentTabsPager.class);
		if (App.getDeviceFeatures().isTablet()) {
			intent = new Intent(mActivity, TabletFragmentTabsPager.class);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		intent.putExtra("horizontal", categoryKey);
		intent.putExtra("tab", tab);
		return intent;
	}

	public void onActivityResult(int resultCode, int something, Intent intent) {

	}

	public void onBackPressed() {

		// Search results, category screens and grid screens return to the root pager marked with
		// start instead of closing; any other screen asks for confirmation and finishes only on
		// Yes.
		String catKey = mActivity.getIntent().getStringExtra("category");
		String grid = mActivity.getIntent().getStringExtra("grid");
		if (Intent.ACTION_SEARCH.equals(mActivity.getIntent().getAction()) || (catKey != null) || (grid != null)) {
			Intent intent = new Intent(mActivity, FragmentTabsPager.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			intent.putExtra("start", Boolean.TRUE);
			mActivity.startActivity(intent);
			if (App.enableAnimations) {
				// overridePendingTransition must follow startActivity to apply to that launch.
				mActivity.overridePendingTransition(R.anim.page_exit, R.anim.page_enter);
			}
			mActivity.finish();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					mActivity);
			builder.setMessage(mActivity.getResources().getString(R.string.alertCloseWindow))
					.setCancelable(false)
					.setPositiveButton(
							"Yes",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog, int id) {
									mActivity.finish();
								}
							}
					)
					.setNegativeButton(
							"No",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog, int id) {
									// noop
								}
							}
					);

			builder.show();
		}
	}

	protected void onStart() {

	}

	public void onDestroy() { /* no-op */}

	/**
	 * Handles a tel:, sms: or dfmp:// action URL.
	 *
	 * @return false if the action is not handled here
	 */
	public boolean doAction(String tab, String category, String url) {
		// Every URL is reported through notifyDfmp with a session id before dispatch, unhandled
		// ones included. Branches are tested in order, so a longer prefix that shares a start with
		// a shorter one, such as Passkey/Add/ with Passkey, must stay ahead of it.
		BaseAppHelper.getResourceManager().notifyDfmp(getSessionId(false), category, tab, url);
		Log.wtf("Action URL",url );
		String dfmpPrefix = "dfmp://";
		if (url.startsWith("dfmp")) {
			dfmpPrefix = url.substring(0, url.indexOf("://") + 3);
		}
		int dfmpPrefixLength = dfmpPrefix.length();

		if (url.startsWith("tel:")) {
			// tel: URLs are dialed only when longer than 13 characters, that is at least ten
			// characters after the scheme; shorter ones start nothing and still return true.
			if (url.length() > 13) {
				Utils.callPhoneNumber(this.mActivity, Uri.parse(url));
			}
		} else if (url.startsWith(dfmpPrefix + "Dial/")) {
			int prefixLength = dfmpPrefixLength + "Dial/".length();
			String phoneNumber = url.substring(prefixLength);
			Utils.callPhoneNumber(this.mActivity, Uri.parse("tel:" + phoneNumber));
		} else if (url.startsWith(dfmpPrefix + "Email/")) {
			int prefixLength = dfmpPrefixLength + "Email/".length();
			String queryString = url.substring(prefixLength);

			// Pairs split on & and then at the first =; parts without = are skipped, names other
			// than to, subject and body are ignored, and a repeated name keeps its last value.
			// Example: "subject=Hi%20there&body=x" yields subject "Hi there", body "x" and a null
			// recipient.
			String[] queryParts = queryString.split("&");
			String emailTo = null, emailSubject = null, emailBody = null;
			for (String part : queryParts) {
				int delimPos = part.indexOf("=");
				if (delimPos < 0) {
					continue;
				}
				String parameterName = part.substring(0, delimPos);
				String parameterValue = part.substring(delimPos + 1);

				if ("to".equals(parameterName)) {
					emailTo = URLDecoder.decode(parameterValue);
				} else if ("body".equals(parameterName)) {
					emailBody = URLDecoder.decode(parameterValue);
				} else if ("subject".equals(parameterName)) {
					emailSubject = URLDecoder.decode(parameterValue);
				}
			}

			Utils.sendEmail(this.mActivity, emailTo, emailSubject, emailBody, Utils.EMAIL_CONTENT_TYPE_PLAIN);
		} else if (url.startsWith(dfmpPrefix + "SMS/")) {
			int prefixLength = dfmpPrefixLength + "SMS/".length();
			String queryString = url.substring(prefixLength);

			String smsTo = null, smsBody = null;
			// Same pair parsing as Email, limited to to and body.
			String[] queryParts = queryString.split("&");
			for (String part : queryParts) {
				int delimPos = part.indexOf("=");
				if (delimPos < 0) {
					continue;
				}
				String parameterName = part.substring(0, delimPos);
				String parameterValue = part.substring(delimPos + 1);

				if ("to".equals(parameterName)) {
					smsTo = URLDecoder.decode(parameterValue);
				} else if ("body".equals(parameterName)) {
					smsBody = URLDecoder.decode(parameterValue);
				}
			}

			Utils.sendSMS(this.mActivity, smsTo, smsBody);
		}else if (url.startsWith("sms:")) {
			// Plain sms: URLs pass everything after the scheme as the address, with no body.
			final int action = "sms:".length();
			String address = url.substring(action);
			Utils.sendSMS(this.mActivity, address, null);
		} else if (url.startsWith(dfmpPrefix + "Download/")) {
			int prefixLength = dfmpPrefixLength + "Download/".length();
			String targetUrl = url.substring(prefixLength);
			download(targetUrl);
		} else if (url.startsWith(dfmpPrefix + "Browser/")) {
			int prefixLength = dfmpPrefixLength + "Browser/".length();
			String targetUrl = url.substring(prefixLength);

			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl)));
		} else if (url.startsWith(dfmpPrefix + "Redirect/")) {
			// Both redirect kinds are recognized but left for the caller to handle.
			return false;
		} else if (url.startsWith(dfmpPrefix + "InBrowserUrlRedirect/")) {
			return false;
		} else if (url.startsWith(dfmpPrefix + "ContentList/")) {
			int prefixLength = dfmpPrefixLength + "ContentList/".length();
			// ContentList and ContentGroup both open the key through showList, which finds the
			// owning tab or falls back to an orphan screen.
			String targetCategoryKey = url.substring(prefixLength);
			showList(tab, targetCategoryKey);
		} else if (url.startsWith(dfmpPrefix + "ContentGroup/")) {
			int prefixLength = dfmpPrefixLength + "ContentGroup/".length();
			String targetCategoryKey = url.substring(prefixLength);
			showList(tab, targetCategoryKey);
		} else if (url.startsWith(dfmpPrefix + "PushTag/")) {
			int prefixLength = dfmpPrefixLength + "PushTag/".length();
			String pushTagString = url.substring(prefixLength);
			// the tag parameters follow "Change?"
			int indexHandleNotification = pushTagString.indexOf("Change?");
			// Without the Change? marker nothing is sent, yet the URL still counts as handled.
			if (indexHandleNotification < 0) {
				return true;
			}
			String parameters = pushTagString.substring(indexHandleNotification + 7);
			try {
				BaseAppHelper.getResourceManager().sendPushTags(parameters, getInstanceId());
			} catch (Exception e) {
				e.printStackTrace();
			}


		} else if (url.startsWith(dfmpPrefix + "Content/")) {
			int prefixLength = dfmpPrefixLength + "Content/".length();
			// Content opens one entry by the id that follows the prefix.
			showEntry(url.substring(prefixLength));
		} else if (url.startsWith(dfmpPrefix + "Item/")) {
			((MVLBaseAppActivity) mActivity).openPlay4Fun();
		} else if (url.startsWith(dfmpPrefix + "Map/")) {
			int prefixLength = dfmpPrefixLength + "Map/".length();
			// Map passes the suffix as the category filter of showOnTheMap, while MapList below
			// passes it as the list id.
			showOnTheMap(null, url.substring(prefixLength));
		} else if (url.startsWith(dfmpPrefix + "MapList/")) {
			int prefixLength = dfmpPrefixLength + "MapList/".length();
			showListOnTheMap(null, url.substring(prefixLength));
		} else if (url.startsWith(dfmpPrefix + "Search")) {

			// Search with nothing after it, with or without the slash, opens the system search;
			// anything else becomes the query of a search intent sent to the pager.
			if (url.equals(dfmpPrefix + "Search") || url.equals(dfmpPrefix + "Search/")) {
				// no query given
				mActivity.onSearchRequested();
			} else {
				// search with the given query
				int prefixLength = dfmpPrefixLength + "Search/".length();
				String query = url.substring(prefixLength);
				Intent intent = new Intent(this.mActivity, FragmentTabsPager.class);
				if (App.getDeviceFeatures().isTablet()) {
					intent = new Intent(this.mActivity, TabletFragmentTabsPager.class);
				}
				if (App.getDeviceFeatures().isTablet()) {
					intent = new Intent(this.mActivity, TabletFragmentTabsPager.class);
				}
				intent.setAction(Intent.ACTION_SEARCH);
				intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				intent.putExtra("query", query);
				this.mActivity.startActivity(intent);
			}
		}
		else if (url.startsWith(dfmpPrefix + "Rate")) {
			// Rate and Bookmark click the screen's own buttons, as a tap would.
			mActivity.findViewById(R.id.rateButton).performClick();
		} else if (url.startsWith(dfmpPrefix + "PhotoShare/")) {
			// PhotoShare opens the thumbnail screen; the rest of the URL is not read.
			Intent localIntent = new Intent(mActivity.getApplicationContext(), ImageThumbnailsActivity.class);
			mActivity.startActivity(new Intent(localIntent));
		} else if (url.startsWith(dfmpPrefix + "Bookmark")) {
			// The current layout must contain the bookmark button view.
			mActivity.findViewById(R.id.setBookmarkButton).performClick();
		} else if (url.startsWith(dfmpPrefix + "Note")) { //Add Note
			// Note opens the editor with a new empty note.
			Intent intent = new Intent(mActivity, EditNotesActivity.class);
			intent.putExtra("note", new Note());
			mActivity.startActivity(intent);
		} else if (url.startsWith(dfmpPrefix + "Calendar/Add/")) {
			// The whole URL is decoded first; start, end and title are each cut up to the next &,
			// while location runs to the end. So location must come last and the other three must
			// each be followed by &; date parts are read from each value by the Utils getters.
			String actualUrl = URLDecoder.decode(url);
			final String startMarker = "start=", endMarker = "end=";
			int startBegPos = actualUrl.indexOf(startMarker) + startMarker.length();
			int startEndPos = actualUrl.indexOf("&", startBegPos);
			int endBegPos = actualUrl.indexOf(endMarker) + endMarker.length();
			int endEndPos = actualUrl.indexOf("&", endBegPos);
			int locationBegPos = actualUrl.indexOf("location=") + "location=".length();
			int locationEndPos = actualUrl.indexOf("&", locationBegPos);
			String tmpTitle = actualUrl.substring(actualUrl.indexOf("title=") + "title=".length());
			String title = tmpTitle.substring(0, tmpTitle.indexOf("&"));

			String endDateString = actualUrl.substring(endBegPos, endEndPos);
			String startDateString = actualUrl.substring(startBegPos, startEndPos);
			String location = actualUrl.substring(locationBegPos, actualUrl.length());

			// ACTION_EDIT on the event MIME type, with begin, end, title and location extras, goes
			// through a chooser so the user picks the calendar app.
			Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.setType("vnd.android.cursor.item/event");

			Calendar beginTime = Calendar.getInstance();
			beginTime.set(Utils.getYear(startDateString), Utils.getMonth(startDateString),
					Utils.getDay(startDateString), Utils.getHour(startDateString),
					Utils.getMinute(startDateString), Utils.getSecond(startDateString));
			intent.putExtra("beginTime", beginTime.getTimeInMillis());

			Calendar endTime = Calendar.getInstance();
			endTime.set(Utils.getYear(endDateString), Utils.getMonth(endDateString),
					Utils.getDay(endDateString), Utils.getHour(endDateString),
					Utils.getMinute(endDateString), Utils.getSecond(endDateString));
			intent.putExtra("endTime", endTime.getTimeInMillis());
			intent.putExtra("title", title);
			intent.putExtra("eventLocation", location);
			mActivity.startActivity(Intent.createChooser(intent, mActivity.getString(R.string.addToCalendar)));
		} else if (url.startsWith(dfmpPrefix + "Passkey/Add/")) { //Add Passkey
			// The key is everything after Passkey/Add/. Visible passkeys get a toast saying
			// already present, swapped or added, worded with getPasskeyLabel; hidden ones get
			// none. The passkey is saved in every case.
			String key = url.substring(dfmpPrefixLength + "Passkey/Add/".length());
			Passkey passkey = new Passkey();
			passkey.setKey(key);
			if (!passkey.isHidden()) {
				// let's identify if the passkey is new, or it has replaced an existent one
				if (PasskeysManager.getInstance().havePasskey(key)) {
					Toast.makeText(mActivity, mActivity.getString(R.string.passkeyAlreadyAdded, getPasskeyLabel().toLowerCase()), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mActivity, passkey.isSwappable() ?
							mActivity.getString(R.string.passkeySwapped, getPasskeyLabel()) : mActivity.getString(R.string.passkeyAdded, getPasskeyLabel()), Toast.LENGTH_LONG).show();
				}
			}
			PasskeysManager.getInstance().savePasskey(passkey);
			// A hidden passkey forces a configuration refresh and reopens the root pager only when
			// the result arrives; a visible one reopens it at once. Either way this screen
			// finishes.
			if (passkey.isHidden()) {
				// Close the browser and return to the root view
				getApplicationConfiguration(new ApplicationConfigurationCallbackHandler() {

					@Override
					public void onResult(ApplicationConfiguration applicationConfiguration) {
						Intent intent = new Intent(mActivity, FragmentTabsPager.class);
						// this check is for tablet version
						if (App.getDeviceFeatures().isTablet()) {
							intent = new Intent(mActivity, TabletFragmentTabsPager.class);
						}
						mActivity.startActivity(intent);
						mActivity.finish();
					}
				}, true);

			} else {
				// Close the browser and return to the root view
				Intent intent = new Intent(mActivity, FragmentTabsPager.class);
				if (App.getDeviceFeatures().isTablet()) {
					intent = new Intent(mActivity, TabletFragmentTabsPager.class);
				}
				mActivity.startActivity(intent);
				mActivity.finish();
			}
		} else if (url.startsWith(dfmpPrefix + "Passkey")) { //Add Passkey
			// Reached for any Passkey URL that is not Passkey/Add/; opens the editor with an empty
			// passkey.
			Intent intent = new Intent(mActivity, EditPasskeyActivity.class);
			intent.putExtra("passkey", new Passkey());
			mActivity.startActivity(intent);
		} else if (url.startsWith(dfmpPrefix + "EmbeddedVideo/")) {
			// Holds the full prefix string; its length is what gets skipped.
			String prefixLength = dfmpPrefix + "EmbeddedVideo/";
			String videoUrl = url.substring(prefixLength.length());
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl)));
		} else if (url.startsWith(dfmpPrefix + "Briefcase")) {
			Intent intent;
			if (App.getDeviceFeatures().isTablet()) {
				intent = new Intent(mActivity, TabletFragmentTabsPager.class);
			} else {
				intent = new Intent(mActivity, FragmentTabsPager.class);
			}
			// The pager is asked through the OPEN_BRIEFCASE extra to open the briefcase.
			intent.putExtra(BaseAppActivityFragmentHelper.OPEN_BRIEFCASE, true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mActivity.startActivity(intent);
		} else if (url.startsWith(dfmpPrefix + "GameTotalBlast") || url.startsWith(dfmpPrefix + "GameEmeraldFalls") || url.startsWith(dfmpPrefix + "GameWildHuskies")) {
			// The activity is looked up by class name; when stringToClass gives null nothing
			// starts, yet the URL still returns true.
			Class<?> cls = Utils.stringToClass("com.talreria.core.UnityGameActivity");
			if (cls != null) {
				Intent unityGameIntent = new Intent(mActivity, cls);
				unityGameIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mActivity.startActivity(unityGameIntent);
			}
		} else if (url.startsWith(dfmpPrefix + "GameRoulette")) {
			Class<?> cls;
			try {
				// The IAP variants below launch the same activities as the plain games.
				// Class.forName failures are caught and printed, and the URL still counts as
				// handled.
				cls = Class.forName("com.rnftechs.roulette.activities.SplashScreenActivity");
				Intent rouletteGameIntent = new Intent(mActivity, cls);
				rouletteGameIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				mActivity.startActivity(rouletteGameIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (url.startsWith(dfmpPrefix + "GameIAPRoulette")) {
			Class<?> cls;
			try {
				cls = Class.forName("com.rnftechs.roulette.activities.SplashScreenActivity");
				Intent rouletteGameIntent = new Intent(mActivity, cls);
				rouletteGameIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				mActivity.startActivity(rouletteGameIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (url.startsWith(dfmpPrefix + "Zappar")) {
			// no-op
		} else if (url.startsWith(dfmpPrefix + "GameVideoPoker")) {
			Class<?> cls;
			try {
				cls = Class.forName("com.rnftechs.videopoker.activities.SplashScreenActivity");
				Intent videoPokerGameIntent = new Intent(mActivity, cls);
				videoPokerGameIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				mActivity.startActivity(videoPokerGameIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (url.startsWith(dfmpPrefix + "GameBlackJack")) {
			Class<?> cls;
			try {
				cls = Class.forName("com.rnftechs.blackjack.activities.SplashScreenActivity");
				Intent blackJackGameIntent = new Intent(mActivity, cls);
				blackJackGameIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				mActivity.startActivity(blackJackGameIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (url.startsWith(dfmpPrefix + "GameIAPVideoPoker")) {
			Class<?> cls;
			try {
				cls = Class.forName("com.rnftechs.videopoker.activities.SplashScreenActivity");
				Intent videoPokerGameIntent = new Intent(mActivity, cls);
				videoPokerGameIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				mActivity.startActivity(videoPokerGameIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (url.startsWith(dfmpPrefix + "GameIAPBlackJack")) {
			Class<?> cls;
			try {
				cls = Class.forName("com.rnftechs.blackjack.activities.SplashScreenActivity");
				Intent blackJackGameIntent = new Intent(mActivity, cls);
				blackJackGameIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				mActivity.startActivity(blackJackGameIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Unmatched URLs return false; every branch above returns true unless it returned
			// earlier.
			return false;
		}
		return true;
	}

	private void download(String url) {
		// When a newer version of a stored file exists, the old file is removed and treated as
		// absent so it downloads again. The dialog then says queued when a download started and
		// already downloaded otherwise, and its View button opens the documents tools screen.
		DownloadManager dm = DownloadManager.getInstance(mActivity);
		DownloadedFile df = dm.getDownloadedFile(url);
		if (df != null && dm.isUpdatedVersionExists(df)) {
			dm.removeFile(df);
			df = null;
		}
		if (df == null) {
			dm.downloadAndSave(url);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		AlertDialog alert;
		builder.setMessage(df == null ? R.string.item_queued : R.string.item_already_downloaded)
				.setCancelable(false)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}
				)
				.setNegativeButton(R.string.view,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// open documents
								Intent intent = new Intent(mActivity, ToolsFragmentActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
								intent.putExtra("toolsActionParam", "Documents");
								mActivity.startActivity(intent);
							}
						}
				);
		alert = builder.create();
		alert.show();
	}

	public void showEntry(String itemId) {
		Intent intent;

		// Picks the fragment-based entry screen when the API level is at least HONEYCOMB_MR2 and
		// the createWithNewUI string resource parses as true, ignoring case; any other value, or
		// an exception while choosing, gives the classic entry screen.
		boolean useNewUiInXml = Boolean.parseBoolean(mActivity.getString(R.string.createWithNewUI));

		try {
			boolean sdkSupportsFragments = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;
			boolean useFragments = sdkSupportsFragments && useNewUiInXml;

			if (useFragments) {
				intent = new Intent(mActivity, EntryViewFragmentActivity.class);
			} else {
				intent = new Intent(mActivity, EntryViewActivity.class);
			}
		} catch (Exception e) {
			intent = new Intent(mActivity, EntryViewActivity.class);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("entryId", itemId);
		mActivity.startActivity(intent);
	}

	String getServiceUrl() {
		return baseAppHelper.getServiceUrl();
	}

	public String getSessionId(boolean forced) {
		// Passes forced through to BaseAppHelper; doAction asks with false.
		return baseAppHelper.getSessionId(forced);
	}

	public String getInstanceId() throws Exception {
		// Throws whatever BaseAppHelper throws; the PushTag action catches it.
		return baseAppHelper.getInstanceId();
	}
}
