/*
 * Marks a directory as Delta Lake when a child _delta_log directory holds a file named by twenty
 * digits plus .json or .crc, such as 00000000000000000000.json.
 */
package almero.connector.filesystem.schema.deltalake

import almero.connector.filesystem.schema.{DeltaLakeFileFormat, FileFormatWithMark, Marker}
import almero.connector.filesystem.{FileSystemDirectory, FileSystemHierarchy}

class DeltaLakeMarker(hierarchy: FileSystemHierarchy) extends Marker {
  override def matches(fsItem: FileSystemDirectory): Boolean = {
    // The lazy view lets exists stop at the first matching _delta_log directory.
    hierarchy
      .listChildren(fsItem)
      .view
      .withFilter(i => i.isDirectory && i.path.name == "_delta_log")
      .map(_.asDirectory.get)
      .exists { deltaLogDir =>
        hierarchy
          .listChildren(deltaLogDir)
          .map(_.path.name)
          .exists(DeltaLakeMarker.markerRegex.matches)
      }
  }

  override val format: FileFormatWithMark = DeltaLakeFileFormat
}

object DeltaLakeMarker {
  private val markerRegex = "[0-9]{20}\\.(?:json|crc)".r

  def apply(hierarchy: FileSystemHierarchy): DeltaLakeMarker = new DeltaLakeMarker(hierarchy)
}
