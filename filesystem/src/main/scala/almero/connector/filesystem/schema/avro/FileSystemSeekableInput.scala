/*
 * Adapts a positional file reader to Avro's seekable input by tracking its own read offset.
 */
package almero.connector.filesystem.schema.avro

import almero.connector.filesystem.FileSystemFileReader
import org.apache.avro.file.SeekableInput

/** Avro's [[SeekableInput]] over a [[FileSystemFileReader]] of a file of the given size. */
class FileSystemSeekableInput(size: Long, reader: FileSystemFileReader) extends SeekableInput {
  private var position = 0L

  override def seek(p: Long): Unit = position = p
  override def tell(): Long = position
  override def length(): Long = size

  override def read(b: Array[Byte], off: Int, len: Int): Int = {
    val n = reader.readAt(position, b, off, len)
    // Only a positive count moves the position, so a -1 at end of file leaves it where it was.
    if (n > 0) position += n
    n
  }

  override def close(): Unit = reader.close()
}
