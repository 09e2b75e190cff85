/*
 * Writes the whole array and closes the stream, and a null stream throws.
 */
package app.badass.vpn

import android.content.Context
import android.net.Uri

internal suspend fun writeBackupFile(context: Context, uri: Uri, data: ByteArray) {
    context.contentResolver.openOutputStream(uri)?.use { it.write(data) } ?: error("No output")
}
