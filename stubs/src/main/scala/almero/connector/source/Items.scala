// Stand-in for the catalog host SDK, which cannot be had here: only the members the connectors call.
package almero.connector.source

import almero.connector.source.datatype.DataType

import java.util.UUID

/** A path of segments; [[escapedValue]] joins them with '/', escaping '/' and backslash inside a segment. */
final case class ZeePath(segments: Vector[String]) {
  def escapedValue: String = segments.map(_.replace("\\", "\\\\").replace("/", "\\/")).mkString("/")
}

final case class SourcePath(zeePath: ZeePath, label: Option[String])

final case class SourceItemName(value: String)

trait SourceItem {
  def name: SourceItemName
  def zeePath: ZeePath
}

final case class SourceDataset(
    name: SourceItemName,
    zeePath: ZeePath,
    properties: PropertyValues = PropertyValues.empty,
    fields: Seq[SourceField]
) extends SourceItem

final case class SourceDescription(value: Option[String])

object SourceDescription {
  val empty: SourceDescription = SourceDescription(None)
  def from(value: Option[String]): SourceDescription = SourceDescription(value)
}

/** A field of a dataset; [[nativeIndex]] is its position in the source. */
final case class SourceField(
    name: SourceItemName,
    dataType: DataType,
    nativeType: String,
    position: Int,
    key: SourceField.Key,
    nullable: Boolean,
    multi: Boolean,
    properties: PropertyValues = PropertyValues.empty,
    description: SourceDescription = SourceDescription.empty
) {
  def nativeIndex: Int = position
}

object SourceField {
  final case class Key(keys: Seq[String])

  object Key {
    def of(key: String): Key = Key(Vector(key))
  }

  /** A field whose key is its name. */
  def useNameAsKey(
      name: SourceItemName,
      dataType: DataType,
      nativeType: String,
      fieldIndex: Int,
      nullable: Boolean = false,
      multivalued: Boolean = false,
      description: SourceDescription = SourceDescription.empty
  ): SourceField =
    SourceField(name, dataType, nativeType, fieldIndex, Key.of(name.value), nullable, multivalued, description = description)
}

final case class ConnectorId(name: String)

sealed trait SourceItemType
case object DatasetType extends SourceItemType

final case class SourceSection(name: String, properties: Seq[SourceConnectionConfigurationProperty[?]])

final case class SourcePropertyForm(id: UUID, name: String, sections: Seq[SourceSection])
