/*
 * Shows categories of content in an expandable list and turns a tap on an entry into the action
 * its content data type calls for. The activity only sets its layout. CursorLoaderListFragment
 * resolves a category key from its arguments or from orphan or push extras, picks an adapter from
 * the category's configured view type, and asks the resource manager for the category's content.
 * Each reply reaches the UI thread through mUpdateHandler, which fills, expands and decorates the
 * list, while search queries take their own path through initSearchContent and
 * loadCategoryContentList. Taps from the list and from the grid and horizontal adapters end in
 * contentHeaderClick, which dispatches to maps, nested lists, viewers, mail, dialling, SMS, QR
 * scanning, entry pages or games; each list fragment also keeps a RetainedFragment under its
 * category key.
 */
package com.talreria.core;

import android.Manifest;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.BriefcaseItem;
import com.talreria.core.model.CategoryConfiguration;
import com.talreria.core.model.CategoryContent;
import com.talreria.core.model.CategoryContentList;
import com.talreria.core.model.ContentHeader;
import com.talreria.core.model.ContentItem;
import com.talreria.core.model.TabConfiguration;
import com.talreria.core.model.Tweet;
import com.talreria.core.resources.NotificationManager;
import com.talreria.core.resources.XmlResourceLoadedCallback;
import com.talreria.core.tablet.fragment.SearchFragment;
import com.talreria.core.tablet.fragment.TabletEntryViewFragment;
import com.talreria.core.tablet.fragment.TabletMapViewFragment;
import com.talreria.core.tools.PermissionManager;
import com.talreria.core.ui.adapter.CategoriesContentHorizontalListAdapter;
import com.talreria.core.ui.adapter.CategoriesContentListAdapter;
import com.talreria.core.ui.adapter.CategoriesContentListGridAdapter;

import custom.android.support.v4.app.ExpandableListFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * The activity itself only sets the retained-instance layout; initUI does nothing and permission
 * results go straight to the superclass, so the behaviour sits in the nested fragments.
 */
public class LoaderCursorSupport extends MVLBaseAppActivity {

