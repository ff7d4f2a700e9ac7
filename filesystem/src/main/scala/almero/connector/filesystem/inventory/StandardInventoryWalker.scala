package almero.connector.filesystem.inventory

import org.slf4j.LoggerFactory
import almero.connector.filesystem.inventory.DatasetFoundExt.DatasetFoundSource
import almero.connector.filesystem.{FileSystemHierarchy, _}
import almero.connector.filesystem.FileSystemItemExt.fileSystemItemSeqExt
import almero.connector.filesystem.schema.deltalake.DeltaLakeMarker

import scala.annotation.tailrec

/**
 * A [[almero.connector.filesystem.inventory.InventoryWalker]] implementation.
 *
 * ## File vs Directory
 *
 * This walker inspect recursively the content of the candidates to extract [[DatasetRef]] instances.
 *
 * At each level the content is partitioned between files (see [[FileSystemFile]]) and
 * directories (see [[FileSystemDirectory]]).
 *
 * #### First test: Is this folder a dataset ?
 *
 * Here is the __test 1__ to perform for a directory:
 *
 * - IF one of its sub-directories __does not__ match the partition pattern
 * - THEN it __is not__ a Dataset: its sub-directories are walked and its files are grouped in datasets.
 * - ELSE its sub-directories are partitions: they are explored recursively and their datasets
 *   are merged with the ones formed by its files.
 * - When more than `inventory.limits.max_items_per_folder` datasets are found in a directory,
 *   its content is skipped.
 *
 * #### Second test: How do I group files together in datasets ?
 *
 * A file is considered a dataset if its name matches a pattern described in the extension rules.
 *
 * The portion of the file base name matching the java regexp in `inventory.file_partition_pattern`
 * is replaced by `*`.
 *
 * ## Delta Lake Format
 *
 * A directory recognized by the [[DeltaLakeMarker]] is returned as a delta lake dataset.
 *
 * @param hierarchy the underlying file system hierarchy
 * @param candidates the initial content to walk
 */
