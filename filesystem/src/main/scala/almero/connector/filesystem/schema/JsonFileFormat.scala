package almero.connector.filesystem.schema

/**
 * Case object, so JSON is one shared instance that pattern matches can target.
 */
case object JsonFileFormat extends FileFormatWithExtension {
  override val name: String = "JSON"
}
