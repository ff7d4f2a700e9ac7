package almero.connector.filesystem.schema.deltalake

trait PrimitiveType extends DeltaType {
  override def isPrimitive: Boolean = true
}

object PrimitiveType {

  /**
   * If two types share a classTypeName, toMap keeps the later one, so NativeType entries override
   * earlier ones.
   */
  private[deltalake] val all = Seq(BinaryType, UnknownType) ++ NativeType.all

  private[deltalake] val nameToType = {
    val nameToType = all.map(t => t.classTypeName -> t).toMap
    // Names that match no known type resolve to UnknownType
    nameToType.withDefaultValue(UnknownType)
  }
}
