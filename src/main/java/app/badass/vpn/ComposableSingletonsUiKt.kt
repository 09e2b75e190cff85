/*
 * Holds fixed Compose content for the main UI as values in a singleton object: button and dialog
 * labels, a text-field label, an about block and a screen preview. Each val is created once with
 * the object, so callers always pass the same lambda instance. RowScope receivers fit button
 * content slots, and the ColumnScope one stacks several texts vertically. The receiverless ones
 * fit title, text or label slots. Colors come from the package-level Gold and Muted values.
 */
package app.badass.vpn

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object ComposableSingletonsUiKt {
    internal val hideButton: @Composable RowScope.() -> Unit =
        { Text(text = "Скрыть", color = Gold) }

    internal val selectButton: @Composable RowScope.() -> Unit =
        { Text(text = "Выбрать") }

    /**
     * The three Text calls stack in the caller's column: a bold name line, then two 12 sp lines in
     * the Muted color.
     */
    internal val about: @Composable ColumnScope.() -> Unit = {
        Text(text = "BADASS VPN 1.3.0", fontWeight = FontWeight.Bold)
        Text(text = "Kotlin · Jetpack Compose · AmneziaWG", color = Muted, fontSize = 12.sp)
        Text(
            text = "После подтверждения оплаты доступ выдаётся приложению автоматически. Ключ устройства хранится зашифрованным и не отправляется на сервер.",
            color = Muted,
            fontSize = 12.sp,
        )
    }

    internal val saveButton: @Composable RowScope.() -> Unit = { Text(text = "Сохранить") }

    internal val cancelImportButton: @Composable RowScope.() -> Unit = { Text(text = "Отмена") }

    internal val importTitle: @Composable () -> Unit =
        { Text(text = "Импорт конфигурации", color = Gold) }

    internal val serverNameLabel: @Composable () -> Unit = { Text(text = "Название сервера") }

    internal val deleteButton: @Composable RowScope.() -> Unit = { Text(text = "Удалить") }

    internal val cancelDeleteButton: @Composable RowScope.() -> Unit = { Text(text = "Отмена") }

    internal val deleteTitle: @Composable () -> Unit = { Text(text = "Удалить профиль?") }

    internal val deleteWarning: @Composable () -> Unit =
        { Text(text = "Для повторного подключения понадобится исходный .conf.") }

    // Preview of the main screen with access granted
    internal val preview: @Composable () -> Unit = {
        BadassScreen(state = VpnState(managedAllowed = true))
    }
}
