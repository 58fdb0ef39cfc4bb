/*
 * Stores arbitrary objects in the SQLite table "objects", keyed by a string, by turning each
 * object into bytes with Java serialization and back. open() must run before any create, get or
 * delete call, because those calls use the database handle it sets; close() closes the helper.
 * Records pass in and out as HelperObject key-and-object pairs.
 */
package com.talreria.core.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectsDataSource {
    private static String TAG = "ObjectsDataSource";
    private SQLiteDatabase database;
    private StoreObjectHelper dbHelper;
    /**
     * Column order matters: cursorToObject reads index 0 as the key and index 1 as the blob.
     */
    private String[] allColumns = {
            "_key",
            "object"
    };

    private String[] objectColumn = {
            "object"
    };

    public ObjectsDataSource(Context context) {
        dbHelper = new StoreObjectHelper();
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public void createObject(HelperObject helperObject) {
        ContentValues values = new ContentValues();
        // If serialization fails, buf is null and the row is stored with a null object.
        byte[] buf = toByteArray(helperObject.getObject());

        values.put("_key", helperObject.getKey());
        values.put("object", buf);

        database.insert("objects", null, values);
    }

    public void deleteObject(HelperObject helperObject) {
        String key = helperObject.getKey();
        database.delete("objects", "_key = ?", new String[]{key});
    }

    public HelperObject getObject(String key) {
        // Returns null when no row matches; if several rows match, only the first is used.
        Cursor cursor = database.query("objects", allColumns, "_key = ?", new String[]{key}, null, null, null);
        HelperObject helperObject = null;

        if (cursor.moveToFirst()) {
            helperObject = cursorToObject(cursor);
        }

        cursor.close();
        return helperObject;
    }

    private HelperObject cursorToObject(Cursor cursor) {
        HelperObject helperObject = new HelperObject();

        helperObject.setKey(cursor.getString(0));
        helperObject.setObject(toObject(cursor.getBlob(1)));

        return helperObject;
    }

    /**
     * Serializes with ObjectOutputStream, so obj must be Serializable; on IOException the error is
     * logged and null is returned.
     */
    public byte[] toByteArray(Object obj) {
        byte[] bytes = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(obj);
            oos.flush();
            oos.close();

            // Closing a ByteArrayOutputStream has no effect, so toByteArray() still returns the
            // bytes written.
            bos.close();
            bytes = bos.toByteArray();
        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }

        return bytes;
    }

    public Object toObject(byte[] bytes) {
        Object object = null;

        try {
            // Corrupt bytes or a class that cannot be found yield null instead of an exception.
            object = new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
        } catch (IOException e) {
            // will return null...
        } catch (ClassNotFoundException e) {
            // will return null...
        }

        return object;
    }
}
