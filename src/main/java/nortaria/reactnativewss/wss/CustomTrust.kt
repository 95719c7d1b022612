package nortaria.reactnativewss.wss

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okio.Buffer

fun trustedCertificatesInputStream(ca: String): InputStream {
  val buffer = Buffer().also {
    it.writeUtf8(ca)
  }
  return buffer.inputStream()
}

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
		val cert = trustedCertificatesInputStream(ca).use {
      certificateFactory.generateCertificate(it) as X509Certificate
    }

    val keyStoreType = KeyStore.getDefaultType()
    val keyStore = KeyStore.getInstance(keyStoreType).apply {
      load(null, null)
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
        // Reports the peer chain and accepts any hostname
        builder.hostnameVerifier { _, session ->
            certificateCallback(toX509Certificates(session.peerCertificateChain))
            true
        }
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

fun getUnsafeOkHttpClient(timeout: Long): OkHttpClient {
  try {
    // Create a trust manager that does not validate certificate chains
    val trustAllCerts = arrayOf<TrustManager>(object : X509TrustManager {
      @Throws(CertificateException::class)
      override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
      }

      @Throws(CertificateException::class)
      override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
      }

      override fun getAcceptedIssuers(): Array<X509Certificate> {
        return arrayOf()
      }
    })

    // Install the all-trusting trust manager
    val sslContext = SSLContext.getInstance("SSL")
    sslContext.init(null, trustAllCerts, SecureRandom())

    // Create an ssl socket factory with our all-trusting manager
    val sslSocketFactory = sslContext.socketFactory
    val builder = OkHttpClient.Builder()
    builder.sslSocketFactory(sslSocketFactory, trustAllCerts[0] as X509TrustManager)
    builder.hostnameVerifier { hostname: String?, session: SSLSession? -> true }
    val okHttpClient = builder.connectTimeout(timeout, TimeUnit.MILLISECONDS)
      .writeTimeout(timeout, TimeUnit.MILLISECONDS)
      .readTimeout(timeout, TimeUnit.MILLISECONDS)
      .build()
    return okHttpClient
  }
  catch (e: Exception) {
    throw RuntimeException(e)
  }
}
