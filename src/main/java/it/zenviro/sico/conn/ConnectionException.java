package it.zenviro.sico.conn;

/**
 * Opening or ending a server session failed.
 */
public class ConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Two forms: a text alone, or a wrapped cause whose message it takes.
	 */
	public ConnectionException(String message) {
		super(message);
	}

	public ConnectionException(Throwable cause) {
		super(cause);
	}
}
