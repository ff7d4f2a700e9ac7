package almero.connector.filesystem.schema.deltalake

/**
 * Only values carry a nullability flag; no such flag exists for keys.
 */
case class MapFieldType(keyType: FieldType, // TODO see if it's always string
                        valueContainsNull: Boolean,
                        valueType: FieldType) extends FieldType
