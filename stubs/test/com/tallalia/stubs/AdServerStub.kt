// Stand-in for the ad server (https://bc.ad.daum.net/bc), which can't be reached from here: an HTTP
// server on 127.0.0.1 that takes POSTs at /bc, keeps each body and answers 200, or 503 while refuse
// is set. EventSender reads its address from the system property kakao.ad.server.
package com.tallalia.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class AdServerStub : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Each body taken, in order. */
    val bodies = CopyOnWriteArrayList<String>()

    @Volatile
    var refuse = false

    val url: String get() = "http://127.0.0.1:${server.address.port}/bc"

    init {
        server.createContext("/bc") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val code = if (refuse || exchange.requestMethod != "POST") 503 else 200
            if (code == 200) {
                bodies.add(body)
            }
            exchange.sendResponseHeaders(code, -1)
            exchange.close()
        }
        server.start()
    }

    /** Points EventSender at this server. */
    fun pointTracker() = apply { System.setProperty("kakao.ad.server", url) }

    override fun close() = server.stop(0)
}
