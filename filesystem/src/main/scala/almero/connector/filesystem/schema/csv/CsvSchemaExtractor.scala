package almero.connector.filesystem.schema.csv

import org.slf4j.LoggerFactory
import almero.connector.filesystem.{FileSystemClient, FileSystemItem}
import almero.connector.filesystem.io.CompressionUtils
import almero.connector.filesystem.schema.SchemaExtractor
import almero.connector.libs.scala.functions.TryOfResourceUser
import almero.connector.source.SourceField

import scala.util.Try

class CsvSchemaExtractor(config: CsvSchemaExtractorConfig, fsClient: FileSystemClient) extends SchemaExtractor {
  private val logger = LoggerFactory.getLogger(classOf[CsvSchemaExtractor])

  /**
   * Built once from the config and reused for every file this extractor reads.
   */
  private val schemaReader = new CsvSchemaReader(config)

  /**
    * Extracts the schema from a given file.
    *
    * @param fsItem the file
    * @return the schema of the file if it was able to extract it, nothing if no field was found.
    */
  override def getSchema(fsItem: FileSystemItem): Try[Option[Seq[SourceField]]] = {
    logger.debug("filesystem_csv_get_schema file='{}'", fsItem.path)
    onNotEmptyFile(fsItem)(
      fsFile =>
        fsClient.inputStream(fsFile).use { input =>
          // Decompression wraps the raw stream first, so compressed files are read as plain CSV;
          // both streams are closed by use.
          CompressionUtils.decompressStream(input).use { in =>
            // An empty field list becomes None, so callers never receive Some of an empty
            // sequence.
            schemaReader.readSchema(in, fsItem.path.toString).map { fs => if (fs.fields.nonEmpty) Some(fs.fields) else None }
          }
        }
    )

  }
}

object CsvSchemaExtractor {
  def apply(config: CsvSchemaExtractorConfig, fsClient: FileSystemClient): CsvSchemaExtractor =
    new CsvSchemaExtractor(config, fsClient)
}
