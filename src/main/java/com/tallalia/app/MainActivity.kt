package com.tallalia.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.kakao.ad.common.json.CompleteRegistration
import com.kakao.ad.common.json.Purchase
import com.kakao.ad.tracker.KakaoAdTracker
import com.kakao.ad.tracker.send
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

@Instrumented
class MainActivity : FlutterActivity() {

    /**
     * The Dart side must open its MethodChannel with exactly this name, or none of the calls below
     * reach it.
     */
    private val CHANNEL_NAME = "com.tallalia/app"

    /**
     * Stays null until configureFlutterEngine runs, so every send checks for null first.
     */
    private var channel: MethodChannel? = null

    /**
     * Holds only the latest return payload until Dart runs; a newer one overwrites an older one.
     */
    private var pendingPayReturn: Map<String, String>? = null


    /**
     * Sends the URL to a different Intent action depending on its prefix, and only the first
     * matching branch runs. For example, "tel:123" opens the dialer through ACTION_DIAL rather
     * than ACTION_VIEW. Dart gets true once startActivity returns, or an "INTENT" error with the
     * exception message if parsing or launching throws.
     */
    private fun callIntent(call: MethodCall, result: MethodChannel.Result) {
        val url = call.argument<String>("url")
        if (url.isNullOrBlank()){
            result.error("ARG", "url is null or blank", null)
            return
        }
        val source = call.argument<String>("source")

        LogInstrumentation.i("callIntent", "param = $url")
        try{
            when {
                // intent:// 처리
                url.startsWith("intent:") -> {
                    val intent = parseBrowsableIntent(url)
                    val targetPackage = intent.`package`
                    // A non-null launch intent for the named package is the test for whether that
                    // app is installed.
                    if (targetPackage != null && packageManager.getLaunchIntentForPackage(targetPackage) != null) {
                        // 앱이 이미 설치된 경우 → 해당 intent로 바로 실행
                        startActivity(intent)
                    } else {
                        // 설치되지 않음 → Play Store 링크로 이동
                        val pkg = targetPackage ?: guessPackageFromUrl(url)
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg")))
                    }
                }

                // 일반 market:// 링크 처리
                url.startsWith("market://") -> {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }

                // tel, mailto, sms 등 기타 처리
                url.startsWith("tel:") -> {
                    startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(url)))
                }
                url.startsWith("mailto:") -> {
                    startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(url)))
                }
                url.startsWith("sms:") || url.startsWith("smsto:") -> {
                    startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(url)))
                }

                // 일반 http/https 등 기타 scheme
                else -> {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
            }
            result.success(true)
        } catch (e: Exception) {
            LogInstrumentation.e("callIntent", "error=${e.message}")
            result.error("INTENT", e.message, null)
        }


    }

    /**
     * Unlike callIntent, this checks whether any activity resolves the parsed intent, not whether
     * its package has a launcher entry.
     */
    private fun callIntentForSocial(call: MethodCall, result: MethodChannel.Result) {
        val url = call.argument<String>("url")
        if (url.isNullOrBlank()) {
            result.error("ARG", "url is null or blank", null)
            return
        }
        LogInstrumentation.i("callIntentForSocial", "param = $url")

        try {
            // Every URL is parsed here. A URI without the intent: scheme becomes an ACTION_VIEW
            // intent with that URI as its data, so http or custom schemes still produce a
            // launchable intent.
            val intent = parseBrowsableIntent(url)

            // intent://가 아니면 그냥 열어봄
            if (url.contains("intent")) {
                // intent 처리
                val resolved = packageManager.resolveActivity(intent, 0)
                // If nothing resolves and the URI names no package, the intent is still started,
                // so a launch that fails ends in an INTENT error.
                if (resolved == null) {
                    val packageName = intent.`package`
                    if (packageName != null) {
                        val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
                        startActivity(marketIntent)
                        result.success(true)
                        return
                    }
                    startActivity(intent)
                } else {
                    startActivity(intent)
                }
            } else {
                startActivity(intent)
            }

            result.success(true)
        } catch (e: Exception) {
            result.error("INTENT", e.message, null)
        }
    }

    /**
     * Parses an intent: URI and adds the BROWSABLE category. It then clears any explicit component
     * and selector, so the intent can only reach activities whose intent filters match its action,
     * data and category. A malformed URI throws URISyntaxException, which both callers catch as an
     * "INTENT" error.
     */
    private fun parseBrowsableIntent(uri: String): Intent {
        val intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME)
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null
        return intent
    }

    /**
     * Picks a package id from substrings of the URL when the intent: URI names none, and the first
     * match wins. A URL containing both "payco" and "kakaotalk" yields the payco package, because
     * that check comes first. A URL that matches none of the substrings falls back to the last
     * package id.
     */
    private fun guessPackageFromUrl(url: String): String {
        return when {
            url.contains("nhallonepay") -> "nh.smart.nhallonepay"
            url.contains("ispmobile") -> "kvp.jjy.MispAndroid320"
            url.contains("kb-acp") -> "com.kbcard.cxh.appcard"
            url.contains("hdcard") -> "com.hyundaicard.appcard"
            url.contains("shinhan-sr-ansimclick") -> "com.shcard.smartpay"
            url.contains("lotte") -> "com.lotteapps.card"
            url.contains("payco") -> "com.nhnent.payapp"
            url.contains("kakaotalk") -> "com.kakao.talk"
            else -> "com.android.vending"
        }
    }

    private fun isPaymentExternalScheme(scheme: String): Boolean {
        val s = scheme.lowercase()
        return s.startsWith("appcard:") ||
                s.startsWith("hdcardappcardansimclick:") ||
                s.startsWith("shinhan-sr-ansimclick:") ||
                s.startsWith("mpocket.online.ansimclick:") ||
                s.startsWith("lottesmartpay:") ||
                s.startsWith("nhallonepay:") ||
                s.startsWith("ispmobile:") ||
                s.startsWith("kb-acp:") ||
                s.startsWith("payco:") ||
                s.startsWith("kakaotalk:") ||
                s.startsWith("intent:") ||
                s.startsWith("market:")
    }


    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // The channel is created here, before onCreate keeps a launch's return payload in
        // pendingPayReturn; onStart sends it once Dart runs.
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_NAME).apply {
            // Each call gets exactly one reply: success, error or notImplemented for an unknown
            // method name.
            setMethodCallHandler { call, result ->
                when (call.method) {

                    "suggestion" -> {
                        LogInstrumentation.i("android-channel", "suggestion")
                        result.success("success suggestion")
                    }

                    "CompleteRegistrationKakao" -> {
                        LogInstrumentation.i("KAKAO", "CompleteRegistration")
                        // userId may be absent, in which case the event is sent with a null tag.
                        val userId = call.argument<String>("userId")
                        val event = CompleteRegistration()
                        event.tag = userId
                        send(event)
                        result.success(true)
                    }

                    "PurchaseKakao" -> {
                        val userId = call.argument<String>("userId")
                        val event = Purchase()
                        event.tag = userId
                        send(event)
                        result.success(true)
                    }

                    "shareBefamily" -> {
                        val intent = Intent(Intent.ACTION_SEND)
                        intent.setDataAndType(Uri.parse("befamilyapp://message"), "text/*");
                        intent.putExtra("text", call.argument<String>("msg"));
                        startActivity(intent);
                        result.success(true);
                    }
                    "callIntent" -> callIntent(call, result)
                    "callIntentForSocial" -> callIntentForSocial(call, result)
                    else -> result.notImplemented()
                }
            }
        }

        // PopupWebView 등록
        flutterEngine.platformViewsController.registry.registerViewFactory(
            "com.tallalia/PopupWebView",
            PopupWebViewFactory(this, flutterEngine.dartExecutor.binaryMessenger)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState) // 항상 먼저 호출

        // The browser's task id extra is read with -1 as the default, so an intent without it
        // never matches this branch.
        if (intent.getIntExtra("org.chromium.chrome.extra.TASK_ID", -1) == this.taskId) {
            // Started inside the browser's task: close and relaunch in a new task.
            this.finish()
            // The same intent, with its data, is started again in a new task, so the payload is
            // built by the next instance, not this one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            this.startActivity(intent)
        } else {

            // The guard keeps the ad tracker from being set up more than once per process when the
            // activity is recreated.
            if (!KakaoAdTracker.isInitialized()) {
                KakaoAdTracker.init(
                    applicationContext,
                    getString(R.string.kakao_ad_app_key)
                )
            }
            val intent = intent ?: return
            val data = intent.data ?: return

            val urlStr = data.toString()
            // A missing query parameter becomes an empty string, so Dart always gets all three
            // keys. For example, a return URI with only ?status=ok gives status "ok" and code "".
            val status = data.getQueryParameter("status") ?: ""
            val code   = data.getQueryParameter("code") ?: ""

            val payload: Map<String, String> = mapOf(
                "url" to urlStr,
                "status" to status,
                "code" to code
            )
            // Dart does not run before onStart, so the payload is delivered there.
            pendingPayReturn = payload
        }

    }

    override fun onStart() {
        super.onStart()
        // The payload is cleared after the send, so a later onStart, such as a return from the
        // background, does not deliver it a second time.
        pendingPayReturn?.let {
            channel?.invokeMethod("onPayAppReturn", it)
            pendingPayReturn = null
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // intent를 MainActivity가 최신 상태로 보관하도록 반드시 갱신
        setIntent(intent)

        val uri = intent.data
        LogInstrumentation.i("[MainActivity]", "onNewIntent(): $uri")

        if (uri != null) {
            val urlStr = uri.toString()
            val status = uri.getQueryParameter("status") ?: ""
            val code   = uri.getQueryParameter("code") ?: ""

            val payload: Map<String, String> = mapOf(
                "url" to urlStr,
                "status" to status,
                "code" to code
            )

            // 채널이 아직 없으면 pending으로 보관
            val ch = channel
            // When the channel exists, the payload is sent at once instead of waiting for onStart.
            if (ch != null) {
                ch.invokeMethod("onPayAppReturn", payload)
            } else {
                pendingPayReturn = payload
            }
        }
    }
}
