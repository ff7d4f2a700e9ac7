package almero.connector.filesystem.inventory

import almero.connector.filesystem.FileSystemCommonConfiguration
import almero.connector.filesystem.schema.*
import almero.connector.source.PropertyValues

import java.util.regex.Pattern

/**
 * The files of a format: filePattern matches a whole file name, its group 1 being the base name.
 */
final case class ExtensionRule(filePattern: Pattern, format: FileFormatWithExtension) {
  override def toString: String = s"${format.name}: ${filePattern.pattern}"
}

/** The rule of each format, from its setting, else the deprecated configuration, else its own extension. */
final class ExtensionRules(config: PropertyValues) {
  /** Compressed variants of the formats whose extractors decompress their stream. */
  private val compressed: Set[FileFormatWithExtension] = Set(CsvFileFormat, JsonFileFormat, XmlFileFormat)

  val all: Vector[ExtensionRule] = FileFormatWithExtension.all.map { format =>
    val extensions = config(FileSystemCommonConfiguration.extensionsConf(format))
      .map(_.split("[|\\s]+").toVector.filter(_.nonEmpty))
      .orElse(RetroCompatibleConfig.oldExtensionConfig(format.extension))
      .getOrElse(Vector(format.extension))
    val suffix = if (compressed(format)) "(?:\\.gz|\\.bz2)?" else ""
    ExtensionRule(Pattern.compile(s"(.+)\\.(?:${extensions.map(Pattern.quote).mkString("|")})$suffix"), format)
  }

  def rule(format: FileFormatWithExtension): ExtensionRule = all.find(_.format == format).get

  override def toString: String = all.mkString("[", ", ", "]")
}

object ExtensionRules {
  def apply(config: PropertyValues): ExtensionRules = new ExtensionRules(config)
}
