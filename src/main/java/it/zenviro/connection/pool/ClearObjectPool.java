package it.zenviro.connection.pool;

/**
 * A simple class. The application can send this object through the CDI bus in
 * order to clear immediately the connection pool.
 */
public class ClearObjectPool {	
}
