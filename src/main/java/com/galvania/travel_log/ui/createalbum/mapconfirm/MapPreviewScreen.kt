package com.galvania.travel_log.ui.createalbum.mapconfirm

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.galvania.travel_log.ui.createalbum.mapconfirm.viewmodel.PhotoLocation
import com.galvania.travel_log.ui.map.fitTravelTrail
import com.galvania.travel_log.ui.map.renderTravelTrail
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

/**
 * The located photos on a map, joined in their order by straight segments until a routed path
 * exists; the path drawn is reported through onRouteGenerated.
 */
@Composable
fun MapPreviewScreen(
    photoLocations: List<PhotoLocation>,
    onRouteGenerated: (List<GeoPoint>) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    AndroidView(
        factory = { MapView(it).apply { setTileSource(TileSourceFactory.MAPNIK) } },
        modifier = modifier,
        update = { mapView ->
            val points = photoLocations.map { it.latLng }
            mapView.renderTravelTrail(points, emptyList(), context)
            mapView.fitTravelTrail(points)
            onRouteGenerated(points)
        },
    )
}
