/*
 * Logs each reported throwable as a warning through Logger, using one shared instance.
 */
package com.kakao.ad.f

import com.kakao.ad.d.Logger

class ErrorReporter private constructor() {

    /**
     * A throwable without a message is logged with the text null.
     */
    fun report(throwable: Throwable) = Logger.warn("${throwable.message}", throwable)

    companion object {
        private val instance = ErrorReporter()

        @JvmStatic
        fun getInstance() = instance
    }
}
