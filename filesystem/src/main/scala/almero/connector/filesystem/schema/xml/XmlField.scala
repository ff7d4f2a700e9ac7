/*
 * Describes an inferred XML element shape (name, nullability, repetition, value type, attributes,
 * child elements keyed by name) and combines two such descriptions into one. merge is the entry
 * point; it calls mergeAttributes and mergeChildren, and mergeChildren recurses through mergeChild
 * for children present on both sides. Any attribute or child seen on only one side becomes
 * nullable.
 */
package almero.connector.filesystem.schema.xml

import javax.xml.namespace.QName

import scala.collection.immutable.ListMap

case class XmlField(
    qName: QName,
    namespace: Option[String],
    nullable: Boolean,
    multi: Boolean,
    valueType: XmlValueType,
    attributes: ListMap[String, XmlAttribute],
    fields: ListMap[String, XmlField]
) {

  /**
   * Sets multi to true because two samples of the same element are being folded together; qName
   * and namespace always come from this side.
   */
  def merge(that: XmlField): XmlField =
    XmlField(
      qName = qName,
      namespace = namespace,
      nullable = nullable || that.nullable,
      multi = true,
      valueType = valueType | that.valueType,
      attributes = mergeAttributes(that),
      fields = mergeChildren(that)
    )

  /**
   * Unlike merge, keeps multi only if either side had it, since a child matched by key is not
   * itself repeated.
   */
  private def mergeChild(that: XmlField): XmlField =
    XmlField(
      qName = qName,
      namespace = namespace,
      nullable = nullable || that.nullable,
      multi = multi || that.multi,
      valueType = valueType | that.valueType,
      attributes = mergeAttributes(that),
      fields = mergeChildren(that)
    )

  private def mergeAttributes(that: XmlField): ListMap[String, XmlAttribute] = {
    val thisAttributes = this.attributes
    val thatAttributes = that.attributes
    val thisKeys = thisAttributes.keys.toSet
    val thatKeys = thatAttributes.keys.toSet

    // Keys from this keep their order and keys found only in that follow, e.g. this {a,b} with
    // that {b,c} gives a, b, c.
    val newAttributes: ListMap[String, XmlAttribute] = {
      thisAttributes.map {
        case (k, attr) if thatKeys(k) => k -> attr.merge(thatAttributes(k)) // in both
        case (k, attr)                => k -> attr.copy(nullable = true) // missing in that
      } ++
        thatAttributes.view.filterKeys(k => !thisKeys(k)).mapValues(_.copy(nullable = true)) // missing in this
    }.to(ListMap)

    newAttributes
  }

  private def mergeChildren(that: XmlField): ListMap[String, XmlField] = {
    val thisChildren = this.fields
    val thatChildren = that.fields
    val thisKeys = thisChildren.keys.toSet
    val thatKeys = thatChildren.keys.toSet

    val newChildren: ListMap[String, XmlField] = {
      thisChildren.view.map {
        case (k, field) if thatKeys(k) => k -> field.mergeChild(thatChildren(k)) // in both
        case (k, field)                => k -> field.copy(nullable = true) // missing in that
      } ++
        thatChildren.view.filterKeys(k => !thisKeys(k)).mapValues(_.copy(nullable = true)) // missing in this
    }.to(ListMap)

    newChildren
  }
}
