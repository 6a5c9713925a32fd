/*
 * Fills an album detail lazy column in a fixed order. It adds a header, then a route map, a
 * playback timeline and a moments section, each only when its condition holds, and finally the
 * full photo row. All inputs arrive already computed through the constructor. The selectedIndex
 * and isPlaying state holders go to several items, so a change made in one item is seen by the
 * others on recomposition.
 */
package com.galvania.travel_log.ui.albumdetail

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.galvania.travel_log.data.local.model.AlbumWithPhotos
import com.galvania.travel_log.data.local.model.Photo
import com.galvania.travel_log.recording.JourneyPoint
import java.time.format.DateTimeFormatter
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

internal class AlbumDetailLazyContent(
    private val moments: List<Photo>,
    private val routeOnly: Boolean,
    private val timelineSize: Int,
    private val content: AlbumWithPhotos,
    private val dateFormat: DateTimeFormatter,
    private val days: Long,
    private val allPhotos: List<Photo>,
    private val points: List<GeoPoint>,
    private val mapView: MutableState<MapView?>,
    private val route: State<List<GeoPoint>>,
    private val mapLandmarks: List<GeoPoint>,
    private val context: Context,
    private val progress: Float,
    private val safeIndex: Int,
    private val selectedIndex: MutableIntState,
    private val isPlaying: MutableState<Boolean>,
    private val timeFormat: DateTimeFormatter,
    private val journey: State<List<JourneyPoint>>
) : (LazyListScope) -> Unit {
    /**
     * Items appear on screen in the order they are added here. The type (LazyListScope) -> Unit
     * also fits where a LazyListScope.() -> Unit content block is expected.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item {
            AlbumDetailHeaderItem(
                content = content,
                dateFormat = dateFormat,
                days = days,
                allPhotos = allPhotos,
                moments = moments
            )
        }

        // The route item is added when there is at least one moment, or when routeOnly is set even
        // with no moments. If moments is empty and routeOnly is false, no map is added.
        if (moments.isNotEmpty() || routeOnly) {
            lazyColumn.item {
                AlbumDetailRouteItem(
                    routeOnly = routeOnly,
                    points = points,
                    mapView = mapView,
                    route = route,
                    mapLandmarks = mapLandmarks,
                    context = context,
                    progress = progress,
                    safeIndex = safeIndex,
                    selectedIndex = selectedIndex,
                    isPlaying = isPlaying,
                    moments = moments,
                    timeFormat = timeFormat,
                    journey = journey
                )
            }
        }

        // A timeline needs at least two entries to move between, so a size of 0 or 1 skips it.
        if (timelineSize > 1) {
            lazyColumn.item { AlbumDetailTimelineItem(safeIndex, timelineSize, isPlaying, selectedIndex) }
        }

        // This item receives safeIndex as a plain Int, so it reads the index computed for this
        // pass rather than observing selectedIndex itself.
        if (moments.isNotEmpty()) {
            lazyColumn.item { AlbumDetailMomentsItem(moments, safeIndex) }
        }

        // This item is always added, even with no photos. Inside item the receiver is the
        // LazyItemScope, so a new AlbumDetailMomentsLazyItem is built and invoked with it right
        // away during composition.
        lazyColumn.item { AlbumDetailMomentsLazyItem(allPhotos, moments, timeFormat, selectedIndex, isPlaying)(this) }
    }
}
