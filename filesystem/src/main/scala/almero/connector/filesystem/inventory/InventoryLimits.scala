package almero.connector.filesystem.inventory

import almero.connector.filesystem.FileSystemCommonConfiguration.*
import almero.connector.source.PropertyValues

/**
 * @param maxItems the most datasets an inventory gives
 * @param maxItemsPerFolder the most datasets of one folder; a folder with more is skipped
 */
final case class InventoryLimits(maxItems: Long, maxItemsPerFolder: Int)

object InventoryLimits {
  def from(config: PropertyValues): InventoryLimits =
    InventoryLimits(
      config(maxItemsConf).getOrElse(defaultMaxItems).toLong,
      config(maxItemsPerFolderConf).getOrElse(defaultMaxItemsPerFolder)
    )
}

/** The inventory gives more than [[InventoryLimits.maxItems]] datasets. */
final class TooLargeInventoryException(message: String) extends RuntimeException(message)
