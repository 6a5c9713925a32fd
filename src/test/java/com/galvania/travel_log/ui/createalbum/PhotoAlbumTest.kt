/*
 * Tests building an album from picked photos. Each photo's EXIF place and time decide whether it
 * gives a route point and in which order. The trip dates come from a date-range picker, and the
 * route is requested from an OSRM stub started for each test. pick drives the UI through date
 * entry and returns the photos to the picker request as ClipData. The last test calls
 * RoutingClient directly for the cases where no route can be had.
 */
package com.galvania.travel_log.ui.createalbum

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import com.galvania.travel_log.AppRule
import com.galvania.travel_log.MainActivity
import com.galvania.travel_log.data.local.Converters
import com.galvania.travel_log.hasText
import com.galvania.travel_log.stubs.OsrmStub
import com.galvania.travel_log.util.network.RoutingClient
import java.awt.image.BufferedImage
import java.io.File
import java.time.LocalDate
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhotoAlbumTest {
    @get:Rule val appRule = AppRule()
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var osrm: OsrmStub

    /**
     * RoutingClient.serverUrl is shared state, so it is pointed at the fresh stub before any test
     * requests a route. stopRouting closes the stub after each test.
     */
    @Before
    fun startRouting() {
        osrm = OsrmStub.start()
        RoutingClient.serverUrl = osrm.url
    }

    @After
    fun stopRouting() = osrm.close()

    /** A small JPEG, with EXIF place and time where given. */
    private fun photo(name: String, place: GeoPoint?, taken: String?): Uri {
        val file = File(app.filesDir, "$name.jpg")
        ImageIO.write(BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", file)
        if (place != null && taken != null) {
            ExifInterface(file.path).apply {
                setLatLong(place.latitude, place.longitude)
                setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, taken)
                saveAttributes()
            }
        }
        return Uri.fromFile(file)
    }

    @Test
    fun photosWithPlacesBecomeARoutedAlbum() {
        val seoul = GeoPoint(37.5665, 126.978)
        val daejeon = GeoPoint(36.3504, 127.3845)
        val busan = GeoPoint(35.1796, 129.0756)
        // Picked out of order: the album follows the time each was taken.
        val photos = listOf(
            photo("busan", busan, "2024:07:03 18:00:00"),
            photo("seoul", seoul, "2024:07:01 09:00:00"),
            photo("no-exif", null, null),
            photo("daejeon", daejeon, "2024:07:02 12:30:00"),
        )
        pick(photos)

        compose.waitUntil(10_000) { compose.hasText("동선 생성 완료") }
        // Four photos were picked, but only three carry EXIF, so three places are found.
        compose.onNodeWithText("4장 선택").assertExists()
        compose.onNodeWithText("3장 위치 확인").assertExists()
        compose.onNodeWithText("지도로 확인하고 여행 저장").assertIsNotEnabled()
        // A title of spaces only still leaves saving disabled. Only the real title in the next
        // step enables it.
        compose.onNodeWithText("여행의 제목").performTextInput("   ")
        compose.onNodeWithText("지도로 확인하고 여행 저장").assertIsNotEnabled()
        compose.onNodeWithText("여행의 제목").performTextReplacement("경부선 여행")
        compose.onNodeWithText("지도로 확인하고 여행 저장").performScrollTo().assertIsEnabled().performClick()
        compose.waitUntil(5_000) { compose.hasText("나의 여행") }

        val saved = runBlocking { appRule.dao.getAllAlbumsWithPhotos() }.single()
        assertEquals("경부선 여행", saved.album.title)
        assertEquals(LocalDate.of(2024, 7, 1), saved.album.startDate)
        assertEquals(LocalDate.of(2024, 7, 3), saved.album.endDate)
        // Seoul was taken first, so photos[1] becomes the cover even though it was not picked
        // first.
        assertEquals(photos[1].toString(), saved.album.coverPhotoUri)
        val route = Converters().fromGeoPointListJson(saved.album.routeJson)!!
        // EXIF keeps places as degrees, minutes and seconds, so they come back to within 1e-5°.
        assertEquals(listOf(seoul, daejeon, busan).map(::rounded), route.map(::rounded))
        // All four photos are stored, including no-exif. They are compared as sets because the
        // stored order is not checked.
        assertEquals(photos.map(Uri::toString).toSet(), saved.photos.map { it.uri }.toSet())
        // The photo without EXIF is stored with 0.0, 0.0 as its place.
        assertTrue(saved.photos.single { it.uri == photos[2].toString() }.let { it.latitude == 0.0 && it.longitude == 0.0 })
    }

    @Test
    fun aPhotoWithAPlaceButAZeroedTimeIsKeptWithoutItsPlace() {
        pick(
            listOf(
                photo("zeroed", GeoPoint(33.4996, 126.5312), "0000:00:00 00:00:00"),
                photo("seoul", GeoPoint(37.5665, 126.978), "2024:07:01 09:00:00"),
                photo("busan", GeoPoint(35.1796, 129.0756), "2024:07:03 18:00:00"),
            )
        )
        compose.waitUntil(10_000) { compose.hasText("동선 생성 완료") }
        // The zeroed photo has a place but an all-zero time, so only seoul and busan count as
        // placed.
        compose.onNodeWithText("2장 위치 확인").assertExists()
    }

    /** Opens the photo flow from the start, picks 1–3 July 2024 and then the photos. */
    private fun pick(photos: List<Uri>) {
        val scenario = appRule.start()
        compose.onNodeWithText("여행 기록하기").performClick()
        compose.onNodeWithText("사진으로 여행 만들기").performScrollTo().performClick()
        // Switching the date range picker to text input lets the dates be typed as MMddyyyy digits
        // into the Start date and End date fields.
        compose.onNodeWithContentDescription("Switch to text input mode").performClick()
        compose.onNodeWithText("Start date").performTextInput("07012024")
        compose.onNodeWithText("End date").performTextInput("07032024")
        compose.onNodeWithText("확인").performClick()
        scenario.onActivity {
            val picker = shadowOf(it).nextStartedActivityForResult.intent
            // ClipData starts with the first Uri, and the rest are added as further items, giving
            // the multi-item result the picker request gets back.
            val picked = ClipData.newRawUri(null, photos[0]).apply { photos.drop(1).forEach { uri -> addItem(ClipData.Item(uri)) } }
            shadowOf(it).receiveResult(picker, Activity.RESULT_OK, Intent().apply { clipData = picked })
        }
    }

    @Test
    fun aRouteThatCannotBeHadIsEmpty() = runBlocking {
        // One point is no route (the server answers 400), and a server that is gone answers nothing.
        assertEquals(emptyList<GeoPoint>(), RoutingClient.getRoute(listOf(GeoPoint(37.5, 127.0))))
        // With the stub closed, the next request reaches no server and gives an empty route.
        osrm.close()
        assertEquals(emptyList<GeoPoint>(), RoutingClient.getRoute(listOf(GeoPoint(37.5, 127.0), GeoPoint(35.1, 129.0))))
    }

    /**
     * Rounding to 1e-5 degrees yields pairs of Longs, so points compare exactly despite the small
     * EXIF error.
     */
    private fun rounded(point: GeoPoint) = Math.round(point.latitude * 1e5) to Math.round(point.longitude * 1e5)
}
