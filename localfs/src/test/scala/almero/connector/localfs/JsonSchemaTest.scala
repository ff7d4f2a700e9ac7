/*
 * Checks JSON schema inference: newline-separated records and a top-level array give the same
 * fields, and nested objects flatten with an underscore. Values of different types widen, and text
 * that is not JSON gives a dataset with no fields, or a Failure when the extractor is called
 * directly.
 */
package almero.connector.localfs

import almero.connector.filesystem.local.LocalFileSystemClient
import almero.connector.filesystem.schema.json.JsonSchemaExtractor
import almero.connector.filesystem.{FilePath, FileSystemFile}
import almero.connector.localfs.Connectors.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.time.Instant

class JsonSchemaTest {
  private val first = """{"id":1,"name":"a","tags":["x"],"address":{"city":"Paris"}}"""
  /**
   * id goes from 1 to 2.5 and so widens to decimal, and a null name makes name nullable. tags and
   * address are absent here, so they become nullable, but address_city is present wherever address
   * is, so it stays not nullable.
   */
  private val second = """{"id":2.5,"name":null}"""
  private val expected =
    Vector("id:decimal", "name:string?", "tags:array[string]?*", "address:object?", "address_city:string")

  @Test def recordsOfLinesOrOfAnArrayGiveTheSameFields(): Unit = {
    assertEquals(expected, schemaOf(Seq("a/e.json" -> s"$first\n$second\n")))
    assertEquals(expected, schemaOf(Seq("a/e.json" -> s"[$first,\n$second]")))
  }

  @Test def objectsInArraysAreFlattenedAndMixedValuesWidenToText(): Unit =
    assertEquals(
      Vector("items:array[object]*", "items_n:long", "items_v:string?"),
      schemaOf(Seq("a/e.json" -> """{"items":[{"n":1,"v":"a"},{"n":9999999999,"v":true},{"n":2}]}"""))
    )

  @Test def fileThatIsNotJsonGivesTheDatasetWithNoFields(): Unit = {
    val connector = connect(tree("a/bad.json" -> "not json"), "inventory.strategy" -> "standard")
    assertEquals(Vector(Vector()), datasets(connector, "a/bad.json").map(_.fields))
  }

  @Test def truncatedOrCommaJoinedJsonIsAFailureNotAPartialSchema(): Unit =
    // The first text is cut off inside an array, and the second is two objects joined by a comma;
    // each must fail as a whole.
    for (text <- Seq("""{"a": 1, "b": [1, 2}""", """{"a": 1},{"b": 2}""")) {
      // A file of id 1 whose size is the text length, handed straight to the extractor without a
      // connector.
      val file = new FileSystemFile(1, FilePath("bad.json"), Instant.now, text.length)
      assertTrue(JsonSchemaExtractor(LocalFileSystemClient(tree("bad.json" -> text))).getSchema(file).isFailure, text)
    }
}
