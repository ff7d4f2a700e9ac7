/*
 * Defines how FormatDetector's search turns what it finds into a result, and what an empty
 * directory or an unmatched partition means for it. Success(None) lets the search move on to the
 * next candidate, Some ends it, and a Failure stops it at once. The factory object builds the
 * fetchers. SchemaFetcher reads schemas through FileSchemaReader. It fails on unmatched partitions
 * and treats empty directories as "nothing here".
 */
package almero.connector.filesystem.schema

import org.slf4j.LoggerFactory
import almero.connector.filesystem.inventory.InventoryPatterns
import almero.connector.filesystem.{FileSystemClient, FileSystemHierarchy, FileSystemItem}
import almero.connector.libs.scala.Extensions._

import scala.util.{Failure, Success, Try}

private trait InfoFetcher[B] {
  def fetch(fsItem: FileSystemItem, inputFormat: FileFormat): Try[Option[B]]
  def unmatchingPartition(parent: FileSystemItem): Try[Option[B]]
  def emptyDirectory(parent: FileSystemItem): Try[Option[B]]
}

private object InfoFetcher {
  /**
   * Each call builds a new instance.
   */
  def isDataset: IsDatasetFetcher = new IsDatasetFetcher

  def schema(discoveryPattern: InventoryPatterns, hierarchy: FileSystemHierarchy, fsClient: FileSystemClient): SchemaFetcher =
    new SchemaFetcher(discoveryPattern, hierarchy, fsClient)
}

private class SchemaFetcher(
    discoveryPattern: InventoryPatterns,
    hierarchy: FileSystemHierarchy,
    fsClient: FileSystemClient
) extends InfoFetcher[FileSchema] {
  private val logger = LoggerFactory.getLogger(classOf[FormatDetector])
  private val schemaReader = new FileSchemaReader(discoveryPattern, hierarchy, fsClient)
  /**
   * The reader's Success(None) lets the detector try the next older file.
   */
  override def fetch(fsItem: FileSystemItem, inputFormat: FileFormat): Try[Option[FileSchema]] = schemaReader.readSchema(fsItem, inputFormat)

  override def unmatchingPartition(parent: FileSystemItem): Try[Option[FileSchema]] = {
    logger.trace(
      "filesystem_infer_format_some_children_dont_match parent_folder='{}'",
      parent.path
    )
    // Returning a Failure rather than None stops the whole partition search instead of skipping
    // this folder.
    Failure(IncompatiblePattern(s"Some subfolders don't match partition pattern parent_folder='${parent.path}'"))
  }

  override def emptyDirectory(parent: FileSystemItem): Try[Option[FileSchema]] = {
    logger.trace(
      "filesystem_infer_format_empty_directory parent_folder='{}'",
      parent.path
    )

    // An empty partition yields None, so the search continues with older sibling partitions.
    Success(None)
  }
}
