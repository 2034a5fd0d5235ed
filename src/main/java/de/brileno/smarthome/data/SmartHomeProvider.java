/*
 * Serves the app's smart-home tables through Android's ContentProvider API by turning each
 * incoming URI into a match code with the static URI_MATCHER and then into one SQLite table named
 * in SmartHomeContract. onCreate must run first: it creates the shared DatabaseHelper and hands it
 * to the two helpers that answer the derived application and IAS translation queries. query,
 * insert, update and delete each switch on the match code and call the corresponding
 * SQLiteDatabase method. The write methods notify observers of the URI, so cursors that query
 * registered for that URI see the change. Paths with no registered pattern throw
 * UnsupportedOperationException.
 */
package de.brileno.smarthome.data;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import logging.Log2;

public class SmartHomeProvider extends ContentProvider {
    public static final String TAG = SmartHomeProvider.class.getSimpleName();

    /**
     * These match codes are returned by URI_MATCHER and within this class are only compared in
     * switches, so they must stay distinct from each other and from NO_MATCH. Each table takes a
     * block of 100, with sub-paths numbered just after it, e.g. APPLICATION 500 with
     * APPLICATION_UUID 501 and APPLICATION_IAS 502.
     */
    public static final int  MESSAGES = 10;
    public static final int  PUSH_REGISTRATIONS = 11;
    public static final int  PUSH_OBJECTS = 12;

    public static final int  SYSTEM = 100;
    public static final int  GATEWAY = 200;
    public static final int  ZIGBEE = 300;
    public static final int  DEVICE = 400;
    public static final int  APPLICATION = 500;
    public static final int  APPLICATION_UUID = 501;
    public static final int  APPLICATION_IAS = 502;
    public static final int  CLUSTER = 600;
    public static final int  BINDING = 700;
    public static final int  ATTRIBUTE = 800;
    public static final int  GROUP = 900;
    public static final int  GROUPDEVICE = 1000;
    public static final int  LOCATION = 1100;
    public static final int  IAS = 1900;
    public static final int  IAS_TRANSLATION = 1901;

    /**
     * The matcher is built once at class load and shared by all instances. match() returns
     * NO_MATCH for an unregistered path, and every switch below sends that to its default branch.
     */
    public static final UriMatcher URI_MATCHER = buildUriMatcher();
    /**
     * Assigned in onCreate. Every CRUD method dereferences it, so onCreate must have run before
     * any of them.
     */
    public DatabaseHelper dbHelper;
    /**
     * Both helpers are built in onCreate around the same dbHelper and are used only by query's
     * APPLICATION_IAS, IAS_TRANSLATION and APPLICATION_UUID branches.
     */
    public IasTranslationHelper iasTranslationHelper;
    public ApplicationIdHelper applicationIdHelper;

    /**
     * Registers each path under the authority of BASE_URI. Each path string must equal the segment
     * used in the matching SmartHomeContract CONTENT_URI, e.g. "group" rather than the table name
     * "groups", or that contract URI falls to NO_MATCH.
     */
    public static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(SmartHomeContract.BASE_URI.getAuthority(), "messages", MESSAGES);
        matcher.addURI(SmartHomeContract.BASE_URI.getAuthority(), "pushRegistration", PUSH_REGISTRATIONS);
        matcher.addURI(SmartHomeContract.BASE_URI.getAuthority(), "pushObject", PUSH_OBJECTS);

