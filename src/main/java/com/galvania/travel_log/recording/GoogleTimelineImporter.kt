/*
 * Turns a JSON timeline export into a time-sorted list of JourneyPoint values. parse reads the
 * top-level "semanticSegments" array and passes each segment to parseSegment. It then drops points
 * outside valid latitude and longitude ranges, sorts by time and removes repeats with the same
 * time and position. A segment gives one point per usable timelinePath entry, or otherwise up to
 * two points from the start and end coordinates found in it.
 */
package com.galvania.travel_log.recording

import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object GoogleTimelineImporter {
    /**
     * Captures two signed decimals separated by a comma, with an optional degree sign after the
     * first; for example "48.1°, 11.5°" yields 48.1 and 11.5.
     */
    private val coordinatePattern: Regex = Regex("""(-?\d+(?:\.\d+)?)[°,]?\s*,\s*(-?\d+(?:\.\d+)?)""")

    fun parse(source: String): List<JourneyPoint> {
        val root = Json.parseToJsonElement(source).jsonObject
        val segments = root["semanticSegments"] as? JsonArray ?: JsonArray(emptyList())
        return segments
            .flatMap { parseSegment(it.jsonObject) }
            .filter { it.latitude in -90.0..90.0 && it.longitude in -180.0..180.0 }
            .sortedBy { it.timestampMillis }
            .distinctBy { Triple(it.timestampMillis, it.latitude, it.longitude) }
    }

    private fun parseSegment(segment: JsonObject): List<JourneyPoint> {
        val start = segment["startTime"]?.jsonPrimitive?.content?.let(::instantMillis) ?: 0L
        val end = segment["endTime"]?.jsonPrimitive?.content?.let(::instantMillis) ?: start
        val activity = segment["activity"]?.jsonObject
        val mode = activity?.get("topCandidate")?.jsonObject?.get("type")?.jsonPrimitive?.content?.let(::modeFor)
            ?: TravelMode.WALK

        val timelinePath = segment["timelinePath"] as? JsonArray
        if (!timelinePath.isNullOrEmpty()) {
            return timelinePath.mapIndexedNotNull { index, element ->
                val item = element.jsonObject
                val point = item["point"]?.jsonPrimitive?.content ?: return@mapIndexedNotNull null
                val coords = coordinates(point) ?: return@mapIndexedNotNull null
                val duration = end - start
                // Points without their own time are spread evenly across the segment
                val itemTime = item["time"]?.jsonPrimitive?.content?.let(::instantMillis) ?: start + duration * index / timelinePath.lastIndex.coerceAtLeast(1)
                JourneyPoint(coords.first, coords.second, itemTime, mode)
            }
        }

        // This is reached only when timelinePath is missing or empty.
        val startPoint = findCoordinates(segment, "start")
        val endPoint = findCoordinates(segment, "end")
        return listOfNotNull(
            startPoint?.let { JourneyPoint(it.first, it.second, start, mode) },
            endPoint?.let { JourneyPoint(it.first, it.second, end, mode) },
        )
    }

    private fun findCoordinates(segment: JsonObject, prefix: String): Pair<Double, Double>? {
        // Keys inside nested objects are searched before the segment's own top-level keys.
        val objectValue = segment.values.filterIsInstance<JsonObject>().firstNotNullOfOrNull { obj ->
            obj.entries.firstOrNull { it.key.contains(prefix, ignoreCase = true) }?.value
        }
        if (objectValue != null) coordinatesFromElement(objectValue)?.let { return it }
        return segment.entries.firstOrNull { it.key.contains(prefix, ignoreCase = true) }?.value?.let(::coordinatesFromElement)
    }

    /**
     * Searches depth-first and returns the first nested value that parses as coordinates.
     */
    private fun coordinatesFromElement(element: JsonElement): Pair<Double, Double>? = when (element) {
        is JsonObject -> element.values.firstNotNullOfOrNull(::coordinatesFromElement)
        is JsonPrimitive -> coordinates(element.content)
        else -> null
    }

    private fun coordinates(value: String): Pair<Double, Double>? {
        val match = coordinatePattern.find(value.removePrefix("geo:")) ?: return null
        return match.groupValues[1].toDouble() to match.groupValues[2].toDouble()
    }

    /**
     * Malformed or missing times become 0, so those points sort before all others.
     */
    private fun instantMillis(value: String): Long = runCatching { Instant.parse(value).toEpochMilli() }.getOrDefault(0L)

    /**
     * The checks run in order, so the first match wins, and any type that matches none of them
     * counts as WALK.
     */
    private fun modeFor(value: String): TravelMode = when {
        value.contains("BICYCLE", true) || value.contains("CYCL", true) -> TravelMode.BICYCLE
        value.contains("BUS", true) -> TravelMode.BUS
        value.contains("TRAIN", true) || value.contains("RAIL", true) -> TravelMode.TRAIN
        value.contains("VEHICLE", true) || value.contains("DRIVE", true) -> TravelMode.CAR
        else -> TravelMode.WALK
    }
}
