/*
 * Holds a decoded routing response as a status code string and a list of routes, both required
 * when decoding.
 */
package com.galvania.travel_log.util.network

import kotlinx.serialization.Serializable

@Serializable
data class OSRMResponse(
    val code: String,
    val routes: List<Route>
)
