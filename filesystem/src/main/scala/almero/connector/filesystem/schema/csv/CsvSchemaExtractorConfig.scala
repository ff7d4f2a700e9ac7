/*
 * Configures CSV schema extraction with a header rule, separator characters, and column limits.
 */
package almero.connector.filesystem.schema.csv

object CsvSchemaExtractorConfig {
  /**
   * Holds four separator characters: comma, semicolon, tab and pipe.
   */
  val defaultSeparators = ",;\t|"
  val defaultMaxColumns: Int = 1024
  /**
   * 128 * 1024 gives 131072 characters per column.
   */
  val defaultMaxCharsPerColumns: Int = 128 * 1024
  val default = CsvSchemaExtractorConfig(CsvHeaderRule.Default, defaultSeparators, defaultMaxColumns, defaultMaxCharsPerColumns)

  def apply(header: CsvHeaderRule): CsvSchemaExtractorConfig =
    new CsvSchemaExtractorConfig(header, defaultSeparators, defaultMaxColumns, defaultMaxCharsPerColumns)
}

final case class CsvSchemaExtractorConfig(
    header: CsvHeaderRule,
    separators: String,
    maxColumns: Int,
    maxCharsPerColumn: Int
)
