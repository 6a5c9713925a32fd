/*
 * Runs trip recording end to end. The UI starts a recording, and the test builds
 * TravelRecordingService from the intent that was started. It then feeds simulated GPS fixes
 * through the shadow LocationManager and reads back the album the service writes. report waits for
 * the stored journey to reach an expected size after each fix, so later steps see what the service
 * has saved. A second test starts the service on an album already marked as recording and checks
 * that its stored journey is extended.
 */
package com.galvania.travel_log.recording

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.galvania.travel_log.AppRule
import com.galvania.travel_log.MainActivity
import com.galvania.travel_log.data.local.Converters
import com.galvania.travel_log.data.local.model.Album
import com.galvania.travel_log.hasText
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    @get:Rule val appRule = AppRule()
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @Test
    fun aTripIsRecordedWithItsModesAndOpensWhenFinished() {
        // The fine-location permission is granted before the app starts, so the recording flow has
        // it from the start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        appRule.start()
        compose.onNodeWithText("여행 기록하기").performClick()
        compose.onNodeWithText("여행 시작").performClick()
        compose.waitUntil(5_000) { compose.hasText("도착") }

        // Robolectric does not run a started service by itself. The test takes the intent the UI
        // started and builds the service from it, calling create before startCommand as Android
        // would.
        val started = shadowOf(app).nextStartedService
        Robolectric.buildService(TravelRecordingService::class.java, started).create().startCommand(0, 1)
        // Fixes simulated before the service registers its listener would reach no one, so the
        // test waits for a listener first.
        compose.waitUntil(5_000) { shadowOf(locationManager).locationUpdateListeners.isNotEmpty() }

        // Fixes 30 s apart and each over 25 m from the one before, as the request asks. The fourth
        // lands 6 m from the last smoothed point and the fifth is too vague: neither is kept.
        val albumId = runBlocking { appRule.dao.getActiveRecording().first()!!.id }
        report(albumId, 37.5000, speed = 1f, seconds = 0, kept = 1)
        report(albumId, 37.5009, speed = 5f, seconds = 30, kept = 2)
        report(albumId, 37.5027, speed = 10f, seconds = 60, kept = 3)
        report(albumId, 37.50125, speed = 10f, seconds = 90, kept = 3)
        report(albumId, 37.5036, speed = 10f, seconds = 120, kept = 3, accuracy = 150f)
        // The mode is chosen by hand before the next fix, so that fix is stored as BUS even though
        // speed 20 alone would give CAR.
        compose.onNodeWithText(TravelMode.BUS.label).performScrollTo().performClick()
        report(albumId, 37.5054, speed = 20f, seconds = 150, kept = 4)

        compose.onNodeWithText("도착").performClick()
        compose.waitUntil(5_000) { compose.hasText("여행 기간") }

        val album = runBlocking { appRule.dao.getAlbum(albumId)!! }
        assertFalse(album.isRecording)
        assertEquals("나의 여행 기록", album.title)
        // Each later point is the mean of the new fix and the last two kept points. The third
        // point is (37.5000 + 37.5009 + 37.5027) / 3 = 37.5012. The fourth uses that 37.5012
        // together with 37.5009 and 37.5054.
        val expectedRoute = listOf(37.5000, 37.5009, (37.5000 + 37.5009 + 37.5027) / 3, (37.5009 + 37.5012 + 37.5054) / 3)
        assertEquals(expectedRoute, Converters().fromGeoPointListJson(album.routeJson)!!.map { it.latitude }, 1e-9)
        val journey = journeyOf(album)
        // The first three modes follow the speeds 1, 5 and 10 through TravelMode.inferred. The
        // fourth is the BUS chosen in the UI.
        assertEquals(listOf(TravelMode.WALK, TravelMode.BICYCLE, TravelMode.CAR, TravelMode.BUS), journey.map { it.mode })
        // Times come from Location.time, offset from START. The dropped fixes at 90 s and 120 s
        // leave no entry, so the journey goes from 60 s straight to 150 s.
        assertEquals(listOf(0L, 30_000L, 60_000L, 150_000L), journey.map { it.timestampMillis - START })
    }

    @Test
    fun aResumedTripKeepsTheJourneyItHad() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        appRule.start()
        val trip = Album(
            title = "진행 중인 여행",
            startDate = LocalDate.now(),
            endDate = LocalDate.now(),
            routeJson = Converters().toGeoPointListJson(listOf(GeoPoint(37.5000, 127.0))),
            journeyJson = Json.encodeToString(listOf(JourneyPoint(37.5000, 127.0, START, TravelMode.WALK))),
            isRecording = true
        )
        // insertAlbum returns the new row id, which the intent then carries to the service.
        val albumId = runBlocking { appRule.dao.insertAlbum(trip) }
        // EXTRA_ALBUM_ID starts the service on this existing album without going through the UI.
        val intent = Intent(app, TravelRecordingService::class.java).putExtra(TravelRecordingService.EXTRA_ALBUM_ID, albumId)
        Robolectric.buildService(TravelRecordingService::class.java, intent).create().startCommand(0, 1)
        compose.waitUntil(5_000) { shadowOf(locationManager).locationUpdateListeners.isNotEmpty() }

        report(albumId, 37.5009, speed = 1f, seconds = 30, kept = 2)
        val journey = journeyOf(runBlocking { appRule.dao.getAlbum(albumId)!! })
        // The stored point at START is still first, and the new fix follows it 30 s later, so
        // resuming added to the journey rather than starting it again.
        assertEquals(listOf(0L, 30_000L), journey.map { it.timestampMillis - START })
    }

    /** Reports a fix, then waits until the service has written the route it keeps. */
    private fun report(albumId: Long, latitude: Double, speed: Float, seconds: Long, kept: Int, accuracy: Float = 8f) {
        // time sets the stored timestamp, and elapsedRealtimeNanos is given the same offset in
        // seconds.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude
            it.longitude = 127.0
            it.speed = speed
            it.accuracy = accuracy
            it.time = START + seconds * 1000
            it.elapsedRealtimeNanos = seconds * 1_000_000_000
        })
        // Idling the main looper delivers the simulated location to the listener before the test
        // polls the database.
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitUntil(5_000) { journeyOf(runBlocking { appRule.dao.getAlbum(albumId)!! }).size == kept }
    }

    /**
     * An album with no journeyJson gives an empty list rather than null.
     */
    private fun journeyOf(album: Album): List<JourneyPoint> =
        album.journeyJson?.let { Json.decodeFromString<List<JourneyPoint>>(it) }.orEmpty()

    /**
     * The size is checked first because zip stops at the shorter list and would otherwise hide
     * extra or missing elements.
     */
    private fun assertEquals(expected: List<Double>, actual: List<Double>, delta: Double) {
        assertEquals(expected.size, actual.size)
        expected.zip(actual).forEach { (e, a) -> assertEquals(e, a, delta) }
    }

    private companion object {
        /**
         * A fixed epoch makes stored timestamps comparable as plain offsets in the asserts.
         */
        const val START = 1_700_000_000_000L
    }
}
