/*
 * Pairs the fields extracted from a sample item with its file format.
 */
package almero.connector.filesystem.schema

import almero.connector.filesystem.*
import almero.connector.source.SourceField

final case class FileSchema(
    format: FileFormat,
    sampleItem: FileSystemItem,
    fields: Seq[SourceField]
)
