// Stand-in for the catalog host, which cannot be had here: it does the host's part and no more.
package almero.connector.host

import almero.connector.source.{PropertyValues, SourceDataset, SourceStringPropertyValue, SourceTechnicalMetadata}
import almero.connector.spi.{DatasetCollect, DatastorageConnectorFactory}
import org.pf4j.DefaultPluginManager

import java.io.FileReader
import java.nio.file.Paths
import java.util.Properties
import scala.jdk.CollectionConverters.*
import scala.util.{Failure, Success, Try, Using}

/**
 * Loads the connectors as the catalog host does and drives one connection: pf4j loads and starts the
 * plug-ins of the folder named by the `plugins.dir` system property, the factory whose connector id
 * the connection file names makes the connector, and its inventory and items are printed.
 *
 * The connection file is a Java properties file: `connector.id`, `connection.name` and the settings by their keys.
 */
object Host {
  def main(args: Array[String]): Unit = {
    val connection = new Properties()
    Using.resource(new FileReader(args(0)))(connection.load)
    val plugins = new DefaultPluginManager(Paths.get(sys.props.getOrElse("plugins.dir", "localfs/target/plugins")))
    plugins.loadPlugins()
    plugins.startPlugins()
    val connectorId = connection.getProperty("connector.id")
    val settings = connection.asScala.toMap -- Seq("connector.id", "connection.name")
    try
      plugins.getExtensions(classOf[DatastorageConnectorFactory]).asScala.find(_.configuration.connectorId.name == connectorId) match {
        case None          => println(s"No connector '$connectorId'")
        case Some(factory) =>
          factory.configuration.form.sections.foreach(s => println(s"Section ${s.name}: ${s.properties.map(_.key.value).mkString(", ")}"))
          factory.newConnector(PropertyValues.settings(settings), connection.getProperty("connection.name", connectorId)) match {
            case Failure(e)         => println(s"Configuration error: $e")
            case Success(connector) =>
              Using.resource(connector) { c =>
                val paths = c.inventory().map(_.toVector)
                paths.failed.foreach(e => println(s"Inventory failure: $e"))
                paths.getOrElse(Vector.empty).foreach { path =>
                  println(s"Item ${path.zeePath.escapedValue}")
                  c match {
                    case collect: DatasetCollect => printItems(collect.extractItems(path.zeePath))
                    case _                      =>
                  }
                }
              }
          }
      }
    finally plugins.stopPlugins()
  }

  private def printItems(items: Try[Iterable[?]]): Unit = items match {
    case Failure(e) => println(s"  Extraction failure: $e")
    case Success(found) =>
      found.foreach {
        case d: SourceDataset =>
          val properties = d.properties.values.collect { case (m: SourceTechnicalMetadata, SourceStringPropertyValue(v)) => s"${m.label}=$v" }
          println(s"  Dataset ${d.name.value} [${properties.toVector.sorted.mkString(", ")}]")
          d.fields.foreach { f =>
            println(s"    ${f.name.value}: ${f.dataType} (${f.nativeType})${if (f.nullable) " nullable" else ""}${if (f.multi) " multivalued" else ""}")
          }
        case other => println(s"  $other")
      }
  }
}
