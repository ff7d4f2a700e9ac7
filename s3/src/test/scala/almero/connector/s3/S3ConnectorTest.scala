/*
 * Runs the S3 connector against a local S3Proxy whose buckets are sub-folders of a temporary
 * directory. It checks the inventory, the fields, the properties, bucket and credential errors,
 * HTTPS with trust stores or the certificate bypass, and the legacy strategy. It also runs the
 * Host entry point with the local plug-in.
 */
package almero.connector.s3

import almero.connector.ConnectorConfigurationException
import almero.connector.source.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}

import java.nio.file.{Files, Path, Paths}
import scala.util.Try

@TestInstance(Lifecycle.PER_CLASS)
class S3ConnectorTest {
  /**
   * sales and lake become buckets.
   */
  private val buckets = Files.createTempDirectory("buckets")
  Files.createDirectories(buckets.resolve("sales/data"))
  Files.writeString(buckets.resolve("sales/data/data_001.csv"), "id;name\n1;a\n")
  Files.createDirectories(buckets.resolve("lake/tables"))
  // The relative path assumes the working directory is the s3 module.
  Files.copy(Paths.get("../localfs/src/test/resources/binary/data.parquet"), buckets.resolve("lake/tables/data.parquet"))
  Files.writeString(buckets.resolve("lake/top.csv"), "id;name\n1;a\n2;b\n")
  private val proxy = new S3Proxy(buckets)

  @AfterAll def stop(): Unit = proxy.close()

  private def connector(values: (String, String)*): Try[almero.connector.filesystem.FileSystemConnector] = {
    // Entries passed in values win over these defaults, because the right-hand map of ++ wins on
    // shared keys.
    val base = Map(
      "connection.url" -> proxy.url, "connection.aws.region" -> "us-east-1", "inventory.strategy" -> "standard",
      "connection.aws.access_key_id" -> proxy.identity, "connection.aws.secret_access_key" -> proxy.credential
    )
    new S3ConnectorFactory().newConnector(PropertyValues.settings(base ++ values), "s3")
  }

  private def inventory(values: (String, String)*): Try[Set[String]] =
    connector(values*).flatMap(_.inventory()).map(_.map(_.zeePath.escapedValue).toSet)

  @Test def inventoryListsTheBucketsDatasetsAndExtractItemsGivesFieldsAndProperties(): Unit = {
    // data_001.csv is reported as a data_*.csv pattern, and bucket_list restricts the inventory to
    // the buckets it names.
    assertEquals(Set("sales/data/data_*.csv", "lake/tables/data.parquet", "lake/top.csv"), inventory().get)
    assertEquals(Set("lake/tables/data.parquet", "lake/top.csv"), inventory("s3.bucket_list" -> "lake").get)
    val dataset = connector().get.extractItems(ZeePath(Vector("sales", "data", "data_*.csv"))).get.head.asInstanceOf[SourceDataset]
    assertEquals(Vector("id", "name"), dataset.fields.map(_.name.value))
    val properties = dataset.properties.values.collect { case (m: SourceTechnicalMetadata, SourceStringPropertyValue(v)) => m.label -> v }
    // "Key or Key Prefix" is the folder, data, not the object's full key.
    assertEquals(Map("Bucket" -> "sales", "Key or Key Prefix" -> "data", "Format" -> "CSV"), properties.toMap)
    val parquet = connector().get.extractItems(ZeePath(Vector("lake", "tables", "data.parquet"))).get.head.asInstanceOf[SourceDataset]
    assertEquals("id", parquet.fields.head.name.value)
  }

  @Test def missingBucketOrWrongSecretIsLoggedNotACrash(): Unit = {
    // The missing bucket nope is skipped, and sales is still listed.
    assertEquals(Set("sales/data/data_*.csv"), inventory("s3.bucket_list" -> "nope|sales").get)
    // With a wrong secret and an explicit bucket list, the result is empty rather than a failure,
    // but without a list the whole inventory fails.
    assertEquals(Set(), inventory("s3.bucket_list" -> "sales", "connection.aws.secret_access_key" -> "wrong").get)
    assertTrue(inventory("connection.aws.secret_access_key" -> "wrong").isFailure)
  }

