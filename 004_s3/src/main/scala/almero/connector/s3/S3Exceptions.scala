package almero.connector.s3

import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/** A failure of an S3 request that is none of the file system's own failures. */
final class S3ClientException(message: String, cause: Throwable) extends RuntimeException(message, cause)

/** The trust store can't be used. */
class TrustStoreException(message: String, cause: Throwable = null) extends RuntimeException(message, cause)

/** The trust store path doesn't exist, isn't a file or can't be read. */
final class TrustStorePathMissingException(message: String) extends TrustStoreException(message)

/** The trust store type can't be told from the path's extension. */
final class CantGuessStoreTypeException(message: String) extends TrustStoreException(message)

/** A trust manager that trusts every certificate. */
object TrustAllCertificates extends X509TrustManager {
  override def checkClientTrusted(chain: Array[X509Certificate], authType: String): Unit = ()
  override def checkServerTrusted(chain: Array[X509Certificate], authType: String): Unit = ()
  override def getAcceptedIssuers: Array[X509Certificate] = Array.empty
}
