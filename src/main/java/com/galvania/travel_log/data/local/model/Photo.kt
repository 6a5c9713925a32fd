/*
 * Room row placing one photo's time and coordinates in an album. The key is uri plus albumId, so
 * one uri can appear in several albums, and deleting an album deletes its photos.
 */
package com.galvania.travel_log.data.local.model

import androidx.room.Entity
import androidx.room.ForeignKey
import java.time.OffsetDateTime

@Entity(
    tableName = "photo",
    primaryKeys = ["uri", "albumId"],
    foreignKeys = [ForeignKey(
        entity = Album::class,
        parentColumns = ["id"],
        childColumns = ["albumId"],
        onDelete = ForeignKey.CASCADE
    )]
)
data class Photo(
    val uri: String,
    val albumId: Long,
    val date: OffsetDateTime,
    val latitude: Double,
    val longitude: Double,
)
