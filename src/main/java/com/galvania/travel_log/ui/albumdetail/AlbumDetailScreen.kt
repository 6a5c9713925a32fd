/*
 * Shows one travel album. It loads the album, its photos, the recorded route and the journey from
 * a view model keyed by the album id, then renders a timeline that steps through photos with
 * coordinates or, when none have them, through route points. The selected index, the play flag and
 * the map view are remembered state owned by the screen. They are passed down to the list items,
 * which report slider moves and map creation back through callbacks. Delete and PDF results arrive
 * as status flows that effects turn into toasts, navigation away, or opening the PDF through a
 * content URI.
 */
package com.galvania.travel_log.ui.albumdetail

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState
import coil.compose.AsyncImage
import com.galvania.travel_log.data.local.dao.TravelLogDao
import com.galvania.travel_log.data.local.model.AlbumWithPhotos
import com.galvania.travel_log.data.local.model.Photo
import com.galvania.travel_log.recording.JourneyPoint
import com.galvania.travel_log.ui.albumdetail.viewmodel.AlbumDetailViewModel
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.delay
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlbumDetailScreen(
    albumId: Long,
    travelLogDao: TravelLogDao,
    onBack: () -> Unit,
    onAlbumDeleted: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // viewModel() returns the same instance for this owner across recompositions, so the factory
    // built from the DAO is only used when the instance is first created.
    val viewModel: AlbumDetailViewModel = viewModel(
        factory = AlbumDetailViewModel.provideFactory(travelLogDao)
    )

    val albumWithPhotos by viewModel.albumWithPhotos.collectAsState()
    val deleteStatus by viewModel.deleteStatus.collectAsState()
    val pdfStatus by viewModel.pdfGenerationStatus.collectAsState()
    val route by viewModel.route.collectAsState()
    val journey by viewModel.journey.collectAsState()

    var showDeleteDialog by remember { mutableStateOf(false) }
    // Held here so the top-bar actions and the map inside the list share one instance. It stays
    // null until the list reports it through onMapViewChange.
    var mapView by remember { mutableStateOf<MapView?>(null) }
    // Never reset when the data changes. It is clamped into safeIndex before use, so a stale value
    // larger than the new timeline is harmless.
    var selectedIndex by remember { mutableIntStateOf(0) }
    var isPlaying by remember { mutableStateOf(false) }

    // Remembered so the formatters are not rebuilt on every recomposition.
    val dateFormat = remember { DateTimeFormatter.ofPattern("yyyy. M. d.") }
    val timeFormat = remember { DateTimeFormatter.ofPattern("M월 d일 EEEE · HH:mm") }

    // Keyed on albumId, so details reload only when the id changes, not on recomposition.
    LaunchedEffect(albumId) {
        viewModel.loadAlbumDetails(albumId)
    }

    // Auto-advance the timeline while playing: photo moments step slowly, route points in larger strides.
    LaunchedEffect(isPlaying, albumWithPhotos, route) {
        // Uses the same both-coordinates-non-zero filter as momentPhotos, so the playback length
        // matches the timeline that is drawn.
        val photoCount = albumWithPhotos
            ?.photos
            ?.count { it.latitude != 0.0 && it.longitude != 0.0 }
            ?: 0
        val count = if (photoCount > 0) photoCount else route.size
        val stepMillis = if (photoCount > 0) 1500L else 90L
        // Photos advance one per 1.5 s. A route advances in strides that cap a full play at about
        // 120 steps, e.g. 600 points gives a stride of 5 every 90 ms, while 100 points gives a
        // stride of 1.
        val stride = if (photoCount > 0) 1 else maxOf(count / 120, 1)
        // The effect is keyed on isPlaying, so pausing cancels this loop. A timeline of zero or
        // one item never enters it.
        while (isPlaying && count > 1) {
            delay(stepMillis)
            // Reaching the last index clears isPlaying, which restarts the effect and ends
            // playback.
            if (selectedIndex >= count - 1) {
                isPlaying = false
            } else {
                // The clamp makes the final stride land exactly on the end, e.g. count 600, stride
                // 5, index 597 becomes 599.
                selectedIndex = (selectedIndex + stride).coerceAtMost(count - 1)
            }
        }
    }

    // Runs once per new status value. Success toasts and then hands control to onAlbumDeleted to
    // leave the screen.
    LaunchedEffect(deleteStatus) {
        when (val status = deleteStatus) {
            is AlbumDetailViewModel.DeleteStatus.Success -> {
                Toast.makeText(context, "여행 기록을 삭제했어요.", Toast.LENGTH_SHORT).show()
                onAlbumDeleted()
            }
            is AlbumDetailViewModel.DeleteStatus.Error -> {
                Toast.makeText(context, status.message, Toast.LENGTH_LONG).show()
            }
            else -> Unit
        }
    }

    LaunchedEffect(pdfStatus) {
        when (val status = pdfStatus) {
            is AlbumDetailViewModel.PdfGenerationStatus.Success -> {
                // The authority is the package name plus ".fileprovider". getUriForFile throws
                // IllegalArgumentException if the file is outside the paths that provider shares.
                val uri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    status.file
                )
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/pdf")
                    // Without this grant the chosen viewer could not read the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                context.startActivity(Intent.createChooser(intent, "여행 PDF 열기"))
            }
            is AlbumDetailViewModel.PdfGenerationStatus.Error -> {
                Toast.makeText(context, status.message, Toast.LENGTH_LONG).show()
            }
            else -> Unit
        }
    }

    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmAlbumDelete(viewModel, albumId, showDeleteDialog)
                    showDeleteDialog = false
                }) {
                    deleteConfirmLabel()
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) { cancelLabel() }
            },
            title = { deleteDialogTitle() },
            text = { deleteDialogText() }
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { albumTitle(albumWithPhotos) },
                navigationIcon = { backNavigation(onBack) },
                actions = {
                    albumActions(
                        showDeleteDialog = { showDeleteDialog = true },
                        albumWithPhotos = albumWithPhotos,
                        pdfStatus = pdfStatus,
                        viewModel = viewModel,
                        context = context,
                        mapView = mapView
                    )
                }
            )
        }
    ) { paddingValues ->
        val album = albumWithPhotos
        // A null album means the details have not loaded yet, so only a spinner is shown.
        if (album == null) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        } else {
            // Sorted once with PhotoByDateComparator. Both the full list and the moment list keep
            // that order.
            val allPhotos = album.photos.sortedWith(PhotoByDateComparator())
            // A photo counts as a moment only when both latitude and longitude are non-zero. A
            // zero in either coordinate drops it from the timeline and the map points.
            val momentPhotos = allPhotos.filter { it.latitude != 0.0 && it.longitude != 0.0 }
            val photoPoints = momentPhotos.map { GeoPoint(it.latitude, it.longitude) }
            // The route is used only when no photo has coordinates. If both are empty,
            // timelineCount is 0.
            val useRouteFallback = momentPhotos.isEmpty() && route.isNotEmpty()
            val timelineCount = if (useRouteFallback) route.size else momentPhotos.size
            // Keeps the index valid for any count, e.g. count 0 gives the range 0..0, and count 5
            // with a stale 9 gives 4.
            val safeIndex = selectedIndex.coerceIn(0, (timelineCount - 1).coerceAtLeast(0))
            // Fraction along the timeline, e.g. index 2 of 5 items gives 2/4 = 0.5. Fewer than two
            // items is treated as complete.
            val progress = if (timelineCount < 2) 1f else safeIndex.toFloat() / (timelineCount - 1)
            // In route mode only the route's first and last points are endpoints. Otherwise every
            // photo point is.
            val endpointPoints =
                if (useRouteFallback && route.isNotEmpty()) listOf(route.first(), route.last()) else photoPoints
            // Inclusive day count, e.g. identical start and end dates give 1 day.
            val dayCount = ChronoUnit.DAYS.between(album.album.startDate, album.album.endDate) + 1L

            LazyColumn(
                modifier = modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                contentPadding = PaddingValues(bottom = 32.dp)
            ) {
                // A manual index change also stops playback, so the auto-advance effect cannot
                // override the user's pick.
                albumDetailItems(
                    momentPhotos = momentPhotos,
                    useRouteFallback = useRouteFallback,
                    timelineCount = timelineCount,
                    albumWithPhotos = album,
                    dateFormat = dateFormat,
                    dayCount = dayCount,
                    allPhotos = allPhotos,
                    photoPoints = photoPoints,
                    mapView = mapView,
                    onMapViewChange = { mapView = it },
                    route = route,
                    endpointPoints = endpointPoints,
                    context = context,
                    progress = progress,
                    safeIndex = safeIndex,
                    isPlaying = isPlaying,
                    onPlayToggle = { isPlaying = !isPlaying },
                    onIndexChange = {
                        isPlaying = false
                        selectedIndex = it
                    },
                    timeFormat = timeFormat,
                    journey = journey
                )
            }
        }
    }
}

