/*
 * Exports a backup through the billing client using the given pass.
 */
package app.badass.vpn

internal suspend fun backupBytes(client: BillingClient, pass: String) = client.exportBackup(pass)
