/*
 * Finds the first file system item whose format can be recognised and hands it to an InfoFetcher,
 * which turns it into a result: a boolean for isDataset, a schema for retriveFileSchema. A file is
 * matched against the extension rules. A directory is first checked for a Delta Lake marker, and
 * only then are its valid children listed. If any child is a directory, all directory children
 * must match the partition pattern and are searched recursively. Otherwise the child files are
 * tried. Both kinds of search go newest first and stop at the first failure or defined result.
 */
package almero.connector.filesystem.schema

import org.slf4j.LoggerFactory
import almero.connector.filesystem.inventory.InventoryPatterns
import almero.connector.filesystem.schema.deltalake.DeltaLakeMarker
import almero.connector.filesystem.{FileSystemClient, FileSystemDirectory, FileSystemFile, FileSystemHierarchy, FileSystemItem}
import almero.connector.libs.scala.Extensions._

import java.time.Instant
import scala.util.{Failure, Success, Try}

class FormatDetector(discoveryPattern: InventoryPatterns, hierarchy: FileSystemHierarchy, fsClient: FileSystemClient) {

  private val logger = LoggerFactory.getLogger(classOf[FormatDetector])
  private val deltaLakeMarker = DeltaLakeMarker(hierarchy)
  /**
   * Reversed so the newest item comes first: items stamped 10:00 and 12:00 are visited 12:00
   * first.
   */
  private val byTimestampOrdering: Ordering[FileSystemItem] = Ordering.by[FileSystemItem, Instant](_.timestamp).reverse

  /**
   * Returns true if the supplied [[FileSystemItem]] is a dataset.
   *
   * @param fsItem supplied [[FileSystemItem]]
   * @return true if the supplied [[FileSystemItem]] is a dataset
   */
  def isDataset(fsItem: FileSystemItem): Try[Boolean] =
    // An empty result from the fetcher counts as "not a dataset"; a failure still propagates.
    retriveDatasetInfo(fsItem)(InfoFetcher.isDataset)
      .map(_.getOrElse(false))

  /**
   * When possible, retrieves the schema of the supplied [[FileSystemItem]]
   *
   * @param fsItem supplied [[FileSystemItem]]
   * @return the retrieved schema of the item as a [[FileSchema]] object
   */
  def retriveFileSchema(fsItem: FileSystemItem): Try[FileSchema] =
    // The NoSchemaFound error passed to toTry is used when no schema was found anywhere in the
    // item.
    retriveDatasetInfo(fsItem)(InfoFetcher.schema(discoveryPattern, hierarchy, fsClient))
      .flatMap(_.toTry(NoSchemaFound(s"No schema found for ${fsItem.path}")))

  /**
   * A single file is searched as a one-element list, with itself standing as the parent used in
   * log messages.
   */
  private def retriveDatasetInfo[B](fsItem: FileSystemItem)(implicit infoFetcher: InfoFetcher[B]): Try[Option[B]] =
    fsItem match {
      case fsFile: FileSystemFile =>
        inferFromFiles(fsItem, Vector(fsFile))
      case fsDirectory: FileSystemDirectory =>
        inferFromDirectory(fsDirectory)
    }

  private def inferFromDirectoryContent[B](parent: FileSystemDirectory, childs: Iterable[FileSystemItem])(implicit infoFetcher: InfoFetcher[B]): Try[Option[B]] =
    // Children rejected by matchValidChild are ignored, so a directory holding only rejected
    // children counts as empty.
    childs.toVector.filter(discoveryPattern.matchValidChild) match {
      case Vector() =>
        infoFetcher.emptyDirectory(parent)
      case validChildren if validChildren.exists(_.isDirectory) =>
        val dirChildren = validChildren.filter(_.isDirectory)
        // Files lying next to subdirectories are not examined in this branch; only the directory
        // children matter.
        val directoriesMatchPartitionPattern = dirChildren.forall(discoveryPattern.matchPartition)
        if (directoriesMatchPartitionPattern) {
          // The iterator is lazy, so find stops at the newest partition that fails or yields a
          // value. For example, if the newest returns None and the next returns Some(x), the
          // result is Some(x). sequence with flatten gives Success(None) when every partition is
          // empty.
          dirChildren
            .sorted(byTimestampOrdering)
            .iterator
            .map(retriveDatasetInfo(_))
            .find(info => info.isFailure || info.get.isDefined)
            .sequence
            .map(_.flatten)
        }
        else {
          infoFetcher.unmatchingPartition(parent)
        }
      case validFileChildren =>
        inferFromFiles(parent, validFileChildren)
    }

  private def inferFromDirectory[B](fsItem: FileSystemDirectory)(implicit infoFetcher: InfoFetcher[B]): Try[Option[B]] = {
    logger.debug("filesystem_infer_format_from_directory {}", fsItem.path)
    // A marker takes priority, so a marked directory is fetched as a whole and its children are
    // never listed.
    inferFromMarker(fsItem) match {
      case Some(item, format) =>
        infoFetcher.fetch(item, format)
      case None =>
        inferFromDirectoryContent(fsItem, hierarchy.listChildren(fsItem))
    }
  }

  private def inferFromMarker(fsItem: FileSystemDirectory): Option[(FileSystemItem, FileFormat)] =
    if (deltaLakeMarker.matches(fsItem)) {
      Some((fsItem, deltaLakeMarker.format))
    }
    else {
      None
    }

  /**
   * Files whose names match no extension rule are dropped by flatMap. The item is kept beside the
   * value only so the successful file can be logged.
   */
  private def inferFromFiles[B](parent: FileSystemItem, files: Seq[FileSystemItem])(implicit infoFetcher: InfoFetcher[B]): Try[Option[B]] = {
    val res = files
      .sorted(byTimestampOrdering)
      .iterator
      .flatMap(inferFormat)
      .map { case (fsItem, inputFormat) =>
        infoFetcher.fetch(fsItem, inputFormat).map(_.map(v => (fsItem, v)))
      }
      .find(info => info.isFailure || info.get.isDefined)
      .sequence
      .map(_.flatten)

    res match {
      case Success(Some((fsItem, _))) =>
        logger.trace(
          "infer_from_files_success matching_file='{}'",
          fsItem.path
        )
      case Success(None) =>
        logger.trace(
          "infer_from_files_empty_info parent_folder='{}'",
          parent.path
        )
      case Failure(t) =>
        logger.trace(
          "infer_from_files_failed parent_folder='{}'",
          parent.path,
          t
        )
    }

    // The item is discarded after logging, leaving only the fetched value.
    res.map(_.map(_._2))
  }

  /**
   * The first rule in extensionRules.all wins, so rule order decides overlaps. matches() requires
   * the whole file name to fit the pattern, not just a substring.
   */
  private def inferFormat(fsItem: FileSystemItem): Option[(FileSystemItem, FileFormat)] = {
    val filename = fsItem.path.name
    discoveryPattern.extensionRules.all
      .find(_.filePattern.matcher(filename).matches())
      .map(rule => (fsItem, rule.format))
  }
}
