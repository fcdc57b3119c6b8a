package com.sicosoftware.util.collections;

/**
 * Tells whether an object is still fit for use.
 */
public interface Validator<T> {
	/**
	 * ConnectionValidator answers false once its connection has been closed.
	 */
	public boolean isValid(T t);
}
