/*
 * Declares the Delta primitive types. Each one pairs the name a schemaString uses with the
 * connector data type it maps to, and the constructor copies that name into the inherited
 * nativeType, so native type names come out as Delta spells them.
 */
package almero.connector.filesystem.schema.deltalake

import almero.connector.source.datatype
import almero.connector.source.datatype.DataType

/** A Delta primitive, named classTypeName in a schemaString. */
abstract class NativeType(val classTypeName: String, val dataType: DataType) extends PrimitiveType {
  nativeType = classTypeName
}

object NativeType {
  case object BooleanType extends NativeType("boolean", datatype.BooleanType)
  /**
   * Byte and short map to the connector's integer type, but their native names stay `byte` and
   * `short`.
   */
  case object ByteType extends NativeType("byte", datatype.IntegerType)
  case object ShortType extends NativeType("short", datatype.IntegerType)
  case object IntegerType extends NativeType("integer", datatype.IntegerType)
  case object LongType extends NativeType("long", datatype.LongType)
  case object FloatType extends NativeType("float", datatype.FloatType)
  case object DoubleType extends NativeType("double", datatype.DoubleType)
  case object DecimalType extends NativeType("decimal", datatype.DecimalType)
  case object StringType extends NativeType("string", datatype.StringType)
  case object DateType extends NativeType("date", datatype.DateType)
  case object TimestampType extends NativeType("timestamp", datatype.TimestampType)

  /**
   * The eleven primitive objects, in one sequence.
   */
  val all: Seq[NativeType] =
    Seq(BooleanType, ByteType, ShortType, IntegerType, LongType, FloatType, DoubleType, DecimalType, StringType, DateType, TimestampType)
}