	/**
	 * Extra key that callByPhone sets to true on every dial intent it starts.
	 */
	public static String FROM_PHONE_CALL = "fromPhoneCall";
	/**
	 * Static, so shared by every list fragment: download skips opening a URL equal to it, and
	 * contentHeaderClick resets it to an empty string on each tap. When one tap receives the same
	 * content item twice, for instance a cached and then a fresh reply, only the first reply opens
	 * a viewer.
	 */
	public static String downloadURL = "";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_retain_instance);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void initUI(ApplicationConfiguration configuration) {
	}

	/**
	 * Expandable list showing the content of a category.
	 */
	public static class CursorLoaderListFragment extends ExpandableListFragment
			implements CategoriesContentListGridAdapter.ContentHeaderClickListener, CategoriesContentHorizontalListAdapter.HorizontalContentHeaderClick {
		// This is the Adapter being used to display the list's data.
		private CategoriesContentListAdapter mCategoriesContentListAdapter;
		/**
		 * Set by the listener of anim from the start to the end of the slide; while it is true
		 * mHandler ignores a tick, so a new entry is not written into a row that is still moving.
		 */
		private boolean isAnimationRunning = false;
		/**
		 * RetainedFragment found by, or added under, the category key as its tag, so a recreated
		 * list fragment for the same key finds the same instance.
		 */
		private Fragment mWorkFragment;
		/**
		 * These field handlers are replaced in onActivityCreated by handlers with callbacks; a
		 * message sent to one of these plain handlers before that reaches the default, empty
		 * handleMessage and has no effect.
		 */
		private Handler mHandler = new Handler(); //for animating
		private Handler mProgressHandler = new Handler();
		private Handler mUpdateHandler = new Handler(); //adapter update when thread finish loading
		/**
		 * Static ticker position shared across fragments; mHandler clamps and wraps it so it stays
		 * within the size of the current entry list.
		 */
		private static int tweetNumber;
		private Animation anim;
		/**
		 * Written by showList, before a nested list opens, with the key that was current, unless
		 * the view type is ListMultiView.
		 */
		public static String prevCategoryKey;
		boolean hasGrid = false;
		/**
		 * Set by initContent only when a category matches; when none matches the previous value
		 * stays, so an orphan category is built with the last configuration found.
		 */
		CategoryConfiguration cConfig = null;
		boolean openBriefcase = false;

		/**
		 * Refers to this fragment; the Collection:List branch of initContent casts it to
		 * OnChildClickListener, so that branch installs the same onChildClick as the common path.
		 */
		private CategoriesContentListGridAdapter.ContentHeaderClickListener contentHeaderClickListener = this;
		/**
		 * Reset at each ListMultiView load on a phone; once an HTML or SSID-required header has
		 * been opened from a reply, later such headers of the same reply are skipped, so one page
		 * is loaded.
		 */
		private boolean ignoreSecondCall = false;
		private String categoryKey;
		/**
		 * Created by scanQRCode only when the camera permission is missing;
		 * onRequestPermissionsResult reads it.
		 */
		public  PermissionManager permissionManager;


		/**
		 * True only for the first fragment that reads the isOrphan extra, because
		 * onActivityCreated clears it; initContent then falls back to ListMultiView when the key
		 * matches no configured category.
		 */
		private boolean isOrphan = false;

		/**
		 * Adds an entry only when the configuration has a briefcase item under the key. Keys
		 * containing "bookmark" in any case get the fixed title "Bookmarks", the others the item's
		 * title. The intent opens ImageThumbnailsActivity for photos and ToolsFragmentActivity
		 * otherwise, and carries the key as toolsActionParam.
		 */
		private void addBriefcaseMenuItem(SubMenu subMenu, String briefcaseKey,
				int icon, boolean isPhotos, boolean hasBadge, int badgeCount) {
			MVLBaseAppActivity act = ((MVLBaseAppActivity) getActivity());
			MenuItem bt;
			BriefcaseItem briefcaseItem = act.getApplicationConfiguration()
					.getBriefcaseItems().get(briefcaseKey);
			if (briefcaseItem != null) {
				if (briefcaseKey.toLowerCase().contains("bookmark")) {
					bt = subMenu.add("Bookmarks");
				} else {
					bt = subMenu.add(briefcaseItem.getTitle());
				}

				// A badge is drawn only when asked for and the count is positive: with hasBadge
				// true and 3 unread, the history icon carries a badge with 3; with 0 unread the
				// plain icon passed in is used.
				if (hasBadge && badgeCount > 0) {
					bt.setIcon(Utils.drawBadge(getActivity(),
							R.drawable.ic_menu_recent_history, badgeCount));
				} else {
					bt.setIcon(icon);
				}
				Intent i = null;
				if (isPhotos) {
					i = new Intent(getActivity(),
							ImageThumbnailsActivity.class);
				} else {
					i = new Intent(getActivity(), ToolsFragmentActivity.class);
				}

				i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				i.putExtra("toolsActionParam",
						briefcaseKey);
				bt.setIntent(i);
			}
		}

		// booleans
		boolean isGrid = false;

		/**
		 * Builds the action bar only on phones and only until App.isFragmentInitiated is set; the
		 * tablet branch sets that flag and adds nothing. On a phone the first item is a SearchView
		 * when the primary function URL contains "Search", or else an icon loaded from the primary
		 * image. The second is either a briefcase submenu or an icon from the secondary image.
		 * Returns without items when the fragment is detached or the configuration is absent.
		 */
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
			if (getActivity() == null) {
				return;
			}
			final ApplicationConfiguration appConfig = ((MVLBaseAppActivity) getActivity())
					.getApplicationConfiguration();
			if (appConfig == null) {
				return;
			}
			String primaryFunctionURL = null;
			String secondaryFunctionURL = null;
			primaryFunctionURL = appConfig.getPrimaryFunctionUrl();
			secondaryFunctionURL = appConfig.getSecondaryFunctionUrl();
			// Read before the early returns, so the field follows the current intent even when no
			// items are added.
			openBriefcase = getActivity().getIntent()
					.getBooleanExtra(BaseAppActivityFragmentHelper.OPEN_BRIEFCASE, false);

			// Once any fragment has set this flag, every later call returns before adding items.
			if (App.isFragmentInitiated) {
				return;
			}
			if (App.getDeviceFeatures().isTablet()) {
				App.isFragmentInitiated = true;
				return;
			}

			// Added with an empty title before either branch below runs; the branches give it its
			// view or its icon.
			MenuItem item = menu.add("");
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			// search function
			if (primaryFunctionURL.contains("Search")) {
				item.setIcon(R.drawable.ic_action_search2);
				// Closing the search view reloads the current category through initContent;
				// submitting a query runs initSearchContent, whose errors are only printed; text
				// changes return false and are left to the view's default handling.
				SearchView searchView = new SearchView(getActivity());
				searchView
						.setOnCloseListener(new SearchView.OnCloseListener() {
							@Override
							public boolean onClose() {
								initContent(categoryKey, false);
								return false;
							}
						});
				searchView
						.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
							@Override
							public boolean onQueryTextSubmit(String query) {
								try {
									initSearchContent(query, getActivity());
								} catch (Exception ex) {
									ex.printStackTrace();
								}
								return true;
							}

							@Override
							public boolean onQueryTextChange(String newText) {
								return false;
							}
						});
				// The platform's search text field is found by its resource name so its text
				// colour can follow the configured AuxText1Color; when the lookup finds no view
				// the colour is left as is.
				int id = searchView.getContext().getResources()
						.getIdentifier("android:id/search_src_text", null, null);
				TextView textView = (TextView) searchView.findViewById(id);
				if (textView != null) {
					textView.setTextColor(Utils.getColorValue(appConfig
							.getAuxText1Color()));
				}
				item.setActionView(searchView);
			} else if (!Utils.isEmpty(appConfig.getPrimaryFunctionImageSrc())) {
				//setting menu item with custom icon.
				Utils.setDrawable(appConfig.getPrimaryFunctionImageSrc(),
						Utils.dpToScaledPixels(getActivity(), 90),
						Utils.dpToScaledPixels(getActivity(), 90),
						new Utils.Action() {

							// Rescales the loaded icon by 3.5 when Utils.getScreenWidth() exceeds
							// 900 and by 2.5 otherwise, so a 40 by 40 bitmap becomes 140 by 140 or
							// 100 by 100. A drawable that is not a BitmapDrawable fails the cast
							// and is only logged, and then the item gets neither icon nor click
							// listener, since both are set after the scaling.
							@Override
							public void fastAction(Drawable icon) {
								try {
									Paint paint = new Paint();
									paint.setFilterBitmap(true);
									Bitmap bitmap = ((BitmapDrawable) icon)
											.getBitmap();
									Matrix matrix = new Matrix();
									if (Utils.getScreenWidth() > 900) {
										matrix.postScale(3.5f, 3.5f);
									} else {
										matrix.postScale(2.5f, 2.5f);
									}
									bitmap = Bitmap.createBitmap(bitmap, 0, 0,
											bitmap.getWidth(),
											bitmap.getHeight(), matrix, true);
									icon = new BitmapDrawable(getResources(),
											bitmap);
									item.setIcon(icon);
									item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
										@Override
										public boolean onMenuItemClick(
												MenuItem menuItem) {
											// The click rewrites every "ContentGroup" in the
											// primary URL to "ContentList" before handing it to
											// doAction, so "a/ContentGroup/7" becomes
											// "a/ContentList/7"; returning false leaves further
											// handling of the item to the menu.
											String url = appConfig
													.getPrimaryFunctionUrl()
													.replaceAll("ContentGroup",
															"ContentList");
											if (getActivity() != null) {
												((MVLBaseAppActivity) getActivity())
														.getBaseAppActivityHelper()
														.doAction(null, null,
																url);
											}
											return false;
										}
									});
								} catch (OutOfMemoryError err) {
									Log.w("Out Of Mem", err);
								} catch (Exception ex) {
									Log.w("Set Drawable", ex);
								}
							}

							// Image loads may answer off the UI thread, so the icon work is posted
							// to it; when the fragment has been detached the result is dropped.
							@Override
							public void action(final Drawable icon) {
								Utils.disableThreadPolicy();
								if (getActivity() != null) {
									getActivity().runOnUiThread(new Runnable() {

										@Override
										public void run() {
											fastAction(icon);
										}
									});
								}
							}
						});

			}
			/*
			 * End Primary function
			 * */
			//check if an additional button needs to be added
			if (secondaryFunctionURL.contains("Briefcase") || openBriefcase) {
				// One submenu holds up to six briefcase entries, each added only if configured;
				// only NotificationCenter shows a badge, fed with the current unread count. The
				// submenu's own item is always shown, with the overflow icon.
				SubMenu subMenu = menu.addSubMenu(""); // Creating the sub menu
				this.addBriefcaseMenuItem(subMenu, "Bookmarks",R.drawable.ic_menu_bookmarks, false, false, 0);
				this.addBriefcaseMenuItem(subMenu, "Notes",R.drawable.ic_menu_notes, false, false, 0);
				this.addBriefcaseMenuItem(subMenu, "Documents",R.drawable.ic_menu_documents, false, false, 0);
				this.addBriefcaseMenuItem(subMenu, "Passkeys",R.drawable.ic_menu_passkeys, false, false, 0);
				this.addBriefcaseMenuItem(subMenu, "Photos",R.drawable.ic_menu_passkeys, true, false, 0);
				this.addBriefcaseMenuItem(subMenu,"NotificationCenter",R.drawable.ic_menu_recent_history,
						false, true, NotificationManager.getInstance().getUnreadCount()); // Only pass the unread amount
				MenuItem subMenuItem = subMenu.getItem();
				subMenuItem.setIcon(R.drawable.ic_action_overflow2);
				subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}// secondary button
			else {

				//if there is an image, we follow similarly as above
				if (!Utils.isEmpty(appConfig.getSecondaryFunctionImageSrc())) {

					// Same loading, scaling and URL rewrite as the primary image, applied to the
					// secondary function.
					final MenuItem secondItem = menu.add("");
					secondItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					Utils.setDrawable(appConfig.getSecondaryFunctionImageSrc(),
							Utils.dpToScaledPixels(getActivity(), 90),
							Utils.dpToScaledPixels(getActivity(), 90),
							(new Utils.Action() {

								@Override
								public void fastAction(Drawable icon) {
									try {
										Paint paint = new Paint();
										paint.setFilterBitmap(true);
										Bitmap bitmap = ((BitmapDrawable) icon)
												.getBitmap();
										Matrix matrix = new Matrix();
										if (Utils.getScreenWidth() > 900) {
											matrix.postScale(3.5f, 3.5f);
										} else {
											matrix.postScale(2.5f, 2.5f);
										}
										bitmap = Bitmap.createBitmap(bitmap, 0,
												0, bitmap.getWidth(),
												bitmap.getHeight(), matrix,
												true);
										icon = new BitmapDrawable(getResources(),
												bitmap);
										secondItem.setIcon(icon);
										secondItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
											@Override
											public boolean onMenuItemClick(
													MenuItem menuItem) {
												String url = appConfig
														.getSecondaryFunctionUrl()
														.replaceAll(
																"ContentGroup",
																"ContentList");
												if (getActivity() != null) {
													((MVLBaseAppActivity) getActivity())
															.getBaseAppActivityHelper()
															.doAction(
																	null,
																	null,
																	url);
												}
												return false;
											}
										});
									} catch (OutOfMemoryError err) {
										Log.w("Out Of Mem", err);
									} catch (Exception ex) {
										Log.w("Set Drawable", ex);
									}
								}

								@Override
								public void action(final Drawable icon) {
									Utils.disableThreadPolicy();
									if (getActivity() != null) {
										getActivity().runOnUiThread(
												new Runnable() {

													@Override
													public void run() {
														fastAction(icon);
													}
												});
									}
								}
							}));

				}
			}

		}

		/**
		 * Resolves the category key in this order: the "category" argument, then the intent's
		 * orphanKey if isOrphan is set, then a non-empty category_push extra. Map fragments open
		 * the map and stop there; list fragments register the menu, attach the retained worker,
		 * hide leftover web views, schedule the first load and create the ticker, progress and
		 * update handlers.
		 */
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// Stays until mUpdateHandler clears it, or until loadData clears it when no adapter
			// exists.
			setEmptyText("Loading...");
			
			if (getArguments() != null) {
				categoryKey = getArguments().getString("category");
			}
			
			if (getActivity() != null) {
				isOrphan = getActivity().getIntent().getBooleanExtra(
						"isOrphan", false);
				if (isOrphan) {
					categoryKey = getActivity().getIntent().getStringExtra("orphanKey");
					// Cleared on the shared intent so a later fragment of the same activity does
					// not treat itself as orphan.
					getActivity().getIntent().putExtra("isOrphan", false);
				}
			}
			
			// A map fragment skips the menu, the retained worker, the handlers and the content
			// load.
			boolean isMap = getArguments().getBoolean("isMap");
			isGrid 		  = getArguments().getBoolean("isGrid");

			if (isMap) {
				showOnTheMap(null, getArguments().getInt("topMargin"));
				return;
			}
			setHasOptionsMenu(true);
			FragmentManager fm = getFragmentManager();

			if (fm != null) {
				mWorkFragment = fm.findFragmentByTag(categoryKey);
			}
			// If the Fragment is non-null, then it is currently being
			// retained across a configuration change.
			if (mWorkFragment == null) {
				// Added without a container and tagged with the key as it stands here, before the
				// push extra below can replace the key.
				mWorkFragment = new RetainedFragment();
				mWorkFragment.setTargetFragment(this, 0);

				if (fm != null) {
					fm.beginTransaction().add(mWorkFragment, categoryKey)
							.commit();
				}
			}


			
			Intent intent = getActivity().getIntent();
			// Overrides both the argument and the orphan key, and is removed so a later fragment
			// reading the same intent does not jump to it again.
			String category = intent.getStringExtra("category_push"); // comes from a push notifications
			if (category != null && !category.equals("")) {
				categoryKey = category;
				intent.removeExtra("category_push");
			}

			// Hides any WebView next to the list, such as a page the ListMultiView path loaded
			// into this parent through loadHTMLPage, so the list is what shows.
			ViewGroup p = (ViewGroup)getExpandableListView().getParent();
			for (int i = 0; i < p.getChildCount(); i++) {
				View v = p.getChildAt(i);
				if (v instanceof WebView) {
					v.setVisibility(View.GONE);
				}
			}
			final String[] keys = { categoryKey };
			// Posted, so initContent (and the load that answers through mUpdateHandler) runs after
			// the handlers below exist. keys holds the key as it is at this point.
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					// A search intent (dfmp://Search/<q>) is shown once, by the first page to start.
					if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
						intent.setAction(null);
						try {
							initSearchContent(intent.getStringExtra(SearchManager.QUERY), getActivity());
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						return;
					}
					initContent(keys[0], false);
				}
			});


			// Animation
			anim = AnimationUtils.loadAnimation(getActivity(),
					R.anim.lefttoright);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					isAnimationRunning = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					isAnimationRunning = false;
				}
			});
			// Ticker handler: for each visible row tagged "Animate" whose preceding row has a
			// title containing "twitter", it reads msg.obj as a list of tweets, writes the current
			// entry's username and message into fixed text views of the row, restarts the slide
			// and advances tweetNumber. With three tweets and tweetNumber 2, the third is shown
			// and the position wraps to 0. The whole tick is skipped while an animation runs, and
			// the message is always reported as handled.
			mHandler = new Handler(new Handler.Callback() {

				@Override
				public boolean handleMessage(final Message msg) {
					if (!isAnimationRunning) {
						final ExpandableListView elv;
						try {
							 elv = getExpandableListView();
						} catch (Exception ex) {
							return false;
						}

						if (null == elv) {
							return false;
						}
						for (int i = 0; i < elv.getChildCount(); i++) {
							try {
								// A row without a tag throws here and is only logged, so untagged
								// rows are passed over.
								if (elv.getChildAt(i).getTag().toString().equals("Animate")) {
									String tempGroupTitle = null;
									try {

										// The title is read along a fixed path of child views in
										// the row above; for the first visible row there is no row
										// above, the lookup throws and the exception is only
										// logged.
										tempGroupTitle = (String) ((TextView) ((RelativeLayout) ((LinearLayout) elv.getChildAt(i - 1)).getChildAt(1)).getChildAt(2)).getText();
										if (tempGroupTitle != null && tempGroupTitle.toLowerCase().contains("twitter")) {
											ArrayList<Tweet> temp = (ArrayList<Tweet>) msg.obj;
											// Clamped before reading because the list may be
											// shorter than at the previous tick: with tweetNumber
											// 5 and a list of 3, the ticker restarts at the first
											// entry.
											if (tweetNumber >= temp.size()) {
												tweetNumber = 0;
											}
											TextView tv = (TextView) ((RelativeLayout) ((LinearLayout) ((LinearLayout) ((LinearLayout) elv.getChildAt(i)).getChildAt(0)).getChildAt(1)).getChildAt(0)).getChildAt(0);
											// The username is cut at the first "&": "club&amp;co"
											// shows as "club". An empty tweet list throws here and
											// is only logged.
											if (temp.get(tweetNumber).username.contains("&")) {
												tv.setText(temp.get(tweetNumber).username.substring(0, temp.get(tweetNumber).username.indexOf("&")));
											} else {
												tv.setText(temp.get(tweetNumber).username);
											}
											tv = (TextView) ((LinearLayout) ((LinearLayout) ((LinearLayout) elv.getChildAt(i)).getChildAt(0)).getChildAt(1)).getChildAt(1);
											tv.setText(temp.get(tweetNumber).message);
											tv.setMaxLines(2);
											elv.getChildAt(i).clearAnimation();
											elv.getChildAt(i).startAnimation(anim);
											elv.getChildAt(i).setId(View.generateViewId());

											// set ticker position
											tweetNumber++;
											if (tweetNumber >= temp.size()) {
												tweetNumber = 0;
											}
										}
									} catch (Exception ex) {
										Log.w("Null Point", ex.getCause());
									}
								}
							} catch (Exception e) {
								Log.w("Null Point", e.getCause());
							}
						}
					}//end if animRunning is done.

					return true;
				}
			});

			// One dialog per onActivityCreated; mProgressHandler shows it when the message object
			// prints as "show" and dismisses it, if showing, for any other value. A message
			// without an object throws inside the callback.
			final ProgressDialog mProgressDialog = new ProgressDialog(getActivity(), 0);
			mProgressDialog.setMessage(getResources().getString(R.string.loading));
			mProgressHandler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(final Message msg) {
					if (msg.obj.toString().equals("show")) {
						mProgressDialog.show();

					} else {
						if (mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
					}
					return true;
				}
			});

			// Runs on the UI thread for each reply that loadData forwards: the content goes into
			// the current adapter, which is then set on the list. Groups are expanded unless the
			// current category configuration asks for collapsed display and there is more than one
			// group, so with collapse set three groups stay closed while a single group opens. A
			// failure is logged and ends the update where it happened, so the empty text may still
			// read "Loading...".
			mUpdateHandler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(final Message inputMessage) {
					try {
						CategoryContentList content =
								(CategoryContentList) inputMessage.obj;
						mCategoriesContentListAdapter.setCategoryContentList(content);
						setListAdapter(mCategoriesContentListAdapter);

						ExpandableListView categoriesListView = getExpandableListView();
						// The collapse setting comes from App.baseHelper's current category, not
						// from cConfig.
						CategoryConfiguration appcc = App.baseHelper.getCurrentCategoryConfiguration();
						if (appcc == null || !appcc.isDisplayCollapse() || mCategoriesContentListAdapter.getGroupCount() == 1) {
							for (int iz = 0; iz < mCategoriesContentListAdapter.getGroupCount(); iz++) {
								categoriesListView.expandGroup(iz);
							}
						}

						//Disable collapse if count equal to 1
						if (mCategoriesContentListAdapter.getGroupCount() == 1) {
							// With a single group, group clicks are consumed so that group cannot
							// be collapsed.
							categoriesListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
								@Override
								public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
									return true;
								}
							});
						}

						((MVLBaseAppActivity) getActivity()).finishLoading();

						initListBackground(content, categoriesListView);

						// A dark grey divider four pixels high separates rows.
						ColorDrawable divider = new ColorDrawable(Color.DKGRAY);
						categoriesListView.setDividerHeight(4);
						categoriesListView.setDivider(divider);

						// The isContent extra opens the current category's content once and is
						// then cleared, so later updates do not open it again; isMapList picks the
						// map list instead of the content item.
						boolean isContent = getActivity().getIntent().getBooleanExtra("isContent", false);
						boolean isMapList = getActivity().getIntent().getBooleanExtra("isMapList", false);
						if (isContent) {
							getActivity().getIntent().putExtra("isContent", false);
							showContent(categoryKey, isMapList);
						}

						// Cleared so "Loading..." does not stay when the loaded list turns out
						// empty.
						setEmptyText("");

					} catch (Exception ex) {

						Log.e("MVLBaseAppActivity", "" + ex);
					}
					return true;
				}
			});
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
		}

		@Override
		public void onDestroyView() {
			// the download watching of a search's adapter ends with the list it updates
			if (mCategoriesContentListAdapter != null)
				mCategoriesContentListAdapter.clean();
			super.onDestroyView();
		}

		/**
		 * Replaces the adapter with one chosen by the view type of the first configured category
		 * whose key matches. "ListGrid" and "List:Grid" give a grid adapter, "ListMetro" and
		 * "List:Metro" a horizontal one, "ListMultiView" on a phone an asynchronous check of the
		 * content, and anything else, including ListMultiView on a tablet and unknown keys, the
		 * plain list adapter. Except on that phone path, the list is then wired to this fragment
		 * and loadData fetches the content. Returns early when the activity has no configuration.
		 */
		public void initContent(String categoryKey, boolean showEntry) {
			// a search's adapter, which watches downloads, stops watching when it is replaced
			if (mCategoriesContentListAdapter != null)
				mCategoriesContentListAdapter.clean();
			Bundle bundle = new Bundle();
			bundle.putString("category", categoryKey);
			String viewType = null;
			// finds this category and get the viewType value
			ApplicationConfiguration app = ((MVLBaseAppActivity) getActivity())
					.getApplicationConfiguration();
			if (app == null) {
				Log.wtf("initContent", "ApplicationConfiguratin not found! ");
				return;
			}

			// Reset first so only the grid branch leaves it true; the enabled state set below
			// depends on it.
			isGrid = false;

			// Stops at the first matching key across all tabs, so a key repeated in a later tab is
			// not used.
			for (TabConfiguration configuration : ((MVLBaseAppActivity) getActivity())
					.getApplicationConfiguration().getTabs()) {
				boolean bExit = false;
				for (CategoryConfiguration config : configuration.getCategories()) {
					if (categoryKey.equals(config.getKey())) {
						viewType = config.getType();
						cConfig  = config;
						bExit = true;
						break;
					}
				}
				if (bExit) {
					break;
				}
			}

			// orphan categories
			if (viewType == null && isOrphan) {
				// An orphan key matches no configured category, so it is shown as ListMultiView.
				viewType = "ListMultiView";
			}

			if ("ListGrid".equals(viewType) || "List:Grid".equals(viewType)) {
				mCategoriesContentListAdapter = new CategoriesContentListGridAdapter(
						getActivity(),
						this,
						((MVLBaseAppActivity) getActivity())
								.getApplicationConfiguration(), cConfig);
				isGrid = true;
				hasGrid = true;
				// The list is disabled for grid layouts, here and again in the common wiring
				// below.
				getExpandableListView().setEnabled(false);

			} else if ("ListMetro".equals(viewType)
					|| "List:Metro".equals(viewType)) {
				mCategoriesContentListAdapter = new CategoriesContentHorizontalListAdapter(
						getActivity(),
						this,
						((MVLBaseAppActivity) getActivity())
								.getApplicationConfiguration(), cConfig);
			} else if ("ListMultiView".equals(viewType) && !App.getDeviceFeatures().isTablet()) { // phone
				// The content decides the layout: the reply is inspected, and only a
				// Collection:List view type leads to a normal list load, while other replies are
				// scanned for a page to show in place of the list. The method returns right after
				// the request, so the common wiring below does not run on this path.
				ignoreSecondCall = false;
				final ViewGroup p = (ViewGroup) getExpandableListView().getParent();
				try {
					BaseAppHelper.getResourceManager().getCategoryContentList(
							((MVLBaseAppActivity) getActivity())
									.getApplicationConfiguration(),
							((MVLBaseAppActivity) getActivity())
									.getSessionId(false), categoryKey,
							true, null,
							new XmlResourceLoadedCallback<CategoryContentList>() {
								@Override
								public void xmlResourceLoaded(
										final CategoryContentList resource) {
									// Loads answer on worker threads; the list is the UI thread's.
									if (Looper.myLooper() != Looper.getMainLooper()) {
										final XmlResourceLoadedCallback<CategoryContentList> self = this;
										getActivity().runOnUiThread(new Runnable() {
											@Override
											public void run() {
												self.xmlResourceLoaded(resource);
											}
										});
										return;
									}
									// A null or empty reply changes nothing, so the loading text
									// remains.
									if (resource == null) {
										return;
									}
									if (resource.getCategoryContent()
											.isEmpty()) {
										return;
									}
									// collection:list
									if (resource.getCategoryContent().get(0)
											.getViewType()
											.equals("Collection:List")) {
										// Only the first CategoryContent's view type is compared.
										// A Collection:List reply gets a plain adapter and the
										// same wiring as the common path, then loadData fetches
										// the content again with the flag set to false.
										mCategoriesContentListAdapter = new CategoriesContentListAdapter(
												getActivity(),
												((MVLBaseAppActivity) Objects.requireNonNull(
														getActivity()))
														.getApplicationConfiguration(), cConfig);
										hasGrid = false;
										mCategoriesContentListAdapter
												.setSearch(false);
										mCategoriesContentListAdapter
												.notifyDataSetChanged();

										getExpandableListView()
												.setClickable(true);
										getExpandableListView()
												.setOnChildClickListener(
														(ExpandableListView.OnChildClickListener) contentHeaderClickListener);
										getExpandableListView()
												.setGroupIndicator(null);
										loadData(categoryKey, showEntry);

									} else { // collection:item ... make this
														// entryView
										for (CategoryContent content : resource
												.getCategoryContent()) {
											for (final ContentHeader ch : content
													.getHeaders()) {

												// The first HTML or HTMLUniqueID header hides the
												// list and loads its page into the list's parent;
												// the callback already runs on the UI thread here,
												// so runOnUiThread executes the load at once.
												if (ch.getContentDataType()
														.equals("HTML")
														|| ch.getContentDataType()
																.equals("HTMLUniqueID")) {
													if (ignoreSecondCall) {
														continue;
													}
													mCategoriesContentListAdapter = new CategoriesContentListAdapter(
															getActivity(),
															((MVLBaseAppActivity) getActivity())
																	.getApplicationConfiguration(),
															cConfig);
													hasGrid = false;
													getExpandableListView().setVisibility(View.GONE);
													final String cid = ch.getCid();
													getActivity().runOnUiThread(
															new Runnable() {

																@Override
																public void run() {
																	// load
																	// html
																	// data
																	((MVLBaseAppActivity) getActivity())
																			.loadHTMLPage(cid, p);
																}
															});
													ignoreSecondCall = true;
												} else if (ch
														.getContentDataType()
														.equals("SSIDRequired")) {
													// On a tablet an SSID-required header opens in the
													// entry view fragment, with the search and map
													// fragments hidden; on a phone its page is loaded
													// like HTML and the activity is then finished.
													if (App.getDeviceFeatures().isTablet()) {
														if(((TabletFragmentTabsPager)getActivity()).orientation == 1){
															((TabletFragmentTabsPager) getActivity()).closeDrawer();
														}
														TabletEntryViewFragment f = (TabletEntryViewFragment) getActivity()
																.getSupportFragmentManager()
																.findFragmentById(R.id.entry_view_fragment);

														FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
														if (f != null) {
															t.show(f); // show
															t.commit();
														}
														SearchFragment searchFragment = (SearchFragment) getActivity()
																.getSupportFragmentManager()
																.findFragmentByTag(
																		"SEARCH_FRAGMENT");
														if (searchFragment != null) {
															FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
															fragmentTransaction.hide(searchFragment);
															fragmentTransaction.commit();
														}
														TabletMapViewFragment mapFragment = (TabletMapViewFragment) getActivity()
																.getSupportFragmentManager()
																.findFragmentByTag("MAP_FRAGMENT");

														if (mapFragment != null) {
															FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
															fragmentTransaction.hide(mapFragment);
															fragmentTransaction.commit();
														}
														if (f != null) {
															getActivity().runOnUiThread(
																	new Runnable() {
																		@Override
																		public void run() {
																			f.updateEntryView(ch.getCid(), getActivity(), false, false, false);
																		}
																	});
														} else {
															TabletEntryViewFragment newFragment = new TabletEntryViewFragment();
															FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
															fragmentTransaction.replace(R.id.fragment_container, newFragment);
															fragmentTransaction.addToBackStack(null);
															fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
															fragmentTransaction.commit();
														}
													} else {
														if (ignoreSecondCall) {
															continue;
														}
														getExpandableListView().setVisibility(View.GONE);
														final ViewGroup p = (ViewGroup) getExpandableListView().getParent();
														final String cid = ch.getCid();

														getActivity().runOnUiThread(
																new Runnable() {
																	@Override
																	public void run() {
																		((MVLBaseAppActivity) getActivity()).loadHTMLPage(cid, p);
																	}
																});
														ignoreSecondCall = true;
														getActivity().finish();
													}
												}
											}
										}
									}
								}
							});

				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return;
			}
			else {
				mCategoriesContentListAdapter = new CategoriesContentListAdapter(
						getActivity(),
						((MVLBaseAppActivity) getActivity())
								.getApplicationConfiguration(), cConfig);
				hasGrid = false;
			}
			// Common wiring: not a search, child taps go to onChildClick, no group indicator, and
			// the list is enabled only for non-grid adapters.
			mCategoriesContentListAdapter.setSearch(false);
			mCategoriesContentListAdapter.notifyDataSetChanged();

			getExpandableListView().setClickable(true);
			getExpandableListView().setOnChildClickListener(this);
			getExpandableListView().setGroupIndicator(null);
			if (isGrid) {
				getExpandableListView().setEnabled(false);
			} else {
				getExpandableListView().setEnabled(true);
			}

			loadData(categoryKey, showEntry);
		}

		/**
		 * Replaces the category adapter by a search adapter without a category configuration, lets
		 * it watch the list, shows the loading state and sends the query to the resource manager;
		 * the reply is shown by loadCategoryContentList. Exceptions from the lookups propagate to
		 * the caller, which only prints them.
		 */
		public void initSearchContent(String query, FragmentActivity activity)
				throws Exception {
			if (mCategoriesContentListAdapter != null)
				mCategoriesContentListAdapter.clean();
			mCategoriesContentListAdapter = new CategoriesContentListAdapter(
					activity,
					((MVLBaseAppActivity) getActivity())
							.getApplicationConfiguration(), null);
			mCategoriesContentListAdapter.setSearch(true);

			final ExpandableListView categoriesListView = getExpandableListView();

			mCategoriesContentListAdapter.resume(categoriesListView);

			try {
				((MVLBaseAppActivity) getActivity()).startLoading();
			} catch (Exception ignored) {
			}

			BaseAppHelper.getResourceManager().search(
					((MVLBaseAppActivity) getActivity())
							.getSessionId(false),
					query,
					new XmlResourceLoadedCallback<CategoryContentList>() {
						@Override
						public void xmlResourceLoaded(
								final CategoryContentList resource) {
							loadCategoryContentList(resource, categoriesListView);
						}
					});
		}

		/**
		 * Posts the result to the UI thread. The adapter field is read when the runnable runs, so
		 * whichever adapter is current then receives the result. All groups are expanded with no
		 * collapse setting applied. Each of the three steps has its own try, so a failure while
		 * filling the list still sets the "no results" empty text and ends the loading state.
		 */
		private void loadCategoryContentList(
				final CategoryContentList resource,
				final ExpandableListView categoriesListView) {
			Utils.disableThreadPolicy();
			getActivity().runOnUiThread((new Runnable() {

				@Override
				public void run() {
					try {
						if (resource != null
								&& mCategoriesContentListAdapter != null) {
							mCategoriesContentListAdapter
									.setCategoryContentList(resource);
							categoriesListView
									.setAdapter(mCategoriesContentListAdapter);
							for (int i = 0; i < mCategoriesContentListAdapter
									.getGroupCount(); i++) {
								categoriesListView.expandGroup(i);
							}

							initListBackground(resource, categoriesListView);
						}
					} catch (Exception ignored) {
					}

					try {
						setEmptyText(getResources().getString(
								R.string.no_results));
					} catch (Exception ignored) {
					}

					try {
						((MVLBaseAppActivity) getActivity())
								.finishLoading();
					} catch (Exception ignored) {
					}
				}
			}));
		}

		/**
		 * Requests the category content with the flag set to false and forwards a non-null reply
		 * through mUpdateHandler, so the list work runs on the UI thread whichever thread the
		 * callback uses. Replies that arrive while no adapter exists are dropped, and errors are
		 * only logged.
		 */
		public void loadData(String categoryKey, boolean showEntry) {
			try {
				BaseAppHelper
						.getResourceManager()
						.getCategoryContentList(
								((MVLBaseAppActivity) getActivity())
										.getApplicationConfiguration(),
								((MVLBaseAppActivity) getActivity())
										.getSessionId(false),
								categoryKey,
								false,
								null,
								new XmlResourceLoadedCallback<CategoryContentList>() {

									@Override
									public void xmlResourceLoaded(
											final CategoryContentList resource) {

										if (mCategoriesContentListAdapter != null
												&& resource != null) {
											Message m = new Message();
											m.obj = resource;
											mUpdateHandler.sendMessage(m);
										}
									}
								});
				// Without an adapter no reply will be shown, so the loading text is cleared now.
				if (mCategoriesContentListAdapter == null) {
					setEmptyText("");
				}
			} catch (Exception ex) {
				Log.e("MVLBaseAppActivity", "Reload error", ex);
			}
		}

		/**
		 * Runs only when the content names a background image. The image is requested at the
		 * list's current size; a zero width or height is logged but the request still goes out.
		 * The image is added behind the list at index 0 of its parent and scaled uniformly to the
		 * screen width: an image 540 wide with a screen width of 1080 gets a scale of 2.0.
		 */
		private void initListBackground(CategoryContentList resource,
				final ExpandableListView categoriesListView) {
			// Background image, if any

			if (resource != null
					&& !Utils.isEmpty(resource.getBackgroundImageSrc())) {
				int width = categoriesListView.getWidth();
				int height = categoriesListView.getHeight();
				if (width == 0 || height == 0) {
					Log.d("MVLBaseAppActivity",
							"Undefined dimensions for "
									+ resource.getBackgroundImageSrc());
				}
				Utils.setDrawable(resource.getBackgroundImageSrc(), width,
						height, new Utils.Action() {

							@Override
							public void action(final Drawable icon) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										fastAction(icon);
									}
								});

							}

							@Override
							public void fastAction(Drawable icon) {
								ImageView bkgd = new ImageView(getContext());

								ViewGroup p = (ViewGroup) categoriesListView
										.getParent();
								bkgd.setScaleType(ImageView.ScaleType.MATRIX);

								Matrix matrix = bkgd.getImageMatrix();
								int imageWidth = icon.getIntrinsicWidth();
								int screenWidth = Utils.getScreenWidth();
								float scaleRatio = (float) screenWidth / imageWidth;

								matrix.postScale(scaleRatio, scaleRatio);
								bkgd.setImageMatrix(matrix);

								bkgd.setImageDrawable(icon);
								p.addView(bkgd, 0);

							}
						});
			}
		}

		/**
		 * With isMapList the category is shown as a list on the map; otherwise its content item is
		 * fetched and its header is handled as if it had been tapped. Failures are logged or
		 * ignored.
		 */
		public void showContent(String categoryKey, boolean isMapList) {
			try {
				if (isMapList) {
					showListOnTheMap(null, categoryKey);
				} else {
					BaseAppHelper.getResourceManager().getContentItem(
							((MVLBaseAppActivity) getActivity())
									.getSessionId(false),
							categoryKey,
							new XmlResourceLoadedCallback<ContentItem>() {
								@Override
								public void xmlResourceLoaded(
										final ContentItem document) {

									try {
										contentHeaderClick(document.getContentHeader());
									} catch (Exception ignored) {
									}
								}
							});
				}
			} catch (Exception ex) {
				Log.e("MVLBaseAppActivity", "init data", ex);
			}
		}

		/**
		 * Both adapter callbacks lead to the same contentHeaderClick as list taps.
		 */
		@Override
		public void onHorizontalContentHeaderClick(ContentHeader cch) {
			contentHeaderClick(cch);
		}

		@Override
		public void onContentHeaderClick(ContentHeader cch) {
			contentHeaderClick(cch);
		}

		//called from CategoriesContentListAdapter. handled by that adapter
		//converges to contentHeaderClick function below.
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {

			// Any failure, such as no adapter yet, is ignored, and the click is always reported as
			// handled.
			try {
				ContentHeader cch = mCategoriesContentListAdapter.getChild(
						groupPosition, childPosition);
				mCategoriesContentListAdapter.getGroup(groupPosition);

				onContentHeaderClick(cch);

			} catch (Exception exception) {
				// do nothing
			}
			return true;
		}

		/**
		 * Prefixes "tel:" and collapses a doubled prefix, so both "555" and "tel:555" give
		 * "tel:555". ACTION_DIAL opens the dialer with the number without placing the call.
		 */
		private void callByPhone(String phone) {
			String uri = "tel:" + phone;
			uri = uri.replaceAll("tel:tel:", "tel:");
			Intent in = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
			in.putExtra(FROM_PHONE_CALL, true);
			startActivity(in);
		}
		//QR Code
		private void scanQRCode(final ContentHeader cch) {
			// With the camera permission granted the scanner opens at once; otherwise a permission
			// manager asking only for the camera requests it, and onRequestPermissionsResult opens
			// the scanner once it is allowed.
			int result = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
			if (result == PackageManager.PERMISSION_GRANTED) {
				startActivity(new Intent(getActivity(), CaptureActivity.class));
			} else {
				permissionManager = new PermissionManager() {
					@Override
					public String[] getRequiredPermissions() {
						return new String[]{Manifest.permission.CAMERA};
					}
				};
				permissionManager.checkAndRequestPermissions(this);
			}

		}

		/**
		 * The first argument is tried as the address with the second as text; if it is not well
		 * formed, the second is tried as the address and the message has no text. If neither is
		 * well formed nothing is sent.
		 */
		public void sendSMS(String phoneNumber, String smsText) {
			if (PhoneNumberUtils.isWellFormedSmsAddress(phoneNumber)) {
				Utils.sendSMS(getActivity(), phoneNumber, smsText);
			} else if (PhoneNumberUtils.isWellFormedSmsAddress(smsText)) {
				Utils.sendSMS(getActivity(), smsText, null);
			}
		}

		/**
		 * Fetches the content item and opens its detail as a URI with ACTION_VIEW on the UI
		 * thread, skipping a detail equal to downloadURL; a null item is only logged.
		 */
		private void download(String categoryKey, final String type) {
			try {
				BaseAppHelper.getResourceManager().getContentItem(
						((MVLBaseAppActivity) getActivity())
								.getSessionId(false),
						categoryKey,
						new XmlResourceLoadedCallback<ContentItem>() {
							@Override
							public void xmlResourceLoaded(
									final ContentItem document) {
								if(document != null) {
									Utils.disableThreadPolicy();
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											String detail = document.getContentDetail();
											if (downloadURL.equals(detail)) {
												return;
											}
											downloadURL = detail;
											Uri uri = Uri.parse(detail);
											Intent i = null;
											i = new Intent(
													android.content.Intent.ACTION_VIEW,
													uri);
											i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(i);
										}
									});
								} else {
									Log.e("MVLBaseAppActivity", "Unable to load content item: " + categoryKey);
								}
							}
						});
			} catch (Exception ex) {
				Log.e("MVLBaseAppActivity", "init data", ex);
			}
		}

		/**
		 * Left empty: child taps arrive through onChildClick.
		 */
		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
		}

		/**
		 * On a phone it opens FragmentTabsPager at the first tab holding a category of type "Map",
		 * passing that category's key as tag together with the key to show; the labelled break
		 * stops at the first match. When no tab has a map the activity still starts, without a tab
		 * position. On a tablet the map fragment is shown in place.
		 */
		protected void showOnTheMap(String categoryKey, int topMargin) {
			if (!App.getDeviceFeatures().isTablet()) {
				Intent i = new Intent(getActivity(), FragmentTabsPager.class);

				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				List<TabConfiguration> tabs = ((MVLBaseAppActivity) getActivity()).getApplicationConfiguration().getTabs();
				tabLoop:
				for (int i1 = 0; i1 < tabs.size(); i1++) {
					List<CategoryConfiguration> categories = tabs.get(i1)
							.getCategories();
					for (CategoryConfiguration config : categories) {
						if (config.getType().equals("Map")) {
							i.putExtra(FragmentTabsPager.ITEM_POSITION, i1);
							i.putExtra("tag", config.getKey());
							i.putExtra("category", categoryKey);
							i.putExtra("isMap", true);
							break tabLoop;
						}
					}

				}
				startActivity(i);
			} else {
				showMapFragment(categoryKey, null);
			}

		}

		/**
		 * Expects permissionManager to have been created by scanQRCode; only the first status
		 * entry is checked for an allowed camera permission.
		 */
		@Override
		public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
			permissionManager.checkResult(requestCode, permissions, grantResults, false);
			if (permissionManager.getStatus().get(0).allowed.contains(Manifest.permission.CAMERA)) {
				startActivity(new Intent(getActivity(), CaptureActivity.class));
			}

		}

		/**
		 * Same map-tab search as showOnTheMap, but it passes the category whose items go on the
		 * map and sets isMapList instead of isMap.
		 */
		protected void showListOnTheMap(String categoryKey, String mapListCategory) {
			if (!App.getDeviceFeatures().isTablet()) {
				Intent i = new Intent(getActivity(), FragmentTabsPager.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				List<TabConfiguration> tabs = ((MVLBaseAppActivity) getActivity()).getApplicationConfiguration().getTabs();
				tabLoop:
				for (int i1 = 0; i1 < tabs.size(); i1++) {
					List<CategoryConfiguration> categories = tabs.get(i1).getCategories();
					for (CategoryConfiguration config : categories) {
						if (config.getType().equals("Map")) {
							i.putExtra(FragmentTabsPager.ITEM_POSITION, i1);
							i.putExtra("tag", config.getKey());
							i.putExtra("map_list_category", mapListCategory);
							i.putExtra("isMapList", true);
							break tabLoop;
						}
					}

				}
				startActivity(i);
			} else {
				showMapFragment(null, mapListCategory);
			}

		}

		/**
		 * Tablet map display. When App.getManufacturer() matches the manufacturer constant in App,
		 * the entry view fragment is shown and updated with the category key instead. Otherwise
		 * the entry and search fragments are hidden and the map fragment is shown, or created,
		 * with both keys.
		 */
		private void showMapFragment(String categoryKey, String mapListCategory) {
			final TabletEntryViewFragment f = (TabletEntryViewFragment) getActivity()
					.getSupportFragmentManager().findFragmentById(
							R.id.entry_view_fragment);
			if (App.getManufacturer().toLowerCase()
					.equals(App.AMAZON)) {
				FragmentTransaction t = getActivity()
						.getSupportFragmentManager()
						.beginTransaction();

				t.show(f); // show
				t.commit();
				f.updateEntryView(categoryKey, getActivity(),
						false, true, false);
			} else {
				// The width comes from the entry fragment's last measure and is read before that
				// fragment is hidden; only a newly created map fragment receives it as
				// fragmentWidth.
				int setperpixel = f.getView().getMeasuredWidth();
				FragmentTransaction t = getActivity()
						.getSupportFragmentManager()
						.beginTransaction();
				t.hide(f); // hide
				t.commit();

				SearchFragment searchFragment = (SearchFragment) getActivity()
						.getSupportFragmentManager().findFragmentByTag("SEARCH_FRAGMENT");
				if (searchFragment != null) {
					FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
					fragmentTransaction.hide(searchFragment);
					fragmentTransaction.commit();
				}

				TabletMapViewFragment mf = (TabletMapViewFragment) getActivity()
						.getSupportFragmentManager().findFragmentByTag("MAP_FRAGMENT");
				// An existing map fragment is shown and re-initialized with both keys; a new one
				// is added with them.
				Bundle b = new Bundle();
				b.putString("category", categoryKey );
				b.putString("map_list_category", mapListCategory );
				if (mf != null) {
					FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
					fragmentTransaction.show(mf);
					fragmentTransaction.commit();
					mf.initializeMap(b);
				} else {
					mf = new TabletMapViewFragment();
					mf.fragmentWidth =  setperpixel;
					mf.setArguments(b);
					getActivity()
							.getSupportFragmentManager()
							.beginTransaction()
							.add(R.id.fragment_container, mf, "MAP_FRAGMENT")
							.commit();
				}
			}
		}

		/**
		 * Opens a nested list in this same fragment by reloading it with the header's cid and
		 * showEntry set. For any view type other than ListMultiView the current key is saved in
		 * prevCategoryKey and App.isNestList is set; contentHeaderClick passes an empty view type,
		 * so both happen on every list tap. Returns false, so contentHeaderClick does not request
		 * the item again.
		 */
		public boolean showList(ContentHeader cch, String viewType) {

			if (!viewType.equals("ListMultiView")) { // preserves nested list or sections
				prevCategoryKey = categoryKey;
				App.isNestList = true;
			}

			// Builds a drawable from the back arrow and the configured logo, scaled by 2.5, on the
			// UI thread; failures, including running out of memory, are ignored.
			Utils.setDrawable(((MVLBaseAppActivity) getActivity()).getApplicationConfiguration().getLogoImage(),
					Utils.dpToScaledPixels(getActivity(), 90),
					Utils.dpToScaledPixels(getActivity(), 90), new Utils.Action() {

				@Override
				public void fastAction(Drawable icon) {
					try {
						Bitmap bitmap = ((BitmapDrawable) icon).
								getBitmap();

						Bitmap back = ((BitmapDrawable) getResources()
								.getDrawable(R.drawable.left2))
								.getBitmap();
						// The support action bar's height is the height passed to concatBitmap
						// when joining the back arrow and the logo.
						int height = ((AppCompatActivity) getActivity())
								.getSupportActionBar().getHeight();

						bitmap = Utils.concatBitmap(back, bitmap, height);
						Matrix matrix = new Matrix();
						matrix.postScale(2.5f, 2.5f);
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap
								.getWidth(), bitmap.getHeight(), matrix, true);
						icon = new BitmapDrawable(bitmap);
					} catch (OutOfMemoryError err) {
						//Do nothing
					} catch (Exception ex) {
						//Do nothing
					}
				}

				@Override
				public void action(final Drawable icon) {
					Utils.disableThreadPolicy();
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							fastAction(icon);
						}
					});
				}
			});

			initContent(cch.getCid(), true);
			hasGrid = false;
			return false;
		}

		/**
		 * Handles a tap on any content header. The header's content data type picks the action,
		 * and types not listed fall to the entry view. For the types that set requestItem the
		 * content item is fetched once more in the background and the reply discarded. A null data
		 * type makes the switch throw.
		 */
		public void contentHeaderClick(final ContentHeader cch) {
			// called from CategoriesContentListAdapter & CategoriesContentHorizontalListAdapter & contentHeaderClicklListener
			String type = cch.getContentDataType();
			downloadURL = "";
			// whether the content item is requested again once the click is handled
			boolean requestItem = false;
			// Only an unviewed header of a notification list is marked viewed; the adapter's list
			// is then saved under this fragment's category key and the widgets are updated.
			if (!cch.isViewed()) {
				CategoryContentList list;
				if (mCategoriesContentListAdapter != null
						&& (list = mCategoriesContentListAdapter
								.getCategoryContentList()).isNotification()) {
					cch.setViewed(true);

					BaseAppHelper.getResourceManager()
							.saveCategoryContentList(categoryKey, mCategoriesContentListAdapter.getCategoryContentList());
					NotificationService.updateWidgets(getActivity().getApplicationContext());
				}
			}

			boolean isPhone = false;
			switch (type) {
			case "GeoList":
				showListOnTheMap(null, cch.getCid());
				requestItem = true;
				break;

			case "List":
				requestItem = showList(cch, "");
				break;

			case "ListMetro":
			case "List:Metro":
				((MVLBaseAppActivity) getActivity()).showHorizontalList(null, cch.getCid());
				break;

			case "Video":
				download(cch.getCid(), "video");
				break;

			case "Audio":
				download(cch.getCid(), "audio");
				break;

			case "Document":
				download(cch.getCid(), null);
				break;

			case "Email":
				String subject = "";

				if (cch.getSummary().equals("")) {
					subject = cch.getTitle();
				}

				// The content item is fetched on a new thread and its detail is mailed as HTML
				// with script blocks removed.
				new Thread() {
					@Override
					public void run() {
						try {
							BaseAppHelper.getResourceManager().getContentItem(
									((MVLBaseAppActivity) getActivity())
											.getSessionId(false),
									cch.getCid(),
									new XmlResourceLoadedCallback<ContentItem>() {
										// the cached copy and then the fresh one may both come: one mail a tap
										private boolean mailed;

										@Override
										public void xmlResourceLoaded(
												final ContentItem document) {
											if (document == null)
												return;
											if (mailed)
												return;
											mailed = true;

											String content = removeTag(
													document.getContentDetail(),
													"</head>", "</body>", "<script", "</script>");

											// With an empty summary the title is passed as both of
											// the first two strings, otherwise the summary and
											// then the title.
											if (cch.getSummary().equals("")) {
												Utils.sendEmail(
														getActivity(),
														cch.getTitle(),
														cch.getTitle(),
														content,
														Utils.EMAIL_CONTENT_TYPE_HTML);

											} else {
												Utils.sendEmail(
														getActivity(),
														cch.getSummary(),
														cch.getTitle(),
														content,
														Utils.EMAIL_CONTENT_TYPE_HTML);
											}
										}

										// strips every removeStartTag..removeEndTag block between the head end and the body end
										private String removeTag(String content,
												String openBodyEndHeadTag,
												String endBodyTag,
												String removeStartTag,
												String removeEndTag) {
											// Keeps the text before the head end marker and after
											// the body end marker untouched and removes script
											// blocks from the part in between. For a body holding
											// "a", a script block and "b", the result keeps the
											// head and the closing tags, with the body reduced to
											// "ab". A detail lacking either marker makes substring
											// throw, and no mail is sent.
											int headEnd = content
													.indexOf(openBodyEndHeadTag);
											int bodyEnd = content
													.indexOf(endBodyTag);

											content.indexOf(removeEndTag,
													content.indexOf(removeStartTag));
											String newHead = content.substring(
													0, headEnd);
											String newBody = content
													.substring(bodyEnd
															+ endBodyTag
																	.length());
											String toBeStripped = content
													.substring(
															headEnd,
															bodyEnd
																	+ endBodyTag
																			.length());
											// Each pass cuts from the first start tag to the first
											// end tag and removes every identical copy of that
											// block, so repeated identical scripts go in one pass.
											while (toBeStripped
													.contains(removeStartTag)) {
												int i = toBeStripped
														.indexOf(removeStartTag);
												int j = toBeStripped
														.indexOf(removeEndTag) + removeEndTag.length();
												String jscode = toBeStripped
														.substring(i, j);
												toBeStripped = toBeStripped
														.replaceAll(Pattern
																.quote(jscode),
																"");
											}
											return newHead + toBeStripped
													+ newBody;
										}
									});
						} catch (Exception ex) {
							Log.e("MVLBaseAppActivity", "init data", ex);
						}
					}
				}.start();

				requestItem = true;
				break;

			case "GeoPosition":
				showOnTheMap(cch.getCid(), 0);
				requestItem = true;
				break;

			// The content item's detail names the category to open. The first reply is used, and a
			// later reply carrying the same key is ignored, so a cached and a fresh reply do not
			// open the group twice. The category's tab and its group and section navigation flags
			// are looked up, and the result is a tablet navigation or a new FragmentTabsPager
			// activity.
			case "GroupList":
				try {
					BaseAppHelper
							.getResourceManager()
							.getContentItem(
									((MVLBaseAppActivity) getActivity())
											.getSessionId(false),
									cch.getCid(),
									new XmlResourceLoadedCallback<ContentItem>() {
										// Holds the first key seen by this callback; a later reply
										// with a different key still proceeds.
										private String oldKey;

										@Override
										public void xmlResourceLoaded(
												final ContentItem document) {

											if (document == null)
												return;

											// fix for duplicating groups
											String newKey = document
													.getContentDetail();

											if (oldKey == null) {
												oldKey = newKey;
											} else if (oldKey.equals(newKey)) {
												return;
											}

											String tabKey = null;
											String categoryKey = newKey;

											boolean displayGroupNav = false;
											boolean displaySectionNav = false;
											CategoryConfiguration cc = null;
											for (TabConfiguration configuration : ((MVLBaseAppActivity) getActivity())
													.getApplicationConfiguration().getTabs()) {
												boolean bExit = false;
												for (CategoryConfiguration config : configuration.getCategories()) {
													if (categoryKey.equals(config.getKey())) {
														tabKey = configuration.getKey();
														displayGroupNav = config.getDisplayGroupNav();
														displaySectionNav = config.getDisplaySectionNav();
														cc = config;
														bExit = true;
														break;
													}
												}
												if (bExit) {
													break;
												}
											}

											// The tag packs the key and both navigation flags: key
											// "events" with group navigation on and section
											// navigation off gives "events~true!false".
											Intent i = new Intent(
													getActivity(),
													FragmentTabsPager.class);
											i.putExtra(
													"tag",
													categoryKey + "~"
															+ displayGroupNav
															+ "!"
															+ displaySectionNav);
											i.putExtra(
													"category",
													categoryKey);
											i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											ArrayList<TabConfiguration> tabConfigurationList = ((MVLBaseAppActivity) getActivity())
													.getApplicationConfiguration().getTabs();
											int itemPosition = 0;
											boolean hidden = true;
											// There is no break, so when several tabs share the
											// key the last one's index is used.
											for (int i1 = 0; i1 < tabConfigurationList
													.size(); i1++) {
												if (tabConfigurationList
														.get(i1).getKey()
														.equals(tabKey)) {
													i.putExtra(
															FragmentTabsPager.ITEM_POSITION,
															i1);
													itemPosition = i1;
													hidden = false;
												}
											}
											// A category in no tab keeps the pager's current
											// position and travels as orphanKey with isOrphan set;
											// the tag is then overwritten with the tab key, which
											// is null in this case.
											if (hidden) {
												i.putExtra(
														FragmentTabsPager.ITEM_POSITION,
														FragmentTabsPager.itemPosition);
												i.putExtra(
														"tag",
														tabKey);
												i.putExtra(
														"orphanKey",
														categoryKey);
												i.putExtra(
														"isOrphan",
														true);
											}
											if (App.getDeviceFeatures()
													.isTablet()) {
												// The tab key is the category key, which is known
												// even when the key was found in no tab.
												final Bundle b = new Bundle();
												b.putString(
														"tab",
														categoryKey);

												final int finalItemPosition = itemPosition;
												getActivity().runOnUiThread(
														new Runnable() {
															@Override
															public void run() {
																// A target position of 0 resets
																// TabletFragmentTabsPager.itemPosition to -1 before
																// navigating.
																if (finalItemPosition == 0) {
																	TabletFragmentTabsPager.itemPosition = -1;
																}
																((TabletFragmentTabsPager) getActivity())
																		.navigate(
																				finalItemPosition,
																				b,
																				false);
															}
														});
											} else {
												// FragmentTabsPager.currentIntent keeps this intent;
												// the default branch of contentHeaderClick finishes
												// the activity whenever it is set.
												FragmentTabsPager.currentIntent = i;
												startActivity(i);
											}
										}
									});
				} catch (Exception ex) {
					Log.e("MVLBaseAppActivity", "init data", ex);
				}
				break;

			// On a tablet the page opens in the entry view fragment, after closing the drawer when
			// orientation is 1 and hiding the search and map fragments; without an entry fragment
			// a new one replaces the container on the back stack with a fade. On a phone showEntry
			// opens it.
			case "HTML":
				if (App.getDeviceFeatures().isTablet()) {
					if(((TabletFragmentTabsPager)getActivity()).orientation == 1){
						((TabletFragmentTabsPager) getActivity()).closeDrawer();
					}

					TabletEntryViewFragment f = (TabletEntryViewFragment) getActivity()
							.getSupportFragmentManager()
							.findFragmentById(R.id.entry_view_fragment);
					FragmentTransaction t = getActivity()
							.getSupportFragmentManager()
							.beginTransaction();
					if (f != null) {
						t.show(f); // show
						t.commit();
					}

					SearchFragment searchFragment = (SearchFragment) getActivity()
							.getSupportFragmentManager()
							.findFragmentByTag("SEARCH_FRAGMENT");
					if (searchFragment != null) {
						FragmentTransaction fragmentTransaction = getActivity()
								.getSupportFragmentManager()
								.beginTransaction();
						fragmentTransaction.hide(searchFragment);
						fragmentTransaction.commit();
					}

					TabletMapViewFragment mapFragment = (TabletMapViewFragment) getActivity()
							.getSupportFragmentManager()
							.findFragmentByTag("MAP_FRAGMENT");

					if (mapFragment != null) {
						FragmentTransaction fragmentTransaction = getActivity()
								.getSupportFragmentManager()
								.beginTransaction();
						fragmentTransaction.hide(mapFragment);
						fragmentTransaction.commit();
					}
					if (f != null) {
						f.updateEntryView(cch.getCid(),
								getActivity(), false, false, false);
					} else {
						f = new TabletEntryViewFragment();
						FragmentTransaction fragmentTransaction = getActivity()
								.getSupportFragmentManager()
								.beginTransaction();
						fragmentTransaction.replace(
								R.id.fragment_container, f);
						fragmentTransaction.addToBackStack(null);
						fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						fragmentTransaction.commit();
					}
				} else {
					((MVLBaseAppActivity) getActivity()).showEntry(
							false, cch.getCid());
				}
				break;

			// Same as HTML except that the drawer is left alone and the last updateEntryView flag
			// and the first showEntry flag are true.
			case "HTMLActiveLocation":
				if (App.getDeviceFeatures().isTablet()) {
					TabletEntryViewFragment f = (TabletEntryViewFragment) getActivity()
							.getSupportFragmentManager().findFragmentById(
									R.id.entry_view_fragment);
					FragmentTransaction t = getActivity()
							.getSupportFragmentManager()
							.beginTransaction();
					if (f != null) {
						t.show(f); // show
						t.commit();
					}

					SearchFragment searchFragment = (SearchFragment) getActivity()
							.getSupportFragmentManager()
							.findFragmentByTag("SEARCH_FRAGMENT");
					if (searchFragment != null) {
						FragmentTransaction fragmentTransaction = getActivity()
								.getSupportFragmentManager()
								.beginTransaction();
						fragmentTransaction.hide(searchFragment);
						fragmentTransaction.commit();
					}

					TabletMapViewFragment mapFragment = (TabletMapViewFragment) getActivity()
							.getSupportFragmentManager()
							.findFragmentByTag("MAP_FRAGMENT");

					if (mapFragment != null) {
						FragmentTransaction fragmentTransaction = getActivity()
								.getSupportFragmentManager()
								.beginTransaction();
						fragmentTransaction.hide(mapFragment);
						fragmentTransaction.commit();
					}
					if (f != null) {
						f.updateEntryView(cch.getCid(),
								getActivity(), false, false, true);
					} else {
						f = new TabletEntryViewFragment();
						FragmentTransaction fragmentTransaction = getActivity()
								.getSupportFragmentManager()
								.beginTransaction();
						fragmentTransaction.replace(
								R.id.fragment_container, f);
						fragmentTransaction.addToBackStack(null);
						fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						fragmentTransaction.commit();
					}
				} else {
					((MVLBaseAppActivity) getActivity()).showEntry(true,
							cch.getCid());
				}
				break;

			case "QR":
				scanQRCode(cch);
				requestItem = true;
				break;

			// The title is tried as the number and the summary as the text.
			case "SMS":
				sendSMS(cch.getTitle(), cch.getSummary());
				requestItem = true;
				break;

			// These types have no tap action and no second request.
			case "Static":
			case "TwitterFeed":
			case "StaticDisplay":
				break;

			case "Play4Fun":
				((MVLBaseAppActivity) getActivity()).openPlay4Fun();
				break;

			// Dials the external reference when it is non-empty and each of its characters, after
			// removing brackets, spaces, hyphens and "tel:", is dialable. Otherwise the title is
			// dialled if its cleaned characters are all dialable, else the summary. For a title
			// "(555) 123-4567" and no external reference, the cleaned "5551234567" passes and
			// callByPhone gets the title as written; an empty title also passes, since no
			// character is checked.
			case "Phone":
				String mPhone = cch.getTitle().replaceAll("[() -]", "");
				char[] mArray = mPhone.toCharArray();
				boolean valid = true;
				for (int i = 0; i < mArray.length; i++) {
					boolean validDialing = PhoneNumberUtils
							.isDialable(mArray[i]);
					if (!validDialing) {
						valid = false;
						break;
					}
				}
				mPhone = cch.getExternalReference();
				if (cch.getExternalReference() != null
						&& !cch.getExternalReference().equals("")) {
					mPhone = mPhone.replaceAll("[() -]", "").replaceAll("tel:",
							"");
					mArray = mPhone.toCharArray();
					boolean isntPhone = false;
					for (int i = 0; i < mArray.length; i++) {
						boolean validDialing = PhoneNumberUtils
								.isDialable(mArray[i]);
						if (!validDialing) {
							isntPhone = true;
							break;
						}
					}
					if (!isntPhone) {
						isPhone = true;
					}
				}
				if (isPhone) {
					callByPhone(cch.getExternalReference());
				} else {
					String number;
					if (valid) {
						number = cch.getTitle();
					} else {
						number = cch.getSummary();
					}
					callByPhone(number);
				}
				requestItem = true;
				break;

			case "VirtualPostcards":
				((MVLBaseAppActivity) getActivity()).showPostcard(cch
						.getCid());
				break;

			case "GameAllThatJazz":
			case "GameEmeraldFalls":
			case "GameTotalBlast":
			case "GameWildHuskies":
				((MVLBaseAppActivity) getActivity()).openUnityGame();
				break;

			case "GameIAPRoulette":
			case "GameRoulette":
				((MVLBaseAppActivity) getActivity()).openRoulette();
				break;

			case "GameIAPVideoPoker":
			case "GameVideoPoker":
				((MVLBaseAppActivity) getActivity()).openVideoPoker();
				break;

			case "GameIAPBlackJack":
			case "GameBlackJack":
				((MVLBaseAppActivity) getActivity()).openBlackJack();
				break;

			case "LoyaltyLink":
				((MVLBaseAppActivity) getActivity())
						.showLoyaltyLink(cch.getExternalReference());
				break;
			case "Redirect":
				((MVLBaseAppActivity) getActivity()).showEntry(cch.getExternalReference(), true);
				break;
			// Any other type opens the entry view for the header's cid.
			default:
				((MVLBaseAppActivity) getActivity()).showEntry(false,
						cch.getCid());
				// Set by the GroupList path on a phone; once set, each default tap finishes this
				// activity after opening the entry.
				if (FragmentTabsPager.currentIntent != null) {
					getActivity().finish();
				}
			}
			// Set for GeoList, Email, GeoPosition, QR, SMS and Phone; for List it takes showList's
			// result, which is false.
			if (requestItem) {
				Thread t = new Thread() {
					@Override
					public void run() {

						try {
							BaseAppHelper.getResourceManager().getContentItem(
									((MVLBaseAppActivity) getActivity())
											.getSessionId(false),
									cch.getCid(),
									new XmlResourceLoadedCallback<ContentItem>() {
										@Override
										public void xmlResourceLoaded(
												final ContentItem document) {
										}
									});
						} catch (Exception ex) {
							Log.e("MVLBaseAppActivity", "init data", ex);
						}
					}
				};
				t.start();
			}

		}

	}

	/**
	 * Kept across configuration changes by setRetainInstance, with a worker thread that raises
	 * mPosition by one about every 50 ms while the activity is ready, up to 10000, roughly 500
	 * seconds. onActivityCreated marks it ready, onDetach pauses it, restart sets the count back
	 * to 0 and onDestroy ends the thread.
	 */
	public static class RetainedFragment extends Fragment {
		// data object we want to retain
		int mPosition;
		boolean mReady = false;
		boolean mQuiting = false;

		// this method is only called once for this fragment
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// retain this fragment
			setRetainInstance(true);
			// Thread.start throws if called twice on one thread, so the thread is started here and
			// nowhere else.
			mThread.start();
		}

		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.fragment_retain_instance,
					container, false);
			return v;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// Each state change locks mThread, the monitor the thread waits on, so the notify
			// wakes it to recheck its conditions.
			synchronized (mThread) {
				mReady = true;
				mThread.notify();
			}
		}

		@Override
		public void onDestroy() {
			synchronized (mThread) {
				mReady = false;
				mQuiting = true;
				mThread.notify();
			}
			super.onDestroy();
		}

		@Override
		public void onDetach() {
			synchronized (mThread) {
				mReady = false;
				mThread.notify();
			}
			super.onDetach();
		}

		public void restart() {
			synchronized (mThread) {
				mPosition = 0;
				mThread.notify();
			}
		}

		/**
		 * Inside run, this is the thread itself, so its synchronized blocks and the fragment's
		 * synchronized blocks on mThread use one monitor.
		 */
		final Thread mThread = new Thread() {
			@Override
			public void run() {

				while (true) {

					// Wait for next task.
					synchronized (this) {
						// Waits while the activity is not ready or the count has reached 10000;
						// mQuiting is checked only here, so after onDestroy clears mReady the loop
						// lands here and returns.
						while (!mReady
								|| mPosition >= 10000) {
							if (mQuiting) {
								return;
							}
							try {
								// An interrupt is ignored and the conditions are checked again.
								wait();
							} catch (InterruptedException e) {
							}
						}
						mPosition++;
					}

					// Do the work.
					synchronized (this) {
						try {
							// Waiting on the same monitor paces the loop at about 50 ms per step;
							// a notify from the fragment ends the pause early.
							wait(50);

						} catch (InterruptedException e) {
						}
					}
				}
			}
		};
	}

}