        matcher.addURI(SmartHomeContract.BASE_URI.getAuthority(), "system", SYSTEM);
        matcher.addURI(SmartHomeContract.BASE_URI.getAuthority(), "gateway", GATEWAY);
        matcher.addURI(SmartHomeContract.BASE_URI.getAuthority(), "zigbee", ZIGBEE);
        matcher.addURI(SmartHomeContract.BASE_URI.getAuthority(), "device", DEVICE);
        matcher.addURI(SmartHomeContract.BASE_URI.getAuthority(), "application", APPLICATION);
        // ID and IAS are literal second segments, not wildcards. They do not collide with the
        // plain "application" pattern because a pattern only matches URIs with the same number of
        // segments.
        matcher.addURI(SmartHomeContract.BASE_URI.getAuthority(), "application/ID", APPLICATION_UUID);
        matcher.addURI(SmartHomeContract.BASE_URI.getAuthority(), "application/IAS", APPLICATION_IAS);
        matcher.addURI(SmartHomeContract.BASE_URI.getAuthority(), "cluster", CLUSTER);
        matcher.addURI(SmartHomeContract.BASE_URI.getAuthority(), "binding", BINDING);
        matcher.addURI(SmartHomeContract.BASE_URI.getAuthority(), "attribute", ATTRIBUTE);
        matcher.addURI(SmartHomeContract.BASE_URI.getAuthority(), "group", GROUP);
        matcher.addURI(SmartHomeContract.BASE_URI.getAuthority(), "groupDevices", GROUPDEVICE);
        matcher.addURI(SmartHomeContract.BASE_URI.getAuthority(), "location", LOCATION);
        matcher.addURI(SmartHomeContract.BASE_URI.getAuthority(), "ias", IAS);
        // The * wildcard accepts any text in exactly one segment, so ias/TRANSLATION/someKey
        // matches IAS_TRANSLATION while a URI with a fourth segment does not.
        matcher.addURI(SmartHomeContract.BASE_URI.getAuthority(), "ias/TRANSLATION/*", IAS_TRANSLATION);

