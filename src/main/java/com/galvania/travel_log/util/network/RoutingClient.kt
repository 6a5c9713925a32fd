package com.galvania.travel_log.util.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import org.osmdroid.util.GeoPoint

object RoutingClient {
    /**
     * The OSRM server asked for routes: the public one unless a run or test points it elsewhere.
     */
    var serverUrl = "https://router.project-osrm.org"

    private val httpClient by lazy {
        HttpClient(OkHttp) {
            install(ContentNegotiation) {
                json(Json { ignoreUnknownKeys = true })
            }
        }
    }

    /**
     * A driving route through the points in the order given. Any failure, or a reply without a
     * route, gives an empty route.
     */
    suspend fun getRoute(points: List<GeoPoint>): List<GeoPoint> = try {
        val coordinates = points.joinToString(";") { "${it.longitude},${it.latitude}" }
        httpClient.get("$serverUrl/route/v1/driving/$coordinates?overview=full&geometries=geojson")
            .body<OSRMResponse>()
            .routes.firstOrNull()?.geometry?.coordinates.orEmpty()
            .map { (longitude, latitude) -> GeoPoint(latitude, longitude) }
    } catch (e: Exception) {
        emptyList()
    }
}
