package com.tallalia.app

import android.content.Intent
import android.net.Uri
import com.kakao.ad.tracker.KakaoAdTracker
import com.kakao.ad.tracker.KakaoAdTrackerKt
import io.flutter.embedding.engine.DartExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun freshTracker() {
        KakaoAdTracker.appKey = null
        KakaoAdTrackerKt.sender = null
    }

    private fun launch(intent: Intent? = null) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private val MainActivity.dart: DartExecutor get() = flutterEngine!!.dartExecutor

    @Test
    fun launchInitialisesTrackerOnceAndRegistersChannelAndView() {
        val activity = launch()
        launch()

        assertEquals(activity.getString(R.string.kakao_ad_app_key), KakaoAdTracker.appKey)
        assertEquals(1, ShadowLog.getLogs().count { it.msg == "Connect install referrer service." })
        assertEquals("success success suggestion", activity.dart.call("com.tallalia/app", "suggestion").text)
        val view = activity.flutterEngine!!.platformViewsController.registry
            .createView("com.tallalia/PopupWebView", 1, mapOf("url" to ""))
        assertTrue(view is PopupWebView)
    }
}
