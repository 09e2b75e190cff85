/*
 * Reads a content URI fully into memory in 4096-byte chunks, and the use block closes the stream.
 */
package app.badass.vpn

import android.content.Context
import android.net.Uri
import java.io.ByteArrayOutputStream

internal suspend fun readBackupFile(context: Context, uri: Uri): ByteArray = context.contentResolver.openInputStream(uri)
    ?.use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // Backup files are limited to 128 KiB.
            require(output.size() + read <= 131072)
            // The limit is checked before each write, so exactly 131072 bytes passes but one byte
            // more throws.
            output.write(buffer, 0, read)
        }
        output.toByteArray()
    } ?: error("No input")
