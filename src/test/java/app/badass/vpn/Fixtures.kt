package app.badass.vpn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.wireguard.crypto.KeyPair
import java.io.File
import org.robolectric.Shadows.shadowOf

/** An AmneziaWG .conf; [number] tells configs apart. */
fun conf(number: Int, extra: String = "") = """
    [Interface]
    PrivateKey = ${KeyPair().privateKey.toBase64()}
    Address = 10.8.0.$number/32
    DNS = 10.8.0.1
    Jc = 4
    H1 = 1
    $extra

    [Peer]
    PublicKey = ${KeyPair().publicKey.toBase64()}
    Endpoint = vpn$number.example.com:51820
    AllowedIPs = 0.0.0.0/0
""".trimIndent()

/** Points BillingClient's "api" setting at [server]. */
fun Context.useBilling(server: BillingStandIn) =
    getSharedPreferences("billing", Context.MODE_PRIVATE).edit().putString("api", server.address).commit()

/** A file in the app's cache, as a picker would hand it on. */
fun Context.file(bytes: ByteArray): Uri = Uri.fromFile(File.createTempFile("picked", ".bin", cacheDir).apply { writeBytes(bytes) })

/** Answers the picker or system screen that the app opened last, and returns what it asked for. */
fun Activity.answer(uri: Uri?, resultCode: Int = Activity.RESULT_OK): Intent {
    val started = shadowOf(this).nextStartedActivityForResult.intent
    shadowOf(this).receiveResult(started, resultCode, uri?.let { Intent().setData(it) })
    return started
}

/** Waits out a billing refresh: its controls stay disabled until it ends. */
fun ComposeTestRule.waitForRefresh() =
    waitUntil(10_000) { onAllNodes(hasText("Проверить оплату") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
