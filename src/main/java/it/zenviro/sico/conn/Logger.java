/*
 * Receives a Request before its response is awaited and again after it arrives.
 */
package it.zenviro.sico.conn;

public interface Logger {
	public void log(Request request);
}
