/*
 * Wraps an iterator with a close action: iteration goes straight to the underlying iterator, and
 * close runs the given callback each time it is called.
 */
package almero.connector.filesystem

/** An iterator that frees what it holds when closed. */
final class CloseableIterator[A](underlying: Iterator[A], onClose: () => Unit) extends Iterator[A] with AutoCloseable {
  override def hasNext: Boolean = underlying.hasNext
  override def next(): A = underlying.next()
  override def close(): Unit = onClose()
}

object CloseableIterator {
  def apply[A](iterator: Iterator[A], close: () => Unit): CloseableIterator[A] = new CloseableIterator(iterator, close)
}
