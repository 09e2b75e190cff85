/*
 * Reads the chosen file into restoreBytes on the IO dispatcher, clears both password fields and
 * switches backupMode to "import". If reading fails, only message is set and the other states keep
 * their earlier values.
 */
package app.badass.vpn

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadBackupForImport(
    context: Context,
    uri: Uri,
    restoreBytes: MutableState<ByteArray?>,
    backupPassword: MutableState<String>,
    confirmedBackupPassword: MutableState<String>,
    backupMode: MutableState<String>,
    message: MutableState<String>,
) {
    try {
        restoreBytes.value = withContext(Dispatchers.IO) { readBackupFile(context, uri) }
        backupPassword.value = ""
        confirmedBackupPassword.value = ""
        backupMode.value = "import"
    } catch (problem: Exception) {
        message.value = "Не удалось открыть файл доступа."
    }
}
