/*
 * Defines the Room database holding the token, registered gateway and message entities, with a DAO
 * for each. getInstance lazily builds one shared database named smarthome-db.
 */
package de.brileno.smarthome.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import app.fcm.FCMMessage
import app.fcm.FCMRegisteredGateways
import app.fcm.FCMToken
import app.fcm.MessageDao
import app.fcm.RegisteredGatewaysDao
import app.fcm.TokenDao

/** The Room database for this app */
@Database(entities = [FCMToken::class, FCMRegisteredGateways::class, FCMMessage::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    abstract fun getMessageDao(): MessageDao
    abstract fun getGatewayDao(): RegisteredGatewaysDao
    abstract fun getTokenDao(): TokenDao

    companion object {

        /**
         * Volatile makes a newly assigned instance visible to threads that read it without taking
         * the lock.
         */
        @Volatile
        private var instance: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                // Checking again under the lock stops two threads that both saw null from building
                // two databases.
                instance ?: buildDatabase(context).also { instance = it }
            }

        private fun buildDatabase(context: Context) =
            Room.databaseBuilder(context, AppDatabase::class.java, "smarthome-db")
                .build()
    }
}
