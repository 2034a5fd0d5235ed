/*
 * Two read-only queries on the shared database. One returns the IAS rows of the application table.
 * The other returns a single translation row, chosen by the key taken from the URI.
 */
package de.brileno.smarthome.data;

import android.database.Cursor;
import android.net.Uri;

/**
 * Answers the provider's application/IAS and ias/TRANSLATION/* paths.
 */
public class IasTranslationHelper {
    /** Application type of an IAS zone device. */
    public static final String IAS_TYPE = "1026";

    private final DatabaseHelper dbHelper;

    public IasTranslationHelper(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * IAS_TYPE is bound as a string; SQLite's column affinity converts it, so it compares as the
     * number 1026 against the INTEGER type column.
     */
    public Cursor queryIasApplications(String[] projection, String sortOrder) {
        return dbHelper.getReadableDatabase().query(
                SmartHomeContract.Application2.TABLE_NAME, projection,
                "application.type = ?", new String[]{IAS_TYPE}, null, null, sortOrder);
    }

    /**
     * Returns at most one row, because _id is the primary key; only the URI chooses the row.
     */
    public Cursor queryTranslation(Uri uri, String[] projection) {
        return dbHelper.getReadableDatabase().query(
                SmartHomeContract.Ias.TABLE_NAME, projection,
                "_id = ?", new String[]{SmartHomeContract.Ias.getTranslationKeyFromUri(uri)},
                null, null, null);
    }
}
