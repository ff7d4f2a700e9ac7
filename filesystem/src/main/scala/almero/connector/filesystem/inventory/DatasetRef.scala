package almero.connector.filesystem.inventory

import almero.connector.filesystem.{FilePath, FileSystemKind}
import almero.connector.filesystem.schema.{DeltaLakeFileFormat, FileFormatWithExtension}
import almero.connector.source.ZeePath

import scala.util.{Failure, Success, Try}

/** A dataset found by the inventory. */
trait DatasetRef {
  /** The directory of the dataset, or the dataset itself. */
  def path: FilePath
  def sourceName: String
  def label: Option[String]
  def toZeepath: Try[ZeePath]
}

object DatasetRef {
  /** The legacy ref whose zeepath this is. */
  def legacy(kind: FileSystemKind, zeepath: ZeePath): Try[DatasetRef] =
    if (zeepath.segments.isEmpty) Failure(invalid(kind, zeepath)) else Success(LegacyDatasetRef(FilePath(zeepath.segments)))

  /**
   * The standard ref whose zeepath this is: the last segment's extension names the format, a
   * marked format's extension giving a [[StandardMarkedDatasetRef]].
   */
  def standard(kind: FileSystemKind, zeepath: ZeePath): Try[DatasetRef] = {
    val path = FilePath(zeepath.segments)
    def baseName(extension: String) = Some(path.name).filter(_.endsWith(s".$extension")).map(_.dropRight(extension.length + 1))
    baseName(DeltaLakeFileFormat.extension).filter(_.nonEmpty) match {
      case Some(name) => Success(StandardMarkedDatasetRef(path.rename(_ => name), DeltaLakeFileFormat))
      case None =>
        FileFormatWithExtension.all.iterator
          .flatMap(format => baseName(format.extension).filter(_.nonEmpty).map(StandardDatasetRef(path.parent.get, _, format)))
          .nextOption()
          .map(Success(_))
          .getOrElse(Failure(invalid(kind, zeepath)))
    }
  }

  private def invalid(kind: FileSystemKind, zeepath: ZeePath) =
    new IllegalArgumentException(s"file_system_${kind}_invalid_dataset_zeepath zeepath='${zeepath.escapedValue}'")
}
