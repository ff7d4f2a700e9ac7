package almero.connector.filesystem

import java.nio.file.Path
import java.text.Normalizer
import java.text.Normalizer.Form.NFD
import java.time.Duration
import java.util.regex.Pattern

import almero.connector.commons.cache.ZeeCacheConfig
import almero.connector.filesystem.FileSystemCommonConfiguration._
import almero.connector.filesystem.inventory.{InventoryLimits, InventoryPatterns}
import almero.connector.libs.scala.Extensions._
import almero.connector.source.PropertyValues
import almero.connector.ConnectorConfigurationException

import scala.util.Try

/** Configuration needed to explore and inventory a filesystem.
  *
  * @param roots list of roots folder.
  * @param patterns a collection of compiled regex to allow or deny paths based on their names.
  * @param limits data limits to restrict data taken into account during the inventory
  * @param cacheConfig the cache configuration
  */
final case class FileSystemInventoryConfig(
    roots: Vector[FilePath],
    patterns: InventoryPatterns,
    limits: InventoryLimits,
    cacheConfig: ZeeCacheConfig
)

object FileSystemInventoryConfig {
  def from(
            connectionCode: String,
            configuration: PropertyValues,
            roots: Vector[FilePath] = Vector.empty
          ): Try[FileSystemInventoryConfig] =
    // The first Failure stops the chain and is returned as is.
    for {
      discoveryPattern <- InventoryPatterns.from(configuration)
      // toBoolean accepts only "true" or "false", case-insensitive; "yes" fails with an error
      // naming the key. An absent key gives Success(None).
      directAllocation <- configuration(cacheDirectAllocationConf)
        .map(v =>
          Try(v.toBoolean)
            .mapFailure(_ => new ConnectorConfigurationException(cacheDirectAllocationConf, s"Invalid boolean: $v"))
        )
        .sequence // Try[Option[Boolean]]
      limits = InventoryLimits.from(configuration)
    } yield {
      val cacheConfig = ZeeCacheConfig.builder

      // An explicit cache path takes precedence; a folder gets a per-connection file name. With
      // neither, the builder keeps its own default.
      configuration(cachePathConf)
        .map(Path.of(_))
        .orElse(
          configuration(cacheFolderConf)
            .map(f => Path.of(f).resolve(cacheName(connectionCode)))
        )
        .foreach(cacheConfig.path)

      // ISO-8601 text such as "PT1H". A bad value throws inside yield, which the Try turns into a
      // Failure.
      cacheConfig.timeToLive(
        configuration(cacheTtlConf)
          .map(Duration.parse)
          .getOrElse(Duration.ZERO)
      )

      configuration(cacheMemPageCountConf)
        .foreach(
          cacheConfig.memPageCount
        )

      directAllocation.foreach(cacheConfig.directAllocation)

      FileSystemInventoryConfig(roots, discoveryPattern, limits, cacheConfig.build())
    }

  private val forbiddenCharacters = Pattern.compile("""[\s<>:"/\\|?*]+""")
  private val diacriticalMarks = Pattern.compile( "\\p{InCombiningDiacriticalMarks}+")

  // Cache file name derived from the connection code, without forbidden characters nor diacritical marks.
  private def cacheName(connectionCode: String): String = {
    // Runs collapse to one underscore: "Sales / Été" becomes "Sales_Été", then NFD and mark
    // removal give "Sales_Ete.cache".
    val noForbidden = forbiddenCharacters.matcher(connectionCode).replaceAll("_")
    val nfd = Normalizer.normalize(noForbidden, NFD)
    val cacheName = diacriticalMarks.matcher(nfd).replaceAll("")
    s"$cacheName.cache"
  }
}
