/*
 * Reads GPS position and capture time from the EXIF data of the photos the user picked, asks the
 * public OSRM routing service for a driving route through the located ones, and saves the album
 * with its photos and route. extractPhotoLocations fills photoLocations first and route
 * afterwards. saveAlbum reads both flows as they stand when it runs, so it should be called only
 * after extraction has finished. saveStatus moves from Idle to Saving, then to Success or Error.
 * The HTTP client lives as long as the view model and is closed in onCleared.
 */
package com.galvania.travel_log.ui.createalbum.mapconfirm

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.galvania.travel_log.data.local.dao.TravelLogDao
import com.galvania.travel_log.data.local.model.Album
import com.galvania.travel_log.data.local.model.Photo
import com.galvania.travel_log.util.PolylineDecoder
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.osmdroid.util.GeoPoint
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

class MapConfirmViewModel(
    application: Application,
    private val travelLogDao: TravelLogDao
) : AndroidViewModel(application) {

    /**
     * A photo without usable EXIF data, or whose metadata fails to parse, gets the placeholder
     * point (0.0, 0.0) and the current time.
     */
    data class PhotoLocation(val uri: Uri, val latLng: GeoPoint, val date: OffsetDateTime)

    private val _photoLocations = MutableStateFlow<List<PhotoLocation>>(emptyList())
    val photoLocations: StateFlow<List<PhotoLocation>> = _photoLocations

    private val _route = MutableStateFlow<List<GeoPoint>>(emptyList())
    val route: StateFlow<List<GeoPoint>> = _route

    private val _saveStatus = MutableStateFlow<SaveStatus>(SaveStatus.Idle)
    val saveStatus: StateFlow<SaveStatus> = _saveStatus

    // OSRM 응답 파싱을 위한 DTO
    @Serializable
    data class OsrmRouteResponse(val routes: List<Route>) {
        /**
         * geometry holds an encoded polyline string because the request asks for
         * geometries=polyline.
         */
        @Serializable
        data class Route(val geometry: String, val distance: Double, val duration: Double)
    }

    sealed class SaveStatus {
        object Idle : SaveStatus()
        object Saving : SaveStatus()
        object Success : SaveStatus()
        data class Error(val message: String) : SaveStatus()
    }

    /**
     * Used only to encode the saved route, so ignoreUnknownKeys has no effect here.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * GeoPoint cannot be serialized, so the route is copied into this type before it is written to
     * JSON as a list of latitude/longitude objects.
     */
    @Serializable
    data class SerializableGeoPoint(val latitude: Double, val longitude: Double)

    /**
     * Content negotiation lets body<OsrmRouteResponse>() decode the JSON reply, ignoring fields
     * the DTO lacks.
     */
    private val httpClient = HttpClient(OkHttp) {
        install(ContentNegotiation) {
            json(Json {
                ignoreUnknownKeys = true
            })
        }
    }

    /**
     * Runs on the IO dispatcher and keeps the input order. A URI whose stream cannot be opened is
     * only logged and adds no entry. A URI that throws while its metadata is read gets a
     * placeholder entry instead.
     */
    fun extractPhotoLocations(selectedUris: List<Uri>) {
        viewModelScope.launch(Dispatchers.IO) {
            val locations = mutableListOf<PhotoLocation>()
            // Uri로 InputStream을 열어 ExifInterface 생성
            val contentResolver = getApplication<Application>().contentResolver

            selectedUris.forEach { uri ->
                try {
                    contentResolver.openInputStream(uri)?.use { inputStream ->
                        val exifInterface = ExifInterface(inputStream)
                        val latLng = exifInterface.getLatLong()
                        val dateTimeString = exifInterface.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)

                        if (latLng != null && dateTimeString != null) {
                            val (lat, lon) = latLng
                            val geoPoint = GeoPoint(lat, lon)
                            // EXIF writes the date part with colons, so ISO parsing would fail. A
                            // string that doesn't match throws and falls to the catch as a
                            // placeholder.
                            val formatter = DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss")
                            val localDateTime = LocalDateTime.parse(dateTimeString, formatter)
                            // EXIF time carries no zone, so it is paired with the device's current
                            // offset, not the offset at capture time.
                            val offsetDateTime = OffsetDateTime.of(localDateTime, OffsetDateTime.now().offset)
                            locations.add(PhotoLocation(uri, geoPoint, offsetDateTime))
                        } else {
                            // Fallback for photos without metadata
                            locations.add(PhotoLocation(uri, GeoPoint(0.0, 0.0), OffsetDateTime.now()))
                        }
                    } ?: run {
                        Log.w("MapConfirmViewModel", "Unable to open a selected photo")
                    }
                } catch (e: Exception) {
                    Log.e("MapConfirmViewModel", "Error extracting selected photo metadata", e)
                    // Fallback for any error
                    locations.add(PhotoLocation(uri, GeoPoint(0.0, 0.0), OffsetDateTime.now()))
                }
            }
            // Published before routing, so markers can show while the network request is still
            // pending.
            _photoLocations.value = locations

            // 경로 계산 (2개 이상의 지점이 있을 때); placeholders at (0.0, 0.0) are left out
            val locatedPoints = _photoLocations.value.map { it.latLng }.filter { it.latitude != 0.0 && it.longitude != 0.0 }
            // The filter drops any point with either coordinate exactly 0, which removes
            // placeholders. For example, three photos with one placeholder leave two points, so a
            // route is requested. With only one located photo the route is cleared.
            if (locatedPoints.size >= 2) {
                _route.value = getRouteFromOsrm(locatedPoints)
            } else {
                _route.value = emptyList()
            }
        }
    }

    /**
     * Returns an empty list when there are fewer than two points, when no route comes back, or on
     * any exception, so callers never see a failure.
     */
    private suspend fun getRouteFromOsrm(geoPoints: List<GeoPoint>): List<GeoPoint> {
        if (geoPoints.size < 2) return emptyList()

        // OSRM expects longitude before latitude, with points separated by semicolons. For
        // example, (37.5, 127.0) and (35.1, 129.0) become "127.0,37.5;129.0,35.1".
        val coordinates = geoPoints.joinToString(";") { geoPoint ->
            "${geoPoint.longitude},${geoPoint.latitude}"
        }
        // overview=full requests the full route geometry rather than a simplified one.
        val url = "https://router.project-osrm.org/route/v1/driving/$coordinates?geometries=polyline&overview=full"

        return try {
            val response = httpClient.get(url).body<OsrmRouteResponse>()
            // Only the first route is used; the others are ignored.
            val route = response.routes.firstOrNull()
            val encodedPolyline = route?.geometry
            if (encodedPolyline != null) {
                PolylineDecoder.decode(encodedPolyline)
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.e("MapConfirmViewModel", "Error getting route from OSRM: ${e.message}", e)
            emptyList() // 실패 시 빈 경로 반환
        }
    }

    fun saveAlbum(albumTitle: String, startDate: LocalDate, endDate: LocalDate) {
        viewModelScope.launch(Dispatchers.IO) {
            _saveStatus.value = SaveStatus.Saving
            try {
                // The cover is the first photo in extraction order, or null when the list is
                // empty.
                val coverPhotoUri = _photoLocations.value.firstOrNull()?.uri?.toString()
                // An empty route is stored as null rather than as an empty JSON array.
                val routeJson = if (_route.value.isNotEmpty()) {
                    val serializableRoute = _route.value.map { SerializableGeoPoint(it.latitude, it.longitude) }
                    json.encodeToString(serializableRoute)
                } else {
                    null
                }

                val album = Album(
                    title = albumTitle,
                    startDate = startDate,
                    endDate = endDate,
                    coverPhotoUri = coverPhotoUri,
                    routeJson = routeJson
                )

                // Placeholder photos are saved too, with latitude and longitude 0.0.
                val photos = _photoLocations.value.map {
                    Photo(
                        uri = it.uri.toString(),
                        albumId = 0, // 임시값 사용
                        date = it.date,
                        latitude = it.latLng.latitude,
                        longitude = it.latLng.longitude
                    )
                }

                // Success is set only after the insert returns. Any exception ends in Error,
                // carrying the message or "Unknown error".
                travelLogDao.insertAlbumWithPhotos(album, photos)
                _saveStatus.value = SaveStatus.Success
            } catch (e: Exception) {
                Log.e("MapConfirmViewModel", "Error saving album: ${e.message}", e)
                _saveStatus.value = SaveStatus.Error(e.message ?: "Unknown error")
            }
        }
    }

    /**
     * The client belongs to this view model, so it is closed here. Requests still running in
     * viewModelScope are cancelled when the view model is cleared.
     */
    override fun onCleared() {
        httpClient.close()
        super.onCleared()
    }

    companion object {
        /**
         * ViewModel 팩토리 제공 함수
         */
        fun provideFactory(application: Application, travelLogDao: TravelLogDao): ViewModelProvider.Factory {
            // The factory ignores modelClass and always builds a MapConfirmViewModel, which is why
            // the cast is unchecked.
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return MapConfirmViewModel(application, travelLogDao) as T
                }
            }
        }
    }
}
