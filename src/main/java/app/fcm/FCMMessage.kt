/*
 * Room entity for one stored message with its text, seen flag, class, type, timestamp and source,
 * keyed by uid.
 */
package app.fcm

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class FCMMessage(
    @PrimaryKey val uid: String = "",
    val title: String,
    val details: String,
    val seen: Boolean,
    val messageClass: String,
    val type: String,
    val timeStamp: String,
    val source: String
)
