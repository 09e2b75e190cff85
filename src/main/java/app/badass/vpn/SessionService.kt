/*
 * Runs a VPN session as a foreground service. It reads the profile id, posts the low-importance
 * "vpn" channel notification through startForeground, and only then has the controller connect.
 * Any failure in these steps, including a missing id, is reported through serviceFailed and stops
 * the service. Otherwise a coroutine watches the controller's state and stops the service at the
 * first state that is not active.
 */
package app.badass.vpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Started by VpnController.requestConnection with the profile id in the "profile" extra: goes to
 * the foreground, then has the controller connect. It stops once the tunnel is no longer active.
 */
class SessionService : Service() {
    /**
     * Main-thread scope for the state watcher; onDestroy cancels it so the watcher does not
     * outlive the service.
     */
    private val scope = MainScope()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val vpn = (application as BadassApp).vpn
        try {
            // With a null intent or no "profile" extra, checkNotNull throws IllegalStateException,
            // which the catch below handles like any other start failure.
            val id = checkNotNull(intent?.getStringExtra("profile"))
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(NotificationChannel("vpn", "VPN", NotificationManager.IMPORTANCE_LOW))
            startForeground(1, NotificationCompat.Builder(this, "vpn").setSmallIcon(R.drawable.ic_vpn)
                .setContentTitle("BADASS VPN").setOngoing(true).build())
            vpn.connect(id)
        } catch (e: Exception) {
            // Lets the controller drop its pending connection state before the service stops.
            vpn.serviceFailed()
            stopSelf()
            return START_NOT_STICKY
        }
        // first suspends until the state flow emits an inactive state. This covers a disconnect, a
        // connection error and a lost subscription alike.
        scope.launch { vpn.state.first { !it.active }; stopSelf() }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
