/*
 * Draws the whole interface from one VpnState and reports each user action through a callback,
 * with no state of its own beyond the open tab, the name typed into the import dialog and the
 * profile awaiting delete confirmation. BadassScreen shows a dismissible error line and switches
 * between VpnTab and BillingScreen. It also shows a naming dialog whenever the state holds a
 * staged import. VpnTab shows the tunnel phase and traffic, the connect control, the server
 * number, the profile list and two switches. Most controls that change profiles are disabled while
 * the tunnel is active.
 */
package app.badass.vpn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Gold is the primary color of the dark scheme and of the phase title; Muted is used for the
 * secondary profile lines.
 */
val Gold = Color(0xFFE2B540)
val Muted = Color(0xFF9C9AA6)

/** The app's screen: the VPN tab for the controller's state and calls, and the «Тарифы» tab. */
@Composable
fun BadassScreen(
    state: VpnState,
    onImport: () -> Unit = {},
    onAccept: (String) -> Unit = {},
    onCancelImport: () -> Unit = {},
    onSelect: (String) -> Unit = {},
    onServer: (Int) -> Unit = {},
    onDelete: (String) -> Unit = {},
    onConnect: (String) -> Unit = {},
    onDisconnect: () -> Unit = {},
    onSetting: (secure: Boolean?, hide: Boolean?) -> Unit = { _, _ -> },
    onMessage: (String?) -> Unit = {},
    onManagedConfig: suspend (String) -> Unit = {},
    onAccess: (Boolean) -> Unit = {},
) {
    // rememberSaveable keeps the chosen tab across configuration changes such as rotation. Index 0
    // is VPN and index 1 is «Тарифы».
    var tab by rememberSaveable { mutableIntStateOf(0) }
    MaterialTheme(colorScheme = darkColorScheme(primary = Gold)) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                TabRow(tab) { listOf("VPN", "Тарифы").forEachIndexed { index, title -> Tab(tab == index, { tab = index }, text = { Text(title) }) } }
                // The error row stays until the user hides it, which clears the message through
                // onMessage(null).
                state.error?.let { text ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(text, Modifier.weight(1f))
                        TextButton({ onMessage(null) }, content = ComposableSingletonsUiKt.hideButton)
                    }
                }
                // Restoring from a file is offered only while no tunnel is active. Once the
                // billing tab reports that the managed profile is ready, onReady goes back to the
                // VPN tab and connects ManagedConfig.PROFILE_ID.
                if (tab == 1) BillingScreen(onManagedConfig, onAccess, canRestore = !state.active,
                    onReady = { tab = 0; onConnect(ManagedConfig.PROFILE_ID) })
                else VpnTab(state, onImport, onSelect, onServer, onDelete, onConnect, onDisconnect, onSetting)
            }
        }
        // remember is keyed on the staged id, so a newly staged config resets the field to its
        // proposed name instead of keeping the previous text. Dismissing the dialog cancels the
        // import.
        state.staged?.let { staged ->
            var name by remember(staged.id) { mutableStateOf(staged.name) }
            AlertDialog(onCancelImport, confirmButton = { TextButton({ onAccept(name) }, content = ComposableSingletonsUiKt.saveButton) },
                dismissButton = { TextButton(onCancelImport, content = ComposableSingletonsUiKt.cancelImportButton) },
                title = ComposableSingletonsUiKt.importTitle,
                text = { OutlinedTextField(name, { name = it }, singleLine = true, label = ComposableSingletonsUiKt.serverNameLabel) })
        }
    }
}

