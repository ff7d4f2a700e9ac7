/*
 * Infers a field schema from an XML file by streaming it with StAX. The file is opened through the
 * filesystem client and decompressed, then wrapped in a rewinding event reader, which lets a
 * peeked event be pushed back. The first start element is read recursively into a tree of XmlField
 * values, and same-named sibling elements are combined with merge. The tree is then flattened into
 * SourceField rows, one per element and per attribute, keyed by slash-separated paths. The
 * config's namespace identification mode shapes every key, and an optional ordering decides
 * positions.
 */
package almero.connector.filesystem.schema.xml

import javax.xml.namespace.QName
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.events.{Attribute, StartElement, XMLEvent}
import almero.connector.filesystem.io.CompressionUtils
import almero.connector.filesystem.schema.SchemaExtractor
import almero.connector.filesystem.{FileSystemClient, FileSystemFile, FileSystemItem}
import almero.connector.libs.scala.Extensions._
import almero.connector.source.{PropertyValues, SourceField, SourceItemName}

import scala.annotation.tailrec
import scala.collection.immutable.ListMap
import scala.collection.mutable
import scala.jdk.CollectionConverters._
import scala.util.Try

/**
  * A [[SchemaExtractor]] for XML files
  *
  * @param config configuration of the schema extractor
  * @param fsClient filesystem client used to access the data
  */
