/*
 * Builds a full config by inserting a private key after the first [Interface] header of a server
 * config that must not already contain a PrivateKey line. It then parses and serializes the result
 * again through ConfigImport, so it is validated.
 */
package app.badass.vpn

import org.amnezia.awg.crypto.Key
import org.amnezia.awg.crypto.KeyFormatException

object ManagedConfig {
    const val PROFILE_ID = "badass-managed-v1"

    @Throws(KeyFormatException::class)
    fun assemble(serverConfig: String, privateKey: String): String {
        // Kept below ConfigImport.LIMIT so the inserted key line still fits.
        require(serverConfig.toByteArray(Charsets.UTF_8).size <= 60_000)
        require(!serverConfig.contains(Regex("(?im)^\\s*PrivateKey\\s*=")))
        // Throws if the key is not valid base64 key material
        Key.fromBase64(privateKey)
        val header = Regex("(?im)^\\[Interface]\\s*$")
        require(header.containsMatchIn(serverConfig))
        val replaced = header.replaceFirst(
            serverConfig,
            "[Interface]\nPrivateKey = $privateKey\n",
        )
        return ConfigImport.parse(replaced).toAwgQuickString()
    }
}
