/*
 * Stand-in for Google Play services' fused location API (play-services-location), which works
 * only through Google Play services on a device. It holds just the members that
 * recording/TravelRecordingService calls and hands each request on to the platform's
 * LocationManager (GPS provider, the same interval and distance), so the fixes the device reports
 * reach the callback.
 */
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class LocationRequest private constructor(val intervalMillis: Long, val minUpdateDistanceMeters: Float) {
    /** Every priority is served by the GPS provider. */
    class Builder(@Suppress("UNUSED_PARAMETER") priority: Int, private val intervalMillis: Long) {
        private var minUpdateDistanceMeters = 0f

        fun setMinUpdateDistanceMeters(meters: Float): Builder = apply { minUpdateDistanceMeters = meters }

        fun build(): LocationRequest = LocationRequest(intervalMillis, minUpdateDistanceMeters)
    }
}

class LocationResult(private val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()
}

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) = Unit
}

object LocationServices {
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    @SuppressLint("MissingPermission")
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        synchronized(listeners) { listeners.put(callback, listener) }?.let(manager::removeUpdates)
        manager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            request.intervalMillis,
            request.minUpdateDistanceMeters,
            listener,
            looper
        )
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        synchronized(listeners) { listeners.remove(callback) }?.let(manager::removeUpdates)
    }
}
