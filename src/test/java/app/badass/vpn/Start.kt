package app.badass.vpn

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The app's start in its host, not a test: Robolectric starts BadassApp, then MainActivity, with
 * the billing stand-in on 127.0.0.1 as the server, and this prints what the screen shows on each
 * tab. Run it with the README's start command.
 */
@RunWith(AndroidJUnit4::class)
class Start {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private fun show(tab: String) {
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("== BADASS VPN, tab $tab ==\n" + texts.joinToString("\n"))
    }

    @Test fun run() = BillingStandIn().use { server ->
        compose.activity.useBilling(server)
        compose.waitUntil(10_000) { (compose.activity.application as BadassApp).vpn.state.value.loaded }
        show("VPN")
        compose.onNodeWithText("Тарифы").performClick()
        compose.waitForRefresh()
        show("Тарифы")
    }
}
