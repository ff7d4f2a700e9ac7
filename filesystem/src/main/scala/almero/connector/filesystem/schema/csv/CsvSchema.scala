/*
 * Holds a CSV file's fields, its optional separator, and whether it has a header row.
 */
package almero.connector.filesystem.schema.csv

import almero.connector.source.SourceField

final case class CsvSchema(fields: Seq[SourceField], separator: Option[Char], hasHeader: Boolean)

object CsvSchema {
  val empty = CsvSchema(fields = Vector.empty, separator = None, hasHeader = false)
}
