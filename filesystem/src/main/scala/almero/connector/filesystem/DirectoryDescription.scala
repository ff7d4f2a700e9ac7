package almero.connector.filesystem

/**
  * DirectoryDescription describes a directory that may be added to the catalog or be used to update an existing DataSource
  * @param path           the path that identifies the directory
  */
final case class DirectoryDescription(path: FilePath) extends ItemDescription
