package com.kakao.ad.common.json

import com.kakao.ad.tracker.KakaoAdTracker
import org.json.JSONObject

/**
 * An ad event. Its JSON holds the event name, the tag, the app key and, once known, the install
 * referrer.
 */
abstract class Tracker(private val event: String) {

    var tag: String? = null

    fun toJsonObject(): JSONObject = JSONObject()
        .put("event", event)
        .put("tag", tag)
        .put("appKey", KakaoAdTracker.appKey)
        .put("referrer", KakaoAdTracker.referrer)
}

class CompleteRegistration : Tracker("CompleteRegistration")

class Purchase : Tracker("Purchase")
