package com.kakao.ad.a

import android.os.Handler
import android.os.Looper

/**
 * After a failure, schedules one later call of retry. The delay doubles with each failure in a row,
 * from BASE_DELAY_MILLIS up to MAX_DELAY_MILLIS; a success starts it over.
 */
internal class RetryPolicy(private val retry: () -> Unit) {

    private val handler = Handler(Looper.getMainLooper())
    private var failures = 0
    private var scheduled = false

    @Synchronized
    fun onFailure() {
        failures++
        if (scheduled) {
            return
        }
        scheduled = true
        val delay = (BASE_DELAY_MILLIS shl minOf(failures - 1, 10)).coerceAtMost(MAX_DELAY_MILLIS)
        handler.postDelayed({
            synchronized(this) { scheduled = false }
            retry()
        }, delay)
    }

    @Synchronized
    fun onSuccess() {
        failures = 0
    }

    companion object {
        const val BASE_DELAY_MILLIS = 5_000L
        const val MAX_DELAY_MILLIS = 5 * 60_000L
    }
}
