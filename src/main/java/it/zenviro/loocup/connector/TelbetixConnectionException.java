package it.zenviro.loocup.connector;

/**
 * A connection to the server could not be opened.
 */
public class TelbetixConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked, unlike TelbeTixException; a failed connect arrives here with a ConnectionException
	 * as cause.
	 */
	public TelbetixConnectionException(Throwable cause) {
		super(cause);
	}
}
