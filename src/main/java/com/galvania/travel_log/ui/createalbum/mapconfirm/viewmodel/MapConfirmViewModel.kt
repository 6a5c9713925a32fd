/*
 * Builds an album from the photos the user picked: each photo's EXIF GPS position and capture time
 * are read, the place is reverse-geocoded, and the list is sorted by time. A route through the
 * located photos is then requested from RoutingClient. All results are published through three
 * state flows. saveAlbum reads the current values of the photo and route flows, so it only stores
 * what extractPhotoLocations (and the route fetch it starts) has already produced.
 */
package com.galvania.travel_log.ui.createalbum.mapconfirm.viewmodel

import android.app.Application
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.galvania.travel_log.data.local.Converters
import com.galvania.travel_log.data.local.dao.TravelLogDao
import com.galvania.travel_log.data.local.model.Album
import com.galvania.travel_log.data.local.model.Photo
import com.galvania.travel_log.util.network.RoutingClient
import java.io.IOException
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.osmdroid.util.GeoPoint

/**
 * Reads the photos' content through the Application's ContentResolver and writes albums and photos
 * through the DAO.
 */
class MapConfirmViewModel(
    application: Application,
    private val travelLogDao: TravelLogDao
) : AndroidViewModel(application) {

    /**
     * Every picked photo appears here in capture-time order, including placeholders at (0, 0).
     */
    private val _photoLocations = MutableStateFlow<List<PhotoLocation>>(emptyList())
    val photoLocations: StateFlow<List<PhotoLocation>> = _photoLocations.asStateFlow()

    /**
     * Holds the route points, and stays empty until a fetch completes or when fewer than two
     * photos have a location.
     */
    private val _route = MutableStateFlow<List<GeoPoint>>(emptyList())
    val route: StateFlow<List<GeoPoint>> = _route.asStateFlow()

    /**
     * Moves from Idle to Saving, then to Success or Error, on each saveAlbum call.
     */
    private val _saveStatus = MutableStateFlow<SaveStatus>(SaveStatus.Idle)
    val saveStatus: StateFlow<SaveStatus> = _saveStatus.asStateFlow()

    companion object {
        // The returned factory ignores modelClass and always builds this view model, so it should
        // only be used to request MapConfirmViewModel.
        fun provideFactory(application: Application, travelLogDao: TravelLogDao): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return MapConfirmViewModel(application, travelLogDao) as T
                }
            }
        }
    }


    sealed class SaveStatus {
        object Idle : SaveStatus()
        object Saving : SaveStatus()
        object Success : SaveStatus()
        data class Error(val message: String) : SaveStatus()
    }

    fun extractPhotoLocations(selectedPhotoUris: List<Uri>) {
        viewModelScope.launch(Dispatchers.IO) {
            val locationList = mutableListOf<PhotoLocation>()
            val contentResolver = getApplication<Application>().contentResolver

            for (uri in selectedPhotoUris) {
                try {
                    // Photos whose stream cannot be opened are skipped
                    contentResolver.openInputStream(uri)?.use { inputStream ->
                        val exif = ExifInterface(inputStream)
                        // Holds latitude and longitude as two doubles, or is null when the EXIF
                        // data has no GPS position.
                        val latLong = exif.latLong
                        val dateTimeString = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)

                        if (latLong != null && dateTimeString != null) {
                            // Matches the colon-separated date form that EXIF uses for
                            // DateTimeOriginal.
                            val formatter = DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss")
                            val localDateTime = LocalDateTime.parse(dateTimeString, formatter)
                            // EXIF stores no zone here, so the device's current zone is applied.
                            // Photos taken in another zone are therefore ordered by their local
                            // clock time.
                            val dateTaken = localDateTime.atZone(ZoneId.systemDefault()).toOffsetDateTime()
                            // Runs a blocking geocoder lookup for each located photo on this IO
                            // coroutine. When the lookup fails, the place name and address line
                            // are left null.
                            val address = addressAt(latLong[0], latLong[1])
                            locationList.add(
                                PhotoLocation(uri, GeoPoint(latLong[0], latLong[1]), dateTaken, address?.featureName, address?.getAddressLine(0))
                            )
                        } else {
                            // No location or date: keep the photo with a placeholder at (0, 0)
                            locationList.add(PhotoLocation(uri, GeoPoint(0.0, 0.0), OffsetDateTime.now()))
                        }
                    }
                } catch (e: IOException) {
                    // Listed photos that failed to read still keep a placeholder entry.
                    locationList.add(PhotoLocation(uri, GeoPoint(0.0, 0.0), OffsetDateTime.now()))
                } catch (e: IllegalArgumentException) {
                    // Catches IllegalArgumentException, for example from bad EXIF data, and
                    // handles it the same way.
                    locationList.add(PhotoLocation(uri, GeoPoint(0.0, 0.0), OffsetDateTime.now()))
                } catch (e: DateTimeParseException) {
                    // A blank or zeroed date counts as no date.
                    locationList.add(PhotoLocation(uri, GeoPoint(0.0, 0.0), OffsetDateTime.now()))
                }
            }
            // Placeholders are stamped with the time of extraction, so they normally sort after
            // photos whose real capture time is earlier.
            val sortedLocations = locationList.sortedBy { it.dateTaken }
            _photoLocations.value = sortedLocations
            // Placeholder points at (0, 0) are left out of the route
            val photosWithLocation = sortedLocations.filter { photo ->
                photo.latLng.latitude != 0.0 && photo.latLng.longitude != 0.0
            }
            // A route needs at least two points; with fewer, an earlier route is cleared. The
            // filter also drops a real point whose latitude or longitude is exactly 0.0.
            if (photosWithLocation.size > 1) {
                // Passes the points in capture-time order, so the route follows the order in which
                // the photos were taken.
                fetchRoute(photosWithLocation.map { it.latLng })
            } else {
                _route.value = emptyList()
            }
        }
    }

    /**
     * The device's reverse geocoder's best match for the place, or null where it knows none.
     */
    @Suppress("DEPRECATION")
    private fun addressAt(latitude: Double, longitude: Double): Address? = runCatching {
        // Asks for at most one result. runCatching turns any thrown exception, such as an
        // unavailable service, into null.
        Geocoder(getApplication()).getFromLocation(latitude, longitude, 1)?.firstOrNull()
    }.getOrNull()

    /**
     * Starts its own coroutine, so the route flow updates after the photo flow has already been
     * published.
     */
    private fun fetchRoute(points: List<GeoPoint>) {
        viewModelScope.launch(Dispatchers.IO) {
            _route.value = RoutingClient.getRoute(points)
        }
    }

    fun saveAlbum(albumTitle: String, startDate: LocalDate, endDate: LocalDate) {
        // Set before launching, so observers see Saving right away.
        _saveStatus.value = SaveStatus.Saving
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The cover is the earliest photo in the sorted list, which may be a placeholder.
                // It is null when no photos were extracted.
                val coverUri = _photoLocations.value.firstOrNull()?.uri?.toString()

                val newAlbum = Album(
                    title = albumTitle,
                    startDate = startDate,
                    endDate = endDate,
                    coverPhotoUri = coverUri,
                    routeJson = Converters().toGeoPointListJson(_route.value)
                )
                // The returned row id becomes each photo's albumId.
                val albumId = travelLogDao.insertAlbum(newAlbum)

                // Placeholder photos are saved with latitude and longitude 0.0.
                val photosToInsert = _photoLocations.value.map { photoLocation ->
                    Photo(
                        uri = photoLocation.uri.toString(),
                        albumId = albumId,
                        date = photoLocation.dateTaken,
                        latitude = photoLocation.latLng.latitude,
                        longitude = photoLocation.latLng.longitude
                    )
                }
                travelLogDao.insertPhotos(photosToInsert)
                _saveStatus.value = SaveStatus.Success
            } catch (e: Exception) {
                e.printStackTrace()
                // Falls back to "Unknown error" when the exception carries no message.
                _saveStatus.value = SaveStatus.Error(e.message ?: "Unknown error")
            }
        }
    }
}
