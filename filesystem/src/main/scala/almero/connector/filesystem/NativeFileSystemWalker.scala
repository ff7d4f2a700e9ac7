package almero.connector.filesystem

/** An iterator over file system items which walks the tree in depth-first order.
  *
  * The [[NativeFileSystemWalker]] is lazy so that it maintains as small state as possible while iterating.
  *
  * @note
  *   the iteration order follows the order of the items returned by the child method.
  *
  * @tparam A
  *   [[DirectoryDescription]] metadata type.
  */
final class NativeFileSystemWalker[A](
    private var items: Iterator[(ItemDescription, A)],
    listChildren: (FilePath, A) => Iterator[(ItemDescription, A)]
) extends Iterator[ItemDescription] {
  override def hasNext: Boolean = {
    items.hasNext
  }

  override def next(): ItemDescription = {
    items.next() match {
      case (next @ DirectoryDescription(path), a) =>
        // the children come before the remaining siblings
        val rest = items
        // Keep the old iterator in a val first: ++ takes its argument by name, so passing the
        // items var would read the reassigned value and loop on itself.
        items = listChildren(path, a) ++ rest
        next
      case (next: FileDescription, _) =>
        next
    }
  }
}
