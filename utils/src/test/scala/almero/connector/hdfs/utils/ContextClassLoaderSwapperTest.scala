/*
 * Checks that ContextClassLoaderSwapper.withClassLoader runs its block with the given loader as
 * the thread's context loader, and restores the earlier loader both after a normal return and
 * after a throw.
 */
package almero.connector.hdfs.utils

import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import java.net.{URL, URLClassLoader}

class ContextClassLoaderSwapperTest {
  @Test def swapsTheLoaderInsideTheBlockAndRestoresItAfterAThrow(): Unit = {
    val original = Thread.currentThread().getContextClassLoader
    val other = new URLClassLoader(Array.empty[URL])
    // The block returns the context loader it sees while it runs, so equality with other shows the
    // swap was in effect.
    assertEquals(other, ContextClassLoaderSwapper.withClassLoader(other)(Thread.currentThread().getContextClassLoader))
    assertSame(original, Thread.currentThread().getContextClassLoader)
    // The block's IllegalStateException must reach the caller, not be swallowed by the swapper.
    assertThrows(classOf[IllegalStateException], () => ContextClassLoaderSwapper.withClassLoader(other)(throw new IllegalStateException()))
    assertSame(original, Thread.currentThread().getContextClassLoader)
  }
}
