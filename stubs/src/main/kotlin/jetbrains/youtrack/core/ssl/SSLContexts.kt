// Stands in for the tracker platform's SSL set-up: the context of connections to a server with a key store entry.
package jetbrains.youtrack.core.ssl

import java.io.ByteArrayInputStream
import java.security.KeyStore
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * The default context, or one presenting the keys of this entry to the server.
 */
fun XdStorageEntry?.createSSLContext(): SSLContext {
    val keyStoreText = this?.keyStore ?: return SSLContext.getDefault()
    val password = (this.password ?: "").toCharArray()
    val keyStore = KeyStore.getInstance("PKCS12").apply {
        load(ByteArrayInputStream(Base64.getMimeDecoder().decode(keyStoreText)), password)
    }
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        .apply { init(keyStore, password) }.keyManagers
    return SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
}
