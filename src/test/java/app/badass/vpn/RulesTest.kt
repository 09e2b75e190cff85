/*
 * Checks, below the UI, the rules that the user flows depend on. These are refusals and the size
 * bound when importing a .conf, cleaning of profile names and the ban on duplicates, the profile
 * limit, and how selection moves after a delete. They also cover the managed profile's dependence
 * on the subscription, how ManagedConfig.assemble adds the key, the handshake and byte formatting
 * in StatusText, and the messages of billing refusals. Each controller call returns a Job, and
 * done() blocks on it, so assertions see the finished state. Stored profiles and preferences are
 * written first, and controller() then builds a VpnController over them.
 */
package app.badass.vpn

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.wireguard.crypto.KeyPair
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.crypto.KeyFormatException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** The rules the jobs rest on: import checks, names, limits, selection, managed access, status text, billing refusals. */
@RunWith(AndroidJUnit4::class)
class RulesTest {
    /**
     * The app object is built under the test runner, so app.vpn and app.billing are its single
     * controller and client.
     */
    private val app = ApplicationProvider.getApplicationContext<BadassApp>()
    /** A managed config as the billing server hands it out: no PrivateKey. */
    private val server = "[Interface]\nAddress = 10.66.0.2/32\nJc = 4\n\n[Peer]\nPublicKey = ${KeyPair().publicKey.toBase64()}\nEndpoint = vpn.example.com:51820\nAllowedIPs = 0.0.0.0/0\n"

    /**
     * Blocks the test thread until the controller's launched work is finished.
     */
    private fun Job.done() = runBlocking { join() }

    /**
     * Polls every 10 ms. If the condition is still false after 10 seconds, check throws
     * IllegalStateException and fails the test.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) { check(System.currentTimeMillis() < end); Thread.sleep(10) }
    }

    /** A controller over what is stored now, as a start of the app would make it. */
    private fun controller() = VpnController(app).also { waitFor { it.state.value.loaded } }

    /**
     * Writes the text into a cache file and stages its file Uri, as a picked document would
     * arrive.
     */
    private fun VpnController.stage(text: String) = stage(app.file(text.toByteArray())).done()

    @Test fun importRefusesWhatIsNotAWholeConfigUpTo64KiB() {
        val vpn = controller()
        val good = conf(1)
        // The newline and each "#" take one byte, so padded is exactly ConfigImport.LIMIT bytes
        // long. It must still be accepted, while "$padded#", one byte over, must be refused.
        val padded = good + "\n" + "#".repeat(ConfigImport.LIMIT - good.toByteArray().size - 1)
        // Refused inputs: no Address, no [Peer] section, no Endpoint, an added PostUp line, plain
        // text, and one byte over the limit. Each must give an «Импорт отклонён.» error and leave
        // nothing staged.
        for (bad in listOf(good.replace(Regex("Address.*"), ""), good.substringBefore("[Peer]"), good.replace(Regex("Endpoint.*"), ""),
                good.replace("DNS", "PostUp = iptables -F\nDNS"), "not a config", "$padded#")) {
            vpn.stage(bad)
            assertTrue(vpn.state.value.error!!.startsWith("Импорт отклонён."))
            assertNull(vpn.state.value.staged)
        }
        vpn.stage(padded)
        assertNotNull(vpn.state.value.staged)
    }

    @Test fun namesAreCleanedBlankOnesAndDuplicatesRefused() {
        val vpn = controller()
        val text = conf(1)
        vpn.stage(text)
        vpn.acceptImport(" \t ").done()
        assertEquals("Введите название сервера.", vpn.state.value.error)
        // A leading space, a BEL control character and a trailing newline are dropped. The name is
        // expected to end up as 48 characters: the 4 letters of «Офис» plus 44 of the 60 "x".
        vpn.acceptImport(" \u0007Офис" + "x".repeat(60) + "\n").done()
        assertEquals("Офис" + "x".repeat(44), vpn.state.value.profiles.single().name)
        // Staging the same text after it has been saved must be refused as a duplicate.
        vpn.stage(text)
        assertEquals("Эта конфигурация уже импортирована.", vpn.state.value.error)
    }

    @Test fun theThirtyThirdProfileIsRefused() {
        // 32 profiles are already stored before the controller loads, so conf(33) is the first one
        // over the limit.
        ProfileStore(app).write((1..32).map { Profile("p$it", "P$it", conf(it)) })
        val vpn = controller()
        vpn.stage(conf(33))
        assertEquals("Достигнут лимит: 32 профиля.", vpn.state.value.error)
    }

