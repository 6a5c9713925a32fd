/*
 * Loads one album together with every photo whose albumId matches that album's id.
 */
package com.galvania.travel_log.data.local.model

import androidx.room.Embedded
import androidx.room.Relation

data class AlbumWithPhotos(
    @Embedded val album: Album,
    @Relation(
        parentColumn = "id",
        entityColumn = "albumId"
    )
    val photos: List<Photo>
)
