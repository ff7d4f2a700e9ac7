package almero.connector.s3

/** The trust store can't be used. */
class TrustStoreException(message: String, cause: Throwable = null) extends RuntimeException(message, cause)
