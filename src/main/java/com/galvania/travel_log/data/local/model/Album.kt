/*
 * Room row for one trip album. The default id of 0 lets Room assign a key on insert, and
 * isRecording marks an album whose route is still being recorded.
 */
package com.galvania.travel_log.data.local.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.LocalDate

@Entity(tableName = "album")
data class Album(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val startDate: LocalDate,
    val endDate: LocalDate,
    val coverPhotoUri: String? = null,
    val routeJson: String? = null,
    val journeyJson: String? = null,
    val isRecording: Boolean = false,
)
