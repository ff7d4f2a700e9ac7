/*
 * Looks up string lists under the discoveryPattern section of the application config loaded by
 * ConfigFactory, giving None whenever the requested path is absent.
 */
package almero.connector.filesystem.inventory

import com.typesafe.config.ConfigFactory

import scala.jdk.CollectionConverters._

// Reads the deprecated "discoveryPattern" configuration keys for backward compatibility
private object RetroCompatibleConfig {
  private val retroConfig = ConfigFactory.load()

  def oldPatternConfig(key: Option[String]): Option[Seq[String]] =
    // A None key short-circuits to None without touching the config; Some("csv") reads
    // discoveryPattern.csv.
    key.flatMap { key =>
      val realKey = s"discoveryPattern.$key"
      if (retroConfig.hasPath(realKey)) {
        Some(retroConfig.getStringList(realKey).asScala.toVector)
      } else None
    }

  def oldExtensionConfig(key: String): Option[Seq[String]] = {
    val realKey = s"discoveryPattern.supportedExtension.$key"
    if (retroConfig.hasPath(realKey)) {
      Some(retroConfig.getStringList(realKey).asScala.toVector)
    } else None
  }
}
