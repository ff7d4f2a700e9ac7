// Stand-in for the catalog host SDK, which cannot be had here: only the members the connectors call.
package almero.connector.property

import almero.connector.source.{SourcePropertyId, SourceTechnicalMetadata, StringSourceTechnicalMetadata}

object StandardTechnicalMetadata {
  private def md(id: String, label: String) = SourceTechnicalMetadata.string(SourcePropertyId(id), label)

  val filePath: StringSourceTechnicalMetadata = md("file_path", "File Path")
  val format: StringSourceTechnicalMetadata = md("format", "Format")
  val created: StringSourceTechnicalMetadata = md("created", "Created")
  val updated: StringSourceTechnicalMetadata = md("updated", "Updated")
  val owner: StringSourceTechnicalMetadata = md("owner", "Owner")
}
