/*
 * Reads only the _id column of the application table, through the readable database of the shared
 * DatabaseHelper.
 */
package de.brileno.smarthome.data;

import android.database.Cursor;

/**
 * Answers the provider's application/ID path: the row ids of the applications whose id is given.
 */
public class ApplicationIdHelper {
    private final DatabaseHelper dbHelper;

    public ApplicationIdHelper(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Null selectionArgs drops the filter and returns every row's id; otherwise the first argument
     * fills _id = ?.
     */
    public Cursor queryApplicationIds(String[] selectionArgs) {
        return dbHelper.getReadableDatabase().query(
                SmartHomeContract.Application2.TABLE_NAME, new String[]{"_id"},
                selectionArgs == null ? null : "_id = ?", selectionArgs, null, null, null);
    }
}
