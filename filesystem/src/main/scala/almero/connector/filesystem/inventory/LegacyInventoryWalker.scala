/*
 * Walks a cached file system hierarchy depth first, keeping a mutable list of candidates, and
 * yields one legacy dataset ref per call to next. An item accepted by the format detector becomes
 * a dataset, and the walk does not descend into it.
 */
package almero.connector.filesystem.inventory

import almero.connector.filesystem.*
import almero.connector.filesystem.schema.FormatDetector
import org.slf4j.LoggerFactory

import scala.annotation.tailrec
import scala.util.{Failure, Success}

/**
 * An [[InventoryWalker]] where each item that [[FormatDetector.isDataset]] accepts is one dataset,
 * and the valid children of any other directory are walked, depth first.
 */
final class LegacyInventoryWalker(
    kind: FileSystemKind,
    patterns: InventoryPatterns,
    hierarchy: FileSystemHierarchy,
    fsClient: FileSystemClient,
    private var candidates: Vector[FileSystemItem]
) extends InventoryWalker {
  private val logger = LoggerFactory.getLogger(classOf[LegacyInventoryWalker])
  private val formatDetector = new FormatDetector(patterns, hierarchy, fsClient)

  /**
   * Tail recursion lets next skip any number of non-dataset items without growing the call stack.
   */
  @tailrec
  override def next(): Option[DatasetRef] = candidates match {
    case item +: tail =>
      candidates = tail
      formatDetector.isDataset(item) match {
        case Success(true) => Some(LegacyDatasetRef(item.path))
        case other =>
          other match {
            // A detection failure is only logged; the item is then treated as a non-dataset, so
            // its children are still walked.
            case Failure(e) => logger.warn("file_system_{}_legacy_inventory_walker_failure path='{}' {}", kind, item.path, e.getMessage)
            case _          =>
          }
          // Children go in front of the remaining candidates, which makes the walk depth first; a
          // file lists no children and simply drops out.
          candidates = hierarchy.listChildren(item).filter(patterns.matchValidChild) ++ candidates
          next()
      }
    case _ => None
  }
}
