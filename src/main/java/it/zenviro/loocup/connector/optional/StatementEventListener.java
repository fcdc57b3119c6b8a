/*
 * Callbacks for a statement that is closed or fails within a pooled connection.
 */
package it.zenviro.loocup.connector.optional;

import java.util.EventListener;

public interface StatementEventListener extends EventListener {
	public void statementClosed(StatementEvent event);
	public void statementErrorOccurred(StatementEvent event);
}
