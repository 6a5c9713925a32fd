package com.galvania.travel_log.util.network

import kotlinx.serialization.Serializable

/**
 * A GeoJSON line: each coordinate is a [longitude, latitude] pair.
 */
@Serializable
data class Geometry(
    val coordinates: List<List<Double>>
)
