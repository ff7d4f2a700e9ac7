package almero.connector.filesystem.schema

import almero.connector.source.SourceField

import scala.util.{Success, Try}
import almero.connector.filesystem.FileSystemDirectory
import almero.connector.filesystem.FileSystemFile
import almero.connector.filesystem.FileSystemItem

trait SchemaExtractor {
  /**
   * An empty or skipped item is Success(None), kept apart from a Failure.
   */
  def getSchema(fsItem: FileSystemItem): Try[Option[Seq[SourceField]]]

  // Runs the block only for files with content; empty files and directories yield no result.
  protected def onNotEmptyFile[B](fsItem: FileSystemItem)(block: FileSystemFile => Try[Option[B]]): Try[Option[B]] =
    fsItem match {
      case f: FileSystemFile if f.size > 0 => block(f)
      case _: FileSystemDirectory          => Success(None)
      // Catches zero-size files and any other item kinds, so the match never throws.
      case _                               => Success(None)
    }
}
