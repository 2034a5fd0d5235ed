/*
 * Implements the Room database for the three tables FCMToken, FCMRegisteredGateways and
 * FCMMessage. createOpenHelper wraps a RoomOpenHelper delegate that creates, drops, opens and
 * validates these tables, and gives it to the configured SQLite helper factory.
 * createInvalidationTracker names the same tables so that Room can track changes to them, and
 * clearAllTables empties all of them inside one transaction. Each DAO getter builds its
 * implementation lazily on first use and caches it in a volatile field that every caller shares.
 */
package de.brileno.smarthome.data;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.fcm.MessageDao;
import fcm.MessageDao_Impl;
import app.fcm.RegisteredGatewaysDao;
import fcm.RegisteredGatewaysDao_Impl;
import app.fcm.TokenDao;
import fcm.TokenDao_Impl;

/**
 * The overrides here are called by Room's RoomDatabase base class, and the app reads and writes
 * the tables through the three DAO getters at the end.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {

    // volatile makes a DAO assigned inside the synchronized block visible to the unlocked null
    // check in its getter, which is what lets the double-checked locking below work.
    public volatile MessageDao messageDao;
    public volatile RegisteredGatewaysDao gatewayDao;
    public volatile TokenDao tokenDao;

    /**
     * Creates the open helper.
     *
     * @param configuration The configuration for opening the database.
     */
    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The schema version here is 1. The first hash string must equal the identity_hash written
        // into room_master_table in createAllTables(), so change both together whenever the schema changes.
        final RoomOpenHelper openHelper = new RoomOpenHelper(configuration,
                new RoomOpenHelper.Delegate(1) {
                    // IF NOT EXISTS keeps a repeat run of these statements from failing on tables
                    // that are already present.
                    @Override
                    public void createAllTables(SupportSQLiteDatabase db) {
                        // Every FCMToken column is NOT NULL and uid is the INTEGER primary key, so
                        // a second row with the same uid violates the key.
                        db.execSQL("CREATE TABLE IF NOT EXISTS `FCMToken` (`uid` INTEGER NOT NULL, `token` TEXT NOT NULL, `appVersion` INTEGER NOT NULL, `submitted` INTEGER NOT NULL, `authorizationCode` TEXT NOT NULL, PRIMARY KEY(`uid`))");
                        // Here token is an INTEGER and is the table's only column and its key,
                        // unlike the TEXT token column of FCMToken.
                        db.execSQL("CREATE TABLE IF NOT EXISTS `FCMRegisteredGateways` (`token` INTEGER NOT NULL, PRIMARY KEY(`token`))");
                        // FCMMessage is keyed by a TEXT uid and stores timeStamp as TEXT, so any
                        // ordering by that column compares strings.
                        db.execSQL("CREATE TABLE IF NOT EXISTS `FCMMessage` (`uid` TEXT NOT NULL, `title` TEXT NOT NULL, `details` TEXT NOT NULL, `seen` INTEGER NOT NULL, `messageClass` TEXT NOT NULL, `type` TEXT NOT NULL, `timeStamp` TEXT NOT NULL, `source` TEXT NOT NULL, PRIMARY KEY(`uid`))");
                        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                        // The fixed id makes INSERT OR REPLACE overwrite the same row, so the
                        // stored hash is replaced rather than duplicated if this runs again.
                        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'fedcbfc0241387a811600afbb10ae3b6')");
                    }

                    @Override
                    public void dropAllTables(SupportSQLiteDatabase db) {
                        // The dropped tables must stay in step with the tables created in createAllTables().
                        // Each callback gets onDestructiveMigration(db) only after all three drops.
                        db.execSQL("DROP TABLE IF EXISTS `FCMToken`");
                        db.execSQL("DROP TABLE IF EXISTS `FCMRegisteredGateways`");
                        db.execSQL("DROP TABLE IF EXISTS `FCMMessage`");
                        // mCallbacks may be null, so it is checked before the loop, and size is
                        // read once before the callbacks are visited in list order.
                        if (AppDatabase_Impl.this.mCallbacks != null) {
                            for (int i = 0, size = AppDatabase_Impl.this.mCallbacks.size(); i < size; i++) {
                                ((RoomDatabase.Callback) AppDatabase_Impl.this.mCallbacks.get(i)).onDestructiveMigration(db);
                            }
                        }
                    }

                    @Override
                    public void onCreate(SupportSQLiteDatabase db) {
                        // Same null-guarded loop as in dropAllTables, this time telling each
                        // callback that the database was created.
                        if (AppDatabase_Impl.this.mCallbacks != null) {
                            for (int i = 0, size = AppDatabase_Impl.this.mCallbacks.size(); i < size; i++) {
                                ((RoomDatabase.Callback) AppDatabase_Impl.this.mCallbacks.get(i)).onCreate(db);
                            }
                        }
                    }

                    @Override
                    public void onOpen(SupportSQLiteDatabase db) {
                        // Order matters here: db is stored first, then the invalidation tracker is
                        // initialised, and only then is each callback given onOpen(db).
                        AppDatabase_Impl.this.mDatabase = db;
                        AppDatabase_Impl.this.internalInitInvalidationTracker(db);
                        if (AppDatabase_Impl.this.mCallbacks != null) {
                            for (int i = 0, size = AppDatabase_Impl.this.mCallbacks.size(); i < size; i++) {
                                ((RoomDatabase.Callback) AppDatabase_Impl.this.mCallbacks.get(i)).onOpen(db);
                            }
                        }
                    }

                    @Override
                    public void onPreMigrate(SupportSQLiteDatabase db) {
                    }

                    @Override
                    public void onPostMigrate(SupportSQLiteDatabase db) {
                        // After a migration, any full-text-search sync triggers are dropped; none
                        // of the three tables created here is an FTS table.
                        DBUtil.dropFtsSyncTriggers(db);
                    }

                    @Override
                    public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                        // Each expected column lists name, type, NOT NULL, primary-key position (1
                        // for the key, 0 otherwise), no default, and a trailing 1. These must
                        // match the CREATE TABLE statements in createAllTables() exactly, or every open fails
                        // validation.
                        final HashMap<String, TableInfo.Column> _columnsFCMToken = new HashMap<String, TableInfo.Column>(5);
                        // Each map's initial capacity equals the number of columns put into it: 5
                        // here, then 1 and 8 for the other two tables.
                        _columnsFCMToken.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, 1));
                        _columnsFCMToken.put("token", new TableInfo.Column("token", "TEXT", true, 0, null, 1));
                        _columnsFCMToken.put("appVersion", new TableInfo.Column("appVersion", "INTEGER", true, 0, null, 1));
                        _columnsFCMToken.put("submitted", new TableInfo.Column("submitted", "INTEGER", true, 0, null, 1));
                        _columnsFCMToken.put("authorizationCode", new TableInfo.Column("authorizationCode", "TEXT", true, 0, null, 1));
                        // No foreign keys or indices are expected, so an existing table that has
                        // gained either one fails validation.
                        final HashSet<TableInfo.ForeignKey> _foreignKeysFCMToken = new HashSet<TableInfo.ForeignKey>(0);
                        final HashSet<TableInfo.Index> _indicesFCMToken = new HashSet<TableInfo.Index>(0);
                        final TableInfo _infoFCMToken = new TableInfo("FCMToken", _columnsFCMToken, _foreignKeysFCMToken, _indicesFCMToken);
                        // TableInfo.read describes the table as it currently exists in db, and
                        // equals then compares it with the expected columns, foreign keys and
                        // indices.
                        final TableInfo _existingFCMToken = TableInfo.read(db, "FCMToken");
                        // Tables are checked in order and the first mismatch returns at once; for
                        // example, a stored FCMRegisteredGateways whose token is TEXT yields false
                        // with its expected and found descriptions, and FCMMessage is never read.
                        if (!_infoFCMToken.equals(_existingFCMToken)) {
                            return new RoomOpenHelper.ValidationResult(false, "FCMToken(de.brileno.smarthome.data.fcm.FCMToken).\n"
                                    + " Expected:\n" + _infoFCMToken + "\n"
                                    + " Found:\n" + _existingFCMToken);
                        }
                        final HashMap<String, TableInfo.Column> _columnsFCMRegisteredGateways = new HashMap<String, TableInfo.Column>(1);
                        _columnsFCMRegisteredGateways.put("token", new TableInfo.Column("token", "INTEGER", true, 1, null, 1));
                        final HashSet<TableInfo.ForeignKey> _foreignKeysFCMRegisteredGateways = new HashSet<TableInfo.ForeignKey>(0);
                        final HashSet<TableInfo.Index> _indicesFCMRegisteredGateways = new HashSet<TableInfo.Index>(0);
                        final TableInfo _infoFCMRegisteredGateways = new TableInfo("FCMRegisteredGateways", _columnsFCMRegisteredGateways, _foreignKeysFCMRegisteredGateways, _indicesFCMRegisteredGateways);
                        final TableInfo _existingFCMRegisteredGateways = TableInfo.read(db, "FCMRegisteredGateways");
                        if (!_infoFCMRegisteredGateways.equals(_existingFCMRegisteredGateways)) {
                            return new RoomOpenHelper.ValidationResult(false, "FCMRegisteredGateways(de.brileno.smarthome.data.fcm.FCMRegisteredGateways).\n"
                                    + " Expected:\n" + _infoFCMRegisteredGateways + "\n"
                                    + " Found:\n" + _existingFCMRegisteredGateways);
                        }
                        final HashMap<String, TableInfo.Column> _columnsFCMMessage = new HashMap<String, TableInfo.Column>(8);
                        _columnsFCMMessage.put("uid", new TableInfo.Column("uid", "TEXT", true, 1, null, 1));
                        _columnsFCMMessage.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, 1));
                        _columnsFCMMessage.put("details", new TableInfo.Column("details", "TEXT", true, 0, null, 1));
                        _columnsFCMMessage.put("seen", new TableInfo.Column("seen", "INTEGER", true, 0, null, 1));
                        _columnsFCMMessage.put("messageClass", new TableInfo.Column("messageClass", "TEXT", true, 0, null, 1));
                        _columnsFCMMessage.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
                        _columnsFCMMessage.put("timeStamp", new TableInfo.Column("timeStamp", "TEXT", true, 0, null, 1));
                        _columnsFCMMessage.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, 1));
                        final HashSet<TableInfo.ForeignKey> _foreignKeysFCMMessage = new HashSet<TableInfo.ForeignKey>(0);
                        final HashSet<TableInfo.Index> _indicesFCMMessage = new HashSet<TableInfo.Index>(0);
                        final TableInfo _infoFCMMessage = new TableInfo("FCMMessage", _columnsFCMMessage, _foreignKeysFCMMessage, _indicesFCMMessage);
                        final TableInfo _existingFCMMessage = TableInfo.read(db, "FCMMessage");
                        if (!_infoFCMMessage.equals(_existingFCMMessage)) {
                            return new RoomOpenHelper.ValidationResult(false, "FCMMessage(de.brileno.smarthome.data.fcm.FCMMessage).\n"
                                    + " Expected:\n" + _infoFCMMessage + "\n"
                                    + " Found:\n" + _existingFCMMessage);
                        }
                        // This is reached only when all three tables matched their expected
                        // definitions.
                        return new RoomOpenHelper.ValidationResult(true, null);
                    }
                }, "fedcbfc0241387a811600afbb10ae3b6", "d7175fc468afb08bc7c2c4deb1e798d1");
        // The configuration takes the database name from configuration and registers openHelper as
        // the callback, so the helper built by the factory runs the delegate hooks above on
        // create, open and migrate.
        final SupportSQLiteOpenHelper.Configuration builder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(openHelper)
                .build();
        return configuration.sqliteOpenHelperFactory.create(builder);
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        // Both maps stay empty because the schema has no FTS shadow tables and no views.
        HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // These table names must be the same three that createAllTables() creates.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "FCMToken", "FCMRegisteredGateways", "FCMMessage");
    }

    @Override
    public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Each DAO interface is mapped to the converter classes its implementation reports, which
        // gives Room what it needs to check the supplied type converters.
        HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(TokenDao.class, TokenDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(RegisteredGatewaysDao.class, RegisteredGatewaysDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(MessageDao.class, MessageDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public void clearAllTables() {
        // Room rejects this call on the main thread; the deletes, checkpoint and VACUUM below all
        // block on disk I/O.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // The three deletes share one transaction and are marked successful together; if any
            // delete throws, the transaction is never marked and endTransaction rolls it back.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `FCMToken`");
            _db.execSQL("DELETE FROM `FCMRegisteredGateways`");
            _db.execSQL("DELETE FROM `FCMMessage`");
            super.setTransactionSuccessful();
        } finally {
            // endTransaction sits in finally so the transaction is closed even when a delete
            // throws, and the checkpoint still runs before that exception leaves the method.
            super.endTransaction();
            // A FULL checkpoint writes the write-ahead-log pages back into the main file; the
            // returned cursor is closed at once because only the side effect is needed.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction, so it is skipped when this call is
            // nested in an outer transaction that is still open.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public RegisteredGatewaysDao getGatewayDao() {
        // The unlocked check returns the cached DAO without locking; the second check inside
        // synchronized(this) stops two concurrent first callers from each building their own. All
        // three getters lock the same database object.
        if (gatewayDao != null) {
            return gatewayDao;
        } else {
            synchronized(this) {
                if(gatewayDao == null) {
                    gatewayDao = new RegisteredGatewaysDao_Impl(this);
                }
                return gatewayDao;
            }
        }
    }

    @Override
    public TokenDao getTokenDao() {
        // Same lazy, double-checked creation as getGatewayDao, here for TokenDao_Impl.
        if (tokenDao != null) {
            return tokenDao;
        } else {
            synchronized(this) {
                if(tokenDao == null) {
                    tokenDao = new TokenDao_Impl(this);
                }
                return tokenDao;
            }
        }
    }

    @Override
    public MessageDao getMessageDao() {
        // Same lazy, double-checked creation, here for MessageDao_Impl.
        if (messageDao != null) {
            return messageDao;
        } else {
            synchronized(this) {
                if(messageDao == null) {
                    messageDao = new MessageDao_Impl(this);
                }
                return messageDao;
            }
        }
    }


}
