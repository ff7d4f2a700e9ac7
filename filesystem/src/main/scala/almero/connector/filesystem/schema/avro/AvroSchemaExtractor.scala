/*
 * Reads the writer schema stored in an Avro data file through the filesystem client and flattens
 * it into an ordered list of source fields. getSchema opens the file through a seekable adapter
 * and passes the schema to extractRootSchema, which dispatches on the root type. From there,
 * extractField emits one field per schema node and childrenFields recurses into records, maps,
 * arrays and unions. One AtomicInteger shared across the whole recursion numbers fields in
 * emission order. A set of record full names on the current path stops self-referencing records
 * from recursing forever.
 */
package almero.connector.filesystem.schema.avro

import org.apache.avro.Schema.Type
import org.apache.avro.file.DataFileReader
import org.apache.avro.generic.{GenericDatumReader, GenericRecord}
import org.apache.avro.{Schema, SchemaBuilder}
import almero.connector.filesystem.schema.SchemaExtractor
import almero.connector.filesystem.{FileSystemClient, FileSystemItem}
import almero.connector.libs.scala.Extensions.{AutoCloseableExtension, TraversableOnceTryExtension}
import almero.connector.libs.scala.functions.TryOfResourceUser
import almero.connector.source.datatype._
import almero.connector.source.{SourceDescription, SourceField, SourceItemName}

import java.util.concurrent.atomic.AtomicInteger
import scala.jdk.CollectionConverters.ListHasAsScala
import scala.util.{Success, Try}

class AvroSchemaExtractor(fsClient: FileSystemClient) extends SchemaExtractor {

  private val stringSchema = SchemaBuilder.builder.stringType()

  override def getSchema(fsItem: FileSystemItem): Try[Option[Seq[SourceField]]] =
    onNotEmptyFile(fsItem) { fsFile =>
      for {
        // Only the schema from the container header is taken; no records are read.
        schema <- fsClient.reader(fsFile).use { reader =>
          val seekableInput = new FileSystemSeekableInput(fsFile.size, reader)
          val datumReader = new GenericDatumReader[GenericRecord]
          val dataFileReader = DataFileReader.openReader(seekableInput, datumReader)
          dataFileReader.use(_.getSchema)
        }
        // A failure opening the file or walking the schema short-circuits the for-comprehension
        // into a Failure.
        rootFields <- extractRootSchema(schema)
      } yield Some(rootFields)
    }

  private def extractRootSchema(schema: Schema): Try[Seq[SourceField]] = {
    // Every recursive call draws from this counter, so indexes follow depth-first order: record
    // {a: record{b}, c} gives a=0, a_b=1, c=2.
    val nextIndex = new AtomicInteger()
    schema.getType match {
      case Type.RECORD =>
        schema.getFields
          .asScala
          .toVector
          .map(f => extractField(f.name, f.schema, Option(f.doc), nextIndex, Set(schema.getFullName)))
          .sequence
          .map(_.flatten)
      case Type.MAP =>
        // A root map yields "[key]" at index 0, then "[value]" and any children of the value type.
        val key = SourceField.useNameAsKey(
          SourceItemName("[key]"),
          dataType(stringSchema),
          nativeType(stringSchema),
          nextIndex.getAndIncrement()
        ) // Key of map is always a String in Avro
        extractField("[value]", schema.getValueType, None, nextIndex, Set.empty).map(key +: _)
      // Any other root type becomes a single "[content]" field followed by its children.
      case _ => extractField("[content]", schema, None, nextIndex, Set.empty)
    }
  }

  private def extractField(
                            name: String,
                            schema: Schema,
                            doc: Option[String],
                            nextIndex: AtomicInteger,
                            recordsInPath: Set[String]
                          ): Try[Seq[SourceField]] = {

    // The index is taken before recursing, so a parent always gets a lower index than its
    // children.
    val recordField = createSourceField(name, schema, nextIndex.getAndIncrement(), doc)
    childrenFields(name, schema, nextIndex, recordsInPath).map(recordField +: _)
  }

