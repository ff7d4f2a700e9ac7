package almero.connector.filesystem.schema

import almero.connector.filesystem.FileSystemDirectory

import java.util.Locale

/** A format of datasets. */
trait FileFormat {
  def name: String
}

/** A format whose dataset names end with its extension. */
trait FileFormatWithExtension extends FileFormat {
  def extension: String = name.toLowerCase(Locale.ROOT)
}

object FileFormatWithExtension {
  /** The formats told by their files' extensions, in the order their rules are tried. */
  val all: Vector[FileFormatWithExtension] =
    Vector(ParquetFileFormat, AvroFileFormat, OrcFileFormat, JsonFileFormat, XmlFileFormat, CsvFileFormat)
}

/** A format whose datasets are directories told by a [[Marker]]. */
trait FileFormatWithMark extends FileFormat {
  def extension: String
}

/** Tells whether a directory is a dataset of its format. */
trait Marker {
  def matches(dir: FileSystemDirectory): Boolean
  def format: FileFormatWithMark
}
