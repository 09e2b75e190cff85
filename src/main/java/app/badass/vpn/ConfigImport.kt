/*
 * Reads a tunnel config from a stream, capped at 64 KiB, and parses it with the AmneziaWG Config
 * parser. It rejects configs missing interface addresses, peers, peer endpoints or allowed IPs.
 * The raw bytes and the read buffer are zeroed once done. info parses a stored profile's text
 * again and flattens it into display strings.
 */
package app.badass.vpn

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream

import org.amnezia.awg.config.Config

object ConfigImport {
    /**
     * Byte cap on raw input: 64 * 1024 = 65536.
     */
    const val LIMIT = 64 * 1024

    fun read(input: InputStream): Config {
        val bytes = readBytesLimited(input)
        try {
            // validate runs through also, so a config that parses but is incomplete throws instead
            // of being returned.
            return Config.parse(ByteArrayInputStream(bytes)).also(::validate)
        } finally {
            // Wipe the raw config (it contains the private key)
            bytes.fill(0)
        }
    }

    fun parse(text: String): Config = read(ByteArrayInputStream(text.toByteArray(Charsets.UTF_8)))

    private fun readBytesLimited(input: InputStream): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        try {
            // Reads 4096-byte chunks until read returns -1. require throws once the running total
            // would pass LIMIT; for example, 63,000 buffered plus a 4,096 chunk fails.
            generateSequence { input.read(buffer).takeIf { count -> count >= 0 } }
                .forEach { bytes ->
                    require(output.size() + bytes <= LIMIT)
                    output.write(buffer, 0, bytes)
                }
            return output.toByteArray()
        } finally {
            buffer.fill(0)
        }
    }

    fun validate(config: Config) {
        require(config.`interface`.addresses.isNotEmpty())
        require(config.peers.isNotEmpty())
        // Requiring an endpoint here is what lets info call endpoint.get() unchecked.
        require(config.peers.all { peer -> peer.endpoint.isPresent && peer.allowedIps.isNotEmpty() })
    }

    fun info(profile: Profile): ProfileInfo {
        val config = parse(profile.config)
        return ProfileInfo(
            profile.id,
            profile.name,
            config.peers.joinToString { it.endpoint.get().toString() },
            config.peers.flatMap { it.allowedIps }.joinToString(),
            config.`interface`.dnsServers.isNotEmpty(),
            config.`interface`.dnsServers.joinToString { it.hostAddress.orEmpty() },
            when {
                // When both lists are set, the included list wins.
                config.`interface`.includedApplications.isNotEmpty() -> "Только приложения: " + config.`interface`.includedApplications.joinToString()
                config.`interface`.excludedApplications.isNotEmpty() -> "Исключены приложения: " + config.`interface`.excludedApplications.joinToString()
                else -> "Все приложения (в пределах AllowedIPs)"
            },
        )
    }
}
