/*
 * A trust manager whose client and server checks return without throwing and which lists no
 * accepted issuers, so any certificate chain passes.
 */
package almero.connector.s3

import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/** A trust manager that trusts every certificate. */
object TrustAllCertificates extends X509TrustManager {
  override def checkClientTrusted(chain: Array[X509Certificate], authType: String): Unit = ()
  override def checkServerTrusted(chain: Array[X509Certificate], authType: String): Unit = ()
  override def getAcceptedIssuers: Array[X509Certificate] = Array.empty
}
