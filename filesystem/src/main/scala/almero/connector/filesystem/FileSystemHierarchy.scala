package almero.connector.filesystem

import almero.connector.commons.cache.{ZeeCache, ZeeCacheConfig}
import org.slf4j.LoggerFactory

import java.io.FileNotFoundException
import java.time.Instant
import scala.collection.mutable
import scala.util.{Failure, Success, Try}

/**
 * Adds the items of a listing to a tree; missing parent directories are added too.
 */
final class FileTreeBuilder private[filesystem] () {
  private final class Node(val key: Int, val path: FilePath, val timestamp: Instant, val size: Option[Long]) {
    val children: mutable.LinkedHashMap[String, Node] = mutable.LinkedHashMap.empty
  }

  private val rootNode = new Node(0, FilePath.root, Instant.EPOCH, None)
  private val nodes = mutable.HashMap(FilePath.root -> rootNode)

  def add(item: ItemDescription): Unit = item match {
    case FileDescription(path, lastModified, size) => node(path, lastModified, Some(size))
    case other                                     => node(other.path, Instant.EPOCH, None)
  }

  private def node(path: FilePath, timestamp: Instant, size: Option[Long]): Node =
    nodes.getOrElseUpdate(path, {
      val parent = node(path.parent.get, Instant.EPOCH, None)
      val created = new Node(nodes.size, path, timestamp, size)
      parent.children.put(path.name, created)
      created
    })

  /** Writes every item to the store, a directory's timestamp being the newest within it. */
  private[filesystem] def writeTo(store: ZeeCache): Unit = {
    def write(n: Node): Instant = n.size match {
      case Some(size) =>
        store.put(n.key, new FileSystemFile(n.key, n.path, n.timestamp, size).toCacheValue)
        n.timestamp
      case None =>
        val newest = n.children.values.map(write).foldLeft(n.timestamp)((a, b) => if (b.isAfter(a)) b else a)
        store.put(n.key, FileSystemDirectory(n.key, n.path, newest, n.children.values.map(_.key).toVector).toCacheValue)
        newest
    }
    write(rootNode)
  }
}

/**
 * The tree of a file system, kept as records of a [[ZeeCache]] by cache key.
 * @param refPath the path that the hierarchy was prepared for
 */
final class FileSystemHierarchy private (val refPath: FilePath, store: ZeeCache) extends AutoCloseable {

  private def item(key: Int, parent: Option[FilePath]): Try[FileSystemItem] =
    store.get(key).map(data => Try(FileSystemItem.fromCacheValue(data, parent)))
      .getOrElse(Failure(new IllegalStateException(s"file_system_hierarchy_missing_record key='$key'")))

  /** The directory at [[FilePath.root]]. */
  def root: Try[FileSystemItem] = item(0, None)

  /** The item at path, or a [[FileNotFoundException]] when there is none. */
  def find(path: FilePath): Try[FileSystemItem] =
    path.segments.foldLeft(root) { (current, name) =>
      current.flatMap { parent =>
        listChildren(parent).find(_.path.name == name) match {
          case Some(child) => Success(child)
          case None        => Failure(new FileNotFoundException(s"file_system_hierarchy_not_found path='$path'"))
        }
      }
    }

  def listChildren(item: FileSystemItem): Vector[FileSystemItem] = item match {
    case dir: FileSystemDirectory => dir.children.flatMap(key => this.item(key, Some(dir.path)).toOption)
    case _                        => Vector.empty
  }

  override def close(): Unit = ()
}

object FileSystemHierarchy {
  private val logger = LoggerFactory.getLogger(classOf[FileSystemHierarchy])

  /**
   * Opens the hierarchy's store; when it is new, cleared or expired, load fills it from root.
   * A store with a file is written back when it was loaded from the file system's root.
   */
  def create(kind: FileSystemKind, root: FilePath, cacheConfig: ZeeCacheConfig, clearCache: Boolean)(
      load: (FilePath, FileTreeBuilder) => Unit
  ): Try[FileSystemHierarchy] =
    ZeeCache.open(cacheConfig, clearCache).flatMap { store =>
      if (!store.isEmpty) {
        logger.info("file_system_{}_hierarchy_from_cache path='{}'", kind, cacheConfig.path)
        Success(new FileSystemHierarchy(root, store))
      } else
        Try {
          val builder = new FileTreeBuilder()
          load(root, builder)
          builder.writeTo(store)
        }.flatMap(_ => if (root.isRoot) store.flush() else Success(()))
          .map(_ => new FileSystemHierarchy(root, store))
    }
}
