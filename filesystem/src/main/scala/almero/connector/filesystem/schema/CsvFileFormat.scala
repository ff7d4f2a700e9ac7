package almero.connector.filesystem.schema

/**
 * Case object, so CSV is one shared instance that pattern matches can target.
 */
case object CsvFileFormat extends FileFormatWithExtension {
  override val name: String = "CSV"
}
