/*
 * Shows the map-confirmation step of album creation. It asks MapConfirmViewModel to extract
 * locations from the chosen photo URIs, then draws the resulting route and one marker per located
 * photo on an osmdroid map, and collects a title for saving. Three view-model flows drive the
 * screen: photoLocations, route and saveStatus. The screen only reads them, calls
 * extractPhotoLocations per URI list and calls saveAlbum on button press. While route is empty, a
 * dimmed preview stands in for the map; a Success status shows a toast and hands title and URIs to
 * onSaveAlbum, and an Error shows a toast and relabels the button.
 */
package com.galvania.travel_log.ui.createalbum.mapconfirm

import android.app.Application
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galvania.travel_log.data.local.dao.TravelLogDao
import com.galvania.travel_log.ui.createalbum.mapconfirm.viewmodel.MapConfirmViewModel
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import android.net.Uri

/**
 * startDate and endDate are shown in the header and passed to saveAlbum. travelLogDao is only used
 * to build the view-model factory, so this composable never touches the database directly.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MapConfirmScreen(
    startDate: LocalDate,
    endDate: LocalDate,
    selectedPhotoUris: List<Uri>,
    travelLogDao: TravelLogDao,
    onBack: () -> Unit,
    onSaveAlbum: (String, List<Uri>) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The application context is used for the MapView, toasts and marker drawables, so none of
    // them hold the composable's own context. The cast on the next call throws ClassCastException
    // if applicationContext is not an Application.
    val appContext = context.applicationContext

    // viewModel() only invokes this factory when no MapConfirmViewModel exists yet in the current
    // ViewModelStoreOwner. On recomposition the existing instance and its flows are reused, so
    // extracted locations survive.
    val viewModel: MapConfirmViewModel = viewModel(
        factory = MapConfirmViewModel.provideFactory(
            application = appContext as Application,
            travelLogDao = travelLogDao
        )
    )

    // collectAsState turns each flow into Compose state. Any new emission recomposes this
    // function, and through the AndroidView update block, redraws the map overlays.
    val photoLocations by viewModel.photoLocations.collectAsState()
    val route by viewModel.route.collectAsState()
    val saveStatus by viewModel.saveStatus.collectAsState()

    // Keep only photos with a known location
    val locatedPhotos = photoLocations.filter { it.latLng.latitude != 0.0 && it.latLng.longitude != 0.0 }

    // The title is held only in remember, so it is lost if the screen leaves composition. Until
    // the user types, it is empty, which keeps the save button disabled.
    var albumTitle by remember { mutableStateOf("") }

    // The formatter is remembered so the pattern is parsed once rather than on every
    // recomposition.
    val dateFormat = remember { DateTimeFormatter.ofPattern("yyyy년 M월 d일") }

    // Keyed on the URI list, so extraction runs on first composition and runs again only when a
    // list unequal to the previous one is passed in.
    LaunchedEffect(selectedPhotoUris) {
        viewModel.extractPhotoLocations(selectedPhotoUris)
    }

    // Keyed on saveStatus, so this block runs once for each distinct status value. Saving and any
    // initial status reach the else branch and do nothing.
    LaunchedEffect(saveStatus) {
        when (val status = saveStatus) {
            is MapConfirmViewModel.SaveStatus.Success -> {
                Toast.makeText(appContext, "여행이 기록되었습니다.", Toast.LENGTH_SHORT).show()
                // albumTitle is read when the effect starts, which is the title current at the
                // moment Success arrives. The text field is disabled while Saving, so it cannot
                // change in between.
                onSaveAlbum(albumTitle, selectedPhotoUris)
            }

            is MapConfirmViewModel.SaveStatus.Error -> {
                // Errors only show a toast. The status stays Error, so the button below re-enables
                // and shows a retry label.
                Toast.makeText(appContext, "저장하지 못했어요: ${status.message}", Toast.LENGTH_LONG).show()
            }

            else -> Unit
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "뒤로가기",
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    titleContentColor = MaterialTheme.colorScheme.onSurface,
                ),
            )
        },
    ) { innerPadding ->
        Column(
            modifier = modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    text = "사진이 남긴 이동의 순서",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = "${startDate.format(dateFormat)} · ${endDate.format(dateFormat)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                // These chips have empty click handlers and serve only as counters. For example, 5
                // URIs with 3 located photos produce "5장 선택" and "3장 위치 확인", and the third chip
                // appears once route has any point.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    AssistChip(
                        onClick = {},
                        label = { Text("${selectedPhotoUris.size}장 선택") },
                    )
                    AssistChip(
                        onClick = {},
                        label = { Text("${locatedPhotos.size}장 위치 확인") },
                    )
                    if (route.isNotEmpty()) {
                        AssistChip(
                            onClick = {},
                            label = { Text("동선 생성 완료") },
                        )
                    }
                }
            }

            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(350.dp),
                shape = RoundedCornerShape(28.dp),
                elevation = CardDefaults.cardElevation(defaultElevation = 3.dp),
            ) {
                Box(modifier = Modifier.fillMaxSize()) {
                    // An empty route is the branch taken before the view model has produced one,
                    // or when no points came back. In that case MapPreviewScreen gets the located
                    // photos and a no-op route callback.
                    if (route.isEmpty()) {
                        MapPreviewScreen(
                            photoLocations = locatedPhotos,
                            onRouteGenerated = { },
                            modifier = Modifier.fillMaxSize(),
                        )
                        // A white layer at 66% opacity sits over the preview so the centered
                        // message stays readable on top of it.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(Color.White.copy(alpha = 0.66f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = "사진의 위치를 정리해 지도를 만들고 있어요.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    } else {
                        // The factory runs once, when the view is first created; the update block
                        // then runs after it and on every later recomposition. Because update
                        // clears all overlays before adding the polyline and markers, the map
                        // always matches the current route and locatedPhotos without stacking
                        // duplicates.
                        AndroidView(
                            factory = { _ ->
                                MapView(appContext).apply {
                                    setTileSource(TileSourceFactory.MAPNIK)
                                    setMultiTouchControls(true)
                                    setBuiltInZoomControls(true)
                                    controller.setZoom(14.0)
                                    // route.first() cannot throw here because this branch only
                                    // composes when route is non-empty. Zoom 14 stays only when
                                    // there is a single point; two or more points are refit below.
                                    controller.setCenter(GeoPoint(route.first()))

                                    // parseColor turns the hex string into an ARGB int for the
                                    // line paint. The stroke width of 11 is in pixels.
                                    val polyline = Polyline().apply {
                                        setPoints(route)
                                        outlinePaint.color = android.graphics.Color.parseColor("#5B54D6")
                                        outlinePaint.strokeWidth = 11f
                                        outlinePaint.isAntiAlias = true
                                    }
                                    overlays.add(polyline)

                                    // Markers come from locatedPhotos, not from route, so the
                                    // marker count can differ from the number of route points.
                                    // Numbering is 1-based in list order.
                                    locatedPhotos.forEachIndexed { index, photo ->
                                        val marker = Marker(this).apply {
                                            position = GeoPoint(photo.latLng)
                                            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                                            // The title uses the landmark when present, otherwise
                                            // the dateTime. For example, index 2 with landmark
                                            // "Harbor" gives "3. Harbor".
                                            title = photo.landmark?.let { "${index + 1}. $it" }
                                                ?: "${index + 1}. ${photo.dateTime}"
                                            snippet = if (index == 0) {
                                                "시작 지점"
                                            } else {
                                                photo.locationText ?: photo.dateTime
                                            }
                                            // With 3 photos, index 0 gets the presence_online
                                            // icon, index 2 gets ic_menu_mylocation, and index 1
                                            // keeps the default marker icon. With one photo, index
                                            // 0 is also lastIndex, and the first branch wins.
                                            when (index) {
                                                0 -> icon = ContextCompat.getDrawable(
                                                    appContext,
                                                    android.R.drawable.presence_online,
                                                )

                                                locatedPhotos.lastIndex -> icon = ContextCompat.getDrawable(
                                                    appContext,
                                                    android.R.drawable.ic_menu_mylocation,
                                                )

                                                else -> Unit
                                            }
                                        }
                                        overlays.add(marker)
                                    }

                                    if (route.size > 1) {
                                        // BoundingBox takes north, east, south, west, so the
                                        // maxima come first. Points with latitudes 37.50 and 37.54
                                        // give a latitude span of 0.04.
                                        val routeBounds = BoundingBox(
                                            route.maxOf { it.latitude },
                                            route.maxOf { it.longitude },
                                            route.minOf { it.latitude },
                                            route.minOf { it.longitude },
                                        )
                                        // Multiplying by 1.25 adds a margin so end markers are not
                                        // on the edge. A 0.04-degree span is requested as 0.05.
                                        controller.zoomToSpan(
                                            routeBounds.latitudeSpan * 1.25,
                                            routeBounds.longitudeSpan * 1.25,
                                        )
                                        // Centering on the box center after zoomToSpan keeps the
                                        // whole route in view. centerWithDateLine is used rather
                                        // than a plain center so that a box crossing the ±180°
                                        // line is handled.
                                        controller.setCenter(routeBounds.centerWithDateLine)
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxSize(),
                            update = { mapView ->
                                mapView.overlays.clear()
                                val polyline = Polyline().apply {
                                    // The styling repeats the factory's, so the line looks the
                                    // same after each redraw.
                                    setPoints(route)
                                    outlinePaint.color = android.graphics.Color.parseColor("#5B54D6")
                                    outlinePaint.strokeWidth = 11f
                                    outlinePaint.isAntiAlias = true
                                }
                                mapView.overlays.add(polyline)
                                locatedPhotos.forEachIndexed { index, photo ->
                                    val marker = Marker(mapView).apply {
                                        position = GeoPoint(photo.latLng)
                                        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                                        title = photo.landmark?.let { "${index + 1}. $it" }
                                            ?: "${index + 1}. ${photo.dateTime}"
                                        snippet = if (index == 0) "시작 지점" else photo.locationText ?: photo.dateTime
                                        // This when has no else branch, so middle markers keep
                                        // osmdroid's default icon, just as in the factory.
                                        when (index) {
                                            0 -> icon = ContextCompat.getDrawable(appContext, android.R.drawable.presence_online)
                                            locatedPhotos.lastIndex -> icon = ContextCompat.getDrawable(appContext, android.R.drawable.ic_menu_mylocation)
                                        }
                                    }
                                    mapView.overlays.add(marker)
                                }
                                if (route.size > 1) {
                                    val routeBounds = BoundingBox(
                                        route.maxOf { it.latitude },
                                        route.maxOf { it.longitude },
                                        route.minOf { it.latitude },
                                        route.minOf { it.longitude },
                                    )
                                    mapView.controller.zoomToSpan(
                                        routeBounds.latitudeSpan * 1.25,
                                        routeBounds.longitudeSpan * 1.25,
                                    )
                                    mapView.controller.setCenter(routeBounds.centerWithDateLine)
                                } else if (route.size == 1) {
                                    // A single-point route has no span to fit, so the map centers
                                    // on that point at the fixed zoom of 14 instead.
                                    mapView.controller.setCenter(GeoPoint(route.first()))
                                    mapView.controller.setZoom(14.0)
                                }
                                mapView.invalidate()
                            },
                        )
                    }
                }
            }

            // The S/F legend is shown only when there are at least two located photos, that is,
            // when a distinct first and last photo exist.
            if (locatedPhotos.size > 1) {
                Text(
                    text = "여행의 순서",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(text = "S", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                    Text(text = "첫 사진", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(text = "→", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(text = "F", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
                    Text(text = "마지막 사진", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }

            // Editing is blocked while Saving so the title cannot change between the save request
            // and the Success effect that reads it.
            OutlinedTextField(
                value = albumTitle,
                onValueChange = { albumTitle = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = saveStatus !is MapConfirmViewModel.SaveStatus.Saving,
                label = { Text("여행의 제목") },
                placeholder = { Text("제목을 적어주세요") },
                singleLine = true,
            )

            // The save button needs a non-blank title, at least one selected URI, and no save in
            // progress. A title of only spaces keeps it disabled, but a valid title is passed to
            // saveAlbum untrimmed.
            Button(
                onClick = {
                    viewModel.saveAlbum(albumTitle, startDate, endDate)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                enabled = albumTitle.isNotBlank() && selectedPhotoUris.isNotEmpty() && saveStatus !is MapConfirmViewModel.SaveStatus.Saving,
                shape = RoundedCornerShape(16.dp),
            ) {
                // The button label mirrors saveStatus: a spinner while Saving, a check icon after
                // Success, a retry hint after Error, and the default prompt otherwise.
                when (val status = saveStatus) {
                    is MapConfirmViewModel.SaveStatus.Saving -> {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                            color = Color.White,
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("저장하는 중")
                    }

                    is MapConfirmViewModel.SaveStatus.Success -> {
                        Icon(
                            imageVector = Icons.Default.CheckCircle,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("저장이 완료됐어요")
                    }

                    is MapConfirmViewModel.SaveStatus.Error -> {
                        // Only the first 18 characters of the error message are shown, to keep the
                        // label short. A 23-character message loses its last 5 characters here,
                        // while the toast shows it in full.
                        Text("다시 시도 (${status.message.take(18)})")
                    }

                    else -> {
                        // This label covers any status not matched above, including the one before
                        // any save has been attempted.
                        Text("지도로 확인하고 여행 저장")
                    }
                }
            }
        }
    }
}
