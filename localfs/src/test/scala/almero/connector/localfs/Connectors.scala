/*
 * Test helpers that write files into temporary directory trees and build a connector over a tree
 * through LocalFileSystemConnectorFactory, with `inventory.root` set to the tree. They read back
 * inventories, datasets and fields as strings that assertions can compare. unclosedReaders builds
 * its connector by hand instead, so that its client can count readers.
 */
package almero.connector.localfs

import almero.connector.filesystem.{FileSystemConnector, FileSystemFile, FileSystemFileReader, FileSystemInventoryConfig}
import almero.connector.filesystem.filter.FileSystemFilter
import almero.connector.filesystem.local.LocalFileSystemClient
import almero.connector.source.{PropertyValues, SourceDataset, SourceField, ZeePath}

import java.io.OutputStream
import java.nio.file.{Files, Path}
import java.util.zip.GZIPOutputStream
import scala.collection.mutable

/** Trees made for a test, and the connector the factory makes over them. */
object Connectors {
  def tree(files: (String, String)*): Path = write(Files.createTempDirectory("tree"), files*)

  def write(root: Path, files: (String, String)*): Path = {
    files.foreach { case (name, text) =>
      val path = root.resolve(name)
      Files.createDirectories(path.getParent)
      // Names ending in `.gz` are written gzip-compressed, so tests can read compressed files.
      val out: OutputStream = if (name.endsWith(".gz")) new GZIPOutputStream(Files.newOutputStream(path)) else Files.newOutputStream(path)
      try out.write(text.getBytes("UTF-8")) finally out.close()
    }
    root
  }

  def settings(values: (String, String)*): PropertyValues = PropertyValues.settings(values.toMap)

  def connect(root: Path, values: (String, String)*): FileSystemConnector =
    // The root setting goes before the caller's values, and get throws if the factory rejects the
    // settings.
    new LocalFileSystemConnectorFactory().newConnector(settings(("inventory.root" -> root.toString) +: values*), "test").get

  /** Runs on a connector over the root whose client counts its readers; gives those left open. */
  def unclosedReaders(root: Path, values: (String, String)*)(run: FileSystemConnector => Any): Int = {
    val open = mutable.Set.empty[FileSystemFileReader]
    val client = new LocalFileSystemClient(root) {
      // Each reader from the real client is wrapped so that its creation and its close are tracked
      // in open.
      override def reader(file: FileSystemFile) = super.reader(file).map { r =>
        new FileSystemFileReader {
          // This runs when the wrapper is built, so each reader counts as open until its close
          // removes it.
          open += this
          def readAt(position: Long, bytes: Array[Byte], offset: Int, length: Int) = r.readAt(position, bytes, offset, length)
          def close() = { open -= this; r.close() }
        }
      }
    }
    val config = settings(("inventory.root" -> root.toString) +: values*)
    val filter = FileSystemFilter.fromConfig(config, LocalFileSystemConnectorFactory.pathKey, None).get
    // Built from the same settings that connect passes to the factory, but over the counting
    // client.
    run(new FileSystemConnector(LocalFileSystemConnectorFactory.kind, "test", FileSystemInventoryConfig.from("test", config).get, filter, client))
    // Readers still in open after run were never closed, so 0 means each reader made was closed.
    open.size
  }

  def inventoryOf(connector: FileSystemConnector): Set[String] = connector.inventory().get.map(_.zeePath.escapedValue).toSet

  def zeepath(path: String): ZeePath = ZeePath(path.split('/').toVector)

  def datasets(connector: FileSystemConnector, path: String): Vector[SourceDataset] =
    connector.extractItems(zeepath(path)).get.toVector.collect { case d: SourceDataset => d }

  /** Each field as `name:nativeType`, `?` when nullable, `*` when multivalued. */
  def fields(connector: FileSystemConnector, path: String): Vector[String] =
    datasets(connector, path).flatMap(_.fields).map(describe)

  def describe(f: SourceField): String = s"${f.name.value}:${f.nativeType}${if (f.nullable) "?" else ""}${if (f.multi) "*" else ""}"

  /** The fields of the one dataset of a standard inventory over the files. */
  def schemaOf(files: Seq[(String, String)], values: (String, String)*): Vector[String] = {
    val connector = connect(tree(files*), ("inventory.strategy" -> "standard") +: values*)
    // The connector is closed even when reading the fields throws.
    try inventoryOf(connector).toVector.flatMap(fields(connector, _)) finally connector.close()
  }
}
