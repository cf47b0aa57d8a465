// Stands in for the tracker's platform: the OkHttp and Retrofit set-up of its integrations.
package jetbrains.youtrack.integration

import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.core.ssl.createSSLContext
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory

/**
 * A client with the timeouts in seconds; with an SSL key, its connections present that key and
 * trust what the JVM trusts.
 */
fun okHttpClient(connectTimeout: Long, readTimeout: Long, sslKey: XdStorageEntry?): OkHttpClient.Builder {
    val builder = OkHttpClient.Builder()
        .connectTimeout(connectTimeout, TimeUnit.SECONDS)
        .readTimeout(readTimeout, TimeUnit.SECONDS)
    if (sslKey != null) {
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }.trustManagers
        builder.sslSocketFactory(sslKey.createSSLContext().socketFactory, trustManagers.filterIsInstance<X509TrustManager>().first())
    }
    return builder
}

/**
 * Retrofit over the client, reading and writing JSON with the mapper.
 */
fun makeRetro(baseUrl: String, client: OkHttpClient, mapper: ObjectMapper): Retrofit.Builder =
    Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(JacksonConverterFactory.create(mapper))
