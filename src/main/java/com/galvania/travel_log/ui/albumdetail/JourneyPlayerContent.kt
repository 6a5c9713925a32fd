/*
 * Supplies the content of a play button: a bold "Ⅱ" glyph while playing, otherwise a play-arrow
 * icon with a spoken description.
 */
package com.galvania.travel_log.ui.albumdetail

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class JourneyPlayerContent(
    private val isPlaying: Boolean
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The flag is fixed per instance, so a new instance is needed whenever playback state
        // changes.
        if (isPlaying) {
            Text("Ⅱ", fontWeight = FontWeight.Black)
        } else {
            Icon(Icons.Default.PlayArrow, contentDescription = "여행 재생")
        }
    }
}
