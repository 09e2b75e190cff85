/* Stand-in for AmneziaWG's org.amnezia.awg.backend.Tunnel: what the backend tells of state changes. */
package org.amnezia.awg.backend

interface Tunnel {
    fun getName(): String

    fun onStateChange(newState: State)

    enum class State { DOWN, UP }
}
