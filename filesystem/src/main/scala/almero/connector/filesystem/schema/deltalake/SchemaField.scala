/*
 * Pairs a field name with its metadata, nullability and field type.
 */
package almero.connector.filesystem.schema.deltalake

case class SchemaField(name: String,
                       metadata: SchemaMetadata,
                       nullable: Boolean,
                       `type`: FieldType)
