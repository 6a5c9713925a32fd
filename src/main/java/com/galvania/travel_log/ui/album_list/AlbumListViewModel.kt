/*
 * Holds the album list for the UI: loadAlbums reads every album with its photos from the app
 * database and publishes the list through a read-only StateFlow.
 */
package com.galvania.travel_log.ui.album_list

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galvania.travel_log.data.local.AppDatabase
import com.galvania.travel_log.data.local.model.AlbumWithPhotos
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AlbumListViewModel(application: Application) : AndroidViewModel(application) {
    private val albumDao = AppDatabase.getDatabase(application).travelLogDao()

    private val _albums = MutableStateFlow<List<AlbumWithPhotos>>(emptyList())
    /**
     * Stays an empty list until loadAlbums is first called, so the UI must trigger loading.
     */
    val albums: StateFlow<List<AlbumWithPhotos>> = _albums

    fun loadAlbums() {
        viewModelScope.launch {
            // Each call replaces the whole list, and the coroutine is cancelled when the ViewModel
            // is cleared.
            _albums.value = albumDao.getAllAlbumsWithPhotos()
        }
    }
}
