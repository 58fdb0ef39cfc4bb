/*
 * Keeps notes as text with an edit time in milliseconds in a local SQLite table, reached through
 * one lazily created instance on the application context. saveNote inserts a row, getAllNotes
 * reads every row back as a Note, and removeNote deletes by edit time, so the timestamp is the
 * only thing that identifies a note.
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
import com.talreria.core.model.Note;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NotesManager extends SQLiteOpenHelper {
	private static final String	DB_NAME			= "Notes.db";
	private static final String	TABLE_NAME		= "Notes";
	private static final String	NOTE_COLUMN		= "note";
	private static final String	EDIT_DATE_COLUMN	= "edited";
	private static String[]		ALL_COLUMNS		= new String[] {
												    NOTE_COLUMN,
												    EDIT_DATE_COLUMN };

	private static final String	DB_CREATE_SQL	= "create table " + TABLE_NAME + "(" + NOTE_COLUMN + " text, "
													+ EDIT_DATE_COLUMN + " long)";
	private static final int	DB_VERSION		= 1;
	private static NotesManager	INSTANCE;

	public static NotesManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new NotesManager(App.getAppContext());
		}
		return INSTANCE;
	}

	private NotesManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DB_CREATE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public List<Note> getAllNotes() {
		List<Note> result = new ArrayList<Note>();
		Cursor cursor = null;
		try {
			// A failed query is logged, and the notes read so far are returned.
			cursor = getReadableDatabase().query(TABLE_NAME, ALL_COLUMNS, null, null, null, null, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Note note = new Note();
				note.setNote(cursor.getString(0));
				// Example: a stored 1000 becomes a Date one second after the epoch.
				note.setLastModified(new Date(cursor.getLong(1)));
				result.add(note);
				cursor.moveToNext();
			}
		} catch (SQLiteException e) {
			Log.e("NotesManager", "getAllNotes", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	public void saveNote(Note note) {
		ContentValues values = new ContentValues();
		values.put(NOTE_COLUMN, note.getNote());
		// getLastModified must not be null, and the insert does not check for an existing note
		// with the same time.
		values.put(EDIT_DATE_COLUMN, note.getLastModified().getTime());

		SQLiteDatabase db = getWritableDatabase();
		db.insert(TABLE_NAME, null, values);
	}

	public void removeNote(Note note) {
		SQLiteDatabase db = getWritableDatabase();
		// Removes every row with this note's edit time, so two notes saved in the same millisecond
		// are deleted together.
		db.delete(TABLE_NAME, EDIT_DATE_COLUMN + "='" + note.getLastModified().getTime() + "'", null);
	}
}
