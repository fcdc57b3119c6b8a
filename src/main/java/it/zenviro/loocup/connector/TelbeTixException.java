package it.zenviro.loocup.connector;

/**
 * Unchecked failure of a connection, statement or server answer.
 */
public class TelbeTixException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Callers compare this message with the server's error text, so keep it unaltered.
	 */
	public TelbeTixException(String message) {
		super(message);
	}

	public TelbeTixException(Throwable cause) {
		super(cause);
	}
}
