/*
 * Keeps one AWS SDK S3 client per region and sends each bucket call to the client for that
 * bucket's region, found once via GetBucketLocation on the default-region client. Both caches
 * store Try values, so a failed client build or region lookup is kept and returned again on later
 * calls. Listing flattens paginated V2 results into one lazy iterator, and reading fills a
 * ByteBuffer with a ranged GET capped at the file size. SDK failures are mapped to filesystem
 * exception types, and close shuts every opened regional client.
 */
package almero.connector.s3

import org.slf4j.LoggerFactory
import software.amazon.awssdk.auth.credentials.{AwsBasicCredentials, ProfileCredentialsProvider, StaticCredentialsProvider}
import software.amazon.awssdk.core.exception.SdkClientException
import software.amazon.awssdk.http.apache.{ApacheHttpClient, ProxyConfiguration}
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.s3.S3Client
import software.amazon.awssdk.services.s3.model._
import almero.connector.filesystem._

import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import scala.jdk.CollectionConverters._
import scala.util.{Success, Try}
import scala.util.chaining._

import almero.connector.libs.scala.Extensions._

class S3PooledClient(val config: S3ClientConfig) extends AutoCloseable {
  private val logger = LoggerFactory.getLogger(classOf[S3PooledClient])

  /**
   * Keyed by region id. Bucket entries hold the same client objects as this map, so only this map
   * is walked on close.
   */
  private val clientByRegionMap = new ConcurrentHashMap[String, Try[S3Client]]()
  private val clientByBucketMap = new ConcurrentHashMap[String, Try[S3Client]]()

  /**
   * Lazy, so no client is built until the first call. Bucket region lookups and bucket listing
   * both go through it.
   */
  private lazy val defaultClient: Try[S3Client] = clientByRegion(config.defaultRegion)

  private def clientByRegion(region: Region) =
    clientByRegionMap.computeIfAbsent(region.id(), _ => openClient(region))

  private def clientByBucket(bucketName: String) =
    clientByBucketMap.computeIfAbsent(
      bucketName,
      _ =>
        for {
          region <- bucketRegion(bucketName)
          client <- clientByRegion(region)
        } yield client
    )

  private def openClient(region: Region) =
    Try {
      logger.info("s3_open_client_for_region region='{}'", region)

      val builder = S3Client.builder().region(region)

      // Static credentials are set after the profile, so when both are configured the later
      // credentialsProvider call wins.
      config.profile.foreach { profile =>
        builder.credentialsProvider(ProfileCredentialsProvider.create(profile))
      }

      config.creds.foreach { creds =>
        builder
          .credentialsProvider(
            StaticCredentialsProvider
              .create(AwsBasicCredentials.create(creds.accessKeyId, creds.secretAccessKey))
          )
      }

      config.customUrl.foreach(builder.endpointOverride)

      // tap hands the Apache builder back unchanged after the optional pool size, TLS socket
      // factory and proxy settings are applied to it.
      builder.httpClientBuilder(ApacheHttpClient.builder().tap { b =>
        config.maxConnections.foreach(b.maxConnections(_))
        config.trustStroreConfig.foreach(ttc => b.socketFactory(ttc.createSSLSocketFactory()))
        config.proxy.foreach { proxy =>
          val proxyBuilder = ProxyConfiguration
            .builder()
            .endpoint(proxy.endpoint)
          proxy.credentials.foreach { creds =>
            proxyBuilder
              .username(creds.username)
              .password(creds.password)
          }
          b.proxyConfiguration(proxyBuilder.build())
        }
      })

      builder.build()
    }

  private def bucketRegion(bucketName: String): Try[Region] = {
    logger.debug("s3_client_bucket_region bucketName='{}'", bucketName)

    for {
      s3 <- defaultClient
      response <- Try(s3.getBucketLocation(GetBucketLocationRequest.builder().bucket(bucketName).build()))
      // an empty location constraint stands for us-east-1
      locationConstraint = Option(response.locationConstraintAsString())
        .filterNot(_.isEmpty)
        .getOrElse("us-east-1")
    } yield Region.of(locationConstraint)
  }

