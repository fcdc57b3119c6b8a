package it.zenviro.loocup.connector;

import it.zenviro.connection.pool.ConnectionPoolException;

import java.io.Serializable;

/**
 * Hands out connections; an application injects it.
 */
public interface ConnectionFactory extends Serializable {
	/**
	 * Close what this returns: closing hands the session back, and the next call reuses it.
	 */
	public Connection getConnection() throws ConnectionPoolException;
}
