/*
 * Gives an Activity shared screen behaviour, driven by an ApplicationConfiguration: it builds the
 * header, the category row, the function buttons and either a scrolling tab bar or a sliding
 * section drawer, then routes taps to other activities. Configuration comes from the shared
 * BaseAppHelper through getApplicationConfiguration, which hands results back on the UI thread.
 * Every clickable view carries a tag that onClick uses to pick a route: a CategoryConfiguration, a
 * TabConfiguration, or a String action URL that doAction parses. Switching tabs from an activity
 * started without the "start" extra stores the target in static fields and finishes; the next
 * resumed activity that has "start" launches the target. onResume and onPause must be paired,
 * because onResume starts a 60-second badge refresh timer and binds NotificationService, and
 * onPause cancels and unbinds them.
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
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.talreria.core.BaseAppHelper.ApplicationConfigurationCallbackHandler;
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
import com.talreria.core.ui.SliderShape;
import com.talreria.core.ui.adapter.SlidingDrawerGridAdapter;

import java.net.URLDecoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance serves one activity. It implements OnClickListener so that tab, category, function
 * and offline buttons can all share the single onClick router below.
 */
public class BaseAppActivityHelper implements OnClickListener {
	private static final String TAG = "BaseAppActivityHelper";
	/**
	 * BaseAppHelpers
	 */
	private BaseAppHelper baseAppHelper;
	/**
	 * Activity
	 */
	private Activity mActivity;

	/**
	 * The highlighted tab view, set by setCurrentTab; changeCurrentTab restores its normal look
	 * before another tab takes over.
	 */
	private TextView currentTabButton;
	/**
	 * The category toggle whose key matched in initCategoryButtons; its tag is what
	 * getCurrentCategoryConfiguration returns.
	 */
	private ToggleButton currentCategoryButton;
	/**
	 * Passed as the category key when a String-tagged button runs an action URL; set only through
	 * setCurrentCategoryKey.
	 */
	private String currentCategoryKey;
	/**
	 * Static so a target stored by one activity's helper can be read by another activity's helper
	 * in onResume; restartTab and restartType are always written and cleared together with it.
	 */
	private static String restartKey;
	private static String restartTab;
	private static String restartType;
	private SharedPreferences prefs;
	/**
	 * Public and static; true exactly while the section drawer is open, as set by the two drawer
	 * listeners below.
	 */
	public static boolean haltTwitter = false;
	private ServiceConnection notificationServiceConnection;
	/**
	 * Non-null from startLoading until finishLoading dismisses it, which stops a second loading
	 * dialog from being stacked on the first.
	 */
	private Dialog progressDialog;
	/**
	 * Cached label text, filled by getPasskeyLabel or by any configuration callback passing
	 * through getApplicationConfiguration.
	 */
	private String passkeyLabel;
	/**
	 * Null means no refresh timer is running; onResume creates one only when this is null, and
	 * onPause cancels it and resets it to null.
	 */
	private Timer updateTabsUITimer;
	/**
	 * The configuration last given to initTabsUI; drawer item clicks look tabs up in it by grid
	 * position.
	 */
	ApplicationConfiguration ac;
	/**
	 * While the drawer is open, the data container is made unclickable and disabled so that taps
	 * on it do nothing until the drawer closes.
	 */
	SlidingDrawer.OnDrawerOpenListener onDrawerOpenListener = new SlidingDrawer.OnDrawerOpenListener() {
		public void onDrawerOpened() {
			BaseAppActivityHelper.haltTwitter = true;
			LinearLayout dcl = (LinearLayout) mActivity
					.findViewById(R.id.dataContainer);
			dcl.setClickable(false);
			dcl.setEnabled(false);
		}
	};

	/**
	 * Reverses the open listener: re-enables the data container, then clears the static flag.
	 */
	SlidingDrawer.OnDrawerCloseListener onDrawerCloseListener = new SlidingDrawer.OnDrawerCloseListener() {
		public void onDrawerClosed() {
			LinearLayout dcl = (LinearLayout) mActivity
					.findViewById(R.id.dataContainer);
			dcl.setClickable(true);
			dcl.setEnabled(true);
			BaseAppActivityHelper.haltTwitter = false;
		}
	};

	public interface NotificationCountResultHandler {
		public void onResult(int notificationCount);
	}

	/**
	 * Returns the cache when it is set. Otherwise it asks for configuration with a no-op callback
	 * and reads the label only from the synchronous return value. The "Passkey" fallback is not
	 * cached, so a later call tries again.
	 */
	public String getPasskeyLabel() {
		Log.wtf(TAG,"getPassKeyLabel");

		if (passkeyLabel == null) {
			ApplicationConfiguration applicationConfiguration = getApplicationConfiguration(new ApplicationConfigurationCallbackHandler() {
				@Override
				public void onResult(
						ApplicationConfiguration applicationConfiguration) {
				}
			});
			if (applicationConfiguration != null) {
				passkeyLabel = applicationConfiguration
						.getPasskeyLabelText();
			} else {
				return "Passkey";
			}
		}
		return passkeyLabel;
	}

	/**
	 * BaseAppHelper is fetched with the application context rather than the activity.
	 */
	public BaseAppActivityHelper(Activity activity) {
		super();
		mActivity = activity;
		baseAppHelper = BaseAppHelper.getInstance(activity
				.getApplicationContext());

	}

	public ApplicationConfiguration getApplicationConfiguration(
			ApplicationConfigurationCallbackHandler handler) {
		return getApplicationConfiguration(handler, true);
	}

