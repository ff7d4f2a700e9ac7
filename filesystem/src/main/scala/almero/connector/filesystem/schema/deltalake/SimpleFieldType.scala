package almero.connector.filesystem.schema.deltalake

/** A primitive type, by its Delta name, such as `long` or `decimal(10,2)`. */
case class SimpleFieldType(name: String) extends FieldType
