package almero.connector.filesystem.schema.csv

import java.util.Locale
import scala.util.{Failure, Success, Try}

/** Whether the first row of a CSV file names its columns. */
sealed trait CsvHeaderRule

object CsvHeaderRule {
  /** The first row is a header when its cells are distinct, non-empty texts. */
  case object Default extends CsvHeaderRule
  case object Present extends CsvHeaderRule
  /** No header: the columns are named by their position. */
  case object Absent extends CsvHeaderRule

  /** "" and `detect` give Default; `true`/`present`, `false`/`absent`; anything else fails. */
  def parse(s: String): Try[CsvHeaderRule] = s.trim.toLowerCase(Locale.ROOT) match {
    case "" | "detect"     => Success(Default)
    case "true" | "present" => Success(Present)
    case "false" | "absent" => Success(Absent)
    case other             => Failure(new IllegalArgumentException(s"Invalid CSV header rule: '$other'"))
  }
}
