package app.badass.vpn

import android.app.Application

/** Holds the app's one BillingClient and one VpnController. */
class BadassApp : Application() {
    lateinit var billing: BillingClient
        private set
    lateinit var vpn: VpnController
        private set

    override fun onCreate() {
        super.onCreate()
        billing = BillingClient(this)
        vpn = VpnController(this)
    }
}