/**
 * Shows a bold value over a small muted label on a rounded secondary-container background.
 */
@Composable
private fun StatPill(value: String, label: String, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.secondaryContainer
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(value, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(
                text = label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Picks the label in priority order. A journey timestamp always wins and is shown in the device
 * zone. Next comes the photo date when not in route mode. Otherwise it falls back to a route
 * percentage.
 */
internal fun currentMomentLabel(
    useRouteFallback: Boolean,
    progress: Float,
    photoDateTime: OffsetDateTime?,
    journeyTimestamp: Long?,
    dateFormat: DateTimeFormatter
): String = when {
    journeyTimestamp != null -> Instant.ofEpochMilli(journeyTimestamp)
        .atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("M월 d일 EEEE · HH:mm"))
    // The else branch truncates the percentage, e.g. progress 0.999 shows 99, not 100.
    !useRouteFallback && photoDateTime != null -> photoDateTime.format(dateFormat)
    else -> "여행 경로 ${(progress * 100).toInt()}%"
}

@Composable
private fun JourneyPlayer(
    index: Int,
    lastIndex: Int,
    isPlaying: Boolean,
    onPlayToggle: () -> Unit,
    onIndexChange: (Int) -> Unit
) {
    // Shows a play/pause button, a slider over the timeline indices, and a 1-based position
    // counter.
    Surface(color = MaterialTheme.colorScheme.surface, shadowElevation = 8.dp) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            FilledIconButton(
                onClick = onPlayToggle,
                modifier = Modifier.size(52.dp)
            ) {
                JourneyPlayerContent(isPlaying = isPlaying)()
            }
            // onValueChange truncates the float to an index, so the slider always reports a whole
            // position in 0..lastIndex.
            Slider(
                value = index.toFloat(),
                onValueChange = JourneyIndexChange(onIndexChange),
                modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
                valueRange = 0f..lastIndex.toFloat(),
                steps = (lastIndex - 1).coerceAtLeast(0)
            )
            // Shows a 1-based position, e.g. index 2 with lastIndex 4 shows 3/5.
            Text(
                text = "${index + 1}/${lastIndex + 1}",
                style = MaterialTheme.typography.labelLarge
            )
        }
    }
}

