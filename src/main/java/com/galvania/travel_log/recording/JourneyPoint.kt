/*
 * Holds one serializable recorded position with its capture time and travel mode.
 */
package com.galvania.travel_log.recording

import kotlinx.serialization.Serializable

@Serializable
data class JourneyPoint(
    val latitude: Double,
    val longitude: Double,
    val timestampMillis: Long,
    val mode: TravelMode,
)
