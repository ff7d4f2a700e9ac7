package almero.connector.filesystem.schema

import almero.connector.source.datatype.DataType
import almero.connector.source.{SourceDescription, SourceField, SourceItemName}

/** A field and the fields nested in it, as a schema extractor reads them. */
final case class FieldNode(
    name: String,
    dataType: DataType,
    nativeType: String,
    nullable: Boolean = false,
    multi: Boolean = false,
    description: Option[String] = None,
    children: Seq[FieldNode] = Nil
)

object FieldNode {
  /**
   * The fields flattened the way AvroSchemaExtractor names and numbers them: depth first,
   * `parent_child`, and `parent[key]` / `parent[value]` for a map's parts.
   */
  def flatten(roots: Seq[FieldNode]): Vector[SourceField] = {
    val fields = Vector.newBuilder[SourceField]
    var index = 0
    def loop(node: FieldNode, parent: Option[String]): Unit = {
      val name = parent.fold(node.name)(p => if (node.name.startsWith("[")) s"$p${node.name}" else s"${p}_${node.name}")
      fields += SourceField.useNameAsKey(
        SourceItemName(name), node.dataType, node.nativeType, index, node.nullable, node.multi, SourceDescription.from(node.description)
      )
      index += 1
      node.children.foreach(loop(_, Some(name)))
    }
    roots.foreach(loop(_, None))
    fields.result()
  }
}
