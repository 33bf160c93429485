/*
 * Keeps GPS running as a foreground service and passes each fix on. onStartCommand first sets up
 * the notification channel and goes foreground with the location type, then registers one listener
 * with the GPS provider. Fixes arrive on the main looper and are written straight to
 * GpsRepository. onDestroy unregisters that same listener.
 */
package at.dalnerex.helmpal.data.location

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import at.dalnerex.helmpal.R

private const val NOTIFICATION_ID = 1
/**
 * This is the minimum time between updates. Because the minimum distance is 0, a phone lying still
 * still gets a fix about every second.
 */
private const val UPDATE_INTERVAL_MS = 1_000L

/**
 * Foreground service that reads the GPS provider about once a second into GpsRepository.
 */
class GpsService : Service() {

    private val locationManager by lazy { getSystemService(LOCATION_SERVICE) as LocationManager }
    /**
     * There is a single listener instance, so removeUpdates in onDestroy matches what was
     * registered. A repeated onStartCommand replaces the earlier request for this listener instead
     * of adding a second one.
     */
    private val listener = LocationListener { location -> GpsRepository.update(location) }

    override fun onBind(intent: Intent?): IBinder? = null

    // MainActivity starts this service only once the location permission is granted.
    @SuppressLint("MissingPermission")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val channelId = getString(R.string.notification_channel_id)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(channelId, getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_LOW)
        )
        val notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle(getString(R.string.notification_gps_active))
            .setContentText(getString(R.string.notification_gps_desc))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .build()
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER, UPDATE_INTERVAL_MS, 0f, listener, Looper.getMainLooper()
        )
        // START_STICKY lets the system recreate the service after killing it and call
        // onStartCommand again with a null intent, which this method never reads.
        return START_STICKY
    }

    override fun onDestroy() {
        locationManager.removeUpdates(listener)
        super.onDestroy()
    }
}
