package almero.connector.s3

import org.apache.http.conn.socket.ConnectionSocketFactory
import almero.connector.source.PropertyValues

import java.nio.file.{Files, Path, Paths}
import java.security.{KeyManagementException, NoSuchAlgorithmException, SecureRandom}
import java.util.Locale
import javax.net.ssl.{SSLContext, TrustManager}

/**
  * Configuration for SSL Trust Store.
  *
  * @see [[ValidatingTrustStoreConfig]] and [[BypassTrustStoreConfig]].
  */
trait TrustStoreConfig {

  /** @return the appropriate Apache HTTPClient `ConnectionSocketFactory` to work with the configured Trust Store. */
  def createSSLSocketFactory(): ConnectionSocketFactory

  /** @return a SSLContext configured to work with the configured Trust Store. */
  def createSSLContext(): SSLContext = {
    try {
      val trustManagers = createTrustManagers()
      val context = SSLContext.getInstance("TLS")
      context.init(null, trustManagers, new SecureRandom())
      context
    } catch {
      case e@(_: KeyManagementException | _: NoSuchAlgorithmException) =>
        throw new TrustStoreException("truststore_config_create_ssl_socket_factory_failure", e)
    }
  }

  /** @return an array of TrustManager */
  def createTrustManagers(): Array[TrustManager]
}

/**
  * Factory for [[TrustStoreConfig]] instances.
  */
object TrustStoreConfig {

  /** @return a [[TrustStoreConfig]] instance initialized with the given PropertyValues.  */
  def from(config: PropertyValues): Option[TrustStoreConfig] =
    from(
      config(S3ConnectorFactory.tlsTrustStorePathConf).map(Paths.get(_)),
      config(S3ConnectorFactory.tlsTrustStorePasswordConf),
      config(S3ConnectorFactory.tlsTrustStoreTypeConf),
      config(S3ConnectorFactory.tlsTrustStoreBypassConf).map(_.toBoolean)
    )

  /** @return a [[TrustStoreConfig]] instance initialized with the given parameter.  */
  def from(
      storePath: Option[Path],
      storePassword: Option[String],
      storeType: Option[String],
      bypassValidation: Option[Boolean]
  ): Option[TrustStoreConfig] = {
    bypassValidation match {
      case Some(true) =>
        Some(BypassTrustStoreConfig)
      case _ =>
        storePath.map { path =>
          if (!Files.exists(path)) {
            throw new TrustStorePathMissingException(
              s"truststore_config_store_path_doesnt_exist '$path'"
            )
          }

          if (!Files.isRegularFile(path)) {
            throw new TrustStorePathMissingException(
              s"truststore_config_store_path_isnt_regular_file '$path'"
            )
          }

          if (!Files.isReadable(path)) {
            throw new TrustStorePathMissingException(
              s"truststore_config_store_path_cant_be_read '$path'"
            )
          }

          new ValidatingTrustStoreConfig(
            path,
            storePassword,
            storeType.getOrElse(storeTypeFromExtension(path))
          )
        }
    }
  }

  private def storeTypeFromExtension(storePath: Path): String = {
    val fileName = Option(storePath.getFileName)
      .getOrElse(
        // Cannot happen since we validate that it is a regular file that exists.
        throw new TrustStoreException(
          s"truststore_config_store_path_has_no_file_name storePath='$storePath'"
        )
      )
      .toString

    val index = fileName.lastIndexOf('.')
    if (index >= 0) {
      fileName.substring(index + 1).toLowerCase(Locale.ROOT) match {
        case "jks"    => "JKS"
        case "p12"    => "PKCS12"
        case "pfx"    => "PKCS12"
        case "pkcs12" => "PKCS12"
        case _ =>
          throw new CantGuessStoreTypeException(
            s"truststore_config_cannot_guess_store $storePath"
          )
      }
    } else {
      throw new CantGuessStoreTypeException(
        s"truststore_config_cannot_guess_store $storePath"
      )
    }
  }
}