	/**
	 * Returns whatever BaseAppHelper returns at once, which may be null. Separately, the wrapped
	 * callback stores the passkey label and then posts the caller's handler to the UI thread.
	 * Exceptions thrown by the handler are logged there and never reach the caller.
	 */
	public ApplicationConfiguration getApplicationConfiguration(
			final ApplicationConfigurationCallbackHandler handler,
			boolean showDialog) {
		Log.wtf(TAG,"getApplicationConfiguration ");

		return baseAppHelper.getApplicationConfiguration(false,
				new ApplicationConfigurationCallbackHandler() {
					@Override
					public void onResult(
							final ApplicationConfiguration applicationConfiguration) {
						BaseAppActivityHelper.this.passkeyLabel = applicationConfiguration
								.getPasskeyLabelText();
						Utils.disableThreadPolicy();
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								try {
									handler.onResult(applicationConfiguration);
								} catch (Exception e) {
									Log.e(TAG,
											"getApplicationConfiguration",e);
								}
							}
						});
					}

				}, showDialog);
	}

	/**
	 * Does nothing if a dialog already exists or the activity is finishing. The dialog uses a
	 * translucent, title-less theme, and any failure to show it is ignored.
	 */
	public void startLoading() {
		Log.wtf(TAG,"startLoading ");

		if (progressDialog == null && !mActivity.isFinishing()) {
			progressDialog = new Dialog(mActivity,
					android.R.style.Theme_Translucent_NoTitleBar);
			progressDialog.setContentView(R.layout.progress_dialog);
			try {
				progressDialog.show();
			} catch (Exception e) {
				// ignore failures to show the dialog
			}
		}
	}

	/**
	 * Dismisses and forgets the dialog only while it is showing and the activity is not finishing;
	 * in every other case the reference is kept.
	 */
	public void finishLoading() {
		Log.wtf(TAG,"finishLoading ");

		if (progressDialog != null && progressDialog.isShowing()
				&& !mActivity.isFinishing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Builds a top-to-bottom gradient of three stops from the nav bar tint (lighter, base, darker)
	 * with a 1 px black border.
	 */
	protected GradientDrawable getNavigationBarDrawable(
			ApplicationConfiguration ac) {
		Log.wtf(TAG,"getNavigationBarDrawable ");

		int baseColor = Utils.getColorValue(ac.getNavBarTint());
		int topColor = Utils.lighter(baseColor);
		int bottomColor = Utils.darker(baseColor);
		GradientDrawable drawable = new GradientDrawable(Orientation.TOP_BOTTOM,
				new int[] { topColor, baseColor, bottomColor });
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setStroke(1, mActivity.getResources().getColor(R.color.black));
		return drawable;
	}

	/**
	 * The slider shape gets the lighter colour for its first and third arguments and the darker
	 * one for its second.
	 */
	protected Drawable getSliderDrawable(ApplicationConfiguration ac) {
		int baseColor = Utils.getColorValue(ac.getSectionTabBarColor());
		int topColor = Utils.lighter(baseColor);
		int bottomColor = Utils.darker(baseColor);

		Drawable slideShape = new SliderShape(topColor, bottomColor, topColor,
				mActivity);

		return slideShape;
	}

	/**
	 * Returns the section tab bar colour unchanged; the drawer content background uses it.
	 */
	protected int getSliderContentBgColor(ApplicationConfiguration ac) {
		Log.wtf(TAG,"getSliderContentBgColor ");

		int baseColor = Utils.getColorValue(ac.getSectionTabBarColor());
		int bottomColor = Utils.darker(baseColor);
		return baseColor;
	}

	/**
	 * Uses the stops lighter, darker, darker, so the bottom two thirds of the tab bar share the
	 * darker colour.
	 */
	public GradientDrawable getTabBarDrawable(ApplicationConfiguration ac) {
		int baseColor = Utils.getColorValue(ac.getSectionTabBarColor());
		int topColor = Utils.lighter(baseColor);
		int bottomColor = Utils.darker(baseColor);
		GradientDrawable drawable = new GradientDrawable(Orientation.TOP_BOTTOM,
				new int[] { topColor, bottomColor, bottomColor });
		drawable.setShape(GradientDrawable.RECTANGLE);
		return drawable;
	}

	/**
	 * Unpressed buttons use the nav bar gradient; pressed buttons use a gray-to-black gradient.
	 * Both have 5 px rounded corners and a 1 px gray border.
	 */
	protected Drawable getNavigationButtonsDrawable(
			ApplicationConfiguration ac) {
		int baseColor = Utils.getColorValue(ac.getNavBarTint());
		int bottomColor = Utils.darker(baseColor);
		int topColor = Utils.lighter(baseColor);
		int btnBottomColor = mActivity.getResources().getColor(R.color.black);
		int btnTopColor = mActivity.getResources().getColor(R.color.gray);

		GradientDrawable backgroundA = new GradientDrawable(
				Orientation.TOP_BOTTOM, new int[] { topColor, baseColor,
						bottomColor });
		GradientDrawable backgroundB = new GradientDrawable(
				Orientation.TOP_BOTTOM, new int[] { btnTopColor, btnBottomColor,
						btnBottomColor });

		backgroundA.setShape(GradientDrawable.RECTANGLE);
		backgroundB.setShape(GradientDrawable.RECTANGLE);

		backgroundA.setCornerRadius(5);
		backgroundB.setCornerRadius(5);
		backgroundA.setStroke(1, mActivity.getResources().getColor(R.color.gray));
		backgroundB.setStroke(1, mActivity.getResources().getColor(R.color.gray));

		StateListDrawable drawable = new StateListDrawable();
		// The negated state_pressed entry matches every state in which the button is not pressed,
		// so the two entries cover all cases.
		drawable.addState(new int[] { -android.R.attr.state_pressed },
				backgroundA);
		drawable.addState(new int[] { android.R.attr.state_pressed },
				backgroundB);

		return drawable;
	}

	/**
	 * Only the pressed state has a drawable, so an idle tab shows no background of its own and
	 * only a press shows the fill.
	 */
	public Drawable getTabButtonsDrawable(ApplicationConfiguration ac) {
		GradientDrawable backgroundB = new GradientDrawable(
				Orientation.TOP_BOTTOM, new int[] { 0x66FFFFFF, 0x66FFFFFF });
		backgroundB.setShape(GradientDrawable.RECTANGLE);
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_pressed },
				backgroundB);

		return drawable;
	}

	/**
	 * The same flat fill without any state, so it is always drawn; it marks the active tab.
	 */
	public Drawable getActiveTabButtonsDrawable(ApplicationConfiguration ac) {
		GradientDrawable background = new GradientDrawable(Orientation.TOP_BOTTOM,
				new int[] { 0x66FFFFFF, 0x66FFFFFF });
		background.setShape(GradientDrawable.RECTANGLE);
		return background;
	}

	/**
	 * Shows either the client name as text or the configured header image, then applies the nav
	 * bar gradient to the header in both cases.
	 */
	protected void initBaseUI(ApplicationConfiguration ac) throws Exception {
		String headerImgUrl = ac.getHeaderImage();
		if (headerImgUrl == null || headerImgUrl.length() == 0) {
			TextView logoText = (TextView) mActivity
					.findViewById(R.id.logoText);
			logoText.setVisibility(View.VISIBLE);
			String title = ac.getClientName();
			logoText.setText(title);
			logoText.setTextColor(Utils.getColorValue(ac.getTableCellColor()));
			// Text starts at 24 dip and shrinks one dip per loop until the measured title fits
			// three quarters of the screen width. For example, on a 480-wide screen the limit is
			// 360, and a title measuring 400 at 24 dip drops step by step until it measures 360 or
			// less.
			float textSize = 24f;
			logoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

			float textWidth = logoText.getPaint().measureText(title);
			float allocatedWidth = Utils.getScreenWidth() * 3 / 4;
			while (textWidth > allocatedWidth) {
				textSize--;
				logoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
				textWidth = logoText.getPaint().measureText(title);
			}
		} else {
			// Any failure while finding or loading the logo image is swallowed, which leaves the
			// header without a logo.
			try {
				ImageView headerImg = (ImageView) mActivity
						.findViewById(R.id.logoImage);
				headerImg.setVisibility(View.VISIBLE);

				Utils.setDrawableWithActivity(mActivity, headerImg, headerImgUrl, headerImg
						.getWidth(), headerImg.getHeight());
			} catch (Exception e) {
			}
		}

		RelativeLayout headerContainer = (RelativeLayout) mActivity
				.findViewById(R.id.headerContainer);
		headerContainer
				.setBackgroundDrawable(getNavigationBarDrawable(ac));
	}

	/**
	 * Rebuilds the category toggle row for one tab and marks the toggle whose key matches. It then
	 * decides whether the category row, the section navigation and the header bar are shown, with
	 * non-null category-level flags taking priority.
	 */
	protected void initCategoryButtons(ApplicationConfiguration ac, TabConfiguration tc, String key) {
		// Only the part before the first "-" is compared, so "news-2" matches category "news". A
		// key that begins with "-" (index 0) is compared whole.
		int indx = key.indexOf("-");
		CategoryConfiguration currentCategoryConfiguration = null;
		if (indx > 0) {
			key = key.substring(0, indx);
		}
		LinearLayout categoryContainer = (LinearLayout) mActivity
				.findViewById(R.id.categoriesContainer);
		categoryContainer.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int baseColor = Utils.getColorValue(ac.getCategoryButtonColor());
		int count = 0;
		for (CategoryConfiguration cc : tc.getCategories()) {
			ToggleButton categoryButton = (ToggleButton) inflater.inflate(
					R.layout.category_button, null);
			categoryButton.setText(cc.getTitle());
			categoryButton.setTextOff(cc.getTitle());
			categoryButton.setTextOn(cc.getTitle());
			categoryButton.setTag(cc);
			categoryButton.setOnClickListener(this);
			// The matching toggle is checked and made unclickable, so tapping the current category
			// does not navigate again.
			if (cc.getKey().equals(key)) {
				categoryButton.setChecked(true);
				currentCategoryButton = categoryButton;
				currentCategoryButton.setClickable(false);
				currentCategoryConfiguration = cc;
			}
			// The first and last flags let the drawable treat the row's ends differently. With one
			// category, both flags are true for that button.
			categoryButton.setBackgroundDrawable(Utils
					.getCategoryButtonDrawable(mActivity.getResources(),
							baseColor, count == 0,
							count == tc.getCategories().size() - 1));

			categoryContainer.addView(categoryButton);
			count++;
		}

		// A non-null category flag decides the row's visibility; otherwise the tab's own
		// displayGroupNavigation flag decides it.
		if (currentCategoryConfiguration != null
				&& currentCategoryConfiguration.getDisplayGroupNav() != null) {
			if (currentCategoryConfiguration.getDisplayGroupNav()) {
				categoryContainer.setVisibility(View.VISIBLE);
			} else {
				categoryContainer.setVisibility(View.GONE);
			}
		} else {
			if (tc.isDisplayGroupNavigation()) {
				categoryContainer.setVisibility(View.VISIBLE);
			} else {
				categoryContainer.setVisibility(View.GONE);
			}
		}

		// This step runs only with a matched category and a non-null flag; otherwise the section
		// navigation is left as it is. Showing it picks the drawer holder or the tab bar by style,
		// and hiding it hides both.
		if (currentCategoryConfiguration != null
				&& currentCategoryConfiguration.getDisplaySectionNav() != null) {
			RelativeLayout tabContainer = (RelativeLayout) mActivity
					.findViewById(R.id.tabsContainer);
			LinearLayout dhc = (LinearLayout) mActivity
					.findViewById(R.id.drawerHolder);
			if (currentCategoryConfiguration.getDisplaySectionNav()) {
				if (ac.getSectionTabBarStyle().equals("DFM-Drawer-A")) {
					dhc.setVisibility(View.VISIBLE);
				} else {
					tabContainer.setVisibility(View.VISIBLE);
				}
			} else {
				tabContainer.setVisibility(View.GONE);
				dhc.setVisibility(View.GONE);
			}
		}
		// As above, the header bar is changed only when the matched category gives a non-null
		// flag.
		if (currentCategoryConfiguration != null
				&& currentCategoryConfiguration.getDisplayHeaderBar() != null) {
			RelativeLayout hc = (RelativeLayout) mActivity
					.findViewById(R.id.headerContainer);
			if (currentCategoryConfiguration.getDisplayHeaderBar()) {
				hc.setVisibility(View.VISIBLE);
			} else {
				hc.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Called on each touch of the tab scroller and after a tab is centred, so the arrows follow
	 * the scroll position.
	 */
	public void processTabArrows() {
		final HorizontalScrollView tabsScroll = (HorizontalScrollView) mActivity
				.findViewById(R.id.tabsScroll);
		int scrollX = tabsScroll.getScrollX();
		int rightShift = tabsScroll.getWidth() - tabsScroll.getPaddingRight();
		// Width of content still hidden to the right, with a 20 px slack. Example: child right
		// 1000, scrollX 300, width 480, right padding 20 gives rightShift 460 and rightExtra 220,
		// so the right arrow is shown. Needs child 0 to exist.
		int rightExtra = tabsScroll.getChildAt(0).getRight() - scrollX - rightShift - 20;
		// The left arrow is hidden only when the row is scrolled fully to the start.
		if (scrollX == 0) {
			mActivity.findViewById(R.id.left).setVisibility(View.INVISIBLE);
		} else {
			mActivity.findViewById(R.id.left).setVisibility(View.VISIBLE);

		}
		if (rightExtra <= 0) {
			mActivity.findViewById(R.id.right).setVisibility(View.INVISIBLE);

		} else {
			mActivity.findViewById(R.id.right).setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Remembers the configuration for drawer clicks. The drawer style string selects the sliding
	 * drawer; any other style builds the tab bar, with this helper as the click listener.
	 */
	public void initTabsUI(final ApplicationConfiguration ac) throws Exception {
		this.ac = ac;
		if (ac.getSectionTabBarStyle().equals("DFM-Drawer-A")) {
			initDrawerUI(ac);
		} else {
			initTabsUI(ac, this);
		}
	}

	/**
	 * Builds one tab view per configured tab inside the scrolling tab bar, hides the drawer
	 * holder, and finally refreshes the badges.
	 */
	public void initTabsUI(final ApplicationConfiguration ac,
			final OnClickListener onClickListener) throws Exception {
		HorizontalScrollView tabsScroll = (HorizontalScrollView) mActivity
				.findViewById(R.id.tabsScroll);
		// Returning false leaves the touch unconsumed, so the scroll view still scrolls while the
		// arrows are updated.
		tabsScroll.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(final View v, MotionEvent event) {
				processTabArrows();
				return false;
			}
		});

		RelativeLayout tabsContainer = (RelativeLayout) mActivity
				.findViewById(R.id.tabsContainer);
		// In ListViewActivity the tab bar gets a fixed height of 55 dp.
		if (mActivity instanceof ListViewActivity) {
			LinearLayout.LayoutParams tccLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					Utils.dpToScaledPixels(mActivity.getBaseContext(), 55));
			tabsContainer.setLayoutParams(tccLayoutParams);
		}
		tabsContainer.setVisibility(View.VISIBLE);

		LinearLayout dhc = (LinearLayout) mActivity
				.findViewById(R.id.drawerHolder);
		if (dhc != null) {
			dhc.setVisibility(View.GONE);
		}

		LinearLayout tabsContent = (LinearLayout) tabsContainer
				.findViewById(R.id.tabsContent);

		String imgSrc = ac.getSectionTabBarImageSrc();
		if (imgSrc != null && imgSrc.length() > 0) {
			ImageView img = (ImageView) tabsContainer
					.findViewById(R.id.tabBarImage);
			img.setVisibility(View.VISIBLE);
			Utils.setDrawableWithActivity(mActivity, img, imgSrc, img.getWidth(), img.getHeight());
		}

		tabsContainer.setBackgroundDrawable(getTabBarDrawable(ac));

		tabsContent.removeAllViews();
		ArrayList<TabConfiguration> tabs = ac.getTabs();
		final int size = getTabIconSize();
		DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
		// Tab width is the screen width minus 22 dp, divided evenly in integer pixels, but never
		// less than 56 dp. For example, if 22 dp is 33 px on a 720 px screen, 5 tabs get 687/5 =
		// 137 px. With 12 tabs, 687/12 = 57, which is below an 84 px minimum, so the row grows
		// wider than the screen and scrolls.
		float tabWidth = ((metrics.widthPixels - Utils.dpToScaledPixels(mActivity, 22)) / tabs
				.size());
		float dpTabWidth = Math.max(Utils.dpToScaledPixels(mActivity, 56),
				tabWidth);
		final Typeface tf = Utils.getTypeface(mActivity, ac
				.getSectionTabBarFontName());

		for (TabConfiguration tc : tabs) {
			final View tabDesc = mActivity.getLayoutInflater().inflate(
					R.layout.tab, null);
			final TextView tabButton = (TextView) tabDesc
					.findViewById(R.id.tabContent);
			tabButton.setText(tc.getTitle());
			if (tf != null) {
				tabButton.setTypeface(tf);
			}

			// Label size follows screen width: below 480 gives 7 sp, 480 to 639 gives 9 sp, 640 to
			// 799 gives 10 sp, and 800 or more gives 11 sp.
			if (Utils.getScreenWidth() >= 480
					&& Utils.getScreenWidth() < 640) {
				tabButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);

			} else if (Utils.getScreenWidth() < 480) {
				tabButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 7);

			} else if (Utils.getScreenWidth() >= 800) {
				tabButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);

			} else {
				tabButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);

			}

			tabButton.setLayoutParams(new RelativeLayout.LayoutParams(
					(int) dpTabWidth, RelativeLayout.LayoutParams.FILL_PARENT));
			tabButton.setTextColor(Utils.getColorValue(tc.getTitleColor()));
			tabButton.setBackgroundDrawable(getTabButtonsDrawable(ac));
			// The tab's TabConfiguration is its tag; onClick routes on it, and setCurrentTab finds
			// the view by it.
			tabButton.setTag(tc);

			// action posts to the UI thread and then calls fastAction. A null icon leaves the tab
			// without an image, and each icon is bounded to the square icon size.
			Utils.setDrawable(tc.getIcon(), size, size,
					new Utils.Action() {
						public void action(final Drawable icon) {
							Utils.disableThreadPolicy();
							mActivity.runOnUiThread(new Runnable() {
								public void run() {
									fastAction(icon);
								}
							});
						}

						public void fastAction(Drawable icon) {
							if (icon != null) {
								icon.setBounds(0, 0, size, size);
								tabButton
										.setCompoundDrawables(null, icon,
												null, null);
							}
						}
					});

			tabButton.setOnClickListener(onClickListener);
			tabsContent.addView(tabDesc);
		}

		updateNotificationCountsInTab(ac, false);

	}

	/**
	 * Sets up the section drawer in place of the tab bar. It collapses the tab bar, fills the
	 * drawer handle and a grid of sections, and opens the drawer automatically only on the first
	 * run recorded in preferences.
	 */
	private void initDrawerUI(final ApplicationConfiguration ac) {

		prefs = mActivity.getSharedPreferences("macroview", Context.MODE_PRIVATE);
		LinearLayout dhc = (LinearLayout) mActivity
				.findViewById(R.id.drawerHolder);
		dhc.setVisibility(View.VISIBLE);
		RelativeLayout tabsContainer = (RelativeLayout) mActivity
				.findViewById(R.id.tabsContainer);
		// In ListViewActivity the hidden tab bar also gets zero height so it takes up no space.
		if (mActivity instanceof ListViewActivity) {
			LinearLayout.LayoutParams tccLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, 0);
			tabsContainer.setLayoutParams(tccLayoutParams);
		}
		tabsContainer.setVisibility(View.GONE);
		RelativeLayout fc = (RelativeLayout) mActivity
				.findViewById(R.id.fragmentContent);
		String imgSrc = ac.getSectionTabBarImageSrc();
		if (imgSrc != null && imgSrc.length() > 0) {
			ImageView img = (ImageView) fc
					.findViewById(R.id.tabBarFragmentImage);
			img.setVisibility(View.VISIBLE);
		}
		ImageView handleImage = (ImageView) mActivity
				.findViewById(R.id.fragmentHandle);
		if (imgSrc != null && imgSrc.length() > 0) {

			Utils.setDrawableWithActivity(mActivity, handleImage, imgSrc, handleImage
					.getWidth(), handleImage.getHeight());
		} else {
			// Without a tab bar image the handle falls back to the bundled handle background.
			handleImage.setImageDrawable(mActivity.getResources().getDrawable(
					R.drawable.handle_bg));
		}
		// A failure while colouring the drawer content is ignored, and setup continues.
		try {
			RelativeLayout fcl = (RelativeLayout) mActivity
					.findViewById(R.id.fragmentContent);
			int slideBgColor = getSliderContentBgColor(ac);
			fcl.setBackgroundColor(slideBgColor);

		} catch (Exception e) {
		}

		SlidingDrawer slidingDrawer = (SlidingDrawer) mActivity
				.findViewById(R.id.fragmentDrawer);
		// The flag is read first and then written false straight away, so only the first call
		// after installation opens the drawer; every later call closes it.
		boolean isFirstTimeAppOpen = prefs.getBoolean("first_time_app_open",
				true);
		prefs.edit().putBoolean("first_time_app_open", false).commit();
		slidingDrawer.setOnDrawerOpenListener(onDrawerOpenListener);
		slidingDrawer.setOnDrawerCloseListener(onDrawerCloseListener);
		if (isFirstTimeAppOpen) {
			slidingDrawer.open();
		} else {
			slidingDrawer.close();
		}

		LinearLayout drawerHolder = (LinearLayout) mActivity
				.findViewById(R.id.drawerHolder);
		drawerHolder.setVisibility(View.VISIBLE);
		GridView sections = (GridView) mActivity.findViewById(R.id.gridSection);
		sections.setAdapter(new SlidingDrawerGridAdapter(mActivity, ac,
				mActivity));

		// These rules run in order and later ones overwrite earlier ones. With 5 tabs the 80 dp
		// column from the second rule is replaced by 100 dp and the top padding is 250 dp. With 7
		// or 8 tabs the result is 80 dp and 250 dp. With 9 tabs only the screen-width rule applies
		// and the padding is untouched. With more than 9 tabs the padding is 70 dp.
		if (Utils.getScreenWidth() <= 540) {
			sections.setColumnWidth(Utils.dpToScaledPixels(mActivity, 100));

		}

		if (ac.getTabs().size() <= 8) {
			sections.setColumnWidth(Utils.dpToScaledPixels(mActivity, 80));
			drawerHolder.setPadding(0, Utils.dpToScaledPixels(mActivity, 250),
					0, 0);
		}

		if (ac.getTabs().size() <= 6) {
			sections.setColumnWidth(Utils.dpToScaledPixels(mActivity, 100));
			drawerHolder.setPadding(0, Utils.dpToScaledPixels(mActivity, 250),
					0, 0);
		}

		if (ac.getTabs().size() > 9) {
			drawerHolder.setPadding(0, Utils.dpToScaledPixels(mActivity, 70),
					0, 0);
		}

		sections.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// The grid position indexes the stored configuration's tabs, and the tab's first
				// category decides the destination, so every tab needs at least one category.
				TabConfiguration currentTab = BaseAppActivityHelper.this.ac.getTabs().get(position);
				CategoryConfiguration categoryConfiguration = currentTab
						.getCategories().get(0);
				String type = categoryConfiguration.getType();
				String tabKey = currentTab.getKey();
				String categoryKey = categoryConfiguration.getKey();
				Intent in;
				final boolean start = mActivity.getIntent()
						.getBooleanExtra("start", false);

				// Without "start", this activity records the target in the static fields and
				// finishes; a resumed activity that has "start" then opens it. With "start", the
				// target is launched directly with "start" set, and this activity finishes.
				if (!start) {
					restartKey = categoryKey;
					restartTab = tabKey;
					restartType = type;
					mActivity.finish();
				} else {
					if (type.equals("List")) {
						in = getShowListIntent(tabKey, categoryKey);
					} else if (type.equals("Map")) {
						in = getShowOnTheMapIntent(null);
					} else if (type.equals("ListGrid")
							|| type.equals("List:Grid")) {
						in = getShowGridIntent(tabKey, categoryKey);
					} else if (type.equals("ListMetro")
							|| type.equals("List:Metro")) {
						in = getShowHorizontalListIntent(tabKey, categoryKey);
					} else {
						in = getShowListIntent(tabKey, categoryKey);
					}
					in.putExtra("start", Boolean.TRUE);
					mActivity.startActivity(in);
					mActivity.finish();
				}

			}
		});
	}

	/**
	 * Sets each tab's badge to its unread count. The tablet layout looks in the content view and
	 * the second tabs container, while the phone layout uses the tab bar. Any exception, such as a
	 * missing view, is swallowed and leaves the badges as they were.
	 */
	public void updateNotificationCountsInTab(
			final ApplicationConfiguration ac, boolean tablet) {
		try {
			RelativeLayout tabContainer;
			if (tablet) {
				tabContainer = (RelativeLayout) mActivity
						.findViewById(R.id.content);
			} else {
				tabContainer = (RelativeLayout) mActivity
						.findViewById(R.id.tabsContainer);
			}
			if (tabContainer != null) {
				LinearLayout tabsContent;
				if (tablet) {
					tabsContent = (LinearLayout) tabContainer
							.findViewById(R.id.tabsContent2);
				} else {
					tabsContent = (LinearLayout) tabContainer
							.findViewById(R.id.tabsContent);
				}

				for (int i = 0; i < tabsContent.getChildCount(); i++) {
					View tab = tabsContent.getChildAt(i);
					TextView tabButton = (TextView) tab
							.findViewById(R.id.tabContent);
					final TabConfiguration tc = (TabConfiguration) tabButton
							.getTag();
					final int notificationsCount = getNotificationCount(tc);
					TextView badge = (TextView) tab.findViewById(R.id.badge);

					// A zero count hides the badge entirely instead of showing "0".
					if (notificationsCount != 0) {
						badge.setVisibility(View.VISIBLE);
						badge.setText(String.valueOf(notificationsCount));
					} else {
						badge.setVisibility(View.GONE);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Counts unread headers across a tab's notification-group categories, using the stored content
	 * lists. A header counts if it is not viewed and its expiration is now or later. For example,
	 * three headers with one viewed and one expired give 1. A category without a stored list adds
	 * nothing.
	 */
	private static int getNotificationCount(TabConfiguration tc) {
		int unreadCount = 0;

		for (CategoryConfiguration cc : tc.getCategories()) {
			if (cc.isNotificationGroup()) {
				CategoryContentList ccl = BaseAppHelper.getResourceManager()
						.loadOldCategoryContentList(cc.getKey());
				if (ccl != null) {
					for (CategoryContent cc1 : ccl.getCategoryContent()) {
						for (ContentHeader tip : cc1.getHeaders()) {
							if (!tip.isViewed()
									&& tip.getExpirationDate().compareTo(
											new Date()) >= 0) {
								unreadCount++;
							}
						}
					}
				}
			}
		}

		return unreadCount;
	}

	/**
	 * Adds up the counts of all tabs and reports the sum. The handler runs when BaseAppHelper
	 * calls back, and it runs directly when a configuration is returned at once. Results are not
	 * moved to the UI thread here.
	 */
	public static void getTotalNotificationCount(final Context context, final NotificationCountResultHandler ncrHandler) {
		ApplicationConfigurationCallbackHandler acch = new ApplicationConfigurationCallbackHandler() {
			public void onResult(ApplicationConfiguration ac) {
				int totalCount = 0;
				for (TabConfiguration tc : ac.getTabs()) {
					totalCount += getNotificationCount(tc);
				}
				ncrHandler.onResult(totalCount);
			}
		};
		ApplicationConfiguration ac = BaseAppHelper.getInstance(context)
				.getApplicationConfiguration(false, acch, true);
		if (ac != null) {
			acch.onResult(ac);
		}
	}
	
	/**
	 * Tab icons are square, 32 dp per side.
	 */
	private int getTabIconSize() {
		return Utils.dpToScaledPixels(mActivity, 32);
	}

	/**
	 * Null until initCategoryButtons has matched a category.
	 */
	public CategoryConfiguration getCurrentCategoryConfiguration() {
		return currentCategoryButton == null ? null
				: (CategoryConfiguration) currentCategoryButton.getTag();
	}

	/**
	 * The offline button is checked by id first, because it carries no tag. Other views are routed
	 * by the type of their tag.
	 */
	public void onClick(final View v) {
		final int id = v.getId();
		if (id == R.id.offlineButton) {
			showOfflineAlert();
			return;
		}

		final Object o = v.getTag();

		if (o instanceof CategoryConfiguration) {
			CategoryConfiguration cc = (CategoryConfiguration) o;
			String type = cc.getType();
			// The tab key comes from this activity's own intent, since a category tag carries
			// none. Map categories ignore both keys.
			String tabKey = mActivity.getIntent().getStringExtra("tab");
			String categoryKey = cc.getKey();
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
			// A Timer thread waits 2000 ms and then, on the UI thread, unchecks the toggle that
			// was tapped.
			if (v instanceof ToggleButton) {
				new java.util.Timer().schedule(new TimerTask() {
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
		} else if (o instanceof TabConfiguration) {
			final TabConfiguration currentTab = (TabConfiguration) o;
			CategoryConfiguration categoryConfiguration = currentTab
					.getCategories().get(0);
			String type = categoryConfiguration.getType();
			String tabKey = currentTab.getKey();
			String categoryKey = categoryConfiguration.getKey();
			Intent in;

			// This follows the same start/restart rule as drawer clicks: without "start" the
			// target is stored and this activity finishes, and with "start" it is launched
			// directly.
			final boolean start = mActivity.getIntent().getBooleanExtra(
					"start", false);
			if (!start) {
				restartKey = categoryKey;
				restartTab = tabKey;
				restartType = type;
				mActivity.finish();
			} else {
				if (type.equals("List")) {
					in = getShowListIntent(tabKey, categoryKey);
				} else if (type.equals("Map")) {
					in = getShowOnTheMapIntent(null);
				} else if (type.equals("ListGrid") || type.equals("List:Grid")) {
					in = getShowGridIntent(tabKey, categoryKey);
				} else if (type.equals("ListMetro")
						|| type.equals("List:Metro")) {
					in = getShowHorizontalListIntent(tabKey, categoryKey);
				} else {
					in = getShowListIntent(tabKey, categoryKey);
				}
				in.putExtra("start", Boolean.TRUE);
				mActivity.startActivity(in);
				mActivity.finish();
			}

		} else if (o instanceof String) {
			// String tags are action URLs; they run with the current category key and no tab key.
			String url = (String) o;
			doAction(currentCategoryKey, null, url);
		}
	}

	/**
	 * The dialog cannot be cancelled by back or an outside tap; only OK closes it.
	 */
	public void showOfflineAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.offlineAlert).setMessage(R.string.offlineMessage).setCancelable(false).setPositiveButton(
				R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * A pending restart makes this activity finish. If it was started with "start", it first
	 * launches the stored target and clears the fields, so activities without "start" keep
	 * finishing until one that has it is reached. Setup below still runs after finish, and onPause
	 * undoes it.
	 */
	protected void onResume() {
		if (restartKey != null || restartTab != null) {
			final boolean start = mActivity.getIntent().getBooleanExtra(
					"start", false);
			if (start) {
				Intent in;
				if (restartType.equals("List")) {
					in = getShowListIntent(restartTab, restartKey);
				} else if (restartType.equals("Map")) {
					in = getShowOnTheMapIntent(null);
				} else if (restartType.equals("ListGrid")
						|| restartType.equals("List:Grid")) {
					in = getShowGridIntent(restartTab, restartKey);
				} else if (restartType.equals("ListMetro")
						|| restartType.equals("List:Metro")) {
					in = getShowHorizontalListIntent(restartTab, restartKey);
				} else {
					in = getShowListIntent(restartTab, restartKey);
				}
				in.putExtra("start", Boolean.TRUE);
				mActivity.startActivity(in);
				restartKey = null;
				restartTab = null;
				restartType = null;
			}
			mActivity.finish();
		}
		// The first run is 60 s after resume and it repeats every 60 s on the timer thread. The
		// drawer style selects the tablet badge layout. The isFinishing check skips updates once
		// the activity is closing.
		if (updateTabsUITimer == null) {
			updateTabsUITimer = new Timer();
			updateTabsUITimer.schedule(new TimerTask() {
				public void run() {
					final ApplicationConfigurationCallbackHandler handler = new ApplicationConfigurationCallbackHandler() {
						public void onResult(
								ApplicationConfiguration applicationConfiguration) {
							if (!mActivity.isFinishing()) {
								if (applicationConfiguration
										.getSectionTabBarStyle().equals(
												"DFM-Drawer-A")) {
									updateNotificationCountsInTab(
											applicationConfiguration, true);
								} else {
									updateNotificationCountsInTab(
											applicationConfiguration, false);
								}
							}
						}

					};
					// A configuration returned at once is posted to the UI thread here; one
					// delivered later arrives through the wrapper, which also posts to the UI
					// thread.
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
			}, 60 * 1000, 60 * 1000);
		}

		// Every activity except the splash screen binds NotificationService. With BIND_AUTO_CREATE
		// the service is created if needed while bound. The connection's callbacks do nothing, and
		// a bind failure is ignored.
		if (!(mActivity instanceof SplashScreenActivity)) {

			Intent i = new Intent(mActivity, NotificationService.class);
			notificationServiceConnection = new ServiceConnection() {

				@Override
				public void onServiceConnected(ComponentName name,
						IBinder service) {
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
				}
			};

			try {
				mActivity.bindService(i, notificationServiceConnection,
						Context.BIND_AUTO_CREATE);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Nulling the timer lets the next onResume create a fresh one. An unbind error, such as when
	 * no binding exists, is ignored.
	 */
	protected void onPause() {
		if (updateTabsUITimer != null) {
			updateTabsUITimer.cancel();
			updateTabsUITimer = null;
		}
		try {
			mActivity.unbindService(notificationServiceConnection);
			notificationServiceConnection = null;
		} catch (Exception e) {
		}
	}

	protected void onStart() {

	}

	protected void showList(String tabKey, String categoryKey) {
		mActivity.startActivity(getShowListIntent(tabKey, categoryKey));
	}

	/**
	 * The list, grid and horizontal intents all target ListViewActivity and differ only in the
	 * extra name that carries the category key ("category", "grid" or "horizontal").
	 */
	private Intent getShowListIntent(String tabKey, String categoryKey) {
		Intent in = new Intent(mActivity, ListViewActivity.class);
		in.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		in.putExtra("category", categoryKey);
		in.putExtra("tab", tabKey);
		return in;
	}

	protected void showOnTheMap(String tabKey, String itemId) {
		mActivity.startActivity(getShowOnTheMapIntent(itemId));
	}

	/**
	 * Returns null when the map activity class cannot be loaded by name. The item id is passed as
	 * the "itemId" extra.
	 */
	private Intent getShowOnTheMapIntent(String itemId) {
		Intent in;
		try {
			if (App.getManufacturer().toLowerCase().equals(App.AMAZON)) {
				in = new Intent(mActivity, Class
						.forName("com.talreria.core.MapActivityForKindle"));
			} else {
				in = new Intent(mActivity, Class
						.forName("com.talreria.core.MapActivityForKindle"));
			}
			in.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			in.putExtra("itemId", itemId);
			return in;
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "Unable to find MapViewActivity class", e);
		}
		return null;
	}

	/**
	 * Works like the map intent but starts the activity at once with a "listId" extra; a missing
	 * class is only logged.
	 */
	protected void showListOnTheMap(String tabKey, String listId) {
		Intent in;
		try {
			if (App.getManufacturer().toLowerCase().equals(App.AMAZON)) {
				in = new Intent(mActivity, Class
						.forName("com.talreria.core.MapActivityForKindle"));
			} else {
				in = new Intent(mActivity, Class
						.forName("com.talreria.core.MapActivityForKindle"));
			}
			in.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			in.putExtra("listId", listId);
			mActivity.startActivity(in);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "Unable to find MapViewActivity class", e);
		}
	}

	/**
	 * Restores the previous tab's normal colour, background and icon, then highlights the new tab.
	 * The previous view is captured in a final local variable because the icon may load after
	 * currentTabButton has changed.
	 */
	public void changeCurrentTab(ApplicationConfiguration ac, TabConfiguration tc) {
	     
		if (currentTabButton != null) {

			TabConfiguration ctc = (TabConfiguration) currentTabButton.getTag();

			currentTabButton.setPressed(false);
			currentTabButton.setClickable(true);
			int titleColor = Utils.getColorValue(ctc.getTitleColor());
			currentTabButton.setTextColor(titleColor);
			currentTabButton.setBackgroundDrawable(getTabButtonsDrawable(ac));
			final TextView previousTabButton = currentTabButton;
			final int size = getTabIconSize();
			Utils.setDrawable(ctc.getIcon(), size, size, new Utils.Action() {
				public void action(final Drawable icon) {
					Utils.disableThreadPolicy();
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							fastAction(icon);
						}
					});
				}

				public void fastAction(Drawable icon) {
					if (icon != null) {
						icon.setBounds(0, 0, size, size);
						previousTabButton
								.setCompoundDrawables(null, icon, null, null);
					}
				}
			});
		}
		setCurrentTab(ac, tc);
	}
	
	
	/**
	 * Finds the tab view by its tag, gives it the highlight colour, the active fill and the
	 * highlight icon if one is set, and makes it unclickable. If no view matches, it only
	 * refreshes the arrows.
	 */
	public void setCurrentTab(final ApplicationConfiguration ac, final TabConfiguration tc) {
		currentTabButton = (TextView) mActivity.findViewById(R.id.tabsContent)
				.findViewWithTag(tc);
		if (currentTabButton != null) {
			currentTabButton.setPressed(true);
			currentTabButton.setClickable(false);
			int titleHighlightColor = Utils
					.getColorValue(tc.getTitleHighlightColor());
			currentTabButton.setTextColor(titleHighlightColor);
			currentTabButton.setBackgroundDrawable(getActiveTabButtonsDrawable(ac));
			if (!Utils.isEmpty(tc.getIconHighlight())) {
				final TextView highlightedTabButton = currentTabButton;
				final int size = getTabIconSize();
				Utils.setDrawable(tc.getIconHighlight(), size, size,
						new Utils.Action() {
							public void action(final Drawable icon) {
								Utils.disableThreadPolicy();
								mActivity.runOnUiThread(new Runnable() {
									public void run() {
										fastAction(icon);
									}
								});
							}

							public void fastAction(Drawable icon) {
								if (icon != null) {
									icon.setBounds(0, 0, size, size);
									highlightedTabButton.setCompoundDrawables(null,
											icon, null, null);
								}
							}
						});
			}
			if (mActivity.findViewById(R.id.tabsScroll) != null) {
				// 100 ms later, on the UI thread, the bar scrolls to centre the tab: left minus
				// (bar width / 2 - tab width / 2). For example, left 600, bar 480 and tab 120 give
				// 600 - (240 - 60) = 420.
				TimerTask tt = new TimerTask() {
					public void run() {
						Utils.disableThreadPolicy();
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								HorizontalScrollView tabsScroll = (HorizontalScrollView) mActivity
										.findViewById(R.id.tabsScroll);
								tabsScroll.scrollTo(
										currentTabButton.getLeft()
												- (tabsScroll.getWidth() / 2 - currentTabButton
														.getWidth() / 2), 0);
								processTabArrows();
							}
						});
					}
				};
				new Timer().schedule(tt, 100);
			}
		} else {
			processTabArrows();

		}

	}

	protected void showGrid(String tabKey, String categoryKey) {
		mActivity.startActivity(getShowGridIntent(tabKey, categoryKey));
	}

	protected void showHorizontalList(String tabKey, String categoryKey) {
		mActivity.startActivity(getShowHorizontalListIntent(tabKey, categoryKey));
	}
	private Intent getShowGridIntent(String tabKey, String categoryKey) {
		Intent in = new Intent(mActivity, ListViewActivity.class);
		in.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		in.putExtra("grid", categoryKey);
		in.putExtra("tab", tabKey);
		return in;
	}
	private Intent getShowHorizontalListIntent(String tabKey, String categoryKey) {
		Intent in = new Intent(mActivity, ListViewActivity.class);
		in.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		in.putExtra("horizontal", categoryKey);
		in.putExtra("tab", tabKey);
		return in;
	}
	/**
	 * On a root screen (no category, grid or tab extras, and not a search) the user must confirm
	 * before the activity finishes. Anywhere else, back opens a fresh ListViewActivity marked
	 * "start" and finishes this one.
	 */
	public void onBackPressed() {
		final String categoryKey = mActivity.getIntent().getStringExtra(
				"category");
		final String gridKey = mActivity.getIntent().getStringExtra("grid");
		final String tabKey = mActivity.getIntent().getStringExtra("tab");
		if (!Intent.ACTION_SEARCH.equals(mActivity.getIntent().getAction())
				&& (categoryKey == null && gridKey == null && tabKey == null)) {

			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setMessage(
					mActivity.getResources().getString(R.string.alertCloseWindow)).setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							mActivity.finish();
						}
					}).setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			builder.show();

		} else {
			Intent in = new Intent(mActivity, ListViewActivity.class);
			in.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			in.putExtra("start", Boolean.TRUE);
			mActivity.startActivity(in);
			mActivity.finish();
		}
	}

	/**
	 * Runs an action URL and returns true when it was handled here. It returns false for Redirect,
	 * InBrowserUrlRedirect and unknown actions, so the caller can process them. Every URL is
	 * reported to the resource manager before any matching.
	 */
	public boolean doAction(final String categoryKey, final String tabKey,
			final String url) {
		BaseAppHelper.getResourceManager().notifyDfmp(getSessionId(false), tabKey,
				categoryKey, url);
		String prefix;
		Log.i("Action URL", url);
		if (url.startsWith("dfmp")) {
			prefix = url.substring(0, url.indexOf("://") + 3);
		} else {
			prefix = "dfmp://";
		}
		if (url.startsWith("tel:")) {
			// Only tel: URLs longer than 13 characters place a call; shorter ones are still
			// treated as handled.
			if (url.length() > 13) {
				Utils.callPhoneNumber(mActivity, Uri.parse(url));
			}
		} else if (url.startsWith(prefix + "Dial/")) {
			// Everything after "Dial/" is used as the number, without decoding.
			String phone = url.substring(prefix.length() + "Dial/".length());
			Utils.callPhoneNumber(mActivity, Uri.parse("tel:" + phone));
		} else if (url.startsWith(prefix + "Email/")) {
			String[] emailParams = url
					.substring(prefix.length() + "Email/".length()).split("&");
			String emailTo = null;
			String body = null;
			String subject = null;

			// A parameter without '=' is skipped. Values are URL-decoded, so '+' becomes a space.
			// Unknown names are ignored, and a repeated name keeps its last value.
			for (String param : emailParams) {
				int equalsSignIndex = param.indexOf("=");
				if (equalsSignIndex < 0) {
					continue;
				}
				String name = param.substring(0, equalsSignIndex);
				String value = param.substring(equalsSignIndex + 1);
				if ("to".equals(name)) {
					emailTo = URLDecoder.decode(value);
				} else if ("body".equals(name)) {
					body = URLDecoder.decode(value);
				} else if ("subject".equals(name)) {
					subject = URLDecoder.decode(value);
				}
			}
			Utils.sendEmail(mActivity, emailTo, subject, body, Utils.EMAIL_CONTENT_TYPE_PLAIN);
		} else if (url.startsWith(prefix + "SMS/")) {
			// Parsed like the Email action, but only "to" and "body" are read.
			String[] emailParams = url.substring(
					prefix.length() + "SMS/".length()).split("&");
			String smsTo = null;
			String body = null;

			for (String param : emailParams) {
				int equalsSignIndex = param.indexOf("=");
				if (equalsSignIndex < 0) {
					continue;
				}
				String name = param.substring(0, equalsSignIndex);
				String value = param.substring(equalsSignIndex + 1);
				if ("to".equals(name)) {
					smsTo = URLDecoder.decode(value);
				} else if ("body".equals(name)) {
					body = URLDecoder.decode(value);
				}
			}
			Utils.sendSMS(mActivity, smsTo, body);
		} else if (url.startsWith("sms:")) {
			// Everything after "sms:" is the recipient, and no body is sent.
			String smsTo = url.substring("sms:".length());
			Utils.sendSMS(mActivity, smsTo, null);
		} else if (url.startsWith(prefix + "Download/")) {
			String downloadUrl = url.substring(prefix.length()
					+ "Download/".length());
			download(downloadUrl);
		} else if (url.startsWith(prefix + "Browser/")) {
			String BrowserUrl = url.substring(prefix.length()
					+ "Browser/".length());
			mActivity.startActivity(new Intent("android.intent.action.VIEW",
					Uri.parse(BrowserUrl)));
		} else if (url.startsWith(prefix + "Redirect/")) {
			return false;
		} else if (url.startsWith(prefix + "InBrowserUrlRedirect/")) {
			return false;
		} else if (url.startsWith(prefix + "ContentList/")) {
			// The content list is opened with no tab key.
			showList(null, url.substring(prefix.length()
					+ "ContentList/".length()));
		} else if (url.startsWith(prefix + "PushTag/")) {
			// Tags are whatever follows the first "Change?". For example,
			// "PushTag/Change?sports,news" sends "sports,news". Without "Change?" nothing is sent,
			// but true is returned. Send errors are printed and the URL still counts as handled.
			String temp = url.substring(prefix.length() + "PushTag/".length());
			int k = temp.indexOf("Change?");
			if (k < 0) {
				return true;
			}
			String tags = temp.substring(k + ("Change?").length());
			try {
				BaseAppHelper.getResourceManager()
						.sendPushTags(tags, getInstanceId());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (url.startsWith(prefix + "Content/")) {
			showEntry(url.substring(prefix.length() + "Content/".length()));
		} else if (url.startsWith(prefix + "Item/")) {
			showEntry(url.substring(prefix.length() + "Item/".length()));
		} else if (url.startsWith(prefix + "Map/")) {
			showOnTheMap(null, url.substring(prefix.length() + "Map/".length()));
		} else if (url.startsWith(prefix + "MapList/")) {
			showListOnTheMap(null, url.substring(prefix.length()
					+ "MapList/".length()));
		} else if (url.startsWith(prefix + "Search")) {
			// A bare Search or "Search/" opens the system search UI. Otherwise the text after
			// "Search/" is sent as an ACTION_SEARCH query to the pager, using the tablet pager on
			// tablets.
			if (url.equals(prefix + "Search") || url.equals(prefix + "Search/")) {
				mActivity.onSearchRequested();
			} else {
				String query = url.substring(prefix.length() + "Search/".length());
				Intent in = new Intent(mActivity, FragmentTabsPager.class);
				if (App.getDeviceFeatures().isTablet()) {
					in = new Intent(mActivity, TabletFragmentTabsPager.class);
				}
				if (App.getDeviceFeatures().isTablet()) {
					in = new Intent(mActivity, TabletFragmentTabsPager.class);
				}
				in.setAction(Intent.ACTION_SEARCH);
				in.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				in.putExtra("query", query);
				mActivity.startActivity(in);
			}
		} else if (url.startsWith(prefix + "Rate")) {
			// These actions click the screen's own button, as a tap would.
			mActivity.findViewById(R.id.rateButton).performClick();
		} else if (url.startsWith(prefix + "PhotoShare/")) {
			// The second Intent is a copy of the first, and it is the copy that is started.
			Intent intent = new Intent(mActivity.getApplicationContext(),
					ImageThumbnailsActivity.class);
			Intent new_intent = new Intent(intent);
			mActivity.startActivity(new_intent);
		} else if (url.startsWith(prefix + "Bookmark")) {
			mActivity.findViewById(R.id.setBookmarkButton).performClick();
		} else if (url.startsWith(prefix + "Note")) {
			Intent in = new Intent(mActivity, EditNotesActivity.class);
			in.putExtra("note", new Note());
			mActivity.startActivity(in);
		} else if (url.startsWith(prefix + "Calendar/Add/")) {
			// The whole URL is decoded first, then each field is found by name. start, end and
			// location each end at the next "&", while title runs to the end of the string, so it
			// must come last. For example, "start=S&end=E&location=Hall&title=Talk" gives location
			// "Hall" and title "Talk".
			String str = URLDecoder.decode(url);

			int tag1 = "start=".length();
			int start1 = str.indexOf("start=") + tag1;
			int end1 = str.indexOf("&", start1);

			int tag2 = "end=".length();
			int start2 = str.indexOf("end=") + tag2;
			int end2 = str.indexOf("&", start2);

			int tag3 = "location=".length();
			int start3 = str.indexOf("location=") + tag3;
			int end3 = str.indexOf("&", start3);

			int tag4 = "title=".length();
			int start4 = str.indexOf("title=") + tag4;

			Intent calEvent = new Intent(Intent.ACTION_EDIT);
			calEvent.setType("vnd.android.cursor.item/event");

			// If either date fails to parse, the begin and end times are left out and the chooser
			// still opens.
			try {
				calEvent.putExtra("beginTime",
						Utils.parseDate(str.substring(start1, end1)).getTime());
				calEvent.putExtra("endTime",
						Utils.parseDate(str.substring(start2, end2)).getTime());
			} catch (ParseException ex) {
			}
			calEvent.putExtra("title", str.substring(start4));
			calEvent.putExtra("eventLocation", str.substring(start3, end3));
			mActivity.startActivity(Intent.createChooser(calEvent, mActivity.getString(R.string.addToCalendar)));
		} else if (url.startsWith(prefix + "Passkey/Add/")) {
			String passkey = url.substring(prefix.length()
					+ "Passkey/Add/".length());

			Passkey pk = new Passkey();
			pk.setKey(passkey);
			
			
			if (!pk.isHidden()) {
				// The existence check runs before savePasskey, so it reflects passkeys saved
				// before this URL. New keys get the swapped message when swappable, and the added
				// message otherwise.
				if (PasskeysManager.getInstance().havePasskey(passkey)) {
					Toast
						.makeText(
								mActivity,
								mActivity.getString(R.string.passkeyAlreadyAdded, getPasskeyLabel().toLowerCase()),
								Toast.LENGTH_LONG).show();
				}
				else {
					Toast
						.makeText(
								mActivity,
								pk.isSwappable() ? mActivity.getString(R.string.passkeySwapped, getPasskeyLabel()) : mActivity.getString(R.string.passkeyAdded, getPasskeyLabel()),
								Toast.LENGTH_LONG).show();
				}
			}
			
			PasskeysManager.getInstance().savePasskey(pk);
			// For a hidden key no message is shown, and the list restarts only after configuration
			// is fetched again. A visible key restarts the list at once.
			if (pk.isHidden()) {
				getApplicationConfiguration(new ApplicationConfigurationCallbackHandler() {

					public void onResult(
							ApplicationConfiguration applicationConfiguration) {
						Intent in = new Intent(mActivity, ListViewActivity.class);
						mActivity.startActivity(in);
						mActivity.finish();
					}

				}, true);
			} 
			else {
				Intent in = new Intent(mActivity, ListViewActivity.class);
				mActivity.startActivity(in);
				mActivity.finish();
			}
		} else if (url.startsWith(prefix + "Passkey")) {
			Intent in = new Intent(mActivity, EditPasskeyActivity.class);
			in.putExtra("passkey", new Passkey());
			mActivity.startActivity(in);
		} else if (url.startsWith(prefix + "EmbeddedVideo/")) {
			String videoUrl = url.substring(prefix.length()
					+ "EmbeddedVideo/".length());
			mActivity.startActivity(new Intent("android.intent.action.VIEW",
					Uri.parse(videoUrl)));
		} else if (url.startsWith(prefix + "Briefcase")) {
			// Opens the activity's options panel, as the soft-left key would.
			mActivity.getWindow().openPanel(
					Window.FEATURE_OPTIONS_PANEL,
					new KeyEvent(KeyEvent.ACTION_DOWN,
							KeyEvent.KEYCODE_SOFT_LEFT));
		} else if (url.startsWith(prefix + "GameTotalBlast")
				|| url.startsWith(prefix + "GameEmeraldFalls")
				|| url.startsWith(prefix + "GameWildHuskies")) {
			// Game activities are loaded by class name. If the class cannot be resolved, nothing
			// starts, and the URL still counts as handled.
			Class gameClass = Utils.stringToClass("com.talreria.core.UnityGameActivity");
			if (gameClass != null) {
				Intent in = new Intent(mActivity, gameClass);
				in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mActivity.startActivity(in);
			}

		} else if (url.startsWith(prefix + "GameRoulette")) {
			// Class.forName failures are caught and printed, so a missing game still returns true.
			try {
				Class gameClass = Class.forName("com.rnftechs.roulette.activities.SplashScreenActivity");
				Intent in = new Intent(mActivity, gameClass);
				in.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				mActivity.startActivity(in);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (url.startsWith(prefix + "GameIAPRoulette")) {
			try {
				Class gameClass = Class.forName("com.rnftechs.roulette.activities.SplashScreenActivity");
				Intent in = new Intent(mActivity, gameClass);
				in.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				mActivity.startActivity(in);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (url.startsWith(prefix + "GameVideoPoker")) {
			try {
				Class gameClass = Class.forName("com.rnftechs.videopoker.activities.SplashScreenActivity");
				Intent in = new Intent(mActivity, gameClass);
				in.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				mActivity.startActivity(in);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (url.startsWith(prefix + "GameBlackJack")) {
			try {
				Class gameClass = Class.forName("com.rnftechs.blackjack.activities.SplashScreenActivity");
				Intent in = new Intent(mActivity, gameClass);
				in.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				mActivity.startActivity(in);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (url.startsWith(prefix + "GameIAPVideoPoker")) {
			try {
				Class gameClass = Class.forName("com.rnftechs.videopoker.activities.SplashScreenActivity");
				Intent in = new Intent(mActivity, gameClass);
				in.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				mActivity.startActivity(in);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (url.startsWith(prefix + "GameIAPBlackJack")) {
			try {
				Class gameClass = Class.forName("com.rnftechs.blackjack.activities.SplashScreenActivity");
				Intent in = new Intent(mActivity, gameClass);
				in.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				mActivity.startActivity(in);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			return false;
		}
		return true;
	}

	/**
	 * A stored file with a newer version available is deleted and downloaded again. The dialog
	 * says "queued" whenever a download was started and "already downloaded" otherwise, and its
	 * View button opens the Documents section of ToolsActivity.
	 */
	private void download(String urlToDownload) {
		DownloadManager dm = DownloadManager.getInstance(mActivity);

		DownloadedFile df = dm.getDownloadedFile(urlToDownload);
		if (df != null && dm.isUpdatedVersionExists(df)) {
			dm.removeFile(df);
			df = null;
		}
		if (df == null) {
			dm.downloadAndSave(urlToDownload);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder
				.setMessage(
						df == null ? R.string.item_queued
								: R.string.item_already_downloaded)
				.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).setNegativeButton(R.string.view, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent in = new Intent(mActivity, ToolsActivity.class);
						in.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						in.putExtra("toolsActionParam", "Documents");
						mActivity.startActivity(in);
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void showEntry(final String id) {
		Intent in = new Intent(mActivity, EntryViewActivity.class);
		in.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		in.putExtra("entryId", id);
		mActivity.startActivity(in);
	}

	/**
	 * Either shows only the offline button, when the network is unreachable or the app is offline,
	 * or sets up the primary and secondary function buttons. Each function button shows an image,
	 * a shrunken label or a fallback, and carries its action URL as the tag that onClick runs.
	 */
	public void updateFunctionButtons(final ApplicationConfiguration ac) {
		final TextView primaryFuncButton = (TextView) mActivity
				.findViewById(R.id.primaryFunctionButton);
		final TextView secondaryFuncButton = (TextView) mActivity
				.findViewById(R.id.secondaryFunctionButton);
		final Button offlineButton = (Button) mActivity
				.findViewById(R.id.offlineButton);

		if (BaseAppHelper.getResourceManager().isNetworkUnreachable()) {
			primaryFuncButton.setVisibility(View.GONE);
			secondaryFuncButton.setVisibility(View.GONE);

			offlineButton.setVisibility(View.VISIBLE);
			offlineButton.setOnClickListener(this);
			offlineButton
					.setBackgroundDrawable(getNavigationButtonsDrawable(ac));
		} else {
			primaryFuncButton.setVisibility(View.VISIBLE);
			secondaryFuncButton.setVisibility(View.VISIBLE);
			offlineButton.setVisibility(View.GONE);

			// Images are bounded to 28 dp, while labels must fit within 32 dp.
			final int size = Utils.dpToScaledPixels(mActivity, 28);

			final float targetDrawableWidth = Utils.dpToScaledPixels(mActivity,
					32);
			if (!Utils.isEmpty(ac.getPrimaryFunctionImageSrc())) {
				Utils.setDrawable(ac.getPrimaryFunctionImageSrc(), size,
						size, new Utils.Action() {
									public void action(final Drawable icon) {
										Utils.disableThreadPolicy();
										mActivity.runOnUiThread(new Runnable() {
											public void run() {
												fastAction(icon);
											}
										});
									}

									public void fastAction(Drawable icon) {
										if (icon != null) {
											icon
													.setBounds(0, 0, size,
															size);
											primaryFuncButton
													.setCompoundDrawables(
															null, icon,
															null, null);
										}
									}
								});
			} else {
				if (!Utils.isEmpty(ac.getPrimaryFunctionLabel())) {

					primaryFuncButton.setText(ac
							.getPrimaryFunctionLabel());
					float targetWidth = targetDrawableWidth;

					// The label starts at 16 dip and loses 0.5 dip per step until it fits. For
					// example, if 32 dp is 48 px and the label measures 60 px at 16 dip, width
					// scales with size, so about 12.5 dip is reached after seven steps.
					float ts = 16.0f;
					primaryFuncButton.setTextSize(
							TypedValue.COMPLEX_UNIT_DIP, ts);
					float width = primaryFuncButton.getPaint().measureText(
							ac.getPrimaryFunctionLabel());
					while (width > targetWidth) {
						primaryFuncButton.setTextSize(
								TypedValue.COMPLEX_UNIT_DIP,
								(ts -= 0.5f));
						width = primaryFuncButton.getPaint().measureText(
								ac.getPrimaryFunctionLabel());
					}
				} else {
					// With no image and no label, the primary button shows the bundled search icon
					// and empty text.
					Drawable d = mActivity.getResources().getDrawable(R.drawable.search);
					d.setBounds(0, 0, size, size);
					primaryFuncButton.setCompoundDrawables(null, d, null, null);
					primaryFuncButton.setText("");
				}
			}

			if (!Utils.isEmpty(ac.getPrimaryFunctionUrl())) {
				primaryFuncButton.setTag(ac.getPrimaryFunctionUrl());
			} else {
				// With no configured URL, the tag defaults to the Search action, so a tap opens
				// search through doAction.
				primaryFuncButton.setTag("dfmp://" + "Search");
			}
			primaryFuncButton.setOnClickListener(this);
			primaryFuncButton.setBackgroundDrawable(getNavigationButtonsDrawable(ac));

			// This offline check runs after the primary button is set up and hides both function
			// buttons again. Nothing later makes them visible.
			if (BaseAppHelper.getResourceManager().isOffline()) {
				primaryFuncButton.setVisibility(View.GONE);
				secondaryFuncButton.setVisibility(View.GONE);

				offlineButton.setVisibility(View.VISIBLE);
				offlineButton.setOnClickListener(this);
				offlineButton
						.setBackgroundDrawable(getNavigationButtonsDrawable(ac));
			}

			if (!Utils.isEmpty(ac.getSecondaryFunctionImageSrc())) {
				Utils.setDrawable(ac.getSecondaryFunctionImageSrc(),
						size, size, new Utils.Action() {
									public void action(final Drawable icon) {
										Utils.disableThreadPolicy();
										mActivity.runOnUiThread(new Runnable() {
											public void run() {
												fastAction(icon);
											}
										});
									}

									public void fastAction(Drawable icon) {
										if (icon != null) {
											icon
													.setBounds(0, 0, size,
															size);
											secondaryFuncButton
													.setCompoundDrawables(
															null, icon,
															null, null);
										}
									}
								});
			} else {
				if (!Utils.isEmpty(ac.getSecondaryFunctionLabel())) {
					secondaryFuncButton.setText(ac
							.getSecondaryFunctionLabel());
					float targetWidth = targetDrawableWidth;

					float ts = 16.0f;
					secondaryFuncButton.setTextSize(
							TypedValue.COMPLEX_UNIT_DIP, ts);
					float width = secondaryFuncButton.getPaint().measureText(
							ac.getSecondaryFunctionLabel());
					while (width > targetWidth) {
						secondaryFuncButton.setTextSize(
								TypedValue.COMPLEX_UNIT_DIP,
								(ts -= 0.5f));
						width = secondaryFuncButton.getPaint().measureText(
								ac.getSecondaryFunctionLabel());
					}
				} else {
					// The secondary button is hidden when it has neither an image nor a label, yet
					// it still gets a tag and a listener below.
					secondaryFuncButton.setVisibility(View.GONE);
				}
			}

			if (!Utils.isEmpty(ac.getSecondaryFunctionUrl())) {
				secondaryFuncButton.setTag(ac.getSecondaryFunctionUrl());
			} else {
				secondaryFuncButton.setTag("dfmp://" + "Search");
			}
			secondaryFuncButton.setOnClickListener(this);
			secondaryFuncButton
					.setBackgroundDrawable(getNavigationButtonsDrawable(ac));
		}
	}

	public String getServiceUrl() {
		return baseAppHelper.getServiceUrl();
	}

	public String getSessionId(boolean forceNew) {
		return baseAppHelper.getSessionId(forceNew);
	}

	public String getInstanceId() throws Exception {
		return baseAppHelper.getInstanceId();
	}

	/**
	 * This key is what onClick passes to doAction for String-tagged buttons.
	 */
	public void setCurrentCategoryKey(String currentCategoryKey) {
		this.currentCategoryKey = currentCategoryKey;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	public void onDestroy() {

	}
}
