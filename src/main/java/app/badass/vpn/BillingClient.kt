package app.badass.vpn

import android.content.Context
import android.util.AtomicFile
import com.wireguard.crypto.KeyPair
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.amnezia.awg.crypto.Key
import org.json.JSONObject

/**
 * Talks to the billing server (JSON over HTTP) and keeps this device's access in app-private
 * storage: the id the server knows the device by and a private key made here, which is sent
 * nowhere. The server's address is the "api" setting in the "billing" preferences.
 */
class BillingClient(context: Context) {
    private val settings = context.getSharedPreferences("billing", Context.MODE_PRIVATE)
    private val file = AtomicFile(File(context.noBackupFilesDir, "access.json"))
    private val stored: JSONObject? = try { JSONObject(file.readTextOrNull() ?: "{}") } catch (e: Exception) { null }

    /** False when the stored access can't be read; it is then left as it is. */
    val storageReady = stored != null

    /** The order still waiting for payment (plan_id, email), or null. */
    fun pending(): JSONObject? = synchronized(this) { stored?.optJSONObject("pending") }

    fun plans() = call("/plans", null)

    /** The subscription of this device; an active one ends the pending order. */
    fun refresh(): JSONObject {
        val status = call("/status", JSONObject().put("device", access().getString("device")))
        if (status.optBoolean("active")) access { remove("pending") }
        return status
    }

    fun order(planId: String, email: String): JSONObject {
        val order = call("/orders", JSONObject().put("device", access().getString("device")).put("plan_id", planId).put("email", email.trim()))
        access { put("pending", JSONObject().put("plan_id", planId).put("email", email)) }
        return order
    }

    /** Sends the public key only, and puts the private key into the config the server returns. */
    fun provision(): String {
        val access = access()
        val publicKey = KeyPair(Key.fromBase64(access.getString("key"))).publicKey.toBase64()
        val answer = call("/provision", JSONObject().put("device", access.getString("device")).put("public_key", publicKey))
        return ManagedConfig.assemble(answer.getString("config"), access.getString("key"))
    }

    /** This device's access, encrypted with the password: salt, nonce, then AES-GCM. */
    fun exportBackup(password: String): ByteArray {
        val access = access()
        val salt = ByteArray(16).also(random::nextBytes); val nonce = ByteArray(12).also(random::nextBytes)
        val plain = JSONObject().put("device", access.getString("device")).put("key", access.getString("key")).toString()
        return salt + nonce + cipher(Cipher.ENCRYPT_MODE, password, salt, nonce).doFinal(plain.toByteArray())
    }

    /** Replaces this device's access with the file's. */
    fun restoreBackup(bytes: ByteArray, password: String) {
        val restored = try {
            val plain = cipher(Cipher.DECRYPT_MODE, password, bytes.copyOfRange(0, 16), bytes.copyOfRange(16, 28)).doFinal(bytes, 28, bytes.size - 28)
            JSONObject(String(plain)).also { Key.fromBase64(it.getString("key")) }
        } catch (e: Exception) { throw BillingProblem("Неверный пароль или повреждённый файл доступа.") }
        access { put("device", restored.getString("device")); put("key", restored.getString("key")) }
    }

    /** A copy of the stored access, made on first use; [change] edits it and the result is saved. */
    private fun access(change: JSONObject.() -> Unit = {}): JSONObject = synchronized(this) {
        val access = stored ?: throw BillingProblem("Хранилище доступа не открылось.")
        val before = access.toString()
        if (!access.has("device")) access.put("device", UUID.randomUUID().toString()).put("key", KeyPair().privateKey.toBase64())
        access.change()
        val after = access.toString()
        if (after != before) file.writeText(after)
        JSONObject(after)
    }

    private fun cipher(mode: Int, password: String, salt: ByteArray, nonce: ByteArray) = Cipher.getInstance("AES/GCM/NoPadding").apply {
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, 120_000, 256)).encoded
        init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
    }

    /** A refusal with the server's own message is a BillingProblem; other failures stay IOExceptions. */
    private fun call(path: String, body: JSONObject?): JSONObject {
        val connection = URL(settings.getString("api", "https://payments.example/badass/api") + path).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000; connection.readTimeout = 15_000
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val ok = connection.responseCode in 200..299
            val text = (if (ok) connection.inputStream else connection.errorStream)?.use { String(it.readBytes()) }.orEmpty()
            if (!ok) throw JSONObject(text).optString("message").takeIf { it.isNotBlank() }?.let(::BillingProblem)
                ?: IOException("HTTP ${connection.responseCode}")
            return JSONObject(text)
        } finally { connection.disconnect() }
    }

    private companion object { val random = SecureRandom() }
}
