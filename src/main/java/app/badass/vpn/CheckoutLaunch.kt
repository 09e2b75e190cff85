/*
 * Places an order for the selected item and email, then keeps a ct- confirmation token or falls
 * back to refresh; busy frames the attempt and errors become a message.
 */
package app.badass.vpn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun checkoutLaunch(
    busy: androidx.compose.runtime.MutableState<Boolean>,
    client: BillingClient,
    selected: androidx.compose.runtime.MutableState<String>,
    email: androidx.compose.runtime.MutableState<String>,
    checkoutToken: androidx.compose.runtime.MutableState<String>,
    onAccess: (Boolean) -> Unit,
    onManagedConfig: suspend (String) -> Unit,
    available: androidx.compose.runtime.MutableState<Boolean>,
    test: androidx.compose.runtime.MutableState<Boolean>,
    message: androidx.compose.runtime.MutableState<String>,
    catalog: androidx.compose.runtime.MutableState<List<Triple<String, String, String>>>,
    accessReady: androidx.compose.runtime.MutableState<Boolean>,
    entitlement: androidx.compose.runtime.MutableState<String>
) {
    busy.value = true
    try {
        // The order request runs on the IO dispatcher.
        val order = withContext(Dispatchers.IO) { orderCheckout(client, selected, email) }
        // Kept only with the ct- prefix: "ct-42" is stored, while a missing or differently
        // prefixed value leads to refresh.
        val token = order.optString("confirmation_token").takeIf { it.startsWith("ct-") }
        if (token != null) checkoutToken.value = token
        else refresh(
            client,
            onAccess,
            onManagedConfig,
            busy,
            available,
            test,
            message,
            catalog,
            accessReady,
            entitlement
        )
    } catch (problem: Exception) {
        // A BillingProblem shows its own text; any other error asks the user to check the payment
        // status before retrying.
        message.value =
            if (problem is BillingProblem) problem.message ?: "Оплата не открылась."
            else "Не удалось создать платёж. Проверьте его статус перед новой попыткой."
    } finally {
        // Runs in finally, so busy ends false after success, refresh or failure.
        busy.value = false
    }
}
