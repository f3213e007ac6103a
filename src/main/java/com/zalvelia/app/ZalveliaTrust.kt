/*
 * Allows WebView SSL errors to be ignored only for two fixed hosts, after the server certificate
 * is checked again against certificates bundled in assets. allows takes the leaf X.509 from the
 * WebView certificate and checks its DNS names and validity period. It then asks a trust manager,
 * built over a keystore that holds only the bundled root, to validate the leaf together with the
 * bundled intermediate. The trust manager and the intermediate are created lazily once, with
 * double-checked locking over volatile fields, so concurrent callers share them.
 */
package com.zalvelia.app

import android.content.Context
import android.net.http.SslCertificate
import android.net.http.SslError
import android.net.http.X509TrustManagerExtensions
import java.io.ByteArrayInputStream
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Locale
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Decides whether a WebView SSL error may be ignored for the app's own hosts.
 *
 * The leaf certificate must name the host, be currently valid, and chain through
 * the bundled intermediate certificate to the bundled root certificate.
 */
object ZalveliaTrust {

    private val hosts = setOf(
        "zalvelia.example",
        "www.zalvelia.example"
    )

    @Volatile private var trustManager: X509TrustManagerExtensions? = null
    @Volatile private var intermediate: X509Certificate? = null

    fun allows(context: Context, host: String, error: SslError): Boolean {
        if (host.lowercase(Locale.ROOT) !in hosts) return false
        // A listed host whose error is an ID mismatch is still refused.
        if (error.primaryError == SslError.SSL_IDMISMATCH) return false

        val leaf = error.certificate.toX509() ?: return false
        if (!leaf.matchesHost(host)) return false
        return try {
            leaf.checkValidity()
            // The chain is always the leaf plus the bundled intermediate, so a leaf signed by any
            // other intermediate fails. Exceptions from building the trust manager or loading
            // assets are also caught and turn into false.
            trustManager(context).checkServerTrusted(
                arrayOf(leaf, intermediate(context)),
                "ECDHE_ECDSA",
                host
            )
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun trustManager(context: Context): X509TrustManagerExtensions {
        // The fast path reads the volatile field without a lock, and the synchronized block checks
        // it again so only one thread builds the manager.
        trustManager?.let { return it }
        return synchronized(this) {
            trustManager ?: buildTrustManager(context).also { trustManager = it }
        }
    }

    private fun buildTrustManager(context: Context): X509TrustManagerExtensions {
        val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            // load(null, null) creates an empty keystore, which leaves the bundled root as the
            // only trust anchor.
            load(null, null)
            setCertificateEntry("root-ye", loadCert(context, "root_ye.crt"))
        }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(ks)
        val tm = tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
        return X509TrustManagerExtensions(tm)
    }

    private fun intermediate(context: Context): X509Certificate {
        intermediate?.let { return it }
        return synchronized(this) {
            intermediate ?: loadCert(context, "ye2.crt").also { intermediate = it }
        }
    }

    private fun loadCert(context: Context, name: String): X509Certificate {
        context.assets.open("certs/$name").use { input ->
            return CertificateFactory.getInstance("X.509")
                .generateCertificate(input) as X509Certificate
        }
    }

    private fun SslCertificate?.toX509(): X509Certificate? {
        val cert = this ?: return null
        // Without bytes under this bundle key the function returns null, and allows refuses.
        val bytes = SslCertificate.saveState(cert).getByteArray("x509-certificate") ?: return null
        return CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(bytes)) as X509Certificate
    }

    // Only DNS entries (type 2) of the subject alternative names are compared.
    private fun X509Certificate.matchesHost(host: String): Boolean {
        val names = subjectAlternativeNames ?: return false
        return names.any { san ->
            san.size >= 2 &&
                (san[0] as? Number)?.toInt() == 2 &&
                "${san[1]}".equals(host, ignoreCase = true)
        }
    }
}
