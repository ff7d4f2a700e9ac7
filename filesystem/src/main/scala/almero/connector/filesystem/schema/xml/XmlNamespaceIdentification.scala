package almero.connector.filesystem.schema.xml

import java.util.Locale

import scala.util.{Failure, Success, Try}

/**
  * Two XXmlNamespaces on the same digital Node are identical if they match with the `identification` mode rule.
  */
sealed trait XmlNamespaceIdentification

object XmlNamespaceIdentification {

  /**
    * Two XmlNamespaces are identical if they have the same prefix or both have an empty prefix.
    */
  case object Legacy extends XmlNamespaceIdentification

  /**
    * Namespace part of a tag is ignored. Only the local name is taken into account to identity an element.
    */
  case object Ignore extends XmlNamespaceIdentification

  /**
    * Prefixes used to define the element's namespace are ignored.
    * Two XmlNamespaces are identical if they have the same URI (even if their prefixes are different).
    */
  case object Uri extends XmlNamespaceIdentification

  /**
   * Parsing is case-insensitive, and an unknown mode comes back as a Failure rather than being
   * thrown.
   */
  def parse(s: String): Try[XmlNamespaceIdentification] =
    // Locale.ROOT keeps the lowercasing locale-independent, so "URI" matches under any default
    // locale.
    s.toLowerCase(Locale.ROOT) match {
      case "ignore"                 => Success(Ignore)
      // An empty setting falls back to Legacy; "prefix" is an alias for it.
      case "legacy" | "prefix" | "" => Success(Legacy)
      case "uri"                    => Success(Uri)
      // The error message quotes the lowercased value, not the raw input.
      case lower                    => Failure(new IllegalArgumentException(s"Invalid XmlNsIdMode: $lower"))
    }
}
