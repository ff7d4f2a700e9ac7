// Stand-in for the catalog host SDK, which cannot be had here: only the members the connectors call.
package almero.connector.filter

import almero.connector.config.ConfigPropertyKey
import almero.connector.source.{SourceConnectionConfigurationProperty, StringSourceConnectionConfigurationProperty}

import java.util.UUID
import java.util.regex.Pattern
import scala.util.Try

final case class FilterKey(name: String)

object FilterKey {
  def of(name: String): FilterKey = FilterKey(name)
}

object FilterConfiguration {
  /** The filter expression of a connection, e.g. `path ~ 'sales*' and not path ~ '*.tmp'`. */
  val filterConf: StringSourceConnectionConfigurationProperty =
    SourceConnectionConfigurationProperty.string(
      UUID.fromString("0d5c1f4e-5f8e-4d0c-9b7e-2f6a1c3b9e11"),
      ConfigPropertyKey("filter"),
      "Filter"
    )
}

/** A parsed filter expression, evaluated on the values of its keys; an absent key never matches. */
sealed trait FilterExpression {
  def evaluate(values: Map[FilterKey, String]): Boolean
}

object FilterExpression {
  private final case class Compare(key: FilterKey, op: String, value: String) extends FilterExpression {
    private lazy val glob = Pattern.compile(value.split("\\*", -1).map(_.split("\\?", -1).map(Pattern.quote).mkString(".")).mkString(".*"))
    def evaluate(values: Map[FilterKey, String]): Boolean = values.get(key).exists { v =>
      op match {
        case "="  => v == value
        case "!=" => v != value
        case _    => glob.matcher(v).matches()
      }
    }
  }
  private final case class And(l: FilterExpression, r: FilterExpression) extends FilterExpression {
    def evaluate(values: Map[FilterKey, String]): Boolean = l.evaluate(values) && r.evaluate(values)
  }
  private final case class Or(l: FilterExpression, r: FilterExpression) extends FilterExpression {
    def evaluate(values: Map[FilterKey, String]): Boolean = l.evaluate(values) || r.evaluate(values)
  }
  private final case class Not(e: FilterExpression) extends FilterExpression {
    def evaluate(values: Map[FilterKey, String]): Boolean = !e.evaluate(values)
  }

  private val token = Pattern.compile("""\s*(\(|\)|!=|=|~|'(?:[^']|'')*'|[A-Za-z_][\w.]*)""")

  /** Parses `key = 'v'`, `key != 'v'`, `key ~ 'glob'` joined by and, or, not and parentheses. */
  def parse(text: String): Try[FilterExpression] = Try {
    val m = token.matcher(text)
    val tokens = Vector.newBuilder[String]
    var at = 0
    while (at < text.length && text.substring(at).trim.nonEmpty) {
      if (!m.find(at) || m.start() != at) throw new IllegalArgumentException(s"Invalid filter at $at: $text")
      tokens += m.group(1)
      at = m.end()
    }
    val parser = new Parser(tokens.result())
    val expression = parser.or()
    if (parser.rest.nonEmpty) throw new IllegalArgumentException(s"Unexpected '${parser.rest.head}' in filter: $text")
    expression
  }

  private final class Parser(var rest: Vector[String]) {
    private def take(): String = rest.headOption match {
      case Some(t) => rest = rest.tail; t
      case None    => throw new IllegalArgumentException("Unexpected end of filter")
    }
    private def accept(word: String): Boolean =
      if (rest.headOption.exists(_.equalsIgnoreCase(word))) { rest = rest.tail; true } else false

    def or(): FilterExpression = { var e = and(); while (accept("or")) e = Or(e, and()); e }
    private def and(): FilterExpression = { var e = unary(); while (accept("and")) e = And(e, unary()); e }
    private def unary(): FilterExpression =
      if (accept("not")) Not(unary())
      else if (accept("(")) { val e = or(); if (!accept(")")) throw new IllegalArgumentException("Missing ')'"); e }
      else {
        val key = take()
        val op = take()
        val value = take()
        if (!Set("=", "!=", "~")(op) || !value.startsWith("'")) throw new IllegalArgumentException(s"Invalid comparison: $key $op $value")
        Compare(FilterKey(key), op, value.substring(1, value.length - 1).replace("''", "'"))
      }
  }
}
