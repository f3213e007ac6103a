/*
 * Checks how the app's WebView client answers TLS errors. verdict loads a test certificate from
 * resources and wraps it in an SslError for a URL and error kind. It hands that error to the
 * client through Robolectric's shadow and reports which handler method the client called. The test
 * expects a proceed only when certificate, host and error kind all match, and a cancel for each
 * variant.
 */
package com.zalvelia.app

import android.net.http.SslCertificate
import android.net.http.SslError
import android.webkit.SslErrorHandler
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

@RunWith(RobolectricTestRunner::class)
class TrustTest {
    private val web = launch().get().web

    /** What the app's client does with a TLS error for [url] whose leaf is test data [leaf]. */
    private fun verdict(leaf: String, url: String = "https://zalvelia.example/", error: Int = SslError.SSL_UNTRUSTED): String {
        val cert = javaClass.getResourceAsStream("/certs/$leaf")!!.use {
            CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
        }
        // Stays "none" if the client calls neither method, so a client that ignores the error
        // fails every assertion.
        var answer = "none"
        val handler = object : SslErrorHandler() {
            override fun proceed() { answer = "proceed" }
            override fun cancel() { answer = "cancel" }
        }
        shadowOf(web).webViewClient.onReceivedSslError(web, handler, SslError(error, SslCertificate(cert), url))
        return answer
    }

    @Test
    fun ownHostProceedsOnlyForItsOwnChain() {
        assertEquals("proceed", verdict("leaf.pem"))
        assertEquals("cancel", verdict("leaf.pem", url = "https://other.example/"))
        assertEquals("cancel", verdict("leaf.pem", error = SslError.SSL_IDMISMATCH))
        assertEquals("cancel", verdict("cn_only.pem"))
        assertEquals("cancel", verdict("foreign.pem"))
    }
}
