package com.kakao.ad.tracker

import android.content.Context
import com.kakao.ad.a.EventSender
import com.kakao.ad.a.InstallReferrerFetcher
import com.kakao.ad.c.ContextHolder
import com.kakao.ad.common.json.Tracker

object KakaoAdTracker {

    @Volatile
    internal var appKey: String? = null

    /** The install referrer, once the fetch started by init hands it back. */
    @Volatile
    internal var referrer: String? = null

    fun isInitialized() = appKey != null

    fun init(context: Context, appKey: String) {
        ContextHolder.context = context.applicationContext
        this.appKey = appKey
        InstallReferrerFetcher.fetch { referrer = it }
    }
}

/** Every event goes through one shared EventSender. */
internal var sender: EventSender? = null

fun send(tracker: Tracker) {
    synchronized(KakaoAdTracker) { sender ?: EventSender().also { sender = it } }.track(tracker)
}
