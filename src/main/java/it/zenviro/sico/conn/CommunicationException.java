package it.zenviro.sico.conn;

/**
 * Writing a request to, or reading an answer from, the session's queues failed.
 */
public class CommunicationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Only wraps the queue error; read it through getCause.
	 */
	public CommunicationException(Throwable cause) {
		super(cause);
	}
}
