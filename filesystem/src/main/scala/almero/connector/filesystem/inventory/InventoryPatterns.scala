/*
 * Resolves, from connection properties, the regex set that decides which file system items are
 * ignored or treated as partitions during inventory. The same step gathers the inventory strategy,
 * extension rules and CSV/XML schema settings. from parses the strategy first, using Legacy when
 * it is unset. It then builds each optional pattern with parse, which falls back from the property
 * to the old pattern configuration to a built-in default. matchValidChild and matchPartition test
 * only an item's last path name against those patterns.
 */
package almero.connector.filesystem.inventory

import org.slf4j.LoggerFactory
import almero.connector.filesystem.FileSystemCommonConfiguration._
import almero.connector.filesystem.schema.csv.CsvHeaderRule
import almero.connector.filesystem.schema.csv.CsvSchemaExtractorConfig
import almero.connector.filesystem.schema.xml.XmlNamespaceIdentification
import almero.connector.filesystem.schema.xml.XmlSchemaExtractorConfig
import almero.connector.filesystem.schema.xml.FieldsOrdering
import almero.connector.filesystem.FileSystemDirectory
import almero.connector.filesystem.FileSystemFile
import almero.connector.filesystem.FileSystemItem
import almero.connector.libs.scala.Extensions.TryExtension
import almero.connector.source.PropertyValues
import almero.connector.source.StringSourceConnectionConfigurationProperty

import java.util.regex.Pattern
import scala.util.Success
import scala.util.Try

final class InventoryPatterns(
    val strategy: InventoryStrategy,
    val filePartitions: Option[Pattern],
    val partitions: Option[Pattern],
    val skippedDirectory: Option[Pattern],
    val ignoredDirectory: Option[Pattern],
    val ignoredFile: Option[Pattern],
    val extensionRules: ExtensionRules,
    val csv: CsvSchemaExtractorConfig,
    val xml: XmlSchemaExtractorConfig
) {
  /**
   * Both partition and skipped-directory patterns count as partitions; absent ones are dropped, so
   * when both are None matchPartition is always false.
   */
  private val partitionPatterns = Vector(partitions, skippedDirectory).flatten
  /**
   * A child is kept unless it is named _delta_log or its whole name matches the ignore pattern for
   * its kind; matches needs a full match, so a pattern tmp rejects tmp but not tmp1.
   */
  def matchValidChild(fsItem: FileSystemItem): Boolean = {
    val pattern = fsItem match {
      case _: FileSystemFile      => ignoredFile
      case _: FileSystemDirectory => ignoredDirectory
    }
    fsItem.path.name != "_delta_log" && !pattern.exists(_.matcher(fsItem.path.name).matches)
  }

  def matchPartition(fsItem: FileSystemItem): Boolean = partitionPatterns.exists(_.matcher(fsItem.path.name).matches)

  /**
   * Only the partition, skipped, ignored and extension settings are printed; strategy,
   * filePartitions, csv and xml are left out.
   */
  override def toString: String =
    s"""DiscoveryPattern(
       |    partitions: ${partitions.map(_.pattern()).getOrElse("")},
       |    skippedDirectory: ${skippedDirectory.map(_.pattern()).getOrElse("")},
       |    ignoredDirectory: ${ignoredDirectory.map(_.pattern()).getOrElse("")},
       |    ignoredFile: ${ignoredFile.map(_.pattern()).getOrElse("")},
       |    extension: $extensionRules,
       |)""".stripMargin
}

object InventoryPatterns {

  private val logger = LoggerFactory.getLogger(classOf[InventoryPatterns])

  def from(config: PropertyValues): Try[InventoryPatterns] =
    config(inventoryStrategy)
      .map(InventoryStrategy.parse)
      .getOrElse(Success(InventoryStrategy.Legacy))
      .map { strategy =>
        new InventoryPatterns(
          strategy = strategy,
          filePartitions = parse(config, filePartitionParam, defaultFilePartition, None),
          partitions = parse(config, partitionParam, defaultPartitions, Some("partition")),
          skippedDirectory = parse(config, skippedDirectoryParam, defaultSkippedDirectory, Some("skippedDirectory")),
          ignoredDirectory = parse(config, ignoredDirectoryParam, defaultIgnoredDirectory, None),
          ignoredFile = parse(config, ignoreFileParam, defaultIgnoredFiles, Some("skippedFile")),
          extensionRules = ExtensionRules(config),
          csv = new CsvSchemaExtractorConfig(
            header = CsvHeaderRule.parse(config(csvHeaderRule).getOrElse("")).get,
            separators = config(csvColumnSeparators).getOrElse(CsvSchemaExtractorConfig.defaultSeparators),
            maxColumns = config(csvMaxColumns).getOrElse(CsvSchemaExtractorConfig.defaultMaxColumns),
            maxCharsPerColumn = config(csvMaxCharsPerColumns).getOrElse(CsvSchemaExtractorConfig.defaultMaxCharsPerColumns)
          ),
          xml = new XmlSchemaExtractorConfig(
            XmlNamespaceIdentification.parse(config(xmlNamespaceIdentification).getOrElse("")).get,
            FieldsOrdering.parse(config(xmlFieldsOrdering).getOrElse("")).get
          )
        )
      }
      .onSuccess { dp =>
        logger.debug(s"Discovery Pattern: $dp")
      }

  /**
   * Precedence is explicit property, then the old-style list joined with "|" (["a","b"] becomes
   * "a|b"), then the default. A property set to an empty string is kept by orElse and then removed
   * by filter, so it turns the pattern off instead of falling back to the default.
   */
  private def parse(
      config: PropertyValues,
      property: StringSourceConnectionConfigurationProperty,
      defaultValue: String,
      retroCompatibleKey: Option[String]
  ): Option[Pattern] =
    config(property)
      .orElse(RetroCompatibleConfig.oldPatternConfig(retroCompatibleKey).map(_.mkString("|")))
      .orElse(Some(defaultValue))
      .filter(_.nonEmpty)
      // patterns are compiled in comments mode: whitespace is ignored
      .map(pattern => Pattern.compile(pattern, Pattern.COMMENTS))

}
