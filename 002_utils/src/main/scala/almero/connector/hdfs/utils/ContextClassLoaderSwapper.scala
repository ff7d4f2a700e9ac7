package almero.connector.hdfs.utils

object ContextClassLoaderSwapper {

  def withClassLoader[T](classObj: ClassLoader)(block: => T): T = {
    val originalClassLoader = Thread.currentThread().getContextClassLoader
    Thread.currentThread().setContextClassLoader(classObj)
    try {
      block
    } finally {
      // Restored in finally so an exception from block cannot leak the swap.
      Thread.currentThread().setContextClassLoader(originalClassLoader)
    }
  }
}
