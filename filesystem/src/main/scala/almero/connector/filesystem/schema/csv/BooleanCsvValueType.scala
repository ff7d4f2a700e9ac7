/*
 * A case object that marks the boolean type among scalar CSV value types.
 */
package almero.connector.filesystem.schema.csv

case object BooleanCsvValueType extends ScalarCsvValueType
