/*
 * Wraps an XMLEventReader as an iterator with pushback: events rewound onto a stack are handed out
 * again, newest first, before further events come from the underlying reader.
 */
package almero.connector.filesystem.schema.xml

import javax.xml.stream.XMLEventReader
import javax.xml.stream.events.XMLEvent
import scala.collection.Iterator
import scala.collection.mutable

class XmlEventRewindingReader(private val reader: XMLEventReader) extends AutoCloseable with Iterator[XMLEvent] {

  // Events pushed back are handed out again before reading further from the underlying reader
  private val back: mutable.Stack[XMLEvent] = mutable.Stack()

  override def hasNext: Boolean = back.nonEmpty || reader.hasNext

  override def next(): XMLEvent =
    if (back.nonEmpty) {
      back.pop()
    } else {
      reader.nextEvent()
    }

  def rewind(event: XMLEvent): Unit = back.push(event)

  /**
   * Elements are pushed in iteration order, so rewinding a, b returns b before a; pass events
   * reversed to replay them in their order.
   */
  def rewind(event: IterableOnce[XMLEvent]): Unit = back.pushAll(event)

  override def close(): Unit = {
    reader.close()
  }
}
