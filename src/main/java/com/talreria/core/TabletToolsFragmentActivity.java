/*
 * Shows one briefcase tool (bookmarks, notes, documents or passkeys) as a styled list on tablets,
 * under a custom action bar header that works as a back button. onCreate builds the header.
 * onResume builds the list through initUI once an application configuration exists, and later
 * resumes only refresh the adapter. initUI picks the adapter with the overridable createAdapter,
 * then initContentListUI styles the list and its empty view from the configuration. The options
 * menu offers add and delete buttons that act on the adapter the list holds, and delete asks for
 * confirmation in a dialog.
 */
package com.talreria.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.BriefcaseItem;
import com.talreria.core.ui.adapter.TabletBookmarksListFragmentAdapter;
import com.talreria.core.ui.adapter.TabletFilesListFragmentAdapter;
import com.talreria.core.ui.adapter.TabletNotesListFragmentAdapter;
import com.talreria.core.ui.adapter.TabletPasskeysListFragmentAdapter;
import com.talreria.core.ui.adapter.ToolsAdapter;

public class TabletToolsFragmentActivity extends MVLBaseAppActivity implements android.app.ActionBar.OnNavigationListener {
	/**
	 * Intent extra naming the tool to show. Its value is both the key into the briefcase items and
	 * the name createAdapter matches; when it is absent, Bookmarks is used.
	 */
	public static final String TOOLS_ACTION_PARAM = "toolsActionParam";

