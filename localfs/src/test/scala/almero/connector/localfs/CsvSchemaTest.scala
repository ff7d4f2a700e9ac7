/*
 * Checks the columns that schema inference gives CSV files, using helpers from Connectors that
 * write small files into a temporary tree and build a connector over it. Each expected entry reads
 * "name:type", and a trailing ? marks a nullable column.
 */
package almero.connector.localfs

import almero.connector.localfs.Connectors.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class CsvSchemaTest {
  /**
   * Price holds 1.5 and 2, so its column widens to decimal, while active holds only true and
   * false.
   */
  private val fruits = "id;name;price;active\n1;apple;1.5;true\n2;pear;2;false\n"
  private val typed = Vector("id:integer", "name:string", "price:decimal", "active:boolean")

  @Test def columnsAreNamedAndTypedFromPlainGzippedAndCommaFiles(): Unit = {
    assertEquals(typed, schemaOf(Seq("a/f.csv" -> fruits)))
    assertEquals(typed, schemaOf(Seq("a/f.csv.gz" -> fruits)))
    assertEquals(typed, schemaOf(Seq("a/f.csv" -> fruits.replace(';', ','))))
  }

  @Test def headerRuleNamesColumnsByPositionWhenAbsentOrNotDetected(): Unit = {
    // With csv.header set to absent, the first line x;y is read as data, so the columns are named
    // by position, counting from 1.
    assertEquals(Vector("column_1:string", "column_2:string"), schemaOf(Seq("a/f.csv" -> "x;y\nu;v\n"), "csv.header" -> "absent"))
    assertEquals(Vector("column_1:integer", "column_2:string"), schemaOf(Seq("a/f.csv" -> "1;b\n2;c\n")))
    // An empty header cell gets the positional name of its place, which is column_2 for the second
    // cell, and the other cells keep their header text.
    assertEquals(Vector("id:integer", "column_2:integer", "x:integer"), schemaOf(Seq("a/f.csv" -> "id;;x\n1;2;3\n"), "csv.header" -> "present"))
    // An unknown csv.header value shows up as a Failure from newConnector.
    assertTrue(new LocalFileSystemConnectorFactory().newConnector(settings("inventory.root" -> tree().toString, "csv.header" -> "maybe"), "c").isFailure)
  }

  @Test def separatorIsTheOneOnEveryLineAndTypesWidenOrBecomeNullable(): Unit = {
    // Both comma and semicolon are allowed, but only the semicolon is on every line, so x,y stays
    // one string value; c holds 1 and an empty cell, which gives integer?; a holds 1 and 2.5,
    // which gives decimal.
    assertEquals(
      Vector("a:decimal", "b:string", "c:integer?", "d:integer"),
      schemaOf(Seq("a/f.csv" -> "a;b;c;d\n1;x,y;1;-123456789\n2.5;3;;5\n"), "csv.separators" -> ",;")
    )
    // With only ; allowed, each line is a single column whose name is the whole header text.
    assertEquals(Vector("a,b:string"), schemaOf(Seq("a/f.csv" -> "a,b\n1,2\n"), "csv.separators" -> ";"))
  }

  @Test def tooWideRowOrEmptyFileGivesTheDatasetWithNoFields(): Unit = {
    // The three-column file is over csv.max_columns 2, and the second file is empty.
    val connector = connect(tree("w/f.csv" -> "a;b;c\n1;2;3\n", "e/f.csv" -> ""), "inventory.strategy" -> "standard", "csv.max_columns" -> "2")
    // Both files still give datasets, but neither dataset has any fields.
    assertEquals(Vector(Vector(), Vector()), Vector("w/f.csv", "e/f.csv").map(p => datasets(connector, p).flatMap(_.fields)))
    assertEquals(1, datasets(connector, "w/f.csv").size)
  }
}
