/*
 * A Compose dispose hook that stops loading, clears history and finally destroys the WebView it
 * wraps.
 */
package app.badass.vpn

import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult

private class WebViewDisposer(private val webView: WebView) : DisposableEffectResult {
    override fun dispose() {
        webView.stopLoading()
        webView.clearHistory()
        webView.destroy()
    }
}
