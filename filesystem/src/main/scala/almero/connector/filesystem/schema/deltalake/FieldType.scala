package almero.connector.filesystem.schema.deltalake

/** The type of a field in a Delta Lake schemaString. */
trait FieldType
