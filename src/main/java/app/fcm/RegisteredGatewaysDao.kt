/*
 * Room DAO for registered gateways: insert replaces rows with the same token, delete removes rows
 * by primary key.
 */
package app.fcm

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RegisteredGatewaysDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg gateways: FCMRegisteredGateways)

    @Delete
    fun delete(vararg gateways: FCMRegisteredGateways)

    /**
     * Since token is the primary key the count is 0 or 1, and Room re-emits it whenever the table
     * changes.
     */
    @Query("SELECT count(*) FROM FCMRegisteredGateways WHERE token = :token")
    fun countByToken(token: Long): Flow<Int>

}
