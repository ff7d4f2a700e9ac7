// Stand-in for the catalog host SDK, which cannot be had here: only the members the connectors call.
package almero.connector.spi

import almero.connector.source.*
import org.pf4j.ExtensionPoint

import scala.reflect.ClassTag
import scala.util.Try

/** A connector to a data storage; closing it frees what it holds. */
trait DatastorageConnector extends AutoCloseable {
  def inventory(): Try[Iterator[SourcePath]]
}

/** A connector that gives the items found at a path. */
trait DatasetCollect {
  def extractItems(zeePath: ZeePath): Try[Iterable[SourceItem]]
}

/** A connector that gives fingerprints of its datasets. */
trait FingerprintCollect

/** The extension point the host looks its connector factories up by. */
trait DatastorageConnectorFactory extends ExtensionPoint {
  def newConnector(connection: PropertyValues, name: String): Try[DatastorageConnector]
  def configuration: SourceConnectorConfiguration
}

final case class ItemCode(code: String)

object ItemCode {
  val datasetCode: ItemCode = ItemCode("dataset")
}

final case class SourceConnectorConfiguration(
    connectorId: ConnectorId,
    form: SourcePropertyForm,
    technicalMetadata: Seq[SourceTechnicalMetadata],
    itemType: SourceItemType,
    canCollectFingerprint: Boolean,
    hasInventory: Boolean,
    codes: Seq[String],
    canSynchronize: Boolean
)

object SourceConnectorConfiguration {
  private def mixesIn[C](trait_ : Class[?])(using c: ClassTag[C]): Boolean = trait_.isAssignableFrom(c.runtimeClass)

  def canCollectFingerprint[C: ClassTag]: Boolean = mixesIn[C](classOf[FingerprintCollect])
  def hasInventory[C: ClassTag]: Boolean = mixesIn[C](classOf[DatastorageConnector])
  def canSynchronize[C: ClassTag]: Boolean = mixesIn[C](classOf[DatasetCollect])

  /** The configuration of a dataset connector of class C, its capabilities read off the traits C mixes in. */
  def apply[C: ClassTag](
      connectorId: ConnectorId,
      form: SourcePropertyForm,
      technicalMetadata: Seq[SourceTechnicalMetadata],
      codes: Seq[String]
  ): SourceConnectorConfiguration =
    SourceConnectorConfiguration(
      connectorId, form, technicalMetadata, DatasetType,
      canCollectFingerprint[C], hasInventory[C], codes, canSynchronize[C]
    )
}
