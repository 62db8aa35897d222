/*
 * Checks MainActivity through the stubbed Flutter engine. Launching sets the tracker's app key
 * once and registers the method channel and the PopupWebView factory. Pay-return links, whether
 * they come at launch or while running, reach Dart as onPayAppReturn with url, status and code. A
 * start inside a browser task relaunches the activity in a new task. The channel methods for
 * sharing and opening links start the expected intents or report bad arguments. Replies are read
 * as text, such as success true or error followed by a code and a message.
 */
package com.tallalia.app

import android.content.Intent
import android.net.Uri
import com.kakao.ad.tracker.KakaoAdTracker
import io.flutter.embedding.engine.DartExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun start() = newProcess()

    private val MainActivity.dart: DartExecutor get() = flutterEngine!!.dartExecutor

    /**
     * Calls a method on the app channel with string arguments and returns the reply as text.
     */
    private fun MainActivity.call(method: String, vararg args: Pair<String, String>) =
        dart.call("com.tallalia/app", method, mapOf(*args)).text

    /**
     * nextStartedActivity removes the intent it returns, so each call sees the next one, and null
     * once all have been read.
     */
    private fun started(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * Keeps only the onPayAppReturn calls to Dart, with their arguments in call order.
     */
    private fun payloads(activity: MainActivity) =
        activity.dart.sentToDart.filter { it.second.method == "onPayAppReturn" }.map { it.second.arguments }

    @Test
    fun launchInitialisesTrackerOnceAndRegistersChannelAndView() {
        val activity = launch().get()
        // A second launch in the same process must not connect again: the install-referrer message
        // is logged exactly once.
        launch()

        assertEquals(activity.getString(R.string.kakao_ad_app_key), KakaoAdTracker.appKey)
        assertEquals(1, ShadowLog.getLogs().count { it.msg == "Connect install referrer service." })
        assertEquals("success success suggestion", activity.call("suggestion"))
        // Creating view id 1 through the registry proves the factory was registered under this
        // view type.
        val view = activity.flutterEngine!!.platformViewsController.registry
            .createView("com.tallalia/PopupWebView", 1, mapOf("url" to ""))
        assertTrue(view is PopupWebView)
    }

    @Test
    fun payAppReturnAtLaunchSendsPayload() {
        val link = "tallalia://pay?status=ok&code=7"
        // Query values go into the payload; a link without them gives empty strings for status and
        // code, not missing keys.
        assertEquals(listOf(mapOf("url" to link, "status" to "ok", "code" to "7")), payloads(launch(link).get()))
        val bare = "tallalia://pay"
        assertEquals(listOf(mapOf("url" to bare, "status" to "", "code" to "")), payloads(launch(bare).get()))
    }

    @Test
    fun payAppReturnWhileRunningSendsPayload() {
        val controller = launch()
        // A link that arrives while the activity runs yields the same payload shape as one at
        // launch.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("tallalia://pay?status=fail&code=3")))
        assertEquals(listOf(mapOf("url" to "tallalia://pay?status=fail&code=3", "status" to "fail", "code" to "3")),
            payloads(controller.get()))
    }

    @Test
    fun startInBrowserTaskRelaunchesInNewTask() {
        val intent = Intent(app, MainActivity::class.java).setData(Uri.parse("tallalia://pay?status=ok"))
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent)
        // The extra is set to the activity's own task id before setup, so creation sees it started
        // inside that task.
        intent.putExtra("org.chromium.chrome.extra.TASK_ID", controller.get().taskId)
        val activity = controller.setup().get()

        // The activity finishes and starts itself again with FLAG_ACTIVITY_NEW_TASK, without
        // sending a payload or initialising the tracker.
        assertTrue(activity.isFinishing)
        val relaunch = started()!!
        assertEquals(MainActivity::class.java.name, relaunch.component?.className)
        assertTrue(relaunch.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals(emptyList<Any>(), payloads(activity))
        assertNull(KakaoAdTracker.appKey)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals("notImplemented", launch().get().call("unknown"))
    }

    @Test
    fun shareBefamilyStartsSend() {
        assertEquals("success true", launch().get().call("shareBefamily", "msg" to "hi"))
        val intent = started()!!
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("befamilyapp://message", intent.dataString)
        assertEquals("text/*", intent.type)
        assertEquals("hi", intent.getStringExtra("text"))
    }

    @Test
    fun callIntentOpensEachKindOfLink() {
        val activity = launch().get()
        // Installs an app that takes examplepay links, so the first intent URL resolves to an
        // installed package.
        installApp(app, "com.example.pay", "examplepay")
        fun open(url: String): Pair<String?, String?> {
            assertEquals("success true", activity.call("callIntent", "url" to url, "source" to "test"))
            return started()!!.let { it.action to it.dataString }
        }

        val installed = "intent://pay#Intent;scheme=examplepay;package=com.example.pay;end"
        // An intent URL whose app is installed opens with its scheme and path; when the package is
        // missing, its store page opens by id.
        assertEquals(Intent.ACTION_VIEW to "examplepay://pay", open(installed))
        val missing = "intent://pay#Intent;scheme=other;package=com.example.other;end"
        assertEquals(Intent.ACTION_VIEW to "market://details?id=com.example.other", open(missing))
        // A scheme without a package can still map to a fixed store id; an unknown one falls back
        // to the store app's own page.
        assertEquals(Intent.ACTION_VIEW to "market://details?id=com.kbcard.cxh.appcard", open("intent://x#Intent;scheme=kb-acp;end"))
        assertEquals(Intent.ACTION_VIEW to "market://details?id=com.android.vending", open("intent://x#Intent;scheme=unknown;end"))
        assertEquals(Intent.ACTION_VIEW to "market://details?id=a.b", open("market://details?id=a.b"))
        // tel opens the dialer, mailto and smsto use SENDTO, and ordinary web links use VIEW.
        assertEquals(Intent.ACTION_DIAL to "tel:010", open("tel:010"))
        assertEquals(Intent.ACTION_SENDTO to "mailto:a@b.c", open("mailto:a@b.c"))
        assertEquals(Intent.ACTION_SENDTO to "smsto:010", open("smsto:010"))
        assertEquals(Intent.ACTION_VIEW to "https://example.com", open("https://example.com"))
    }

    @Test
    fun callIntentsReportBadArguments() {
        val activity = launch().get()
        for (method in listOf("callIntent", "callIntentForSocial")) {
            // For both methods, a blank url is rejected with code ARG and a malformed intent URL
            // with code INTENT; neither starts anything.
            assertEquals("error ARG url is null or blank", activity.call(method, "url" to " "))
            assertTrue(activity.call(method, "url" to "intent:#Intent;bad;end")!!.startsWith("error INTENT"))
            assertNull(started())
        }
    }

    @Test
    fun callIntentForSocialStartsResolvedIntentOrStorePage() {
        val activity = launch().get()
        installApp(app, "com.example.social", "social")

        // callIntentForSocial starts the parsed intent when an app resolves it, and otherwise
        // opens the store page of the intent's package.
        assertEquals("success true", activity.call("callIntentForSocial", "url" to "intent://share#Intent;scheme=social;end"))
        assertEquals("social://share", started()!!.dataString)
        val missing = "intent://share#Intent;scheme=none;package=com.example.none;end"
        assertEquals("success true", activity.call("callIntentForSocial", "url" to missing))
        assertEquals("market://details?id=com.example.none", started()!!.dataString)
    }
}
