/*
 * Defines the content URIs and table names through which the app reaches its smart-home SQLite
 * tables via SmartHomeProvider. Each nested class pairs a TABLE_NAME, which the provider passes to
 * the database, with a CONTENT_URI made of BASE_URI plus one path segment, which the provider's
 * URI_MATCHER must register with the same text. The nested classes inherit the _ID and _COUNT
 * column names from BaseColumns. Each buildUri appends a row id to its CONTENT_URI.
 */
package de.brileno.smarthome.data;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public class SmartHomeContract {
    /**
     * Every CONTENT_URI below takes its authority from this URI, and the provider's matcher reads
     * the same authority, so changing it here moves both sides together.
     */
    public static final Uri BASE_URI = Uri.parse("content://de.slv.smarthome");

    /**
     * Each nested class's static CONTENT_URI initializer calls this accessor. The call initializes
     * the outer class first, so BASE_URI is set before any CONTENT_URI is built.
     */
    public static Uri getBaseUri() {
        return BASE_URI;
    }
    public static final class System implements BaseColumns {

        public static final String TABLE_NAME = "system";
        public static final Uri CONTENT_URI = getBaseUri().buildUpon().appendPath(TABLE_NAME).build();

        /**
         * ContentUris.withAppendedId adds the id as a last path segment, so buildUri(7) gives
         * BASE_URI followed by /system/7.
         */
        public static Uri buildUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

    }

    public static final class Gateway implements BaseColumns {

        public static final String TABLE_NAME = "gateway";
        public static final Uri CONTENT_URI = getBaseUri().buildUpon().appendPath(TABLE_NAME).build();

        public static Uri buildUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class Zigbee implements BaseColumns {

        public static final String TABLE_NAME = "zigbee";
        public static final Uri CONTENT_URI = getBaseUri().buildUpon().appendPath(TABLE_NAME).build();

        public static Uri buildUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class Device implements BaseColumns  {

        public static final String TABLE_NAME = "device";
        public static final Uri CONTENT_URI = getBaseUri().buildUpon().appendPath(TABLE_NAME).build();

        public static Uri buildUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class Application2 implements BaseColumns {

        public static final String TABLE_NAME = "application";
        public static final Uri CONTENT_URI = getBaseUri().buildUpon().appendPath(TABLE_NAME).build();

        public static Uri buildUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);

        }
    }


    public static final class Cluster implements BaseColumns {

        public static final String TABLE_NAME = "cluster";
        public static final Uri CONTENT_URI = getBaseUri().buildUpon().appendPath(TABLE_NAME).build();

        public static Uri buildUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

    }


    public static final class Binding implements BaseColumns {

        public static final String TABLE_NAME = "binding";
        public static final Uri CONTENT_URI = getBaseUri().buildUpon().appendPath(TABLE_NAME).build();

        public static Uri buildUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);

        }

    }

    public static final class Attribute implements BaseColumns {

        public static final String TABLE_NAME = "attribute";
        public static final Uri CONTENT_URI = getBaseUri().buildUpon().appendPath(TABLE_NAME).build();

        public static Uri buildUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);

        }

    }


    public static final class Group implements BaseColumns {

        /**
         * The table name (groups) and the URI path (group) differ. The provider matches on the
         * path and hands this name to SQLite, so each string must stay in step with its own
         * counterpart.
         */
        public static final String TABLE_NAME = "groups";
        public static final Uri CONTENT_URI = getBaseUri().buildUpon().appendPath("group").build();

        public static Uri buildUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class GroupDevice implements BaseColumns {

        /**
         * The table is groupDevice while the URI path and matcher pattern are groupDevices.
         */
        public static final String TABLE_NAME = "groupDevice";
        public static final Uri CONTENT_URI = getBaseUri().buildUpon().appendPath("groupDevices").build();

        public static Uri buildUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class Location implements BaseColumns {

        /**
         * The table is locations while the URI path is location.
         */
        public static final String TABLE_NAME = "locations";
        public static final Uri CONTENT_URI = getBaseUri().buildUpon().appendPath("location").build();

        public static Uri buildUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class Ias implements BaseColumns {

        public static final String TABLE_NAME = "ias";
        public static final Uri CONTENT_URI = getBaseUri().buildUpon().appendPath("ias").build();

        public static Uri buildUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
        /**
         * Returns the third path segment. For BASE_URI plus /ias/TRANSLATION/abc the segments are
         * ias, TRANSLATION and abc, so the result is abc. A URI with fewer than three segments
         * makes get(2) throw IndexOutOfBoundsException.
         */
        public static String getTranslationKeyFromUri (Uri uri){
            return uri.getPathSegments().get(2);
        }
    }

    public static final class Message2 implements BaseColumns {

        public static final String TABLE_NAME = "messages";
        public static final Uri CONTENT_URI = getBaseUri().buildUpon().appendPath(TABLE_NAME).build();

        public static Uri buildUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
        /**
         * Returns the second path segment, which is the string "42" for a URI built by
         * buildUri(42). A bare CONTENT_URI has only one segment, so get(1) throws.
         */
        public static String getMessageIdFromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public static final class PushRegistration implements BaseColumns {

        public static final String TABLE_NAME = "push_registration";
        /**
         * The path uses the camel-case form pushRegistration while the table uses
         * push_registration, and the provider's matcher keys on the path form.
         */
        public static final Uri CONTENT_URI = getBaseUri().buildUpon().appendPath("pushRegistration").build();

        public static Uri buildUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class PushObject implements BaseColumns {

        public static final String TABLE_NAME = "push_object";
        /**
         * As with PushRegistration, the path pushObject differs from the table name push_object.
         */
        public static final Uri CONTENT_URI = getBaseUri().buildUpon().appendPath("pushObject").build();

        public static Uri buildUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }
}
