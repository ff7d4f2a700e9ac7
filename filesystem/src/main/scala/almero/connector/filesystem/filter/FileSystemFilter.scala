package almero.connector.filesystem.filter

import almero.connector.filesystem.{FileDescription, ItemDescription}
import almero.connector.filter.{FilterConfiguration, FilterExpression, FilterKey}
import almero.connector.libs.scala.Extensions.*
import almero.connector.source.PropertyValues

import scala.util.Try

/**
 * Keeps the items that the connection's filter expression accepts. Directories are always kept,
 * so that what is below them is tested.
 */
final class FileSystemFilter(expression: Option[FilterExpression], pathKey: FilterKey, rootKey: Option[FilterKey]) {
  def filterItem(item: ItemDescription): Boolean = item match {
    case file: FileDescription =>
      expression.forall { e =>
        val segments = file.path.segments
        e.evaluate(rootKey match {
          case Some(key) => Map(key -> segments.headOption.getOrElse(""), pathKey -> segments.drop(1).mkString("/"))
          case None      => Map(pathKey -> segments.mkString("/"))
        })
      }
    case _ => true
  }
}

object FileSystemFilter {
  /**
   * The filter of a connection: a file is tested with its path as pathKey or, with a rootKey,
   * its first segment as rootKey and the rest as pathKey. No filter setting keeps everything.
   */
  def fromConfig(connection: PropertyValues, pathKey: FilterKey, rootKey: Option[FilterKey]): Try[FileSystemFilter] =
    connection(FilterConfiguration.filterConf)
      .filter(_.trim.nonEmpty)
      .map(FilterExpression.parse)
      .sequence
      .map(new FileSystemFilter(_, pathKey, rootKey))
}
