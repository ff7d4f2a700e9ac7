// Stand-in for the catalog host SDK, which cannot be had here: only the members the connectors call.
package almero.connector.config

/** The key of a connection setting, such as `inventory.root`. */
final case class ConfigPropertyKey(value: String)
