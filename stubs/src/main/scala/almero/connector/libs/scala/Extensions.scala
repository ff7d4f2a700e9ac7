// Stand-in for the catalog host SDK, which cannot be had here: only the members the connectors call.
package almero.connector.libs.scala

import scala.util.{Failure, Success, Try, Using}

object Extensions {
  implicit class TryExtension[A](val t: Try[A]) extends AnyVal {
    def onSuccess(f: A => Unit): Try[A] = { t.foreach(f); t }
    def onFailure(f: Throwable => Unit): Try[A] = { t.failed.foreach(f); t }
    def mapFailure[E <: Throwable](f: Throwable => E): Try[A] = t.recoverWith { case e => Failure(f(e)) }
    /** Closes the resource when this is a Failure. */
    def onFailureClose(closeable: AutoCloseable): Try[A] = onFailure(_ => Try(closeable.close()))
  }

  implicit class OptionExtension[A](val o: Option[A]) extends AnyVal {
    def toTry(exception: => Throwable): Try[A] = o.map(Success(_)).getOrElse(Failure(exception))
  }

  implicit class OptionTryExtension[A](val o: Option[Try[A]]) extends AnyVal {
    def sequence: Try[Option[A]] = o match {
      case Some(t) => t.map(Some(_))
      case None    => Success(None)
    }
  }

  implicit class TraversableOnceTryExtension[A](val coll: Iterable[Try[A]]) extends AnyVal {
    /** All the values, or the first Failure. */
    def sequence: Try[Vector[A]] = Try(coll.map(_.get).toVector)
  }

  implicit class AutoCloseableExtension[R <: AutoCloseable](val resource: R) extends AnyVal {
    /** Runs the block and closes the resource. */
    def use[B](f: R => B): Try[B] = Using(resource)(f)
  }
}
