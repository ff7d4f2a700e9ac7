/*
 * A file item with a cache key, path, timestamp and size, which it can serialize to CacheData as a
 * binary record tagged 'F'. Asking for a directory view always fails, asking for a file view
 * returns the file itself, and equality and hashing cover all four fields.
 */
package almero.connector.filesystem

import almero.connector.commons.cache.CacheData

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.time.Instant
import scala.util.{Failure, Success, Try}

final class FileSystemFile(override val cacheKey: Int, override val path: FilePath, override val timestamp: Instant, val size: Long)
    extends FileSystemItem {
  def toCacheValue: CacheData = {
    val nameBytes = path.name.getBytes(StandardCharsets.UTF_8)
    // Size is 1 tag byte, two Ints, the UTF-8 name and two Longs, so a 5-byte name gives
    // 1+4+4+5+8+8 = 30 bytes.
    val bb = ByteBuffer.allocate(1 + Integer.BYTES + Integer.BYTES + nameBytes.length + java.lang.Long.BYTES + java.lang.Long.BYTES)
    bb.put('F'.toByte)
    bb.putInt(cacheKey)
    bb.putInt(nameBytes.length)
    bb.put(nameBytes)
    bb.putLong(timestamp.toEpochMilli)
    bb.putLong(size)
    // Flip so the buffer is read from position zero up to the last written byte.
    bb.flip()
    CacheData.of(bb)
  }

  override def asDirectory: Try[FileSystemDirectory] = Failure(new IllegalStateException(s"'$path' isn't a directory"))

  override def asFile: Try[FileSystemFile] = Success(this)

  override def isEmpty: Boolean = size == 0

  override def toString(): String = s"FileSystemFile(cacheKey='$cacheKey' path='$path', timestamp='$timestamp', size='$size')"

  override def equals(other: Any): Boolean =
    other match {
      case file: FileSystemFile => cacheKey == file.cacheKey && path == file.path && timestamp == file.timestamp && size == file.size
      case _                    => false
    }

  override def hashCode(): Int =
    Seq(cacheKey, path, timestamp, size).map(_.hashCode()).foldLeft(0)((a, b) => 31 * a + b)
}
