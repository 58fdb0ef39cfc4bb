/*
 * Stores bookmarks as rows of id, title and summary text in a local SQLite database, reached
 * through one lazily created instance built on the application context. Callers add rows with
 * saveBookmark, read them with getAllBookmarks and isBookmarked, and delete by id. The table has
 * no key, so saving one id twice makes two rows, and removeBookmark clears all of them.
 */
package com.talreria.core.resources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talreria.core.App;
import com.talreria.core.model.Bookmark;

import java.util.ArrayList;

public class BookmarkManager extends SQLiteOpenHelper {
	private static final String DB_NAME = "Bookmarks.db";
	private static final String TABLE_NAME = "Bookmark";
	private static final String ID_COLUMN = "id";
	private static final String TITLE_COLUMN = "title";
	private static final String SUMMARY_COLUMN = "summary";
	/**
	 * Order matters: getAllBookmarks reads cursor columns 0, 1 and 2 as id, title and summary.
	 */
	private static String[] ALL_COLUMNS = new String[] { ID_COLUMN, TITLE_COLUMN, SUMMARY_COLUMN };

	private static final String DB_CREATE_SQL = "create table " + TABLE_NAME + "(" + ID_COLUMN + " text, " + TITLE_COLUMN
			+ " text, " + SUMMARY_COLUMN + " text)";
	private static final int DB_VERSION = 1;
	private static BookmarkManager INSTANCE;

	/**
	 * Built on the first call and reused after that; it uses the application context, not a
	 * caller's.
	 */
	public static BookmarkManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new BookmarkManager(App.getAppContext());
		}
		return INSTANCE;
	}

	private BookmarkManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i("TAG", "NMMANAGER onCreate BookmarkManager");
		db.execSQL(DB_CREATE_SQL);
	}

	/**
	 * Left empty, so raising DB_VERSION reopens the existing table unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public ArrayList<Bookmark> getAllBookmarks() {
		ArrayList<Bookmark> result = new ArrayList<Bookmark>();
		Cursor cursor = null;
		try {
			cursor = getReadableDatabase().query(TABLE_NAME, ALL_COLUMNS, null, null, null, null, null);
			// On an empty table moveToFirst leaves isAfterLast true, so the loop is skipped and an
			// empty list is returned.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Bookmark bookmark = new Bookmark();
				bookmark.setId(cursor.getString(0));
				bookmark.setTitle(cursor.getString(1));
				bookmark.setSummary(cursor.getString(2));
				result.add(bookmark);
				cursor.moveToNext();
			}
		} catch (SQLiteException e) {
			Log.e("BookmarkManager", "getAllBookmarks", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	public void saveBookmark(Bookmark bookmark) {
		ContentValues values = new ContentValues();
		values.put(ID_COLUMN, bookmark.getId());
		values.put(TITLE_COLUMN, bookmark.getTitle());
		values.put(SUMMARY_COLUMN, bookmark.getSummary());

		SQLiteDatabase db = getWritableDatabase();
		// Inserts with no duplicate check; isBookmarked answers true while any row holds the id.
		db.insert(TABLE_NAME, null, values);
	}

	public void removeBookmark(String id) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_NAME, ID_COLUMN + "=?", new String[] { String.valueOf(id) });
	}

	public boolean isBookmarked(String id) {
		boolean isBookmarked = false;
		Cursor cursor = null;
		try {
			cursor = getReadableDatabase().query(TABLE_NAME, new String[] { ID_COLUMN }, ID_COLUMN + "=?", new String[] { String.valueOf(id) }, null, null, null);
			cursor.moveToFirst();
			// True when at least one row matches, because an empty cursor is already after last.
			isBookmarked = !cursor.isAfterLast();
		} catch (SQLiteException e) {
			Log.e("BookmarkManager", "isBookmarked", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return isBookmarked;
	}

}
