/*
 * Declares the technical metadata that file system connectors attach to items.
 */
package almero.connector.filesystem

import almero.connector.source.{SourcePropertyId, SourceTechnicalMetadata, StringSourceTechnicalMetadata}

import java.util.UUID

object FileSystemTechnicalMetadata {
  /** The bucket an object is stored in. */
  val bucketMd: StringSourceTechnicalMetadata =
    // A fixed UUID keeps this property's id stable between runs.
    SourceTechnicalMetadata.string(SourcePropertyId.propertyIdFromUUID(UUID.fromString("3e0b6c2a-8f1d-4b7e-9a45-6d2c1f0e8b73")), "Bucket")
}
