/*
 * Checks the local file system connector's settings validation, its cache file, its filter, and
 * the properties of its datasets. It also exercises the client's input stream and the depth-first
 * directory walker directly.
 */
package almero.connector.localfs

import almero.connector.ConnectorConfigurationException
import almero.connector.filesystem.*
import almero.connector.filesystem.local.LocalFileSystemClient
import almero.connector.localfs.Connectors.*
import almero.connector.source.SourceStringPropertyValue
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.nio.file.Files
import java.time.Instant
import scala.collection.mutable

class LocalFileSystemConnectorTest {
  private val factory = new LocalFileSystemConnectorFactory

  @Test def wrongSettingsFailNewConnector(): Unit = {
    // With no settings at all, the failure is a configuration exception that names inventory.root.
    val missing = factory.newConnector(settings(), "c").failed.get
    assertTrue(missing.isInstanceOf[ConnectorConfigurationException] && missing.getMessage.contains("inventory.root"))
    assertTrue(factory.newConnector(settings("inventory.root" -> ""), "c").failed.get.getMessage.contains("mandatory inventory root is missing"))
    // The root points at a regular file rather than a directory.
    val notDirectory = factory.newConnector(settings("inventory.root" -> Files.createTempFile("x", ".csv").toString), "c").failed.get
    assertTrue(notDirectory.isInstanceOf[ConnectorConfigurationException] && notDirectory.getMessage.contains("inventory.root"))
    val root = tree().toString
    // A non-boolean direct_allocation and a ttl of "1 hour", which is not an ISO-8601 duration,
    // both fail, while PT1H below is accepted.
    assertTrue(factory.newConnector(settings("inventory.root" -> root, "cache.direct_allocation" -> "yes"), "c").isFailure)
    assertTrue(factory.newConnector(settings("inventory.root" -> root, "cache.ttl" -> "1 hour"), "c").isFailure)
  }

  @Test def cacheFileIsReusedWithinItsTtlWithoutListingTheDiskAgain(): Unit = {
    val root = tree("a/x.csv" -> "id\n1\n")
    val cache = Files.createTempDirectory("cache")
    val cached = Seq("cache.folder" -> cache.toString, "cache.ttl" -> "PT1H", "inventory.strategy" -> "standard")
    val first = connect(root, cached*)
    assertEquals(Set("a/x.csv"), inventoryOf(first))
    // The first connection writes its listing to test.cache in the cache folder.
    assertTrue(Files.isRegularFile(cache.resolve("test.cache")))
    write(root, "b/y.csv" -> "id\n1\n")
    val second = connect(root, cached*)
    assertEquals(Vector("id:integer"), fields(second, "a/x.csv"))
    assertEquals(Vector(), datasets(second, "b/y.csv"))
    // Dropping cache.folder leaves no cache, so the disk is listed again and b/y.csv is found.
    assertEquals(Vector("id:integer"), fields(connect(root, cached.tail*), "b/y.csv"))
  }

  @Test def filterLeavesTheFilesItRulesOutOutOfTheInventory(): Unit = {
    val root = tree("keep/a.csv" -> "id\n1\n", "tmp/b.csv" -> "id\n1\n")
    // The filter expression excludes every path under tmp.
    assertEquals(Set("keep/a.csv"), inventoryOf(connect(root, "inventory.strategy" -> "standard", "filter" -> "not path ~ 'tmp/*'")))
  }

  @Test def datasetHasItsFilePathDatesOwnerAndFormat(): Unit = {
    val root = tree("a/x.csv" -> "id\n1\n")
    val properties = datasets(connect(root, "inventory.strategy" -> "standard"), "a/x.csv").head.properties.values
    val byLabel = properties.collect { case (m: almero.connector.source.SourceTechnicalMetadata, SourceStringPropertyValue(v)) => m.label -> v }
    assertEquals(Set("File Path", "Created", "Updated", "Owner", "Format"), byLabel.keySet)
    // File Path is the directory that holds the file, not the file itself.
    assertEquals(root.resolve("a").toString, byLabel("File Path"))
    assertEquals("CSV", byLabel("Format"))
  }

  @Test def inputStreamReadsWithMarkResetAndSkip(): Unit = {
    val root = tree("f.txt" -> "0123456789")
    val in = LocalFileSystemClient(root).inputStream(new FileSystemFile(1, FilePath("f.txt"), Instant.now, 10)).get
    // Reads '0', marks the position after it, skips 1, 2 and 3, and reads '4'. reset then returns
    // to the mark, so the next read gives the remaining 9 bytes even though 20 were asked for, and
    // end of file gives -1.
    assertEquals('0', in.read())
    in.mark(0)
    assertEquals(3, in.skip(3))
    assertEquals('4', in.read())
    in.reset()
    val rest = new Array[Byte](20)
    assertEquals(9, in.read(rest, 0, 20))
    assertEquals("123456789", new String(rest, 0, 9))
    assertEquals(-1, in.read())
    in.close()
  }

  @Test def nativeWalkerGoesDepthFirstListingADirectoryOnlyWhenReached(): Unit = {
    // The root holds directory a and then file c.txt, and a holds b.txt.
    val children = Map(
      FilePath.root -> Vector(DirectoryDescription(FilePath("a")), FileDescription(FilePath("c.txt"), Instant.EPOCH, 1)),
      FilePath("a") -> Vector(FileDescription(FilePath("a/b.txt"), Instant.EPOCH, 1))
    )
    val listed = mutable.Buffer[FilePath]()
    // Every listing call records its path in listed, so the test can see when each directory is
    // actually read.
    def level(path: FilePath) = DirLevel(path, p => { listed += p; children.getOrElse(p, Vector()).iterator }).map(_ -> ())
    val walker = new NativeFileSystemWalker[Unit](level(FilePath.root), (p, _) => level(p))
    assertEquals(FilePath("a"), walker.next().path)
    // After the first item only the root has been listed, so a is not read until the walker goes
    // into it.
    assertEquals(Seq(FilePath.root), listed.toSeq)
    // b.txt inside a comes before c.txt, which is depth-first order.
    assertEquals(Seq(FilePath("a/b.txt"), FilePath("c.txt")), walker.toSeq.map(_.path))
    assertEquals(Seq(FilePath.root, FilePath("a")), listed.toSeq)
  }
}
