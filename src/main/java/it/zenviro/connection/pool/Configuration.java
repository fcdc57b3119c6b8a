package it.zenviro.connection.pool;

import it.zenviro.sico.conn.Logger;

import java.io.Serializable;

/**
 * The interface Configuration containing methods for getting environment, password,
 * serverName and userName of TelbetixConnection.
 */
public interface Configuration extends Serializable {
	
	/**
	 * Gets the environment.
	 *
	 * @return the environment
	 */
	public String getEnvironment();
	
	/**
	 * Gets the password.
	 *
	 * @return the password
	 */
	public String getPassword();
	
	/**
	 * Gets the server name.
	 *
	 * @return the server name
	 */
	public String getServerName();
	
	/**
	 * Gets the user name.
	 *
	 * @return the user name
	 */
	public String getUserName();
	
	/**
	 * Gets the logger.
	 *
	 * @return the logger
	 */
	public Logger getLogger();
	
	/**
	 * Gets the ccsid.
	 *
	 * @return the ccsid
	 */
	public Integer getCCSID();
	
	/**
	 * Gets the minimum number of idle connections in the pool.
	 *
	 * @return the min idle
	 */
	public Integer getMinIdle();
	
	/**
	 * Gets the maximum number of idle connections in the pool.
	 *
	 * @return the max idle
	 */
	public Integer getMaxIdle();
	
	/**
	 * Gets the maximum number of connections in the pool.
	 *
	 * @return the max total
	 */
	public Integer getMaxTotal();

}
