package almero.connector.filesystem.schema

/**
 * Case object, so Avro is one shared instance that pattern matches can target.
 */
case object AvroFileFormat extends FileFormatWithExtension {
  override val name: String = "Avro"
}
