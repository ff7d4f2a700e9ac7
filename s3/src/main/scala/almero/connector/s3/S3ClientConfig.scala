package almero.connector.s3

import software.amazon.awssdk.regions.Region

import java.net.URI

/**
 * The generated toString prints creds and proxy through their own overrides, so logging this
 * config leaves out the secret key and proxy password.
 */
final case class S3ClientConfig(
    defaultRegion: Region,
    creds: Option[S3Creds],
    profile: Option[String],
    customUrl: Option[URI],
    maxConnections: Option[Int],
    trustStroreConfig: Option[TrustStoreConfig],
    proxy: Option[ProxyConfig]
)

// The secret access key is left out of the string form.
final case class S3Creds(accessKeyId: String, secretAccessKey: String) {
  override def toString(): String = s"S3Creds(accessKeyId='$accessKeyId')"
}

final case class ProxyConfig(endpoint: URI, credentials: Option[ProxyCreds])
// The password is left out of the string form.
final case class ProxyCreds(username: String, password: String) {
  override def toString(): String = s"ProxyCreds(username='$username')"
}
