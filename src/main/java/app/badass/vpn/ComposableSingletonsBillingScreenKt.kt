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
    internal val connectButton: @Composable RowScope.() -> Unit = { Text(text = "Перейти к подключению") }

    internal val emailLabel: @Composable () -> Unit = { Text(text = "Email для чека") }

    internal val checkPaymentButton: @Composable RowScope.() -> Unit = { Text(text = "Проверить платёж") }

    internal val saveAccessButton: @Composable RowScope.() -> Unit = { Text(text = "Сохранить доступ") }

    internal val restorePurchaseButton: @Composable RowScope.() -> Unit = { Text(text = "Восстановить покупку") }

    internal val cancelButton: @Composable RowScope.() -> Unit = { Text(text = "Отмена") }

    internal val passwordLabel: @Composable () -> Unit = { Text(text = "Пароль") }

    internal val repeatPasswordLabel: @Composable () -> Unit = { Text(text = "Повторите пароль") }

    internal val closeAndCheckPaymentButton: @Composable RowScope.() -> Unit = { Text(text = "Закрыть и проверить платёж") }
}
