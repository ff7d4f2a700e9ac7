package almero.connector.filesystem.inventory

import almero.connector.filesystem.FileSystemDirectory

/** What a directory's content gives to the standard inventory. */
sealed trait DatasetFound {
  /** This and that together: too many wins, then an unresolved layout, else the datasets of both. */
  def merge(that: DatasetFound): DatasetFound = (this, that) match {
    case (DatasetFound.TooMany(s, a), DatasetFound.TooMany(_, b))  => DatasetFound.TooMany(s, a + b)
    case (DatasetFound.TooMany(s, a), DatasetFound.Datasets(b))    => DatasetFound.TooMany(s, a + b.size)
    case (DatasetFound.Datasets(a), DatasetFound.TooMany(s, b))    => DatasetFound.TooMany(s, a.size + b)
    case (t: DatasetFound.TooMany, _)                              => t
    case (_, t: DatasetFound.TooMany)                              => t
    case (DatasetFound.Datasets(a), DatasetFound.Datasets(b))      => DatasetFound.Datasets(a ++ b)
    case _                                                         => DatasetFound.Unresolved
  }

  /** More than max datasets become [[DatasetFound.TooMany]]. */
  def limit(max: Int): DatasetFound = this match {
    case DatasetFound.Datasets(items) if items.size > max =>
      DatasetFound.TooMany(items.toVector.sortBy(_.path).take(DatasetFound.sampleSize), items.size)
    case other => other
  }
}

object DatasetFound {
  private val sampleSize = 10

  /** The datasets of a directory. */
  final case class Datasets(items: Set[DatasetRef]) extends DatasetFound
  /** More datasets than allowed in one directory: count, and a sample of them. */
  final case class TooMany(sample: Seq[DatasetRef], count: Int) extends DatasetFound
  /** The directory is not a dataset: its sub-directories are walked. */
  case object NotDataset extends DatasetFound
  /** A partition holds a layout that is not one: the directory gives nothing. */
  case object Unresolved extends DatasetFound

  def notDataset: DatasetFound = NotDataset

  def datasets(items: Set[DatasetRef]): DatasetFound = Datasets(items)
}

object DatasetFoundExt {
  implicit class DatasetFoundSource(directories: Seq[FileSystemDirectory]) {
    /** What each directory gives, merged. */
    def findDatasets(f: FileSystemDirectory => DatasetFound): DatasetFound =
      directories.foldLeft(DatasetFound.datasets(Set.empty))((found, dir) => found.merge(f(dir)))
  }
}
