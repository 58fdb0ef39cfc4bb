/*
 * Tests the Messages list in the briefcase and the QR scan history. receive stores a push through
 * NotificationManager with its receive time as the title text, messages finds the Messages item in
 * the briefcase menu, and badged tells the unread icon from the plain one. Tapping a row marks it
 * read and opens its entry, and the badge goes once nothing is left unread. The QR history adapter
 * reads rows inserted straight into the QRItem table, and its clear empties both the adapter and
 * the table.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talreria.core.model.ApplicationConfiguration;
import com.talreria.core.model.Notification;
import com.talreria.core.resources.NotificationManager;
import com.talreria.core.resources.QRManager;
import com.talreria.core.ui.adapter.NotificationsListFragmentAdapter;
import com.talreria.core.ui.adapter.QRItemsHistoryListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class NotificationCentreTest {
	@Rule
	public final AppRun.ColdStart cold = new AppRun.ColdStart();

	/** Keeps a received push as GCMIntentService does, dated daysAgo before now. */
	static void receive(String cid, String alert, int daysAgo) {
		Notification n = new Notification();
		n.setId(cid);
		// The title is Date.toString of now minus daysAgo × 86,400,000 ms; the list's adapter
		// parses that text back to show the age.
		n.setTitle("" + new Date(System.currentTimeMillis() - daysAgo * 86400000L));
		n.setSummary(alert);
		NotificationManager.getInstance().saveNotification(n);
	}

	/** The briefcase's Messages entry as the main screen builds it now. */
	static MenuItem messages(AppRun run) throws Exception {
		// Opening the briefcase rebuilds the menu; Messages sits in the submenu of the last
		// top-level item.
		run.pager.getBaseAppActivityHelper().doAction(null, null, "dfmp://Briefcase");
		run.follow(run.pager);
		MenuBuilder menu = Tools.menu(run.pager);
		for (MenuItem item : Tools.items(menu.getItem(menu.size() - 1).getSubMenu()))
			if (item.getTitle().toString().equals("Messages"))
				return item;
		return null;
	}

	/** Whether the entry's icon is the unread badge drawn over the plain one. */
	static boolean badged(MenuItem item, Activity activity) {
		// The icon counts as badged when its drawable's constant state differs from that of the
		// plain history icon.
		return item.getIcon().getConstantState() != activity.getResources().getDrawable(R.drawable.ic_menu_recent_history).getConstantState();
	}

	/** Each row's unread marker: true while it shows. */
	static List<Boolean> unread(Activity tools) {
		Tools.rows(tools);
		List<Boolean> unread = new ArrayList<Boolean>();
		// The rows' child views are read for each row's newItem marker.
		for (int i = 0; i < Tools.list(tools).getChildCount(); i++)
			unread.add(Tools.list(tools).getChildAt(i).findViewById(R.id.newItem).getVisibility() == View.VISIBLE);
		return unread;
	}

	@Test
	public void receivedMessagesAreListedWithTheirAgeAndATapReadsOneAndOpensItsEntry() throws Exception {
		AppRun run = AppRun.launch().answerLocation(true);
		receive("news-ferry", "An extra boat leaves the north pier at 23:15.", 20);
		receive("news-terrace", "Drinks and light meals outdoors from today.", 0);

		MenuItem messages = messages(run);
		assertTrue(badged(messages, run.pager));
		assertEquals(2, NotificationManager.getInstance().getUnreadCount());
		Tools.menu(run.pager).performItemAction(messages, 0);
		Activity tools = Tools.open(run.pager);
		// Newest first: 0 days shows "today", 20 days "2 weeks ago".
		assertEquals(Arrays.asList("Received today. | Drinks and light meals outdoors from today.", "Received 2 weeks ago. | An extra boat leaves the north pier at 23:15."),
				Tools.rows(tools));
		assertEquals(Arrays.asList(true, true), unread(tools));

		// Row 1 is the ferry message; tapping it opens its entry, with the CID in "entryId".
		Tools.tapRow(tools, 1);
		Intent entry = shadowOf(tools).getNextStartedActivity();
		assertEquals(EntryViewFragmentActivity.class.getName(), entry.getComponent().getClassName());
		assertEquals("news-ferry", entry.getStringExtra("entryId"));
		Tools.back(tools);
		// Only the tapped row loses its marker, and the count drops from 2 to 1, so the badge
		// stays.
		assertEquals(Arrays.asList(true, false), unread(tools));
		assertEquals(1, NotificationManager.getInstance().getUnreadCount());
		assertTrue(badged(messages(run), run.pager));

		Tools.tapRow(tools, 0);
		// Reading the last unread message removes the badge.
		assertFalse(badged(messages(run), run.pager));

		// the age shown, by the receive time kept in the title
		NotificationsListFragmentAdapter adapter = (NotificationsListFragmentAdapter) Tools.list(tools).getAdapter();
		List<String> ages = new ArrayList<String>();
		for (int days : new int[] { 1, 5, 10, 45, 100, 400, 1000 })
			ages.add(adapter.convertToDays("" + new Date(System.currentTimeMillis() - days * 86400000L - 60000)));
		assertEquals(Arrays.asList("Received 1 day ago.", "Received 5 days ago.", "Received 1 week ago.", "Received 1 month ago.",
				"Received 3 months ago.", "Received 1 year ago.", "Received 2 years ago."), ages);
		// Text that does not parse as a date falls back to "1 day ago".
		assertEquals("Received 1 day ago.", adapter.convertToDays("not a date"));
	}

	@Test
	public void theQrHistoryListsTheStoredScansNewestFirstWithTheirDatesAndClearEmptiesListAndTable() {
		// The two scan times are 86,400,000 ms apart, so the newer one is one day after the older.
		Date older = new Date(1714377600000L), newer = new Date(1714464000000L);
		SQLiteDatabase db = QRManager.getInstance().getWritableDatabase();
		// The scans are inserted with SQL straight into QRItem, with created in milliseconds.
		db.execSQL("insert into QRItem (content, created) values (?, ?)", new Object[] { "TICKET 0412", older.getTime() });
		db.execSQL("insert into QRItem (content, created) values (?, ?)", new Object[] { "http://127.0.0.1:8089/files/ferry.txt", newer.getTime() });

		Context app = RuntimeEnvironment.getApplication();
		// The adapter is given a configuration built from an empty map.
		QRItemsHistoryListAdapter history = new QRItemsHistoryListAdapter(app, ApplicationConfiguration.FACTORY.createObject(new HashMap<String, Object>()));
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < history.getCount(); i++) {
			View row = history.getView(i, null, new FrameLayout(app));
			rows.add(((TextView) row.findViewById(R.id.title)).getText() + " | " + ((TextView) row.findViewById(R.id.summary)).getText());
		}
		// Rows come newest first, each as content and its formatted date.
		assertEquals(Arrays.asList("http://127.0.0.1:8089/files/ferry.txt | " + Utils.DATE_TIME_FORMAT.format(newer),
				"TICKET 0412 | " + Utils.DATE_TIME_FORMAT.format(older)), rows);

		// clear empties both the adapter and the QRItem table.
		history.clear();
		assertEquals(0, history.getCount());
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "QRItem"));
	}
}
