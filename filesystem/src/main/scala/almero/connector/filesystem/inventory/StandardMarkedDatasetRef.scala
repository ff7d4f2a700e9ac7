/*
 * Names and labels the dataset by the path's own name, but builds its ZeePath from the path
 * renamed with the format's extension appended, e.g. data becomes data.parquet.
 */
package almero.connector.filesystem.inventory

import almero.connector.filesystem.FilePath
import almero.connector.filesystem.schema.FileFormatWithMark
import almero.connector.source.ZeePath

import scala.util.Try

final case class StandardMarkedDatasetRef(path: FilePath, format: FileFormatWithMark) extends DatasetRef {
  override def sourceName: String = path.name
  override def label: Option[String] = Some(sourceName)
  override def toZeepath: Try[ZeePath] = path.rename(name => s"$name.${format.extension}").toZeepath
}
