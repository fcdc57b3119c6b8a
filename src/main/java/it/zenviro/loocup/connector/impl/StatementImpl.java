package it.zenviro.loocup.connector.impl;

import it.zenviro.loocup.connector.TelbeTixException;
import it.zenviro.loocup.connector.Statement;
import it.zenviro.loocup.connector.reader.TelbetixEventReader;
import it.zenviro.sico.conn.Request;
import it.zenviro.sico.conn.TelbetixConnectionHandler;

import java.io.Reader;
import java.io.StringReader;
import java.util.logging.Logger;

import javax.xml.stream.FactoryConfigurationError;

/**
 * The Class StatementImpl that is used to create and invoke telbetix fun.
 */
class StatementImpl implements Statement {
	private ConnectionImpl connection;
	private String debugInfo;
	private static final Logger LOGGER = Logger.getLogger(StatementImpl.class.getName());

	/**
	 * Instantiates a new StatementImpl.
	 */
	StatementImpl() {
		//Empty constructor
	}

	/**
	 * Instantiates a new StatementImpl.
	 *
	 * @param connection the connection
	 */
	StatementImpl(ConnectionImpl connection) {
		this();
		setConnection(connection);
	}

	/**
	 * Starts the execution of the fun calling the telbetix server.
	 *
	 * @param fun the fun
	 * @return the telbetix event reader
	 */
	TelbetixEventReader createDocument(String fun) throws FactoryConfigurationError {
		// Sends one request for the fun over this statement's connection and returns a reader over
		// the full response, which is buffered as a string first.
		TelbetixEventReader xmlEventReader = null;
		try {
			ConnectionImpl connectionImpl = getConnection();
			
			// Each execution takes a new id from the shared connection, so several statements on
			// one connection get distinct ids.
			long requestId = connectionImpl.createRequestId();
			
			TelbetixConnectionHandler telbetixConnectionHandler = connectionImpl.getTelbetixConnectionHandler();
			Request request = new Request();
			request.setId(requestId);
			request.setFun(fun);
			telbetixConnectionHandler.writeToQueue(request);
	
			String xmlAsString= telbetixConnectionHandler.readFromQueue(request);
			
			// Keeps the raw response so getDebugInfo returns the result of the latest execution
			// only.
			setDebugInfo(xmlAsString);
			
			Reader reader = new StringReader(xmlAsString);
            LOGGER.finest(new StringBuilder().append("Getting the whole xml as string").append(xmlAsString).toString());
			xmlEventReader = new TelbetixEventReader(reader);
		} catch (Exception ce) {
			// Any failure while writing, reading or building the reader is wrapped in an unchecked
			// TelbeTixException.
			throw new TelbeTixException(ce);
		}

		return xmlEventReader;
	}
	
	/** {@inheritDoc} */
	@Override
	public TelbetixEventReader executeQuery(String funz) throws FactoryConfigurationError{
		LOGGER.fine(new StringBuilder().append("Executing fun:").append(funz).toString());
		// The fun passed here is not stored, unlike in PreparedStatementImpl.
		return createDocument(funz);
	}
			
	/**
	 * Gets the connection.
	 *
	 * @return the connection
	 */
	ConnectionImpl getConnection() {
		return connection;
	}

	/**
	 * Returns the result of execution in raw format it is useful for logging or debugging purposes
	 * 
	 * @return The result of the fun executed as raw string
	 */
	@Override
	public String getDebugInfo() {
		return debugInfo;
	}
	
	/**
	 * Sets the the result of execution
	 * 
	 * @param debugInfo The result of the fun executed as raw string
	 */
	public void setDebugInfo(String debugInfo) {
		this.debugInfo = debugInfo;
	}
	
	/**
	 * Sets the connection.
	 *
	 * @param connection the new connection
	 */
	void setConnection(ConnectionImpl connection) {

		this.connection = connection;
	}
}
