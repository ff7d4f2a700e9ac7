/*
 * Declares the settings the file system connectors share, each a connection property whose id is
 * derived from its config key, together with the default values used when a setting is absent. The
 * properties vector gathers the shared settings and then adds one extensions setting per format in
 * FileFormatWithExtension.all, in that order.
 */
package almero.connector.filesystem

import almero.connector.config.ConfigPropertyKey
import almero.connector.filesystem.schema.FileFormatWithExtension
import almero.connector.source.*

import java.nio.charset.StandardCharsets
import java.util.UUID

/** The settings shared by the file system connectors, and their defaults. */
object FileSystemCommonConfiguration {
  /**
   * A name-based UUID of the key's UTF-8 bytes, so the same key always yields the same property id
   * on every run and machine.
   */
  private def id(key: String) = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8))
  /**
   * The key gives both the property's id and its config key, so the two cannot drift apart.
   */
  private def string(key: String, label: String) = SourceConnectionConfigurationProperty.string(id(key), ConfigPropertyKey(key), label)
  private def number(key: String, label: String) = SourceConnectionConfigurationProperty.number(id(key), ConfigPropertyKey(key), label)

  /**
   * Unlike most settings here, it is not listed in properties below.
   */
  val inventoryRoot: StringSourceConnectionConfigurationProperty = string("inventory.root", "Inventory Root")
  /** `legacy` (the default) or `standard`. */
  val inventoryStrategy: StringSourceConnectionConfigurationProperty = string("inventory.strategy", "Inventory Strategy")
  val partitionParam: StringSourceConnectionConfigurationProperty = string("inventory.partition", "Partition Directory Pattern")
  val filePartitionParam: StringSourceConnectionConfigurationProperty = string("inventory.file_partition_pattern", "File Partition Pattern")
  val skippedDirectoryParam: StringSourceConnectionConfigurationProperty = string("inventory.skipped_directory", "Skipped Directory Pattern")
  val ignoredDirectoryParam: StringSourceConnectionConfigurationProperty = string("inventory.ignored_directory", "Ignored Directory Pattern")
  val ignoreFileParam: StringSourceConnectionConfigurationProperty = string("inventory.ignored_file", "Ignored File Pattern")
  /**
   * InventoryLimits.from reads this and falls back to defaultMaxItems when it is unset.
   */
  val maxItemsConf: NumberSourceConnectionConfigurationProperty = number("inventory.limits.max_items", "Max Items")
  /**
   * InventoryLimits.from falls back to defaultMaxItemsPerFolder; a folder holding more datasets
   * than this is skipped.
   */
  val maxItemsPerFolderConf: NumberSourceConnectionConfigurationProperty =
    number("inventory.limits.max_items_per_folder", "Max Items per Folder")
  val cachePathConf: StringSourceConnectionConfigurationProperty = string("cache.path", "Cache File")
  val cacheFolderConf: StringSourceConnectionConfigurationProperty = string("cache.folder", "Cache Folder")
  /** ISO-8601 duration, such as PT1H. */
  val cacheTtlConf: StringSourceConnectionConfigurationProperty = string("cache.ttl", "Cache Time to Live")
  val cacheMemPageCountConf: NumberSourceConnectionConfigurationProperty = number("cache.mem_page_count", "Cache Memory Page Count")
  val cacheDirectAllocationConf: StringSourceConnectionConfigurationProperty = string("cache.direct_allocation", "Cache Direct Allocation")
  val csvHeaderRule: StringSourceConnectionConfigurationProperty = string("csv.header", "CSV Header")
  val csvColumnSeparators: StringSourceConnectionConfigurationProperty = string("csv.separators", "CSV Separators")
  val csvMaxColumns: NumberSourceConnectionConfigurationProperty = number("csv.max_columns", "CSV Max Columns")
  val csvMaxCharsPerColumns: NumberSourceConnectionConfigurationProperty = number("csv.max_chars_per_column", "CSV Max Chars per Column")
  val xmlNamespaceIdentification: StringSourceConnectionConfigurationProperty =
    string("xml.namespace_identification", "XML Namespace Identification")
  val xmlFieldsOrdering: StringSourceConnectionConfigurationProperty = string("xml.fields_ordering", "XML Fields Ordering")

  /** The extensions of a format's files, separated by `|` or spaces, such as `csv|txt`. */
  def extensionsConf(format: FileFormatWithExtension): StringSourceConnectionConfigurationProperty =
    // One key per format, named after its extension: CsvFileFormat, whose extension is its
    // lowercased name, gives the key inventory.extensions.csv and the label "CSV Extensions".
    // ExtensionRules splits the value on `|` and whitespace.
    string(s"inventory.extensions.${format.extension}", s"${format.name} Extensions")

  /** Digit runs, dates among them, such as `001` or `2020-01-31`. */
  val defaultFilePartition: String = """[0-9]+(?:[-_.][0-9]+)*"""
  /** Hive-style partitions, such as `year=2020`. */
  val defaultPartitions: String = """[^=]+=.*"""
  val defaultSkippedDirectory: String = ""
  /** Hidden and technical directories, such as `.git` or `_temporary`. */
  val defaultIgnoredDirectory: String = """[._].*"""
  /** Hidden and technical files, such as `_SUCCESS`, `.part-0.crc` or `notes.txt~`. */
  val defaultIgnoredFiles: String = """[._].*|.*\.crc|.*~"""
  /**
   * Used by InventoryLimits when max_items is unset, and widened to Long there.
   */
  val defaultMaxItems: Int = 100000
  /**
   * Used by InventoryLimits when max_items_per_folder is unset.
   */
  val defaultMaxItemsPerFolder: Int = 1000

  /** Every shared setting, for the connectors' forms. */
  val properties: Vector[SourceConnectionConfigurationProperty[?]] = Vector(
    inventoryStrategy, partitionParam, filePartitionParam, skippedDirectoryParam, ignoredDirectoryParam, ignoreFileParam,
    maxItemsConf, maxItemsPerFolderConf, cachePathConf, cacheFolderConf, cacheTtlConf, cacheMemPageCountConf,
    cacheDirectAllocationConf, csvHeaderRule, csvColumnSeparators, csvMaxColumns, csvMaxCharsPerColumns,
    xmlNamespaceIdentification, xmlFieldsOrdering
  ) ++ schema.FileFormatWithExtension.all.map(extensionsConf)
}