	/**
	 * Custom action bar view inflated in onCreate; initUI later looks up its title label in it, so
	 * onCreate must run first.
	 */
	private View headerView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tools_view);
		
		LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		headerView = (RelativeLayout) inflator.inflate(R.layout.inner_tool_action_bar, null);
		// A tap anywhere on the header behaves like the back key.
		headerView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View vv) {
				onBackPressed();
			}
		});
		
		getSupportActionBar().setCustomView(headerView);
        // Replacing all display options with DISPLAY_SHOW_CUSTOM shows only the custom view,
        // without the default title and home icon.
        getSupportActionBar().setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The adapter stays null until initUI binds one, so each resume retries the build until a
		// configuration exists and the tool is known. Once an adapter exists, resumes only refresh
		// its data.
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
	public void initUI(final ApplicationConfiguration appConfig) {

		try {
			final RelativeLayout headerContainer = (RelativeLayout)findViewById(R.id.headerContainer);

			String action = getIntent().getStringExtra(TOOLS_ACTION_PARAM);
			if (action == null) {
				action = "Bookmarks";
			}

			final TextView lblActionBarTitle = (TextView)headerView.findViewById(R.id.toolsTitle);
			
			// If the briefcase items have no entry for the action, getTitle throws here and the
			// catch below only logs it, leaving the adapter unset.
			final String action2 = appConfig.getBriefcaseItems().get(action).getTitle();
			// Any title containing bookmark in any case is shown as Bookmarks, so My bookmarks
			// becomes Bookmarks. Other titles are shown as configured.
			lblActionBarTitle.setText(action2.toLowerCase().contains("bookmark") ? "Bookmarks" : action2);

			adapter = createAdapter(action);

			initContentListUI(appConfig, appConfig.getBriefcaseItems().get(action).getBackgroundImageSrc());
			
			
			getSupportActionBar().setBackgroundDrawable(getNavigationBarDrawable(appConfig));
			
		} catch (Exception e) {
			Log.e("bug", "init activity", e);
		}
	}

	/**
	 * The list adapter for the action; ToolsFragmentActivity overrides it with the phone adapters.
	 * An action matching none of these names gives null.
	 */
	protected ToolsAdapter createAdapter(String action) {
		if (action.equals("Bookmarks")) {
			return new TabletBookmarksListFragmentAdapter(this);
		} else
		if (action.equals("Notes")) {
			return new TabletNotesListFragmentAdapter(this);
		} else
		if (action.equals("Documents")) {
			return new TabletFilesListFragmentAdapter(this);
		} else
		if (action.equals("Passkeys")) {
			return new TabletPasskeysListFragmentAdapter(this);
		}
		return null;
	}

	private void initContentListUI(final ApplicationConfiguration appConfig, String backgroundImageSrc) {

		final ListView contentListView = (ListView) findViewById(R.id.contentListView);

		int bgColor = Utils.getColorValue(appConfig.getTableCellColor());
		// The cache hint matches the solid background so rows fading at the scroll edges blend in.
		// It is switched to transparent once an image replaces the background, since one colour
		// cannot match an image.
		contentListView.setCacheColorHint(bgColor);
		contentListView.setBackgroundColor(bgColor);
		PaintDrawable selector = new PaintDrawable(getResources().getColor(R.color.selector_color));
		contentListView.setSelector(selector);
		contentListView.setAdapter(adapter);
		contentListView.setOnItemClickListener(adapter);

		final TextView emptyView = (TextView) findViewById(R.id.empty);
		emptyView.setTextColor(Utils.getColorValue(appConfig.getTableTextPrimaryColor()));
		Typeface typeface = Utils.getTypeface(this, appConfig.getTableCellPrimaryFontName());
		if (typeface != null) {
			emptyView.setTypeface(typeface);
		}
		// Zero means no size is configured, so the layout's text size is kept.
		if (appConfig.getTableCellPrimaryFontPoints() != 0) {
			emptyView.setTextSize((float) appConfig.getTableCellPrimaryFontPoints());
		}

		emptyView.setBackgroundColor(bgColor);
		// The list shows this view in place of its rows while the adapter is empty or null, so the
		// view takes the same colours and font as the cells.
		contentListView.setEmptyView(emptyView);

		if (backgroundImageSrc != null && backgroundImageSrc.length() > 0) {
			// Both callbacks put the same drawable on the list and the empty view. action posts
			// that work to the UI thread, while fastAction touches the views directly and so
			// relies on being called on it.
			Utils.setDrawable(backgroundImageSrc, contentListView.getWidth(), contentListView.getHeight(), new Utils.Action() {
				@Override
				public void action(final Drawable d) {
					Utils.disableThreadPolicy();
					TabletToolsFragmentActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							contentListView.setBackgroundDrawable(d);
							contentListView.setCacheColorHint(android.graphics.Color.TRANSPARENT);
							emptyView.setBackgroundDrawable(d);
						}
					});

				}

				@Override
				public void fastAction(Drawable d) {
					contentListView.setBackgroundDrawable(d);
					contentListView.setCacheColorHint(android.graphics.Color.TRANSPARENT);
					emptyView.setBackgroundDrawable(d);
				}
			});
		}
	}

	/**
	 * List adapter shared by onResume, initUI and subclasses; it is null until initUI binds one.
	 */
	protected ToolsAdapter adapter;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Reads back the adapter bound to the list, which is the one initUI set.
		final ToolsAdapter adapter = (ToolsAdapter) ((ListView) findViewById(R.id.contentListView)).getAdapter();
		// No list was built (no configuration yet, or no such tool): no buttons to offer.
		if (adapter == null) {
			return super.onCreateOptionsMenu(menu);
		}

		if (adapter.isAddingPossible()) {
			// The untitled submenu is used only for its item, which always appears in the action
			// bar as an icon button.
			SubMenu subMenu1 = menu.addSubMenu("");
			MenuItem item = subMenu1.getItem();
			item.setIcon(android.R.drawable.ic_menu_add);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					adapter.addNew();

					return false;
				}
			});
		}

		SubMenu subMenu1 = menu.addSubMenu("");

		MenuItem item = subMenu1.getItem();
		item.setIcon(android.R.drawable.ic_menu_delete);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				AlertDialog.Builder builder = new AlertDialog.Builder(TabletToolsFragmentActivity.this);
				// With one entry selected, the message names it; otherwise it gives the count, so
				// three selected entries give the plural message with 3. Because the dialog is not
				// cancelable, only yes or no closes it.
				builder.setMessage(adapter.getSelectedCount() == 1 ? getString(R.string.removeEntryDialogTitle, adapter.getSelectedEntryName()) : getString(
						R.string.removeEntriesDialogTitle, adapter.getSelectedCount())).setCancelable(false)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								adapter.removeSelectedEntries();
							}
						}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();

				return false;
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// List navigation is not used, so every selection is reported as unhandled.
		return false;
	}

}
