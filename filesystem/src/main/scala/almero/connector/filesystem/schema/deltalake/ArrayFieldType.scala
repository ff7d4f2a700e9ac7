/*
 * Describes an array type by its element type and whether elements may be null.
 */
package almero.connector.filesystem.schema.deltalake

case class ArrayFieldType(containsNull: Boolean,
                          elementType: FieldType) extends FieldType
