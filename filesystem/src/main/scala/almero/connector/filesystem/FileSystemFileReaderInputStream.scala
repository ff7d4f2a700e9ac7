package almero.connector.filesystem

import java.io.InputStream

/**
  * [[InputStream]] implementation that will read the underlying [[FileSystemFileReader]].
  *
  * @param reader the [[FileSystemFileReader]] instance used by this [[InputStream]].
  */
class FileSystemFileReaderInputStream(reader: FileSystemFileReader) extends InputStream {
  // Position the next byte to be read
  private var position: Long = 0L

  // Position of the mark, if any.
  // 0 by default, as required by [[InputStream]] class, [[reset()]] before [[mark()]] will reset the stream from the
  // beginning.
  private var markPos: Long = 0L

  override def close(): Unit = reader.close()

  /**
   * Reads go through the positional readAt, so this stream keeps its own position, and mark/reset
   * only has to move that position.
   */
  override def read(b: Array[Byte], off: Int, len: Int): Int = {
    if (len == 0)
      // required by the [[InputStream]] contract.
      0
    else {
      val n = reader.readAt(position, b, off, len)

      // EOF reached.
      if (n < 0) {
        -1
      } else {
        // update the read position.
        position += n
        n
      }
    }
  }

  // required by the [[InputStream]] class.
  lazy private val b1 = new Array[Byte](1)

  override def read(): Int = {
    val n = read(b1, 0, 1)
    if (n == 1)
      // The mask keeps byte values in 0..255, so a 0xFF byte returns 255 and is never taken for
      // EOF (-1).
      b1(0) & 0xff // convert signed into unsigned byte.
    else
      -1
  }

  override def skip(n: Long): Long = {
    position += n
    n
  }

  override def available(): Int =
    // super method return 0.
    // we can't know if the backend can return a value right now, safest is to mirror the default behavior.
    super.available()

  override def mark(readlimit: Int): Unit =
    // The readlimit argument is required by the [[InputStream]] class, but we don't actually need it.
    markPos = position

  /**
   * Any earlier position can be read again through readAt, so marking needs no buffering and
   * readlimit is never enforced.
   */
  override def markSupported(): Boolean = true

  override def reset(): Unit = position = markPos
}
