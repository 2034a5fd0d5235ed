/*
 * Stores FCMMessage rows through Room. The constructor builds one insertion adapter that maps a
 * message's eight fields onto a prepared INSERT OR REPLACE, and insert runs that adapter over all
 * the given messages inside one database transaction.
 */
package fcm;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;
import app.fcm.FCMMessage;
import app.fcm.MessageDao;
import java.lang.Class;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MessageDao_Impl implements MessageDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<FCMMessage> __insertionAdapterOfFCMMessage;

  public MessageDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFCMMessage = new EntityInsertionAdapter<FCMMessage>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a message that conflicts with a stored row overwrite that row instead
        // of failing the insert.
        return "INSERT OR REPLACE INTO `FCMMessage` (`uid`,`title`,`details`,`seen`,`messageClass`,`type`,`timeStamp`,`source`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FCMMessage value) {
        stmt.bindString(1, value.getUid());
        stmt.bindString(2, value.getTitle());
        stmt.bindString(3, value.getDetails());
        final int _tmp;
        // The seen flag is stored as an integer: 1 for true, 0 for false.
        _tmp = value.getSeen() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        stmt.bindString(5, value.getMessageClass());
        stmt.bindString(6, value.getType());
        stmt.bindString(7, value.getTimeStamp());
        stmt.bindString(8, value.getSource());
      }
    };
  }

  @Override
  public void insert(final FCMMessage... message) {
    // Fails fast when called inside a suspending transaction. All messages then go in one
    // transaction, so if one insert throws, endTransaction runs without setTransactionSuccessful
    // and the whole batch rolls back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfFCMMessage.insert(message);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
