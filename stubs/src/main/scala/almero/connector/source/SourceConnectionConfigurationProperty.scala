// Stand-in for the catalog host SDK, which cannot be had here: only the members the connectors call.
package almero.connector.source

import almero.connector.config.ConfigPropertyKey

import java.util.UUID

/** A connection setting of type T, read from its raw text by [[convert]]. */
sealed trait SourceConnectionConfigurationProperty[T] {
  def id: UUID
  def key: ConfigPropertyKey
  def label: String
  /** Converts the raw text of the setting; throws when the text does not fit the type. */
  def convert(raw: String): T
}

final case class StringSourceConnectionConfigurationProperty(id: UUID, key: ConfigPropertyKey, label: String)
    extends SourceConnectionConfigurationProperty[String] {
  override def convert(raw: String): String = raw
}

final case class PasswordSourceConnectionConfigurationProperty(id: UUID, key: ConfigPropertyKey, label: String)
    extends SourceConnectionConfigurationProperty[String] {
  override def convert(raw: String): String = raw
}

final case class NumberSourceConnectionConfigurationProperty(id: UUID, key: ConfigPropertyKey, label: String)
    extends SourceConnectionConfigurationProperty[Int] {
  override def convert(raw: String): Int = raw.trim.toInt
}

object SourceConnectionConfigurationProperty {
  def string(id: UUID, key: ConfigPropertyKey, label: String): StringSourceConnectionConfigurationProperty =
    StringSourceConnectionConfigurationProperty(id, key, label)

  def password(id: UUID, key: ConfigPropertyKey, label: String): PasswordSourceConnectionConfigurationProperty =
    PasswordSourceConnectionConfigurationProperty(id, key, label)

  def number(id: UUID, key: ConfigPropertyKey, label: String): NumberSourceConnectionConfigurationProperty =
    NumberSourceConnectionConfigurationProperty(id, key, label)
}
