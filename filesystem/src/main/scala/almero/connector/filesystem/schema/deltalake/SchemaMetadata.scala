package almero.connector.filesystem.schema.deltalake

/** The metadata of a field; only its comment is read. */
case class SchemaMetadata(comment: Option[String])
