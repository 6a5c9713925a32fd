package com.galvania.travel_log.ui.createalbum.mapconfirm.viewmodel

import android.net.Uri
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import org.osmdroid.util.GeoPoint

/**
 * Pairs a photo's URI with where and when it was taken. landmark and locationText are the reverse
 * geocoder's feature name and first address line, null where it knows none.
 */
data class PhotoLocation(
    val uri: Uri,
    val latLng: GeoPoint,
    val dateTaken: OffsetDateTime,
    val landmark: String? = null,
    val locationText: String? = null,
) {
    /**
     * The time taken as shown on the map, e.g. "2024. 3. 5. 09:30".
     */
    val dateTime: String get() = dateTaken.format(DateTimeFormatter.ofPattern("yyyy. M. d. HH:mm"))
}
