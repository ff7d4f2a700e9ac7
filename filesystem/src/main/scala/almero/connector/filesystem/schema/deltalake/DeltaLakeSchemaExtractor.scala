/*
 * Finds a Delta Lake table's schema by reading its `_delta_log` commit files from the newest back,
 * stopping at the first commit that carries a metaData schemaString or fails to read. The
 * schemaString's fields are extracted as SchemaField values, turned into FieldNode trees and
 * flattened into SourceFields. deltaType builds native type names by recursing through structs,
 * arrays and maps, and dataType picks the connector type; an array takes its element's type.
 */
package almero.connector.filesystem.schema.deltalake

import almero.connector.filesystem.*
import almero.connector.filesystem.schema.{FieldNode, SchemaExtractor}
import almero.connector.libs.scala.functions.TryOfResourceUser
import almero.connector.source.SourceField
import almero.connector.source.datatype
import org.json4s.*
import org.json4s.native.JsonMethods

import java.nio.charset.StandardCharsets
import scala.util.{Success, Try}

/**
 * A [[SchemaExtractor]] for Delta Lake tables: the schema of the newest commit of `_delta_log`
 * that holds a `metaData` action.
 */
class DeltaLakeSchemaExtractor(hierarchy: FileSystemHierarchy, fsClient: FileSystemClient) extends SchemaExtractor {
  /**
   * The two custom deserializers let extract build SchemaField and FieldType values from a
   * schemaString.
   */
  private implicit val formats: Formats = DefaultFormats + SchemaFieldDeserializer + TypeTraitDeserializer
  private val commitName = "[0-9]{20}\\.json".r

  override def getSchema(fsItem: FileSystemItem): Try[Option[Seq[SourceField]]] = {
    // Commit names are zero-padded to 20 digits, so sorting the names in reverse string order puts
    // the newest commit first.
    val commits = hierarchy.listChildren(fsItem)
      .filter(_.path.name == "_delta_log")
      .flatMap(hierarchy.listChildren)
      .flatMap(_.asFile.toOption)
      .filter(f => commitName.matches(f.path.name))
      .sortBy(_.path.name)(Ordering[String].reverse)
    // The iterator reads commits lazily, so older commits are not opened once a schema is found. A
    // failed read also stops the search and becomes the result, and a log with no schema gives
    // Success(None).
    commits.iterator
      .map(schemaString)
      .find(s => s.isFailure || s.get.isDefined)
      .getOrElse(Success(None))
      .flatMap(_.map(s => Try(Some(fields(s)))).getOrElse(Success(None)))
  }

  /** The schemaString of the commit's metaData action, if it has one. */
  private def schemaString(commit: FileSystemFile): Try[Option[String]] =
    fsClient.inputStream(commit).use { in =>
      Try {
        // Each non-empty line is one JSON action. A line that does not parse throws, and the Try
        // turns that into a Failure.
        new String(in.readAllBytes(), StandardCharsets.UTF_8).linesIterator.filter(_.trim.nonEmpty)
          .map(line => JsonMethods.parse(line) \ "metaData" \ "schemaString")
          .collectFirst { case JString(s) => s }
      }
    }

  private def fields(schemaString: String): Seq[SourceField] =
    FieldNode.flatten((JsonMethods.parse(schemaString) \ "fields").extract[List[SchemaField]].map(node))

  private def node(field: SchemaField): FieldNode = {
    val multi = field.`type`.isInstanceOf[ArrayFieldType]
    val nativeType = deltaType(field.`type`).nativeType
    FieldNode(field.name, dataType(field.`type`), nativeType, field.nullable, multi, field.metadata.comment, childrenOf(field.`type`))
  }

  /** A struct's fields, a map's key and value, or what an array's element holds. */
  private def childrenOf(fieldType: FieldType): Seq[FieldNode] = fieldType match {
    case StructFieldType(fields) => fields.map(node)
    // A map's key is never nullable, and its value is nullable as valueContainsNull says.
    case MapFieldType(key, valueContainsNull, value) =>
      Seq(
        node(SchemaField("[key]", SchemaMetadata(None), nullable = false, key)),
        node(SchemaField("[value]", SchemaMetadata(None), valueContainsNull, value))
      )
    // An array lists what its element holds, so an array of structs carries the struct's fields.
    case ArrayFieldType(_, element) => childrenOf(element)
    case _                          => Nil
  }

  private def deltaType(fieldType: FieldType): DeltaType = fieldType match {
    // Parameters are cut off before the lookup, so `decimal(10,2)` is looked up as `decimal`.
    case SimpleFieldType(name) => PrimitiveType.nameToType(name.takeWhile(_ != '('))
    case StructFieldType(fields) =>
      StructType(fields.map(f => DeltaField(f.name, deltaType(f.`type`), f.nullable, f.metadata.comment.getOrElse(""))))
    // Containers get a composed native name, for example `array[long]` or `map[string,integer]`.
    case ArrayFieldType(_, element) => container(s"array[${deltaType(element).nativeType}]")
    case MapFieldType(key, _, value) => container(s"map[${deltaType(key).nativeType},${deltaType(value).nativeType}]")
  }

  private def container(name: String): DeltaType = new DeltaType { nativeType = name }

  private def dataType(fieldType: FieldType): datatype.DataType = fieldType match {
    case SimpleFieldType(name)      => PrimitiveType.nameToType(name.takeWhile(_ != '(')).dataType
    case StructFieldType(_)         => datatype.StructType
    case ArrayFieldType(_, element) => dataType(element)
    case _                          => datatype.MapType
  }
}

object DeltaLakeSchemaExtractor {
  def apply(hierarchy: FileSystemHierarchy, fsClient: FileSystemClient): DeltaLakeSchemaExtractor =
    new DeltaLakeSchemaExtractor(hierarchy, fsClient)
}
