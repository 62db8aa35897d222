/*
 * Holds the application context that KakaoAdTracker.init stores; reading it before then throws.
 */
package com.kakao.ad.c

import android.content.Context

object ContextHolder {
    lateinit var context: Context
}
