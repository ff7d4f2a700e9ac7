/*
 * Turns dataset references pulled from an InventoryWalker into a lazy stream of SourcePath values,
 * and enforces the configured maximum item count. hasNext keeps asking the walker for references
 * until it buffers a valid path in nextVal or the walker returns None and done is set. References
 * whose zeepath conversion fails are logged and dropped. next hands out the buffered value, clears
 * the buffer and counts it against limits.maxItems.
 */
package almero.connector.filesystem.inventory

import org.slf4j.LoggerFactory
import almero.connector.filesystem.FileSystemKind
import almero.connector.filesystem.TracingContext
import almero.connector.source.SourcePath

import scala.annotation.tailrec
import scala.collection.AbstractIterator
import scala.util.Failure
import scala.util.Success

/** AbstractIterator to produce inventory of File system datasets
  *
  * @param ctx
  *   Context of log/exception
  * @param kind
  *   [[FileSystemKind]]
  * @param limits
  *   inventory limits, such as the maximal item count
  * @param walker
  *   Inventory walker to scan file
  */
class InventoryIterator(ctx: TracingContext, kind: FileSystemKind, limits: InventoryLimits, walker: InventoryWalker) extends AbstractIterator[SourcePath] {
  private val logger = LoggerFactory.getLogger(classOf[InventoryIterator])

  private var done = false
  private var nextVal: Option[SourcePath] = None
  private var count: Long = 0L

  @tailrec
  override final def hasNext: Boolean =
    if (nextVal.isDefined) true
    else if (done) false
    else {
      computeNextVal()
      hasNext
    }

  override def next(): SourcePath =
    if (hasNext && nextVal.isDefined) {
      val value = nextVal.get
      nextVal = None
      count += 1
      // The count is raised before the check, so with maxItems 1000 the 1001st item throws instead
      // of being returned; that item is already gone from the buffer.
      if (count > limits.maxItems) {
        throw new TooLargeInventoryException(
          s"""file_system_${kind}_standard_inventory_walker_too_many_items_in_inventory $ctx count='$count'
             |    ------------------------------------------------------------------------
             |    Check that the inventory parameters fit your use case.
             |    If the count is valid, increase the value of inventory.limits.max_items.
             |    ------------------------------------------------------------------------""".stripMargin
        )
      }
      value
    } else throw new NoSuchElementException("No more items")

  private def computeNextVal(): Unit =
    walker.next() match {
      case Some(datasetRef) =>
        datasetRef.toZeepath match {
          case Success(zeepath) =>
            nextVal = Some(SourcePath(zeepath, datasetRef.label))
            logger.debug("file_system_{}_inventory_item_found {} zeepath='{}'", kind, ctx, zeepath.escapedValue)
          // The bad reference is dropped without filling nextVal, which makes hasNext move on to
          // the walker's next item.
          case Failure(e) =>
            logger.warn("file_system_{}_invalid_zeepath {} dataset_ref='{}' {}", kind, ctx, datasetRef, e.getMessage)
        }
      case None =>
        done = true
        logger.info("file_system_{}_inventory_end {} dataset_count='{}'", kind, ctx, count)
    }
}
