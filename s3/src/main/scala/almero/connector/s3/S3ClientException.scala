package almero.connector.s3

/** A failure of an S3 request that is none of the file system's own failures. */
final class S3ClientException(message: String, cause: Throwable) extends RuntimeException(message, cause)
