/*
 * Checks the PopupWebView platform view on a WebView under Robolectric. It loads the given url
 * with optional headers and forwards page messages from four JavaScript interfaces to Dart on
 * webJsChannel. It decides which links leave the page for apps, store pages, the dialer or
 * messaging. window.open popups appear in a dialog that Back or onCloseWindow close. With no
 * activity, popups fall back to the main view. Dispose tears everything down. Each test launches
 * MainActivity and creates views with id 7.
 */
package com.tallalia.app

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.KeyEvent
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PopupWebViewTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        newProcess()
        activity = launch().get()
    }

    /**
     * Uses the activity as context by default; passing the application instead gives the
     * no-activity case.
     */
    private fun show(args: Map<String, Any?>, context: Context = activity) =
        activity.flutterEngine!!.platformViewsController.registry.createView("com.tallalia/PopupWebView", 7, args, context)

    /**
     * Returns the arguments of each call to Dart with the given method name, in call order.
     */
    private fun sentToDart(method: String) =
        activity.flutterEngine!!.dartExecutor.sentToDart.map { it.second }.filter { it.method == method }.map { it.arguments }

    /** The page calls window.open: returns the WebView handed back through the transport. */
    private fun openWindow(view: WebView): WebView {
        // The transport carries the new WebView back out of onCreateWindow; the message targets a
        // main-looper handler.
        val transport = view.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        // The arguments are isDialog false and isUserGesture true; the client must accept the
        // window by returning true.
        assertTrue(shadowOf(view).webChromeClient.onCreateWindow(view, false, true, message))
        return transport.webView!!
    }

    @Test
    fun loadsUrlWithHeadersAndBridgesPageMessages() {
        val view = show(mapOf("url" to "https://example.com/a", "headers" to mapOf("X-Token" to "t"))).getView() as WebView
        assertEquals("https://example.com/a", shadowOf(view).lastLoadedUrl)
        // Headers are passed to loadUrl only when given; without them the view records none.
        assertEquals(mapOf("X-Token" to "t"), shadowOf(view).lastAdditionalHttpHeaders)
        val plain = show(mapOf("url" to "https://example.com/b")).getView() as WebView
        assertEquals("https://example.com/b", shadowOf(plain).lastLoadedUrl)
        assertNull(shadowOf(plain).lastAdditionalHttpHeaders)

        val names = listOf("onInitPage", "onSuccess", "onError", "onCancel")
        // Each of the four bridge names is its own JavaScript interface; posting through one sends
        // its name and message to Dart in call order.
        names.forEach { (shadowOf(view).getJavascriptInterface(it) as PopupWebView.JsBridge).postMessage("m-$it") }
        assertEquals(names.map { mapOf("name" to it, "message" to "m-$it") }, sentToDart("webJsChannel"))
    }

    @Test
    fun linksOpenAppsStorePagesOrStayInView() {
        val view = show(mapOf("url" to "https://example.com")).getView() as WebView
        val popup = openWindow(view)
        installApp(app, "com.example.pay", "examplepay")
        installApp(app, "com.example.store", "market")
        // With checkActivities(true), startActivity throws when nothing resolves, so links to
        // absent apps must take their fallback.
        shadowOf(app).checkActivities(true)
        // The same link rules hold in the main view and in a popup.
        for (web in listOf(view, popup)) {
            val client = shadowOf(web).webViewClient
            fun follow(url: String): String? {
                @Suppress("DEPRECATION")
                assertTrue(client.shouldOverrideUrlLoading(web, url))
                return shadowOf(app).nextStartedActivity?.let { "${it.action} ${it.dataString}" }
            }

            assertEquals("android.intent.action.VIEW examplepay://pay",
                follow("intent://pay#Intent;scheme=examplepay;package=com.example.pay;end"))
            // A missing package with an https fallback starts nothing and loads the fallback in
            // the main view, even when the link came from the popup.
            assertNull(follow("intent://x#Intent;scheme=none;package=com.none;S.browser_fallback_url=https%3A%2F%2Fexample.com%2Ff;end"))
            // A market fallback is not used; the store page of the intent's own package opens
            // instead.
            assertEquals("android.intent.action.VIEW market://details?id=com.none",
                follow("intent://x#Intent;scheme=none;package=com.none;S.browser_fallback_url=market%3A%2F%2Fdetails%3Fid%3Dcom.a;end"))
            assertEquals("https://example.com/f", shadowOf(view).lastLoadedUrl)
            // Some schemes map to a fixed store package whatever package the intent names.
            assertEquals("android.intent.action.VIEW market://details?id=com.hyundaicard.appcard",
                follow("intent://x#Intent;scheme=hdcardappcardansimclick;package=com.other;end"))
            assertEquals("android.intent.action.VIEW market://details?id=com.named",
                follow("intent://x#Intent;scheme=none;package=com.named;end"))
            assertEquals("android.intent.action.VIEW market://details?id=a", follow("market://details?id=a"))
            // While checking is on and no app takes that scheme, its store page opens; with
            // checking off the start succeeds, so the link itself is started.
            assertEquals("android.intent.action.VIEW market://details?id=com.nhnent.payapp", follow("payco://pay"))
            shadowOf(app).checkActivities(false)
            assertEquals("android.intent.action.VIEW payco://pay", follow("payco://pay"))
            // tel dials, mailto and sms go through SENDTO, and a plain https link returns false,
            // so the page loads it itself.
            assertEquals("android.intent.action.DIAL tel:010", follow("tel:010"))
            assertEquals("android.intent.action.SENDTO mailto:a@b.c", follow("mailto:a@b.c"))
            assertEquals("android.intent.action.SENDTO sms:010", follow("sms:010"))
            @Suppress("DEPRECATION")
            assertFalse(client.shouldOverrideUrlLoading(web, "https://example.com/next"))
            // Restores strict checking for the next pass of the loop.
            shadowOf(app).checkActivities(true)
        }
    }

    @Test
    fun popupWindowOpensInDialogAndCloses() {
        val view = show(mapOf("url" to "https://example.com")).getView() as WebView
        val popup = openWindow(view)
        // The popup gets its own WebView, shown in a new dialog.
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        assertNotSame(view, popup)
        assertTrue(dialog.isShowing)

        shadowOf(popup).setCanGoBack(true)
        // Back with history goes back inside the popup and keeps the dialog; without history it
        // dismisses the dialog and, once the looper runs, destroys the popup.
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertEquals(1, shadowOf(popup).goBackInvocations)
        assertTrue(dialog.isShowing)
        shadowOf(popup).setCanGoBack(false)
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertFalse(dialog.isShowing)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(popup).wasDestroyCalled())

        val second = openWindow(view)
        // A page closing its own window also dismisses the dialog.
        shadowOf(second).webChromeClient.onCloseWindow(second)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun popupWithoutActivityFallsBackToMainView() {
        // The application context cannot host a dialog, so the popup's navigations are redirected
        // to the main view and Dart gets webPopupError with reason NO_ACTIVITY.
        val view = show(mapOf("url" to "https://example.com"), app).getView() as WebView
        val popup = openWindow(view)
        assertNotSame(view, popup)
        @Suppress("DEPRECATION")
        assertTrue(shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, "https://example.com/popup"))
        assertEquals("https://example.com/popup", shadowOf(view).lastLoadedUrl)
        assertEquals(listOf(mapOf("reason" to "NO_ACTIVITY")), sentToDart("webPopupError"))
    }

    @Test
    fun disposeClosesPopupAndDestroysView() {
        val platformView = show(mapOf("url" to "https://example.com"))
        val view = platformView.getView() as WebView
        openWindow(view)
        // Dispose dismisses the open popup dialog and destroys the main WebView.
        platformView.dispose()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(shadowOf(view).wasDestroyCalled())
    }
}
