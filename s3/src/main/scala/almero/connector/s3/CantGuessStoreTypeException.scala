package almero.connector.s3

/** The trust store type can't be told from the path's extension. */
final class CantGuessStoreTypeException(message: String) extends TrustStoreException(message)
