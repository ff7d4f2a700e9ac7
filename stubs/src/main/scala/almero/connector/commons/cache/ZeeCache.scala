// Stand-in for the catalog host SDK, which cannot be had here: only the members the connectors call.
package almero.connector.commons.cache

import java.io.{DataInputStream, DataOutputStream}
import java.nio.ByteBuffer
import java.nio.file.{Files, Path}
import java.time.{Duration, Instant}
import scala.collection.mutable
import scala.util.{Try, Using}

/** Where a cache keeps its records: in memory (no path), or in the file at path, reused while younger than timeToLive. */
final case class ZeeCacheConfig(path: Path, timeToLive: Duration, memPageCount: Int, directAllocation: Boolean)

object ZeeCacheConfig {
  final class Builder {
    private var config = ZeeCacheConfig(null, null, 16, false)
    def path(p: Path): Builder = { config = config.copy(path = p); this }
    def timeToLive(d: Duration): Builder = { config = config.copy(timeToLive = d); this }
    def memPageCount(n: Int): Builder = { config = config.copy(memPageCount = n); this }
    def directAllocation(b: Boolean): Builder = { config = config.copy(directAllocation = b); this }
    def build(): ZeeCacheConfig = config
  }

  def builder: Builder = new Builder
  def memory(): ZeeCacheConfig = builder.build()
}

/** One record of a cache: the bytes between position and limit. */
final class CacheData private (private val bytes: ByteBuffer) {
  def buffer: ByteBuffer = bytes.asReadOnlyBuffer()
}

object CacheData {
  def of(buffer: ByteBuffer): CacheData = new CacheData(buffer.slice())
}

/** A key to record store; [[flush]] writes it to the configured file, if any. */
final class ZeeCache private (config: ZeeCacheConfig, records: mutable.Map[Int, CacheData]) {
  def get(key: Int): Option[CacheData] = records.get(key)

  def put(key: Int, data: CacheData): Unit = {
    val copy = if (config.directAllocation) ByteBuffer.allocateDirect(data.buffer.remaining()) else ByteBuffer.allocate(data.buffer.remaining())
    copy.put(data.buffer).flip()
    records.put(key, CacheData.of(copy))
  }

  def isEmpty: Boolean = records.isEmpty

  def flush(): Try[Unit] = Option(config.path) match {
    case None => Try(())
    case Some(path) =>
      Try {
        Option(path.getParent).foreach(Files.createDirectories(_))
        Using.resource(new DataOutputStream(Files.newOutputStream(path))) { out =>
          records.foreach { case (key, data) =>
            val bytes = new Array[Byte](data.buffer.remaining())
            data.buffer.get(bytes)
            out.writeInt(key)
            out.writeInt(bytes.length)
            out.write(bytes)
          }
        }
      }
  }
}

object ZeeCache {
  /** Opens the store: the records of its file while younger than its TTL and not cleared, else none. */
  def open(config: ZeeCacheConfig, clear: Boolean): Try[ZeeCache] = Try {
    val cache = new ZeeCache(config, mutable.HashMap.empty)
    val ttl = Option(config.timeToLive).getOrElse(Duration.ZERO)
    Option(config.path).filter(p => !clear && Files.isRegularFile(p)).foreach { path =>
      val age = Duration.between(Files.getLastModifiedTime(path).toInstant, Instant.now())
      if (age.compareTo(ttl) < 0)
        Using.resource(new DataInputStream(Files.newInputStream(path))) { in =>
          while (in.available() > 0) {
            val key = in.readInt()
            val bytes = in.readNBytes(in.readInt())
            cache.put(key, CacheData.of(ByteBuffer.wrap(bytes)))
          }
        }
    }
    cache
  }
}
