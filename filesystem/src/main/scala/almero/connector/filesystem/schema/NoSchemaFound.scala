package almero.connector.filesystem.schema

/**
 * Unchecked exception, so it can be carried inside a Failure without declaration.
 */
case class NoSchemaFound(message: String) extends RuntimeException(message)
