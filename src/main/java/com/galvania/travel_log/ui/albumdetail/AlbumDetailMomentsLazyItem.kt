/*
 * Draws the all-moments section as one lazy list item: a title followed by a horizontally
 * scrolling row of photos. The row's contents come from AlbumDetailPhotoRow. It receives every
 * photo, the moments list, the time format and the shared selectedIndex and isPlaying state
 * unchanged. This class only lays out the section.
 */
package com.galvania.travel_log.ui.albumdetail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galvania.travel_log.data.local.model.Photo
import java.time.format.DateTimeFormatter

internal class AlbumDetailMomentsLazyItem(
    private val allPhotos: List<Photo>,
    private val moments: List<Photo>,
    private val timeFormat: DateTimeFormatter,
    private val selectedIndex: MutableIntState,
    private val isPlaying: MutableState<Boolean>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope) {
        Text(
            "여행의 모든 순간",
            modifier = Modifier.padding(start = 20.dp, top = 28.dp, bottom = 12.dp),
            style = MaterialTheme.typography.titleLarge
        )
        // The 20 dp horizontal padding matches the title's start padding, so the first photo lines
        // up with the heading text.
        LazyRow(
            contentPadding = PaddingValues(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            content = AlbumDetailPhotoRow(allPhotos, moments, timeFormat, selectedIndex, isPlaying)
        )
    }
}
