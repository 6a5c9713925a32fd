package com.galvania.travel_log.recording

import org.osmdroid.util.GeoPoint

object RouteSmoother {
    fun append(existing: List<GeoPoint>, candidate: GeoPoint): List<GeoPoint> {
        if (existing.isEmpty()) return listOf(candidate)

        // Drop candidates that are closer than 15 m to the last recorded point
        val lastPoint = existing.last()
        if (lastPoint.distanceToAsDouble(candidate) < 15.0) return existing

        // Average the candidate with the two preceding points when there are enough of them
        val smoothed = if (existing.size >= 2) {
            // These are stored, already smoothed points, so each new point lags behind raw fixes.
            val beforeLast = existing[existing.lastIndex - 1]
            // Example: latitudes 0.0, 0.0003 and 0.0006 average to 0.0003.
            GeoPoint(
                (beforeLast.latitude + lastPoint.latitude + candidate.latitude) / 3.0,
                (beforeLast.longitude + lastPoint.longitude + candidate.longitude) / 3.0,
            )
        } else {
            candidate
        }

        // This returns a new list and never modifies the input.
        return existing + smoothed
    }
}
