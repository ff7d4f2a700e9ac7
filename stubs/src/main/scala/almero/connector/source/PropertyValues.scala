// Stand-in for the catalog host SDK, which cannot be had here: only the members the connectors call.
package almero.connector.source

import almero.connector.config.ConfigPropertyKey

/**
 * Values keyed by a connection setting's [[ConfigPropertyKey]] (raw text) or by a
 * [[SourceTechnicalMetadata]] (a [[SourcePropertyValue]]).
 */
final case class PropertyValues(values: Map[Any, Any]) {
  /** The setting's value converted by its type; a text that does not convert throws. */
  def apply[T](property: SourceConnectionConfigurationProperty[T]): Option[T] =
    values.get(property.key).map(raw => property.convert(raw.toString))

  def ++(other: PropertyValues): PropertyValues = PropertyValues(values ++ other.values)
}

object PropertyValues {
  val empty: PropertyValues = PropertyValues(Map.empty[Any, Any])

  def from(values: Map[?, ?]): PropertyValues = PropertyValues(values.toMap[Any, Any])

  /** Connection settings given as raw texts by their keys; a blank value is not set, as a host's form leaves it. */
  def settings(raw: Map[String, String]): PropertyValues = from(raw.collect { case (k, v) if v.trim.nonEmpty => ConfigPropertyKey(k) -> v })
}
