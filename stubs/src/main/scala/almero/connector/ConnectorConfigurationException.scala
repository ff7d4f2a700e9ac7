// Stand-in for the catalog host SDK, which cannot be had here: only the members the connectors call.
package almero.connector

import almero.connector.source.SourceConnectionConfigurationProperty

/** A connection setting is missing or invalid; the message names the setting's key. */
class ConnectorConfigurationException(val property: SourceConnectionConfigurationProperty[?], message: String)
    extends RuntimeException(s"${property.key.value}: $message")
