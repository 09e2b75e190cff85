/*
 * Restores backup bytes through the billing client with the given pass.
 */
package app.badass.vpn

internal suspend fun restoreBackup(client: BillingClient, bytes: ByteArray, pass: String) =
    client.restoreBackup(bytes, pass)
