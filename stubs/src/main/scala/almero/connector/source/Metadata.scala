// Stand-in for the catalog host SDK, which cannot be had here: only the members the connectors call.
package almero.connector.source

import java.util.UUID

trait SourcePropertyValue

final case class SourceStringPropertyValue(value: String) extends SourcePropertyValue

final case class SourcePropertyId(value: String)

object SourcePropertyId {
  def propertyIdFromUUID(uuid: UUID): SourcePropertyId = SourcePropertyId(uuid.toString)
}

/** A technical property that the connector gives on its items. */
sealed trait SourceTechnicalMetadata {
  def id: SourcePropertyId
  def label: String
}

final case class StringSourceTechnicalMetadata(id: SourcePropertyId, label: String) extends SourceTechnicalMetadata

object SourceTechnicalMetadata {
  def string(id: SourcePropertyId, label: String): StringSourceTechnicalMetadata = StringSourceTechnicalMetadata(id, label)
}
