package almero.connector.filesystem.schema

/**
 * Case object, so Parquet is one shared instance that pattern matches can target.
 */
case object ParquetFileFormat extends FileFormatWithExtension {
  override val name: String = "Parquet"
}