  def listBuckets(): Try[Vector[FilePath]] = {
    logger.info("s3_client_list_buckets")

    for {
      s3 <- defaultClient
      buckets = s3.listBuckets()
    } yield buckets.buckets().asScala.toVector.map(b => FilePath(b.name()))
  }

  def listObjects(bucket: String, keyPrefix: Option[String]): Try[Iterator[S3Object]] = {
    logger.info(
      "s3_client_list_objects bucket='{}' key_prefix='{}'",
      bucket,
      keyPrefix.getOrElse("")
    )

    val request = ListObjectsV2Request
      .builder()
      .bucket(bucket)
      .prefix(keyPrefix.orNull)
      .build()

    // The paginator fetches pages only as the returned iterator is consumed. mapFailure here
    // covers only resolving the bucket's client.
    clientByBucket(bucket)
      .map(s3 => s3.listObjectsV2Paginator(request))
      .map(responses => {
        responses
          .iterator()
          .asScala
          .flatMap { page =>
            if (page.hasContents) page.contents().iterator().asScala
            else Iterator.empty
          }
      })
      .mapFailure(clientException(s"s3_client_list_objects_failed bucket='$bucket' key_prefix='${keyPrefix.getOrElse("")}'"))
  }

  def readObject(file: S3File, position: Long, buffer: ByteBuffer): Try[Int] = {
    val bufferRemaining = buffer.remaining()
    logger.debug(
      "s3_client_read_object bucket='{}' key='{}' position='{}', length='{}'",
      file.bucket,
      file.key,
      position,
      bufferRemaining
    )

    val fileRemaining = file.size - position
    // A position at or past the end yields -1 as end of stream, without any request.
    if (fileRemaining <= 0) Success(-1)
    else {
      // Example: size 100, position 90, buffer remaining 64 gives fileRemaining 10 and readLength
      // 10. The toInt only runs when fileRemaining is below an Int, so it cannot overflow.
      val readLength = if (bufferRemaining <= fileRemaining) bufferRemaining else fileRemaining.toInt

      val request = GetObjectRequest
        .builder()
        .bucket(file.bucket)
        .key(file.key)
        .range(range(position, readLength))
        .build()

      clientByBucket(file.bucket)
        .flatMap(s3 =>
          Try {
            s3.getObjectAsBytes(request)
          }
        )
        .map(response => {
          // Returns the bytes actually written, measured from the buffer position before and after
          // the put.
          val p = buffer.position()
          buffer.put(response.asByteBuffer())
          buffer.position() - p
        })
        .mapFailure(clientException(s"s3_client_read_object_failed bucket='${file.bucket}' key='${file.key}'"))
    }
  }

  /**
   * Curried so that a partly applied call gives the Throwable to Throwable function mapFailure
   * expects. Cases are tried in order, so a 403 wins over the expired-token text. Only the
   * fallback keeps the bare message without the cause's text appended.
   */
  private def clientException(message: String)(exception: Throwable): Throwable = {
    val msg = s"$message: ${exception.getMessage}"

    exception match {
      case e: NoSuchBucketException => new FileSystemNotFoundException(msg, e)
      case e: S3Exception if e.getMessage.contains("Status Code: 403") => new FileSystemAccessDeniedException(msg, e)
      case e: S3Exception if e.getMessage.startsWith("The provided token has expired.") =>
        new FileSystemAuthenticationException(msg, e)
      case e: SdkClientException if e.getMessage.contains(" credentials ") =>
        new FileSystemAuthenticationException(msg, e)
      case _ => new S3ClientException(message, exception)
    }
  }

  /**
   * The HTTP byte range is inclusive: position 90 and length 10 give bytes=90-99.
   */
  private def range(position: Long, length: Int) = s"bytes=$position-${position + length - 1}"

  override def close(): Unit =
    // Failed Try entries are skipped. Bucket map entries need no separate close because they reuse
    // these clients.
    clientByRegionMap.forEach((region, tryClient) =>
      tryClient.foreach { client =>
        logger.debug("s3_close_s3_client region='{}'", region)
        client.close()
      }
    )
}

object S3PooledClient {
  def apply(config: S3ClientConfig) = new S3PooledClient(config)
}
