/*
 * Drives the subscription flows through the real MainActivity UI, with BillingClient pointed at a
 * BillingStandIn over its "api" setting. Each test opens «Тарифы» through openTariffs, which waits
 * out the first status refresh. The tests cover plan choice and email checks, an unpaid order, a
 * paid check that installs and connects the managed profile, saving a recovery file and restoring
 * access from one. Results are read from the screen and also from the app's billing client,
 * controller and profile store.
 */
package app.badass.vpn

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import android.net.Uri
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** B1-B5, through the «Тарифы» tab of MainActivity against the billing stand-in. */
@RunWith(AndroidJUnit4::class)
class BillingJobsTest {
    /**
     * The compose rule launches MainActivity fresh for each test.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val activity get() = compose.activity
    private val app get() = activity.application as BadassApp
    /**
     * Remembered so that stop() can close whichever server a test opened.
     */
    private var server: BillingStandIn? = null

    /** Test code alone makes the stand-in count an order as paid. */
    private class PaidStandIn : BillingStandIn() { override fun paid(order: JSONObject) = true }

    @After fun stop() { server?.close() }

    /**
     * Pointing billing at the server has to come before the tab opens, because opening «Тарифы»
     * starts a refresh against that address.
     */
    private fun openTariffs(stand: BillingStandIn = BillingStandIn()) {
        server = stand
        activity.useBilling(stand)
        compose.onNodeWithText("Тарифы").performClick()
        compose.waitForRefresh()
    }

    /**
     * Scrolls first, because the tab's controls may lie below the visible part of the scrolling
     * column.
     */
    private fun button(text: String) = compose.onNodeWithText(text).performScrollTo()

    /**
     * Sends an order with the plan that is selected at the moment and waits for the payment
     * dialog's «Закрыть» button.
     */
    private fun pay(email: String = "buyer@example.com") {
        compose.onNodeWithText("Электронная почта для чека").performScrollTo().performTextInput(email)
        button("Открыть тестовую оплату").performClick()
        compose.waitForText("Закрыть")
    }

    @Test fun showsPlansSubscriptionAndChecksTheEmail() {
        openTariffs()
        compose.onNodeWithText("Подписка не активна").assertExists()
        // Tapping the empty-dot plan row must redraw it with the filled dot, which shows the
        // selection changed.
        button("○  1 год — 1290 ₽").performClick()
        compose.waitForText("●  1 год — 1290 ₽")
        compose.onNodeWithText("Электронная почта для чека").performScrollTo().performTextInput("buyer@example")
        // "buyer@example" has no dot after the @ part and must keep the order button disabled; the
        // full address enables it.
        button("Открыть тестовую оплату").assertIsNotEnabled()
        compose.onNodeWithText("buyer@example").performTextReplacement("buyer@example.com")
        button("Открыть тестовую оплату").assertIsEnabled()
    }

    @Test fun orderOpensThePaymentAndClosingItChecksAgainUnpaid() {
        openTariffs()
        pay()
        compose.onNodeWithText("Откройте подтверждение ЮKassa в приложении.").assertExists()
        // No plan was tapped, so the pending order is expected to carry the default plan, "month",
        // and the email as typed.
        assertEquals("month", app.billing.pending()!!.getString("plan_id"))
        assertEquals("buyer@example.com", app.billing.pending()!!.getString("email"))
        compose.onNodeWithText("Закрыть").performClick()
        // Closing the payment dialog starts a new status check; waitForRefresh waits until it has
        // finished.
        compose.waitForText("Тестовый режим: деньги не списываются.")
        compose.waitForRefresh()
        compose.onNodeWithText("Закрыть").assertDoesNotExist()
        button("Проверить оплату").performClick()
        compose.waitForRefresh()
        compose.onNodeWithText("Подписка не активна").assertExists()
        // An unpaid check must neither offer «Подключиться» nor install any profile.
        compose.onNodeWithText("Подключиться").assertDoesNotExist()
        assertTrue(app.vpn.state.value.profiles.isEmpty())
    }

