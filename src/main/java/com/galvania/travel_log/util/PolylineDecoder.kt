package com.galvania.travel_log.util

import org.osmdroid.util.GeoPoint

/**
 * Decodes an encoded polyline of precision 5, the form of OSRM's "polyline" geometry.
 */
object PolylineDecoder {
    fun decode(encoded: String): List<GeoPoint> {
        val points = mutableListOf<GeoPoint>()
        var index = 0
        // Each value is a signed difference from the previous one, in 5-bit chunks offset by 63.
        fun nextDelta(): Int {
            var result = 0
            var shift = 0
            do {
                val chunk = encoded[index++].code - 63
                result = result or ((chunk and 0x1f) shl shift)
                shift += 5
            } while (chunk >= 0x20)
            return if (result and 1 != 0) (result shr 1).inv() else result shr 1
        }
        var latitude = 0
        var longitude = 0
        while (index < encoded.length) {
            latitude += nextDelta()
            longitude += nextDelta()
            points += GeoPoint(latitude / 1e5, longitude / 1e5)
        }
        return points
    }
}
