/*
 * Room database with the album and photo tables, using Converters for dates and times, plus a
 * process-wide accessor that builds it once.
 */
package com.galvania.travel_log.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.galvania.travel_log.data.local.dao.TravelLogDao
import com.galvania.travel_log.data.local.model.Album
import com.galvania.travel_log.data.local.model.Photo

@Database(entities = [Album::class, Photo::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun travelLogDao(): TravelLogDao

    companion object {
        /**
         * Volatile, so a thread reading outside the lock sees an instance another thread finished
         * building.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * One database per process, opened on first use with the application context.
         */
        fun getDatabase(context: Context): AppDatabase = INSTANCE ?: synchronized(this) {
            // Checked again inside the lock, so two threads racing past the first check build only
            // one database.
            INSTANCE ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "travel_log.db")
                .build()
                .also { INSTANCE = it }
        }
    }
}
