/*
 * Holds one named, typed field with its nullability and a description that defaults to empty.
 */
package almero.connector.filesystem.schema.deltalake

case class DeltaField(name: String, dataType: DeltaType, nullable: Boolean, description: String = "")
