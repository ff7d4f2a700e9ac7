package almero.connector.filesystem.schema

import almero.connector.filesystem.FileSystemItem

import scala.util.{Success, Try}

/** A matched file is a dataset, unmatching partitions are not, an empty directory gives nothing. */
private class IsDatasetFetcher extends InfoFetcher[Boolean] {
  override def fetch(fsItem: FileSystemItem, inputFormat: FileFormat): Try[Option[Boolean]] = Success(Some(true))
  override def unmatchingPartition(parent: FileSystemItem): Try[Option[Boolean]] = Success(Some(false))
  override def emptyDirectory(parent: FileSystemItem): Try[Option[Boolean]] = Success(None)
}
