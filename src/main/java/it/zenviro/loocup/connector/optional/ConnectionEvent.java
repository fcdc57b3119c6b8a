/*
 * Event object handed to connection listeners; its source is the pooled connection, and it may
 * carry the exception behind an error.
 */
package it.zenviro.loocup.connector.optional;

import it.zenviro.loocup.connector.TelbeTixException;

import java.util.EventObject;

public class ConnectionEvent extends EventObject {


	private static final long serialVersionUID = 1L;
	private TelbeTixException ex;

	public ConnectionEvent(PooledConnection con, TelbeTixException ex) {
		super(con);
		this.ex = ex;
	}

	/**
	 * Leaves the exception null, as a close notification needs no cause.
	 */
	public ConnectionEvent(PooledConnection con) {
		super(con);
	}

	public TelbeTixException getTelbeTixException() {
		return ex;
	}
}
