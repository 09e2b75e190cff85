/*
 * Stand-in for AmneziaWG's org.amnezia.awg.crypto.Key, with only fromBase64: it hands on to the
 * WireGuard tunnel library's Key and reports a bad key as this package's KeyFormatException.
 */
package org.amnezia.awg.crypto

object Key {
    @Throws(KeyFormatException::class)
    fun fromBase64(str: String): com.wireguard.crypto.Key = try {
        com.wireguard.crypto.Key.fromBase64(str)
    } catch (e: com.wireguard.crypto.KeyFormatException) {
        throw KeyFormatException(e.message)
    }
}
