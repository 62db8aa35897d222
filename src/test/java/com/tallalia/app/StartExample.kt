/*
 * Drives the app as a script rather than checking anything. It starts AdServerStub, launches
 * MainActivity and replays each line of the calls file through the engine. After every step it
 * prints what the app did, using counters so each message to Dart, log line and started intent is
 * printed once. At the end it waits for one server body per event call, then prints the bodies.
 */
package com.tallalia.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import com.tallalia.stubs.AdServerStub
import com.tallalia.stubs.PlayStoreStub
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * The start, not a test: launches MainActivity under Robolectric as Android would (with -Dlink as
 * the intent's data), and plays the Dart side from the calls file -Dcalls, one JSON object a line:
 * {"method": ..., "args": {...}}, {"link": ...} or {"view": {"url": ..., "headers": {...}}}.
 * -Dreferrer installs the Play Store stand-in with that referrer. Prints what the app answers,
 * sends to Dart, starts and logs, then each body that the ad-server stand-in receives.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * These count the log entries and Dart messages already printed; report prints only what came
     * after them.
     */
    private var logsShown = 0
    private var sentShown = 0
    /**
     * Log entries with these tags are not printed.
     */
    private val hostTags = setOf("LifecycleMonitor", "OverlayConfig")

    @Test
    fun start() = AdServerStub().pointTracker().use { server ->
        System.getProperty("referrer")?.let { PlayStoreStub.install(app, it) }
        val controller = launch(System.getProperty("link"))
        val engine = controller.get().flutterEngine!!
        report(engine.dartExecutor.sentToDart)

        // events counts calls whose method ends in Kakao, each expected to yield one server body;
        // viewId gives each view line the next id, starting at 0.
        var events = 0
        var viewId = 0
        val calls = System.getProperty("calls")?.let { File(it).readLines() } ?: emptyList()
        // Blank lines are skipped; any other line that is not a JSON object makes JSONObject throw
        // and ends the run.
        for (line in calls.filter { it.isNotBlank() }.map { JSONObject(it) }) {
            when {
                line.has("method") -> {
                    val method = line.getString("method")
                    if (method.endsWith("Kakao")) events++
                    val args = line.optJSONObject("args")?.toMap()
                    // args is null when the line has none.
                    println("reply $method: ${engine.dartExecutor.call("com.tallalia/app", method, args).text}")
                }
                // A link line delivers a new ACTION_VIEW intent to the running activity.
                line.has("link") -> controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(line.getString("link"))))
                line.has("view") -> {
                    val view = engine.platformViewsController.registry
                        .createView("com.tallalia/PopupWebView", viewId++, line.getJSONObject("view").toMap())
                    val web = shadowOf(view.getView() as WebView)
                    // Views created without headers print an empty map.
                    println("view loaded ${web.lastLoadedUrl} ${web.lastAdditionalHttpHeaders ?: emptyMap<String, String>()}")
                }
            }
            report(engine.dartExecutor.sentToDart)
        }

        // Waits up to 15 seconds, idling the main looper so scheduled work such as retries can
        // run. It stops early once one body per event has arrived; on timeout it just prints
        // whatever came.
        val deadline = System.currentTimeMillis() + 15_000
        while (server.bodies.size < events && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        report(engine.dartExecutor.sentToDart)
        server.bodies.forEach { println("ad server received $it") }
    }

    /**
     * Idles the main looper first so posted work shows up, then prints new Dart messages, drains
     * every started intent with its extras, and prints new log lines whose tags are not in
     * hostTags.
     */
    private fun report(sentToDart: List<Pair<String, *>>) {
        shadowOf(Looper.getMainLooper()).idle()
        sentToDart.drop(sentShown).forEach { (channel, call) -> println("to Dart on $channel: $call") }
        sentShown = sentToDart.size
        while (true) {
            val started = shadowOf(app).nextStartedActivity ?: break
            // Extras become a key-to-value map; an intent without extras prints null.
            val extras = started.extras?.let { b -> b.keySet().associateWith { b.get(it) } }
            println("started action=${started.action} data=${started.data} type=${started.type} " +
                "package=${started.`package`} extras=$extras")
        }
        val logs = ShadowLog.getLogs()
        logs.drop(logsShown).filter { it.tag !in hostTags }.forEach { println("log ${it.tag}: ${it.msg}") }
        // logsShown counts skipped entries too, so they are never looked at again.
        logsShown = logs.size
    }

    /**
     * Nested JSON objects become nested maps for the channel and the view factory; other values
     * stay as get returns them.
     */
    private fun JSONObject.toMap(): Map<String, Any?> =
        keys().asSequence().associateWith { key -> get(key).let { if (it is JSONObject) it.toMap() else it } }
}
