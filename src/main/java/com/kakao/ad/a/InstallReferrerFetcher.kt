/*
 * Reads the Play install referrer string once and hands it to a callback. fetch builds a fresh
 * client bound to the application context and starts a connection; when setup finishes, the
 * response code decides the outcome. On OK with a ready client the referrer string is passed to
 * the callback; when the API is not supported, null is passed; other codes and read failures only
 * log or report. The connection is ended after any setup result.
 */
package com.kakao.ad.a

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse
import com.android.installreferrer.api.InstallReferrerStateListener
import com.kakao.ad.c.ContextHolder
import com.kakao.ad.d.Logger
import com.kakao.ad.f.ErrorReporter

/**
 * The constructor is private, so every instance comes from fetch and serves a single request.
 */
internal class InstallReferrerFetcher private constructor(context: Context) {

    private val client = InstallReferrerClient.newBuilder(context.applicationContext).build()

    companion object {
        // Within one setup callback, block runs at most once, and not at all for unavailable,
        // unknown or failing cases.
        fun fetch(block: (String?) -> Unit) {
            InstallReferrerFetcher(ContextHolder.context)
                .fetchReferrer(block)
        }
    }

    private fun fetchReferrer(block: (String?) -> Unit) {
        Logger.debug("Connect install referrer service.")
        client.startConnection(object : InstallReferrerStateListener {

            override fun onInstallReferrerServiceDisconnected() {
                // Disconnection is only logged; the code does not reconnect.
                Logger.error("Install referrer service is disconnected.")
            }

            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                Logger.debug("Install referrer service connection setup is finished. responseCode = $responseCode")
                when (responseCode) {
                    InstallReferrerResponse.OK -> {
                        Logger.info("Install referrer service is connected.")

                        try {
                            // If the client is not ready, block is not called.
                            if (client.isReady) {
                                val referrerUrl = client.installReferrer.installReferrer
                                Logger.info("Install referrer = $referrerUrl")
                                block.invoke(referrerUrl)
                            }
                        } catch (ex: Exception) {
                            // A failure while reading is wrapped and reported, and block is not
                            // called.
                            val exception = RuntimeException("Failed to get install referrer.", ex)
                            ErrorReporter.getInstance().report(exception)
                        }
                    }
                    InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                        Logger.error("Install referrer API is not supported.")
                        // Passing null tells the caller that no referrer can ever be obtained on
                        // this device.
                        block.invoke(null)
                    }
                    InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                        Logger.error("Install referrer service is unavailable.")
                    }
                    else -> {
                        Logger.error("Failed to connect install referrer service.")
                    }
                }
                Logger.debug("Disconnect install referrer service.")
                try {
                    // Ending the connection may throw, and that is ignored so setup handling still
                    // returns normally.
                    client.endConnection()
                } catch (ignored: Exception) {
                }
            }
        })
    }
}
