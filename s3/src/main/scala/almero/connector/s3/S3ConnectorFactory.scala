/*
 * Builds an S3-backed file-system connector from a set of connection properties, and declares the
 * property form that configures it. newConnector runs its setup steps in order inside a Try
 * comprehension, and the first Failure stops the rest. It resolves the region, proxy, custom URL,
 * filter, bucket list and inventory settings, then combines them with optional static credentials
 * into a pooled S3 client wrapped by a file-system client. The companion object defines each
 * property with a fixed UUID and key; newConnector reads these properties and the configuration
 * form groups them into sections.
 */
package almero.connector.s3

import java.net.URI
import java.util.UUID
import java.util.regex.Pattern

import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.regions.providers.DefaultAwsRegionProviderChain
import almero.connector.ConnectorConfigurationException
import almero.connector.config.ConfigPropertyKey
import almero.connector.filesystem._
import almero.connector.filesystem.filter.FileSystemFilter
import almero.connector.filter.{FilterConfiguration, FilterKey}
import almero.connector.libs.scala.Extensions._
import almero.connector.spi.{DatastorageConnectorFactory, ItemCode, SourceConnectorConfiguration}
import almero.connector.property.StandardTechnicalMetadata
import almero.connector.source._

import scala.util.{Success, Try}

class S3ConnectorFactory extends DatastorageConnectorFactory {

  import S3ConnectorFactory._

  /**
   * An explicit region is parsed inside Try. Without one, the SDK's default provider chain is
   * tried, and any failure there becomes a ConnectorConfigurationException tied to
   * defaultRegionConf, so the caller gets a configuration error that names the property.
   */
  private def prepareDefaultRegion(connection: PropertyValues): Try[Region] = {
    connection[String](defaultRegionConf) match {
      case Some(r) => Try { Region.of(r) }
      case None =>
        Try { DefaultAwsRegionProviderChain.builder().build().getRegion() }
          .mapFailure[ConnectorConfigurationException](e =>
            new ConnectorConfigurationException(
              defaultRegionConf,
              "Unable to load region. It must be specified either via connection config file, " +
                "environment variable AWS_REGION, by default profile or by EC2 metadata service (instance role)."
            )
          )
    }
  }

  /**
   * Without an endpoint the result is Success(None), and any proxy user or password is ignored.
   * Credentials are attached only when both user and password are set; if only one is set, the
   * proxy is used without credentials. A malformed endpoint becomes a Failure from the URI
   * constructor.
   */
  private def proxyConfig(connection: PropertyValues): Try[Option[ProxyConfig]] = {
    connection[String](proxyEndpoint) match {
      case Some(endpoint) =>
        val proxyCreds = for {
          username <- connection[String](proxyUser)
          password <- connection[String](proxyPassword)
        } yield ProxyCreds(username, password)
        Try { Some(ProxyConfig(new URI(endpoint), proxyCreds)) }
      case None =>
        Success(None)
    }
  }

  /**
   * Because Try.map catches non-fatal exceptions, anything thrown while building the clients in
   * the yield block also comes back as a Failure rather than escaping.
   */
  override def newConnector(connection: PropertyValues, name: String): Try[FileSystemConnector] =
    for {
      defaultRegion <- prepareDefaultRegion(connection)
      proxyConfig <- proxyConfig(connection)
      // A missing URL gives Success(None), and an unparsable one fails the whole connector.
      customUrl <- Try { connection[String](customUrlConf).map(new URI(_)) }
      filter <- FileSystemFilter.fromConfig(connection, keyKey, Some(bucketKey))
      // rootList is computed before inventoryConfig because it is passed into it. A missing or
      // empty string gives an empty vector, and a value such as "a/ | b  c" yields the paths a, b
      // and c.
      rootList = connection[String](bucketListConf).filter(_.nonEmpty).map(listFrom).getOrElse(Vector.empty)
      inventoryConfig <- FileSystemInventoryConfig.from(name, connection, rootList)
    } yield {
      // Static keys are used only when both the id and the secret are present; otherwise creds is
      // None and is passed to the client config next to the optional profile.
      val creds = for {
        accessKeyId <- connection[String](accessKeyIdConf)
        secretAccessKey <- connection[String](secretAccessKeyConf)
      } yield S3Creds(accessKeyId, secretAccessKey)
      val awsProfile = connection[String](awsProfileConf)
      // An absent value gives None rather than a default count.
      val maxConnections = connection[Int](maxConnectionsConf)
      val trustStoreConfig = TrustStoreConfig.from(connection)
      val s3Client = S3PooledClient(S3ClientConfig(defaultRegion, creds, awsProfile, customUrl, maxConnections, trustStoreConfig, proxyConfig))
      val fsClient = new S3FileSystemClient(filter, s3Client)

      FileSystemConnector(kind, name, inventoryConfig, filter, fsClient)
    }

