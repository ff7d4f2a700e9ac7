package almero.connector.s3

import almero.connector.filesystem.*
import almero.connector.filesystem.filter.FileSystemFilter
import almero.connector.source.{PropertyValues, SourceStringPropertyValue}

import software.amazon.awssdk.services.s3.model.NoSuchBucketException

import java.nio.ByteBuffer
import scala.util.{Failure, Try}

/** An object of a bucket. */
final case class S3File(bucket: String, key: String, size: Long)

/**
 * The [[FileSystemClient]] of S3: the buckets are the roots, and a path is `bucket/key`.
 * @param filter the connection's filter, applied by the connector to what is listed
 * @param s3Client the pooled client, closed with this client
 */
class S3FileSystemClient(filter: FileSystemFilter, s3Client: S3PooledClient) extends FileSystemClient {

  override def listRoots(): Try[Vector[FilePath]] = s3Client.listBuckets()

  /**
   * A bucket and its objects, or the object whose key is root's and the objects below it; a key ending
   * with `/` is a directory.
   */
  override def listFiles(ctx: TracingContext, root: FilePath): Try[CloseableIterator[ItemDescription]] = {
    val bucket = root.segments.head
    val key = root.segments.tail.mkString("/")
    s3Client.listObjects(bucket, Some(key).filter(_.nonEmpty)).flatMap { objects =>
      // The first page is asked for here, so that a bucket that doesn't exist is a failure of the listing.
      Try(objects.hasNext).recoverWith { case e: NoSuchBucketException =>
        Failure(FileSystemNotFoundException(s"s3_client_list_objects_failed bucket='$bucket': ${e.getMessage}", e))
      }.map(_ => objects)
    }.map { objects =>
      val items = objects.filter(o => key.isEmpty || o.key == key || o.key.startsWith(key + "/")).map[ItemDescription] { o =>
        val path = FilePath(s"$bucket/${o.key}")
        if (o.key.endsWith("/")) DirectoryDescription(path) else FileDescription(path, o.lastModified, o.size)
      }
      CloseableIterator(Option.when(key.isEmpty)(DirectoryDescription(root)).iterator ++ items, () => ())
    }
  }

  override def itemSourceProperties(ctx: TracingContext, fsItem: FileSystemItem): PropertyValues =
    PropertyValues.from(
      Map(
        FileSystemTechnicalMetadata.bucketMd -> SourceStringPropertyValue(fsItem.path.segments.headOption.getOrElse("")),
        S3ConnectorFactory.keyValueMd -> SourceStringPropertyValue(fsItem.path.segments.drop(1).mkString("/"))
      )
    )

  override def reader(file: FileSystemFile): Try[FileSystemFileReader] = Try {
    val s3File = S3File(file.path.segments.head, file.path.segments.tail.mkString("/"), file.size)
    new FileSystemFileReader {
      override def readAt(position: Long, bytes: Array[Byte], offset: Int, length: Int): Int =
        s3Client.readObject(s3File, position, ByteBuffer.wrap(bytes, offset, length)).get
      override def close(): Unit = ()
    }
  }

  override def close(): Unit = s3Client.close()
}
