package almero.connector.s3

import org.apache.http.conn.socket.ConnectionSocketFactory
import org.apache.http.conn.ssl.SSLConnectionSocketFactory
import almero.connector.libs.scala.functions.ResourceUser
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory

/** Implementation of [[TrustStoreConfig]] that will use the configuration given
  *  to load the appropriate Trust Store.
  *
  * @param storePath     path to the store.
  * @param storePassword optional password to the store.
  * @param storeType     the type of the store either given by the configuration
  *                      or guessed from the extension.
  */
class ValidatingTrustStoreConfig(
    storePath: Path,
    storePassword: Option[String],
    storeType: String
) extends TrustStoreConfig {

  override def createSSLSocketFactory(): ConnectionSocketFactory =
    new SSLConnectionSocketFactory(createSSLContext())

  override def createTrustManagers(): Array[TrustManager] = {
    try {
      val trustManagerFactory = TrustManagerFactory.getInstance("SunX509")
      val keyStore = KeyStore.getInstance(storeType)

      Files
        .newInputStream(storePath)
        .use { input =>
          keyStore.load(input, storePassword.map(_.toCharArray).orNull)
        }

      trustManagerFactory.init(keyStore)
      trustManagerFactory.getTrustManagers
    } catch {
      case err: Exception =>
        throw new TrustStoreException(
          s"truststore_config_create_trust_managers_failure storePath='$storePath', storeType='$storeType'",
          err
        )
    }
  }
}