    @Test fun deletingTheSelectedProfileSelectsTheFirstRemaining() {
        ProfileStore(app).write(listOf("a", "b", "c").mapIndexed { index, id -> Profile(id, id, conf(index + 1)) })
        app.getSharedPreferences("ui", Context.MODE_PRIVATE).edit().putString("selected", "b").commit()
        val vpn = controller()
        // Deleting the selected "b" moves the selection to "a", the first one left. Deleting "c"
        // leaves "a" selected, and deleting the last one leaves no selection. Each result must
        // also be persisted in the "ui" preferences.
        for ((id, selected) in listOf("b" to "a", "c" to "a", "a" to null)) {
            vpn.delete(id).done()
            assertEquals(selected, vpn.state.value.selected)
            assertEquals(selected, app.getSharedPreferences("ui", Context.MODE_PRIVATE).getString("selected", null))
        }
    }

    @Test fun theManagedProfileNeedsTheSubscriptionAndLosesTheTunnelWithIt() {
        val vpn = app.vpn
        waitFor { vpn.state.value.loaded }
        runBlocking { vpn.installManagedProfile(ManagedConfig.assemble(server, KeyPair().privateKey.toBase64())) }
        vpn.managedSubscription(false)
        // With no subscription the managed profile must be refused before any service starts.
        vpn.requestConnection(ManagedConfig.PROFILE_ID).done()
        assertEquals("Проверьте подписку на вкладке «Тарифы».", vpn.state.value.error)
        vpn.managedSubscription(true)
        ShadowVpnService.setPrepareResult(null)
        vpn.requestConnection(ManagedConfig.PROFILE_ID).done()
        // The test builds the service from the intent that requestConnection started and runs its
        // start command, which leads to connect.
        Robolectric.buildService(SessionService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        waitFor { vpn.state.value.phase == Phase.UP }
        // Losing the subscription while UP must bring the tunnel down.
        vpn.managedSubscription(false)
        waitFor { vpn.state.value.phase == Phase.DOWN }
    }

    @Test fun managedConfigTakesOnlyTheDevicesKey() {
        val key = KeyPair().privateKey.toBase64()
        // The expected output puts Jc before Address and the key right after, in place of the
        // missing PrivateKey line. A server config that already has a PrivateKey is refused, and
        // so is a device key that does not parse.
        assertTrue(ManagedConfig.assemble(server, key).startsWith("[Interface]\nJc = 4\nAddress = 10.66.0.2/32\nPrivateKey = $key\n"))
        assertThrows(IllegalArgumentException::class.java) { ManagedConfig.assemble(server.replace("Jc", "PrivateKey = $key\nJc"), key) }
        assertThrows(KeyFormatException::class.java) { ManagedConfig.assemble(server, "not a key") }
    }

    @Test fun statusTextCountsFreshHandshakesAndBinaryUnits() {
        val now = 1_000_000_000L
        // Zero timestamps mean no handshake yet. A handshake exactly 180_000 ms old still counts
        // as recent, one 180_001 ms old does not, and one stamped in the future does not count
        // either.
        assertEquals("Ожидание handshake", StatusText.handshake(listOf(0, 0), now))
        assertEquals("Недавний handshake: 2 / 2", StatusText.handshake(listOf(now, now - 180_000), now))
        assertEquals("Часть peers отвечает: 1 / 2", StatusText.handshake(listOf(now - 1, now - 180_001), now))
        assertEquals("Нет недавнего handshake", StatusText.handshake(listOf(now + 1), now))
        // Units are binary: 1023 stays in bytes, 1024 is 1.0 KiB, 1_572_864 is 1.5 × 1_048_576,
        // shown as 1.50 MiB, and 1_610_612_736 is 1.5 × 2^30, shown as 1.50 GiB.
        assertEquals(listOf("1023 B", "1.0 KiB", "1.50 MiB", "1.50 GiB"), listOf(1023L, 1024L, 1_572_864L, 1_610_612_736L).map(StatusText::bytes))
    }

    @Test fun billingRefusalsCarryTheirMessage() {
        BillingStandIn().use { billing ->
            app.useBilling(billing)
            // The default BillingStandIn counts nothing as paid, so provision gets the server's
            // refusal text as a BillingProblem.
            assertEquals("Подписка не оплачена.", assertThrows(BillingProblem::class.java) { app.billing.provision() }.message)
            val backup = app.billing.exportBackup("a long password")
            // A 20-byte copy is shorter than the 28-byte salt and nonce header. Changing byte 40
            // alters the ciphertext, so the AES-GCM tag check fails. Both errors are caught and
            // reported with the one recovery message.
            for (damaged in listOf(backup.copyOf(20), backup.copyOf().apply { this[40] = (this[40] + 1).toByte() }))
                assertEquals("Неверный пароль или повреждённый файл доступа.",
                    assertThrows(BillingProblem::class.java) { app.billing.restoreBackup(damaged, "a long password") }.message)
        }
    }
}
