/*
 * Defines the two inventory strategies and parses their names, case-insensitively, into a strategy
 * or a failure.
 */
package almero.connector.filesystem.inventory

import java.util.Locale
import scala.util.{Failure, Success, Try}

sealed trait InventoryStrategy
object InventoryStrategy {
  case object Legacy extends InventoryStrategy
  case object Standard extends InventoryStrategy

  /**
   * Lowercasing with Locale.ROOT makes "Legacy" match; unmatched input fails, quoting the
   * lowercased text.
   */
  def parse(s : String): Try[InventoryStrategy] = s.toLowerCase(Locale.ROOT) match {
    case "legacy" => Success(Legacy)
    case "standard" => Success(Standard)
    case other => Failure(new IllegalArgumentException(s"Invalid filesystem strategy: '$other'"))
  }
}
