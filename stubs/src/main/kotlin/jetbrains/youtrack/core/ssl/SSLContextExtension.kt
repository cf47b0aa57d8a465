// Stands in for the tracker platform's SSL set-up, in its extension form `sslKey.createSSLContext()`.
@file:JvmName("SSLContextExtension")

package jetbrains.youtrack.core.ssl

import javax.net.ssl.SSLContext

fun XdStorageEntry?.createSSLContext(): SSLContext = createSSLContext(this)
