/*
 * Defines the SQLite file "objects.db", which holds one table mapping a unique text key to a
 * non-null blob, and opens it through the application context. SQLiteOpenHelper calls onCreate
 * when the file is first made. It calls onUpgrade when DATABASE_VERSION rises, and that drops the
 * table and recreates it empty.
 */
package com.talreria.core.tools;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talreria.core.App;

public class StoreObjectHelper extends SQLiteOpenHelper {

    public static final String COLUMN_OBJECT = "object";
    public static final String TABLE_OBJECTS = "objects";
    public static final String OBJECT_KEY = "_key";

    private static final String DATABASE_NAME = "objects.db";

    /**
     * Raising this number makes onUpgrade run on existing installs, which deletes every stored
     * object.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Because _key is the primary key, a plain insert of an existing key fails.
     */
    private static final String DATABASE_CREATE = "create table " + TABLE_OBJECTS + "( " +
            OBJECT_KEY + " text primary key, " +
            COLUMN_OBJECT + " blob not null);";

    public StoreObjectHelper() {
        super(App.getAppContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(StoreObjectHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to " + newVersion
                        + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_OBJECTS);
        onCreate(db);
    }
}
