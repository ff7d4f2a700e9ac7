/*
 * Refers to one file inside the dataset directory, named basename dot extension: basename "sales"
 * with extension "csv" gives label sales.csv, sourceName dir/sales.csv and that child file's
 * ZeePath.
 */
package almero.connector.filesystem.inventory

import almero.connector.filesystem.FilePath
import almero.connector.filesystem.schema.FileFormatWithExtension
import almero.connector.source.ZeePath

import scala.util.Try

final case class StandardDatasetRef(path: FilePath, basename: String, format: FileFormatWithExtension) extends DatasetRef {
  private def name = s"$basename.${format.extension}"
  override def sourceName: String = s"${path.name}/$name"
  override def label: Option[String] = Some(name)
  override def toZeepath: Try[ZeePath] = path.child(name).toZeepath
}
