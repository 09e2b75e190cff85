/*
 * Writes backup bytes to a content URI on the IO dispatcher. It then sets a status message in a
 * Compose state to either success or failure.
 */
package app.badass.vpn

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun saveBackup(
    context: Context,
    uri: Uri,
    data: ByteArray,
    message: MutableState<String>,
) {
    try {
        withContext(Dispatchers.IO) {
            // checkNotNull turns a null stream into an exception, which is reported as a failure.
            checkNotNull(context.contentResolver.openOutputStream(uri)).use { it.write(data) }
        }
        message.value = "Файл доступа сохранён. Храните пароль отдельно."
    } catch (e: Exception) {
        message.value = "Не удалось сохранить файл доступа."
    }
}
