/*
 * Hosts the Compose screen and connects each of its callbacks to the app's single VpnController,
 * which is read from BadassApp each time it is used. The controller's state flow drives the screen
 * and also switches FLAG_SECURE on the window. Two steps need the activity itself: the system
 * document picker, whose chosen Uri is handed to the controller for staging, and the system VPN
 * consent screen. Connecting goes through connect(), which keeps the profile id in consentFor
 * across the consent round trip, and only a RESULT_OK answer lets the connection go ahead.
 */
package app.badass.vpn

import android.net.VpnService
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

class MainActivity : ComponentActivity() {
    private val vpn get() = (application as BadassApp).vpn
    /**
     * Holds the profile id only while the consent screen is open; the callback clears it first, so
     * a late or repeated result can't connect an old id.
     */
    private var consentFor: String? = null
    /**
     * Activity result launchers have to be registered before the activity is started, so both are
     * created as field initializers.
     */
    private val consent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val id = consentFor; consentFor = null
        if (result.resultCode == RESULT_OK && id != null) vpn.requestConnection(id)
    }
    /**
     * The Uri is null when the user backs out of the picker, and then nothing is staged.
     */
    private val picker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) vpn.stage(uri) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val state by vpn.state.collectAsState()
            // Keyed on secureScreen, so the window flag is only touched when that setting changes,
            // not on every recomposition.
            LaunchedEffect(state.secureScreen) {
                if (state.secureScreen) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
            BadassScreen(
                state = state,
                onImport = { picker.launch(arrayOf("*/*")) },
                onAccept = vpn::acceptImport,
                onCancelImport = vpn::cancelImport,
                onSelect = vpn::select,
                onServer = vpn::selectServer,
                onDelete = vpn::delete,
                onConnect = ::connect,
                onDisconnect = vpn::disconnect,
                onSetting = vpn::setting,
                onMessage = vpn::message,
                onManagedConfig = vpn::installManagedProfile,
                onAccess = vpn::managedSubscription,
            )
        }
    }

    /** Asks for the system's VPN consent first when Android still needs it. */
    private fun connect(id: String) {
        // prepare returns null once the user has already granted VPN consent to this app, and then
        // the connection starts at once.
        val intent = VpnService.prepare(this)
        if (intent == null) vpn.requestConnection(id) else { consentFor = id; consent.launch(intent) }
    }
}
