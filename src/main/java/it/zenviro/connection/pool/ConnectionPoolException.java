package it.zenviro.connection.pool;

/**
 * The pool could not hand out a connection.
 */
public class ConnectionPoolException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Only wraps a cause, so the real failure is found through getCause.
	 */
	public ConnectionPoolException(Throwable cause) {
		super(cause);
	}
}