    @Test fun aPaidCheckInstallsTheManagedProfileAndConnects() {
        openTariffs(PaidStandIn())
        pay()
        compose.onNodeWithText("Закрыть").performClick()
        compose.waitForText("Подключиться")
        compose.onNodeWithText("Тестовая подписка до", substring = true).assertExists()
        // The paid check must have written exactly one profile to disk, the managed one, with the
        // server's Jc line and a PrivateKey filled in on the device.
        val managed = ProfileStore(activity).read().single()
        assertEquals(ManagedConfig.PROFILE_ID, managed.id)
        assertTrue(managed.config.contains("Jc = 4") && managed.config.contains("PrivateKey = "))
        compose.onNodeWithText("Подключиться").performClick()
        // Clearing the prepare result makes later prepare calls return null. answer(null) then
        // returns RESULT_OK for the consent screen that is already open, so the consent callback
        // starts the connection.
        ShadowVpnService.setPrepareResult(null)
        activity.answer(null)
        compose.waitUntil { shadowOf(app).peekNextStartedService() != null }
        compose.onNodeWithText("●  BADASS VPN").assertExists()
        // The connection request must start SessionService with the managed id in its "profile"
        // extra.
        assertEquals(ManagedConfig.PROFILE_ID, shadowOf(app).nextStartedService.getStringExtra("profile"))
    }

    /**
     * "eleven-char" has 11 characters and keeps «Сохранить» disabled even when both fields match.
     * Adding "s" to one field alone gives 12 against 11 characters, a mismatch that stays
     * disabled. Adding it to both gives a matching 12-character "eleven-chars", which enables
     * saving.
     */
    @Test fun savesTheRecoveryFileWithAPasswordOfTwelveRepeated() {
        openTariffs()
        button("Сохранить файл восстановления").performClick()
        compose.onNodeWithText("Пароль").performTextInput("eleven-char")
        compose.onNodeWithText("Повторите пароль").performTextInput("eleven-char")
        compose.onNode(hasText("Сохранить") and hasAnyAncestor(isDialog())).assertIsNotEnabled()
        compose.onNodeWithText("Пароль").performTextInput("s")
        compose.onNode(hasText("Сохранить") and hasAnyAncestor(isDialog())).assertIsNotEnabled()
        compose.onNodeWithText("Повторите пароль").performTextInput("s")
        compose.onNode(hasText("Сохранить") and hasAnyAncestor(isDialog())).performClick()
        compose.waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val written = ByteArrayOutputStream()
        // The document Uri is given an in-memory stream, so the bytes the app writes for the
        // save-file request can be read back afterwards.
        val target = Uri.parse("content://documents/badass-access-recovery.bin")
        shadowOf(activity.contentResolver).registerOutputStream(target, written)
        activity.answer(target)
        compose.waitForText("Файл восстановления сохранён.")
        // Decrypting with the 12-character password proves the saved file holds this device's
        // access; a wrong key or damaged bytes would throw BillingProblem.
        app.billing.restoreBackup(written.toByteArray(), "eleven-chars")
    }

    @Test fun restoresAccessFromTheFileWithItsPassword() {
        // A second BillingClient with its own in-memory access orders the year plan on the paying
        // server and exports that access under a password. This makes a file that the app's own
        // client does not yet match.
        val elsewhere = BillingClient(activity)
        val server = PaidStandIn()
        activity.useBilling(server)
        elsewhere.order("year", "buyer@example.com")
        val file = activity.file(elsewhere.exportBackup("correct horse battery"))
        openTariffs(server)
        compose.onNodeWithText("Подписка не активна").assertExists()
        // The wrong password must produce the recovery error. The right one must replace the
        // access and show the paid subscription, and each round starts again from the restore
        // button.
        for ((typed, result) in listOf("wrong password!" to "Неверный пароль или повреждённый файл доступа.", "correct horse battery" to "Тестовая подписка до")) {
            button("Восстановить доступ из файла").performClick()
            activity.answer(file)
            compose.waitForText("Восстановление покупки")
            compose.onNodeWithText("Пароль").performTextInput(typed)
            compose.onNode(hasText("Восстановить") and hasAnyAncestor(isDialog())).performClick()
            compose.waitForText(result, substring = true)
        }
        // After a restore the managed profile is expected to be installed and stored, just as
        // after a paid check.
        compose.waitForText("Подключиться")
        assertNotEquals(null, ProfileStore(activity).read().singleOrNull { it.id == ManagedConfig.PROFILE_ID })
    }
}
