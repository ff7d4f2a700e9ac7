package almero.connector.filesystem

import java.time.Instant

/**
  * FileDescription describes a file that may be added to the catalog or be used to update an existing DataSource.
  * @param path           the path that identify the file
  * @param lastModified   the last date of modification of the file
  * @param size           the size of the file (in bytes)
  */
final case class FileDescription(path: FilePath, lastModified: Instant, size: Long) extends ItemDescription
