/*
 * Sends tracker events to a server as JSON over HTTP POST through a persistent dispatch queue.
 * track serializes a tracker into the queue and asks it to fetch; the queue passes entries to
 * handleEvent, which posts each one on the task dispatcher. On success the entry is removed and
 * the retry policy told of success; on failure the entry is retried and the policy told of
 * failure. RetryPolicy is given the queue's fetchAsync as its callback.
 */
package com.kakao.ad.a

import com.kakao.ad.c.ContextHolder
import com.kakao.ad.c.TaskDispatcher
import com.kakao.ad.common.json.Tracker
import com.kakao.ad.d.Logger
import com.kakao.ad.f.ErrorReporter
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.HttpsURLConnection

internal class EventSender {

    private val userAgent = System.getProperty("http.agent") + " KakaoAd/0.3.11"
    /**
     * Used for both the connect timeout and the read timeout.
     */
    private val timeoutMillis = 5000
    private val queue = DataDispatchQueue(ContextHolder.context, ::handleEvent)
    private val retryPolicy = RetryPolicy(this.queue::fetchAsync)

    fun track(tracker: Tracker) {
        // Serialization runs inside the queued lambda; a failure is logged and reported, and the
        // lambda yields null instead of a payload.
        queue.enqueue {
            try {
                tracker.toJsonObject().toString()
            } catch (e: Exception) {
                Logger.warn("Failed to export to JSON", e)
                val ex = RuntimeException("Failed to export to JSON", e)
                ErrorReporter.getInstance().report(ex)
                null
            }
        }
        queue.fetchAsync()
    }

    private fun handleEvent(entry: DataDispatchQueue.Entry) {
        // sendOrLog's result alone chooses between removing the entry and retrying it.
        TaskDispatcher.dispatch {
            if (sendOrLog(entry.data)) {
                retryPolicy.onSuccess()
                entry.remove()
            } else {
                retryPolicy.onFailure()
                entry.retry()
            }
        }
    }

    /**
     * Turns every exception from post into false; unknown-host and timeout errors are logged
     * without stack traces.
     */
    private fun sendOrLog(payload: String): Boolean {
        return try {
            post(payload)
            true
        } catch (ex: UnknownHostException) {
            Logger.error("Failed to send a event :: Unknown Host")
            false
        } catch (ex: SocketTimeoutException) {
            Logger.error("Failed to send a event :: Socket Timeout")
            false
        } catch (ex: SocketException) {
            Logger.warn("Failed to send a event :: $ex")
            false
        } catch (ex: Exception) {
            Logger.warn("Failed to send a event", ex)
            false
        }
    }

    private fun post(payload: String) {
        // The endpoint comes from a system property when set, otherwise from the built-in default.
        val url = URL(System.getProperty("kakao.ad.server", "https://bc.ad.daum.net/bc"))
        val connection = url.openConnection() as HttpURLConnection

        if (connection is HttpsURLConnection) {
            connection.sslSocketFactory = SslSocketFactoryProvider.socketFactory
        }

        connection.setRequestProperty("User-Agent", userAgent)
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.connectTimeout = timeoutMillis
        connection.readTimeout = timeoutMillis
        connection.useCaches = false
        connection.requestMethod = "POST"
        connection.doOutput = true

        try {
            val bytes = payload.toByteArray()
            // Kotlin's toByteArray encodes UTF-8, which matches the charset in Content-Type, and
            // fixed-length mode sends that byte count as the content length.
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.outputStream.use { os -> os.write(bytes) }

            val responseCode = connection.responseCode
            // Any 2xx code counts as success; other codes throw, so sendOrLog returns false and
            // the entry is retried.
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode !in 200..299) {
                throw IOException("Invalid HTTP response [$responseCode, ${connection.responseMessage}]")
            }
        } finally {
            // Runs even when writing or reading the response throws.
            connection.disconnect()
        }
    }
}
