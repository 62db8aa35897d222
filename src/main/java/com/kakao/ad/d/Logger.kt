/*
 * Writes messages to the Android log under one shared tag, at debug, info, warn or error level.
 */
package com.kakao.ad.d

import android.util.Log

object Logger {

    private const val TAG = "KakaoAd"

    fun debug(msg: String) = Log.d(TAG, msg)

    fun info(msg: String) = Log.i(TAG, msg)

    fun warn(msg: String, throwable: Throwable? = null) = Log.w(TAG, msg, throwable)

    fun error(msg: String) = Log.e(TAG, msg)
}
