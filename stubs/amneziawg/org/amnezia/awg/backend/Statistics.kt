/*
 * Stand-in for AmneziaWG's org.amnezia.awg.backend.Statistics, as GoBackend's plain stand-in
 * reports it: no traffic has crossed a device, so the totals are zero and no peer has handshaken.
 */
package org.amnezia.awg.backend

import com.wireguard.crypto.Key

class Statistics {
    class PeerStats(private val latestHandshake: Long) {
        fun latestHandshakeEpochMillis() = latestHandshake
    }

    fun totalRx() = 0L

    fun totalTx() = 0L

    fun peer(key: Key): PeerStats? = null
}
