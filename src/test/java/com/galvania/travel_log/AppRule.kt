package com.galvania.travel_log

import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.galvania.travel_log.data.local.AppDatabase
import com.galvania.travel_log.data.local.dao.TravelLogDao
import org.junit.rules.ExternalResource

/**
 * The app as each test starts it: its launcher activity, closed after the test, and its own
 * database (AppDatabase.getDatabase), closed and forgotten after the test, since the instance is
 * kept per process while every test has a new application and files.
 */
class AppRule : ExternalResource() {
    private val started = mutableListOf<ActivityScenario<MainActivity>>()

    val dao: TravelLogDao
        get() = AppDatabase.getDatabase(ApplicationProvider.getApplicationContext()).travelLogDao()

    fun readableDatabase() = AppDatabase.getDatabase(ApplicationProvider.getApplicationContext()).openHelper.readableDatabase

    fun start(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { started += it }

    override fun after() {
        started.forEach { it.close() }
        val instance = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (instance.get(null) as AppDatabase?)?.close()
        instance.set(null, null)
    }
}
