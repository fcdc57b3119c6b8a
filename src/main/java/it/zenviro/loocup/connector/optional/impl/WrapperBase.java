package it.zenviro.loocup.connector.optional.impl;

import it.zenviro.loocup.connector.TelbeTixException;

abstract class WrapperBase { 


	protected final PooledConnectionImpl pooledConnection;

	/**
	 * Always throws telbeTixEx. When there is no pooled connection, the exception is only rethrown,
	 * with no event.
	 */
	protected void checkAndFireConnectionError(TelbeTixException telbeTixEx)
			throws TelbeTixException {
		if (pooledConnection != null) {
			pooledConnection.callConnectionEventListeners(
					PooledConnectionImpl.CONNECTION_EVENT.CONNECTION_ERROR_EVENT, telbeTixEx);
		}
		throw telbeTixEx;
	}

	protected WrapperBase(PooledConnectionImpl pooledConnection) {
		this.pooledConnection = pooledConnection;

	}

}
