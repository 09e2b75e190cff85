/*
 * Forwards the client, callbacks and UI states to refresh unchanged and returns whatever refresh
 * returns.
 */
package app.badass.vpn

/**
 * Takes the same parameters as refresh in the same order, so callers can pass their states
 * straight through.
 */
internal suspend fun refreshLaunch(
    client: BillingClient,
    onAccess: (Boolean) -> Unit,
    onManagedConfig: suspend (String) -> Unit,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    available: androidx.compose.runtime.MutableState<Boolean>,
    test: androidx.compose.runtime.MutableState<Boolean>,
    message: androidx.compose.runtime.MutableState<String>,
    catalog: androidx.compose.runtime.MutableState<List<Triple<String, String, String>>>,
    accessReady: androidx.compose.runtime.MutableState<Boolean>,
    entitlement: androidx.compose.runtime.MutableState<String>
) =
    refresh(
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
