package almero.connector.filesystem

/**
  * A FileSystemKind represents the different filesystems handled.
  */
case class FileSystemKind(name : String) {
  /**
   * Returns the bare name, so logs and interpolated strings show no case-class wrapper.
   */
  override def toString: String = name
}
