/*
 * Binds one fun to a connection and offers three ways to run it: as a parsed event stream, as the
 * raw XML reply, or as an update whose reply is scanned for error messages. Each run asks the
 * connection for a fresh request id, so the same statement can be executed repeatedly.
 */
package it.zenviro.loocup.connector.impl;

import it.zenviro.loocup.connector.PreparedStatement;
import it.zenviro.loocup.connector.TelbeTixException;
import it.zenviro.sico.conn.Request;
import it.zenviro.sico.conn.TelbetixConnectionHandler;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * A statement bound to a single fun, which can be executed multiple times.
 */
class PreparedStatementImpl
	extends StatementImpl
	implements PreparedStatement {

	/**
	 * A Messaggio element whose Livello attribute equals 90 marks an error, and its Testo
	 * attribute holds the error text.
	 */
	private static final String MESSAGGIO_TAG_NAME = "Messaggio";
	private static final String LIVELLO_ATTRIBUTE = "Livello";
	private static final String LIVELLO_ERRORE = "90";
	private static final String TESTO_ERRORE = "Testo";
	
	private String fun;

	PreparedStatementImpl() {
		//Empty constructor
	}

	PreparedStatementImpl(ConnectionImpl connection) {
		this();
		setConnection(connection);
	}

	PreparedStatementImpl(ConnectionImpl connection, String fun) {
		this(connection);
		this.fun = fun;
	}

	/** {@inheritDoc} */
	@Override
	public XMLEventReader executeQuery() {
		// Goes through the inherited createDocument, which also stores the raw reply as debug
		// info.
		return createDocument(fun);
	}
	
	/** {@inheritDoc} Execute the statement and returns the entire response as a Java String object */
	@Override
	public String executeToXMLString() {
		String xmlResponse = null;
		
		try {	
			ConnectionImpl connectionImpl = getConnection();
			// Ids come from a per-connection counter, so the first request on a new connection
			// gets 1 and the next gets 2.
			long requestId = connectionImpl.createRequestId();
		
			TelbetixConnectionHandler telbetixConnectionHandler = connectionImpl.getTelbetixConnectionHandler();
			Request request = new Request();
			request.setId(requestId);
			request.setFun(fun);
			telbetixConnectionHandler.writeToQueue(request);
		
			// The same Request, carrying the id set above, is passed to the read. Unlike
			// createDocument, this path leaves the debug info unchanged.
			xmlResponse = telbetixConnectionHandler.readFromQueue(request);
		} catch (Exception e) {
			throw new TelbeTixException(e);
		}
		
		return xmlResponse;
	}

	@Override
	public void executeUpdate() throws TelbeTixException {
		XMLEventReader xmlEventReader = null;
		try {
			xmlEventReader = executeQuery();
			// Events are read only to look for error messages, and nothing is returned. The reader
			// is closed in finally even when an error is thrown.
			while (xmlEventReader.hasNext()) {
				XMLEvent xmlEvent = xmlEventReader.nextEvent();
				handleEvent(xmlEvent);
			}
		} catch (XMLStreamException cause) {
			throw new TelbeTixException(cause);
		} finally {
			if (xmlEventReader != null) {
				try {
					xmlEventReader.close();
				} catch (XMLStreamException e) {
					throw new TelbeTixException(e);
				}
			}
		}
	}

	private static void handleEvent(XMLEvent xmlEvent)
		throws TelbeTixException {
		if (isStartMessaggioEvent(xmlEvent)) {
			handleStartMessaggioEvent(xmlEvent.asStartElement());
		}
	}

	private static void handleStartMessaggioEvent(StartElement startElement) {
		// Only level 90 stops the update; messages at any other level are passed over.
		if (LIVELLO_ERRORE.equals(startElement.
			getAttributeByName(new QName(LIVELLO_ATTRIBUTE)).getValue())) {
			throw new TelbeTixException(startElement.
				getAttributeByName(new QName(TESTO_ERRORE)).getValue());
		}
	}

	private static boolean isStartMessaggioEvent(XMLEvent xmlEvent) {
		if (xmlEvent.isStartElement()) {
			if (xmlEvent.asStartElement().getName().getLocalPart().
				equals(MESSAGGIO_TAG_NAME)) {
				return true;
			}
		}
		return false;
	}
}
