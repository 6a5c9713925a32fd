/*
 * Records location fixes into a travel album's stored route and journey while running as a
 * foreground service. A start reads the album id, shows an ongoing notification and loads the
 * album's saved route and journey on an IO coroutine; only after that load does it request
 * location updates, which arrive on the main looper. Each accepted fix is smoothed, tagged with a
 * travel mode and timestamp, and then the full route and journey are written back to the album.
 * Destroying the service cancels a pending load and removes the location callback.
 */
package com.galvania.travel_log.recording

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.galvania.travel_log.R
import com.galvania.travel_log.data.local.AppDatabase
import com.galvania.travel_log.data.local.Converters
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.osmdroid.util.GeoPoint

class TravelRecordingService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val locationClient by lazy { LocationServices.getFusedLocationProviderClient(this) }
    private val dao by lazy { AppDatabase.getDatabase(applicationContext).travelLogDao() }
    /**
     * Zero means no album was given, and onStartCommand stops the service on it.
     */
    private var albumId: Long = 0L
    /**
     * Holds the smoothed route, while journeyPoints keeps the matching timed and mode-tagged
     * entries that are saved beside it.
     */
    private val points = mutableListOf<GeoPoint>()
    private val journeyPoints = mutableListOf<JourneyPoint>()
    private var loadJob: Job? = null

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            val location = result.lastLocation ?: return
            // Fixes whose accuracy radius is over 100 meters are dropped before smoothing, so a
            // 150 m fix never reaches the route.
            if (location.accuracy > 100f) return
            val nextPoints = RouteSmoother.append(points, GeoPoint(location.latitude, location.longitude))
            // The smoother rejected the new fix, so there is nothing to record.
            if (nextPoints.size == points.size) return
            // The list is replaced by whatever the smoother returned rather than appended to, so
            // points mirrors that result exactly.
            points.clear(); points.addAll(nextPoints)
            // The mode is read again for every fix, so a changed preference applies from the next
            // fix on; a missing or unparseable value falls back to AUTO.
            val mode = getSharedPreferences(PREFERENCES, MODE_PRIVATE)
                .getString(KEY_MODE, TravelMode.AUTO.name)
                ?.let { runCatching { TravelMode.valueOf(it) }.getOrNull() }
                ?: TravelMode.AUTO
            // AUTO is resolved separately for each fix from that fix's speed.
            val resolvedMode = if (mode == TravelMode.AUTO) TravelMode.inferred(location.speed) else mode
            // Coordinates come from the smoothed last point, while the timestamp comes from the
            // raw fix.
            journeyPoints += JourneyPoint(
                latitude = nextPoints.last().latitude,
                longitude = nextPoints.last().longitude,
                timestampMillis = location.time,
                mode = resolvedMode
            )
            // Each fix rewrites the whole route and journey for the album rather than appending.
            // Both are serialised here, on the main thread that adds to the lists, so a later fix
            // cannot change them while the save runs.
            val routeJson = Converters().toGeoPointListJson(points).orEmpty()
            val journeyJson = Json.encodeToString(journeyPoints)
            // The save runs on the IO scope, and endDate is set to today on every save, so the
            // album's end date follows the last recorded day.
            scope.launch {
                dao.updateRecordedRoute(
                    albumId = albumId,
                    routeJson = routeJson,
                    journeyJson = journeyJson,
                    endDate = LocalDate.now()
                )
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a missing extra both yield 0.
        albumId = intent?.getLongExtra(EXTRA_ALBUM_ID, 0L) ?: 0L
        if (albumId == 0L) { stopSelf(); return START_NOT_STICKY }
        createChannel()
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle("여행 기록 중")
            .setContentText("현재 위치를 여행 경로에 기록하고 있어요")
            .setOngoing(true)
            .build()
        // From Android Q on, the location foreground-service type is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // The stored route and journey are loaded before updates are requested, so new fixes
        // extend them instead of replacing them.
        loadJob = scope.launch {
            val album = dao.getAlbum(albumId)
            val existingRoute = Converters().fromGeoPointListJson(album?.routeJson)
            // When no route is stored, recording starts from an empty list.
            points.addAll(existingRoute.orEmpty())
            album?.journeyJson?.let { journeyPoints.addAll(Json.decodeFromString<List<JourneyPoint>>(it)) }
            // This runs on the IO coroutine, but passing mainLooper makes the callback run on the
            // main thread.
            requestLocationUpdates()
        }
        return START_NOT_STICKY
    }

    private fun requestLocationUpdates() {
        // Asks for high-accuracy fixes about every 20 seconds, and only after the device has moved
        // at least 25 meters.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 20_000L)
            .setMinUpdateDistanceMeters(25f)
            .build()
        locationClient.requestLocationUpdates(request, callback, mainLooper)
    }

    override fun onDestroy() {
        // This keeps the callback from firing after the service is gone, and a load still under
        // way from requesting updates afterwards.
        loadJob?.cancel()
        locationClient.removeLocationUpdates(callback)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun createChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        // Creating a channel again with the same id leaves a single channel, so this can run on
        // every start.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "여행 기록", NotificationManager.IMPORTANCE_LOW)
        )
    }

    companion object {
        private const val CHANNEL_ID = "travel_recording"
        private const val NOTIFICATION_ID = 1001
        /**
         * This key and the preference keys below are public so that callers can start recording
         * and set the mode that the callback reads.
         */
        const val EXTRA_ALBUM_ID = "album_id"
        const val PREFERENCES = "travel_recording"
        const val KEY_MODE = "travel_mode"
    }
}
