/*
 * Holds one route from the response's route list, keeping only its geometry.
 */
package com.galvania.travel_log.util.network

import kotlinx.serialization.Serializable

@Serializable
data class Route(
    val geometry: Geometry
)
