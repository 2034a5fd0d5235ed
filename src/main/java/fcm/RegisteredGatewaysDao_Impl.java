/*
 * Keeps the set of registered gateway tokens in Room. Two adapters each prepare one statement, an
 * INSERT OR REPLACE and a DELETE keyed on the token, and insert and delete run them over every
 * given gateway inside a single transaction. countByToken returns a Flow that reruns a count query
 * whenever the FCMRegisteredGateways table changes. Callers therefore see a token's registration
 * appear or disappear.
 */
package fcm;

import android.database.Cursor;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import app.fcm.FCMRegisteredGateways;
import app.fcm.RegisteredGatewaysDao;
import java.lang.Class;
import java.lang.Exception;
import java.lang.Integer;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RegisteredGatewaysDao_Impl implements RegisteredGatewaysDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<FCMRegisteredGateways> __insertionAdapterOfFCMRegisteredGateways;

  private final EntityDeletionOrUpdateAdapter<FCMRegisteredGateways> __deletionAdapterOfFCMRegisteredGateways;

  public RegisteredGatewaysDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFCMRegisteredGateways = new EntityInsertionAdapter<FCMRegisteredGateways>(__db) {
      @Override
      public String createQuery() {
        // The token is the only column and is bound as a long; a conflicting row is replaced
        // rather than the insert failing.
        return "INSERT OR REPLACE INTO `FCMRegisteredGateways` (`token`) VALUES (?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FCMRegisteredGateways value) {
        stmt.bindLong(1, value.getToken());
      }
    };
    this.__deletionAdapterOfFCMRegisteredGateways = new EntityDeletionOrUpdateAdapter<FCMRegisteredGateways>(__db) {
      @Override
      public String createQuery() {
        // Deletes by token alone, so a gateway object needs only its token set to be removed.
        return "DELETE FROM `FCMRegisteredGateways` WHERE `token` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FCMRegisteredGateways value) {
        stmt.bindLong(1, value.getToken());
      }
    };
  }

  @Override
  public void insert(final FCMRegisteredGateways... gateways) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfFCMRegisteredGateways.insert(gateways);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final FCMRegisteredGateways... gateways) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple runs the DELETE once per gateway; a token that is not stored simply matches
      // no row.
      __deletionAdapterOfFCMRegisteredGateways.handleMultiple(gateways);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Flow<Integer> countByToken(final long token) {
    final String _sql = "SELECT count(*) FROM FCMRegisteredGateways WHERE token = ?";
    // One bind slot for the token. The statement is bound once here and reused by every rerun of
    // the flow.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, token);
    // The table list tells Room which invalidations trigger a rerun; false means the query is not
    // wrapped in its own transaction.
    return CoroutinesRoom.createFlow(__db, false, new String[]{"FCMRegisteredGateways"}, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // count(*) always yields one non-null row, so the result is the number of matching rows,
          // for example 0 for a token never registered.
          if(_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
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
        // All reruns share the statement, so it goes back to Room's query pool only when the
        // callable itself is collected.
        _statement.release();
      }
    });
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
