/*
 * Reads an answer's text as StAX events through the default XMLInputFactory, passing every call on
 * unchanged.
 */
package it.zenviro.loocup.connector.reader;

import java.io.Reader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.util.EventReaderDelegate;

/**
 * The XML events of an answer's text.
 */
public class TelbetixEventReader extends EventReaderDelegate {

	public TelbetixEventReader(Reader reader) throws XMLStreamException {
		// A new factory is looked up on each construction.
		super(XMLInputFactory.newInstance().createXMLEventReader(reader));
	}
}
