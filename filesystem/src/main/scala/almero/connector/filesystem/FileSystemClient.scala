package almero.connector.filesystem

import almero.connector.source.PropertyValues

import java.io.InputStream
import scala.util.Try

/**
 * Callers must close the client when done. Listing and reading return Try, so failures arrive as
 * values rather than thrown exceptions.
 */
trait FileSystemClient extends AutoCloseable {

  /**
    * List the roots the file system exposes.
    * @return the list of Roots.
    */
  def listRoots(): Try[Vector[FilePath]]

  /**
    * @param ctx the tracing context
    * @param root a root or a folder to crawl.
    * @return an [[Iterator]] describing the contents of the file system.
    */
  def listFiles(ctx: TracingContext, root: FilePath): Try[CloseableIterator[ItemDescription]]

  /**
    * Retrieve item properties.
    * @param ctx the tracing context
    * @param fsItem the item to retrieve properties from.
    * @return the properties of the item.
    */
  def itemSourceProperties(ctx: TracingContext, fsItem: FileSystemItem): PropertyValues

  /**
    * Creates a reader for [[FileSystemFile]].
    *
    * @param file the file to read.
    * @return the reader.
    */
  def reader(file: FileSystemFile): Try[FileSystemFileReader]

  /**
    * Provides an [[java.io.InputStream]] for the file, built on top of [[reader]].
    *
    * @param file the file
    * @return the [[InputStream]]
    */
  def inputStream(file: FileSystemFile): Try[InputStream] =
    // A failed reader passes through as the same Failure, and no stream is created.
    reader(file).map(new FileSystemFileReaderInputStream(_))
}
