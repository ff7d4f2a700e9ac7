package almero.connector.filesystem.schema.deltalake

/** A Delta Lake type, with its native type name. */
trait DeltaType {
  var nativeType: String = ""
  def isPrimitive: Boolean = false
}
