/*
 * Exposes a local directory tree as a file system client that lists items, reports their technical
 * metadata and opens files for reading. listRoots reports a single root, and listFiles walks
 * everything beneath it. The items it lists carry paths relative to inventoryRoot.
 * itemSourceProperties and reader resolve those relative paths against inventoryRoot again before
 * touching the disk.
 */
package almero.connector.filesystem.local

import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.{Files, Path}
import java.time.format.DateTimeFormatter
import java.time.{Instant, ZoneOffset}
import almero.connector.filesystem.*
import almero.connector.property.StandardTechnicalMetadata
import almero.connector.source.{PropertyValues, SourceStringPropertyValue}

import scala.jdk.CollectionConverters.*
import scala.util.{Success, Try}

class LocalFileSystemClient(inventoryRoot: Path) extends FileSystemClient {

  val dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

  /**
   * Formatting in UTC keeps the text the same whatever the host's time zone is.
   */
  private def formatTimestamp(ts: Instant) = dateFormat.format(ts.atZone(ZoneOffset.UTC))

  override def listRoots(): Try[Vector[FilePath]] = Success(Vector(FilePath.root))

  override def listFiles(
      ctx: TracingContext,
      root: FilePath
  ): Try[CloseableIterator[ItemDescription]] = {
    // Files.walk yields rootPath itself first, then every descendant depth-first.
    val rootPath = inventoryRoot.resolve(root.toString)
    Try(Files.walk(rootPath)).map { stream =>
      // The close callback closes the underlying walk stream, which holds open directory handles,
      // so the caller must close this iterator when done.
      CloseableIterator(
        stream
          .iterator()
          .asScala
          .flatMap { path =>
            // Paths are made relative to inventoryRoot, not to rootPath, so they can be passed
            // straight back to the other methods here.
            val p = FilePath(inventoryRoot.relativize(path))
            // An entry whose attributes can't be read, for example because it vanished mid-walk,
            // is dropped rather than failing the whole listing.
            Try(Files.readAttributes(path, classOf[BasicFileAttributes]))
              .map { attributes =>
                if (attributes.isDirectory) DirectoryDescription(p)
                else FileDescription(p, attributes.lastModifiedTime().toInstant, attributes.size())
              }
              .toOption
          },
        () => stream.close()
      )

    }
  }

  override def itemSourceProperties(
      ctx: TracingContext,
      fsItem: FileSystemItem
  ): PropertyValues = {
    val path = fsItem.path.toString
    // The updated value comes from the item's own timestamp, while created and owner are read from
    // disk again. Each of those two is left out if its read fails, through toOption and flatten.
    val syspath = inventoryRoot.resolve(path)
    PropertyValues.from(
      Vector(
        Some(
          StandardTechnicalMetadata.filePath -> SourceStringPropertyValue(syspath.toString)
        ),
        Some(
          StandardTechnicalMetadata.updated -> SourceStringPropertyValue(
            formatTimestamp(fsItem.timestamp)
          )
        ),
        Try(Files.readAttributes(syspath, classOf[BasicFileAttributes]))
          .map(attr =>
            StandardTechnicalMetadata.created -> SourceStringPropertyValue(
              formatTimestamp(attr.creationTime().toInstant)
            )
          )
          .toOption,
        Try(Files.getOwner(syspath))
          .map(_.getName)
          .map(value => StandardTechnicalMetadata.owner -> SourceStringPropertyValue(value))
          .toOption
      ).flatten.toMap
    )

  }

  override def reader(file: FileSystemFile): Try[FileSystemFileReader] = {
    val p = inventoryRoot.resolve(file.path.toString)
    // A file that can't be opened, such as a missing or unreadable one, comes back as a Failure
    // instead of throwing.
    Try(Files.newByteChannel(p)).map { channel =>
      new LocalFileSystemFileReader(channel)
    }
  }

  override def close(): Unit = ()
}

object LocalFileSystemClient {
  def apply(inventoryRoot: Path) = new LocalFileSystemClient(inventoryRoot)
}
