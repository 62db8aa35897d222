package com.kakao.ad.c

import java.util.concurrent.Executors

/**
 * Runs blocks off the main thread, one at a time.
 */
object TaskDispatcher {

    private val executor = Executors.newSingleThreadExecutor()

    fun dispatch(block: () -> Unit) = executor.execute(block)
}
