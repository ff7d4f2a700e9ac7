/*
 * A struct type, given by the fields it holds.
 */
package almero.connector.filesystem.schema.deltalake

case class StructFieldType(fields: Seq[SchemaField]) extends FieldType
