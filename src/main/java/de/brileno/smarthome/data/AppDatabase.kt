package de.brileno.smarthome.data

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import app.fcm.MessageDao
import app.fcm.RegisteredGatewaysDao
import app.fcm.TokenDao

/** The Room database for this app */
abstract class AppDatabase : RoomDatabase() {

    abstract fun getSceneDao(): MessageDao
    abstract fun getGatewayDao(): RegisteredGatewaysDao
    abstract fun getScheduleDao(): TokenDao

    companion object {

        @Volatile
        private var instance: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: buildDatabase(context).also { instance = it }
            }

        private fun buildDatabase(context: Context) =
            Room.databaseBuilder(context, AppDatabase::class.java, "smarthome-db")
                .build()
    }
}