@Composable
private fun VpnTab(
    state: VpnState,
    onImport: () -> Unit,
    onSelect: (String) -> Unit,
    onServer: (Int) -> Unit,
    onDelete: (String) -> Unit,
    onConnect: (String) -> Unit,
    onDisconnect: () -> Unit,
    onSetting: (secure: Boolean?, hide: Boolean?) -> Unit,
) {
    // Holds the profile whose deletion is waiting for confirmation; null means no dialog is open.
    var deleting by remember { mutableStateOf<ProfileInfo?>(null) }
    val selected = state.selected
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(when (state.phase) {
            Phase.DOWN -> "Отключено"; Phase.STARTING -> "Подключение…"; Phase.UP -> "Подключено"
            Phase.STOPPING -> "Отключение…"; Phase.UNKNOWN -> "Состояние туннеля неизвестно"; Phase.ERROR -> "Ошибка подключения"
        }, style = MaterialTheme.typography.titleLarge, color = Gold)
        // Traffic totals, rates and handshake age are shown only in the UP phase. The handshake
        // line is measured against the wall clock at recomposition.
        if (state.phase == Phase.UP) {
            Text("↓ ${StatusText.bytes(state.rx)} · ${StatusText.bytes(state.downloadBytesPerSecond)}/с")
            Text("↑ ${StatusText.bytes(state.tx)} · ${StatusText.bytes(state.uploadBytesPerSecond)}/с")
            Text(StatusText.handshake(state.lastHandshakeAgeMillis, System.currentTimeMillis()), color = Muted)
        }
        // While active, the one button disconnects and is disabled while the controller is busy.
        // Otherwise it connects the selected profile, and needs a selection and unlocked storage.
        if (state.active) Button(onDisconnect, Modifier.fillMaxWidth(), enabled = !state.busy) { Text("Отключить") }
        else Button({ selected?.let(onConnect) }, Modifier.fillMaxWidth(), enabled = selected != null && !state.storageLocked) { Text("Подключить") }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each press sends the current server number plus or minus one to onServer. Both
            // buttons are locked while the tunnel is active.
            TextButton({ onServer(state.serverNumber - 1) }, enabled = !state.active) { Text("−") }
            Text("Сервер ${state.serverNumber}")
            TextButton({ onServer(state.serverNumber + 1) }, enabled = !state.active) { Text("+") }
        }
        state.profiles.forEach { profile ->
            Column {
                // The filled dot marks the selected profile; BillingJobsTest finds entries by this
                // exact prefix.
                Text((if (profile.id == selected) "●  " else "○  ") + profile.name, fontWeight = FontWeight.Bold)
                Text(if (state.hideEndpoint) "Endpoint скрыт" else profile.endpoint, color = Muted, fontSize = 12.sp)
                Text("AllowedIPs: " + profile.routes, color = Muted, fontSize = 12.sp)
                Text("DNS: " + (if (profile.dns) profile.dnsDisplay else "системный"), color = Muted, fontSize = 12.sp)
                Text(profile.appScope, color = Muted, fontSize = 12.sp)
                Row {
                    // Selecting is disabled for the profile that is already selected and while the
                    // tunnel is active.
                    TextButton({ onSelect(profile.id) }, enabled = !state.active && profile.id != selected, content = ComposableSingletonsUiKt.selectButton)
                    TextButton({ deleting = profile }, enabled = !state.active, content = ComposableSingletonsUiKt.deleteButton)
                }
            }
        }
        // Importing waits until the controller has loaded profiles and is refused while storage is
        // locked.
        OutlinedButton(onImport, Modifier.fillMaxWidth(), enabled = state.loaded && !state.storageLocked) { Text("Импорт .conf") }
        // Each switch passes null for the other setting, so one change leaves the other as it is.
        Setting("Защита экрана", state.secureScreen) { onSetting(it, null) }
        Setting("Скрывать endpoint", state.hideEndpoint) { onSetting(null, it) }
        Column(content = ComposableSingletonsUiKt.about)
    }
    // deleting is cleared before onDelete runs, so the dialog closes whatever the delete does.
    deleting?.let { profile ->
        AlertDialog({ deleting = null },
            confirmButton = { TextButton({ deleting = null; onDelete(profile.id) }, content = ComposableSingletonsUiKt.deleteButton) },
            dismissButton = { TextButton({ deleting = null }, content = ComposableSingletonsUiKt.cancelDeleteButton) },
            title = ComposableSingletonsUiKt.deleteTitle, text = ComposableSingletonsUiKt.deleteWarning)
    }
}

/**
 * The whole row is toggleable and carries the Switch role. The Switch gets a null onCheckedChange,
 * so it only shows the value and clicks go to the row.
 */
@Composable
private fun Setting(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f))
        Switch(checked, null)
    }
}
