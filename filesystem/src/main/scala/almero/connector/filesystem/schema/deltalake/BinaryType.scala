/*
 * Delta's binary primitive, mapped to the connector's binary data type.
 */
package almero.connector.filesystem.schema.deltalake

import almero.connector.source.datatype

case object BinaryType extends NativeType("binary", datatype.BinaryType)