final class StandardInventoryWalker(
                                     ctx: TracingContext,
                                     kind: FileSystemKind,
                               private val limits: InventoryLimits,
                               private val patterns: InventoryPatterns,
    private val hierarchy: FileSystemHierarchy,
    private var candidates: Vector[FileSystemItem]
) extends InventoryWalker {
  private val logger = LoggerFactory.getLogger(classOf[StandardInventoryWalker])
  private val deltaLakeMarker: DeltaLakeMarker = DeltaLakeMarker(hierarchy)
  private var foundDatasets = Vector.empty[DatasetRef]

  @tailrec
  def next(): Option[DatasetRef] = {
    foundDatasets match {
      case head +: tail =>
        foundDatasets = tail
        Some(head)
      case _ =>
        candidates match {
          case item +: tail =>
            candidates = tail
            item match {
              case folder: FileSystemDirectory =>
                // A marked directory is returned as one dataset, and its children are never listed
                // or walked.
                if (deltaLakeMarker.matches(folder))
                  Some(
                    StandardMarkedDatasetRef(
                      folder.path,
                      deltaLakeMarker.format
                    )
                  )
                else {
                  val children = validChildren(folder)

                  datasets(folder.path, children) match {
                    case DatasetFound.Datasets(items) =>
                      // This may be empty, in which case the next() call simply moves on to the
                      // next candidate.
                      foundDatasets = items.toVector
                      next()

                    // The whole folder is dropped: no dataset is returned and its subdirectories
                    // are not queued.
                    case DatasetFound.TooMany(sample, count) =>
                      logger.error(
                        """file_system_{}_standard_inventory_walker_too_many_items_in_folder {} count='{}' max_per_folder='{}' path='{}'
                          |    ------------------------------------------------------------------------
                          |    Content of {} is skipped for safety reason.
                          |    {} datasets have been found in the same directory.
                          |    The maximum allowed per directory is {}.
                          |    This usually happens when the files of a dataset didn't matches the
                          |    file partition pattern.
                          |    Either fix the inventory.file_partition_pattern parameter or
                          |    increase the value of inventory.limits.max_items_per_folder.
                          |    -------------------------------- sample --------------------------------
                          |    {}
                          |    ------------------------------------------------------------------------""".stripMargin,
                        kind,
                        ctx,
                        count,
                        limits.maxItemsPerFolder,
                        folder.path,
                        folder.path,
                        count,
                        limits.maxItemsPerFolder,
                        sample.map(_.sourceName).mkString("\n    ")
                      )
                      next()

                    case DatasetFound.NotDataset =>
                      // Prepending the subdirectories makes the walk depth-first, so a folder is
                      // finished before its siblings.
                      candidates = children.filterDirectories() ++ candidates
                      // The datasets come out of a Set, so sorting by path gives a stable return
                      // order.
                      foundDatasets = datasetsFromFiles(folder.path, children.filterFiles()).toVector.sortBy(_.path)
                      next()

                    // The folder yields nothing and its subdirectories are not queued.
                    case DatasetFound.Unresolved =>
                      next()
                  }
                }

              case file: FileSystemFile =>
                // A file given directly as a candidate is named from its parent folder, or from
                // root when it has no parent.
                datasetFromFile(item.path.parent.getOrElse(FilePath.root), file) match {
                  case Some(value) => Some(value)

                  // file does not match any dataset, continue
                  case None => next()
                }
            }

          case _ =>
            None
        }
    }

  }

  private def validChildren(directory: FileSystemDirectory): Vector[FileSystemItem] = {
    hierarchy
      .listChildren(directory)
      .filter(patterns.matchValidChild)
  }

  /**
   * Find the datasets formed by the collection of [[FileSystemItem]].
   *
   * Look recursively in subdirectories when they all match the partition pattern.
   * The result is limited to `inventory.limits.max_items_per_folder` items.
   *
   * @param basePath the base directory used as a prefix for the dataset name
   * @param children file items to inspect
   * @return the datasets found
   */
  private def datasets(basePath: FilePath, children: Seq[FileSystemItem]): DatasetFound = {
    // forall is true on an empty sequence, so a folder holding only files takes the else branch.
    if (!children.filterDirectories().forall(patterns.matchPartition))
      DatasetFound.notDataset
    else {
      // basePath is passed down unchanged, so files inside partition folders are named from this
      // folder and not from the partition.
      val partitions = children.filterDirectories()
        .findDatasets(f => datasets(basePath, validChildren(f)))

      partitions
        .merge(
          DatasetFound.datasets(
            datasetsFromFiles(
              basePath,
              children.filterFiles()
            )
          )
        )
        .limit(limits.maxItemsPerFolder)
    }
  }

  /**
   * toSet collapses files whose base names become equal after partition replacement. For example,
   * with pattern "_\d+", "data_001" and "data_002" both become "data*".
   */
  private def datasetsFromFiles(basePath: FilePath, fileItems: Seq[FileSystemFile]): Set[DatasetRef] =
    fileItems
      .flatMap(f => datasetFromFile(basePath, f))
      .toSet

  /**
   * Try to match a [[FileSystemFile]] against the extension list
   *  (see `inventory.extensions`)
   *
   * @param basePath the base directory used as a prefix for the dataset name
   * @param fileItem file to inspect
   * @return the dataset of the first matching rule, if any
   */
  private def datasetFromFile(basePath: FilePath, fileItem: FileSystemFile): Option[StandardDatasetRef] = {
    val filename = fileItem.path.name

    // Because of the view, rules are tried lazily in order, and the first match decides the
    // format.
    patterns.extensionRules.all.view
      .flatMap { rule =>
        val filenameMatcher = rule.filePattern.matcher(filename)

        if (filenameMatcher.matches()) {
          // Every extension rule pattern needs at least one capturing group. Without it, Java's
          // Matcher throws IndexOutOfBoundsException here.
          val rawBaseName = filenameMatcher.group(1)
          val baseName    = patterns.filePartitions match {
            case None     => rawBaseName
            // Only the captured base name is rewritten, so text outside group 1 is never replaced.
            case Some(fp) => fp.matcher(rawBaseName).replaceAll("*")
          }
          Some(
            StandardDatasetRef(
              basePath,
              baseName,
              rule.format
            )
          )
        } else None
      }
      .headOption
  }

}
