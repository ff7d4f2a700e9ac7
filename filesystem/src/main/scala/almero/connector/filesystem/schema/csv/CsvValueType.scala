/*
 * Classifies each CSV text value as empty, boolean, integer, decimal or string, and merges the
 * types of a column's values with `|` into one type that holds them all; each type then names its
 * connector data type and its native name. CsvSchemaReader folds a column's values with `|`,
 * starting from EmptyCsvValueType, so a column whose cells are all empty stays empty and reads as
 * a string.
 */
package almero.connector.filesystem.schema.csv

import almero.connector.source.datatype.*

/** The type of the values of a CSV column. */
trait CsvValueType {
  def toDataType: DataType
  def toNativeType: String

  /** The type that holds the values of both. */
  def |(that: CsvValueType): CsvValueType = (this, that) match {
    // Equal types merge to themselves, and the empty type then gives way to the other, so a blank
    // cell leaves a column's type unchanged.
    case (a, b) if a == b                                    => a
    case (EmptyCsvValueType, b)                              => b
    case (a, EmptyCsvValueType)                              => a
    // Integer mixed with decimal widens to decimal; any other mix, such as boolean with integer,
    // falls back to string.
    case (IntegerCsvValueType | DecimalCsvValueType, IntegerCsvValueType | DecimalCsvValueType) => DecimalCsvValueType
    case _                                                   => StringCsvValueType
  }
}

object CsvValueType {
  private val integer = "[-+]?[0-9]+".r
  private val decimal = "[-+]?(?:[0-9]+\\.[0-9]*|\\.[0-9]+|[0-9]+)(?:[eE][-+]?[0-9]+)?".r

  /** The type of one value; an empty or absent value is [[EmptyCsvValueType]]. */
  def from(value: String): CsvValueType = Option(value).map(_.trim).getOrElse("") match {
    case ""                                                   => EmptyCsvValueType
    case v if v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false") => BooleanCsvValueType
    // A digit string too large for an Int, such as 12345678901, fails toIntOption and is typed
    // decimal by the next case.
    case v if integer.matches(v) && v.toIntOption.isDefined => IntegerCsvValueType
    case v if decimal.matches(v)                              => DecimalCsvValueType
    case _                                                    => StringCsvValueType
  }
}

/** A column with no value yet. */
case object EmptyCsvValueType extends CsvValueType {
  override def toDataType: DataType = StringType
  override def toNativeType: String = "string"
}

/** The type of a column with values. */
trait ScalarCsvValueType extends CsvValueType {
  override def toDataType: DataType = this match {
    case BooleanCsvValueType => BooleanType
    case IntegerCsvValueType => IntegerType
    case DecimalCsvValueType => DoubleType
    case _                   => StringType
  }

  override def toNativeType: String = this match {
    case BooleanCsvValueType => "boolean"
    case IntegerCsvValueType => "integer"
    case DecimalCsvValueType => "decimal"
    case _                   => "string"
  }
}

case object IntegerCsvValueType extends ScalarCsvValueType
case object DecimalCsvValueType extends ScalarCsvValueType
case object StringCsvValueType extends ScalarCsvValueType
