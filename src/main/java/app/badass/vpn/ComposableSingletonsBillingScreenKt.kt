/*
 * Holds fixed Compose content for the billing screen's buttons and text fields as values in a
 * singleton object. Each lambda is created once with the object, so every caller gets the same
 * instance. Lambdas with a RowScope receiver fit button content slots. The receiverless ones fit
 * slots such as a text field's label.
 */
package app.badass.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsBillingScreenKt {
    internal val lambdaNeg626398588: @Composable RowScope.() -> Unit = { Text(text = "Перейти к подключению") }

    internal val lambdaNeg1823988651: @Composable () -> Unit = { Text(text = "Email для чека") }

    internal val lambda808473597: @Composable RowScope.() -> Unit = { Text(text = "Проверить платёж") }

    internal val lambdaNeg606260250: @Composable RowScope.() -> Unit = { Text(text = "Сохранить доступ") }

    internal val lambdaNeg321124347: @Composable RowScope.() -> Unit = { Text(text = "Восстановить покупку") }

    internal val lambda30882213: @Composable RowScope.() -> Unit = { Text(text = "Отмена") }

    internal val lambdaNeg243595185: @Composable () -> Unit = { Text(text = "Пароль") }

    internal val lambdaNeg89415916: @Composable () -> Unit = { Text(text = "Повторите пароль") }

    internal val lambda1097929866: @Composable RowScope.() -> Unit = { Text(text = "Закрыть и проверить платёж") }
}
