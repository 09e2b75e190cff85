/*
 * Stand-in for AmneziaWG's org.amnezia.awg.backend.GoBackend, which is the VPN device: no tunnel
 * is built here. It holds each tunnel's state, tells the Tunnel when that state changes and
 * reports zero traffic.
 */
package org.amnezia.awg.backend

import android.content.Context
import org.amnezia.awg.config.Config

class GoBackend(@Suppress("UNUSED_PARAMETER") context: Context) {
    private val states = HashMap<String, Tunnel.State>()

    fun getState(tunnel: Tunnel): Tunnel.State = synchronized(states) { states[tunnel.getName()] ?: Tunnel.State.DOWN }

    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        require(state == Tunnel.State.DOWN || config != null)
        val previous = synchronized(states) { states.put(tunnel.getName(), state) ?: Tunnel.State.DOWN }
        if (previous != state) tunnel.onStateChange(state)
        return state
    }

    fun getStatistics(@Suppress("UNUSED_PARAMETER") tunnel: Tunnel) = Statistics()
}
