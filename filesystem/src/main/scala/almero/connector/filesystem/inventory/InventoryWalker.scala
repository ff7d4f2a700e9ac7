package almero.connector.filesystem.inventory

/** Walks a file system, giving its datasets one at a time. */
trait InventoryWalker {
  /** The next dataset, None when the walk is done. */
  def next(): Option[DatasetRef]
}
