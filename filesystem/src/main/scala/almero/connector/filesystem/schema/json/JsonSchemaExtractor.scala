package almero.connector.filesystem.schema.json

import almero.connector.filesystem.io.CompressionUtils
import almero.connector.filesystem.schema.{FieldNode, SchemaExtractor}
import almero.connector.filesystem.{FileSystemClient, FileSystemItem}
import almero.connector.libs.scala.functions.TryOfResourceUser
import almero.connector.source.SourceField
import almero.connector.source.datatype.*
import org.json4s.*
import org.json4s.native.{JsonMethods, JsonParser}

import java.nio.charset.StandardCharsets
import java.util.Locale
import scala.collection.mutable
import scala.util.Try

/**
 * A [[SchemaExtractor]] for JSON files: one document, an array of objects, or one object a line.
 * Each field is typed by the values seen; a key missing from some records is nullable.
 */
class JsonSchemaExtractor(fsClient: FileSystemClient) extends SchemaExtractor {

  override def getSchema(fsItem: FileSystemItem): Try[Option[Seq[SourceField]]] =
    onNotEmptyFile(fsItem) { fsFile =>
      fsClient.inputStream(fsFile).use { input =>
        CompressionUtils.decompressStream(input).use { in =>
          Try {
            val root = new JsonSchemaExtractor.Node
            records(new String(in.readAllBytes(), StandardCharsets.UTF_8)).foreach(root.add)
            Some(FieldNode.flatten(root.fields)).filter(_.nonEmpty)
          }
        }
      }
    }

  /** The lines' objects when every line is one, else the document's records. */
  private def records(text: String): Seq[JValue] = {
    val lines = text.linesIterator.map(_.trim).filter(_.nonEmpty).toVector
    Try(lines.map(parseOne).collect { case o: JObject => o }).toOption.filter(_.size == lines.size).getOrElse {
      parseOne(text) match {
        case JArray(items) => items
        case other         => Vector(other)
      }
    }
  }

  /**
   * The one value of text. json4s-native's parse gives JNothing for a truncated text and the last of
   * comma-joined values, so its tokens are checked first: every block closed, and one value in all.
   */
  private def parseOne(text: String): JValue = {
    import JsonParser.*
    val (depth, values) = JsonParser.parse(text, (p: Parser) =>
      Iterator.continually(p.nextToken).takeWhile(_ != End).foldLeft((0, 0)) {
        case ((depth, n), OpenObj | OpenArr)   => (depth + 1, n)
        case ((depth, n), CloseObj | CloseArr) => (depth - 1, if (depth == 1) n + 1 else n)
        case ((depth, n), _: FieldStart)       => (depth, n)
        case ((depth, n), _)                   => (depth, if (depth == 0) n + 1 else n)
      }
    )
    if (depth != 0 || values != 1) throw new ParserUtil.ParseException(s"json_not_one_value depth='$depth' values='$values'", null)
    JsonMethods.parse(text)
  }
}

object JsonSchemaExtractor {
  def apply(fsClient: FileSystemClient): JsonSchemaExtractor = new JsonSchemaExtractor(fsClient)

  /** What the values of one key have shown so far. */
  private final class Node {
    private val types = mutable.LinkedHashSet.empty[DataType]
    private val children = mutable.LinkedHashMap.empty[String, Node]
    private var objects = 0
    private var nullable = false
    private var multi = false

    def add(value: JValue): Unit = value match {
      case JArray(items) => multi = true; items.foreach(add)
      case JObject(entries) =>
        types += StructType
        val keys = entries.map(_._1).toSet
        children.foreach { case (k, child) => if (!keys(k)) child.nullable = true }
        entries.foreach { case (k, v) =>
          children.getOrElseUpdate(k, { val child = new Node; child.nullable = objects > 0; child }).add(v)
        }
        objects += 1
      case JNull | JNothing => nullable = true
      case JBool(_)         => types += BooleanType
      case JInt(i)          => types += (if (i.isValidInt) IntegerType else LongType)
      case JLong(_)         => types += LongType
      case JDouble(_) | JDecimal(_) => types += DoubleType
      case _                => types += StringType
    }

    def fields: Seq[FieldNode] = children.toVector.map { case (name, child) => child.node(name) }

    private def node(name: String): FieldNode = {
      val dataType = DataType.moreGenericType(types.toVector)
      val nativeType = dataType match {
        case StructType => "object"
        case DoubleType => "decimal"
        case t          => t.toString.stripSuffix("Type").toLowerCase(Locale.ROOT)
      }
      FieldNode(name, dataType, if (multi) s"array[$nativeType]" else nativeType, nullable, multi, children = fields)
    }
  }
}
