/*
 * Builds the whole schema in one onCreate pass at version 1. Two tables get real columns. Thirteen
 * placeholder tables hold only the shared _id column. onUpgrade does nothing, so raising
 * DATABASE_VERSION leaves existing tables as they are.
 */
package de.brileno.smarthome.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the SQLite database behind SmartHomeProvider and creates the tables of SmartHomeContract.
 * Only messages and application have columns that the app reads or writes; the other tables are
 * only ever cleared.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "smarthome.db";
    public static final int DATABASE_VERSION = 1;

    /**
     * Every table uses this column, and AUTOINCREMENT keeps SQLite from reusing the id of a
     * deleted row.
     */
    private static final String ID = "_id INTEGER PRIMARY KEY AUTOINCREMENT";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // seen defaults to 0, so an insert that omits it still stores a value. The columns match
        // the keys that FCMMessagingService puts.
        db.execSQL("CREATE TABLE " + SmartHomeContract.Message2.TABLE_NAME + " (" + ID
                + ", message_id INTEGER, title TEXT, message TEXT, timestamp INTEGER,"
                + " seen INTEGER NOT NULL DEFAULT 0, source TEXT)");
        db.execSQL("CREATE TABLE " + SmartHomeContract.Application2.TABLE_NAME + " (" + ID
                + ", description TEXT, type INTEGER)");
        String[] tables = {
                SmartHomeContract.System.TABLE_NAME,
                SmartHomeContract.Gateway.TABLE_NAME,
                SmartHomeContract.Zigbee.TABLE_NAME,
                SmartHomeContract.Device.TABLE_NAME,
                SmartHomeContract.Cluster.TABLE_NAME,
                SmartHomeContract.Binding.TABLE_NAME,
                SmartHomeContract.Attribute.TABLE_NAME,
                SmartHomeContract.Group.TABLE_NAME,
                SmartHomeContract.GroupDevice.TABLE_NAME,
                SmartHomeContract.Location.TABLE_NAME,
                SmartHomeContract.Ias.TABLE_NAME,
                SmartHomeContract.PushRegistration.TABLE_NAME,
                SmartHomeContract.PushObject.TABLE_NAME,
        };
        // Each name is wrapped in double quotes, SQLite's identifier quoting, so a table name that
        // is also an SQL keyword is still accepted.
        for (String table : tables)
            db.execSQL("CREATE TABLE \"" + table + "\" (" + ID + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