  private def childrenFields(
                              name: String,
                              schema: Schema,
                              nextIndex: AtomicInteger,
                              recordsInPath: Set[String]
                            ): Try[Seq[SourceField]] =
    schema.getType match {
      // A record already on the path falls through to the empty default. For Node {value, next:
      // [null, Node]}, "next" is emitted but gets no children.
      case Type.RECORD if !recordsInPath.contains(schema.getFullName) =>
        schema
          .getFields
          .asScala
          .toVector
          .map { field =>
            // Child names join parent and child with an underscore, e.g. address_city.
            extractField(s"${name}_${field.name}", field.schema(), Option(field.doc()), nextIndex, recordsInPath + schema.getFullName)
          }
          .sequence
          .map(_.flatten)

      case Type.MAP =>
        val key = SourceField.useNameAsKey(
          SourceItemName(s"$name[key]"),
          dataType(stringSchema),
          nativeType(stringSchema),
          nextIndex.getAndIncrement()
        ) // Key of map is always a String in Avro
        extractField(s"${name}[value]", schema.getValueType, None, nextIndex, recordsInPath).map(key +: _)

      case Type.ARRAY =>
        // Arrays add no level of their own: the element's children hang directly under the array's
        // name, and the array field is marked multivalued instead.
        childrenFields(name, schema.getElementType, nextIndex, recordsInPath)

      case Type.UNION =>
        // Null branches are dropped, so [null, X] is walked as X itself. Several non-null branches
        // each become a field named name_branchName, e.g. v_string and v_long.
        schema.getTypes.asScala.toVector.filter(_.getType != Type.NULL) match {
          case Seq() => Success(Vector.empty)
          case Seq(single) => childrenFields(name, single, nextIndex, recordsInPath)
          case other => other
            .map(s => extractField(s"${name}_${s.getName}", s, Option(s.getDoc), nextIndex, recordsInPath))
            .sequence
            .map(_.flatten)
        }
      case _ =>
        Success(Vector.empty)
    }

  private def createSourceField(name: String, schema: Schema, index: Int, doc: Option[String]): SourceField =
    SourceField.useNameAsKey(
      name = SourceItemName(name),
      dataType = dataType(schema),
      nativeType = nativeType(schema),
      fieldIndex = index,
      nullable = isNullable(schema),
      multivalued = isMultivalued(schema),
      description = SourceDescription.from(doc.orElse(Option(schema.getDoc)))
    )

  private def isNullable(schema: Schema): Boolean =
    schema.getType == Type.UNION && schema.getTypes.asScala.exists(_.getType == Type.NULL)

  private def isMultivalued(schema: Schema): Boolean =
    // A union counts only when its sole non-null branch is an array, as in [null, array].
    schema.getType == Type.ARRAY ||
      schema.getType == Type.UNION && schema.getTypes.asScala.filter(_.getType != Type.NULL).map(_.getType).toSeq == Seq(Type.ARRAY)

  private def nativeType(schema: Schema): String =
    schema.getType match {
      // Named types include their name, e.g. "record Address". An int array gives "array[int]",
      // and unions join their non-null branches with "|".
      case Type.RECORD | Type.ENUM | Type.FIXED => s"${schema.getType.getName} ${schema.getName}"
      case Type.ARRAY => s"${Type.ARRAY.getName}[${nativeType(schema.getElementType)}]"
      case Type.MAP => s"${Type.MAP.getName}[${Type.STRING.getName},${nativeType(schema.getValueType)}]"
      case Type.UNION =>
        schema.getTypes.asScala.filter(_.getType != Type.NULL).map(nativeType).mkString("|")
      case t => t.getName
    }

  private def dataType(schema: Schema): DataType =
    schema.getType match {
      case Type.BOOLEAN => BooleanType
      case Type.BYTES => BinaryType
      case Type.DOUBLE => DoubleType
      case Type.FLOAT => FloatType
      case Type.INT => IntegerType
      case Type.LONG => LongType
      case Type.STRING => StringType
      case Type.RECORD => StructType
      case Type.ENUM => StringType // Enum symbols are strings
      // An array reports its element's type; multiplicity is carried by the multivalued flag.
      case Type.ARRAY => dataType(schema.getElementType)
      case Type.MAP => MapType // Key of map is always a String in Avro
      case Type.FIXED => StringType // Fixed values are reported as strings
      // All branches, null included, are passed to DataType.moreGenericType.
      case Type.UNION => DataType.moreGenericType {
        schema.getTypes.asScala.toVector.map(dataType)
      }
      case Type.NULL => NullType
    }
}

object AvroSchemaExtractor {
  def apply(fsClient: FileSystemClient): AvroSchemaExtractor = new AvroSchemaExtractor(fsClient)
}
