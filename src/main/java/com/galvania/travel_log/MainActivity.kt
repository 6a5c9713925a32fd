/*
 * Hosts the app in one activity and moves between its screens by holding a Screen value in
 * composition. The when block composes the screen for the current value, and every screen callback
 * moves on by assigning a new one. Creating an album from photos is a chain across three values:
 * confirming a date range stores it in PickPhotos and opens the system photo picker, whose result
 * becomes MapConfirm, or goes back to Recording when nothing was chosen. Each distinct Screen
 * value gets its own ViewModelStore, which is provided to the screens below it and cleared when
 * that value is left. The DAO is fetched once in onCreate and passed down to the screens that take
 * it.
 */
package com.galvania.travel_log

import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galvania.travel_log.data.local.AppDatabase
import com.galvania.travel_log.data.local.dao.TravelLogDao
import com.galvania.travel_log.ui.album_list.AlbumListViewModel
import com.galvania.travel_log.ui.albumdetail.AlbumDetailScreen
import com.galvania.travel_log.ui.create_album.DateRangePicker
import com.galvania.travel_log.ui.createalbum.mapconfirm.MapConfirmScreen
import com.galvania.travel_log.ui.recording.TravelRecordingScreen
import java.time.LocalDate
import org.osmdroid.config.Configuration

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // osmdroid reads its settings, and takes the user agent its tile requests send, before any
        // MapView exists.
        Configuration.getInstance().load(this, getSharedPreferences("osmdroid", MODE_PRIVATE))
        Configuration.getInstance().userAgentValue = packageName
        // One DAO from the process-wide database, fetched before setContent and shared by every
        // screen that takes it as a parameter.
        val travelLogDao = AppDatabase.getDatabase(this).travelLogDao()
        setContent {
            MaterialTheme {
                // The activity itself is passed down so the per-screen store owners can borrow its
                // default view model factory.
                Surface(modifier = Modifier.fillMaxSize()) { TravelLogApp(travelLogDao, this) }
            }
        }
    }
}

/**
 * Navigation destinations: objects for screens without arguments and data classes for those with
 * them, so two destinations with equal arguments compare equal and keep the same store owner
 * below.
 */
private sealed interface Screen {
    object AlbumList : Screen
    object Recording : Screen
    data class AlbumDetail(val albumId: Long) : Screen
    object PickDates : Screen
    /**
     * Holds the chosen dates while the system photo picker is open; nothing is composed for it, so
     * the area stays empty until the picker returns.
     */
    data class PickPhotos(val startDate: LocalDate, val endDate: LocalDate) : Screen
    data class MapConfirm(val startDate: LocalDate, val endDate: LocalDate, val photoUris: List<Uri>) : Screen
}

@Composable
private fun TravelLogApp(travelLogDao: TravelLogDao, activity: ComponentActivity) {
    // The current destination, which starts on the album list.
    var screen by remember { mutableStateOf<Screen>(Screen.AlbumList) }
    // Registered once for the composition. The result callback reads the screen when the result
    // arrives: if it is no longer PickPhotos, the result is dropped. An empty list, as when the
    // picker closes without a choice, goes to Recording instead of MapConfirm.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        val dates = screen as? Screen.PickPhotos ?: return@rememberLauncherForActivityResult
        screen = if (uris.isEmpty()) Screen.Recording else Screen.MapConfirm(dates.startDate, dates.endDate, uris)
    }
    // Each screen shown gets its own view models, cleared when it is left, so one album's or one
    // save's status doesn't carry over to the next.
    val owner = remember(screen) {
        // Delegating HasDefaultViewModelProviderFactory to the activity lets viewModel() without a
        // factory build view models as the activity would, while keeping them in this owner's
        // fresh store. Because remember is keyed on the Screen value, a move from PickDates to
        // PickPhotos, or between two album ids, also yields a new owner.
        object : ViewModelStoreOwner, HasDefaultViewModelProviderFactory by activity {
            override val viewModelStore = ViewModelStore()
        }
    }
    // When owner changes, the effect for the old one is disposed and its store cleared, which
    // calls onCleared on its view models and cancels their viewModelScope.
    DisposableEffect(owner) { onDispose { owner.viewModelStore.clear() } }
    // viewModel() calls inside the screens resolve against the current screen's owner rather than
    // against the activity.
    CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
        // Binding screen to current lets the data-class branches read their arguments by smart
        // cast.
        when (val current = screen) {
            Screen.AlbumList -> AlbumList(
                onOpenAlbum = { screen = Screen.AlbumDetail(it) },
                onRecord = { screen = Screen.Recording },
            )
            Screen.Recording -> TravelRecordingScreen(
                travelLogDao = travelLogDao,
                onBack = { screen = Screen.AlbumList },
                onOpenTrip = { screen = Screen.AlbumDetail(it) },
                onCreateFromPhotos = { screen = Screen.PickDates },
            )
            is Screen.AlbumDetail -> AlbumDetailScreen(
                albumId = current.albumId,
                travelLogDao = travelLogDao,
                onBack = { screen = Screen.AlbumList },
                onAlbumDeleted = { screen = Screen.AlbumList },
            )
            // The picker dismisses itself after every confirm, so only a dismissal while dates are
            // still being picked goes back.
            Screen.PickDates -> DateRangePicker(
                onDismiss = { if (screen == Screen.PickDates) screen = Screen.Recording },
                onDateRangeSelected = { start, end ->
                    screen = Screen.PickPhotos(LocalDate.parse(start), LocalDate.parse(end))
                    photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                },
            )
            is Screen.PickPhotos -> Unit
            is Screen.MapConfirm -> MapConfirmScreen(
                startDate = current.startDate,
                endDate = current.endDate,
                selectedPhotoUris = current.photoUris,
                travelLogDao = travelLogDao,
                onBack = { screen = Screen.Recording },
                onSaveAlbum = { _, _ -> screen = Screen.AlbumList },
            )
        }
    }
}

/**
 * Lists every album from AlbumListViewModel, taken from the per-screen store; a tap on a row opens
 * that album's detail, and the button opens recording.
 */
@Composable
private fun AlbumList(onOpenAlbum: (Long) -> Unit, onRecord: () -> Unit) {
    val viewModel: AlbumListViewModel = viewModel()
    // Recomposes whenever the view model publishes a new list.
    val albums by viewModel.albums.collectAsState()
    // The view model reads once, so the list is read again each time it shows.
    LaunchedEffect(Unit) { viewModel.loadAlbums() }
    Column(modifier = Modifier.fillMaxSize().padding(20.dp)) {
        Text("나의 여행", style = MaterialTheme.typography.headlineSmall)
        Button(onClick = onRecord, modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
            Text("여행 기록하기")
        }
        LazyColumn {
            // Items are identified by position only.
            items(albums) { item ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onOpenAlbum(item.album.id) }
                        .padding(vertical = 12.dp)
                ) {
                    Text(item.album.title, style = MaterialTheme.typography.titleMedium)
                    // The dates print through LocalDate's toString, in ISO year-month-day form.
                    Text("${item.album.startDate} – ${item.album.endDate}", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
