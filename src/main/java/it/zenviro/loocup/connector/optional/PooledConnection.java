/*
 * Contract for a physical connection that gives out logical Connection handles and tells
 * registered connection and statement listeners about closes and errors.
 */
package it.zenviro.loocup.connector.optional;

import it.zenviro.loocup.connector.Connection;

public interface PooledConnection {

	public void addConnectionEventListener(ConnectionEventListener listener);
	public void addStatementEventListener(StatementEventListener listener);
	public void close();
	public Connection getConnection();
	public void removeConnectionEventListener(ConnectionEventListener listener);
	public void removeStatementEventListener(StatementEventListener listener);

}
