package app.badass.vpn

/**
 * Display summary built by ConfigImport.info from one parsed profile.
 */
data class ProfileInfo(
    val id: String,
    val name: String,
    val endpoint: String,
    val routes: String,
    val dns: Boolean,
    val dnsDisplay: String,
    val appScope: String,
)
