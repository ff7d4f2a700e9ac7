package almero.connector.filesystem

import almero.connector.source.ZeePath

import scala.jdk.CollectionConverters.*
import scala.util.{Failure, Success, Try}

/**
 * A path in a file system, as its segments from the root.
 * @param segments the names from the root to the item, none at the root
 */
final case class FilePath(segments: Vector[String]) {
  /** The last segment, "" at the root. */
  def name: String = segments.lastOption.getOrElse("")

  def parent: Option[FilePath] = if (isRoot) None else Some(FilePath(segments.init))

  def child(name: String): FilePath = FilePath(segments :+ name)

  /** The same path with its last segment renamed by f; the root stays as it is. */
  def rename(f: String => String): FilePath = if (isRoot) this else FilePath(segments.init :+ f(name))

  def isRoot: Boolean = segments.isEmpty

  /** The root has no zeepath. */
  def toZeepath: Try[ZeePath] =
    if (isRoot) Failure(new IllegalArgumentException("file_path_root_has_no_zeepath")) else Success(ZeePath(segments))

  /** Segments joined by `/`, "" at the root. */
  override def toString: String = segments.mkString("/")
}

object FilePath {
  val root: FilePath = FilePath(Vector.empty)

  /** Splits on `/`, dropping empty segments. */
  def apply(path: String): FilePath = FilePath(path.split('/').iterator.filter(_.nonEmpty).toVector)

  def apply(path: java.nio.file.Path): FilePath = FilePath(path.iterator.asScala.map(_.toString).filter(_.nonEmpty).toVector)

  implicit val ordering: Ordering[FilePath] = Ordering.by[FilePath, Vector[String]](_.segments)(Ordering.Implicits.seqOrdering[Vector, String])
}
