/*
 * Adds filterFiles and filterDirectories to any IsSeq collection through an implicit conversion.
 * Each keeps a single item subtype and rebuilds the caller's collection type through BuildFrom.
 */
package almero.connector.filesystem

import scala.collection.{BuildFrom, View}
import scala.collection.generic.IsSeq

object FileSystemItemExt {

  class FileSystemItemSeqExt[Repr, I <: IsSeq[Repr]](coll: Repr, seq: I) {

    def filterFiles[That]()(implicit bf: BuildFrom[Repr, FileSystemFile, That]): That =
      // A lazy FlatMap view drops non-matching items without building an intermediate collection,
      // so Vector(file, dir) yields Vector(file).
      bf.fromSpecific(coll)(new View.FlatMap(seq(coll), (item: seq.A) => item match {
        case f: FileSystemFile      => Some(f)
        case _: FileSystemDirectory => None
      }))

    def filterDirectories[That]()(implicit bf: BuildFrom[Repr, FileSystemDirectory, That]): That =
      bf.fromSpecific(coll)(new View.FlatMap(seq(coll), (item: seq.A) => item match {
        case d: FileSystemDirectory => Some(d)
        case _: FileSystemFile      => None
      }))
  }

  implicit def fileSystemItemSeqExt[Repr](coll: Repr)(implicit seq: IsSeq[Repr]): FileSystemItemSeqExt[Repr, seq.type] =
    new FileSystemItemSeqExt[Repr, seq.type](coll, seq)

}
