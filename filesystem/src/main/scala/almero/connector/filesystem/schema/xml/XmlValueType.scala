package almero.connector.filesystem.schema.xml

import almero.connector.filesystem.schema.csv.*
import almero.connector.source.datatype.*

import javax.xml.namespace.QName

/** The type of the text of an element or attribute. */
sealed trait XmlValueType {
  def toDataType: DataType
  def toNativeType: String
  def isNullable: Boolean = false

  /** The type that holds both: an object wins, empty gives way, numbers widen, else text. */
  def |(that: XmlValueType): XmlValueType = (this, that) match {
    case (a, b) if a == b                           => a
    case (ObjectXmlValueType, _) | (_, ObjectXmlValueType) => ObjectXmlValueType
    case (EmptyXmlValueType, b)                     => b
    case (a, EmptyXmlValueType)                     => a
    case (ScalarXmlValueType(a), ScalarXmlValueType(b)) => ScalarXmlValueType(a | b)
  }
}

object XmlValueType {
  /** The type of a text, told as a CSV value's; no text is empty. */
  def from(text: String): XmlValueType = CsvValueType.from(text) match {
    case EmptyCsvValueType        => EmptyXmlValueType
    case other                    => ScalarXmlValueType(other)
  }
}

/** No text: nullable. */
case object EmptyXmlValueType extends XmlValueType {
  override def toDataType: DataType = StringType
  override def toNativeType: String = "string"
  override def isNullable: Boolean = true
}

/** An element with child elements. */
case object ObjectXmlValueType extends XmlValueType {
  override def toDataType: DataType = StructType
  override def toNativeType: String = "object"
}

/** Text of a boolean, integer, decimal or string value. */
final case class ScalarXmlValueType(valueType: CsvValueType) extends XmlValueType {
  override def toDataType: DataType = valueType.toDataType
  override def toNativeType: String = valueType.toNativeType
}

final case class XmlAttribute(qName: QName, namespace: Option[String], nullable: Boolean, valueType: XmlValueType) {
  /** The same attribute seen twice: nullable if either is, with the type that holds both. */
  def merge(that: XmlAttribute): XmlAttribute =
    copy(nullable = nullable || that.nullable, valueType = valueType | that.valueType)
}
