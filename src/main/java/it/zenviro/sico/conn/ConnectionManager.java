/*
 * Opens a session to the host from server credentials and returns it wrapped in a ConnectionImpl.
 * Both overloads build a TelbetixConnectionHandler, fill its settings, connect it and attach it to
 * the connection. The four-argument form passes a null environment, so no environment change is
 * sent after connecting.
 */
package it.zenviro.sico.conn;

import it.zenviro.loocup.connector.Connection;
import it.zenviro.loocup.connector.TelbetixConnectionException;
import it.zenviro.loocup.connector.impl.ConnectionImpl;

public class ConnectionManager {

	public static Connection getConnection(String serverName, String userName, String password, Integer ccsid) throws TelbetixConnectionException {
		return getConnection(serverName, userName, password, null, ccsid);
	}

	public static Connection getConnection(String serverName, String userName, String password, String environment, Integer ccsid) throws TelbetixConnectionException {
		TelbetixConnectionHandler telbetixConnectionHandler = new TelbetixConnectionHandler();
		telbetixConnectionHandler.setServer(serverName);
		// The user name is sent in upper case; a null name fails here with NullPointerException
		// before any connection is tried.
		telbetixConnectionHandler.setUser(userName.toUpperCase());
		telbetixConnectionHandler.setPassword(password);
		telbetixConnectionHandler.setEnv(environment);
		telbetixConnectionHandler.setCCSID(ccsid);
		// Connection failures are rewrapped so callers only deal with TelbetixConnectionException.
		try {
			telbetixConnectionHandler.connect();
		} catch (ConnectionException ex) {
			throw new TelbetixConnectionException(ex);
		}
		ConnectionImpl connection = new ConnectionImpl();
		connection.setTelbetixConnectionHandler(telbetixConnectionHandler);
		return connection;
	}
	
}
