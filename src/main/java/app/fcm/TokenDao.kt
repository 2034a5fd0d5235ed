/*
 * Room DAO that saves tokens, replacing on conflict, and observes the token table.
 */
package app.fcm

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TokenDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg token: FCMToken)

    /**
     * With a single-object Flow, Room emits the first row, or null when the table is empty.
     */
    @Query("SELECT * FROM FCMToken")
    fun getTokens(): Flow<FCMToken?>
}
