package almero.connector.s3

/** The trust store path doesn't exist, isn't a file or can't be read. */
final class TrustStorePathMissingException(message: String) extends TrustStoreException(message)
