package almero.connector.filesystem.schema

/**
 * Case object, so XML is one shared instance that pattern matches can target.
 */
case object XmlFileFormat extends FileFormatWithExtension {
  override val name: String = "XML"
}
