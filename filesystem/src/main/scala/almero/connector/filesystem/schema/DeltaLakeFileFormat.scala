package almero.connector.filesystem.schema

/**
 * Case object, so Delta Lake is one shared instance that pattern matches can target.
 */
case object DeltaLakeFileFormat extends FileFormatWithMark {
  override val name: String = "Delta Lake"
  override val extension: String = "delta"
}
