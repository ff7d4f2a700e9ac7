package almero.connector.s3

import org.apache.http.conn.socket.ConnectionSocketFactory
import org.apache.http.conn.ssl.SSLConnectionSocketFactory
import javax.net.ssl.TrustManager

/** Trust Store configuration that accepts any certificate and any host name. */
object BypassTrustStoreConfig extends TrustStoreConfig {
  override def createSSLSocketFactory(): ConnectionSocketFactory =
    new SSLConnectionSocketFactory(createSSLContext(), GodillotHostNameVerifier)

  override def createTrustManagers(): Array[TrustManager] =
    Array(TrustAllCertificates)
}
