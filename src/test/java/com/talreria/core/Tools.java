package com.talreria.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Works the briefcase tools as a user does: the options menu as the window builds and dispatches it, list rows
 * tapped or ticked, the confirm dialog answered.
 */
final class Tools {

	private static final Map<Activity, ActivityController<? extends Activity>> shown = new WeakHashMap<>();

	/** Builds and resumes the activity that from started last. */
	static Activity open(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		ActivityController<? extends Activity> controller = Robolectric
				.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
		shown.put(controller.get(), controller);
		return controller.get();
	}

	/** The user comes back to a screen opened here from the one it started. */
	static void back(Activity to) {
		shown.get(to).pause().stop().restart().start().resume();
	}

	/** Opens the main screen's briefcase (dfmp://Briefcase) and taps its entry with this title. */
	static Activity briefcase(AppRun run, String title) throws Exception {
		run.pager.getBaseAppActivityHelper().doAction(null, null, "dfmp://Briefcase");
		run.follow(run.pager);
		MenuBuilder menu = menu(run.pager);
		for (MenuItem item : items(menu.getItem(menu.size() - 1).getSubMenu()))
			if (title.equals(item.getTitle().toString()))
				menu.performItemAction(item, 0);
		return open(run.pager);
	}

	/** The options menu, created and prepared as before it shows; its taps go to the activity. */
	static MenuBuilder menu(final Activity activity) {
		MenuBuilder menu = new MenuBuilder(activity);
		menu.setCallback(new MenuBuilder.Callback() {
			@Override
			public boolean onMenuItemSelected(MenuBuilder m, MenuItem item) {
				return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
			}

			@Override
			public void onMenuModeChange(MenuBuilder m) {
			}
		});
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	static List<MenuItem> items(Menu menu) {
		List<MenuItem> items = new ArrayList<MenuItem>();
		for (int i = 0; i < menu.size(); i++)
			items.add(menu.getItem(i));
		return items;
	}

	/** Taps the tools screen's add button (first in its menu) or delete button (last). */
	static boolean tapMenu(Activity tools, boolean add) {
		MenuBuilder menu = menu(tools);
		return menu.performItemAction(menu.getItem(add ? 0 : menu.size() - 1), 0);
	}

	static ListView list(Activity tools) {
		return tools.findViewById(R.id.contentListView);
	}

	/** Each shown row: its title, then " | " and its summary when that shows. */
	static List<String> rows(Activity tools) {
		ListView list = list(tools);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView summary = list.getChildAt(i).findViewById(R.id.summary);
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText()
					+ (summary.getVisibility() == View.VISIBLE ? " | " + summary.getText() : ""));
		}
		return rows;
	}

	static void tapRow(Activity tools, int position) {
		rows(tools);
		ListView list = list(tools);
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
	}

	static void tick(Activity tools, int position) {
		rows(tools);
		list(tools).getChildAt(position).findViewById(R.id.check).performClick();
	}

	/** Answers the shown dialog with its positive button and gives back its message. */
	static String confirm() {
		AlertDialog dialog = AppRun.dialog();
		String message = shadowOf(dialog).getMessage().toString();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		return message;
	}
}
