package com.galvania.travel_log.data.local

import androidx.room.TypeConverter
import com.galvania.travel_log.ui.createalbum.mapconfirm.MapConfirmViewModel.SerializableGeoPoint
import java.time.LocalDate
import java.time.OffsetDateTime
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.osmdroid.util.GeoPoint

class Converters {
    /**
     * ISO dates ("2024-03-05") sort as text in date order, so ORDER BY startDate sorts by date.
     */
    @TypeConverter
    fun fromLocalDate(date: LocalDate?): String? = date?.toString()

    @TypeConverter
    fun toLocalDate(value: String?): LocalDate? = value?.let(LocalDate::parse)

    @TypeConverter
    fun fromOffsetDateTime(dateTime: OffsetDateTime?): String? = dateTime?.toString()

    @TypeConverter
    fun toOffsetDateTime(value: String?): OffsetDateTime? = value?.let(OffsetDateTime::parse)

    /**
     * Writes a route as a JSON list of {"latitude":…,"longitude":…} objects; an empty route is
     * stored as null.
     */
    fun toGeoPointListJson(points: List<GeoPoint>): String? =
        if (points.isEmpty()) null
        else Json.encodeToString(points.map { SerializableGeoPoint(it.latitude, it.longitude) })

    fun fromGeoPointListJson(json: String?): List<GeoPoint>? =
        json?.let { Json.decodeFromString<List<SerializableGeoPoint>>(it).map { point -> GeoPoint(point.latitude, point.longitude) } }
}
