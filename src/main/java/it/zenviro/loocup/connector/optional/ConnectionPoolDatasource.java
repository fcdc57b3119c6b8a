/*
 * Keeps connection settings given through setters and turns them into pooled connections.
 * getPooledConnection opens a new physical connection through ConnectionManager with the stored
 * server, user, password, environment and CCSID, gives its handler the stored logger, and wraps it
 * in a PooledConnectionImpl. Every call opens a fresh connection, since no reusable connections
 * are kept here, so the setters must run before the first call.
 */
package it.zenviro.loocup.connector.optional;

import it.zenviro.loocup.connector.Connection;
import it.zenviro.loocup.connector.TelbetixConnectionException;
import it.zenviro.loocup.connector.impl.ConnectionImpl;
import it.zenviro.loocup.connector.optional.impl.PooledConnectionImpl;
import it.zenviro.sico.conn.ConnectionManager;
import it.zenviro.sico.conn.Logger;

public class ConnectionPoolDatasource {

	private String user;
	private String password;
	private String serverName;
	private String env;
	private Integer ccsid;
	private Logger logger;

	private Connection getConnection() throws TelbetixConnectionException {
		ConnectionImpl c = (ConnectionImpl) ConnectionManager.getConnection(
				getServerName(), getUser(), getPassword(), getEnv(), getCCSID());
		c.getTelbetixConnectionHandler().setLogger(getLogger());

		return c;

	}

	public String getEnv() {
		return env;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Synchronized, so concurrent callers read the settings and open connections one at a time.
	 */
	public synchronized PooledConnection getPooledConnection() throws TelbetixConnectionException {

		ConnectionImpl connection = (ConnectionImpl) getConnection();
		return PooledConnectionImpl.getInstance(connection);
	}

	public String getServerName() {
		return serverName;
	}

	public String getUser() {
		return user;
	}

	public void setEnv(String env) {
		this.env = env;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}


    public Integer getCCSID() {
            return ccsid;
    }

    public void setCCSID(Integer ccsid) {
            this.ccsid = ccsid;
    }


}
