/*
 * Error raised when a folder's subdirectories don't match the partition pattern.
 */
package almero.connector.filesystem.schema

case class IncompatiblePattern(message: String) extends RuntimeException(message)
