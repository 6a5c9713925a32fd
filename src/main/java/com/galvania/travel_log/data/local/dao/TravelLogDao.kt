/*
 * Room access to trip albums and their photos: inserts, one-shot or observed reads, deletion, and
 * updates for route recording. Reads that also load photos are marked @Transaction, so the album
 * and its photos come from one consistent snapshot.
 */
package com.galvania.travel_log.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import com.galvania.travel_log.data.local.model.Album
import com.galvania.travel_log.data.local.model.AlbumWithPhotos
import com.galvania.travel_log.data.local.model.Photo
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow

@Dao
interface TravelLogDao {
    @Insert
    suspend fun insertAlbum(album: Album): Long

    @Insert
    suspend fun insertPhotos(photos: List<Photo>)

    @Transaction
    suspend fun insertAlbumWithPhotos(album: Album, photos: List<Photo>) {
        // The generated id is copied into every photo before insert. A failed photo insert, such
        // as a duplicate uri in the list, rolls back the album as well.
        val albumId = insertAlbum(album)
        insertPhotos(photos.map { it.copy(albumId = albumId) })
    }

    @Query("SELECT * FROM album ORDER BY startDate DESC")
    fun getAllAlbums(): Flow<List<Album>>

    @Transaction
    @Query("SELECT * FROM album ORDER BY startDate DESC")
    suspend fun getAllAlbumsWithPhotos(): List<AlbumWithPhotos>

    @Transaction
    @Query("SELECT * FROM album WHERE id = :albumId")
    fun getAlbumWithPhotos(albumId: Long): Flow<AlbumWithPhotos>

    /**
     * Returns null when no album has this id.
     */
    @Query("SELECT * FROM album WHERE id = :albumId")
    suspend fun getAlbum(albumId: Long): Album?

    @Query("DELETE FROM album WHERE id = :albumId")
    suspend fun deleteAlbum(albumId: Long)

    /**
     * Changes only the route, journey and end date. The title and recording flag stay as they are.
     */
    @Query(
        "UPDATE album SET routeJson = :routeJson, journeyJson = :journeyJson, endDate = :endDate WHERE id = :albumId"
    )
    suspend fun updateRecordedRoute(
        albumId: Long,
        routeJson: String,
        journeyJson: String?,
        endDate: LocalDate
    )

    /**
     * Emits null when no album is recording. If several albums are flagged, Room returns the first
     * row.
     */
    @Query("SELECT * FROM album WHERE isRecording = 1")
    fun getActiveRecording(): Flow<Album?>

    @Query("UPDATE album SET isRecording = 0, title = :title, endDate = :endDate WHERE id = :albumId")
    suspend fun finishRecording(albumId: Long, title: String, endDate: LocalDate)
}
