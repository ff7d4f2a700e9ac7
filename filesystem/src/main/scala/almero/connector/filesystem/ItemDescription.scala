package almero.connector.filesystem

/** An item listed by a [[FileSystemClient]]: a directory or a file. */
trait ItemDescription {
  def path: FilePath
}
