package almero.connector.filesystem.schema.parquet

import almero.connector.filesystem.{FileSystemFile, FileSystemFileReader}
import io.trino.parquet.{AbstractParquetDataSource, ParquetDataSourceId, ParquetReaderOptions}

/** The file's path serves as the Parquet source id and its size as the data length. */
class NativeObjectParquetDataSource(reader: FileSystemFileReader, file: FileSystemFile)
    extends AbstractParquetDataSource(new ParquetDataSourceId(file.path.toString), file.size, new ParquetReaderOptions()) {

  override def readInternal(position: Long, buffer: Array[Byte], bufferOffset: Int, bufferLength: Int): Unit =
    reader.readFullyAt(position, buffer, bufferOffset, bufferLength)

  override def close(): Unit = reader.close()
}
