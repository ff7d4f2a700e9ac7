/*
 * Checks XML schema inference: elements and attributes become slash-separated fields in document
 * order, from plain and gzipped files. It covers the namespace and ordering settings, invalid
 * setting values, and a file that is not well formed. The test also counts readers left open after
 * extraction.
 */
package almero.connector.localfs

import almero.connector.localfs.Connectors.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class XmlSchemaTest {
  private val orders = """<orders><order id="1"><item>a</item><qty>2</qty></order><order id="2"><qty>x</qty></order></orders>"""

  @Test def elementsAndAttributesAreFieldsInDocumentOrderFromPlainAndGzippedFiles(): Unit = {
    val expected = Vector("orders:object", "orders/order:object*", "orders/order/@id:integer", "orders/order/item:string?", "orders/order/qty:string")
    assertEquals(expected, schemaOf(Seq("a/o.xml" -> orders)))
    assertEquals(expected, schemaOf(Seq("a/o.xml.gz" -> orders)))
    // unclosedReaders runs the extraction and counts the readers it left open, which must be none.
    assertEquals(0, unclosedReaders(tree("a/o.xml" -> orders), "inventory.strategy" -> "standard")(fields(_, "a/o.xml")))
  }

  @Test def namespaceModeGivesTheKeys(): Unit = {
    val connector = (mode: String) => connect(tree("a/n.xml" -> """<r xmlns:p="urn:p"><p:b>1</p:b></r>"""), "inventory.strategy" -> "standard", "xml.namespace_identification" -> mode)
    def keys(mode: String) = datasets(connector(mode), "a/n.xml").flatMap(_.fields).map(_.key.keys.mkString)
    // legacy keeps the prefix, ignore drops it, and uri replaces it with the namespace URI in
    // braces.
    assertEquals(Vector("r", "r/p:b"), keys("legacy"))
    assertEquals(Vector("r", "r/b"), keys("ignore"))
    assertEquals(Vector("r", "r/{urn:p}b"), keys("uri"))
  }

  @Test def orderingSettingReordersAndUnknownValuesFailNewConnector(): Unit = {
    assertEquals(
      Vector("r:object", "r/a:integer", "r/b:integer"),
      schemaOf(Seq("a/r.xml" -> "<r><b>1</b><a>2</a></r>"), "xml.fields_ordering" -> "alphabetical")
    )
    val root = tree().toString
    for (bad <- Seq("xml.fields_ordering" -> "random", "xml.namespace_identification" -> "prefix-uri"))
      assertTrue(new LocalFileSystemConnectorFactory().newConnector(settings("inventory.root" -> root, bad), "c").isFailure)
  }

  @Test def notWellFormedFileGivesTheDatasetWithNoFields(): Unit = {
    // The a element is never closed, so the dataset exists but has no fields.
    val connector = connect(tree("a/bad.xml" -> "<r><a></r>"), "inventory.strategy" -> "standard")
    assertEquals(Vector(Vector()), datasets(connector, "a/bad.xml").map(_.fields))
  }
}
