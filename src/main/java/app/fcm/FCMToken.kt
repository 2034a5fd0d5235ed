/*
 * Room entity storing a token with app version, submission flag and authorization code.
 */
package app.fcm

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class FCMToken(
    @PrimaryKey val uid: Int = 0,
    val token: String,
    val appVersion: Int,
    val submitted: Boolean,
    val authorizationCode: String
)
