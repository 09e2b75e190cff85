/*
 * Stand-in for AmneziaWG's org.amnezia.awg.config.Config (its library is served by no registry
 * reached here), with only the members this app calls. Parsing and the [Interface] and [Peer]
 * models hand on to the WireGuard tunnel library. AmneziaWG's own [Interface] lines (Jc, Jmin,
 * Jmax, S1-S4, H1-H4, I1-I5) are set aside before that and written back by toAwgQuickString().
 */
package org.amnezia.awg.config

import com.wireguard.config.Interface
import com.wireguard.config.Peer
import java.io.InputStream

class Config private constructor(private val config: com.wireguard.config.Config, private val amnezia: List<String>) {
    val `interface`: Interface get() = config.`interface`
    val peers: List<Peer> get() = config.peers

    fun toAwgQuickString(): String =
        config.toWgQuickString().replaceFirst("[Interface]\n", "[Interface]\n" + amnezia.joinToString("") { "$it\n" })

    companion object {
        private val names = listOf("Jc", "Jmin", "Jmax", "S1", "S2", "S3", "S4", "H1", "H2", "H3", "H4", "I1", "I2", "I3", "I4", "I5")
            .associateBy { it.lowercase() }

        fun parse(input: InputStream): Config {
            var section = ""
            val amnezia = mutableListOf<String>()
            val wireGuard = input.bufferedReader().readLines().filter { line ->
                val text = line.substringBefore('#').trim()
                if (text.startsWith("[")) section = text.lowercase()
                val name = names[text.substringBefore('=').trim().lowercase()]
                val own = section == "[interface]" && name != null && text.contains('=')
                if (own) amnezia += "$name = ${text.substringAfter('=').trim()}"
                !own
            }
            return Config(com.wireguard.config.Config.parse(wireGuard.joinToString("\n").byteInputStream()), amnezia)
        }
    }
}
