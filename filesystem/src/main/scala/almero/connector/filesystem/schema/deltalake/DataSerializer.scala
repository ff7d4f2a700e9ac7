/*
 * Reads Delta Lake schema JSON into SchemaField and FieldType values with two json4s serializers;
 * both only deserialize, and serializing any value yields JNothing. SchemaFieldDeserializer pulls
 * the metadata, name, nullable and type keys, and the type goes through FieldType extraction,
 * which TypeTraitDeserializer resolves when both sit in the implicit Formats.
 */
package almero.connector.filesystem.schema.deltalake

import org.json4s.reflect.TypeInfo
import org.json4s.{Formats, JNothing, JObject, JString, JValue, Serializer}
import org.json4s.{jvalue2extractable, jvalue2monadic}
import org.slf4j.{Logger, LoggerFactory}

object SchemaFieldDeserializer extends Serializer[SchemaField] {
  private val logger: Logger = LoggerFactory.getLogger(classOf[Serializer[_]])

  private val PropertyClass = classOf[SchemaField]

  override def deserialize(implicit format: Formats): PartialFunction[(TypeInfo, JValue), SchemaField] = {
    // Matches only when the target class is exactly SchemaField and the JSON is an object; other
    // inputs fall outside the partial function.
    case (TypeInfo(PropertyClass, _), json: JObject) =>
      try {
        val metadata = (json \ "metadata").extract[SchemaMetadata]
        val name = (json \ "name").extract[String]
        val nullable = (json \ "nullable").extract[Boolean]
        val schemaType = (json \ "type").extract[FieldType]
        SchemaField(name, metadata, nullable, schemaType)
      } catch {
        case x: Throwable =>
          // Falls back to an empty field when the JSON cannot be extracted
          logger.error(s"delta_field_extract_failed, $json", x)
          SchemaField("", SchemaMetadata(None), nullable = false, SimpleFieldType("null"))
      }
  }

  override def serialize(implicit format: Formats): PartialFunction[Any, JValue] = {
    case _ => JNothing
  }
}

object TypeTraitDeserializer extends Serializer[FieldType] {

  private val PropertyClass = classOf[FieldType]

  override def deserialize(implicit format: Formats): PartialFunction[(TypeInfo, JValue), FieldType] = {
    case (TypeInfo(PropertyClass, _), value) =>
      value match {
        // A bare string such as "integer" becomes SimpleFieldType("integer").
        case JString(typeValue) =>
          SimpleFieldType(typeValue)
        case json: JObject =>
          (json \ "type").extract[String] match {
            case "struct" => json.extract[StructFieldType]
            case "map" => json.extract[MapFieldType]
            case "array" => json.extract[ArrayFieldType]
          }
        // Any other JSON value, such as a number or null, becomes SimpleFieldType("Unknown").
        case _ =>
          SimpleFieldType("Unknown")
      }
  }

  override def serialize(implicit format: Formats): PartialFunction[Any, JValue] = {
    case _ => JNothing
  }
}
