/*
 * Stores FCM tokens in Room and reads them back. insert writes tokens through an INSERT OR REPLACE
 * adapter inside one transaction. getTokens returns a Flow whose query reruns whenever the
 * FCMToken table changes and maps the first row into an FCMToken, so collectors get the latest
 * stored state without polling.
 */
package fcm;

import android.database.Cursor;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import app.fcm.FCMToken;
import app.fcm.TokenDao;
import java.lang.Class;
import java.lang.Exception;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TokenDao_Impl implements TokenDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<FCMToken> __insertionAdapterOfFCMToken;

  public TokenDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFCMToken = new EntityInsertionAdapter<FCMToken>(__db) {
      @Override
      public String createQuery() {
        // Five columns in this order. The bind below fills slots 1 to 5 in the same order, so the
        // two must change together.
        return "INSERT OR REPLACE INTO `FCMToken` (`uid`,`token`,`appVersion`,`submitted`,`authorizationCode`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FCMToken value) {
        stmt.bindLong(1, value.getUid());
        stmt.bindString(2, value.getToken());
        stmt.bindLong(3, value.getAppVersion());
        final int _tmp;
        // submitted is stored as 1 or 0; when it is read back, any nonzero value counts as true.
        _tmp = value.getSubmitted() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        stmt.bindString(5, value.getAuthorizationCode());
      }
    };
  }

  @Override
  public void insert(final FCMToken... token) {
    // Rejected inside a suspending transaction. Several tokens go in as one transaction, so a
    // failure on any of them rolls back all.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfFCMToken.insert(token);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Flow<FCMToken> getTokens() {
    final String _sql = "SELECT * FROM FCMToken";
    // There are no bind arguments, so the statement is acquired with zero slots.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[]{"FCMToken"}, new Callable<FCMToken>() {
      @Override
      public FCMToken call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name on each run, and a missing column throws
          // instead of reading the wrong field.
          final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
          final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
          final int _cursorIndexOfAppVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "appVersion");
          final int _cursorIndexOfSubmitted = CursorUtil.getColumnIndexOrThrow(_cursor, "submitted");
          final int _cursorIndexOfAuthorizationCode = CursorUtil.getColumnIndexOrThrow(_cursor, "authorizationCode");
          final FCMToken _result;
          // Only the first row is mapped. An empty table gives null, and with several rows stored
          // the flow emits just the one the cursor returns first.
          if(_cursor.moveToFirst()) {
            final int _tmpUid;
            _tmpUid = _cursor.getInt(_cursorIndexOfUid);
            final String _tmpToken;
            _tmpToken = _cursor.getString(_cursorIndexOfToken);
            final int _tmpAppVersion;
            _tmpAppVersion = _cursor.getInt(_cursorIndexOfAppVersion);
            final boolean _tmpSubmitted;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfSubmitted);
            _tmpSubmitted = _tmp != 0;
            final String _tmpAuthorizationCode;
            _tmpAuthorizationCode = _cursor.getString(_cursorIndexOfAuthorizationCode);
            _result = new FCMToken(_tmpUid,_tmpToken,_tmpAppVersion,_tmpSubmitted,_tmpAuthorizationCode);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Every rerun of the query reuses the statement, so it is released to Room's pool only
        // when the callable is collected.
        _statement.release();
      }
    });
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
