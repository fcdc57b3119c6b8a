package it.zenviro.loocup.connector;

/**
 * A session on the server, on which funs are run.
 */
public interface Connection {
	public void close() throws TelbeTixException;
	public Statement createStatement() throws TelbeTixException;
	/**
	 * Null when no environment was set; otherwise the server's text from changing it.
	 */
	public String getMetaData();
	public String getUsername();
	public boolean isClosed() throws TelbeTixException;
	public PreparedStatement prepareStatement(String fun) throws TelbeTixException;
}
