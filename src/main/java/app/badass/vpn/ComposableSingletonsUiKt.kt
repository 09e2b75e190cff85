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
    internal val lambdaNeg1660286621: @Composable RowScope.() -> Unit =
        { Text(text = "Скрыть", color = Gold) }

    internal val lambdaNeg471915090: @Composable RowScope.() -> Unit =
        { Text(text = "Выбрать") }

    /**
     * The three Text calls stack in the caller's column: a bold name line, then two 12 sp lines in
     * the Muted color.
     */
    internal val lambda1236320194: @Composable ColumnScope.() -> Unit = {
        Text(text = "BADASS VPN 1.3.0", fontWeight = FontWeight.Bold)
        Text(text = "Kotlin · Jetpack Compose · AmneziaWG", color = Muted, fontSize = 12.sp)
        Text(
            text = "После подтверждения оплаты доступ выдаётся приложению автоматически. Ключ устройства хранится зашифрованным и не отправляется на сервер.",
            color = Muted,
            fontSize = 12.sp,
        )
    }

    internal val lambda1948362935: @Composable RowScope.() -> Unit = { Text(text = "Сохранить") }

    internal val lambdaNeg333241867: @Composable RowScope.() -> Unit = { Text(text = "Отмена") }

    internal val lambdaNeg182373232: @Composable () -> Unit =
        { Text(text = "Импорт конфигурации", color = Gold) }

    internal val lambdaNeg324475745: @Composable () -> Unit = { Text(text = "Название сервера") }

    internal val lambda1175112264: @Composable RowScope.() -> Unit = { Text(text = "Удалить") }

    internal val lambda1976043978: @Composable RowScope.() -> Unit = { Text(text = "Отмена") }

    internal val lambdaNeg9603825: @Composable () -> Unit = { Text(text = "Удалить профиль?") }

    internal val lambdaNeg1756621616: @Composable () -> Unit =
        { Text(text = "Для повторного подключения понадобится исходный .conf.") }

    // Preview of the main screen with access granted
    internal val lambda1387463278: @Composable () -> Unit = {
        BadassScreen(state = VpnState(managedAllowed = true))
    }
}
