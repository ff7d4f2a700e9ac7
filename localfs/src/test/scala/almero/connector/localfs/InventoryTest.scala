/*
 * Checks how each inventory strategy groups files into datasets, and checks that every path it
 * reports can be resolved again to the same fields. It also checks the listing limits, the choice
 * of strategy, and the deprecated extension defaults. The files are written into a temporary tree.
 */
package almero.connector.localfs

import almero.connector.filesystem.inventory.TooLargeInventoryException
import almero.connector.localfs.Connectors.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class InventoryTest {
  private val csv = "id\n1\n"
  /**
   * A single commit whose one column, id, is a long.
   */
  private val deltaCommit =
    """{"metaData":{"schemaString":"{\"type\":\"struct\",\"fields\":[{\"name\":\"id\",\"type\":\"long\",\"nullable\":false,\"metadata\":{}}]}"}}"""

  @Test def standardStrategyGroupsFilesAndEveryZeepathFindsItsDatasetAgain(): Unit = {
    val root = tree(
      "sales/data_001.csv" -> csv, "sales/data_002.csv" -> csv, "sales/year=2020/data_003.csv" -> csv,
      "table/_delta_log/00000000000000000000.json" -> deltaCommit, "table/part/x.csv" -> csv,
      "mixed/a.csv" -> csv, "mixed/sub/b.json" -> """{"id":1}""",
      "sales/_hidden/h.csv" -> csv, "sales/.x.csv" -> csv
    )
    val connector = connect(root, "inventory.strategy" -> "standard")
    val found = inventoryOf(connector)
    // data_001 and data_002 merge into one pattern, and the year=2020 sub-folder adds no dataset
    // of its own. The _delta_log makes table one dataset, and the files under table/part do not
    // show up separately. The paths _hidden and .x.csv are left out, and mixed lists each of its
    // files.
    assertEquals(Set("sales/data_*.csv", "table.delta", "mixed/a.csv", "mixed/sub/b.json"), found)
    // Delta gives id as long, while a CSV value of 1 infers integer.
    found.foreach(path => assertEquals(Vector("id:" + (if (path.endsWith(".delta")) "long" else "integer")), fields(connector, path)))
  }

  @Test def legacyStrategyMakesADatasetOfEachDirectoryHoldingKnownFiles(): Unit = {
    // Under legacy, the two partition folders give one dataset, sales, and docs is left out
    // because .txt is not a known format.
    val root = tree("sales/year=2020/a.csv" -> "a\n1\n", "sales/year=2021/b.csv" -> "b\nx\n", "logs/x.json" -> """{"id":1}""", "docs/readme.txt" -> "hi")
    val connector = connect(root)
    assertEquals(Set("sales", "logs"), inventoryOf(connector))
    assertEquals(Vector("id:integer"), fields(connector, "logs"))
    // sales gives a single field even though its two files have different headers.
    assertEquals(1, fields(connector, "sales").size)
  }

  @Test def limitsSkipAFullFolderAndStopATooLargeInventory(): Unit = {
    val root = tree("full/a.csv" -> csv, "full/b.csv" -> csv, "one/c.csv" -> csv)
    // full holds 2 files, which is over the per-folder limit of 1, so none of its files are
    // listed, while one/c.csv is.
    assertEquals(Set("one/c.csv"), inventoryOf(connect(root, "inventory.strategy" -> "standard", "inventory.limits.max_items_per_folder" -> "1")))
    // With 3 files and max_items 2, inventory() still succeeds, and the exception comes only when
    // the iterator is consumed.
    val iterator = connect(root, "inventory.strategy" -> "standard", "inventory.limits.max_items" -> "2").inventory().get
    assertThrows(classOf[TooLargeInventoryException], () => iterator.toVector)
  }

  @Test def unknownStrategyFailsNewConnector(): Unit =
    assertTrue(new LocalFileSystemConnectorFactory().newConnector(settings("inventory.root" -> tree().toString, "inventory.strategy" -> "smart"), "c").isFailure)

  @Test def deprecatedExtensionsApplyWhereTheSettingIsAbsent(): Unit = {
    val root = tree("logs/x.jsonl" -> """{"id":1}""")
    val connector = connect(root, "inventory.strategy" -> "standard")
    // Without an extensions setting, a .jsonl file counts as JSON, and its dataset is reported as
    // logs/x.json.
    assertEquals(Set("logs/x.json"), inventoryOf(connector))
    assertEquals(Vector("id:integer"), fields(connector, "logs/x.json"))
    // Setting the JSON extensions to json alone drops .jsonl, and an ignored_file pattern drops
    // the file too.
    assertEquals(Set(), inventoryOf(connect(root, "inventory.strategy" -> "standard", "inventory.extensions.json" -> "json")))
    assertEquals(Set(), inventoryOf(connect(root, "inventory.strategy" -> "standard", "inventory.ignored_file" -> "x.*")))
  }
}
