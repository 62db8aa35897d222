/*
 * Runs the app under Robolectric and checks that ad events sent through the Dart method channel
 * reach AdServerStub. Each arrives as JSON with the event, the tag, the app key and, when
 * PlayStoreStub provides one, the install referrer. Other tests check that a refused delivery is
 * sent again after RetryPolicy's base delay. They also check that an entry left in the event
 * directory by an earlier run goes out with the next event. Each test starts from a fresh tracker
 * state through newProcess and closes the server afterwards.
 */
package com.tallalia.app

import android.os.Looper
import com.kakao.ad.a.EventJournal
import com.kakao.ad.a.RetryPolicy
import com.tallalia.stubs.AdServerStub
import com.tallalia.stubs.PlayStoreStub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdEventsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = AdServerStub().pointTracker()

    @Before
    fun start() = newProcess()

    @After
    fun stopServer() = server.close()

    private fun MainActivity.send(method: String, userId: String) {
        shadowOf(Looper.getMainLooper()).idle() // lets the install referrer arrive
        // The channel call must reply success true before any event is looked for.
        assertEquals("success true", flutterEngine!!.dartExecutor.call("com.tallalia/app", method, mapOf("userId" to userId)).text)
    }

    /**
     * Polls for up to 10 seconds, running main-looper tasks between checks so that main-thread
     * callbacks can fire. On timeout it returns quietly and leaves the assertion that follows to
     * fail.
     */
    private fun awaitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Waits for at least count bodies, then parses all of them, so a later single() also fails if
     * more arrived.
     */
    private fun received(count: Int): List<JSONObject> {
        awaitUntil { server.bodies.size >= count }
        return server.bodies.map(::JSONObject)
    }

    @Test
    fun completeRegistrationReachesServerWithoutPlayStore() {
        launch().get().send("CompleteRegistrationKakao", "u1")
        val event = received(1).single()
        assertEquals("CompleteRegistration", event.getString("event"))
        assertEquals("u1", event.getString("tag"))
        assertEquals(app.getString(R.string.kakao_ad_app_key), event.getString("appKey"))
        // No PlayStoreStub is installed, so the referrer is still null, and JSONObject.put with a
        // null value leaves the key out.
        assertFalse(event.has("referrer"))
    }

    @Test
    fun purchaseReachesServerWithReferrer() {
        PlayStoreStub.install(app, "utm_source=test")
        launch().get().send("PurchaseKakao", "u2")
        val event = received(1).single()
        assertEquals("Purchase", event.getString("event"))
        assertEquals("u2", event.getString("tag"))
        assertEquals("utm_source=test", event.getString("referrer"))
    }

    @Test
    fun failedDeliveryIsRetriedLater() {
        server.refuse = true
        launch().get().send("PurchaseKakao", "u3")
        // Waits until the main looper holds a task scheduled for later, which is the delayed retry
        // after the refused delivery.
        awaitUntil { shadowOf(Looper.getMainLooper()).nextScheduledTaskTime > Duration.ZERO }
        Thread.sleep(100) // lets the failed entry be handed back to the queue
        assertEquals(emptyList<String>(), server.bodies)
        server.refuse = false
        // On the first failure RetryPolicy waits 5,000 shl 0 = 5,000 ms, so advancing the clock by
        // BASE_DELAY_MILLIS reaches the retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RetryPolicy.BASE_DELAY_MILLIS))
        assertEquals("u3", received(1).single().getString("tag"))
    }

    @Test
    fun journalLeftByEarlierRunIsSentWithNextEvent() {
        val left = JSONObject().put("event", "Purchase").put("tag", "earlier").toString()
        // Writes an entry straight into the directory that DataDispatchQueue uses; fetching hands
        // it on with the new event, so both bodies arrive, in either order.
        EventJournal(File(app.filesDir, "kakao_ad_events").path).addEntry(System.currentTimeMillis(), left)
        launch().get().send("CompleteRegistrationKakao", "u4")
        assertEquals(setOf("earlier", "u4"), received(2).map { it.getString("tag") }.toSet())
    }
}
