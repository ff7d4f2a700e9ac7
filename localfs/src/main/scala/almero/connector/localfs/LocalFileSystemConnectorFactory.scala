/*
 * Builds local-filesystem connectors from form property values and describes the form and
 * capabilities that the connector exposes. newConnector chains its steps in a Try
 * for-comprehension. It reads the inventory root and checks that it is a directory, builds the
 * path filter and inventory config, and then wraps a client rooted at that directory in a
 * FileSystemConnector. The first failing step short-circuits the chain, and its Failure is
 * returned.
 */
package almero.connector.localfs

import java.nio.file.{Files, Path, Paths}
import java.util.UUID
import almero.connector.ConnectorConfigurationException
import almero.connector.filesystem.{FileSystemCommonConfiguration, FileSystemConnector, FileSystemInventoryConfig, FileSystemKind}
import almero.connector.filesystem.filter.FileSystemFilter
import almero.connector.filesystem.local.LocalFileSystemClient
import almero.connector.filter.{FilterConfiguration, FilterKey}
import almero.connector.libs.scala.Extensions._
import almero.connector.property.StandardTechnicalMetadata
import almero.connector.source.{ConnectorId, DatasetType, PropertyValues, SourcePropertyForm, SourceSection}
import almero.connector.spi.{ItemCode, DatastorageConnectorFactory, SourceConnectorConfiguration}
import almero.connector.spi.SourceConnectorConfiguration.{canCollectFingerprint, canSynchronize, hasInventory}

import scala.util.{Failure, Success, Try}

class LocalFileSystemConnectorFactory extends DatastorageConnectorFactory {

  override def newConnector(
      connection: PropertyValues,
      name: String
  ): Try[FileSystemConnector] = {
    for {
      // A missing inventory root becomes a Failure with a ConnectorConfigurationException tied to
      // that property, so no later step runs.
      root <- connection(FileSystemCommonConfiguration.inventoryRoot)
        .map(Paths.get(_))
        .toTry(
          new ConnectorConfigurationException(
            FileSystemCommonConfiguration.inventoryRoot,
            "mandatory inventory root is missing"
          )
        )
      // Only an existing directory passes, so a missing path or a regular file fails here before
      // the filter or client is built.
      validRoot <- validateInventoryRoot(root)
      filter <- FileSystemFilter.fromConfig(
        connection,
        LocalFileSystemConnectorFactory.pathKey,
        None
      )
      inventoryConfig <- FileSystemInventoryConfig.from(name, connection)
      // This is a plain assignment rather than a generator because creating the client returns no
      // Try.
      fsClient = LocalFileSystemClient(validRoot)
    } yield new FileSystemConnector(
      LocalFileSystemConnectorFactory.kind,
      name,
      inventoryConfig,
      filter,
      fsClient
    )
  }

  private def validateInventoryRoot(root: Path): Try[Path] =
    // Files.isDirectory follows symbolic links and yields false for a nonexistent path.
    if (Files.isDirectory(root)) Success(root)
    else
      Failure(
        new ConnectorConfigurationException(
          FileSystemCommonConfiguration.inventoryRoot,
          "mandatory inventory root is not a valid directory"
        )
      )

  /**
   * The form has one "Inventory" section, listing the root first, then the filter configuration,
   * then the common file-system properties.
   */
  override val configuration: SourceConnectorConfiguration =
    SourceConnectorConfiguration(
      LocalFileSystemConnectorFactory.connectorId,
      SourcePropertyForm(
        UUID.fromString("fc960e60-10ec-4428-b285-aa14ae9493fa"),
        LocalFileSystemConnectorFactory.connectorId.name,
        Vector[SourceSection](
          SourceSection(
            "Inventory",
            FileSystemCommonConfiguration.inventoryRoot +: FilterConfiguration.filterConf +: FileSystemCommonConfiguration.properties
          )
        )
      ),
      Vector(
        StandardTechnicalMetadata.filePath,
        StandardTechnicalMetadata.format,
        StandardTechnicalMetadata.created,
        StandardTechnicalMetadata.updated,
        StandardTechnicalMetadata.owner
      ),
      DatasetType,
      canCollectFingerprint[FileSystemConnector],
      hasInventory[FileSystemConnector],
      Vector(ItemCode.datasetCode.code),
      canSynchronize[FileSystemConnector]
    )

}

object LocalFileSystemConnectorFactory {

  val connectorId: ConnectorId = ConnectorId("local-filesystem")
  val kind: FileSystemKind = FileSystemKind("local")
  /**
   * This key is passed to FileSystemFilter.fromConfig in newConnector.
   */
  val pathKey: FilterKey = FilterKey.of("path")
}
