/*
 * Lists the datasets of a file system and reads the schema of each one. `inventory` builds a
 * hierarchy of the whole file system, picks the start items and wraps a Legacy or Standard walker
 * in an `InventoryIterator`. `extractItems` parses a `ZeePath` back into a dataset reference,
 * reuses or rebuilds a hierarchy for that path, and turns the schema it reads into one
 * `SourceDataset`. Both paths share the single hierarchy held in `hierarchyCache`. Building a new
 * hierarchy closes the previous one, and `close` releases the hierarchy before the client.
 */
package almero.connector.filesystem

import org.slf4j.LoggerFactory
import almero.connector.commons.cache.ZeeCacheConfig
import almero.connector.filesystem.filter.FileSystemFilter
import almero.connector.filesystem.inventory.InventoryStrategy
import almero.connector.libs.scala.Extensions._
import almero.connector.filesystem.inventory._
import almero.connector.filesystem.schema.{FileSchema, FormatDetector, NoSchemaFound, StandardSchemaReader}
import almero.connector.property.StandardTechnicalMetadata
import almero.connector.source._
import almero.connector.spi.{DatasetCollect, DatastorageConnector}

import java.io.FileNotFoundException
import java.time.{Duration, Instant}
import scala.annotation.tailrec
import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try, Using}

/**
 * @constructor Create a new FileSystemConnector
 * @param kind Connector's kind
 * @param fsClient File System client. This client will be closed when the connector is closed.
 * @param inventoryConfig configuration used by the inventory
 * @param filter filter to include/exclude file/directory
 */
