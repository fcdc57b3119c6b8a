/*
 * Event handed to statement listeners; its source is the pooled connection, and it holds the
 * prepared statement involved and, for errors, the exception.
 */
package it.zenviro.loocup.connector.optional;

import it.zenviro.loocup.connector.PreparedStatement;
import it.zenviro.loocup.connector.TelbeTixException;
import it.zenviro.loocup.connector.Statement;

import java.util.EventObject;

public class StatementEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private final TelbeTixException ex;
	private final PreparedStatement statement;

	public StatementEvent(PooledConnection con, PreparedStatement statement) {
		super(con);
		this.statement = statement;
		// Both fields are final, so the constructor without an error must still set the exception,
		// here to null.
		this.ex = null;
	}

	public StatementEvent(PooledConnection con, PreparedStatement statement,
			TelbeTixException exception) {
		super(con);
		this.statement = statement;
		this.ex = exception;
	}

	public TelbeTixException getTelbeTixException() {
		return ex;
	}

	public Statement getStatement() {
		return statement;
	}

}
