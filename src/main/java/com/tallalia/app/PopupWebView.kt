/*
 * Hosts a WebView as a Flutter platform view for pages that open popup windows and hand off to
 * other apps. Navigation requests go through handleExternal, which lets ordinary web URLs load in
 * place and sends listed schemes to Android intents, a fallback URL or a store page. When the page
 * opens a window, openPopupWindow builds a full-screen dialog with its own WebView and hands it
 * back through the WebView transport message. popupDialog and popupWebView track the single open
 * popup. Page scripts reach Flutter through JsBridge objects, and channel calls and popup changes
 * go through runOnMain to reach the main thread.
 */
package com.tallalia.app

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.KeyEvent
import android.view.Window
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.annotation.RequiresApi

import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

import java.util.Locale

/**
 * ctx must be an Activity or wrap one for popups to open as dialogs; otherwise popups are
 * redirected into the main view.
 */
@Instrumented
internal class PopupWebView(
    internal val ctx: Context,
    private val initUrl: String,
    private val initHeaders: Map<String, String>,
    messenger: BinaryMessenger
) : PlatformView {

    /**
     * The view returned by getView; redirected popups and intent fallback URLs also load into it.
     */
    internal val webView: WebView = WebView(ctx)
    /**
     * Messages to Flutter go out on this channel: webJsChannel from page scripts and webPopupError
     * when no Activity is found.
     */
    internal val channel = MethodChannel(messenger, "com.tallalia/app")

    /**
     * Used by runOnMain to move work from WebView or bridge threads onto the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Together with popupWebView, tracks at most one open popup; both are cleared by dismissPopup
     * or by the dialog's dismiss listener.
     */
    private var popupDialog: Dialog? = null
    private var popupWebView: WebView? = null

    init {
        setupWebView(webView)
        setupCookies(webView)

        // Each bridge is exposed under its own name, so a page call such as
        // onSuccess.postMessage("ok") reaches Flutter tagged with the name onSuccess.
        webView.addJavascriptInterface(JsBridge("onInitPage"), "onInitPage")
        webView.addJavascriptInterface(JsBridge("onSuccess"), "onSuccess")
        webView.addJavascriptInterface(JsBridge("onError"), "onError")
        webView.addJavascriptInterface(JsBridge("onCancel"), "onCancel")

        webView.setBackgroundColor(Color.WHITE)
        // Remote debugging follows the app's debuggable flag; the setting is static and so applies
        // to every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Writes cookies the page just set to persistent storage.
                flushCookiesSafely()
            }

            // Both overloads delegate to handleExternal: true stops the WebView from loading the
            // URL, false lets it load normally. The request-based one is used from API 24, the
            // string one on older devices.
            @RequiresApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean = handleExternal(request.url.toString())

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String
            ): Boolean = handleExternal(url)
        }

        webView.webChromeClient = object : WebChromeClient() {
            // Fires when the main page calls window.close(); any open popup is closed with it.
            override fun onCloseWindow(window: WebView) {
                runOnMain {
                    dismissPopup()
                }
            }

            // Returning true commits to supplying a window, so openPopupWindow must fill the
            // transport in resultMsg and send it.
            override fun onCreateWindow(
                view: WebView,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message
            ): Boolean {
                runOnMain {
                    openPopupWindow(resultMsg)
                }
                return true
            }
        }

        // A blank URL leaves the view empty; headers are passed only when some were given.
        if (initUrl.isNotBlank()) {
            if (initHeaders.isEmpty()) {
                webView.loadUrl(initUrl)
            } else {
                webView.loadUrl(initUrl, initHeaders)
            }
        }
    }

    override fun getView() = webView

    /**
     * Runs on the main thread, where WebView calls belong; the popup is dismissed first so its
     * dialog does not outlive the host view.
     */
    override fun dispose() {
        runOnMain {
            dismissPopup()
            try {
                webView.destroy()
            } catch (_: Exception) {}
        }
    }

    /* -------------------- Popup handling -------------------- */

    private fun bindPopupClient(view: WebView, dialog: Dialog) {
        // Popup navigation mirrors the main view: listed schemes leave via handleExternal,
        // everything else loads inside the popup. An intent's fallback URL, though, loads in the
        // main view, since handleExternal always targets it.
        view.webViewClient = object : WebViewClient() {

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                flushCookiesSafely()
            }

            @RequiresApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(
                v: WebView,
                request: WebResourceRequest
            ): Boolean {
                val url = request.url.toString()
                if (handleExternal(url)) {
                    return true
                }
                return false
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(v: WebView, url: String): Boolean {
                if (handleExternal(url)) {
                    return true
                }
                return false
            }
        }

        view.webChromeClient = object : WebChromeClient() {
            // A script in the popup calling window.close() closes its dialog; the dismiss listener
            // then destroys the popup WebView and clears the fields.
            override fun onCloseWindow(window: WebView) {
                runOnMain {
                    dialog.dismiss()
                }
            }
        }
    }

    /**
     * With no popup open it only resets the fields; they are reset even when dismiss throws.
     */
    fun dismissPopup() {
        try {
            popupDialog?.dismiss()
        } catch (_: Exception) {}

        popupDialog = null
        popupWebView = null
    }

    /**
     * Unwraps ContextWrapper layers until an Activity appears, returning null at a non-wrapper or
     * at a wrapper whose base is missing or itself, which would otherwise loop forever.
     */
    private fun findActivity(context: Context): Activity? {
        var current = context

        while (current !is Activity) {
            if (current is ContextWrapper) {
                val next = current.baseContext ?: return null
                if (next == current) return null
                current = next
            } else {
                return null
            }
        }

        return current
    }

    private fun flushCookiesSafely() {
        try {
            CookieManager.getInstance().flush()
        } catch (_: Exception) {}
    }

    /**
     * Matches fixed substrings anywhere in the URL to a package id, checked in the listed order so
     * the first match wins; returns null when none match. Used to pick a store page when an app
     * cannot be opened.
     */
    fun guessPackage(uriStr: String): String? = when {
        uriStr.contains("nhallonepay") -> "nh.smart.nhallonepay"
        uriStr.contains("ispmobile") -> "kvp.jjy.MispAndroid320"
        uriStr.contains("kb-acp") -> "com.kbcard.cxh.appcard"
        uriStr.contains("hdcard") -> "com.hyundaicard.appcard"
        uriStr.contains("shinhan-sr-ansimclick") -> "com.shcard.smartpay"
        uriStr.contains("lottesmartpay") -> "com.lotteapps.card"
        uriStr.contains("payco") -> "com.nhnent.payapp"
        uriStr.contains("kakaotalk") -> "com.kakao.talk"
        else -> null
    }

    /**
     * Returns true for every listed scheme even though the launch happens later on the main
     * thread, so the WebView never loads those URLs itself. Any other scheme, including http,
     * https and an unparsable URL's empty scheme, returns false.
     */
    private fun handleExternal(url: String): Boolean {
        val uri = try {
            Uri.parse(url)
        } catch (_: Exception) {
            null
        }

        // Lowercased so that, for example, "TEL:123" still matches "tel".
        val scheme = (uri?.scheme ?: "").lowercase(Locale.ROOT)

        val externalSchemes = arrayOf(
            "intent",
            "market",
            "kakaotalk",
            "nhallonepay",
            "appcard",
            "ispmobile",
            "kb-acp",
            "payco",
            "hdcardappcardansimclick",
            "shinhan-sr-ansimclick",
            "mpocket.online.ansimclick",
            "lottesmartpay",
            "tel",
            "mailto",
            "sms",
            "smsto"
        )

        if (scheme !in externalSchemes) {
            return false
        }

        runOnMain {
            try {
                when (scheme) {
                    "intent" -> {
                        // Component and selector are cleared and BROWSABLE added so the intent
                        // resolves only through its package, action and data.
                        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        val targetPkg = intent.`package`
                        val fallbackUrl = intent.getStringExtra("browser_fallback_url")

                        // Fallback order: launch the named package if it has a launcher entry,
                        // else load browser_fallback_url in the main view when it is http(s), else
                        // open a store page.
                        val canLaunchPkg = (targetPkg != null &&
                            ctx.packageManager.getLaunchIntentForPackage(targetPkg) != null)

                        if (canLaunchPkg) {
                            startActivitySafe(intent)
                            return@runOnMain
                        }

                        if (!fallbackUrl.isNullOrBlank() && URLUtil.isNetworkUrl(fallbackUrl)) {
                            webView.loadUrl(fallbackUrl)
                            return@runOnMain
                        }

                        // A guessed package takes priority over the intent's own one; with
                        // neither, openMarket does nothing.
                        val guessPkg = guessPackage(url)
                        openMarket(guessPkg ?: targetPkg)
                        return@runOnMain
                    }

                    "market" -> {
                        // If nothing handles this, the rethrown exception reaches the outer catch,
                        // which opens a store page for a guessed package.
                        startActivitySafe(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        return@runOnMain
                    }

                    "tel" -> {
                        startActivitySafe(Intent(Intent.ACTION_DIAL, Uri.parse(url)))
                        return@runOnMain
                    }

                    "mailto",
                    "sms",
                    "smsto" -> {
                        startActivitySafe(Intent(Intent.ACTION_SENDTO, Uri.parse(url)))
                        return@runOnMain
                    }

                    else -> {}
                }

                // Schemes with no branch, such as kakaotalk or ispmobile, are sent as ACTION_VIEW;
                // startActivitySafe rethrows when no app handles them, so the catch opens the
                // store page for the guessed package instead.
                try {
                    val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivitySafe(viewIntent)
                } catch (_: Exception) {
                    val guessPkg = guessPackage(url)
                    openMarket(guessPkg)
                }
            } catch (_: Exception) {
                // Also reached when Intent.parseUri fails on a malformed intent URL.
                openMarket(guessPackage(url))
            }
        }

        return true
    }

    /**
     * A blank or null pkg does nothing. The market URI needs a store app; when starting it throws,
     * the same id is opened as the https store web page, so package a.b yields details?id=a.b in
     * both forms.
     */
    fun openMarket(pkg: String?) {
        if (pkg.isNullOrBlank()) {
            return
        }

        try {
            startActivitySafe(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$pkg")
                )
            )
        } catch (_: Exception) {
            startActivitySafe(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$pkg")
                )
            )
        }
    }

    fun openPopupWindow(message: Message) {
        // A Dialog needs an Activity; a plain application context takes the branch below instead.
        val activity = ctx as? Activity ?: findActivity(ctx)

        if (activity == null || activity.isFinishing) {
            LogInstrumentation.e(
                "PopupWebView",
                "No Activity context for popup. Fallback to main WebView."
            )
            
            // Flutter is told with reason NO_ACTIVITY before the page is handed the redirecting
            // window below.
            runOnMain {
                channel.invokeMethod(
                    "webPopupError",
                    mapOf("reason" to "NO_ACTIVITY")
                )
            }

            // A WebView can't host its own popup, so a new one hands the popup's URL to it.
            (message.obj as WebView.WebViewTransport).webView = WebView(ctx).apply {
                webViewClient = object : WebViewClient() {
                    @Deprecated("Deprecated in Java")
                    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                        this@PopupWebView.webView.loadUrl(url)
                        return true
                    }
                }
            }
            // Sending the message delivers the assigned WebView to the page that asked for the
            // window.
            message.sendToTarget()
            return
        }

        // Closes any earlier popup first, so only one dialog exists at a time.
        dismissPopup()

        val dialog = Dialog(activity).apply dialogScope@{
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            // Not cancelable, so back presses are handled only by the key listener below.
            setCancelable(false)
            setCanceledOnTouchOutside(false)

            val frame = FrameLayout(activity).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                setBackgroundColor(Color.WHITE)
            }

            val popupWebView = WebView(activity).apply {
                setupWebView(this)
                setupCookies(this)
                bindPopupClient(this, this@dialogScope)
            }

            frame.addView(
                popupWebView,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )

            setContentView(frame)
            window?.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
            )

            // Back on key release walks the popup's history first and closes the dialog only when
            // no history is left; other keys, and back key-down, are not consumed.
            setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    if (popupWebView.canGoBack()) {
                        popupWebView.goBack()
                    } else {
                        dismiss()
                    }
                    true
                } else {
                    false
                }
            }

            // Runs however the dialog closes. The identity check keeps a late callback from an
            // older, replaced dialog from clearing the newer popup's fields.
            setOnDismissListener {
                try {
                    popupWebView.destroy()
                } catch (_: Exception) {}

                if (this@PopupWebView.popupDialog === this) {
                    this@PopupWebView.popupWebView = null
                    this@PopupWebView.popupDialog = null
                }
            }

            // Assigned inside the builder so the field read below already holds this popup's
            // WebView.
            this@PopupWebView.popupDialog = this
            this@PopupWebView.popupWebView = popupWebView
        }

        (message.obj as WebView.WebViewTransport).webView = popupWebView
        message.sendToTarget()
        dialog.show()
    }

    /**
     * Runs inline when already on the main thread, keeping order with the caller; otherwise it
     * queues on mainHandler and returns at once.
     */
    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }

    /**
     * CookieManager is a process-wide singleton, so cookie acceptance covers all views, while
     * third-party acceptance is set per WebView.
     */
    private fun setupCookies(view: WebView) {
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(view, true)
        }

        flushCookiesSafely()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(view: WebView) {
        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            loadsImagesAutomatically = true

            // Both multiple-window settings are needed for window.open to reach onCreateWindow.
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true

            useWideViewPort = false
            loadWithOverviewMode = true
            displayZoomControls = false
            builtInZoomControls = false

            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                safeBrowsingEnabled = false
            }
        }
    }

    /* -------------------- Helpers -------------------- */

    fun startActivitySafe(intent: Intent) {
        try {
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (ctx !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            ctx.startActivity(intent)
        } catch (e: Exception) {
            LogInstrumentation.e(
                "PopupWebView",
                "startActivitySafe failed: ${e.message}"
            )
            // Rethrown after logging so callers choose the fallback; handleExternal and openMarket
            // rely on the exception to try their next option.
            throw e
        }
    }

    /* -------------------- JS Bridge -------------------- */

    inner class JsBridge(private val channelName: String) {

        /**
         * JavascriptInterface methods are called on a WebView background thread, so the channel
         * call moves to the main thread with a map holding name and message.
         */
        @JavascriptInterface
        fun postMessage(message: String) {
            runOnMain {
                channel.invokeMethod(
                    "webJsChannel",
                    mapOf(
                        "name" to channelName,
                        "message" to message
                    )
                )
            }
        }
    }
}