final class FileSystemConnector(
                                 val kind: FileSystemKind,
                                 val connectionCode: String,
                                 val inventoryConfig: FileSystemInventoryConfig,
                                 val filter: FileSystemFilter,
                                 val fsClient: FileSystemClient
                               ) extends DatastorageConnector with DatasetCollect {

  private val logger = LoggerFactory.getLogger(classOf[FileSystemConnector])
  /**
   * The one hierarchy currently open. Only `prepareHierarchy` sets it, and only `closeCache`
   * clears it and closes the old value.
   */
  private var hierarchyCache: Option[FileSystemHierarchy] = None

  /**
   * Yields a Failure when the hierarchy cannot be built or has no root. When that happens, no
   * walker is created.
   */
  def inventory(): Try[Iterator[SourcePath]] = {
    val ctx = TracingContext.inventory(connectionCode)
    logger.info("file_system_{}_inventory_start {}", kind, ctx)

    for {
      // `clearCache = true` forces a rebuild even if the cached hierarchy has the same root, so
      // each inventory reads the current file system.
      hierarchy <- prepareHierarchy(ctx, FilePath.root, clearCache = true)
      root <- hierarchy.root
      // With no configured roots, the walk starts from the root's children. Otherwise each
      // configured root is looked up, and any that is not found is dropped without error: roots
      // `/a` and `/missing` give only the `/a` item.
      roots <- if (inventoryConfig.roots.isEmpty) Try(hierarchy.listChildren(root))
      else Try(inventoryConfig.roots.flatMap(rPath =>
        hierarchy
          .find(rPath)
          .toOption
      ))
      walker =
        // The same strategy value also chooses how `fromZeePath` parses paths and which reader
        // `readSchema` uses.
        inventoryConfig.patterns.strategy match {
          case InventoryStrategy.Legacy =>
            new LegacyInventoryWalker(kind, inventoryConfig.patterns, hierarchy, fsClient, roots)
          case InventoryStrategy.Standard =>
            new StandardInventoryWalker(ctx, kind, inventoryConfig.limits, inventoryConfig.patterns, hierarchy, roots)
        }
    } yield new InventoryIterator(ctx, kind, inventoryConfig.limits, walker)
  }

  /**
   * Errors on this path are logged and end as an empty result rather than a Failure, so one bad
   * path does not stop the caller.
   */
  def extractItems(zeepath: ZeePath): Try[Iterable[SourceItem]] = {
    val ctx = TracingContext.extractItem(connectionCode, zeepath)
    logger.info("file_system_{}_extract_items_start {}", kind, ctx)

    fromZeePath(zeepath)
      .flatMap { datasetRef =>
        for {
          // `clearCache = false` lets successive extracts of the same path reuse the hierarchy. A
          // different path closes it and builds a new one.
          hierarchy <- prepareHierarchy(ctx, datasetRef.path, clearCache = false)
          fsItem <- hierarchy.find(datasetRef.path)
          // The dataset's properties are the detected format name merged with the client's own
          // properties for the item. The fields are deduplicated by key.
          items <-
            readSchema(datasetRef, fsItem, hierarchy)
              .map(fileSchema =>
                Vector(
                  SourceDataset(
                    name = SourceItemName(datasetRef.sourceName),
                    zeePath = zeepath,
                    properties = PropertyValues.from(
                      Map(StandardTechnicalMetadata.format -> SourceStringPropertyValue(fileSchema.format.name))
                    ) ++ fsClient.itemSourceProperties(ctx, fsItem),
                    fields = removeDuplicatedField(ctx, fileSchema)
                  )
                )
              )
              .recover {
                // Each failure to read the schema still yields one dataset, named after the file
                // and with no fields, so the item stays listed.
                case _: NoSchemaFound =>
                  logger.info("file_system_{}_extract_items_no_schema_found", kind)
                  Vector(SourceDataset(name = SourceItemName(fsItem.path.name), zeePath = zeepath, fields = Nil))
                case e: FileSystemAuthenticationException =>
                  // A stack trace is logged only when debug logging is on. The same rule holds for
                  // each warning below.
                  if (!logger.isDebugEnabled)
                    logger.warn(
                      "file_system_{}_extract_items_authentication_failure path='{}' {}",
                      kind, zeepath.escapedValue, e.getMessage
                    )
                  else
                    logger.warn(
                      "file_system_{}_extract_items_authentication_failure path='{}' {}",
                      kind, zeepath.escapedValue, e.getMessage, e
                    )
                  Vector(SourceDataset(name = SourceItemName(fsItem.path.name), zeePath = zeepath, fields = Nil))
                case e: FileSystemAccessDeniedException =>
                  if (!logger.isDebugEnabled)
                    logger.warn(
                      "file_system_{}_extract_items_access_denied_failure path='{}' {}", kind, zeepath.escapedValue, e.getMessage
                    )
                  else
                    logger.warn(
                      "file_system_{}_extract_items_access_denied_failure path='{}' {}",
                      kind, zeepath.escapedValue, e.getMessage, e
                    )
                  Vector(SourceDataset(name = SourceItemName(fsItem.path.name), zeePath = zeepath, fields = Nil))
                case NonFatal(e) =>
                  logger.error("file_system_{}_extract_items_infer_schema_failure", kind, e)
                  Vector(SourceDataset(name = SourceItemName(fsItem.path.name), zeePath = zeepath, fields = Nil))
              }
        } yield items
      }
      .onSuccess { items => logger.info("file_system_{}_extract_items_success items_found='{}'", kind, items.size) }
      .recover {
        // For example, this catches a path that is absent from the hierarchy or the file system.
        case e: FileNotFoundException =>
          if (!logger.isDebugEnabled)
            logger.warn("file_system_{}_extract_items_not_found path='{}' {}", kind, zeepath.escapedValue, e.getMessage)
          else logger.warn("file_system_{}_extract_items_not_found path='{}' {}", kind, zeepath.escapedValue, e.getMessage, e)
          Vector.empty
        case e =>
          logger.error("file_system_{}_extract_items_failure path='{}'", kind, zeepath.escapedValue, e)
          Vector.empty
      }
  }

  /**
   * Parses the path with the rules of the configured strategy. A path written under one strategy
   * is parsed by that strategy's rules.
   */
  private def fromZeePath(zeepath: ZeePath): Try[DatasetRef] = inventoryConfig.patterns.strategy match {
    case InventoryStrategy.Legacy => DatasetRef.legacy(kind, zeepath)
    case InventoryStrategy.Standard => DatasetRef.standard(kind, zeepath)
  }

  private def readSchema(datasetRef: DatasetRef, fsItem: FileSystemItem, hierarchy: FileSystemHierarchy): Try[FileSchema] =
    inventoryConfig.patterns.strategy match {
      case InventoryStrategy.Legacy =>
        new FormatDetector(inventoryConfig.patterns, hierarchy, fsClient).retriveFileSchema(fsItem)
      case InventoryStrategy.Standard =>
        new StandardSchemaReader(kind, inventoryConfig.patterns, hierarchy, fsClient).readSchema(datasetRef, fsItem)
    }

  /**
   * Keeps one field per key, the one with the lowest `nativeIndex`, ordered by `nativeIndex`.
   * Fields a@0, b@1, a@2 give duplicates {a: 2}, one warning, and the result a@0, b@1. Without
   * duplicates, the list is returned in its original order.
   */
  private def removeDuplicatedField(ctx: TracingContext, fileSchema: FileSchema): Seq[SourceField] = {
    val fields = fileSchema.fields
    val duplicates = fields.groupMapReduce(_.key)(_ => 1)(_ + _).filter { case (_, count) => count > 1 }

    if (duplicates.nonEmpty) {
      duplicates.foreach { case (key, count) =>
        logger.warn(
          "file_system_{}_duplicated_columns_found {} file='{}' column_key='{}' count='{}' only the first instance will be imported",
          kind, ctx, fileSchema.sampleItem.path, key.keys.mkString("/"), count
        )
      }
      fields
        .groupMapReduce(_.key)(identity)((a, b) => if (a.nativeIndex <= b.nativeIndex) a else b)
        .values
        .toVector
        .sortBy(_.nativeIndex)
    } else fields
  }

  /**
   * Reuses the cached hierarchy only when its `refPath` equals `root` and no clear was asked for.
   * Otherwise it closes the cache and recurses, and the call then takes the `None` branch and
   * builds a new one.
   */
  @tailrec
  private def prepareHierarchy(
                                ctx: TracingContext,
                                root: FilePath,
                                clearCache: Boolean
                              ): Try[FileSystemHierarchy] = hierarchyCache match {
    case Some(hierarchy) if hierarchy.refPath == root && !clearCache => Success(hierarchy)
    case Some(_) =>
      closeCache()
      prepareHierarchy(ctx, root, clearCache)
    case None =>
      // True only when a cache path is set and the time to live is strictly positive. Zero,
      // negative or null disables it.
      def longLifeCache(cacheConfig: ZeeCacheConfig): Boolean =
        Option(cacheConfig.path).isDefined && Option(cacheConfig.timeToLive).exists(d =>
          !d.isNegative && !d.isZero
        )

      val cacheConfig = inventoryConfig.cacheConfig
      val actualCacheConfig =
        // A whole-file-system hierarchy, or one with a long-life cache, uses the configured cache.
        // A single-path hierarchy without one gets a memory cache, for example an extract of
        // `/data/x.csv` when the time to live is zero.
        if (root.isRoot || longLifeCache(cacheConfig)) cacheConfig else ZeeCacheConfig.memory()
      FileSystemHierarchy
        .create(kind, root, actualCacheConfig, clearCache)(loadFileSystem(ctx, _, _))
        .onSuccess { hierarchy =>
          // Stored only on success. After a failure the field stays `None`, since any older
          // hierarchy was closed first.
          hierarchyCache = Some(hierarchy)
        }
        .onFailure(e => logger.error("file_system_{}_prepare_hierarchy_failure {}", kind, ctx, e))
  }

  /**
   * Callback for `FileSystemHierarchy.create` that streams filtered listings into the tree
   * builder. The final `.get` rethrows any remaining failure to the code that called the callback.
   */
  private def loadFileSystem(ctx: TracingContext, root: FilePath, treeBuilder: FileTreeBuilder): Unit = {
    logDuration(
      "load_file_system",
      s"root='$root'"
    ) {
      // At the file system root, the roots are the client's roots or the configured roots, sorted.
      // Any other path loads only itself.
      val roots =
        if (root.isRoot)
          if (inventoryConfig.roots.isEmpty) fsClient.listRoots()
          else
            Success(
              inventoryConfig.roots.sorted
            )
        else Success(Vector(root))

      roots.flatMap { roots =>
        roots
          .map(root =>
            logDuration(
              "load_tree",
              s"root='$root'"
            ) {
              fsClient
                .listFiles(ctx, root)
                .map { items =>
                  // `Using.resource` closes the listing even when the filter or `treeBuilder.add`
                  // throws.
                  Using.resource(items) {
                    _.filter(filter.filterItem).foreach(treeBuilder.add)
                  }
                }
            }
          )
          .sequence
          .map(_ => ())
      }
    }.get
  }

  /**
   * Runs the operation once, times it and logs the start and the end. Authentication and other
   * failures are passed on. Access-denied and not-found failures are logged as warnings and
   * replaced by Success.
   */
  private def logDuration(operationName: String, parameters: String)(
    operation: => Try[Unit]
  ): Try[Unit] = {
    logger.info("file_system_{}_{}_start {}", kind, operationName, parameters)
    val startTime = Instant.now()
    val result = operation
    val duration = Duration.between(startTime, Instant.now())
    result match {
      case Success(_) =>
        logger.info("file_system_{}_{}_success {} duration='{}'", kind, operationName, parameters, duration)
        result
      case Failure(e: FileSystemAuthenticationException) =>
        if (logger.isDebugEnabled)
          logger.error(
            "file_system_{}_{}_authentication_failure {} duration='{}' {}",
            kind, operationName, parameters, duration, e.msg, e
          )
        else
          logger.error(
            "file_system_{}_{}_authentication_failure {} duration='{}' {}",
            kind, operationName, parameters, duration, e.msg
          )
        result
      case Failure(e: FileSystemAccessDeniedException) =>
        if (logger.isDebugEnabled)
          logger.warn(
            "file_system_{}_{}_access_denied {} duration='{}' {}", kind, operationName, parameters, duration, e.msg, e
          )
        else logger.warn("file_system_{}_{}_access_denied {} duration='{}' {}", kind, operationName, parameters, duration, e.msg)
        // A denied subtree is skipped so that the rest of the file system still loads.
        Success(())
      case Failure(e: FileSystemNotFoundException) =>
        if (logger.isDebugEnabled)
          logger.warn("file_system_{}_{}_not_found {} duration='{}' {}", kind, operationName, parameters, duration, e.msg, e)
        else logger.warn("file_system_{}_{}_not_found {} duration='{}' {}", kind, operationName, parameters, duration, e.msg)
        Success(())
      case Failure(e) =>
        logger.error("file_system_{}_{}_failure {} duration='{}'", kind, operationName, parameters, duration, e)
        result
    }
  }

  /**
   * Clears the field after closing, so that `prepareHierarchy` builds afresh next time.
   */
  private def closeCache(): Unit = {
    hierarchyCache.foreach(_.close())
    hierarchyCache = None
  }

  /**
   * The hierarchy is closed before the client, as the constructor documents that the connector
   * owns the client.
   */
  override def close(): Unit = {
    closeCache()
    fsClient.close()
  }
}

/**
 * The factory passes its arguments straight to the constructor.
 */
object FileSystemConnector {

  /**
   * Create a file system connector.
   * @param kind Connector's kind
   * @param fsClient File System client. The client will be closed by the connector.
   * @param inventoryConfig configuration used by the inventory.
   * @param filter filter to include/exclude file/directory.
   */
  def apply(
             kind: FileSystemKind,
             connectionCode: String,
             inventoryConfig: FileSystemInventoryConfig,
             filter: FileSystemFilter,
             fsClient: FileSystemClient
           ): FileSystemConnector = new FileSystemConnector(kind, connectionCode, inventoryConfig, filter, fsClient)
}