  // Splits on pipes or whitespace, drops one trailing slash per entry and skips empty entries
  private def listFrom(list: String): Vector[FilePath] =
    // Pattern.split returns an empty first element when the text starts with a separator, and the
    // filterNot removes it. A lone "/" shrinks to "" and is dropped, while "b//" keeps one slash
    // and becomes "b/".
    listSeparator.split(list).map(p => if (p.endsWith("/")) p.substring(0, p.length - 1) else p).filterNot(_.isEmpty).toVector.map(FilePath(_))

  /**
   * The form groups every property defined in the companion object into named sections. The
   * Inventory section puts the shared filter property ahead of the common file-system properties.
   */
  override val configuration: SourceConnectorConfiguration = {
    val sections = Vector(
      SourceSection("Credentials", Vector(accessKeyIdConf, secretAccessKeyConf, awsProfileConf, defaultRegionConf)),
      SourceSection("Bucket List", Vector(bucketListConf)),
      SourceSection("Custom URL", Vector(customUrlConf, maxConnectionsConf)),
      SourceSection("TLS Trust Store", Vector(tlsTrustStorePathConf, tlsTrustStorePasswordConf, tlsTrustStoreTypeConf, tlsTrustStoreBypassConf)),
      SourceSection("Proxy", Vector(proxyEndpoint, proxyUser, proxyPassword)),
      SourceSection("Inventory", FilterConfiguration.filterConf +: FileSystemCommonConfiguration.properties)
    )

    // The form UUID is fixed, so the form keeps the same id across restarts.
    val propertyForm = SourcePropertyForm(UUID.fromString("72875859-c7fc-4df2-9291-5348364958b9"), "Connection", sections)

    // Exposes the bucket, the key or key prefix, and the standard format as technical metadata for
    // each item.
    val technicalMetadata = Vector(
      FileSystemTechnicalMetadata.bucketMd,
      keyValueMd,
      StandardTechnicalMetadata.format,
    )

    // Declares only the dataset item code for this connector.
    SourceConnectorConfiguration[FileSystemConnector](
      connectorId,
      propertyForm,
      technicalMetadata,
      codes = List(ItemCode.datasetCode.code)
    )
  }

}

object S3ConnectorFactory {
  /**
   * One or more pipes or whitespace characters count as a single separator, so "a||b" splits into
   * two entries, not three.
   */
  private val listSeparator = Pattern.compile("[|\\s]+")

  val kind = new FileSystemKind("s3")
  val connectorId = new ConnectorId("AmazonS3")
  /**
   * keyKey and bucketKey are the filter keys passed to FileSystemFilter.fromConfig, with the
   * bucket key given as the optional second key.
   */
  val keyKey = FilterKey.of("key")
  val bucketKey = FilterKey.of("bucket")

  val accessKeyIdConf: StringSourceConnectionConfigurationProperty =
    SourceConnectionConfigurationProperty.string(
      id = UUID.fromString("106a737d-10cb-49c6-9d65-b1d7db1c22e1"),
      key = ConfigPropertyKey("connection.aws.access_key_id"),
      label = "Access Key Id"
    )

  val secretAccessKeyConf: PasswordSourceConnectionConfigurationProperty =
    SourceConnectionConfigurationProperty.password(
      id = UUID.fromString("7251990b-3732-4e2d-bb71-2a6466d680ea"),
      key = ConfigPropertyKey("connection.aws.secret_access_key"),
      label = "Secret Access Key",
    )

  val defaultRegionConf: StringSourceConnectionConfigurationProperty =
    SourceConnectionConfigurationProperty.string(
      id = UUID.fromString("b8f6d3e7-3652-45fd-8608-4a155b196b03"),
      key = ConfigPropertyKey("connection.aws.region"),
      label = "AWS Region",
    )