final class XmlSchemaExtractor(config: XmlSchemaExtractorConfig, fsClient: FileSystemClient) extends SchemaExtractor {
  /**
   * Built once per extractor; if creating or configuring the factory fails, every getSchema call
   * returns that same Failure through the for-comprehension.
   */
  private val xmlInputFactory: Try[XMLInputFactory] = Try {
    val factory = XMLInputFactory.newInstance()
    // Disable DTDs and external entities to prevent XXE attacks
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, java.lang.Boolean.FALSE)
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, java.lang.Boolean.FALSE)
    factory
  }

  /**
    * Get the schema of the [[almero.connector.filesystem.FileSystemFile]] using a stax parser
    */
  override def getSchema(fsItem: FileSystemItem): Try[Option[Seq[SourceField]]] =
    onNotEmptyFile(fsItem)(
      fsFile =>
        for {
          xif <- xmlInputFactory
          inputStream <- fsClient.inputStream(fsFile)
          stream <- CompressionUtils.decompressStream(inputStream)
          reader <- Try(new XmlEventRewindingReader(xif.createXMLEventReader(stream))).onFailureClose(stream)
          root <- stream.use(_ => reader.use { _ =>
            // Skips the prolog (declaration, comments, whitespace) up to the first StartElement
            // and pushes it back so extractElement can consume it. A file with no start element
            // gives None here, so the result is Some of an empty vector.
            moveToNextEvent(reader, _.isStartElement) map { event =>
              reader.rewind(event)
              extractElement(reader)
            }
          }).flatten
        } yield Some(root.map(f => sourceField(f, None)).getOrElse(Vector.empty))
    )

  private def sourceField(
      xmlField: XmlField,
      parent: Option[XmlItemPath]
  ): Seq[SourceField] = {
    // The key uses prefixedName while the display name uses local parts only. Under Legacy mode,
    // <ns:item> inside <ns:order> gets key "ns:order/ns:item" and name "order/item".
    val elementPath = parent.map(_.child(xmlField)).getOrElse(XmlItemPath(xmlField))
    val root = SourceField(
      SourceItemName(elementPath.name),
      xmlField.valueType.toDataType,
      xmlField.valueType.toNativeType,
      0,
      SourceField.Key.of(elementPath.qName),
      xmlField.nullable,
      xmlField.multi,
      properties = PropertyValues.empty
    )

    val attributes = xmlField.attributes.values.map { a =>
      val attributePath = elementPath.child(a)
      SourceField(
        SourceItemName(attributePath.name),
        a.valueType.toDataType,
        a.valueType.toNativeType,
        0,
        SourceField.Key.of(attributePath.qName),
        a.nullable,
        multi = false,
        properties = PropertyValues.empty
      )
    }.toVector

    // Children are keyed by prefixedName in extractElement, so repeated siblings arrive here as
    // one already merged field.
    val children = xmlField.fields.values.flatMap(sourceField(_, Some(elementPath)))

    val allFields = (root +: attributes) ++ children

    config.fieldsOrdering match {
      case Some(ordering) => allFields.sorted(ordering).zipWithIndex.map { case (f, i) => f.copy(position = i) }
      case None           => allFields.zipWithIndex.map { case (f, i) => f.copy(position = i) }
    }
  }
  /**
   * A namespace URI that is null or empty both become None.
   */
  private def namespace(qName: QName): Option[String] =
    Option(qName.getNamespaceURI).filter(_.nonEmpty)

  private def extractAttribute(attribute: Attribute): XmlAttribute = {
    val qName = attribute.getName
    val content = Option(attribute.getValue)
    // A missing attribute value falls back to EmptyXmlValueType, and nullability is whatever the
    // inferred type reports.
    val contentType = content.map(XmlValueType.from).getOrElse(EmptyXmlValueType)
    XmlAttribute(qName = qName, namespace = namespace(qName), nullable = contentType.isNullable, valueType = contentType)
  }

  /**
   * Called right after a StartElement has been consumed. It returns text only when nothing but
   * character events precede the element's end.
   */
  private def extractContent(reader: XmlEventRewindingReader): Option[String] = {
    // Collects the character events up to the end of the element; when another event comes first,
    // the consumed events are pushed back and no content is returned.
    def loop(
        reader: XmlEventRewindingReader,
        buffer: Seq[XMLEvent]
    ): Seq[XMLEvent] =
      if (reader.hasNext) {
        val event = reader.next()
        event match {
          case _ if event.isCharacters =>
            loop(reader, buffer :+ event)
          case _ if event.isEndElement =>
            // The EndElement is pushed back so the caller's children loop sees it and stops there.
            reader.rewind(event)
            buffer
          case _ =>
            // Any other event, such as a child element or a comment, cancels the content. The
            // event and the buffered characters are pushed back, the last one first, so they are
            // read again in their original order.
            reader.rewind(event)
            reader.rewind(buffer.view.reverse)
            Vector.empty
        }
      } else {
        reader.rewind(buffer.view.reverse)
        Vector.empty
      }

    // Whitespace-only segments are dropped and the rest are concatenated. Input "  " or
    // <a>1<!--c-->2</a> gives None, so the element is typed as EmptyXmlValueType.
    Option(
      loop(reader, Vector.empty)
        .filter(_.isCharacters)
        .map(_.asCharacters())
        .filter(!_.isWhiteSpace)
        .map(_.getData)
        .mkString
    ).filter(_.nonEmpty)
  }

  private def extractElement(reader: XmlEventRewindingReader): XmlField =
    if (reader.hasNext) {
      val event = reader.next()
      if (event.isStartElement) {
        val element: StartElement = event.asStartElement
        val qName = element.getName
        val content = extractContent(reader)
        val contentType: XmlValueType = content.map(XmlValueType.from).getOrElse(EmptyXmlValueType)
        // Attributes are keyed by prefixedName. Under Ignore mode, two attributes sharing a local
        // name in different namespaces collapse to one entry.
        val attributes = element.getAttributes.asScala
          .map(extractAttribute)
          .map(a => prefixedName(a.qName) -> a)
          .to(ListMap)

        val fields = new mutable.LinkedHashMap[String, XmlField]()

        // Reads the child elements until the end of the current element, merging the ones with the same name
        @tailrec
        def childrenLoop(reader: XmlEventRewindingReader, fields: mutable.LinkedHashMap[String, XmlField]): Unit =
          // The loop ends on the current element's EndElement, which is consumed, or at end of
          // input. Each nested extractElement consumes its own end, so the parent resumes after
          // it.
          moveToNextEvent(reader, e => e.isStartElement || e.isEndElement) match {
            case Some(nextEvent) if nextEvent.isStartElement =>
              reader.rewind(nextEvent)
              val field = extractElement(reader)
              val fieldName = prefixedName(field.qName)
              // For example, <list><i>1</i><i>2</i></list> yields a single field "i" built by
              // merging both occurrences.
              if (fields.contains(fieldName)) {
                fields.put(fieldName, fields(fieldName).merge(field))
              } else {
                fields.put(fieldName, field)
              }
              childrenLoop(reader, fields)
            case _ =>
          }

        // If the element has no sub-element, we use the type of the text value.
        // If the element has sub-elements, we ignore the text value and use an object value type.

        childrenLoop(reader, fields)

        // An element with any child is a non-nullable object, and its text is ignored.
        val nullable = if (fields.nonEmpty) false else contentType.isNullable
        val valueType = if (fields.nonEmpty) ObjectXmlValueType else contentType

        XmlField(
          qName = qName,
          namespace = namespace(qName),
          nullable = nullable,
          multi = false,
          valueType = valueType,
          attributes = attributes,
          fields = fields.to(ListMap)
        )
      } else {
        // Reached when a caller did not push a StartElement back before calling.
        throw new IllegalStateException("Expected a StartElement XML event")
      }
    } else {
      throw new IllegalStateException("Expected a StartElement XML event")
    }

  /** consume events from the reader until one satisfies the given condition */
  @tailrec
  private def moveToNextEvent(
      reader: XmlEventRewindingReader,
      condition: XMLEvent => Boolean
  ): Option[XMLEvent] = {
    // The matching event is consumed too, so callers must rewind it if they need to read it again.
    if (reader.hasNext) {
      val event = reader.next()
      if (condition(event)) {
        Some(event)
      } else {
        moveToNextEvent(reader, condition)
      }
    } else {
      None
    }
  }

  /**
   * Example for the element prefix p with URI u and local part x: Legacy gives "p:x", Ignore gives
   * "x", and Uri gives "{u}x". When the URI is empty, Uri mode gives just "x".
   */
  private def prefixedName(qName: QName): String =
    config.xmlNamespaceIdentification match {
      case XmlNamespaceIdentification.Legacy =>
        Option(qName.getPrefix)
          .filter(_.nonEmpty)
          .map(p => s"$p:${qName.getLocalPart}")
          .getOrElse(qName.getLocalPart)
      case XmlNamespaceIdentification.Ignore => qName.getLocalPart
      case XmlNamespaceIdentification.Uri =>
        qName.toString
    }

  /**
   * Here qName is the slash-separated key path string, not a javax QName.
   */
  final private case class XmlItemPath(qName: String, name: String) {
    def child(field: XmlField): XmlItemPath =
      new XmlItemPath(s"$qName/${prefixedName(field.qName)}", s"$name/${field.qName.getLocalPart}")

    def child(attribute: XmlAttribute): XmlItemPath =
      new XmlItemPath(s"$qName/@${prefixedName(attribute.qName)}", s"$name/@${attribute.qName.getLocalPart}")
  }

  private object XmlItemPath {
    def apply(xmlField: XmlField): XmlItemPath =
      new XmlItemPath(prefixedName(xmlField.qName), xmlField.qName.getLocalPart)
  }
}

object XmlSchemaExtractor {

  def apply(config: XmlSchemaExtractorConfig, fsClient: FileSystemClient) =
    new XmlSchemaExtractor(config = config, fsClient = fsClient)

  /**
   * Builds the config from the namespace mode and the optional ordering.
   */
  def apply(
      xmlNamespaceIdentification: XmlNamespaceIdentification,
      fieldsOrdering: Option[Ordering[SourceField]],
      fsClient: FileSystemClient
  ): XmlSchemaExtractor =
    new XmlSchemaExtractor(
      config = XmlSchemaExtractorConfig(xmlNamespaceIdentification, fieldsOrdering),
      fsClient = fsClient
    )
}
