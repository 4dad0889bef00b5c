package ru.navichat.navigator

import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The app's start for a reader without Flutter: builds MainActivity, then for each line of the
 * file named by -Dcalls ("navigator|calls <method> <json>" or "send <json>") plays the Dart side
 * and prints the reply and whatever activity or service the call started.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    @Test
    fun run() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        for (line in File(System.getProperty("calls") ?: "calls.txt").readLines()) {
            val parts = line.trim().split(Regex("\\s+"), limit = 3)
            if (parts[0].isEmpty() || parts[0].startsWith("#")) continue
            if (parts[0] == "send") {
                val json = JSONObject(line.trim().removePrefix("send").ifBlank { "{}" })
                controller.newIntent(
                    Intent(Intent.ACTION_SEND).setType(json.optString("type", "text/plain"))
                        .putExtra(Intent.EXTRA_TEXT, json.optString("text"))
                        .putExtra(Intent.EXTRA_SHORTCUT_ID, json.optString("shortcut", null)),
                )
                println("$line\n  -> delivered")
                continue
            }
            val channel = if (parts[0] == "calls") "call_screening" else parts[0]
            val args = plain(JSONObject(parts.getOrElse(2) { "{}" }))
            val reply = activity.dart(channel, parts.getOrElse(1) { "" }, args)
            // An answer that comes later (phoneNumberHint's task) gets up to two seconds.
            for (i in 0 until 40) {
                if (reply.answers.isNotEmpty()) break
                ShadowLooper.idleMainLooper()
                Thread.sleep(50)
            }
            println("$line\n  -> ${reply.answers.ifEmpty { listOf("(reply pending)") }.joinToString()}")
            shadowOf(activity).nextStartedActivity?.let { println("  started activity: $it") }
            shadowOf(activity).nextStartedService?.let { println("  started service: $it") }
        }
    }
}
