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
import com.talreria.core.model.Passkey;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton helper for Passkeys.db: one key per row, in the order they were saved.
 */
public class PasskeysManager extends SQLiteOpenHelper {
	private static final String DB_NAME = "Passkeys.db";
	private static final String TABLE_NAME = "Passkey";
	private static final String KEY_COLUMN = "key";

	private static final String DB_CREATE_SQL = "create table " + TABLE_NAME + "(" + KEY_COLUMN + " text)";
	private static final int DB_VERSION = 1;
	private static PasskeysManager INSTANCE;

	public static synchronized PasskeysManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new PasskeysManager(App.getAppContext());
		}
		return INSTANCE;
	}

	private PasskeysManager(Context context) {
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
	 * Every stored passkey, oldest first; empty when there is none.
	 */
	public List<Passkey> getAllPasskeys() {
		List<Passkey> result = new ArrayList<Passkey>();
		Cursor cursor = null;
		try {
			cursor = getReadableDatabase().query(TABLE_NAME, new String[] { KEY_COLUMN }, null, null, null, null, "rowid");
			while (cursor.moveToNext()) {
				Passkey passkey = new Passkey();
				passkey.setKey(cursor.getString(0));
				result.add(passkey);
			}
		} catch (SQLiteException e) {
			Log.e("PasskeysManager", "getAllPasskeys", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * The passkeys the user sees: all but the hidden ones.
	 */
	public List<Passkey> getVisiblePasskeys() {
		List<Passkey> result = getAllPasskeys();
		for (int i = result.size() - 1; i >= 0; i--) {
			if (result.get(i).isHidden()) {
				result.remove(i);
			}
		}
		return result;
	}

	public boolean havePasskey(String key) {
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_NAME, KEY_COLUMN + "=?", new String[] { String.valueOf(key) }) > 0;
	}

	/**
	 * A key already stored is not stored twice. A swappable key replaces the stored keys of its
	 * group.
	 */
	public synchronized void savePasskey(Passkey passkey) {
		if (havePasskey(passkey.getKey())) {
			return;
		}
		if (passkey.isSwappable()) {
			for (Passkey stored : getAllPasskeys()) {
				if (passkey.getGroup().equals(stored.getGroup())) {
					removePasskey(stored);
				}
			}
		}
		ContentValues values = new ContentValues();
		values.put(KEY_COLUMN, passkey.getKey());
		getWritableDatabase().insert(TABLE_NAME, null, values);
	}

	/**
	 * Removes the rows holding the passkey's key; a passkey without a key removes nothing.
	 */
	public void removePasskey(Passkey passkey) {
		if (passkey.getKey() != null) {
			getWritableDatabase().delete(TABLE_NAME, KEY_COLUMN + "=?", new String[] { passkey.getKey() });
		}
	}
}
