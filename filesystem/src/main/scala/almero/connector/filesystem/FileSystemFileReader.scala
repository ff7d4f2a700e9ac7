package almero.connector.filesystem

/** Reads a file at any position; closing it frees the file. */
trait FileSystemFileReader extends AutoCloseable {
  /**
   * Reads up to length bytes at position into bytes from offset.
   * @return the count of bytes read, -1 at the end of the file
   */
  def readAt(position: Long, bytes: Array[Byte], offset: Int, length: Int): Int

  /** Reads exactly length bytes at position, or throws an EOFException. */
  def readFullyAt(position: Long, bytes: Array[Byte], offset: Int, length: Int): Unit = {
    var done = 0
    while (done < length) {
      val n = readAt(position + done, bytes, offset + done, length - done)
      if (n < 0) throw new java.io.EOFException(s"file_system_reader_end_of_file position='${position + done}'")
      done += n
    }
  }
}
