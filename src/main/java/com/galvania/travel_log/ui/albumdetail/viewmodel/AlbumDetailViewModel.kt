/*
 * Holds one album's detail state. loadAlbumDetails collects the DAO's flow for that album into a
 * single state flow, and the route and journey flows are decoded from its JSON columns whenever it
 * changes. Deleting and PDF export each run on the IO dispatcher and report through their own
 * status flow, which starts at Idle. The PDF path captures the map on the calling thread before it
 * moves to IO. The companion's factory builds the view model around a given DAO.
 */
package com.galvania.travel_log.ui.albumdetail.viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.galvania.travel_log.data.local.Converters
import com.galvania.travel_log.data.local.dao.TravelLogDao
import com.galvania.travel_log.data.local.model.AlbumWithPhotos
import com.galvania.travel_log.recording.JourneyPoint
import com.galvania.travel_log.util.pdf.PdfGenerator
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

class AlbumDetailViewModel(
    private val travelLogDao: TravelLogDao
) : ViewModel() {

    /**
     * Null until the first emission, and null again whenever the DAO emits null for the album.
     */
    private val _albumWithPhotos = MutableStateFlow<AlbumWithPhotos?>(null)
    val albumWithPhotos: StateFlow<AlbumWithPhotos?> = _albumWithPhotos.asStateFlow()

    /**
     * Started eagerly, so it follows the album even with no collector; an album with no routeJson
     * gives an empty list.
     */
    val route: StateFlow<List<GeoPoint>> = _albumWithPhotos
        .map { Converters().fromGeoPointListJson(it?.album?.routeJson).orEmpty() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Decodes journeyJson; an absent album or a null column gives an empty journey.
     */
    val journey: StateFlow<List<JourneyPoint>> = _albumWithPhotos
        .map { album -> album?.album?.journeyJson?.let { Json.decodeFromString<List<JourneyPoint>>(it) }.orEmpty() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _deleteStatus = MutableStateFlow<DeleteStatus>(DeleteStatus.Idle)
    val deleteStatus: StateFlow<DeleteStatus> = _deleteStatus.asStateFlow()

    private val _pdfGenerationStatus = MutableStateFlow<PdfGenerationStatus>(PdfGenerationStatus.Idle)
    val pdfGenerationStatus: StateFlow<PdfGenerationStatus> = _pdfGenerationStatus.asStateFlow()

    /**
     * The running collection, kept so a later load can replace it.
     */
    private var loadJob: Job? = null

    sealed class DeleteStatus {
        object Idle : DeleteStatus()
        object Success : DeleteStatus()
        data class Error(val message: String) : DeleteStatus()
    }

    sealed class PdfGenerationStatus {
        object Idle : PdfGenerationStatus()
        object Generating : PdfGenerationStatus()
        data class Success(val file: File) : PdfGenerationStatus()
        data class Error(val message: String) : PdfGenerationStatus()
    }

    /**
     * Observes the album, so its photos and route follow later changes to the database.
     */
    fun loadAlbumDetails(albumId: Long) {
        // Cancelling first keeps a previous album's flow from writing over the new one, so the
        // last call wins.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            travelLogDao.getAlbumWithPhotos(albumId).collect { _albumWithPhotos.value = it }
        }
    }

    /**
     * Deleting the album deletes its photos with it (the foreign key cascades).
     */
    fun deleteAlbum(albumId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            // The result stays in deleteStatus; nothing shown here resets it to Idle.
            _deleteStatus.value = try {
                travelLogDao.deleteAlbum(albumId)
                DeleteStatus.Success
            } catch (e: Exception) {
                DeleteStatus.Error(e.message ?: "여행 기록을 삭제하지 못했어요.")
            }
        }
    }

    /**
     * The map is drawn into a bitmap here, on the main thread, as it is shown; the PDF is then
     * written off it. A map that is missing or not laid out leaves the PDF without one.
     */
    fun generatePdf(context: Context, albumWithPhotos: AlbumWithPhotos, mapView: MapView?) {
        // Bitmap.createBitmap rejects a zero width or height, so a view that has not been measured
        // yields no snapshot. The draw happens here, before the IO launch, so the view is touched
        // only on the calling thread.
        val mapSnapshot = mapView?.takeIf { it.width > 0 && it.height > 0 }?.let { view ->
            Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        }
        // Set before launching, so a collector sees Generating before any result.
        _pdfGenerationStatus.value = PdfGenerationStatus.Generating
        viewModelScope.launch(Dispatchers.IO) {
            _pdfGenerationStatus.value = try {
                // A null file from the generator becomes an Error with its own message; a thrown
                // exception becomes an Error with the exception's message or a fallback.
                PdfGenerator.generateTravelLogPdf(
                    context.applicationContext,
                    albumWithPhotos.album,
                    albumWithPhotos.photos,
                    mapSnapshot
                )?.let { PdfGenerationStatus.Success(it) } ?: PdfGenerationStatus.Error("PDF 파일을 쓰지 못했어요.")
            } catch (e: Exception) {
                PdfGenerationStatus.Error(e.message ?: "PDF를 만들지 못했어요.")
            }
        }
    }

    companion object {
        /**
         * The factory ignores modelClass and always builds AlbumDetailViewModel, so it must only
         * be asked for that class.
         */
        fun provideFactory(travelLogDao: TravelLogDao): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T = AlbumDetailViewModel(travelLogDao) as T
            }
    }
}
