/*
 * Checks that GoogleTimelineImporter.parse turns the semanticSegments of a timeline export into
 * time-ordered journey points. Each test builds the export text from small segment snippets
 * through segment and parse, then compares only the field it is about: timestamps, coordinates,
 * order or modes. Together the tests cover how untimed path items get a time, which coordinate
 * forms are read, which places are left out, how repeats and bad times are treated, and how
 * activity types map to modes.
 */
package com.galvania.travel_log.recording

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test

class GoogleTimelineImporterTest {
    private fun millis(instant: String) = Instant.parse(instant).toEpochMilli()

    /**
     * Leaves startTime or endTime out of the object when it is null, so tests can feed segments
     * with missing times. The body goes in as raw member text and must be valid JSON on its own.
     */
    private fun segment(start: String?, end: String?, body: String) =
        """{${start?.let { "\"startTime\": \"$it\", " }.orEmpty()}${end?.let { "\"endTime\": \"$it\", " }.orEmpty()}$body}"""

    /**
     * Wraps the given segments in the top-level semanticSegments array, separated by commas
     * through joinToString's default.
     */
    private fun parse(vararg segments: String) = GoogleTimelineImporter.parse("""{"semanticSegments": [${segments.joinToString()}]}""")

    @Test
    fun pathItemsKeepTheirOwnTimeAndTheOthersSpreadAcrossTheSegment() {
        val points = parse(
            segment(
                "2024-05-01T09:00:00Z", "2024-05-01T10:00:00Z",
                """"timelinePath": [{"point": "1.0, 1.0"}, {"point": "2.0, 2.0", "time": "2024-05-01T09:05:00Z"},
                   {"point": "3.0, 3.0"}, {"point": "4.0, 4.0"}]"""
            ),
            // One item alone takes the start, and a missing end falls back to it.
            segment("2024-05-02T08:00:00Z", null, """"timelinePath": [{"point": "5.0, 5.0"}]""")
        )
        // Worked case for the first segment: it runs from 09:00 to 10:00 over four items, so the
        // untimed ones are spread in steps of 60 / (4 - 1) = 20 minutes by index. Index 0 lands on
        // 09:00 and index 3 on 10:00. Index 2 lands on 09:40, while index 1 keeps its own 09:05.
        assertEquals(
            listOf("2024-05-01T09:00:00Z", "2024-05-01T09:05:00Z", "2024-05-01T09:40:00Z", "2024-05-01T10:00:00Z", "2024-05-02T08:00:00Z")
                .map(::millis),
            points.map { it.timestampMillis }
        )
    }

    @Test
    fun coordinateFormsAreReadAndPlacesOutOfBoundsOrUnreadableAreLeftOut() {
        val points = parse(
            segment(
                "2024-05-01T09:00:00Z", "2024-05-01T09:30:00Z",
                """"timelinePath": [{"point": "geo:-33.9,151.2"}, {"point": "37.5°, 127.0°"}, {"point": "95.0, 10.0"},
                   {"point": "10.0, 190.0"}, {"point": "nowhere"}, {"point": "12.5, -70.25"}]"""
            ),
            segment("2024-05-01T10:00:00Z", "2024-05-01T11:00:00Z", """"activity": {"start": "geo:1.5,2.5", "end": {"latLng": "3.5°, 4.5°"}}""")
        )
        // The expected list drops latitude 95 (beyond ±90), longitude 190 (beyond ±180) and
        // "nowhere". It keeps the forms "geo:lat,lng", "lat°, lng°", plain "lat, lng" and a
        // {"latLng": ...} object, and an activity adds its start before its end.
        assertEquals(
            listOf(-33.9 to 151.2, 37.5 to 127.0, 12.5 to -70.25, 1.5 to 2.5, 3.5 to 4.5),
            points.map { it.latitude to it.longitude }
        )
    }

    @Test
    fun pointsAreSortedByTimeRepeatsKeptOnceAndBadTimesCountAsZero() {
        val points = parse(
            segment("2024-05-02T10:00:00Z", "2024-05-02T11:00:00Z", """"activity": {"start": "2.0, 2.0", "end": "3.0, 3.0"}"""),
            segment("2024-05-01T10:00:00Z", "2024-05-02T10:00:00Z", """"activity": {"start": "1.0, 1.0", "end": "2.0, 2.0"}"""),
            segment("yesterday", null, """"activity": {"start": "9.0, 9.0"}"""),
        )
        // "yesterday" cannot be parsed, so it gets time 0 and sorts first. Point 2.0, 2.0 at
        // 2024-05-02T10:00 is both the end of one segment and the start of another, and it appears
        // once, so five inputs give four points.
        assertEquals(listOf(9.0, 1.0, 2.0, 3.0), points.map { it.latitude })
        assertEquals(0L, points.first().timestampMillis)
    }

    @Test
    fun activityTypesGiveModesAndTheUnknownOnesWalk() {
        val modes = listOf("CYCLING", "IN_BUS", "IN_TRAIN", "IN_PASSENGER_VEHICLE", "FLYING").mapIndexed { day, type ->
            parse(
                segment(
                    "2024-05-0${day + 1}T10:00:00Z", null,
                    """"activity": {"start": "1.0, 1.0", "topCandidate": {"type": "$type"}}"""
                )
            ).single().mode
        }
        // FLYING has no mode of its own and falls back to WALK, as does any other type the
        // importer does not know.
        assertEquals(listOf(TravelMode.BICYCLE, TravelMode.BUS, TravelMode.TRAIN, TravelMode.CAR, TravelMode.WALK), modes)
    }
}
