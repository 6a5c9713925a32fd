/*
 * Renders one album detail list item: an osmdroid map with a row beneath it showing the current
 * moment's time and, if one exists, a chip with the travel mode of the journey point at the
 * current playback progress. The map is built once by the factory from albumMapViewBlock, which
 * also stores it in mapView, and is redrawn by albumMapUpdateBlock with the current progress and
 * selection. The caller owns the shared state: route, journey, selectedIndex and isPlaying. A tap
 * on a photo marker writes back into selectedIndex and isPlaying.
 */
package com.galvania.travel_log.ui.albumdetail

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.galvania.travel_log.data.local.model.Photo
import com.galvania.travel_log.recording.JourneyPoint
import com.galvania.travel_log.ui.map.fitTravelTrail
import com.galvania.travel_log.ui.map.renderTravelTrail
import java.time.format.DateTimeFormatter
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

@Composable
fun LazyItemScope.AlbumDetailRouteItem(
    routeOnly: Boolean,
    points: List<GeoPoint>,
    mapView: MutableState<MapView?>,
    route: State<List<GeoPoint>>,
    mapLandmarks: List<GeoPoint>,
    context: Context,
    progress: Float,
    safeIndex: Int,
    selectedIndex: MutableIntState,
    isPlaying: MutableState<Boolean>,
    moments: List<Photo>,
    timeFormat: DateTimeFormatter,
    journey: State<List<JourneyPoint>>
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The factory runs only when the view is created. The update block runs after that and
        // again on recomposition. The modifier keeps the map at most 420dp tall and at least
        // 280dp. At a width of 360dp the 1.08 ratio gives about 333dp, which is inside that range.
        AndroidView(
            factory = albumMapViewBlock(routeOnly, points, mapView, route),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 280.dp, max = 420.dp)
                .aspectRatio(1.08f),
            update = albumMapUpdateBlock(
                mapLandmarks, context, progress, safeIndex,
                routeOnly, route, selectedIndex, isPlaying
            )
        )
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("지금 이 순간", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                // The journey index scales lastIndex by progress and truncates it. With 11 points,
                // progress 0.5 gives index 5 and 0.99 gives 9, so the last point is reached only
                // at 1.0. An empty journey gives index 0 and therefore null. Each candidate is
                // null when its index falls outside its list.
                Text(
                    currentMomentLabel(
                        useRouteFallback = routeOnly,
                        progress = progress,
                        photoDateTime = moments.getOrNull(safeIndex)?.date,
                        journeyTimestamp = journey.value.getOrNull((journey.value.lastIndex * progress).toInt().coerceAtLeast(0))?.timestampMillis,
                        dateFormat = timeFormat
                    ),
                    fontWeight = FontWeight.Bold
                )
            }
            // Journey point at the current playback progress
            journey.value.getOrNull((journey.value.lastIndex * progress).toInt().coerceAtLeast(0))?.let {
                // The chip appears only while a journey point exists at this progress, and it has
                // no click action.
                AssistChip(
                    onClick = {},
                    label = { albumChipLabel(it) }
                )
            }
        }
    }
}

/**
 * Creates the album's map, fitted to the photos or, in route mode, to the route, and hands it to
 * the screen (its PDF export draws it).
 */
internal fun albumMapViewBlock(
    routeOnly: Boolean,
    points: List<GeoPoint>,
    mapView: MutableState<MapView?>,
    route: State<List<GeoPoint>>
): (Context) -> MapView = { context ->
    MapView(context).apply {
        // This uses the standard OpenStreetMap Mapnik tiles.
        setTileSource(TileSourceFactory.MAPNIK)
        setMultiTouchControls(true)
        // The fit happens only here, at creation. Later changes to route or points do not refit
        // the view, because the update block does not call fitTravelTrail.
        fitTravelTrail(if (routeOnly) route.value else points)
    }.also { mapView.value = it }
}

/**
 * Redraws the trail up to the playback progress with the current moment marked: the photo at
 * safeIndex, or in route mode the route point at safeIndex. A tap on a photo's marker selects it
 * and stops playback.
 */
internal fun albumMapUpdateBlock(
    mapLandmarks: List<GeoPoint>,
    context: Context,
    progress: Float,
    safeIndex: Int,
    routeOnly: Boolean,
    route: State<List<GeoPoint>>,
    selectedIndex: MutableIntState,
    isPlaying: MutableState<Boolean>
): (MapView) -> Unit = { map ->
    map.renderTravelTrail(
        photoPoints = mapLandmarks,
        routedPoints = route.value,
        context = context,
        progress = progress,
        selectedPhotoIndex = if (routeOnly) null else safeIndex,
        selectedTrailPoint = if (routeOnly) route.value.getOrNull(safeIndex) else null,
        onPhotoSelected = if (routeOnly) null else { index ->
            isPlaying.value = false
            // In photo mode both caller-owned states are written here, which schedules
            // recomposition of anything that reads them. In route mode no callback is passed, so
            // marker taps change nothing.
            selectedIndex.intValue = index
        }
    )
}

/**
 * The chip label shows the point's mode label as plain text.
 */
@Composable
internal fun albumChipLabel(point: JourneyPoint) = Text(point.mode.label)
