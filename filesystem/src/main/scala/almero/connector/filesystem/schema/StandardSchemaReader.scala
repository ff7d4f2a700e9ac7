/*
 * Finds the schema of a dataset on a file system. Standard refs walk every file under the given
 * item through the hierarchy and keep names that fit the format's extension rule and the basename
 * pattern. These files are then tried newest first until one gives a schema or fails. Marked refs
 * read the given item directly, and legacy refs are rejected.
 */
package almero.connector.filesystem.schema

import org.slf4j.LoggerFactory

import java.util.regex.Pattern
import almero.connector.filesystem._
import almero.connector.filesystem.inventory._
import almero.connector.libs.scala.Extensions._

import scala.util.{Failure, Success, Try}

final class StandardSchemaReader(kind: FileSystemKind, discoveryPattern: InventoryPatterns, hierarchy: FileSystemHierarchy, fsClient: FileSystemClient) {
  private val logger = LoggerFactory.getLogger(classOf[StandardSchemaReader])

  private val fileSchemaReader = new FileSchemaReader(discoveryPattern, hierarchy, fsClient)

  def readSchema(datasetRef: DatasetRef, fsItem: FileSystemItem): Try[FileSchema] =
    datasetRef match {
      case LegacyDatasetRef(path) =>
        Failure(new IllegalArgumentException(s"file_system_${kind}_standard_schema_reader_illegal_legacy_dataset path='$path'"))
      case StandardDatasetRef(path, basename, format) =>
        // Each * in the basename becomes the partition pattern, e.g. sales_* with \d+ gives
        // sales_\d+; with no partition pattern the basename is compiled as a regex unchanged.
        val basenamePattern =
          Pattern.compile(discoveryPattern.filePartitions.map { partPattern =>
            basename.replace("*", partPattern.pattern)
          }.getOrElse(basename))

        val extensionRule = discoveryPattern.extensionRules.rule(format)

        // The iterator is lazy, so a file with no schema is skipped, and the first schema or first
        // read failure ends the search without opening later files.
        listFiles(fsItem, extensionRule.filePattern, basenamePattern).iterator
          .map { fsFile => fileSchemaReader.readSchema(fsFile, format) }
          .flatMap[Try[FileSchema]] {
            case Failure(exception) => Some(Failure(exception))
            case Success(value)     => value.map(Success(_))
          }
          .nextOption()
          .getOrElse(
            Failure(
              new NoSchemaFound(
                s"file_system_${kind}_standard_schema_reader_no_schema_found path='$path' basename='$basename' format='${format.name}''"
              )
            )
          )

      // The item itself is read, and an empty result becomes NoSchemaFound.
      case StandardMarkedDatasetRef(path, format) =>
        fileSchemaReader
          .readSchema(fsItem, format)
          .flatMap(_.toTry(new NoSchemaFound(s"file_system_${kind}_standard_schema_reader_no_schema_found path='$path' format='${format.name}''")))

    }

  /**
   * Walks depth first from root, descending into each directory via the hierarchy; a root that is
   * a file is tested alone.
   */
  private def listFiles(root: FileSystemItem, extensionPattern: Pattern, basenamePattern: Pattern): Vector[FileSystemFile] = {
    val builder = Vector.newBuilder[FileSystemFile]

    def loop(item: FileSystemItem): Unit =
      item match {
        case file: FileSystemFile =>
          if (fileMatches(file, extensionPattern, basenamePattern)) {
            builder += file
          }
        case directory: FileSystemDirectory =>
          hierarchy.listChildren(directory).foreach(child => loop(child))
      }

    loop(root)
    // Most recent files first
    builder.result().sortBy(_.timestamp)(Ordering[java.time.Instant].reverse)
  }

  /**
   * The extension pattern must match the whole name and define group 1, which is then matched in
   * full against the basename pattern.
   */
  private def fileMatches(file: FileSystemFile, extensionPattern: Pattern, basenamePattern: Pattern): Boolean = {
    val filenameMatcher = extensionPattern.matcher(file.path.name)
    if (filenameMatcher.matches()) {
      val basename = filenameMatcher.group(1)
      val result = basenamePattern.matcher(basename).matches()
      logger.trace(
        "file_system_{}_file_matches_result: file_path='{}' basename='{}' matches='{}' extension_pattern='{}' basename_pattern='{}'",
        kind,
        file.path,
        basename,
        result,
        extensionPattern.pattern(),
        basenamePattern.pattern()
      )
      result
    } else {
      logger.trace(
        "file_system_{}_file_matches_unmatching_extension: file_path='{}' extension_pattern='{}'",
        kind,
        file.path,
        extensionPattern.pattern()
      )

      false
    }
  }

}
