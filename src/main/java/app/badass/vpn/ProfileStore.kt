package app.badass.vpn

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import org.json.JSONArray
import org.json.JSONObject

/**
 * The imported profiles, as JSON in an app-private file. A file that can't be parsed makes read()
 * throw and is left as it is.
 */
class ProfileStore(context: Context) {
    private val file = AtomicFile(File(context.filesDir, "profiles.json"))

    fun read(): List<Profile> {
        val array = JSONArray(file.readTextOrNull() ?: return emptyList())
        return (0 until array.length()).map { array.getJSONObject(it).run { Profile(getString("id"), getString("name"), getString("config")) } }
    }

    fun write(profiles: List<Profile>) =
        file.writeText(JSONArray(profiles.map { JSONObject().put("id", it.id).put("name", it.name).put("config", it.config) }).toString())
}

/** The file's content, or null when there is no file yet. */
internal fun AtomicFile.readTextOrNull() = try { String(readFully()) } catch (e: FileNotFoundException) { null }

/** Replaces the file's content whole, or leaves it as it was when the write fails. */
internal fun AtomicFile.writeText(text: String) {
    val output = startWrite()
    try { output.write(text.toByteArray()); finishWrite(output) } catch (e: Exception) { failWrite(output); throw e }
}
