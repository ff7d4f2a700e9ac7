package almero.connector.filesystem

/** Represents a single directory content as an iterator.
  *
  * This iterator is lazy so it will only list this container when one of its method is called.
  *
  * @param path
  *   container path
  * @param listChildren
  *   container_path => items_in_container
  */
final case class DirLevel(path: FilePath, listChildren: FilePath => Iterator[ItemDescription])
    extends Iterator[ItemDescription] {
  /**
   * Evaluated once, on the first hasNext or next call, so building a DirLevel never lists the
   * directory and later calls reuse that one listing.
   */
  private lazy val inner = listChildren(path)

  override def hasNext: Boolean =
    inner.hasNext

  override def next(): ItemDescription =
    inner.next()
}
