/*
 * Reads an ORC file's footer through a FileSystemClient reader wrapped as an ORC data source,
 * which is closed after use. The root column's nested columns become FieldNode trees, which are
 * flattened into SourceFields. node recurses: a list takes its element's type and children, a map
 * gets `[key]` and `[value]` children, and any other kind keeps its nested columns. Every field is
 * nullable except a map key.
 */
package almero.connector.filesystem.schema.orc

import almero.connector.filesystem.schema.{FieldNode, SchemaExtractor}
import almero.connector.filesystem.{FileSystemClient, FileSystemItem}
import almero.connector.libs.scala.functions.TryOfResourceUser
import almero.connector.source.SourceField
import almero.connector.source.datatype.*
import io.trino.orc.metadata.OrcType.OrcTypeKind
import io.trino.orc.{OrcColumn, OrcReader, OrcReaderOptions}

import java.util.Locale
import scala.jdk.CollectionConverters.*
import scala.jdk.OptionConverters.*
import scala.util.Try

/** A [[SchemaExtractor]] for ORC files: the columns of the file's footer, nullable as ORC types carry no not-null. */
class OrcSchemaExtractor(fsClient: FileSystemClient) extends SchemaExtractor {

  override def getSchema(fsItem: FileSystemItem): Try[Option[Seq[SourceField]]] =
    onNotEmptyFile(fsItem) { fsFile =>
      fsClient.reader(fsFile).map(new NativeObjectOrcDataSource(_, fsFile, new OrcReaderOptions())).use { source =>
        Try {
          // An empty Optional from createOrcReader becomes None here rather than a failure.
          OrcReader.createOrcReader(source, new OrcReaderOptions()).toScala
            .map(orc => FieldNode.flatten(orc.getRootColumn.getNestedColumns.asScala.toVector.map(node(_))))
        }
      }
    }

  private def node(column: OrcColumn, name: Option[String] = None): FieldNode = {
    val nested = column.getNestedColumns.asScala.toVector
    column.getColumnType match {
      case OrcTypeKind.LIST =>
        // The element is the list's only nested column. The list takes the element's data type and
        // children, and its native name wraps the element's, such as `array[string]`.
        val element = node(nested.head)
        FieldNode(name.getOrElse(column.getColumnName), element.dataType, s"array[${element.nativeType}]", nullable = true, multi = true, children = element.children)
      case OrcTypeKind.MAP =>
        // Nested column 0 is the key and column 1 the value; the key is set to not nullable.
        val (key, value) = (node(nested(0), Some("[key]")).copy(nullable = false), node(nested(1), Some("[value]")))
        FieldNode(name.getOrElse(column.getColumnName), MapType, s"map[${key.nativeType},${value.nativeType}]", nullable = true, children = Vector(key, value))
      case kind =>
        // The native name is the ORC kind in lower case, such as `long` or `int`.
        FieldNode(name.getOrElse(column.getColumnName), dataType(kind), kind.name.toLowerCase(Locale.ROOT), nullable = true, children = nested.map(node(_)))
    }
  }

  private def dataType(kind: OrcTypeKind): DataType = kind match {
    case OrcTypeKind.BOOLEAN                                      => BooleanType
    case OrcTypeKind.BYTE | OrcTypeKind.SHORT | OrcTypeKind.INT   => IntegerType
    case OrcTypeKind.LONG                                         => LongType
    case OrcTypeKind.FLOAT                                        => FloatType
    case OrcTypeKind.DOUBLE                                       => DoubleType
    case OrcTypeKind.DECIMAL                                      => DecimalType
    case OrcTypeKind.BINARY                                       => BinaryType
    case OrcTypeKind.DATE                                         => DateType
    case OrcTypeKind.TIMESTAMP | OrcTypeKind.TIMESTAMP_INSTANT    => TimestampType
    case OrcTypeKind.STRUCT                                       => StructType
    // Kinds not listed above, such as strings, chars and unions, are typed as strings.
    case _                                                        => StringType
  }
}

object OrcSchemaExtractor {
  def apply(fsClient: FileSystemClient): OrcSchemaExtractor = new OrcSchemaExtractor(fsClient)
}