/**
 * Shows the photo cropped to full width and 300 dp high, with the caption overlaid in a pill at
 * the bottom-left corner.
 */
@Composable
private fun MomentCard(photo: Photo, index: Int) {
    Card(
        modifier = Modifier
            .padding(horizontal = 20.dp)
            .fillMaxWidth(),
        shape = RoundedCornerShape(28.dp)
    ) {
        Box {
            AsyncImage(
                model = photo.uri,
                contentDescription = "현재 여행 사진",
                modifier = Modifier
                    .fillMaxWidth()
                    .height(300.dp),
                contentScale = ContentScale.Crop
            )
            // The dark 0.68-alpha backing keeps the white caption readable over any photo.
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(14.dp),
                shape = CircleShape,
                color = Color.Black.copy(alpha = 0.68f),
                contentColor = Color.White
            ) {
                MomentCardLabel(index, photo)()
            }
        }
    }
}

/**
 * Deletes the album once its dialog has asked; the delete status then takes the screen away.
 */
private fun confirmAlbumDelete(viewModel: AlbumDetailViewModel, albumId: Long, showDeleteDialog: Boolean) {
    if (showDeleteDialog) viewModel.deleteAlbum(albumId)
}

@Composable
private fun deleteConfirmLabel() = Text("삭제")

@Composable
private fun cancelLabel() = Text("취소")

@Composable
private fun deleteDialogTitle() = Text("여행 기록 삭제")

@Composable
private fun deleteDialogText() = Text("이 여행과 사진 기록을 모두 삭제할까요? 삭제한 기록은 되돌릴 수 없어요.")

@Composable
private fun albumTitle(albumWithPhotos: AlbumWithPhotos?) =
    Text(albumWithPhotos?.album?.title.orEmpty(), maxLines = 1, overflow = TextOverflow.Ellipsis)

@Composable
private fun backNavigation(onBack: () -> Unit) = IconButton(onClick = onBack) {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "뒤로가기")
}

/**
 * The PDF export (a spinner while one is being written) and the delete action, which opens the
 * dialog. Both wait for the album to load.
 */
