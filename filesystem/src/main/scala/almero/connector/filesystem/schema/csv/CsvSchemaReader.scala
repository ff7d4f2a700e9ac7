package almero.connector.filesystem.schema.csv

import almero.connector.source.{SourceField, SourceItemName}
import com.univocity.parsers.csv.{CsvParser, CsvParserSettings}
import org.slf4j.LoggerFactory

import java.io.{BufferedInputStream, InputStream}
import java.nio.charset.StandardCharsets
import scala.util.Try

/**
 * Reads the schema of a CSV stream: its separator among the configured ones, its header by the
 * configured rule and a type per column, within the configured column and size limits.
 */
final class CsvSchemaReader(config: CsvSchemaExtractorConfig) {
  private val logger = LoggerFactory.getLogger(classOf[CsvSchemaReader])
  private val sampleBytes = 64 * 1024
  private val sampleRows = 1000

  def readSchema(input: InputStream, name: String): Try[CsvSchema] = Try {
    val in = new BufferedInputStream(input, sampleBytes)
    in.mark(sampleBytes)
    val separator = detectSeparator(new String(in.readNBytes(sampleBytes), StandardCharsets.UTF_8))
    in.reset()

    val settings = new CsvParserSettings()
    // With no separator found, a line is one column: a delimiter that no text holds.
    settings.getFormat.setDelimiter(separator.getOrElse('\u0000'))
    settings.setLineSeparatorDetectionEnabled(true)
    settings.setMaxColumns(config.maxColumns)
    settings.setMaxCharsPerColumn(config.maxCharsPerColumn)
    settings.setNumberOfRecordsToRead(sampleRows)
    val parser = new CsvParser(settings)
    parser.beginParsing(in, StandardCharsets.UTF_8)
    val rows = Iterator.continually(parser.parseNext()).takeWhile(_ != null).map(_.toVector).toVector
    parser.stopParsing()

    rows match {
      case first +: rest =>
        val hasHeader = config.header match {
          case CsvHeaderRule.Present => true
          case CsvHeaderRule.Absent  => false
          case CsvHeaderRule.Default =>
            first.forall(v => CsvValueType.from(v) == StringCsvValueType) && first.distinct.size == first.size
        }
        val values = if (hasHeader) rest else rows
        val width = rows.map(_.size).max
        val names = (0 until width).map(i => if (hasHeader && i < first.size && first(i) != null) first(i).trim else s"column_${i + 1}")
        val fields = names.zipWithIndex.map { case (columnName, i) =>
          val types = values.map(row => CsvValueType.from(row.lift(i).orNull))
          val valueType = types.foldLeft[CsvValueType](EmptyCsvValueType)(_ | _)
          SourceField.useNameAsKey(
            SourceItemName(columnName), valueType.toDataType, valueType.toNativeType, i, nullable = types.contains(EmptyCsvValueType)
          )
        }
        logger.debug("filesystem_csv_read_schema file='{}' separator='{}' header='{}'", name, separator.getOrElse(""), hasHeader)
        CsvSchema(fields.toVector, separator, hasHeader)
      case _ => CsvSchema.empty
    }
  }

  /** The separator found on every sampled line, the most times on its rarest line; the first configured wins a tie. */
  private def detectSeparator(sample: String): Option[Char] = {
    val lines = sample.linesIterator.filter(_.nonEmpty).take(20).toVector.dropRight(if (sample.length >= sampleBytes) 1 else 0)
    config.separators.toVector
      .map(sep => sep -> lines.map(_.count(_ == sep)).minOption.getOrElse(0))
      .filter(_._2 > 0)
      .foldLeft(Option.empty[(Char, Int)]) { case (best, (sep, n)) => if (best.forall(_._2 < n)) Some(sep -> n) else best }
      .map(_._1)
  }
}
