/*
 * Owns the VPN session and the saved profile list, and publishes both to the UI as one StateFlow
 * of VpnState. Most operations that touch profiles, the staged import or the phase run under one
 * Mutex on an IO coroutine scope, so UI calls take effect one at a time. At start it loads
 * profiles from ProfileStore, then polls the GoBackend tunnel once a second for traffic and
 * handshakes. Connecting takes two steps: requestConnection marks STARTING and starts
 * SessionService, and connect(id) raises the tunnel only while that same id is still STARTING.
 * Imports are also two steps: stage parses a file, and acceptImport names and saves it.
 */
package app.badass.vpn

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.SystemClock
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config
import java.util.UUID

class VpnController(private val context: Context) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so the polling loop and
     * later calls keep running.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    private val store = ProfileStore(context)
    private val preferences = context.getSharedPreferences("ui", Context.MODE_PRIVATE)
    /**
     * A stored server number outside 1..50 is clamped, so 0 becomes 1 and 99 becomes 50.
     */
    private val mutable = MutableStateFlow(VpnState(
        serverNumber = preferences.getInt("serverNumber", 1).coerceIn(1, 50),
        secureScreen = preferences.getBoolean("secure", true), hideEndpoint = preferences.getBoolean("hide", false)))
    val state = mutable.asStateFlow()
    private val profiles = mutableListOf<Profile>()
    private var staged: Profile? = null
    /**
     * Written from the backend callback and from coroutines, so it is volatile; the poll loop
     * reads it to know which peers to report.
     */
    @Volatile private var activeConfig: Config? = null

    /**
     * The backend is built on first use, which is the first poll, connect or disconnect that
     * reaches it.
     */
    private val backend by lazy { GoBackend(context) }
    private val tunnel = object : Tunnel {
        override fun getName() = "badass"
        // The backend may call this without the mutex; only a DOWN report is handled, resetting
        // traffic fields and dropping the active config.
        override fun onStateChange(newState: Tunnel.State) {
            if (newState == Tunnel.State.DOWN) {
                activeConfig = null
                mutable.update { it.copy(phase = Phase.DOWN, downloadBytesPerSecond = 0,
                    uploadBytesPerSecond = 0, lastHandshakeAgeMillis = emptyList(), connectedAt = 0) }
            }
        }
    }

    init {
        scope.launch {
            mutex.withLock {
                try {
                    // If the read fails, the catch below sets storageLocked, which later blocks
                    // installs, staging, deletes and connections.
                    profiles += store.read()
                    val infos = profiles.map(ConfigImport::info); var id = preferences.getString("selected", null)
                    // A saved selection is kept only if that profile still exists; otherwise the
                    // first profile is chosen, or null when the list is empty.
                    if (id == null || profiles.none { it.id == id }) id = profiles.firstOrNull()?.id
                    mutable.update { it.copy(profiles = infos, selected = id, loaded = true) }
                } catch (e: Exception) { mutable.update {
                    it.copy(loaded = true, storageLocked = true, error = "Не удалось открыть хранилище. Данные сохранены. При утрате ключа потребуется очистка данных приложения и повторный импорт.")
                } }
            }
            // Poll tunnel state and traffic once a second while the tunnel is up or its state is unknown.
            var previous = SystemClock.elapsedRealtime()
            while (isActive) {
                delay(1_000)
                mutex.withLock {
                    // While idle, the timestamp keeps moving, so the first rate after connecting
                    // is not averaged over the idle time.
                    if (state.value.phase !in listOf(Phase.UP, Phase.UNKNOWN)) { previous = SystemClock.elapsedRealtime(); return@withLock }
                    try {
                        if (backend.getState(tunnel) != Tunnel.State.UP) {
                            mutable.update { it.copy(phase = Phase.DOWN, downloadBytesPerSecond = 0, uploadBytesPerSecond = 0, lastHandshakeAgeMillis = emptyList(), connectedAt = 0, error = "Туннель остановлен системой.") }; return@withLock
                        }
                        val stats = backend.getStatistics(tunnel); val now = SystemClock.elapsedRealtime(); val elapsed = (now - previous).coerceAtLeast(1L)
                        // One entry per configured peer, in config order; a peer missing from the
                        // statistics yields 0.
                        val config = activeConfig; val ages = if (config != null) config.peers.map { stats.peer(it.publicKey)?.latestHandshakeEpochMillis() ?: 0L } else emptyList()
                        mutable.update { old ->
                            val rx = (stats.totalRx() - old.rx).coerceAtLeast(0L); val tx = (stats.totalTx() - old.tx).coerceAtLeast(0L)
                            old.copy(phase = Phase.UP, rx = stats.totalRx(), tx = stats.totalTx(), downloadBytesPerSecond = rx * 1_000 / elapsed,
                                uploadBytesPerSecond = tx * 1_000 / elapsed, lastHandshakeAgeMillis = ages)
                        }
                        previous = now
                    } catch (e: Exception) { mutable.update { it.copy(phase = Phase.UNKNOWN, downloadBytesPerSecond = 0, uploadBytesPerSecond = 0, lastHandshakeAgeMillis = emptyList(), error = "Не удалось проверить туннель. Попробуйте отключить VPN.") } }
                }
            }
        }
    }

    fun message(text: String?) = mutable.update { it.copy(error = text) }

    suspend fun installManagedProfile(text: String) = withContext(Dispatchers.IO) {
        mutex.withLock {
            check(state.value.loaded && !state.value.storageLocked)
            // Text is parsed and re-serialized, so the stored and compared form is the normalized
            // string, not the raw input.
            val config = ConfigImport.parse(text).toAwgQuickString()
            val profile = Profile(ManagedConfig.PROFILE_ID, "BADASS VPN", config)
            if (state.value.active) {
                // When the state reports active, the store is not rewritten; the same managed
                // profile must already exist with an identical config, otherwise check throws to
                // the caller.
                check(profiles.any { it.id == profile.id && it.config == config })
                mutable.update { it.copy(managedAllowed = true) }
            } else {
                // Any earlier managed profile is replaced rather than duplicated, and the limit of
                // 32 is checked after that replacement.
                val prepared = profiles.filter { it.id != profile.id } + profile
                check(prepared.size <= 32)
                store.write(prepared); profiles.clear(); profiles += prepared
                mutable.update { it.copy(profiles = prepared.map(ConfigImport::info), selected = profile.id, managedAllowed = true,
                    error = "Доступ получен. Выберите сервер для подключения.") }
            }
        }
    }

    fun managedSubscription(active: Boolean) {
        mutable.update { it.copy(managedAllowed = active) }
        // disconnect is only launched here and finishes later under the mutex.
        if (!active && state.value.selected == ManagedConfig.PROFILE_ID && state.value.active) disconnect()
    }
    fun selectServer(number: Int) = scope.launch { mutex.withLock { if (!state.value.active && number in 1..50) { preferences.edit().putInt("serverNumber", number).apply(); mutable.update { it.copy(serverNumber = number) } } } }
    fun select(id: String) = scope.launch { mutex.withLock { if (!state.value.active && profiles.any { it.id == id }) { preferences.edit().putString("selected", id).apply(); mutable.update { it.copy(selected = id) } } } }

    fun stage(uri: Uri) = scope.launch {
        // Checked before the file is read outside the lock, then again inside it because the state
        // can change meanwhile.
        if (!state.value.loaded || state.value.storageLocked) return@launch
        // Any read or parse failure, or a null stream, becomes null and gets the same rejection
        // message.
        val config = try { context.contentResolver.openInputStream(uri)?.use(ConfigImport::read)?.toAwgQuickString() } catch (e: Exception) { null }
        if (config == null) { message("Импорт отклонён. Нужен корректный AmneziaWG / WireGuard .conf до 64 KiB: Address, PrivateKey, Peer, PublicKey, Endpoint и AllowedIPs. Скрипты не поддерживаются."); return@launch }
        mutex.withLock {
            if (!state.value.loaded || state.value.storageLocked) return@launch
            if (profiles.size >= 32) { message("Достигнут лимит: 32 профиля."); return@launch }
            try {
                // Duplicates are detected by comparing normalized config strings, so the same file
                // imported twice is refused.
                if (profiles.any { it.config == config }) { message("Эта конфигурация уже импортирована."); return@withLock }
                // The full profile stays in the private field; the UI only receives its info.
                staged = Profile(UUID.randomUUID().toString(), "Мой сервер ${profiles.size + 1}", config)
                mutable.update { it.copy(staged = ConfigImport.info(staged!!), error = null) }
            } catch (e: Exception) {
                staged = null
                mutable.update { it.copy(staged = null, error = "Импорт отклонён. Нужен корректный AmneziaWG / WireGuard .conf до 64 KiB: Address, PrivateKey, Peer, PublicKey, Endpoint и AllowedIPs. Скрипты не поддерживаются.") }
            }
        }
    }
    fun cancelImport() = scope.launch { mutex.withLock { staged = null; mutable.update { it.copy(staged = null) } } }

    fun acceptImport(name: String) = scope.launch {
        mutex.withLock {
            val pending = staged ?: return@launch
            // The name is trimmed, stripped of control characters and cut to 48 characters, so
            // "A\tB" becomes "AB"; a blank result leaves the import staged.
            val clean = name.trim().filterNot { it.isISOControl() }.take(48); val approved = pending.copy(name = clean)
            if (approved.name.isBlank()) { message("Введите название сервера."); return@launch }
            try {
                // The store is written before memory changes, so a failed write leaves the list
                // and staged profile untouched for a retry.
                store.write(profiles + approved); profiles += approved; staged = null
                // A new import is selected only when nothing was selected before.
                mutable.update { it.copy(profiles = profiles.map(ConfigImport::info), selected = it.selected ?: approved.id, staged = null, error = "Конфигурация импортирована.") }
            } catch (e: Exception) { message("Не удалось сохранить конфигурацию. Попробуйте снова.") }
        }
    }

    fun delete(id: String) = scope.launch {
        mutex.withLock {
            if (state.value.active || state.value.storageLocked) return@launch
            try {
                val remaining = profiles.filter { it.id != id }
                store.write(remaining); profiles.clear(); profiles += remaining
                // If the deleted profile was selected, selection falls back to the first remaining
                // one, or null when none remain.
                val selected = state.value.selected.takeUnless { it == id } ?: profiles.firstOrNull()?.id
                mutable.update { it.copy(profiles = profiles.map(ConfigImport::info), selected = selected) }
                preferences.edit().putString("selected", state.value.selected).apply()
            } catch (e: Exception) { message("Не удалось удалить профиль.") }
        }
    }

    /**
     * A null argument leaves that setting unchanged in both preferences and state.
     */
    fun setting(secure: Boolean? = null, hide: Boolean? = null) {
        secure?.let { preferences.edit().putBoolean("secure", it).apply() }
        hide?.let { preferences.edit().putBoolean("hide", it).apply() }
        mutable.update { it.copy(secureScreen = secure ?: it.secureScreen, hideEndpoint = hide ?: it.hideEndpoint) }
    }

    fun requestConnection(id: String) = scope.launch {
        mutex.withLock {
            // Silently ignored when storage is unusable, something is already active or the id is
            // unknown.
            if (!state.value.loaded || state.value.storageLocked || state.value.active || profiles.none { it.id == id }) return@launch
            if (id == ManagedConfig.PROFILE_ID && !state.value.managedAllowed) {
                message("Проверьте подписку на вкладке «Тарифы».")
                return@launch
            }
            // Counters are zeroed here so the poll loop's first rate starts from this session.
            mutable.update { it.copy(selected = id, phase = Phase.STARTING, error = null, rx = 0, tx = 0,
                downloadBytesPerSecond = 0, uploadBytesPerSecond = 0, lastHandshakeAgeMillis = emptyList(), connectedAt = 0) }
            try {
                ContextCompat.startForegroundService(context, Intent(context, SessionService::class.java).putExtra("profile", id))
            } catch (e: Exception) { mutable.update { it.copy(phase = Phase.ERROR,
                error = "Система не разрешила запуск VPN. Откройте приложение и повторите.") } }
        }
    }

    fun connect(id: String) = scope.launch {
        mutex.withLock {
            // Proceeds only after requestConnection set STARTING for this same id; a disconnect or
            // service failure in between makes it return.
            if (state.value.phase != Phase.STARTING || state.value.selected != id) return@launch
            try {
                // VpnService.prepare returns null only when VPN permission is already granted;
                // otherwise check throws.
                check(VpnService.prepare(context) == null)
                val config = ConfigImport.parse(profiles.first { it.id == id }.config); activeConfig = config
                check(backend.setState(tunnel, Tunnel.State.UP, config) == Tunnel.State.UP)
                mutable.update { it.copy(phase = Phase.UP, connectedAt = SystemClock.elapsedRealtime()) }
            } catch (e: Exception) {
                // After a failure the backend is asked for its real state: DOWN gives ERROR, while
                // anything else, including a failed query, gives UNKNOWN for the poll loop to
                // resolve.
                val current = runCatching { backend.getState(tunnel) }.getOrNull()
                mutable.update { it.copy(
                    phase = if (current == Tunnel.State.DOWN) Phase.ERROR else Phase.UNKNOWN,
                    error = "Не удалось подтвердить запуск VPN. Проверьте разрешение, сеть и конфигурацию.") }
                if (current == Tunnel.State.DOWN) activeConfig = null
            } catch (e: LinkageError) {
                activeConfig = null
                mutable.update { old -> old.copy(phase = Phase.ERROR,
                    error = "Библиотека AmneziaWG не загрузилась на этом устройстве. VPN не запущен.") }
            }
        }
    }

    /**
     * Has effect only during STARTING; other phases are left untouched.
     */
    fun serviceFailed() = scope.launch { mutex.withLock { if (state.value.phase == Phase.STARTING) mutable.update { it.copy(phase = Phase.ERROR, error = "Android не разрешил запуск службы VPN. Проверьте системное разрешение и повторите.") } } }

    fun disconnect() = scope.launch {
        mutex.withLock {
            if (!state.value.active) return@launch
            // During STARTING the backend has not been raised by connect yet, so the phase is just
            // set to DOWN, which also makes a later connect return.
            if (state.value.phase == Phase.STARTING) {
                activeConfig = null
                mutable.update { it.copy(phase = Phase.DOWN, error = null) }
                return@launch
            }
            mutable.update { it.copy(phase = Phase.STOPPING) }
            try {
                check(backend.setState(tunnel, Tunnel.State.DOWN, null) == Tunnel.State.DOWN)
                mutable.update { it.copy(phase = Phase.DOWN, downloadBytesPerSecond = 0,
                    uploadBytesPerSecond = 0, lastHandshakeAgeMillis = emptyList(), connectedAt = 0, error = null) }
            } catch (e: Exception) { mutable.update { it.copy(phase = Phase.UNKNOWN, error = "Отключение не подтверждено. Остановите VPN в системных настройках.") } }
        }
    }
}
