/*
 * Checks three things about Avro, Parquet and ORC files in a standard inventory. Their fields come
 * out flattened, with native types and nullability; the Avro read leaves no reader open; and a
 * truncated Parquet or ORC file gives a dataset with no fields rather than an error. Each case
 * writes one file under `d` in a fresh temp tree and reads it back through Connectors.
 */
package almero.connector.localfs

import almero.connector.localfs.Connectors.*
import org.apache.avro.SchemaBuilder
import org.apache.avro.file.DataFileWriter
import org.apache.avro.generic.{GenericData, GenericDatumWriter, GenericRecord}
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.nio.file.{Files, Path, Paths}

class BinarySchemaTest {
  private def withFile(name: String, bytes: Array[Byte]): Path = {
    val root = tree()
    Files.createDirectories(root.resolve("d"))
    Files.write(root.resolve("d").resolve(name), bytes)
    root
  }

  private def schema(root: Path, name: String): Vector[String] = fields(connect(root, "inventory.strategy" -> "standard"), s"d/$name")

  private def resource(name: String) = Files.readAllBytes(Paths.get("src/test/resources/binary", name))

  @Test def avroRecordFieldsAreFlattened(): Unit = {
    val address = SchemaBuilder.record("address").fields().requiredString("city").endRecord()
    // The optional array becomes a union with null, so its expected field is both nullable and
    // multivalued: `maybe:array[long]?*`.
    val schema = SchemaBuilder.record("r").fields().requiredLong("id").optionalString("name").name("address").`type`(address).noDefault()
      .name("maybe").`type`().optional().array().items().longType().endRecord()
    val file = Files.createTempFile("r", ".avro")
    val writer = new DataFileWriter[GenericRecord](new GenericDatumWriter[GenericRecord](schema)).create(schema, file.toFile)
    val record = new GenericData.Record(schema)
    record.put("id", 1L)
    record.put("address", new GenericData.Record(address) { put("city", "Paris") })
    writer.append(record)
    writer.close()
    val root = withFile("r.avro", Files.readAllBytes(file))
    // The nested record yields its own field plus a child whose name takes the parent's name as a
    // prefix, `address_city`.
    assertEquals(
      Vector("id:long", "name:string?", "address:record address", "address_city:string", "maybe:array[long]?*"),
      this.schema(root, "r.avro")
    )
    assertEquals(0, unclosedReaders(root, "inventory.strategy" -> "standard")(fields(_, "d/r.avro")))
  }

  @Test def parquetAndOrcColumnsAreFlattenedWithTheirNativeTypes(): Unit = {
    // Both resources hold the same columns, and only the native names differ: `int64` and `int32`
    // in Parquet against `long` and `int` in ORC. In each, the map key is the one field without
    // `?`.
    assertEquals(
      Vector("id:int64?", "name:string?", "address:struct?", "address_city:string?", "tags:array[string]?*",
        "attrs:map[string,int32]?", "attrs[key]:string", "attrs[value]:int32?"),
      schema(withFile("data.parquet", resource("data.parquet")), "data.parquet")
    )
    assertEquals(
      Vector("id:long?", "name:string?", "address:struct?", "address_city:string?", "tags:array[string]?*",
        "attrs:map[string,int]?", "attrs[key]:string", "attrs[value]:int?"),
      schema(withFile("data.orc", resource("data.orc")), "data.orc")
    )
  }

  @Test def truncatedParquetOrOrcFileGivesTheDatasetWithNoFields(): Unit =
    for (name <- Seq("data.parquet", "data.orc")) {
      val connector = connect(withFile(name, resource(name).take(40)), "inventory.strategy" -> "standard")
      assertEquals(Vector(Vector()), datasets(connector, s"d/$name").map(_.fields))
    }
}
