package almero.connector.filesystem.local

import almero.connector.filesystem.FileSystemFileReader

import java.nio.ByteBuffer
import java.nio.channels.SeekableByteChannel

/** A [[FileSystemFileReader]] over a channel of a local file, which it closes. */
final class LocalFileSystemFileReader(channel: SeekableByteChannel) extends FileSystemFileReader {
  override def readAt(position: Long, bytes: Array[Byte], offset: Int, length: Int): Int = synchronized {
    channel.position(position)
    channel.read(ByteBuffer.wrap(bytes, offset, length))
  }

  override def close(): Unit = channel.close()
}
