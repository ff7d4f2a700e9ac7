package almero.connector.s3

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSession

/** Host name verifier that accepts every host name. */
object GodillotHostNameVerifier extends HostnameVerifier {
  override def verify(hostname: String, session: SSLSession): Boolean = true
}
