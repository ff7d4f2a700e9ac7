/*
 * Chooses a format-specific schema extractor and wraps its result in a FileSchema. readSchema
 * first rules out empty files. It then matches the format to an extractor built on the shared
 * fsClient. CSV and XML extractors also receive their discovery patterns, and Delta Lake receives
 * the hierarchy.
 */
package almero.connector.filesystem.schema

import almero.connector.filesystem.*
import almero.connector.filesystem.inventory.InventoryPatterns
import almero.connector.filesystem.schema.avro.AvroSchemaExtractor
import almero.connector.filesystem.schema.csv.CsvSchemaExtractor
import almero.connector.filesystem.schema.deltalake.DeltaLakeSchemaExtractor
import almero.connector.filesystem.schema.json.JsonSchemaExtractor
import almero.connector.filesystem.schema.orc.OrcSchemaExtractor
import almero.connector.filesystem.schema.parquet.ParquetSchemaExtractor
import almero.connector.filesystem.schema.xml.XmlSchemaExtractor

import scala.util.{Success, Try}

class FileSchemaReader(
    discoveryPattern: InventoryPatterns,
    hierarchy: FileSystemHierarchy,
    fsClient: FileSystemClient
) {

  def readSchema(fsItem: FileSystemItem, inputFormat: FileFormat): Try[Option[FileSchema]] = {
    // Directories always qualify, while a file of size 0 returns Success(None) without any read.
    val canHaveSchema = fsItem match {
      case _: FileSystemDirectory => true
      case f: FileSystemFile      => f.size > 0
    }

    if (canHaveSchema) {
      val extractor: SchemaExtractor = inputFormat match {
        case ParquetFileFormat => ParquetSchemaExtractor(fsClient)
        case AvroFileFormat    => AvroSchemaExtractor(fsClient)
        case OrcFileFormat     => OrcSchemaExtractor(fsClient)
        case XmlFileFormat     => XmlSchemaExtractor(discoveryPattern.xml, fsClient)
        case JsonFileFormat    => JsonSchemaExtractor(fsClient)
        case CsvFileFormat     => CsvSchemaExtractor(discoveryPattern.csv, fsClient)
        case DeltaLakeFileFormat =>
          DeltaLakeSchemaExtractor(hierarchy, fsClient)
      }
      // The extractor's Option is kept, so None means no schema was found, and a Failure passes
      // through unchanged.
      extractor.getSchema(fsItem).map(_.map(fields => FileSchema(inputFormat, fsItem, fields)))
    } else Success(None)
  }
}
