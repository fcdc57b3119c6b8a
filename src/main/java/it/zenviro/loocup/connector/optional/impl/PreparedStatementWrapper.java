package it.zenviro.loocup.connector.optional.impl;

import it.zenviro.loocup.connector.PreparedStatement;
import it.zenviro.loocup.connector.TelbeTixException;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;

public class PreparedStatementWrapper extends StatementWrapper  implements PreparedStatement {

	/**
	 * getInstance method: called from logical Connection handle to instanciate
	 * a PreparedStatementWrapper initializing the underlying statement and the
	 * reference to the PooledConnectionImpl object
	 *
	 * @param pooledConnection
	 *            reference to the PooledConnectionImpl
	 * @param preparedStatement
	 *            reference to the underlying prepared statement
	 * @throws TelbeTixException
	 */
	protected static PreparedStatementWrapper getInstance(
			PooledConnectionImpl pooledConnection,
			PreparedStatement preparedStatement) throws TelbeTixException {
		return new PreparedStatementWrapper(pooledConnection, preparedStatement);
	}


	/**
	 * Kept with its PreparedStatement type because the parent's field is private and typed as
	 * Statement. It is the same object passed to super.
	 */
	private final PreparedStatement preparedStatement;

	/**
	 * Constructor
	 *
	 * @param pooledConnection
	 *            reference to the PooledConnectionImpl
	 * @param preparedStatement
	 *            reference to the underlying prepared statement
	 */
	protected PreparedStatementWrapper(PooledConnectionImpl pooledConnection,
			PreparedStatement preparedStatement) {
		super(pooledConnection,preparedStatement);
		this.preparedStatement=preparedStatement;
	}


	/*
	 * (non-Javadoc)
	 *
	 * @see it.zenviro.loocup.connector.PreparedStatement#executeQuery()
	 */
	@Override
	public XMLEventReader executeQuery() throws XMLStreamException {
		try {
			return preparedStatement.executeQuery();
		} catch (TelbeTixException telbeTixEx) {
			checkAndFireConnectionError(telbeTixEx);
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see it.zenviro.loocup.connector.PreparedStatement#executeToXMLString()
	 */
	@Override
	public String executeToXMLString() {
		try {
			return preparedStatement.executeToXMLString();
		} catch (TelbeTixException telbeTixEx) {
			checkAndFireConnectionError(telbeTixEx);
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see it.zenviro.loocup.connector.PreparedStatement#executeUpdate()
	 */
	@Override
	public void executeUpdate() throws TelbeTixException {
		try {
			// The exception is still rethrown after the error event fires.
			preparedStatement.executeUpdate();
		} catch (TelbeTixException telbeTixEx) {
			checkAndFireConnectionError(telbeTixEx);
		}
	}
}
