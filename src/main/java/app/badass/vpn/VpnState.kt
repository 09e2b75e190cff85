/*
 * Immutable snapshot of VPN screen state. It holds the profile list and the selected profile, the
 * connection phase, traffic totals and rates, per-peer handshake times, and flags for storage,
 * screen and endpoint display.
 */
package app.badass.vpn

data class VpnState(
    val profiles: List<ProfileInfo> = emptyList(),
    val selected: String? = null,
    val serverNumber: Int = 1,
    val phase: Phase = Phase.DOWN,
    val rx: Long = 0,
    val tx: Long = 0,
    val downloadBytesPerSecond: Long = 0,
    val uploadBytesPerSecond: Long = 0,
    val lastHandshakeAgeMillis: List<Long> = emptyList(),
    val connectedAt: Long = 0,
    val error: String? = null,
    val loaded: Boolean = false,
    val managedAllowed: Boolean = false,
    val storageLocked: Boolean = false,
    val staged: ProfileInfo? = null,
    val secureScreen: Boolean = true,
    val hideEndpoint: Boolean = false
) {
    val busy: Boolean get() = phase == Phase.STARTING || phase == Phase.STOPPING
    /**
     * An UNKNOWN phase counts as active, the same as a running or transitioning tunnel. DOWN does
     * not count as active.
     */
    val active: Boolean get() = busy || phase == Phase.UP || phase == Phase.UNKNOWN
}
