/*
 * Models a struct type whose native type name is built from its fields' native types.
 */
package almero.connector.filesystem.schema.deltalake

case class StructType(fields: Seq[DeltaField]) extends DeltaType {
  // The field order is kept, so fields with native types int and string give struct[int,string],
  // and no fields give struct[].
  nativeType = s"struct[${fields.map(_.dataType.nativeType).mkString(",")}]"
}
