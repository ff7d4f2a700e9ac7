/*
 * A PF4J plugin entry point that only logs its own creation.
 */
package almero.connector.localfs

import org.pf4j.{Plugin, PluginWrapper}

class LocalFileSystemPlugin(wrapper: PluginWrapper) extends Plugin(wrapper) {
  log.debug("Plugin almero.connector.localfs created")
}
