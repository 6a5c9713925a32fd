/*
 * Checks the DAO against an in-memory Room database. It tests that an album and its photos are
 * written together or not at all, and that deleting an album removes its photos. It also tests how
 * the active recording is found and finished, and that routes, dates and times round-trip, with
 * albums listed by start date, latest first. Photo rows are counted with raw SQL, so rows the DAO
 * would not return still count.
 */
package com.galvania.travel_log.data.local

import android.database.sqlite.SQLiteConstraintException
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.galvania.travel_log.data.local.model.Album
import com.galvania.travel_log.data.local.model.Photo
import java.time.LocalDate
import java.time.OffsetDateTime
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TravelLogDaoTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own empty in-memory
     * database, closed after it.
     */
    private val database = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java).build()
    private val dao = database.travelLogDao()

    @After
    fun close() = database.close()

    /**
     * The end date defaults to the start, giving a one-day album.
     */
    private fun album(title: String, start: String, end: String = start, isRecording: Boolean = false) =
        Album(title = title, startDate = LocalDate.parse(start), endDate = LocalDate.parse(end), isRecording = isRecording)

    /**
     * The photos share a fixed time and place and differ only by uri and albumId, which defaults
     * to 0.
     */
    private fun photo(uri: String, albumId: Long = 0) =
        Photo(uri = uri, albumId = albumId, date = OffsetDateTime.parse("2024-07-01T09:30:15+09:00"), latitude = 35.1, longitude = 129.0)

    private fun photoCount() = database.openHelper.readableDatabase.query("SELECT COUNT(*) FROM photo").use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun albumWithPhotosGivesEachPhotoTheNewIdAndRollsBackWhenAPhotoFails() = runBlocking {
        // Photo a claims album 99, yet both photos end up with the new album's id.
        dao.insertAlbumWithPhotos(album("부산", "2024-07-01"), listOf(photo("a", albumId = 99), photo("b")))
        val stored = dao.getAllAlbumsWithPhotos().single()
        assertEquals(listOf(stored.album.id, stored.album.id), stored.photos.map { it.albumId })

        // The same photo twice breaks the key: neither the album nor a photo stays.
        assertThrows(SQLiteConstraintException::class.java) {
            runBlocking { dao.insertAlbumWithPhotos(album("제주", "2024-08-01"), listOf(photo("c"), photo("c"))) }
        }
        // After the rollback, only the first album remains, with its 2 photos.
        assertEquals(listOf("부산"), dao.getAllAlbumsWithPhotos().map { it.album.title })
        assertEquals(2, photoCount())
    }

    @Test
    fun deletingAnAlbumDeletesItsPhotos() = runBlocking {
        dao.insertAlbumWithPhotos(album("부산", "2024-07-01"), listOf(photo("a"), photo("b")))
        // Both albums hold a photo with uri a, which is allowed, unlike the same uri twice in one
        // album above.
        dao.insertAlbumWithPhotos(album("제주", "2024-08-01"), listOf(photo("a")))
        dao.deleteAlbum(dao.getAllAlbumsWithPhotos().first { it.album.title == "부산" }.album.id)

        assertEquals(listOf("제주"), dao.getAllAlbumsWithPhotos().map { it.album.title })
        // Only the remaining album's photo is left.
        assertEquals(1, photoCount())
    }

    @Test
    fun theActiveRecordingIsTheOneRecordingUntilItIsFinished() = runBlocking {
        dao.insertAlbum(album("지난 여행", "2024-07-01"))
        val id = dao.insertAlbum(album("진행 중인 여행", "2024-08-01", isRecording = true))
        // getActiveRecording emits the album flagged as recording, not the older finished one.
        assertEquals(id, dao.getActiveRecording().first()!!.id)

        dao.updateRecordedRoute(id, "[]", null, LocalDate.parse("2024-08-02"))
        dao.finishRecording(id, "나의 여행 기록", LocalDate.parse("2024-08-03"))

        assertNull(dao.getActiveRecording().first())
        // Finishing clears the recording flag and sets the title. Its end date replaces the one
        // given to updateRecordedRoute, while the route JSON written earlier stays.
        assertEquals(album("나의 여행 기록", "2024-08-01", "2024-08-03").copy(id = id, routeJson = "[]"), dao.getAlbum(id))
    }

    @Test
    fun routesDatesAndTimesComeBackAsStoredAndAlbumsListNewestFirst() = runBlocking {
        val route = listOf(GeoPoint(37.5665, 126.978), GeoPoint(35.1796, 129.0756))
        val routeJson = Converters().toGeoPointListJson(route)
        dao.insertAlbumWithPhotos(album("가을", "2024-10-01", "2024-10-03").copy(routeJson = routeJson), listOf(photo("a")))
        dao.insertAlbum(album("여름", "2024-09-30"))
        dao.insertAlbum(album("겨울", "2023-12-31", "2024-01-02"))

        val albums = dao.getAllAlbumsWithPhotos()
        // The expected order follows start date, latest first, regardless of end dates or
        // insertion order.
        assertEquals(listOf("가을", "여름", "겨울"), albums.map { it.album.title })
        assertEquals(route, Converters().fromGeoPointListJson(albums[0].album.routeJson))
        // Pins the stored JSON form: the field names latitude and longitude, in that order.
        assertEquals("""[{"latitude":37.5665,"longitude":126.978},{"latitude":35.1796,"longitude":129.0756}]""", routeJson)
        assertEquals(LocalDate.parse("2024-01-02"), albums[2].album.endDate)
        // The photo comes back equal, its offset time included, with the id the album received.
        assertEquals(photo("a", albums[0].album.id), albums[0].photos.single())
        // An empty route is stored as null, and null decodes to null rather than to an empty list.
        assertNull(Converters().toGeoPointListJson(emptyList()))
        assertNull(Converters().fromGeoPointListJson(null))
    }
}
