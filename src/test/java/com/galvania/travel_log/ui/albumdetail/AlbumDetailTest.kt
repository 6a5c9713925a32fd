/*
 * UI tests of the album detail screen. They cover the summary figures, replaying moments with play
 * and the slider, and PDF export through a share chooser. They also cover deletion, and replaying
 * from journey times when no photo has a place. open stores an album and taps it in the list, so
 * each UI test begins on the detail screen the way a user reaches it. One test calls PdfGenerator
 * directly to check that photos overflow onto a second page.
 */
package com.galvania.travel_log.ui.albumdetail

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.galvania.travel_log.AppRule
import com.galvania.travel_log.MainActivity
import com.galvania.travel_log.data.local.Converters
import com.galvania.travel_log.data.local.model.Album
import com.galvania.travel_log.data.local.model.Photo
import com.galvania.travel_log.hasText
import com.galvania.travel_log.scrollToText
import com.galvania.travel_log.recording.JourneyPoint
import com.galvania.travel_log.recording.TravelMode
import com.galvania.travel_log.util.pdf.PdfGenerator
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.apache.pdfbox.Loader
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlbumDetailTest {
    @get:Rule val appRule = AppRule()
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Three points serve as the album route and, in the last test, as the places of the journey.
     */
    private val route = listOf(GeoPoint(37.75, 128.90), GeoPoint(37.77, 128.91), GeoPoint(37.79, 128.92))
    /**
     * Matches any node with a SetProgress action. onNode needs exactly one match, so the screen
     * must show a single slider.
     */
    private val slider = SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)

    /**
     * An empty file is written so the Uri points to an existing file. Each photo is dated 1 July
     * 2024 at the given time, +09:00.
     */
    private fun photo(name: String, time: String, latitude: Double, longitude: Double) = Photo(
        uri = Uri.fromFile(File(app.filesDir, name).apply { writeBytes(ByteArray(0)) }).toString(),
        albumId = 0,
        date = OffsetDateTime.parse("2024-07-01T$time:00+09:00"),
        latitude = latitude,
        longitude = longitude
    )

    /** Stores the album and opens its detail from the list, as a user would. */
    private fun open(album: Album, photos: List<Photo> = emptyList()) {
        // The album is stored before the app starts, so the list shows it as soon as it opens.
        runBlocking { appRule.dao.insertAlbumWithPhotos(album, photos) }
        appRule.start()
        compose.waitUntil(5_000) { compose.hasText(album.title) }
        compose.onNodeWithText(album.title).performClick()
        compose.waitUntil(5_000) { compose.hasText("여행 기간") }
    }

    private fun openTripWithPhotos() = open(
        Album(
            title = "강릉 바다",
            startDate = LocalDate.of(2024, 7, 1),
            endDate = LocalDate.of(2024, 7, 3),
            routeJson = Converters().toGeoPointListJson(route)
        ),
        // Out of order, and the middle one has no place: two moments.
        listOf(photo("b.jpg", "12:00", 37.79, 128.92), photo("a.jpg", "09:00", 37.75, 128.90), photo("c.jpg", "10:00", 0.0, 0.0))
    )

    @Test
    fun aTripIsShownReplayedAndExportedAsAPdf() {
        openTripWithPhotos()
        // 1–3 July inclusive gives 3 days and three photos give 3장. c.jpg sits at 0.0, 0.0 and
        // does not count as a place, leaving 2곳 and two moments. The first moment is a.jpg at
        // 09:00, since photos are ordered by time, not by list order.
        listOf("3일", "3장", "2곳", "1/2", "1번째 순간 · 09:00").forEach(compose::scrollToText)

        compose.onNodeWithContentDescription("여행 재생").performClick()
        // Playing runs through to the last moment, 12:00 from b.jpg, and the counter reads 2/2.
        compose.waitUntil(5_000) { compose.hasText("2번째 순간 · 12:00") }
        compose.onNodeWithText("2/2").assertExists()
        // it(0f) calls the slider's SetProgress function, moving it back to the first moment.
        compose.onNode(slider).performSemanticsAction(SemanticsActions.SetProgress) { it(0f) }
        compose.waitUntil(5_000) { compose.hasText("1번째 순간 · 09:00") }

        compose.onNodeWithContentDescription("PDF로 내보내기").performClick()
        // Building and sharing the PDF can take longer than the other steps, hence the longer
        // wait.
        compose.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real view intent in EXTRA_INTENT.
        @Suppress("DEPRECATION") val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        // The file is served through the app's FileProvider under exports/<title>.pdf in the cache
        // directory. The read grant lets the receiving app open it.
        assertEquals("com.galvania.travel_log.fileprovider", view.data!!.authority)
        assertEquals("/exports/강릉 바다.pdf", view.data!!.path)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val pdf = File(app.cacheDir, "exports/강릉 바다.pdf")
        // ISO_8859_1 maps each byte to one character, so the first four characters are the file's
        // first four bytes.
        assertEquals("%PDF", pdf.readText(Charsets.ISO_8859_1).take(4))
    }

    @Test
    fun photosBeyondOnePageGoOnANewPage() {
        // Five rows of three fit under the title; the sixteenth photo starts a second page.
        val photos = (1..16).map { photo("p$it.jpg", "09:00", 0.0, 0.0) }
        val album = Album(title = "사진 여행", startDate = LocalDate.of(2024, 7, 1), endDate = LocalDate.of(2024, 7, 1))
        // The !! fails the test if generation returns null. Loader.loadPDF then opens the returned
        // file to count its pages.
        val pdf = PdfGenerator.generateTravelLogPdf(app, album, photos, null)!!
        assertEquals(2, Loader.loadPDF(pdf).use { it.numberOfPages })
    }

    @Test
    fun deletingATripRemovesItWithItsPhotosAndLeaves() {
        openTripWithPhotos()
        compose.onNodeWithContentDescription("여행 기록 삭제").performClick()
        compose.onNodeWithText("삭제").performClick()

        compose.waitUntil(5_000) { compose.hasText("나의 여행") }
        assertTrue(runBlocking { appRule.dao.getAllAlbumsWithPhotos() }.isEmpty())
        // The photo table is queried directly, showing the photo rows are gone and not only hidden
        // from the album query.
        val photoRows = appRule.readableDatabase().query("SELECT COUNT(*) FROM photo").use { it.moveToFirst(); it.getInt(0) }
        assertEquals(0, photoRows)
        // Back on the list, the deleted trip's title is no longer shown.
        assertTrue(!compose.hasText("강릉 바다"))
    }

    @Test
    fun withoutPlacedPhotosTheRouteIsReplayedWithItsJourneyTimes() {
        val start = OffsetDateTime.parse("2024-07-01T09:00:00+09:00").toInstant().toEpochMilli()
        // Points are 600 000 ms (10 minutes) apart: 09:00, 09:10 and 09:20. The first two are WALK
        // and the third is BUS.
        val journey = route.mapIndexed { index, point ->
            JourneyPoint(point.latitude, point.longitude, start + index * 600_000L, if (index < 2) TravelMode.WALK else TravelMode.BUS)
        }
        open(
            Album(
                title = "산책",
                startDate = LocalDate.of(2024, 7, 1),
                endDate = LocalDate.of(2024, 7, 1),
                routeJson = Converters().toGeoPointListJson(route),
                journeyJson = Json.encodeToString(journey)
            )
        )
        compose.scrollToText(label(start))
        compose.scrollToText("1/3")
        // Setting progress to 2 selects the third point. Its label is start + 1 200 000 ms
        // (09:20), and its mode is BUS.
        compose.onNode(slider).performSemanticsAction(SemanticsActions.SetProgress) { it(2f) }
        compose.waitUntil(5_000) { compose.hasText("3/3") }
        compose.scrollToText(label(start + 1_200_000L))
        compose.scrollToText(TravelMode.BUS.label)
    }

    /**
     * The pattern's EEEE day name follows the default locale and the time follows the system zone,
     * so the expected label matches the screen only when the app formats the same way.
     */
    private fun label(millis: Long) =
        Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("M월 d일 EEEE · HH:mm"))
}
