package almero.connector.filesystem.schema

/**
 * Case object, so ORC is one shared instance that pattern matches can target.
 */
case object OrcFileFormat extends FileFormatWithExtension {
  override val name: String = "ORC"
}
