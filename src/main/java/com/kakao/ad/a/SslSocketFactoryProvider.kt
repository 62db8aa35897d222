package com.kakao.ad.a

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory

/**
 * TLS with the platform's default key managers and trust.
 */
internal object SslSocketFactoryProvider {

    val socketFactory: SSLSocketFactory by lazy {
        SSLContext.getInstance("TLS").apply { init(null, null, null) }.socketFactory
    }
}
