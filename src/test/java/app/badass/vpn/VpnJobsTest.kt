/*
 * Drives MainActivity by its on-screen Russian labels and checks each result in up to three
 * places: the controller's state flow, the profiles written by ProfileStore, and the "ui" shared
 * preferences. Profiles come in through import(), which answers the file picker with a config's
 * bytes, names it in the dialog and waits for it to reach the state. connect() plays the system's
 * VPN consent and returns the started SessionService, which each connection test then starts,
 * stops or makes fail through Robolectric.
 */
package app.badass.vpn

import android.app.ForegroundServiceStartNotAllowedException
import android.content.Context
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

/** V1-V8, through MainActivity and the app's VpnController as BadassApp joins them. */
@RunWith(AndroidJUnit4::class)
class VpnJobsTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Getters rather than stored values, so each read goes through the rule's current activity and
     * its application's controller.
     */
    private val activity get() = compose.activity
    private val vpn get() = (activity.application as BadassApp).vpn
    /**
     * Holds the keys "selected", "serverNumber", "hide" and "secure" that the tests below write or
     * check.
     */
    private val ui get() = activity.getSharedPreferences("ui", Context.MODE_PRIVATE)

    private fun import(text: String, name: String) {
        compose.onNodeWithText("Импорт .conf").performScrollTo().performClick()
        activity.answer(activity.file(text.toByteArray()))
        compose.waitForText("Импорт конфигурации")
        compose.onNode(hasSetTextAction()).performTextReplacement(name)
        compose.onNodeWithText("Сохранить").performClick()
        // Only a profile that has reached the controller's state counts as imported, so callers
        // can use it at once.
        compose.waitUntil { vpn.state.value.profiles.any { it.name == name } }
    }

    /** Connects the selected profile as the app does after the system's VPN consent, and builds the service it starts. */
    private fun connect(): ServiceController<SessionService> {
        compose.onNodeWithText("Подключить").performClick()
        // A null prepare result means consent is already given, so answering the pending result
        // with null goes straight on to starting the service.
        ShadowVpnService.setPrepareResult(null)
        activity.answer(null)
        compose.waitUntil(5_000) { shadowOf(activity.application).peekNextStartedService() != null }
        val started = shadowOf(activity.application).nextStartedService
        // The service intent must carry the selected profile's id under "profile".
        assertEquals(vpn.state.value.selected, started.getStringExtra("profile"))
        return Robolectric.buildService(SessionService::class.java, started).create()
    }

    @Test fun startLoadsStoredProfilesSelectionServerAndSettings() {
        compose.waitUntil { vpn.state.value.loaded }
        compose.onNodeWithText("Отключено").assertExists()
        compose.onNodeWithText("Тарифы").assertExists()
        compose.onNodeWithText("BADASS VPN 1.3.0").assertExists()
        ProfileStore(activity).write(listOf(Profile("a", "A", conf(1)), Profile("b", "B", conf(2))))
        // "secure" is left unset here, so the secureScreen check below shows its default is on.
        ui.edit().putString("selected", "b").putInt("serverNumber", 70).putBoolean("hide", true).commit()
        val next = VpnController(activity)
        compose.waitUntil { next.state.value.loaded }
        with(next.state.value) {
            assertEquals(listOf("A", "B"), profiles.map { it.name })
            assertEquals("b", selected)
            // The stored 70 is expected back as 50.
            assertEquals(50, serverNumber)
            assertTrue(hideEndpoint && secureScreen && !storageLocked)
        }
        // A truncated JSON array makes the store unreadable; the new controller must report it as
        // locked and leave the file's bytes untouched, as checked below.
        val stored = File(activity.filesDir, "profiles.json").apply { writeText("[{\"id\":") }
        val locked = VpnController(activity)
        compose.waitUntil { locked.state.value.loaded }
        assertTrue(locked.state.value.storageLocked)
        assertTrue(locked.state.value.error!!.startsWith("Не удалось открыть хранилище"))
        assertEquals("[{\"id\":", stored.readText())
    }

    @Test fun importAsksForANameAndKeepsAmneziaLines() {
        import(conf(1, "Jmin = 40"), "Дом")
        compose.onNodeWithText("Конфигурация импортирована.").assertExists()
        compose.onNodeWithText("vpn1.example.com:51820", substring = true).assertExists()
        val saved = ProfileStore(activity).read().single()
        assertEquals("Дом", saved.name)
        assertTrue(saved.config.startsWith("[Interface]\nJc = 4\nH1 = 1\nJmin = 40\n"))
        compose.onNodeWithText("Импорт .conf").performScrollTo().performClick()
        activity.answer(activity.file(conf(2).toByteArray()))
        compose.waitForText("Импорт конфигурации")
        // Cancelling a staged import must clear it without saving, so one profile stays stored.
        compose.onNodeWithText("Отмена").performClick()
        compose.waitUntil { vpn.state.value.staged == null }
        compose.onNodeWithText("Импорт конфигурации").assertDoesNotExist()
        assertEquals(1, ProfileStore(activity).read().size)
    }

    @Test fun selectsAProfileAndAServerNumber() {
        import(conf(1), "A")
        import(conf(2), "B")
        // Index 1 is B's button; the "●" mark then moves to B.
        compose.onAllNodesWithText("Выбрать")[1].performScrollTo().performClick()
        compose.waitForText("●  B")
        // One press of "+" is expected to show server 2 and store 2.
        compose.onNodeWithText("+").performScrollTo().performClick()
        compose.waitForText("Сервер 2")
        assertEquals(vpn.state.value.profiles[1].id, ui.getString("selected", null))
        assertEquals(2, ui.getInt("serverNumber", 0))
    }

    @Test fun deletesAfterConfirmation() {
        import(conf(1), "A")
        import(conf(2), "B")
        compose.onAllNodesWithText("Удалить")[0].performScrollTo().performClick()
        compose.onNodeWithText("Удалить профиль?").assertExists()
        // The list rows also carry "Удалить" buttons, so the confirm button is found by its dialog
        // ancestor; index 0 above chose A.
        compose.onNode(hasText("Удалить") and hasAnyAncestor(isDialog())).performClick()
        compose.waitForText("●  B")
        assertEquals(listOf("B"), ProfileStore(activity).read().map { it.name })
    }

    @Test fun connectsAfterConsentThroughTheForegroundService() {
        import(conf(1), "A")
        // Flags 0 and start id 1 run onStartCommand, which must post a foreground notification
        // with the ic_vpn icon.
        val service = connect().startCommand(0, 1).get()
        val icon = shadowOf(service).lastForegroundNotification.smallIcon.resId
        assertEquals("ic_vpn", activity.resources.getResourceEntryName(icon))
        compose.waitForText("Подключено")
        compose.waitForText("↓ 0 B · 0 B/с")
        compose.onNodeWithText("Ожидание handshake").assertExists()
    }

    @Test fun aServiceThatCannotStartFailsTheConnection() {
        import(conf(1), "A")
        val service = connect()
        // startForeground now throws the system's background-start refusal; the service must stop
        // itself and the UI must show a connection error.
        shadowOf(service.get()).setThrowInStartForeground(ForegroundServiceStartNotAllowedException("background"))
        service.startCommand(0, 1)
        compose.waitForText("Ошибка подключения")
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test fun disconnectsAndStopsTheService() {
        import(conf(1), "A")
        val service = connect().startCommand(0, 1).get()
        compose.waitForText("Подключено")
        compose.onNodeWithText("Отключить").performClick()
        compose.waitForText("Отключено")
        compose.waitUntil { shadowOf(service).isStoppedBySelf }
    }

    @Test fun settingsSecureTheScreenAndHideTheEndpoint() {
        import(conf(1), "A")
        // The screen starts secured; one toggle clears FLAG_SECURE and stores "secure" as false.
        assertTrue(activity.window.attributes.flags and FLAG_SECURE != 0)
        compose.onNodeWithText("Защита экрана").performScrollTo().performClick()
        compose.waitUntil { activity.window.attributes.flags and FLAG_SECURE == 0 }
        compose.onNodeWithText("Скрывать endpoint").performScrollTo().performClick()
        compose.waitForText("Endpoint скрыт")
        // With the endpoint hidden, the imported host and port must not appear anywhere on screen.
        compose.onNodeWithText("vpn1.example.com:51820", substring = true).assertDoesNotExist()
        assertFalse(ui.getBoolean("secure", true))
    }

    @Test fun aMessageIsHiddenWithSkryt() {
        import(conf(1), "A")
        // The import leaves its success message on screen; "Скрыть" must clear the error field in
        // the state and remove the text.
        compose.onNodeWithText("Скрыть").performClick()
        compose.waitUntil { vpn.state.value.error == null }
        compose.onNodeWithText("Конфигурация импортирована.").assertDoesNotExist()
    }
}
