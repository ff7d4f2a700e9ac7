// Stand-in for the catalog host SDK, which cannot be had here: only the members the connectors call.
package almero.connector.libs.scala

import scala.util.{Try, Using}

object functions {
  implicit class ResourceUser[R <: AutoCloseable](val resource: R) extends AnyVal {
    /** Runs the block, closes the resource, and throws what the block threw. */
    def use[B](f: R => B): B = Using.resource(resource)(f)
  }

  implicit class TryOfResourceUser[R <: AutoCloseable](val resource: Try[R]) extends AnyVal {
    /** Runs the block on the opened resource and closes it. */
    def use[B](f: R => Try[B]): Try[B] = resource.flatMap(r => Using(r)(f).flatten)
  }
}
