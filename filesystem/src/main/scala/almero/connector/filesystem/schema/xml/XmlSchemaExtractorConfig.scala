package almero.connector.filesystem.schema.xml

import almero.connector.source.SourceField

import java.util.Locale
import scala.util.{Failure, Success, Try}

/**
 * @param xmlNamespaceIdentification how the namespaces of two names are compared
 * @param fieldsOrdering the order of the fields, None for the document's order
 */
final case class XmlSchemaExtractorConfig(
    xmlNamespaceIdentification: XmlNamespaceIdentification,
    fieldsOrdering: Option[Ordering[SourceField]]
)

object FieldsOrdering {
  /** By the fields' names. */
  val alphabetical: Ordering[SourceField] = Ordering.by(_.name.value)

  /** "" and `document` keep the document's order, `alphabetical` sorts by name; anything else fails. */
  def parse(s: String): Try[Option[Ordering[SourceField]]] = s.trim.toLowerCase(Locale.ROOT) match {
    case "" | "document" => Success(None)
    case "alphabetical"  => Success(Some(alphabetical))
    case other           => Failure(new IllegalArgumentException(s"Invalid XML fields ordering: '$other'"))
  }
}
