/*
 * Starts an S3Proxy process as a local S3 endpoint for the tests. It takes two free ports, makes a
 * self-signed key pair and two trust stores with keytool, writes a properties file, launches the
 * jar, and waits until the HTTPS port answers. close destroys the process.
 */
package almero.connector.s3

import java.net.{ServerSocket, Socket}
import java.nio.file.{Files, Path, Paths}
import scala.jdk.CollectionConverters.*
import scala.util.Try

/**
 * S3Proxy, fetched by the build, run on free local ports over a folder whose sub-folders are its buckets:
 * plain HTTP, and HTTPS with a key store that keytool makes here, its certificate for `san`.
 */
final class S3Proxy(val buckets: Path, san: String = "ip:127.0.0.1") extends AutoCloseable {
  val folder: Path = Files.createTempDirectory("s3proxy")
  /**
   * Port 0 lets the system pick a free port, which is read and then released for the proxy to
   * bind.
   */
  private def freePort() = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }
  private val (port, securePort) = (freePort(), freePort())
  val url = s"http://127.0.0.1:$port"
  val secureUrl = s"https://127.0.0.1:$securePort"
  /**
   * The access key and secret that the proxy accepts, which the tests pass as the AWS credentials.
   */
  val identity = "local-identity"
  val credential = "local-credential"

  private def keytool(args: String*): Unit = {
    val keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString
    // Runs the JDK's own keytool in folder and drains its merged output before waiting, so a full
    // pipe cannot stall it. A non-zero exit stops construction.
    val process = new ProcessBuilder((keytool +: args).asJava).directory(folder.toFile).redirectErrorStream(true).start()
    process.getInputStream.readAllBytes()
    require(process.waitFor() == 0, s"keytool ${args.head} failed")
  }

  keytool("-genkeypair", "-alias", "s3proxy", "-keyalg", "RSA", "-validity", "2", "-dname", s"CN=${san.split(':').last}", "-ext", s"SAN=$san",
    "-keystore", "keystore.p12", "-storetype", "PKCS12", "-storepass", "password")
  keytool("-exportcert", "-alias", "s3proxy", "-keystore", "keystore.p12", "-storepass", "password", "-file", "s3proxy.cer")
  // The exported certificate goes into a PKCS12 store and a JKS store, both with the password
  // "password", which the trust store tests use.
  for ((name, kind) <- Seq("trust.p12" -> "PKCS12", "trust.jks" -> "JKS"))
    keytool("-importcert", "-noprompt", "-alias", "s3proxy", "-file", "s3proxy.cer", "-keystore", name, "-storetype", kind, "-storepass", "password")

  // The jclouds filesystem provider serves buckets as the sub-folders of basedir, and the keystore
  // serves the HTTPS endpoint.
  Files.writeString(folder.resolve("s3proxy.properties"),
    s"""s3proxy.endpoint=$url
       |s3proxy.secure-endpoint=$secureUrl
       |s3proxy.keystore-path=${folder.resolve("keystore.p12")}
       |s3proxy.keystore-password=password
       |s3proxy.authorization=aws-v2-or-v4
       |s3proxy.identity=$identity
       |s3proxy.credential=$credential
       |jclouds.provider=filesystem
       |jclouds.filesystem.basedir=$buckets
       |""".stripMargin)

  /**
   * The jar path is relative, so the working directory must be the module root, and all proxy
   * output goes to s3proxy.log.
   */
  private val process = new ProcessBuilder(
    Paths.get(System.getProperty("java.home"), "bin", "java").toString, "-jar", "target/s3proxy/s3proxy.jar",
    "--properties", folder.resolve("s3proxy.properties").toString
  ).redirectErrorStream(true).redirectOutput(folder.resolve("s3proxy.log").toFile).start()

  private val deadline = System.currentTimeMillis() + 60000
  // Polls the HTTPS port every 200 ms. If the process has died or 60 seconds have passed, it fails
  // and includes the log.
  while (Try(new Socket("127.0.0.1", securePort).close()).isFailure) {
    require(process.isAlive && System.currentTimeMillis() < deadline, "S3Proxy did not start: " + Files.readString(folder.resolve("s3proxy.log")))
    Thread.sleep(200)
  }

  override def close(): Unit = process.destroy()
}
