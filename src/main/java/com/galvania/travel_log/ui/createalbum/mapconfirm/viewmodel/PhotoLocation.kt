package com.galvania.travel_log.ui.createalbum.mapconfirm.viewmodel

import android.net.Uri
import java.time.OffsetDateTime
import org.osmdroid.util.GeoPoint

/**
 * Pairs a photo's URI with where and when it was taken.
 */
data class PhotoLocation(
    val uri: Uri,
    val latLng: GeoPoint,
    val dateTaken: OffsetDateTime
)
