// Stand-in for the catalog host SDK, which cannot be had here: only the members the connectors call.
package almero.connector.source.datatype

sealed trait DataType

case object NullType extends DataType
case object BooleanType extends DataType
case object IntegerType extends DataType
case object LongType extends DataType
case object FloatType extends DataType
case object DoubleType extends DataType
case object DecimalType extends DataType
case object DateType extends DataType
case object TimestampType extends DataType
case object StringType extends DataType
case object BinaryType extends DataType
case object StructType extends DataType
case object MapType extends DataType

object DataType {
  private val numbers: Vector[DataType] = Vector(IntegerType, LongType, FloatType, DoubleType)

  /** The narrowest type that holds all of them, nulls aside: a wider number, else a string. */
  def moreGenericType(types: Seq[DataType]): DataType =
    types.filter(_ != NullType).distinct match {
      case Seq()       => NullType
      case Seq(single) => single
      case several if several.forall(numbers.contains) => several.maxBy(numbers.indexOf)
      case _           => StringType
    }
}
