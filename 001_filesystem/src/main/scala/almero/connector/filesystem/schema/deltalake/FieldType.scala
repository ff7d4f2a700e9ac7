package almero.connector.filesystem.schema.deltalake

/** The type of a field in a Delta Lake schemaString. */
trait FieldType

/** A primitive type, by its Delta name, such as `long` or `decimal(10,2)`. */
case class SimpleFieldType(name: String) extends FieldType

case class StructFieldType(fields: Seq[SchemaField]) extends FieldType

/** The metadata of a field; only its comment is read. */
case class SchemaMetadata(comment: Option[String])
