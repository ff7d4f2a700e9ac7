/*
 * Describes an operation and its target, formatted as key='value' pairs for log lines.
 */
package almero.connector.filesystem

import almero.connector.source.ZeePath

/** What an operation works on, printed in its log lines. */
final case class TracingContext(operation: String, connectionCode: String, zeepath: Option[ZeePath]) {
  override def toString: String =
    // The zeepath is appended, escaped, only when present; inventory("c1") prints
    // operation='inventory' connection='c1'.
    s"operation='$operation' connection='$connectionCode'" + zeepath.fold("")(z => s" zeepath='${z.escapedValue}'")
}

object TracingContext {
  def inventory(connectionCode: String): TracingContext = TracingContext("inventory", connectionCode, None)

  def extractItem(connectionCode: String, zeepath: ZeePath): TracingContext =
    TracingContext("extract_item", connectionCode, Some(zeepath))
}
