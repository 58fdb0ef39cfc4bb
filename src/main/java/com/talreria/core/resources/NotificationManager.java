/*
 * Keeps received notifications in one SQLite table, with a single shared helper built lazily from
 * the application context. onCreate makes the table the first time the database is opened.
 * saveNotification turns a Notification into a row holding id, title, summary and a 0/1 read flag.
 * getAllNotifications turns the rows back, newest insert first. Notification's timestamp and
 * contentList are not stored. Updates and deletes match by id, so they touch every row carrying
 * that id.
 */
package com.talreria.core.resources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talreria.core.App;
import com.talreria.core.model.Notification;

import java.util.ArrayList;

/**
 * Singleton helper for Notifications.db, the notification centre's store: content id, title,
 * summary and a read flag per received notification. Services write to it from their own threads.
 */
public class NotificationManager extends SQLiteOpenHelper {
	private static final String DB_NAME = "Notifications.db";
	private static final String TABLE_NAME = "Notification";
	private static final String ID_COLUMN = "id";
	private static final String TITLE_COLUMN = "title";
	private static final String SUMMARY_COLUMN = "summary";
	private static final String READ_COLUMN = "read";
	/**
	 * getAllNotifications reads columns by index 0 to 3, so this order must match its
	 * getString/getInt calls.
	 */
	private static String[] ALL_COLUMNS = new String[] { ID_COLUMN, TITLE_COLUMN, SUMMARY_COLUMN, READ_COLUMN };

	/**
	 * There is no key or unique constraint, so saving the same id twice stores two rows.
	 */
	private static final String DB_CREATE_SQL = "create table " + TABLE_NAME + "(" + ID_COLUMN + " text, " + TITLE_COLUMN
			+ " text, " + SUMMARY_COLUMN + " text, " + READ_COLUMN + " integer)";
	private static final int DB_VERSION = 1;
	private static NotificationManager INSTANCE;

	/**
	 * Synchronized so concurrent first calls cannot create two helpers over the same file.
	 */
	public static synchronized NotificationManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new NotificationManager(App.getAppContext());
		}
		return INSTANCE;
	}

	private NotificationManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DB_CREATE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Newest first; empty when there is none.
	 */
	public ArrayList<Notification> getAllNotifications() {
		ArrayList<Notification> result = new ArrayList<Notification>();
		Cursor cursor = null;
		try {
			// Ordering by the implicit rowid gives insertion order reversed, e.g. rows saved as A,
			// B, C come back C, B, A.
			cursor = getReadableDatabase().query(TABLE_NAME, ALL_COLUMNS, null, null, null, null, "rowid desc");
			while (cursor.moveToNext()) {
				Notification notification = new Notification();
				notification.setId(cursor.getString(0));
				notification.setTitle(cursor.getString(1));
				notification.setSummary(cursor.getString(2));
				notification.setRead(cursor.getInt(3) != 0);
				result.add(notification);
			}
		} catch (SQLiteException e) {
			Log.e("NotificationManager", "getAllNotifications", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	public void saveNotification(Notification notification) {
		ContentValues values = new ContentValues();
		values.put(ID_COLUMN, notification.getId());
		values.put(TITLE_COLUMN, notification.getTitle());
		values.put(SUMMARY_COLUMN, notification.getSummary());
		values.put(READ_COLUMN, notification.isRead() ? 1 : 0);
		getWritableDatabase().insert(TABLE_NAME, null, values);
	}

	/**
	 * Marks every notification of this content id as read.
	 */
	public void updateReadMessage(String id) {
		ContentValues values = new ContentValues();
		values.put(READ_COLUMN, 1);
		// String.valueOf turns a null id into "null", which matches only rows whose id is that
		// text.
		getWritableDatabase().update(TABLE_NAME, values, ID_COLUMN + "=?", new String[] { String.valueOf(id) });
	}

	public void removeNotification(String id) {
		getWritableDatabase().delete(TABLE_NAME, ID_COLUMN + "=?", new String[] { String.valueOf(id) });
	}

	public int getUnreadCount() {
		// Counts rows with read=0; queryNumEntries returns a long, which is cast to int.
		return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_NAME, READ_COLUMN + "=0");
	}
}
