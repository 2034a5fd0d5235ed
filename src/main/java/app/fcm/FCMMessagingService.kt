/*
 * Turns each incoming push data message into an FCMMessage and stores it twice, in order on the
 * same call: first through the MessageRepository in the Room database, then as a new row in the
 * content provider's messages table. A refreshed push token is passed on to the push registration.
 */
package app.fcm

import android.content.ContentValues
import app.device2.ServiceLocator
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import de.brileno.smarthome.data.AppDatabase
import de.brileno.smarthome.data.SmartHomeContract

/**
 * Receives the push messages the gateway sends to this app's token (data keys uid, title, details,
 * class, type, timestamp in epoch seconds, source): each is kept in the Room database and in the
 * provider's messages table, which the message screens and Main's badge read.
 */
class FCMMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // Every absent key becomes an empty string, and the fourth argument, false, marks the
        // message as not yet seen.
        val fcmMessage = FCMMessage(
            data["uid"] ?: "",
            data["title"] ?: "",
            data["details"] ?: "",
            false,
            data["class"] ?: "",
            data["type"] ?: "",
            data["timestamp"] ?: "",
            data["source"] ?: ""
        )
        MessageRepository.getInstance(AppDatabase.getInstance(this).getMessageDao()).save(fcmMessage)

        val values = ContentValues()
        // toLongOrNull stores null instead of throwing when the text is empty or not a number, so
        // a missing uid or timestamp gives a null column.
        values.put("message_id", fcmMessage.uid.toLongOrNull())
        values.put("title", fcmMessage.title)
        values.put("message", fcmMessage.details)
        values.put("timestamp", fcmMessage.timeStamp.toLongOrNull())
        // Every new row starts at 0, matching the false passed to FCMMessage above.
        values.put("seen", 0)
        values.put("source", fcmMessage.source)
        contentResolver.insert(SmartHomeContract.Message2.CONTENT_URI, values)
    }

    override fun onNewToken(token: String) {
        // Only the token entry is updated here; whatever the push registration does with it
        // happens there.
        ServiceLocator.getPushRegistration().updateTokenEntry(token)
    }
}
