/*
 * Reads a Parquet file's footer through a FileSystemClient reader wrapped as a Parquet data
 * source, which is closed after use. Each top-level schema field becomes a FieldNode tree, and the
 * trees are flattened into SourceFields. node recurses through groups: listElement resolves a LIST
 * group to its element, a MAP group gets `[key]` and `[value]` children, and any other group is a
 * struct. OPTIONAL repetition makes a field nullable and REPEATED makes it multivalued.
 */
package almero.connector.filesystem.schema.parquet

import almero.connector.filesystem.schema.{FieldNode, SchemaExtractor}
import almero.connector.filesystem.{FileSystemClient, FileSystemItem}
import almero.connector.libs.scala.functions.TryOfResourceUser
import almero.connector.source.SourceField
import almero.connector.source.datatype.*
import io.trino.parquet.reader.MetadataReader
import org.apache.parquet.schema.LogicalTypeAnnotation.*
import org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName
import org.apache.parquet.schema.Type.Repetition
import org.apache.parquet.schema.{GroupType, LogicalTypeAnnotation, Type}

import java.util.{Locale, Optional}
import scala.jdk.CollectionConverters.*
import scala.util.Try

/** A [[SchemaExtractor]] for Parquet files: the schema of the file's footer. */
class ParquetSchemaExtractor(fsClient: FileSystemClient) extends SchemaExtractor {

  override def getSchema(fsItem: FileSystemItem): Try[Option[Seq[SourceField]]] =
    onNotEmptyFile(fsItem) { fsFile =>
      fsClient.reader(fsFile).map(new NativeObjectParquetDataSource(_, fsFile)).use { source =>
        Try {
          // A footer that cannot be read throws inside the Try, so the failure reaches the caller.
          val schema = MetadataReader.readFooter(source, Optional.empty()).getFileMetaData.getSchema
          Some(FieldNode.flatten(schema.getFields.asScala.toVector.map(node(_))))
        }
      }
    }

  private def node(field: Type, name: Option[String] = None): FieldNode = {
    val fieldName = name.getOrElse(field.getName)
    val nullable = field.getRepetition == Repetition.OPTIONAL
    val repeated = field.getRepetition == Repetition.REPEATED
    if (field.isPrimitive) {
      val primitive = field.asPrimitiveType
      // The native name is the logical annotation's text when there is one, else the physical
      // type, in lower case, so an unannotated INT64 reads `int64`.
      val nativeType = Option(field.getLogicalTypeAnnotation).map(_.toString)
        .getOrElse(primitive.getPrimitiveTypeName.name).toLowerCase(Locale.ROOT)
      FieldNode(fieldName, dataType(primitive.getPrimitiveTypeName, field.getLogicalTypeAnnotation), nativeType, nullable, repeated)
    } else {
      val group = field.asGroupType
      field.getLogicalTypeAnnotation match {
        case _: ListLogicalTypeAnnotation =>
          // The list field keeps its own nullability but takes its element's data type and
          // children.
          val element = node(listElement(group))
          FieldNode(fieldName, element.dataType, s"array[${element.nativeType}]", nullable, multi = true, children = element.children)
        case _: MapLogicalTypeAnnotation | _: MapKeyValueTypeAnnotation =>
          // A map group holds one repeated group whose first field is the key and whose second
          // field is the value.
          val keyValue = group.getType(0).asGroupType
          val (key, value) = (node(keyValue.getType(0), Some("[key]")), node(keyValue.getType(1), Some("[value]")))
          FieldNode(fieldName, MapType, s"map[${key.nativeType},${value.nativeType}]", nullable, children = Vector(key, value))
        case _ =>
          FieldNode(fieldName, StructType, "struct", nullable, repeated, children = group.getFields.asScala.toVector.map(node(_)))
      }
    }
  }

  /** The element of a LIST group: the repeated field, or the one field inside its repeated group. */
  private def listElement(list: GroupType): Type = {
    val repeated = list.getType(0)
    // A repeated group with a single field wraps the element, unless the group is named `array` or
    // `<list>_tuple`; in those cases, and for a repeated primitive, the repeated field is the
    // element itself.
    if (!repeated.isPrimitive && repeated.asGroupType.getFieldCount == 1 && repeated.getName != "array" && repeated.getName != s"${list.getName}_tuple")
      repeated.asGroupType.getType(0)
    else repeated
  }

  private def dataType(primitive: PrimitiveTypeName, logical: LogicalTypeAnnotation): DataType = (primitive, logical) match {
    // Annotations are matched before physical types, so a decimal stored as INT32 or INT64 is
    // typed decimal, and a date on INT32 is typed date.
    case (_, _: DecimalLogicalTypeAnnotation)                                  => DecimalType
    case (_, _: DateLogicalTypeAnnotation)                                     => DateType
    case (_, _: TimestampLogicalTypeAnnotation) | (PrimitiveTypeName.INT96, _) => TimestampType
    case (PrimitiveTypeName.BOOLEAN, _)                                        => BooleanType
    case (PrimitiveTypeName.INT32, _)                                          => IntegerType
    case (PrimitiveTypeName.INT64, _)                                          => LongType
    case (PrimitiveTypeName.FLOAT, _)                                          => FloatType
    case (PrimitiveTypeName.DOUBLE, _)                                         => DoubleType
    case (_, _: StringLogicalTypeAnnotation | _: EnumLogicalTypeAnnotation | _: JsonLogicalTypeAnnotation) => StringType
    // Binary and fixed-length values with none of the annotations above stay binary.
    case _                                                                     => BinaryType
  }
}

object ParquetSchemaExtractor {
  def apply(fsClient: FileSystemClient): ParquetSchemaExtractor = new ParquetSchemaExtractor(fsClient)
}
