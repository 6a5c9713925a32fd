/*
 * Defines serializable travel modes with display labels and infers one from speed.
 */
package com.galvania.travel_log.recording

import kotlinx.serialization.Serializable

@Serializable
enum class TravelMode(val label: String) {
    AUTO("자동"),
    WALK("도보"),
    BICYCLE("자전거"),
    BUS("버스"),
    CAR("자동차"),
    TRAIN("기차");

    companion object {
        /**
         * Example: 5.0 m/s gives BICYCLE; only WALK, BICYCLE or CAR are returned.
         */
        fun inferred(speedMetersPerSecond: Float): TravelMode = when {
            speedMetersPerSecond < 2.8f -> WALK
            speedMetersPerSecond < 8.5f -> BICYCLE
            else -> CAR
        }
    }
}
