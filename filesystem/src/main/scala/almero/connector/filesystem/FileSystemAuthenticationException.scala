/*
 * Case-class RuntimeException wrapping a message together with its originating cause.
 */
package almero.connector.filesystem

final case class FileSystemAuthenticationException(msg: String, cause: Throwable) extends RuntimeException(msg, cause)