  val awsProfileConf: StringSourceConnectionConfigurationProperty =
    SourceConnectionConfigurationProperty.string(
      id = UUID.fromString("f05d8d82-e293-4e68-9a10-2f1ab5c89889"),
      key = ConfigPropertyKey("connection.aws.profile"),
      label = "AWS Profile",
    )

  val customUrlConf: StringSourceConnectionConfigurationProperty =
    SourceConnectionConfigurationProperty.string(
      id = UUID.fromString("a1c233e7-4630-41d5-b9fc-4dacee068f0e"),
      key = ConfigPropertyKey("connection.url"),
      label = "Custom URL",
    )

  val maxConnectionsConf: NumberSourceConnectionConfigurationProperty =
    SourceConnectionConfigurationProperty.number(
      id = UUID.fromString("f1ff2f60-1e57-47b4-b319-d64b856c178f"),
      key = ConfigPropertyKey("connection.max_connections"),
      label = "Max Connections",
    )

  /**
   * Although the label mentions spaces, listFrom also accepts pipes as separators.
   */
  val bucketListConf: StringSourceConnectionConfigurationProperty =
    SourceConnectionConfigurationProperty.string(
      id = UUID.fromString("d436b8b8-ba31-411a-a49f-7a2337be8e8e"),
      key = ConfigPropertyKey("s3.bucket_list"),
      label = "Bucket List (spaces separated)",
    )

  val tlsTrustStorePathConf: StringSourceConnectionConfigurationProperty =
    SourceConnectionConfigurationProperty.string(
      id = UUID.fromString("2b31cbbb-60af-4fcb-b9e4-3e724bdac9ca"),
      key = ConfigPropertyKey("tls.truststore.path"),
      label = "TLS/SSL Truststore Path",
    )

  val tlsTrustStorePasswordConf: PasswordSourceConnectionConfigurationProperty =
    SourceConnectionConfigurationProperty.password(
      id = UUID.fromString("4bb2cd1f-4519-4070-9980-60407165efec"),
      key = ConfigPropertyKey("tls.truststore.password"),
      label = "TLS/SSL Truststore Password",
    )

  val tlsTrustStoreTypeConf: StringSourceConnectionConfigurationProperty =
    SourceConnectionConfigurationProperty.string(
      id = UUID.fromString("48158775-b77f-4f75-a001-aafe78872546"),
      key = ConfigPropertyKey("tls.truststore.type"),
      label = "TLS/SSL Truststore Type",
    )

  /**
   * This flag is stored as a string property and is not a boolean.
   */
  val tlsTrustStoreBypassConf: StringSourceConnectionConfigurationProperty =
    SourceConnectionConfigurationProperty.string(
      id = UUID.fromString("a92e6e92-d65d-4d51-9c31-9c97050bb011"),
      key = ConfigPropertyKey("tls.bypass_certificate_validation"),
      label = "TLS/SSL Bypass Certification validation",
    )

  /**
   * When this property is unset, proxyConfig returns None and proxyUser and proxyPassword have no
   * effect.
   */
  val proxyEndpoint: StringSourceConnectionConfigurationProperty =
    SourceConnectionConfigurationProperty.string(
      id = UUID.fromString("16ab4eeb-a833-4d93-9d49-dc09433e2025"),
      key = ConfigPropertyKey("proxy.endpoint"),
      label = "Proxy Endpoint",
    )

  val proxyUser: StringSourceConnectionConfigurationProperty =
    SourceConnectionConfigurationProperty.string(
      id = UUID.fromString("7e627f94-9cbe-4756-a72c-a62b58def265"),
      key = ConfigPropertyKey("proxy.username"),
      label = "Proxy User Name",
    )

  val proxyPassword: PasswordSourceConnectionConfigurationProperty =
    SourceConnectionConfigurationProperty.password(
      id = UUID.fromString("991e467d-ec57-4b95-8bac-55a00ddf48ff"),
      key = ConfigPropertyKey("proxy.password"),
      label = "Proxy Password"
    )

  /**
   * Listed in the configuration's technical metadata next to the bucket and format entries.
   */
  val keyValueMd: StringSourceTechnicalMetadata =
    SourceTechnicalMetadata.string(
      id = SourcePropertyId.propertyIdFromUUID(UUID.fromString("5585a0da-c123-4013-b79d-67a325736b6d")),
      label = "Key or Key Prefix"
    )

  /**
   * Gives callers a way to create the factory without using new.
   */
  def apply() = new S3ConnectorFactory()
}
