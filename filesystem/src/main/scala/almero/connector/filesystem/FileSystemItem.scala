package almero.connector.filesystem

import almero.connector.commons.cache.CacheData

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.time.Instant
import scala.util.{Failure, Success, Try}

/** An item of a [[FileSystemHierarchy]], kept in its cache under cacheKey. */
trait FileSystemItem {
  def cacheKey: Int
  def path: FilePath
  def timestamp: Instant
  def asDirectory: Try[FileSystemDirectory]
  def asFile: Try[FileSystemFile]
  def isEmpty: Boolean
  def isDirectory: Boolean = asDirectory.isSuccess
}

/**
 * A directory of a [[FileSystemHierarchy]].
 * @param timestamp the newest timestamp within the directory
 * @param children the cache keys of its children
 */
final case class FileSystemDirectory(cacheKey: Int, path: FilePath, timestamp: Instant, children: Vector[Int]) extends FileSystemItem {
  /** Layout: tag 'D', key, name length, UTF-8 name, epoch millis, child count, child keys. */
  def toCacheValue: CacheData = {
    val nameBytes = path.name.getBytes(StandardCharsets.UTF_8)
    val bb = ByteBuffer.allocate(1 + 3 * Integer.BYTES + nameBytes.length + java.lang.Long.BYTES + Integer.BYTES * children.size)
    bb.put('D'.toByte).putInt(cacheKey).putInt(nameBytes.length).put(nameBytes).putLong(timestamp.toEpochMilli).putInt(children.size)
    children.foreach(bb.putInt)
    bb.flip()
    CacheData.of(bb)
  }

  override def asDirectory: Try[FileSystemDirectory] = Success(this)
  override def asFile: Try[FileSystemFile] = Failure(new IllegalStateException(s"'$path' isn't a file"))
  override def isEmpty: Boolean = children.isEmpty
}

object FileSystemItem {
  /** Reads back a record of [[FileSystemFile.toCacheValue]] or [[FileSystemDirectory.toCacheValue]] found under parent. */
  def fromCacheValue(data: CacheData, parent: Option[FilePath]): FileSystemItem = {
    val bb = data.buffer
    val tag = bb.get().toChar
    val key = bb.getInt()
    val nameBytes = new Array[Byte](bb.getInt())
    bb.get(nameBytes)
    val path = parent.fold(FilePath.root)(_.child(new String(nameBytes, StandardCharsets.UTF_8)))
    val timestamp = Instant.ofEpochMilli(bb.getLong())
    if (tag == 'F') new FileSystemFile(key, path, timestamp, bb.getLong())
    else FileSystemDirectory(key, path, timestamp, Vector.fill(bb.getInt())(bb.getInt()))
  }
}
