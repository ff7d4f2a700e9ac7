/*
 * Checks that a Delta Lake table takes its fields from the schemaString in its _delta_log commits,
 * both under the standard strategy, where the path ends with .delta, and under the default one,
 * where the path is the bare directory. commit and field build the JSON of a log file by hand.
 */
package almero.connector.localfs

import almero.connector.localfs.Connectors.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class DeltaLakeSchemaTest {
  private def commit(fields: String) = {
    // The schema is embedded as a JSON string inside the commit's JSON, so its quotes are escaped.
    val schema = s"""{"type":"struct","fields":[$fields]}""".replace("\"", "\\\"")
    s"""{"commitInfo":{}}\n{"metaData":{"id":"1","schemaString":"$schema"}}\n"""
  }
  /**
   * Every field is declared nullable, so every expected type ends with ?, and `more` fills the
   * metadata, for example with a comment.
   */
  private def field(name: String, tpe: String, more: String = "") = s"""{"name":"$name","type":$tpe,"nullable":true,"metadata":{$more}}"""
  private val log = "t/_delta_log/"
  private val first = commit(field("id", "\"long\"") + "," + field("name", "\"string\""))
  private val later = commit(
    Seq(
      field("id", "\"long\""), field("name", "\"string\"", "\"comment\":\"who\""),
      field("address", """{"type":"struct","fields":[""" + field("city", "\"string\"") + "]}"),
      field("tags", """{"type":"array","elementType":"string","containsNull":true}"""),
      field("when", "\"timestamp_ntz\"")
    ).mkString(",")
  )

  @Test def newestCommitGivesTheSchemaInBothStrategies(): Unit = {
    // The newest commit, 2, holds only an add action, so the expected schema is the one from
    // commit 1 and not the older one from commit 0.
    val root = tree(s"${log}00000000000000000000.json" -> first, s"${log}00000000000000000001.json" -> later, s"${log}00000000000000000002.json" -> """{"add":{}}""")
    // The struct gives both address and a flattened address_city, the * marks the array, and
    // timestamp_ntz maps to unknown.
    val expected = Vector("id:long?", "name:string?", "address:struct[string]?", "address_city:string?", "tags:array[string]?*", "when:unknown?")
    assertEquals(expected, fields(connect(root, "inventory.strategy" -> "standard"), "t.delta"))
    assertEquals(expected, fields(connect(root), "t"))
    // The comment in the metadata of the second field becomes that field's description.
    assertEquals(Some("who"), datasets(connect(root), "t").head.fields(1).description.value)
  }

  @Test def badSchemaStringGivesTheDatasetWithNoFields(): Unit = {
    // The schemaString is not valid JSON, yet the dataset is still found, only with no fields.
    val root = tree(s"${log}00000000000000000000.json" -> """{"metaData":{"schemaString":"{not json"}}""")
    assertEquals(Vector(Vector()), datasets(connect(root, "inventory.strategy" -> "standard"), "t.delta").map(_.fields))
  }
}
