/*
 * Wraps one physical connection and gives out ConnectionWrapper logical handles over it, with at
 * most one valid at a time, because getConnection silently closes the previous handle before
 * building the next. Wrappers report back through callConnectionEventListeners, which builds one
 * ConnectionEvent and passes it to every registered listener as a close or an error. close shuts
 * the physical connection and sets both listener sets to null; after that, adds and removes are
 * ignored, and getConnection fails with an error event that reaches no listener.
 */
package it.zenviro.loocup.connector.optional.impl;

import it.zenviro.loocup.connector.Connection;
import it.zenviro.loocup.connector.TelbeTixException;
import it.zenviro.loocup.connector.impl.ConnectionImpl;
import it.zenviro.loocup.connector.optional.ConnectionEvent;
import it.zenviro.loocup.connector.optional.ConnectionEventListener;
import it.zenviro.loocup.connector.optional.PooledConnection;
import it.zenviro.loocup.connector.optional.StatementEventListener;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class PooledConnectionImpl implements PooledConnection {

	/**
	 * Enum representing the two connection staus events
	 */
	public enum CONNECTION_EVENT {
		/**
		 * Picks which listener callback callConnectionEventListeners invokes.
		 */
		CONNECTION_ERROR_EVENT, CONNECTION_CLOSED_EVENT;
	}

	/**
	 * Builds a new instance on each call; nothing is cached.
	 */
	public static PooledConnectionImpl getInstance(ConnectionImpl connection) throws TelbeTixException {
		return new PooledConnectionImpl(connection);
	}

	/* List of registered connection listeners */
	private Set<ConnectionEventListener> connectionEventListeners;

	/* List of registered statement listeners */
	private Set<StatementEventListener> statementEventListeners;

	/*
	 * Logical handle (ConnectionWrapper) currently handed out; it is closed
	 * when a new one is requested.
	 */
	private ConnectionWrapper logicalHandle = null;

	/* Reference to the TELBETIX (physical) connection */
	private Connection physicalConn;

	/**
	 * Constructor invoked by getInstance method and initializing the underlying
	 * connection
	 * 
	 * @param connection
	 *            reference to the underlying connection
	 */
	public PooledConnectionImpl(ConnectionImpl connection) {
		physicalConn = connection;
		connectionEventListeners = new HashSet<ConnectionEventListener>();
		statementEventListeners = new HashSet<StatementEventListener>();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * it.zenviro.loocup.connector.optional.PooledConnection#addConnectionEventListener
	 * (it.zenviro.loocup.connector.optional.ConnectionEventListener)
	 */
	@Override
	public void addConnectionEventListener(ConnectionEventListener listener) {
		// The set is null after close, so a listener registered then is silently dropped, and the
		// HashSet ignores a listener added twice.
		if (connectionEventListeners != null) {
			connectionEventListeners.add(listener);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * it.zenviro.loocup.connector.optional.PooledConnection#addStatementEventListener
	 * (it.zenviro.loocup.connector.optional.StatementEventListener)
	 */
	@Override
	public void addStatementEventListener(StatementEventListener listener) {
		if (statementEventListeners != null) {
			statementEventListeners.add(listener);
		}
	}

	/*
	 * Notifies every registered connection listener of the given event type.
	 */
	protected synchronized void callConnectionEventListeners(CONNECTION_EVENT eventType,
			TelbeTixException ex) {
		// Null only after close, so events fired then reach no one.
		if (connectionEventListeners == null) {
			return;
		}
		Iterator<ConnectionEventListener> iterator = connectionEventListeners.iterator();
		// One event is shared by all listeners; its exception is null for the close notices that
		// ConnectionWrapper sends.
		ConnectionEvent connectionEvent = new ConnectionEvent(this, ex);
		while (iterator.hasNext()) {
			ConnectionEventListener connectionEventListener = iterator.next();
			// A null eventType matches neither branch and notifies no listener.
			if (CONNECTION_EVENT.CONNECTION_CLOSED_EVENT.equals(eventType)) {
				connectionEventListener.connectionClosed(connectionEvent);
			} else if (CONNECTION_EVENT.CONNECTION_ERROR_EVENT.equals(eventType)) {
				connectionEventListener.connectionErrorOccurred(connectionEvent);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see it.zenviro.loocup.connector.optional.PooledConnection#close()
	 */
	@Override
	public synchronized void close() {
		// The null checks make a second close do nothing, and the nulled connection makes later
		// getConnection calls fail.
		if (physicalConn != null) {
			// perform connection close
			physicalConn.close();
			physicalConn = null;
		}
		if (connectionEventListeners != null) {
			connectionEventListeners.clear();
			connectionEventListeners = null;
		}
		if (statementEventListeners != null) {
			statementEventListeners.clear();
			statementEventListeners = null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see it.zenviro.loocup.connector.optional.PooledConnection#getConnection()
	 */
	@Override
	public synchronized Connection getConnection() throws TelbeTixException {
		// The error goes to listeners before the throw, so a listener can drop this pooled
		// connection while the caller still gets the exception.
		if (physicalConn == null) {
			TelbeTixException telbeTixException = new TelbeTixException("Physical Connection doesn't exist");
			callConnectionEventListeners(CONNECTION_EVENT.CONNECTION_ERROR_EVENT, telbeTixException);
			throw telbeTixException;
		}

		try {
			if (logicalHandle != null) {
				// Passing false ends the old handle without a connection closed event, so
				// listeners see no close when a handle is replaced; calls on that handle then
				// fail.
				logicalHandle.close(false);
			}
			logicalHandle = ConnectionWrapper.getInstance(this, physicalConn);
		} catch (TelbeTixException telbeTixException) {
			// Any failure while building the wrapper is reported to listeners as a connection
			// error and then rethrown to the caller.
			callConnectionEventListeners(CONNECTION_EVENT.CONNECTION_ERROR_EVENT, telbeTixException);
			throw telbeTixException;
		}

		return logicalHandle;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * it.zenviro.loocup.connector.optional.PooledConnection#removeConnectionEventListener
	 * (it.zenviro.loocup.connector.optional.ConnectionEventListener)
	 */
	@Override
	public void removeConnectionEventListener(ConnectionEventListener listener) {
		if (connectionEventListeners != null) {
			connectionEventListeners.remove(listener);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * it.zenviro.loocup.connector.optional.PooledConnection#removeStatementEventListener
	 * (it.zenviro.loocup.connector.optional.StatementEventListener)
	 */
	@Override
	public void removeStatementEventListener(StatementEventListener listener) {
		if (statementEventListeners != null) {
			statementEventListeners.remove(listener);
		}
	}

}