@Composable
private fun albumActions(
    showDeleteDialog: () -> Unit,
    albumWithPhotos: AlbumWithPhotos?,
    pdfStatus: AlbumDetailViewModel.PdfGenerationStatus,
    viewModel: AlbumDetailViewModel,
    context: Context,
    mapView: MapView?
) {
    if (pdfStatus is AlbumDetailViewModel.PdfGenerationStatus.Generating) {
        CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
    } else {
        IconButton(
            onClick = { albumWithPhotos?.let { viewModel.generatePdf(context, it, mapView) } },
            enabled = albumWithPhotos != null
        ) {
            Icon(Icons.Default.Share, contentDescription = "PDF로 내보내기")
        }
    }
    IconButton(onClick = showDeleteDialog, enabled = albumWithPhotos != null) {
        Icon(Icons.Default.Delete, contentDescription = "여행 기록 삭제")
    }
}

/**
 * Adds the album's items (AlbumDetailLazyContent). The screen's values reach them as state
 * holders whose writes go back through the screen's callbacks.
 */
private fun LazyListScope.albumDetailItems(
    momentPhotos: List<Photo>,
    useRouteFallback: Boolean,
    timelineCount: Int,
    albumWithPhotos: AlbumWithPhotos,
    dateFormat: DateTimeFormatter,
    dayCount: Long,
    allPhotos: List<Photo>,
    photoPoints: List<GeoPoint>,
    mapView: MapView?,
    onMapViewChange: (MapView?) -> Unit,
    route: List<GeoPoint>,
    endpointPoints: List<GeoPoint>,
    context: Context,
    progress: Float,
    safeIndex: Int,
    isPlaying: Boolean,
    onPlayToggle: () -> Unit,
    onIndexChange: (Int) -> Unit,
    timeFormat: DateTimeFormatter,
    journey: List<JourneyPoint>
) = AlbumDetailLazyContent(
    moments = momentPhotos,
    routeOnly = useRouteFallback,
    timelineSize = timelineCount,
    content = albumWithPhotos,
    dateFormat = dateFormat,
    days = dayCount,
    allPhotos = allPhotos,
    points = photoPoints,
    mapView = StateRelay(mapView, onMapViewChange),
    route = StateRelay(route) {},
    mapLandmarks = endpointPoints,
    context = context,
    progress = progress,
    safeIndex = safeIndex,
    selectedIndex = IndexRelay(safeIndex, onIndexChange),
    isPlaying = StateRelay(isPlaying) { if (it != isPlaying) onPlayToggle() },
    timeFormat = timeFormat,
    journey = StateRelay(journey) {}
)(this)

/**
 * A state holder over a value the screen owns: it reads the value handed down, and a write goes
 * to onChange, after which the screen hands down the new value.
 */
private class StateRelay<T>(private val current: T, private val onChange: (T) -> Unit) : MutableState<T> {
    override var value: T
        get() = current
        set(value) = onChange(value)

    override fun component1(): T = current

    override fun component2(): (T) -> Unit = onChange
}

private class IndexRelay(private val current: Int, private val onChange: (Int) -> Unit) : MutableIntState {
    override var intValue: Int
        get() = current
        set(value) = onChange(value)

    override fun component1(): Int = current

    override fun component2(): (Int) -> Unit = onChange
}

/**
 * The album's title and dates over its day, photo and moment counts.
 */
@Composable
internal fun AlbumDetailHeaderItem(
    content: AlbumWithPhotos,
    dateFormat: DateTimeFormatter,
    days: Long,
    allPhotos: List<Photo>,
    moments: List<Photo>
) {
    Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(content.album.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(
            "${content.album.startDate.format(dateFormat)} – ${content.album.endDate.format(dateFormat)}",
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            StatPill("${days}일", "여행 기간", Modifier.weight(1f))
            StatPill("${allPhotos.size}장", "사진", Modifier.weight(1f))
            StatPill("${moments.size}곳", "순간", Modifier.weight(1f))
        }
    }
}

/**
 * The player over the timeline; moving the slider picks an index, which also stops playback.
 */
@Composable
internal fun AlbumDetailTimelineItem(
    safeIndex: Int,
    timelineSize: Int,
    isPlaying: MutableState<Boolean>,
    selectedIndex: MutableIntState
) = JourneyPlayer(
    index = safeIndex,
    lastIndex = timelineSize - 1,
    isPlaying = isPlaying.value,
    onPlayToggle = { isPlaying.value = !isPlaying.value },
    onIndexChange = { selectedIndex.intValue = it }
)

@Composable
internal fun AlbumDetailMomentsItem(moments: List<Photo>, safeIndex: Int) = MomentCard(moments[safeIndex], safeIndex)
