package it.zenviro.loocup.connector.optional.impl;

import it.zenviro.loocup.connector.Connection;
import it.zenviro.loocup.connector.PreparedStatement;
import it.zenviro.loocup.connector.TelbeTixException;
import it.zenviro.loocup.connector.Statement;

/**
 * Logical handle over the shared physical connection. Closing it only invalidates this handle; the
 * physical connection stays open for the pool.
 */
public class ConnectionWrapper extends WrapperBase implements Connection {

	/**
	 * getInstance method: called from PooledConnectionImpl. Instanciate a
	 * ConnectionWrapper object initializing the underlying connection and the
	 * reference to the PooledConnectionImpl object
	 * 
	 * @param pooledConnection
	 *            reference to the PooledConnectionImpl
	 * @param telbetixConnection
	 *            reference to the underlying connection
	 * @throws TelbeTixException
	 */
	protected static ConnectionWrapper getInstance(PooledConnectionImpl pooledConnection,
			Connection telbetixConnection) throws TelbeTixException {
		return new ConnectionWrapper(pooledConnection, telbetixConnection);
	}

	/* Reference to the underlying connection */
	protected Connection physicalConnection = null;

	/* Private members used by the connection wrapper itself */
	private final String invalidHandleStr = "Logical handle no longer valid";

	private boolean closed;

	/**
	 * Constructor: it instanciates a ConnectionWrapper object initializing the
	 * underlying connection and the reference to the PooledConnectionImpl
	 * object
	 * 
	 * @param pooledConnection
	 *            reference to the PooledConnectionImpl
	 * @param telbeTixConnection
	 *            reference to the underlying connection
	 * @throws TelbeTixException
	 */
	public ConnectionWrapper(PooledConnectionImpl pooledConnection, Connection telbeTixConnection)
			throws TelbeTixException {
		super(pooledConnection);
		physicalConnection = telbeTixConnection;
		closed = false;

	}

	/**
	 * Guards only the calls that create statements. getMetaData and getUsername still delegate
	 * after close.
	 */
	protected void checkClosed() throws TelbeTixException {
		if (closed) {
			throw new TelbeTixException(invalidHandleStr);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * it.zenviro.loocup.connector.Connection#close() It marks the connection
	 * logical handle as closed
	 */
	@Override
	public void close() throws TelbeTixException {
		close(true);
	}

	/**
	 * Locks on pooledConnection, which is the lock its synchronized methods use, so closing a
	 * handle cannot interleave with the pool handing out a new one. A second close returns early
	 * and fires no second event. The pool passes false when it replaces a handle, so listeners
	 * only hear about closes the client made.
	 */
	protected void close(boolean fireClosedEvent) throws TelbeTixException {
		synchronized (pooledConnection) {
			if (closed) {
				return;// already closed
			}
			if (fireClosedEvent) {
				// The event fires before the flag is set. If a listener throws, the handle stays
				// open.
				pooledConnection.callConnectionEventListeners(
						PooledConnectionImpl.CONNECTION_EVENT.CONNECTION_CLOSED_EVENT, null);
			}

			closed = true;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see it.zenviro.loocup.connector.Connection#createStatement()
	 */
	@Override
	public Statement createStatement() throws TelbeTixException {
		checkClosed();
		try {
			return StatementWrapper.getInstance(pooledConnection, physicalConnection.createStatement());
		} catch (TelbeTixException telbeTixException) {
			checkAndFireConnectionError(telbeTixException);
			// Never reached, because checkAndFireConnectionError always throws.
			return null;
		}
	}

	@Override
	public String getMetaData() {
		return physicalConnection.getMetaData();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see it.zenviro.loocup.connector.Connection#getUsername() Return the
	 * currently connected user.
	 */
	@Override
	public String getUsername() {
		return physicalConnection.getUsername();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see it.zenviro.loocup.connector.Connection#isClosed() Test if the current
	 * connection logical handle is closed.
	 */
	@Override
	public boolean isClosed() throws TelbeTixException {
		// True when this handle was closed, or when the physical connection reports closed.
		return (closed || physicalConnection.isClosed());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * it.zenviro.loocup.connector.Connection#prepareStatement(java.lang.String)
	 */
	@Override
	public PreparedStatement prepareStatement(String fun) throws TelbeTixException {
		checkClosed();
		try {
			return PreparedStatementWrapper.getInstance(pooledConnection, physicalConnection.prepareStatement(fun));
		} catch (TelbeTixException telbeTixException) {
			checkAndFireConnectionError(telbeTixException);
			return null;
		}
	}

}
