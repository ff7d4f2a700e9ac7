/*
 * Adapts a FileSystemFileReader into a Trino ORC data source, named by the file's path string and
 * sized by the file's size, so every positional read the ORC reader asks for goes straight to the
 * reader.
 */
package almero.connector.filesystem.schema.orc

import io.trino.orc.{ AbstractOrcDataSource, OrcDataSourceId, OrcReaderOptions }
import almero.connector.filesystem.{ FileSystemFile, FileSystemFileReader }

class NativeObjectOrcDataSource(
    private val reader: FileSystemFileReader,
    nativeObject: FileSystemFile,
    options: OrcReaderOptions
) extends AbstractOrcDataSource(new OrcDataSourceId(nativeObject.path.toString), nativeObject.size, options) {

  override def readInternal(position: Long, buffer: Array[Byte], bufferOffset: Int, bufferLength: Int): Unit = {
    reader.readFullyAt(position, buffer, bufferOffset, bufferLength)
  }

  override def close(): Unit = {
    // The parent is closed first and the reader last, so this source owns the reader and closes it
    // with itself.
    super.close()
    reader.close()
  }
}