        return matcher;
    }

    /**
     * Deletes the rows matching selection from the one table picked by the match code and returns
     * how many went. APPLICATION_UUID, APPLICATION_IAS and IAS_TRANSLATION are registered but have
     * no case here, so they reach default and throw.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // "1" deletes all rows and still returns the number of deleted rows
        if (selection == null) {
            selection = "1";
        }
        int rowsDeleted;

        // The writable database is opened before the match, so an unknown URI still opens it
        // before default throws.
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (URI_MATCHER.match(uri)) {
            case MESSAGES:
                rowsDeleted = db.delete(SmartHomeContract.Message2.TABLE_NAME,
                        selection, selectionArgs);
                break;
            case PUSH_REGISTRATIONS:
                rowsDeleted = db.delete(SmartHomeContract.PushRegistration.TABLE_NAME,
                        selection, selectionArgs);
                break;
            case PUSH_OBJECTS:
                rowsDeleted = db.delete(SmartHomeContract.PushObject.TABLE_NAME,
                    selection, selectionArgs);
                break;
            case SYSTEM:
                rowsDeleted = db.delete(SmartHomeContract.System.TABLE_NAME,
                        selection, selectionArgs);
                break;
            case GATEWAY:
                rowsDeleted = db.delete(SmartHomeContract.Gateway.TABLE_NAME,
                        selection, selectionArgs);
                break;
            case ZIGBEE:
                rowsDeleted = db.delete(SmartHomeContract.Zigbee.TABLE_NAME,
                        selection, selectionArgs);
                break;
            case DEVICE:
                rowsDeleted = db.delete(SmartHomeContract.Device.TABLE_NAME,
                        selection, selectionArgs);
                break;
            case APPLICATION:
                rowsDeleted = db.delete(SmartHomeContract.Application2.TABLE_NAME,
                        selection, selectionArgs);
                break;
            case CLUSTER:
                rowsDeleted = db.delete(SmartHomeContract.Cluster.TABLE_NAME,
                        selection, selectionArgs);
                break;
            case BINDING:
                rowsDeleted = db.delete(SmartHomeContract.Binding.TABLE_NAME,
                        selection, selectionArgs);
                break;
            case ATTRIBUTE:
                rowsDeleted = db.delete(SmartHomeContract.Attribute.TABLE_NAME,
                        selection, selectionArgs);
                break;
            case GROUP:
                rowsDeleted = db.delete(SmartHomeContract.Group.TABLE_NAME,
                        selection, selectionArgs);
                break;
            case GROUPDEVICE:
                rowsDeleted = db.delete(SmartHomeContract.GroupDevice.TABLE_NAME,
                        selection, selectionArgs);
                break;
            case LOCATION:
                rowsDeleted = db.delete(SmartHomeContract.Location.TABLE_NAME,
                        selection, selectionArgs);
                break;
            case IAS:
                rowsDeleted = db.delete(SmartHomeContract.Ias.TABLE_NAME,
                        selection, selectionArgs);
                break;


            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Skipping the notification when nothing was deleted avoids re-queries by cursors
        // registered on this URI.
        if (rowsDeleted != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsDeleted;
    }

    /**
     * Returns a directory MIME type for each table URI. MESSAGES, PUSH_REGISTRATIONS and
     * PUSH_OBJECTS all report the same messages type, so a caller cannot tell those three apart by
     * type. The derived paths APPLICATION_UUID, APPLICATION_IAS and IAS_TRANSLATION have no case
     * and throw.
     */
    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case MESSAGES:
            case PUSH_REGISTRATIONS:
            case PUSH_OBJECTS:
                return ContentResolver.CURSOR_DIR_BASE_TYPE + "/de.slv.smarthome/messages";
            case SYSTEM:
                return ContentResolver.CURSOR_DIR_BASE_TYPE + "/de.slv.smarthome/system";
            case GATEWAY:
                return ContentResolver.CURSOR_DIR_BASE_TYPE + "/de.slv.smarthome/gateway";
            case ZIGBEE:
                return ContentResolver.CURSOR_DIR_BASE_TYPE + "/de.slv.smarthome/zigbee";
            case DEVICE:
                return ContentResolver.CURSOR_DIR_BASE_TYPE + "/de.slv.smarthome/device";
            case APPLICATION:
                return ContentResolver.CURSOR_DIR_BASE_TYPE + "/de.slv.smarthome/application";
            case CLUSTER:
                return ContentResolver.CURSOR_DIR_BASE_TYPE + "/de.slv.smarthome/cluster";
            case BINDING:
                return ContentResolver.CURSOR_DIR_BASE_TYPE + "/de.slv.smarthome/binding";
            case ATTRIBUTE:
                return ContentResolver.CURSOR_DIR_BASE_TYPE + "/de.slv.smarthome/attribute";
            case GROUP:
                return ContentResolver.CURSOR_DIR_BASE_TYPE + "/de.slv.smarthome/group";
            case GROUPDEVICE:
                return ContentResolver.CURSOR_DIR_BASE_TYPE + "/de.slv.smarthome/groupDevices";
            case LOCATION:
                return ContentResolver.CURSOR_DIR_BASE_TYPE + "/de.slv.smarthome/location";
            case IAS:
                return ContentResolver.CURSOR_DIR_BASE_TYPE + "/de.slv.smarthome/ias";
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Inserts one row into the matched table and returns its item URI from the contract's
     * buildUri, or null if the insert fails. Failures are logged rather than thrown.
     * APPLICATION_IAS has no case and throws from default.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri returnUri;


        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (URI_MATCHER.match(uri)) {
            case MESSAGES:
                // Each case declares its id under a different name because all case labels share
                // one switch-block scope in Java, where a second long _id would not compile.
                long _id = db.insert(SmartHomeContract.Message2.TABLE_NAME, null, values);
                // SQLiteDatabase.insert returns -1 on error, and this test also treats row id 0 as
                // failure. Only positive ids yield a URI: id 5 gives Message2.buildUri(5), i.e.
                // .../messages/5.
                if (_id > 0) {
                    returnUri = SmartHomeContract.Message2.buildUri(_id);
                } else {
                    Log2.error(TAG, "Failed to insert row into " + uri);
                    returnUri = null;
                }
                break;
            case PUSH_REGISTRATIONS:
                long _idReg = db.insert(SmartHomeContract.PushRegistration.TABLE_NAME, null, values);
                if (_idReg > 0) {
                    returnUri = SmartHomeContract.PushRegistration.buildUri(_idReg);
                } else {
                    Log2.error(TAG, "Failed to insert row into " + uri);
                    returnUri = null;
                }
                break;
            case PUSH_OBJECTS:
                long _idObj = db.insert(SmartHomeContract.PushObject.TABLE_NAME, null, values);
                if (_idObj > 0) {
                    returnUri = SmartHomeContract.PushObject.buildUri(_idObj);
                } else {
                    Log2.error(TAG, "Failed to insert row into " + uri);
                    returnUri = null;
                }
                break;
            case SYSTEM:
                long id = db.insert(SmartHomeContract.System.TABLE_NAME, null, values);
                if (id > 0) {
                    returnUri = SmartHomeContract.System.buildUri(id);
                } else {
                    Log2.error(TAG, "Failed to insert row into " + uri);
                    returnUri = null;
                }
                break;
            case GATEWAY:
                long idGateway = db.insert(SmartHomeContract.Gateway.TABLE_NAME, null, values);
                if (idGateway > 0) {
                    returnUri = SmartHomeContract.Gateway.buildUri(idGateway);
                } else {
                    Log2.error(TAG, "Failed to insert row into " + uri);
                    returnUri = null;
                }
                break;
            case ZIGBEE:
                long idZigbee = db.insert(SmartHomeContract.Zigbee.TABLE_NAME, null, values);
                if (idZigbee > 0) {
                    returnUri = SmartHomeContract.Zigbee.buildUri(idZigbee);
                } else {
                    Log2.error(TAG, "Failed to insert row into " + uri);
                    returnUri = null;
                }
                break;
            case DEVICE:
                long idDevice = db.insert(SmartHomeContract.Device.TABLE_NAME, null, values);
                if (idDevice > 0) {
                    returnUri = SmartHomeContract.Device.buildUri(idDevice);
                } else {
                    Log2.error(TAG, "Failed to insert row into " + uri);
                    returnUri = null;
                }

                break;
            case CLUSTER:
                long idCluster = db.insert(SmartHomeContract.Cluster.TABLE_NAME, null, values);
                if (idCluster > 0) {
                    returnUri = SmartHomeContract.Cluster.buildUri(idCluster);
                } else {
                    Log2.error(TAG, "Failed to insert row into " + uri);
                    returnUri = null;
                }
                break;
            case BINDING:
                long idBinding = db.insert(SmartHomeContract.Binding.TABLE_NAME, null, values);
                if (idBinding > 0) {
                    returnUri = SmartHomeContract.Binding.buildUri(idBinding);
                } else {
                    Log2.error(TAG, "Failed to insert row into " + uri);
                    returnUri = null;
                }
                break;
            case ATTRIBUTE:
                long idAttribute = db.insert(SmartHomeContract.Attribute.TABLE_NAME, null, values);
                if (idAttribute > 0) {
                    returnUri = SmartHomeContract.Attribute.buildUri(idAttribute);
                } else {
                    Log2.error(TAG, "Failed to insert row into " + uri);
                    returnUri = null;
                }
                break;
            case GROUP:
                long idGroup = db.insert(SmartHomeContract.Group.TABLE_NAME, null, values);
                if (idGroup > 0) {
                    returnUri = SmartHomeContract.Group.buildUri(idGroup);
                } else {
                    Log2.error(TAG, "Failed to insert row into " + uri);
                    returnUri = null;
                }
                break;
            case GROUPDEVICE:
                long idGroupDevice = db.insert(SmartHomeContract.GroupDevice.TABLE_NAME, null, values);
                if (idGroupDevice > 0) {
                    returnUri = SmartHomeContract.GroupDevice.buildUri(idGroupDevice);
                } else {
                    Log2.error(TAG, "Failed to insert row into " + uri);
                    returnUri = null;
                }
                break;
            case LOCATION:
                long idLocation = db.insert(SmartHomeContract.Location.TABLE_NAME, null, values);
                if (idLocation > 0) {
                    returnUri = SmartHomeContract.Location.buildUri(idLocation);
                } else {
                    Log2.error(TAG, "Failed to insert row into " + uri);
                    returnUri = null;
                }
                break;
            case APPLICATION:
                long idApplication = db.insert(SmartHomeContract.Application2.TABLE_NAME, null, values);
                if (idApplication > 0) {
                    returnUri = SmartHomeContract.Application2.buildUri(idApplication);
                } else {
                    Log2.error(TAG, "Failed to insert row into " + uri);
                    returnUri = null;
                }
                break;
            case APPLICATION_UUID:
                Log2.error(TAG, "Insert not implemented");
                returnUri = null;
                break;
            case IAS_TRANSLATION:
                Log2.error(TAG, "Insert not implemented");
                returnUri = null;
                break;
            case IAS:
                long idIas = db.insert(SmartHomeContract.Ias.TABLE_NAME, null, values);
                if (idIas  > 0) {
                    returnUri = SmartHomeContract.Ias.buildUri(idIas );
                } else {
                    Log2.error(TAG, "Failed to insert row into " + uri);
                    returnUri = null;
                }
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Runs for every case that does not throw, including those that set returnUri to null, so
        // observers of the URI re-query even when nothing was written.
        getContext().getContentResolver().notifyChange(uri, null);

        return returnUri;
    }

    /**
     * Creates one DatabaseHelper and passes that same instance to both helpers, so the derived
     * queries and the table methods go through one helper. Returning true reports the provider as
     * loaded.
     */
    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        iasTranslationHelper = new IasTranslationHelper(dbHelper);
        applicationIdHelper = new ApplicationIdHelper(dbHelper);
        return true;
    }

    /**
     * For table URIs, queries the matched table with no GROUP BY or HAVING and passes projection,
     * selection, selectionArgs and sortOrder straight through. Three codes go to helpers instead:
     * APPLICATION_UUID gets only selectionArgs, APPLICATION_IAS gets only projection and
     * sortOrder, and IAS_TRANSLATION gets the whole URI plus projection. None of the three
     * receives the selection text.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Cursor returnCursor;

        switch (URI_MATCHER.match(uri)) {
            case MESSAGES:
                // Reads ask dbHelper for the readable database on each call, while the write
                // methods use getWritableDatabase.
                returnCursor = dbHelper.getReadableDatabase().query(
                        SmartHomeContract.Message2.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case PUSH_REGISTRATIONS:
                returnCursor = dbHelper.getReadableDatabase().query(
                        SmartHomeContract.PushRegistration.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case PUSH_OBJECTS:
                returnCursor = dbHelper.getReadableDatabase().query(
                        SmartHomeContract.PushObject.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case SYSTEM:
                returnCursor = dbHelper.getReadableDatabase().query(
                    SmartHomeContract.System.TABLE_NAME,
                    projection,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    sortOrder);
                break;
            case GATEWAY:
                returnCursor = dbHelper.getReadableDatabase().query(
                        SmartHomeContract.Gateway.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case ZIGBEE:
                returnCursor = dbHelper.getReadableDatabase().query(
                        SmartHomeContract.Zigbee.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case DEVICE:
                returnCursor = dbHelper.getReadableDatabase().query(
                        SmartHomeContract.Device.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case APPLICATION:
                returnCursor = dbHelper.getReadableDatabase().query(
                        SmartHomeContract.Application2.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case APPLICATION_UUID:
                returnCursor = applicationIdHelper.queryApplicationIds(selectionArgs);
                break;
            case APPLICATION_IAS:
                returnCursor = iasTranslationHelper.queryIasApplications(projection, sortOrder);
                break;
            case CLUSTER:
                returnCursor = dbHelper.getReadableDatabase().query(
                        SmartHomeContract.Cluster.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case BINDING:
                returnCursor = dbHelper.getReadableDatabase().query(
                        SmartHomeContract.Binding.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case ATTRIBUTE:
                returnCursor = dbHelper.getReadableDatabase().query(
                        SmartHomeContract.Attribute.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case GROUP:
                returnCursor = dbHelper.getReadableDatabase().query(
                        SmartHomeContract.Group.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case GROUPDEVICE:
                returnCursor = dbHelper.getReadableDatabase().query(
                        SmartHomeContract.GroupDevice.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case LOCATION:
                returnCursor = dbHelper.getReadableDatabase().query(
                        SmartHomeContract.Location.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            case IAS_TRANSLATION:
                // The key matched by * stays inside uri here.
                // SmartHomeContract.Ias.getTranslationKeyFromUri reads it from segment index 2.
                returnCursor = iasTranslationHelper.queryTranslation(uri, projection);
                break;
            case IAS:
                returnCursor = dbHelper.getReadableDatabase().query(
                        SmartHomeContract.Ias.TABLE_NAME,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;

        // Every registered code has a case in query, so only unregistered paths that match()
        // reports as NO_MATCH land here.
        default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);

        }

        // Registers the returned cursor, including helper cursors, as an observer of this exact
        // URI. A later notifyChange on the same URI from insert, update or delete then marks it as
        // changed.
        returnCursor.setNotificationUri(getContext().getContentResolver(), uri);

        return returnCursor;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void shutdown() {
        dbHelper.close();
        super.shutdown();
    }

    /**
     * Unlike delete, update passes a null selection on unchanged, and SQLiteDatabase.update then
     * updates every row of the table. The derived codes have no case and throw. Observers are
     * notified only when at least one row changed.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rowsUpdated;
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (URI_MATCHER.match(uri)) {
            case MESSAGES:
                rowsUpdated = db.update(SmartHomeContract.Message2.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);
                break;
            case PUSH_REGISTRATIONS:
                rowsUpdated = db.update(SmartHomeContract.PushRegistration.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);
                break;
            case PUSH_OBJECTS:
                rowsUpdated = db.update(SmartHomeContract.PushObject.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);
                break;
            case SYSTEM:
                rowsUpdated = db.update(SmartHomeContract.System.TABLE_NAME,
                    values,
                    selection,
                    selectionArgs);
                break;
            case GATEWAY:
                rowsUpdated = db.update(SmartHomeContract.Gateway.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);
                break;
            case ZIGBEE:
                rowsUpdated = db.update(SmartHomeContract.Zigbee.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);
                break;
            case DEVICE:
                rowsUpdated = db.update(SmartHomeContract.Device.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);
                break;
            case APPLICATION:
                rowsUpdated = db.update(SmartHomeContract.Application2.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);
                break;
            case CLUSTER:
                rowsUpdated = db.update(SmartHomeContract.Cluster.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);
                break;
            case BINDING:
                rowsUpdated = db.update(SmartHomeContract.Binding.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);
                break;
            case ATTRIBUTE:
                rowsUpdated = db.update(SmartHomeContract.Attribute.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);
                break;
            case GROUP:
                rowsUpdated = db.update(SmartHomeContract.Group.TABLE_NAME,
                    values,
                    selection,
                    selectionArgs);
                break;
            case GROUPDEVICE:
                rowsUpdated = db.update(SmartHomeContract.GroupDevice.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);
                break;
            case LOCATION:
                rowsUpdated = db.update(SmartHomeContract.Location.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);
                break;
            case IAS:
                rowsUpdated = db.update(SmartHomeContract.Ias.TABLE_NAME,
                        values,
                        selection,
                        selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);

        }

        if (rowsUpdated != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsUpdated;
    }
}
