/*
 * Manages a trip recording from start to finish. start inserts an Album marked as recording and
 * starts TravelRecordingService with that album's id. finish saves the title and end date through
 * the DAO, then stops the same service. activeTrip follows the DAO's active-recording query, and
 * importGoogleTimeline stores a parsed timeline file as a new album. The DAO, file and service
 * work runs on Dispatchers.IO, and the caller's callbacks run on Main.
 */
package com.galvania.travel_log.recording

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.galvania.travel_log.data.local.Converters
import com.galvania.travel_log.data.local.dao.TravelLogDao
import com.galvania.travel_log.data.local.model.Album
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.osmdroid.util.GeoPoint

class TravelRecordingViewModel(
    application: Application,
    private val dao: TravelLogDao
) : AndroidViewModel(application) {
    /**
     * WhileSubscribed(5000) keeps the DAO query running for five seconds after the last collector
     * leaves, so a quick re-subscribe does not restart it. Before the first emission the value is
     * null, the same value as having no active trip.
     */
    val activeTrip: StateFlow<Album?> = dao.getActiveRecording()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    fun start(title: String): Job = viewModelScope.launch(Dispatchers.IO) {
        val app = getApplication<Application>()
        // A blank or whitespace-only title is replaced with a fixed default.
        val tripTitle = title.ifBlank { "진행 중인 여행" }
        val trip = Album(
            title = tripTitle,
            startDate = LocalDate.now(),
            endDate = LocalDate.now(),
            isRecording = true
        )
        // The service can only receive the id after the insert returns it, so the service start
        // must come after this line.
        val albumId = dao.insertAlbum(trip)
        // Starting a foreground service on Android 8 and later requires the service to call
        // startForeground soon after it starts.
        ContextCompat.startForegroundService(
            app,
            Intent(app, TravelRecordingService::class.java).putExtra(TravelRecordingService.EXTRA_ALBUM_ID, albumId)
        )
    }

    /**
     * The mode is written as the enum constant's name, into the service's preference file under
     * the service's key. apply() writes to disk asynchronously.
     */
    fun setTravelMode(mode: TravelMode) {
        getApplication<Application>()
            .getSharedPreferences(TravelRecordingService.PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString(TravelRecordingService.KEY_MODE, mode.name)
            .apply()
    }

    fun importGoogleTimeline(
        uri: Uri,
        onImported: (Long) -> Unit,
        onError: (String) -> Unit
    ): Job = viewModelScope.launch(Dispatchers.IO) {
        try {
            val app = getApplication<Application>()
            // A null stream becomes an exception so the catch below reports it the same way as
            // other failures, and use() closes the reader.
            val text = app.contentResolver.openInputStream(uri)
                ?.bufferedReader()
                ?.use { it.readText() }
                ?: throw IllegalStateException("파일을 열 수 없습니다.")
            val points = GoogleTimelineImporter.parse(text)
            // With fewer than two points, require throws. That message reaches onError.
            require(points.size >= 2) { "가져올 수 있는 위치 기록이 없습니다." }
            val path = points.map { GeoPoint(it.latitude, it.longitude) }
            // Start and end dates use the device time zone, so a timestamp of 0 ms gives
            // 1970-01-01 in UTC but could give 1969-12-31 in a zone west of UTC.
            val start = Instant.ofEpochMilli(points.first().timestampMillis).atZone(ZoneId.systemDefault()).toLocalDate()
            val end = Instant.ofEpochMilli(points.last().timestampMillis).atZone(ZoneId.systemDefault()).toLocalDate()
            val album = Album(
                title = "Google 타임라인 여행",
                startDate = start,
                endDate = end,
                routeJson = Converters().toGeoPointListJson(path),
                journeyJson = Json.encodeToString(points)
            )
            val albumId = dao.insertAlbum(album)
            withContext(Dispatchers.Main) { onImported(albumId) }
        } catch (error: Throwable) {
            withContext(Dispatchers.Main) {
                onError(error.message ?: "타임라인을 가져오지 못했습니다.")
            }
        }
    }

    fun finish(title: String, albumId: Long, onFinished: (Long) -> Unit): Job = viewModelScope.launch(Dispatchers.IO) {
        val app = getApplication<Application>()
        // This fallback title is different from the one in start. The end date is set to today.
        dao.finishRecording(albumId, title.ifBlank { "나의 여행 기록" }, LocalDate.now())
        app.stopService(Intent(app, TravelRecordingService::class.java))
        withContext(Dispatchers.Main) { onFinished(albumId) }
    }

    companion object {
        /**
         * The factory ignores modelClass and always builds TravelRecordingViewModel, so the cast
         * to T is unchecked.
         */
        fun provideFactory(application: Application, dao: TravelLogDao): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T = TravelRecordingViewModel(application, dao) as T
            }
    }
}
