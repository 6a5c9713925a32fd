package com.galvania.travel_log

import androidx.test.core.app.ApplicationProvider
import com.galvania.travel_log.data.local.AppDatabase
import com.galvania.travel_log.data.local.dao.TravelLogDao
import org.junit.rules.ExternalResource

/**
 * The app's own database (AppDatabase.getDatabase), closed and forgotten after each test: the
 * instance is kept per process, while every test has a new application and files.
 */
class AppDatabaseRule : ExternalResource() {
    val dao: TravelLogDao
        get() = AppDatabase.getDatabase(ApplicationProvider.getApplicationContext()).travelLogDao()

    fun readableDatabase() = AppDatabase.getDatabase(ApplicationProvider.getApplicationContext()).openHelper.readableDatabase

    override fun after() {
        val instance = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (instance.get(null) as AppDatabase?)?.close()
        instance.set(null, null)
    }
}
