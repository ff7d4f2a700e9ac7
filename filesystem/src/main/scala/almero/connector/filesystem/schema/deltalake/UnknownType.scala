package almero.connector.filesystem.schema.deltalake

import almero.connector.source.datatype

/** A type name that Delta has and this reader does not know. */
case object UnknownType extends NativeType("unknown", datatype.StringType)
