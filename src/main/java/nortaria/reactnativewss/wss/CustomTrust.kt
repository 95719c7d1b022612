/*
 * Builds OkHttp clients for WebSocket connections that either trust only one CA certificate given
 * as text or use the platform's default trust. In trustingClient the CA text becomes a stream,
 * then a one-entry keystore and trust managers, then a TLS socket factory. Its hostname verifier
 * reports the server's chain through a callback before checking the hostname. Both builders
 * rethrow any failure as a RuntimeException.
 */
package nortaria.reactnativewss.wss

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.internal.tls.OkHostnameVerifier
import okio.Buffer

fun trustedCertificatesInputStream(ca: String): InputStream {
  val buffer = Buffer().also {
    it.writeUtf8(ca)
  }
  return buffer.inputStream()
}

/**
 * Re-parses each legacy javax.security.cert certificate from its encoded bytes, keeping the
 * chain's order.
 */
fun toX509Certificates(certs: Array<javax.security.cert.X509Certificate>): Array<X509Certificate> {
    val certificateFactory = CertificateFactory.getInstance("X.509")
  return certs.map {
    certificateFactory.generateCertificate(
        ByteArrayInputStream(
            it.encoded
        )
    ) as X509Certificate
  }.toTypedArray()
}

fun trustManager(ca: String): Array<TrustManager> {
		val certificateFactory = CertificateFactory.getInstance("X.509")
		// generateCertificate returns the first certificate in the text; any later ones are not
		// read.
		val cert = trustedCertificatesInputStream(ca).use {
      certificateFactory.generateCertificate(it) as X509Certificate
    }

    val keyStoreType = KeyStore.getDefaultType()
    val keyStore = KeyStore.getInstance(keyStoreType).apply {
      // Loading with null creates an empty store; entries can't be set before a load.
      load(null, null)
      // This is the only entry, so server chains must lead to this CA and system CAs are not
      // consulted.
      setCertificateEntry("ca", cert)
    }

    val tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm()
    val tmf = TrustManagerFactory.getInstance(tmfAlgorithm).apply { init(keyStore) }
    return tmf.trustManagers
}

fun trustingClient(ca: String, timeout: Long, certificateCallback: (certificates: Array<X509Certificate>) -> Unit): OkHttpClient {

    try {

        // Create an ssl socket factory that trusts the given CA
        val trustCerts = trustManager(ca)
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, trustCerts, null)
        val sslSocketFactory = sslContext.socketFactory
        val builder = OkHttpClient.Builder()
        builder.sslSocketFactory(sslSocketFactory, trustCerts[0] as X509TrustManager)
        // Reports the peer chain and checks the hostname
        builder.hostnameVerifier { hostname, session ->
            certificateCallback(toX509Certificates(session.peerCertificateChain))
            OkHostnameVerifier.verify(hostname, session)
        }
        // Pings every timeout ms, so 10000 gives a ping each 10 s; the connect timeout stays at
        // OkHttp's default.
        return builder
          .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS))
          .readTimeout(timeout, TimeUnit.MILLISECONDS)
          .writeTimeout(timeout, TimeUnit.MILLISECONDS)
          .pingInterval(timeout, TimeUnit.MILLISECONDS)
          .build()
      }
    catch (e: Exception) {
      throw RuntimeException(e)
    }
}

/**
 * Sets connect, read and write timeouts but no ping interval, unlike trustingClient.
 */
fun platformTrustingClient(timeout: Long): OkHttpClient {
  try {
    // OkHttp's defaults: the platform's trusted CAs and its hostname check
    val builder = OkHttpClient.Builder()
    return builder.connectTimeout(timeout, TimeUnit.MILLISECONDS)
      .writeTimeout(timeout, TimeUnit.MILLISECONDS)
      .readTimeout(timeout, TimeUnit.MILLISECONDS)
      .build()
  }
  catch (e: Exception) {
    throw RuntimeException(e)
  }
}
