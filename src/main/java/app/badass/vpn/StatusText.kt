/*
 * Formats VPN status text for display. It summarises how many peers have a recent handshake and
 * turns byte counts into binary units.
 */
package app.badass.vpn

object StatusText {

    fun handshake(times: List<Long>, now: Long): String {
        if (times.isEmpty() || times.none { it != 0L }) return "Ожидание handshake"
        // A handshake counts as fresh only if it is positive, not later than now, and at most
        // 180000 before now.
        val fresh = times.count { it > 0L && now - it in 0..180_000L }
        return when {
            fresh == times.size -> "Недавний handshake: $fresh / ${times.size}"
            fresh > 0 -> "Часть peers отвечает: $fresh / ${times.size}"
            else -> "Нет недавнего handshake"
        }
    }

    fun bytes(value: Long): String = when {
        // Example: 1610612736 bytes is 1.5 × 2^30, so this prints 1.50 GiB.
        value >= 1L shl 30 -> "%.2f GiB".format(value / (1L shl 30).toDouble())
        value >= 1L shl 20 -> "%.2f MiB".format(value / (1L shl 20).toDouble())
        value >= 1L shl 10 -> "%.1f KiB".format(value / (1L shl 10).toDouble())
        else -> "$value B"
    }
}
