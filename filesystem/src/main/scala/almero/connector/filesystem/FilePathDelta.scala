/*
 * Holds an old and a new FilePath, an Int prefixLength and a same flag.
 */
package almero.connector.filesystem

final case class FilePathDelta(oldPath: FilePath, newPath: FilePath, prefixLength: Int, same: Boolean)
