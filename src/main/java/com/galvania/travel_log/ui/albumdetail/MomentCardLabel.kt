/*
 * Renders the bold caption of one moment card, combining its one-based position with the photo's
 * hour and minute.
 */
package com.galvania.travel_log.ui.albumdetail

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galvania.travel_log.data.local.model.Photo
import java.time.format.DateTimeFormatter

internal class MomentCardLabel(
    private val index: Int,
    private val photo: Photo
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // index is zero-based, so index 0 reads as 1번째. HH:mm is a 24-hour clock, e.g. 14:05. The
        // formatter is rebuilt on every composition.
        Text(
            "${index + 1}번째 순간 · ${photo.date.format(DateTimeFormatter.ofPattern("HH:mm"))}",
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            fontWeight = FontWeight.Bold
        )
    }
}