  @Test def httpsConnectsThroughATrustStoreOrTheBypassOnly(): Unit = {
    val https = Seq("connection.url" -> proxy.secureUrl, "s3.bucket_list" -> "sales")
    for (store <- Seq("trust.p12", "trust.jks"))
      // Both trust store types accept the proxy's self-signed certificate.
      assertEquals(1, inventory(https ++ Seq("tls.truststore.path" -> proxy.folder.resolve(store).toString, "tls.truststore.password" -> "password")*).get.size)
    // Without a trust store or the bypass, the HTTPS connection fails.
    assertTrue(inventory(https*).isFailure)
    assertEquals(1, inventory(https :+ ("tls.bypass_certificate_validation" -> "true")*).get.size)
    // The trust store path is checked in newConnector, and a .txt extension gives no store type.
    assertTrue(connector("tls.truststore.path" -> "/nonexistent/trust.p12").failed.get.isInstanceOf[TrustStorePathMissingException])
    val unknown = Files.writeString(proxy.folder.resolve("trust.txt"), "")
    assertTrue(connector("tls.truststore.path" -> unknown.toString).failed.get.isInstanceOf[CantGuessStoreTypeException])
  }

  @Test def bypassAcceptsACertificateForAnotherHostThatTheTrustStoreRefuses(): Unit = {
    // This certificate is for wrong.example, while the URL connects to 127.0.0.1.
    val other = new S3Proxy(buckets, "dns:wrong.example")
    try {
      val https = Seq("connection.url" -> other.secureUrl, "s3.bucket_list" -> "sales")
      assertEquals(Set("sales/data/data_*.csv"), inventory(https :+ ("tls.bypass_certificate_validation" -> "true")*).get)
      val refused = inventory(https ++ Seq("tls.truststore.path" -> other.folder.resolve("trust.p12").toString, "tls.truststore.password" -> "password")*)
      // Follows getCause until null, collecting each message, so the hostname error can be found
      // anywhere in the chain.
      val causes = Iterator.iterate(refused.failed.get)(_.getCause).takeWhile(_ != null).map(_.getMessage).toVector
      assertTrue(causes.exists(_.contains("subject alternative names: [wrong.example]")), causes.mkString("\n"))
    } finally other.close()
  }

  @Test def legacyDatasetOfOneObjectHasItsColumnsAndAMissingKeyIsNotFound(): Unit = {
    val legacy = connector("inventory.strategy" -> "legacy", "s3.bucket_list" -> "lake").get
    // Under legacy, a single object at the bucket's top level is listed as a dataset.
    assertTrue(legacy.inventory().get.exists(_.zeePath.escapedValue == "lake/top.csv"))
    val top = legacy.extractItems(ZeePath(Vector("lake", "top.csv"))).get.head.asInstanceOf[SourceDataset]
    assertEquals(Vector("id", "name"), top.fields.map(_.name.value))
    // A key prefix that matches nothing gives an empty result, not a failure.
    assertEquals(Vector(), connector().get.extractItems(ZeePath(Vector("sales", "nothing", "here_*.csv"))).get.toVector)
  }

  @Test def hostStandInLoadsTheLocalPlugInAndTheS3ExtensionAndPrintsTheirDatasets(): Unit = {
    // Host looks for plug-ins in the folder named by plugins.dir, which here is the localfs build
    // output.
    System.setProperty("plugins.dir", "../localfs/target/plugins")
    // Writes the lines to a properties file, runs Host.main on it, and returns what it printed
    // through Console.
    def host(lines: String*): String = {
      val file = Files.writeString(Files.createTempFile("connection", ".properties"), lines.mkString("\n"))
      val out = new java.io.ByteArrayOutputStream()
      Console.withOut(out)(almero.connector.host.Host.main(Array(file.toString)))
      out.toString
    }
    val local = host("connector.id=local-filesystem", "inventory.strategy=standard", s"inventory.root=${Paths.get("../examples/local").toAbsolutePath}")
    for (name <- Seq("sales/data_*.csv", "events/events.json", "orders/orders.xml")) assertTrue(local.contains(s"Dataset $name"), local)
    // Without inventory.root, Host prints a configuration error instead of throwing.
    assertTrue(host("connector.id=local-filesystem").contains("Configuration error"))
    val s3 = host("connector.id=AmazonS3", s"connection.url=${proxy.url}", "connection.aws.region=us-east-1", "s3.bucket_list=sales",
      s"connection.aws.access_key_id=${proxy.identity}", s"connection.aws.secret_access_key=${proxy.credential}")
    assertTrue(s3.contains("Item sales/data") && s3.contains("    id: IntegerType (integer)"), s3)
  }

  @Test def noRegionFailsNewConnectorAboutTheRegion(): Unit = {
    // Only the URL is given, so the failure must name the missing region.
    val failure = new S3ConnectorFactory().newConnector(PropertyValues.settings(Map("connection.url" -> proxy.url)), "s3").failed.get
    assertTrue(failure.isInstanceOf[ConnectorConfigurationException] && failure.getMessage.contains("connection.aws.region"))
  }
}
