/*
 * Runs a block under a given thread context class loader, then restores the thread's previous
 * loader.
 */
package almero.connector.hdfs.utils

object ContextClassLoaderSwapper {

  def withClassLoader[T](classLoader: ClassLoader)(block: => T): T = {
    // Captured before swapping, so nested calls unwind to each caller's loader.
    val originalClassLoader = Thread.currentThread().getContextClassLoader
    Thread.currentThread().setContextClassLoader(classLoader)
    try {
      block
    } finally {
      Thread.currentThread().setContextClassLoader(originalClassLoader)
    }
  }
}
