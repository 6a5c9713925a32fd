/*
 * Holds one gallery photo's id, content URI and raw Long capture time.
 */
package com.galvania.travel_log.ui.createalbum.photoselection.viewmodel

import android.net.Uri

data class MediaPhoto(
    val id: Long,
    val uri: Uri,
    val dateTaken: Long
)
