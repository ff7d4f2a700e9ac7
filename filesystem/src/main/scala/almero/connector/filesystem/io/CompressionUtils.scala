package almero.connector.filesystem.io

import org.apache.commons.compress.compressors.{CompressorException, CompressorStreamFactory}

import java.io.{BufferedInputStream, InputStream}
import scala.util.Try

object CompressionUtils {
  /** A compressed stream, told by its first bytes, is decompressed; any other passes as it is. */
  def decompressStream(input: InputStream): Try[InputStream] = Try {
    val buffered = new BufferedInputStream(input)
    try new CompressorStreamFactory(true).createCompressorInputStream(buffered)
    catch { case _: CompressorException => buffered }
  }
}
