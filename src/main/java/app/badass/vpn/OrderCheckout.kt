/*
 * Places an order through the client with the current selection and email values.
 */
package app.badass.vpn

internal suspend fun orderCheckout(
    client: BillingClient,
    selected: androidx.compose.runtime.MutableState<String>,
    email: androidx.compose.runtime.MutableState<String>
) =
    client.order(selected.value, email.value)
