/*
 * Checks two rules used while recording, each called directly. RouteSmoother.append decides
 * whether a new fix is kept and where the stored point goes. TravelMode.inferred picks a mode from
 * a speed value, and the test checks the values on each side of its two thresholds.
 */
package com.galvania.travel_log.recording

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordingRulesTest {
    @Test
    fun smootherKeepsTheFirstTwoFixesDropsNearOnesAndAveragesTheRest() {
        val first = RouteSmoother.append(emptyList(), GeoPoint(0.0, 0.0))
        assertEquals(listOf(GeoPoint(0.0, 0.0)), first)
        // About 11 m away: dropped, and the same list comes back.
        assertSame(first, RouteSmoother.append(first, GeoPoint(0.0001, 0.0)))
        val second = RouteSmoother.append(first, GeoPoint(0.0003, 0.0))
        assertEquals(GeoPoint(0.0003, 0.0), second.last())
        // The third kept point is the mean of the new fix and the two points already kept.
        // Latitude is (0 + 0.0003 + 0.0012) / 3 = 0.0005, and longitude is (0 + 0 + 0.0003) / 3 =
        // 0.0001.
        val third = RouteSmoother.append(second, GeoPoint(0.0012, 0.0003))
        assertEquals(0.0005, third.last().latitude, 1e-12)
        assertEquals(0.0001, third.last().longitude, 1e-12)
        // second still has two entries after third was built, so append returns a new list and
        // leaves the one passed in unchanged.
        assertEquals(2, second.size)
    }

    @Test
    fun speedGivesWalkBelow2_8BicycleBelow8_5AndCarFromThere() {
        // Each pair of asserts sits just below and at a threshold: 2.8 is the first BICYCLE value
        // and 8.5 the first CAR value.
        assertEquals(TravelMode.WALK, TravelMode.inferred(2.79f))
        assertEquals(TravelMode.BICYCLE, TravelMode.inferred(2.8f))
        assertEquals(TravelMode.BICYCLE, TravelMode.inferred(8.49f))
        assertEquals(TravelMode.CAR, TravelMode.inferred(8.5f))
    }
}
