/*
 * Keeps a history of scanned QR codes in one SQLite table of text content and creation time in
 * epoch milliseconds, opened through a single process-wide instance built on the application
 * context. getAllQRItems turns every row into a QRItem, newest first, and clearQRItems empties the
 * table.
 */
package com.talreria.core.resources;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talreria.core.App;
import com.talreria.core.model.QRItem;

import java.util.ArrayList;
import java.util.Date;

/**
 * Singleton helper for QRItems.db, the history of scanned QR codes: text and scan time in epoch
 * milliseconds.
 */
public class QRManager extends SQLiteOpenHelper {
	private static final String DB_NAME = "QRItems.db";
	private static final String TABLE_NAME = "QRItem";
	private static final String CONTENT_COLUMN = "content";
	private static final String CREATED_COLUMN = "created";

	/**
	 * The created column is an integer, so ordering by it sorts numerically by time.
	 */
	private static final String DB_CREATE_SQL = "create table " + TABLE_NAME + "(" + CONTENT_COLUMN + " text, " + CREATED_COLUMN + " integer)";
	private static final int DB_VERSION = 1;
	private static QRManager INSTANCE;

	/**
	 * Synchronized so that two threads racing on the first call still build only one helper.
	 */
	public static synchronized QRManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new QRManager(App.getAppContext());
		}
		return INSTANCE;
	}

	private QRManager(Context context) {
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
	public ArrayList<QRItem> getAllQRItems() {
		ArrayList<QRItem> result = new ArrayList<QRItem>();
		Cursor cursor = null;
		try {
			// The column indexes read below follow this projection order; "created desc" puts the
			// largest timestamp, the newest scan, first.
			cursor = getReadableDatabase().query(TABLE_NAME, new String[] { CONTENT_COLUMN, CREATED_COLUMN }, null, null, null, null, CREATED_COLUMN + " desc");
			while (cursor.moveToNext()) {
				result.add(new QRItem(cursor.getString(0), new Date(cursor.getLong(1))));
			}
		} catch (SQLiteException e) {
			Log.e("QRManager", "getAllQRItems", e);
		} finally {
			// The cursor is still null when the query itself threw.
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	public void clearQRItems() {
		// A null where clause deletes every row.
		getWritableDatabase().delete(TABLE_NAME, null, null);
	}
}
