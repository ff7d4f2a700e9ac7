package almero.connector.filesystem.inventory

import almero.connector.filesystem.FilePath
import almero.connector.source.ZeePath

import scala.util.Try

/** Legacy Dataset Reference ("retro-compatible", old format)
  * Represents a simple directory bundling files of the same nature and structure.
  *
  * @param path the dataset directory
  */
final case class LegacyDatasetRef(path: FilePath) extends DatasetRef {
  override def sourceName: String = path.name
  override def label: Option[String] = None
  /**
   * The dataset is the directory itself, so its ZeePath has no file name appended, unlike the
   * standard refs.
   */
  override def toZeepath: Try[ZeePath] = path.toZeepath
}
