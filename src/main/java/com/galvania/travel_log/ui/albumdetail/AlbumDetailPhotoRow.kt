/*
 * Builds the items of a lazy row of an album's photos. The class is itself a function over
 * LazyListScope, so an instance can be passed directly as a row's content. Each item is a cropped
 * square thumbnail loaded from the photo's URI, with its time formatted by timeFormat below it.
 * The selection index and playback flag are state owned by the caller and shared with the rest of
 * the detail screen, and a click writes both.
 */
package com.galvania.travel_log.ui.albumdetail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.galvania.travel_log.data.local.model.Photo
import java.time.format.DateTimeFormatter

/**
 * The items of the all-photos row: each photo with its time. A tap on a photo that is a moment
 * selects that moment and stops playback.
 */
internal class AlbumDetailPhotoRow(
    private val allPhotos: List<Photo>,
    private val moments: List<Photo>,
    private val timeFormat: DateTimeFormatter,
    private val selectedIndex: MutableIntState,
    private val isPlaying: MutableState<Boolean>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        lazyRow.items(allPhotos) { photo ->
            val momentIndex = moments.indexOf(photo)
            // The click is disabled at -1, so a photo that is not a moment can never write -1 into
            // selectedIndex.
            Column(
                modifier = Modifier
                    .width(132.dp)
                    .clickable(enabled = momentIndex >= 0) {
                        isPlaying.value = false
                        selectedIndex.intValue = momentIndex
                    },
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                AsyncImage(
                    model = photo.uri,
                    contentDescription = "여행 사진",
                    modifier = Modifier
                        .size(132.dp)
                        .clip(RoundedCornerShape(18.dp)),
                    contentScale = ContentScale.Crop
                )
                Text(photo.date.format(timeFormat), style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
