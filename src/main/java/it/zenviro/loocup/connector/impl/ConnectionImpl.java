package it.zenviro.loocup.connector.impl;

import it.zenviro.loocup.connector.Connection;
import it.zenviro.loocup.connector.PreparedStatement;
import it.zenviro.loocup.connector.Statement;
import it.zenviro.sico.conn.ConnectionException;
import it.zenviro.sico.conn.TelbetixConnectionHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This implementation is used to connect to telbetix and chain request and invoke
 * statements
 */
public class ConnectionImpl implements Connection {
	private static final Logger LOGGER =
	Logger.getLogger(ConnectionImpl.class.getName());
	private TelbetixConnectionHandler telbetixConnectionHandler;
	private boolean isClosed;
	private long requestId;

	/** {@inheritDoc} */
	@Override
	public void close() {
		// A failed disconnect is only logged; the connection is marked closed regardless, so
		// isClosed never reflects whether the server side really closed.
		try {
			telbetixConnectionHandler.disconnect();
		} catch (ConnectionException e) {
			LOGGER.log(Level.SEVERE, e.getMessage());
		}

		isClosed = true;
	}

	/** {@inheritDoc} */
	@Override
	public Statement createStatement() {
		// Statements keep a reference to this connection and draw request ids from it.
		return new StatementImpl(this);
	}

	/** {@inheritDoc} */
	@Override
	public String getMetaData() {
		// Returns the response captured by the handler at environment change, not a fresh server
		// call.
		return getTelbetixConnectionHandler().getResponseFromChangeEnv();
	}

	/**
	 * Gets the telbetix connection handler.
	 *
	 * @return the telbetix connection handler
	 */
	public TelbetixConnectionHandler getTelbetixConnectionHandler() {
		return telbetixConnectionHandler;
	}

	/** {@inheritDoc} */
	@Override
	public String getUsername() {
		return getTelbetixConnectionHandler().getUser();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isClosed() {
		return isClosed;
	}

	/** {@inheritDoc} */
	@Override
	public PreparedStatement prepareStatement(String funAsString) {
		LOGGER.log(Level.FINE, "Preparing statement for fun: {0}",
			funAsString);
		return new PreparedStatementImpl(this, funAsString);
	}

	/**
	 * Sets the telbetix connection handler.
	 *
	 * @param telbetixConnectionHandler the new telbetix connection handler
	 */
	public void setTelbetixConnectionHandler(TelbetixConnectionHandler
		telbetixConnectionHandler) {
		this.telbetixConnectionHandler = telbetixConnectionHandler;
	}

	/**
	 * Returns the next request id of this connection.
	 *
	 * @return the request id
	 */
	public long createRequestId() {
		// Pre-increment, so the first id is 1 and each request gets a distinct id within this
		// connection; the counter is not synchronized.
		return ++requestId;
	}
}
