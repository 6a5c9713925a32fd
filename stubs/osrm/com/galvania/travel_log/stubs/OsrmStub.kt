/*
 * Stand-in for an OSRM routing server, which can't be had here. It serves the route service's
 * driving profile, /route/v1/driving/{lon,lat;lon,lat;…}, and answers from its input: the route
 * runs through the given points in straight segments, with its great-circle distance, a duration at
 * a steady 50 km/h, and its geometry as GeoJSON (geometries=geojson) or else as an encoded
 * polyline of precision 5. Tests start it on 127.0.0.1 and point RoutingClient.serverUrl at url.
 */
package com.galvania.travel_log.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonArray
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * start binds a server to a free loopback port and sends each request under /route/v1/driving/ to
 * respond; url reads that port back, and close stops the server without delay.
 */
class OsrmStub private constructor(private val server: HttpServer) : AutoCloseable {
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)

    companion object {
        private const val METERS_PER_SECOND = 50_000.0 / 3600

        fun start(): OsrmStub {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.createContext("/route/v1/driving/") { exchange -> exchange.use(::respond) }
            server.start()
            return OsrmStub(server)
        }

        private fun respond(exchange: HttpExchange) {
            // Only geometries is read; real OSRM also honours overview, steps and alternatives,
            // and leaves geometry out for overview=false, unlike this stub.
            val query = exchange.requestURI.query.orEmpty().split('&')
                .associate { it.substringBefore('=') to it.substringAfter('=', "") }
            // Each point is "longitude,latitude"; pairs here are (longitude, latitude).
            val points = exchange.requestURI.path.substringAfter("/route/v1/driving/").split(';').map { point ->
                point.split(',').mapNotNull(String::toDoubleOrNull).takeIf { it.size == 2 }?.let { it[0] to it[1] }
            }
            val body = if (points.size < 2 || points.any { it == null }) {
                buildJsonObject {
                    put("code", "InvalidQuery")
                    put("message", "Query string malformed")
                }
            } else {
                val route = points.filterNotNull()
                val distance = route.zipWithNext(::meters).sum()
                buildJsonObject {
                    put("code", "Ok")
                    putJsonArray("routes") {
                        // Real OSRM routes also carry legs, weight and weight_name, and the
                        // response a waypoints array; this stub gives only geometry, distance and
                        // duration.
                        addJsonObject {
                            put("geometry", geometry(route, query["geometries"]))
                            put("distance", distance)
                            put("duration", distance / METERS_PER_SECOND)
                        }
                    }
                }
            }
            val bytes = body.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (body["code"] == JsonPrimitive("Ok")) 200 else 400, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }

        private fun geometry(route: List<Pair<Double, Double>>, form: String?): JsonElement =
            if (form == "geojson") {
                buildJsonObject {
                    put("type", "LineString")
                    put("coordinates", buildJsonArray { route.forEach { (lon, lat) -> addJsonArray { add(lon); add(lat) } } })
                }
            } else {
                JsonPrimitive(polyline(route))
            }

        /** Latitude first, each value as the signed difference from the last, in 5-bit chunks. */
        private fun polyline(route: List<Pair<Double, Double>>): String = buildString {
            var last = 0 to 0
            for ((lon, lat) in route) {
                val next = (lat * 1e5).roundToInt() to (lon * 1e5).roundToInt()
                for (delta in listOf(next.first - last.first, next.second - last.second)) {
                    var value = if (delta < 0) (delta shl 1).inv() else delta shl 1
                    while (value >= 0x20) {
                        append(((0x20 or (value and 0x1f)) + 63).toChar())
                        value = value shr 5
                    }
                    append((value + 63).toChar())
                }
                last = next
            }
        }

        private fun meters(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
            val (lon1, lat1) = a.first.rad() to a.second.rad()
            val (lon2, lat2) = b.first.rad() to b.second.rad()
            val h = sin((lat2 - lat1) / 2).let { it * it } + cos(lat1) * cos(lat2) * sin((lon2 - lon1) / 2).let { it * it }
            return 2 * 6_371_000.0 * asin(sqrt(h))
        }

        private fun Double.rad() = Math.toRadians(this)
    }
}
