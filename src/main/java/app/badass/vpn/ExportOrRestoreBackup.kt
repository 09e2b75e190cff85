/*
 * Exports or restores a backup through the billing client while busy is held true. Export asks the
 * client for backup bytes on the IO dispatcher, stores them in pendingBackup, then starts the file
 * launcher. Restore uses bytes already loaded into restoreBytes, hands them to the client and then
 * refreshes the app state. Any failure only sets message.
 */
package app.badass.vpn

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportOrRestoreBackup(
    mode: String,
    backupLauncher: ManagedActivityResultLauncher<String, Uri>,
    checkPassed: Boolean,
    busy: MutableState<Boolean>,
    client: BillingClient,
    backupPassword: String,
    pendingBackup: MutableState<ByteArray?>,
    restoreBytes: MutableState<ByteArray?>,
    onAccessChanged: (Boolean) -> Unit,
    onManagedConfigChanged: suspend (String) -> Unit,
    available: MutableState<Boolean>,
    test: MutableState<Boolean>,
    message: MutableState<String>,
    catalog: MutableState<List<Triple<String, String, String>>>,
    accessReady: MutableState<Boolean>,
    subscription: MutableState<String>,
) {
    busy.value = true
    try {
        if (mode == "export") {
            // The bytes are kept in pendingBackup before the launch, because launch receives only
            // the suggested file name.
            pendingBackup.value = withContext(Dispatchers.IO) { client.exportBackup(backupPassword) }
            backupLauncher.launch("BADASS-access.badass")
        } else {
            // Any mode other than "export" counts as restore, and a false checkPassed throws here
            // and ends with the generic file message.
            check(checkPassed)
            val bytes = restoreBytes.value ?: error("No file")
            withContext(Dispatchers.IO) { client.restoreBackup(bytes, backupPassword) }
            refresh(client, onAccessChanged, onManagedConfigChanged, busy, available, test, message, catalog, accessReady, subscription)
        }
    } catch (problem: Exception) {
        message.value = if (problem is BillingProblem) problem.message ?: "Ошибка восстановления." else "Не удалось обработать файл доступа."
    } finally {
        busy.value = false
        // Cleared in both modes and after failures, so each restore needs the file loaded again.
        restoreBytes.value = null
    }
}
