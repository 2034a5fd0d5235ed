/*
 * Room entity whose single column, a Long token, is the primary key.
 */
package app.fcm

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class FCMRegisteredGateways(
    @PrimaryKey val token: Long
)
