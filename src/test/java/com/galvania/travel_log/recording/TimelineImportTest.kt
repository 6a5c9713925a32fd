/*
 * Drives the Google Timeline import through the UI. The test writes an export to a file, opens the
 * import option, and answers the document-open request with that file's Uri. It then checks the
 * stored album or the message shown. One test checks the title, dates, route, journey times and
 * modes of a two-segment export; the other checks that a one-point file stores nothing and says
 * why.
 */
package com.galvania.travel_log.recording

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.galvania.travel_log.AppRule
import com.galvania.travel_log.MainActivity
import com.galvania.travel_log.data.local.Converters
import com.galvania.travel_log.hasText
import java.io.File
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TimelineImportTest {
    @get:Rule val appRule = AppRule()
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun anExportBecomesATripThatOpens() {
        // The path segment has three untimed points over 09:00–09:20, so they spread to 09:00,
        // 09:10 and 09:20 and have no activity type. The activity segment adds its start and end
        // with IN_TRAIN.
        importFile(
            """{"semanticSegments": [
              {"startTime": "2024-05-01T09:00:00Z", "endTime": "2024-05-01T09:20:00Z",
               "timelinePath": [{"point": "37.5°, 127.0°"}, {"point": "37.51°, 127.01°"}, {"point": "37.52°, 127.02°"}]},
              {"startTime": "2024-05-02T10:00:00Z", "endTime": "2024-05-02T11:00:00Z",
               "activity": {"start": {"latLng": "37.52°, 127.02°"}, "end": {"latLng": "35.1°, 129.0°"},
                            "topCandidate": {"type": "IN_TRAIN"}}}
            ]}"""
        )
        compose.waitUntil(5_000) { compose.hasText("여행 기간") }

        // single() also asserts that the import created exactly one album.
        val album = runBlocking { appRule.dao.getAllAlbumsWithPhotos() }.single().album
        assertEquals("Google 타임라인 여행", album.title)
        // The stored dates are local dates, so the expectation converts the instants in the system
        // zone through dateOf as well.
        assertEquals(dateOf("2024-05-01T09:00:00Z"), album.startDate)
        assertEquals(dateOf("2024-05-02T11:00:00Z"), album.endDate)
        // 37.52 appears twice: as the last path point at 09:20 and as the activity start at 10:00.
        // A repeated place at a different time is kept.
        assertEquals(
            listOf(37.5, 37.51, 37.52, 37.52, 35.1),
            Converters().fromGeoPointListJson(album.routeJson)!!.map { it.latitude }
        )
        val journey = Json.decodeFromString<List<JourneyPoint>>(album.journeyJson!!)
        assertEquals(
            listOf("2024-05-01T09:00:00Z", "2024-05-01T09:10:00Z", "2024-05-01T09:20:00Z", "2024-05-02T10:00:00Z", "2024-05-02T11:00:00Z")
                .map { Instant.parse(it).toEpochMilli() },
            journey.map { it.timestampMillis }
        )
        // The path points carry no activity type and come out as WALK, while the activity's two
        // points take TRAIN from IN_TRAIN.
        assertEquals(List(3) { TravelMode.WALK } + List(2) { TravelMode.TRAIN }, journey.map { it.mode })
    }

    @Test
    fun aFileWithOnePointShowsWhyAndStoresNothing() {
        // A single path point with no endTime yields one journey point, too few for a trip.
        importFile("""{"semanticSegments": [{"startTime": "2024-05-01T09:00:00Z", "timelinePath": [{"point": "37.5, 127.0"}]}]}""")

        compose.waitUntil(5_000) { compose.hasText("가져올 수 있는 위치 기록이 없습니다.") }
        // The message appears, and the database stays empty of albums.
        assertTrue(runBlocking { appRule.dao.getAllAlbumsWithPhotos() }.isEmpty())
    }

    private fun importFile(export: String) {
        // The file lives in the app's own files directory, so Uri.fromFile gives a file Uri the
        // import can open.
        val file = File(app.filesDir, "Timeline.json").apply { writeText(export) }
        val scenario = appRule.start()
        compose.onNodeWithText("여행 기록하기").performClick()
        compose.onNodeWithText("다른 가져오기 보기").performScrollTo().performClick()
        compose.onNodeWithText("Google 타임라인 파일").performScrollTo().performClick()
        // The import option starts an ACTION_OPEN_DOCUMENT request for result. The test checks
        // that action, then returns RESULT_OK with the file's Uri as the result data.
        scenario.onActivity {
            val request = shadowOf(it).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
            shadowOf(it).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    private fun dateOf(instant: String) = Instant.parse(instant).atZone(ZoneId.systemDefault()).toLocalDate()
}
