/*
 * Room DAO that inserts messages, replacing any row with the same uid.
 */
package app.fcm

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy

@Dao
interface MessageDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg message: FCMMessage)

}
