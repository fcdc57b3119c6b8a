/*
 * Callbacks a pooled connection runs when its logical handle closes or an error occurs.
 */
package it.zenviro.loocup.connector.optional;

import java.util.EventListener;

public interface ConnectionEventListener extends EventListener {
	public void connectionClosed(ConnectionEvent event);
	public void connectionErrorOccurred(ConnectionEvent event);
}
