package de.brileno.smarthome.data;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.fcm.MessageDao;
import fcm.MessageDao_Impl;
import app.fcm.RegisteredGatewaysDao;
import fcm.RegisteredGatewaysDao_Impl;
import app.fcm.TokenDao;
import fcm.TokenDao_Impl;

/**
 * Room database over three tables: FCMToken, FCMRegisteredGateways and FCMMessage. Each DAO is
 * created lazily, at most once per database instance.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {

    // volatile lets the double-checked getters below publish a fully constructed DAO to other
    // threads.
    public volatile MessageDao messageDao;
    public volatile RegisteredGatewaysDao gatewayDao;
    public volatile TokenDao tokenDao;

    /**
     * Creates the open helper.
     *
     * @param configuration The configuration for opening the database.
     */
    @Override
    public k1.c_2 h(androidx.room.a_2 configuration) {
        // The schema version here is 1. The first hash string must equal the identity_hash written
        // into room_master_table in a(), so change both together whenever the schema changes.
        final androidx.room.l_2 openHelper = new androidx.room.l_2(configuration,
                new androidx.room.l_2.a_2(1) {
                    @Override
                    public void a(k1.b_2 db) {
                        // Every column is NOT NULL, and uid is the primary key. IF NOT EXISTS
                        // makes a rerun on an existing file harmless.
                        db.u("CREATE TABLE IF NOT EXISTS `FCMToken` (`uid` INTEGER NOT NULL, `token` TEXT NOT NULL, `app_version` INTEGER NOT NULL, `submitted` INTEGER NOT NULL, `authorization_code` TEXT NOT NULL, PRIMARY KEY(`uid`))");
                        db.u("CREATE TABLE IF NOT EXISTS `FCMRegisteredGateways` (`serial` INTEGER NOT NULL, PRIMARY KEY(`serial`))");
                        db.u("CREATE TABLE IF NOT EXISTS `FCMMessage` (`uid` TEXT NOT NULL, `title` TEXT NOT NULL, `details` TEXT NOT NULL, `seen` INTEGER NOT NULL, `class` TEXT NOT NULL, `type` TEXT NOT NULL, `timestamp` TEXT NOT NULL, `source` TEXT NOT NULL, PRIMARY KEY(`uid`))");
                        db.u("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                        // The fixed id 42 with INSERT OR REPLACE keeps exactly one identity row,
                        // however often this runs.
                        db.u("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'fedcbfc0241387a811600afbb10ae3b6')");
                    }

                    @Override
                    public void b(k1.b_2 db) {
                        // The dropped tables must stay in step with the tables created in a().
                        // Each entry of h gets b(db) only after all three drops.
                        db.u("DROP TABLE IF EXISTS `FCMToken`");
                        db.u("DROP TABLE IF EXISTS `FCMRegisteredGateways`");
                        db.u("DROP TABLE IF EXISTS `FCMMessage`");
                        if (AppDatabase_Impl.this.h != null) {
                            for (int i = 0, size = AppDatabase_Impl.this.h.size(); i < size; i++) {
                                ((androidx.room.k_2.b_2) AppDatabase_Impl.this.h.get(i)).b(db);
                            }
                        }
                    }

                    @Override
                    public void c(k1.b_2 db) {
                        if (AppDatabase_Impl.this.h != null) {
                            for (int i = 0, size = AppDatabase_Impl.this.h.size(); i < size; i++) {
                                ((androidx.room.k_2.b_2) AppDatabase_Impl.this.h.get(i)).a(db);
                            }
                        }
                    }

                    @Override
                    public void d(k1.b_2 db) {
                        // Order matters here: db is stored first, then u(db) runs, and only then
                        // is each entry of h given c(db).
                        AppDatabase_Impl.this.a = db;
                        AppDatabase_Impl.this.u(db);
                        if (AppDatabase_Impl.this.h != null) {
                            for (int i = 0, size = AppDatabase_Impl.this.h.size(); i < size; i++) {
                                ((androidx.room.k_2.b_2) AppDatabase_Impl.this.h.get(i)).c(db);
                            }
                        }
                    }

                    @Override
                    public void e(k1.b_2 db) {
                    }

                    @Override
                    public void f(k1.b_2 db) {
                        j1.c_2.a(db);
                    }

                    @Override
                    public androidx.room.l_2.b_2 g(k1.b_2 db) {
                        // Each expected column lists name, type, NOT NULL, primary-key position (1
                        // for the key, 0 otherwise), no default, and a trailing 1. These must
                        // match the CREATE TABLE statements in a() exactly, or every open fails
                        // validation.
                        final HashMap<String, j1.f_2.a_2> _columnsFCMToken = new HashMap<String, j1.f_2.a_2>(5);
                        _columnsFCMToken.put("uid", new j1.f_2.a_2("uid", "INTEGER", true, 1, null, 1));
                        _columnsFCMToken.put("token", new j1.f_2.a_2("token", "TEXT", true, 0, null, 1));
                        _columnsFCMToken.put("app_version", new j1.f_2.a_2("app_version", "INTEGER", true, 0, null, 1));
                        _columnsFCMToken.put("submitted", new j1.f_2.a_2("submitted", "INTEGER", true, 0, null, 1));
                        _columnsFCMToken.put("authorization_code", new j1.f_2.a_2("authorization_code", "TEXT", true, 0, null, 1));
                        final HashSet<j1.f_2.b_2> _foreignKeysFCMToken = new HashSet<j1.f_2.b_2>(0);
                        final HashSet<j1.f_2.d_2> _indicesFCMToken = new HashSet<j1.f_2.d_2>(0);
                        final j1.f_2 _infoFCMToken = new j1.f_2("FCMToken", _columnsFCMToken, _foreignKeysFCMToken, _indicesFCMToken);
                        final j1.f_2 _existingFCMToken = j1.f_2.a(db, "FCMToken");
                        // Validation stops at the first mismatching table. It reports the expected
                        // and the found description, and any tables after it are not checked.
                        if (!_infoFCMToken.equals(_existingFCMToken)) {
                            return new androidx.room.l_2.b_2(false, "FCMToken(de.brileno.smarthome.data.fcm.FCMToken).\n"
                                    + " Expected:\n" + _infoFCMToken + "\n"
                                    + " Found:\n" + _existingFCMToken);
                        }
                        final HashMap<String, j1.f_2.a_2> _columnsFCMRegisteredGateways = new HashMap<String, j1.f_2.a_2>(1);
                        _columnsFCMRegisteredGateways.put("serial", new j1.f_2.a_2("serial", "INTEGER", true, 1, null, 1));
                        final HashSet<j1.f_2.b_2> _foreignKeysFCMRegisteredGateways = new HashSet<j1.f_2.b_2>(0);
                        final HashSet<j1.f_2.d_2> _indicesFCMRegisteredGateways = new HashSet<j1.f_2.d_2>(0);
                        final j1.f_2 _infoFCMRegisteredGateways = new j1.f_2("FCMRegisteredGateways", _columnsFCMRegisteredGateways, _foreignKeysFCMRegisteredGateways, _indicesFCMRegisteredGateways);
                        final j1.f_2 _existingFCMRegisteredGateways = j1.f_2.a(db, "FCMRegisteredGateways");
                        if (!_infoFCMRegisteredGateways.equals(_existingFCMRegisteredGateways)) {
                            return new androidx.room.l_2.b_2(false, "FCMRegisteredGateways(de.brileno.smarthome.data.fcm.FCMRegisteredGateways).\n"
                                    + " Expected:\n" + _infoFCMRegisteredGateways + "\n"
                                    + " Found:\n" + _existingFCMRegisteredGateways);
                        }
                        final HashMap<String, j1.f_2.a_2> _columnsFCMMessage = new HashMap<String, j1.f_2.a_2>(8);
                        _columnsFCMMessage.put("uid", new j1.f_2.a_2("uid", "TEXT", true, 1, null, 1));
                        _columnsFCMMessage.put("title", new j1.f_2.a_2("title", "TEXT", true, 0, null, 1));
                        _columnsFCMMessage.put("details", new j1.f_2.a_2("details", "TEXT", true, 0, null, 1));
                        _columnsFCMMessage.put("seen", new j1.f_2.a_2("seen", "INTEGER", true, 0, null, 1));
                        _columnsFCMMessage.put("class", new j1.f_2.a_2("class", "TEXT", true, 0, null, 1));
                        _columnsFCMMessage.put("type", new j1.f_2.a_2("type", "TEXT", true, 0, null, 1));
                        _columnsFCMMessage.put("timestamp", new j1.f_2.a_2("timestamp", "TEXT", true, 0, null, 1));
                        _columnsFCMMessage.put("source", new j1.f_2.a_2("source", "TEXT", true, 0, null, 1));
                        final HashSet<j1.f_2.b_2> _foreignKeysFCMMessage = new HashSet<j1.f_2.b_2>(0);
                        final HashSet<j1.f_2.d_2> _indicesFCMMessage = new HashSet<j1.f_2.d_2>(0);
                        final j1.f_2 _infoFCMMessage = new j1.f_2("FCMMessage", _columnsFCMMessage, _foreignKeysFCMMessage, _indicesFCMMessage);
                        final j1.f_2 _existingFCMMessage = j1.f_2.a(db, "FCMMessage");
                        if (!_infoFCMMessage.equals(_existingFCMMessage)) {
                            return new androidx.room.l_2.b_2(false, "FCMMessage(de.brileno.smarthome.data.fcm.FCMMessage).\n"
                                    + " Expected:\n" + _infoFCMMessage + "\n"
                                    + " Found:\n" + _existingFCMMessage);
                        }
                        // Reached only when all three tables match, with no foreign keys and no
                        // indices.
                        return new androidx.room.l_2.b_2(true, null);
                    }
                }, "fedcbfc0241387a811600afbb10ae3b6", "d7175fc468afb08bc7c2c4deb1e798d1");
        final k1.c_2.b_2 builder = k1.c_2.b_2.a(configuration.b)
                .c(configuration.c)
                .b(openHelper)
                .a();
        return configuration.a.a(builder);
    }

    @Override
    public androidx.room.d_2 g() {
        HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // These table names must be the same three that a() creates.
        return new androidx.room.d_2(this, _shadowTablesMap, _viewTables, "FCMToken", "FCMRegisteredGateways", "FCMMessage");
    }

    @Override
    public Map<Class<?>, List<Class<?>>> o() {
        // Maps each DAO interface to the type converters its implementation requires.
        HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(TokenDao.class, TokenDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(RegisteredGatewaysDao.class, RegisteredGatewaysDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(MessageDao.class, MessageDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public RegisteredGatewaysDao getGatewayDao() {
        // The fast path reads the volatile field without locking. The second null check inside the
        // lock stops two racing threads from each creating a DAO.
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
