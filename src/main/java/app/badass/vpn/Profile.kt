package app.badass.vpn

/**
 * A stored profile: id, display name, and the raw config text that ConfigImport.info parses.
 */
data class Profile(
    val id: String,
    val name: String,
    val config: String,
)
