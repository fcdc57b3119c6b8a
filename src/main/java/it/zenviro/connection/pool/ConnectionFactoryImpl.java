/*
 * Keeps a commons-pool2 GenericObjectPool of pooled connections in an application-scoped CDI bean
 * that is also the pool's factory and the connections' event listener. init reads the pool limits
 * and server settings from the injected Configuration, builds the pool, then builds the datasource
 * that create draws new connections from. getConnection borrows from the pool. Each pooled
 * connection reports back through connectionClosed, which returns it to the pool, or through
 * connectionErrorOccurred, which invalidates it so the pool calls destroyObject. A background
 * evictor checks idle connections with validateObject, and a ClearObjectPool CDI event or bean
 * destruction empties the pool.
 */
package it.zenviro.connection.pool;

import it.zenviro.connection.util.ConnectionValidator;
import it.zenviro.loocup.connector.Connection;
import it.zenviro.loocup.connector.ConnectionFactory;
import it.zenviro.loocup.connector.TelbetixConnectionException;
import it.zenviro.loocup.connector.optional.ConnectionEvent;
import it.zenviro.loocup.connector.optional.ConnectionEventListener;
import it.zenviro.loocup.connector.optional.ConnectionPoolDatasource;
import it.zenviro.loocup.connector.optional.PooledConnection;

import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.event.Observes;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;

@ApplicationScoped
public class ConnectionFactoryImpl extends BasePooledObjectFactory<PooledConnection>
implements ConnectionFactory, ConnectionEventListener {
	
	/** {@inheritDoc} */
	@Override
	public void connectionClosed(ConnectionEvent event) {
		// The event source is the pooled connection this bean registered itself on in create.
		// Handing it back to the pool instead of closing it lets it be borrowed again.
		PooledConnection pooledConnection = (PooledConnection) event.getSource();
		try {
			getObjectPool().returnObject(pooledConnection);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void connectionErrorOccurred(ConnectionEvent event) {
		LOGGER.warning("Connection error occurred");
		PooledConnection pooledConnection = (PooledConnection) event.getSource();
		try {
			// Invalidating removes the connection from the pool's count and has the pool call
			// destroyObject, so a broken connection is not handed out again.
			getObjectPool().invalidateObject(pooledConnection);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/*TelbetixConnection*/
	private ConnectionPoolDatasource connectionPoolDatasource;

	/** {@inheritDoc} */
	@Override
	public PooledConnection create() throws TelbetixConnectionException {
		PooledConnection pooledConnection = connectionPoolDatasource.getPooledConnection();
		
		// Registration is what routes later close and error events to connectionClosed and
		// connectionErrorOccurred.
		pooledConnection.addConnectionEventListener(this);
		
		return pooledConnection;
	}

	private void setObjectPool(ObjectPool<PooledConnection> objectPool) {
		this.objectPool = objectPool;
	}

	@Override
	public PooledObject<PooledConnection> wrap(PooledConnection obj) {
		return new DefaultPooledObject<PooledConnection>(obj);
	}
	
	private static final long serialVersionUID = 1L;
	private ObjectPool<PooledConnection> objectPool;
	private static final int A_MINUTE_IN_MILLIS = 60000;

	@Inject
	private Instance<Configuration> configurationInstance;

	/**
	 * 2 * 60000 = 120000 ms, so the evictor wakes every two minutes.
	 */
	private final int TIME_BETWEEN_EVICTION_RUNS_MILLIS = 2 * A_MINUTE_IN_MILLIS;

	private static final Logger LOGGER = Logger.getLogger(ConnectionFactoryImpl.class.getName());

	private ObjectPool<PooledConnection> createGenericObjectPool(Integer minIdle, Integer maxIdle, Integer maxTotal) {
		GenericObjectPool<PooledConnection> op = new GenericObjectPool<PooledConnection>(this);
		op.setTimeBetweenEvictionRunsMillis(TIME_BETWEEN_EVICTION_RUNS_MILLIS);
		// With testWhileIdle, each eviction run checks up to 4 idle connections through
		// validateObject, which can wait up to 40 seconds each, and destroys those that fail.
		op.setTestWhileIdle(true);
		op.setMinIdle(minIdle);
		op.setMaxIdle(maxIdle);
		op.setMaxTotal(maxTotal);
		// When all maxTotal connections are borrowed, borrowObject blocks for at most one minute
		// before failing, and getConnection turns that failure into a ConnectionPoolException.
		op.setMaxWaitMillis(A_MINUTE_IN_MILLIS);
		op.setNumTestsPerEvictionRun(4);
		return op;
  	}
		
	public void destroyObject(PooledObject<PooledConnection> obj) {
		LOGGER.finer("Destroing connection...");
		PooledConnection pooledConnection = obj.getObject();
		pooledConnection.close();
	}
	
	/**
	 * Clears the idle connections of the pool when a ClearObjectPool event is fired.
	 *
	 * @param clearObjectPool
	 * @throws UnsupportedOperationException
	 * @throws Exception
	 */
	public void clear(@Observes ClearObjectPool clearObjectPool) throws UnsupportedOperationException, Exception {
		// Only idle connections are destroyed; borrowed ones stay with their callers.
		getObjectPool().clear();
	}
	
	public Connection getConnection() throws ConnectionPoolException {
		LOGGER.fine(new StringBuilder().append("Num active: ").append(getObjectPool().getNumActive()).toString());
		LOGGER.fine(new StringBuilder().append("Num idle: ").append(getObjectPool().getNumIdle()).toString());

		Connection connection = null;
		try {
			// The caller gets the plain Connection of the borrowed pooled connection. Any failure,
			// including a timeout on an exhausted pool, becomes a ConnectionPoolException.
			connection = getObjectPool().borrowObject().getConnection();		
		} catch (Exception e) {
			throw new ConnectionPoolException(e);
		}
		return connection;
	}

	private ObjectPool<PooledConnection> getObjectPool() {
		return objectPool;
	}
	
	/**
	 * Initializes the pool and the datasource from the configuration.
	 */
	@PostConstruct
	public void init() {
		
		Configuration configuration = configurationInstance.get();

		// Each limit keeps its default when the configuration returns null, so a configuration
		// with no limits gives minIdle 4, maxIdle 8 and maxTotal 16.
		Integer minIdle = 4; /*valore iniziale*/
		if (configurationInstance.get().getMinIdle() != null) {
			minIdle = configurationInstance.get().getMinIdle();
		}

		Integer maxIdle = 8; /*valore iniziale*/
		if (configurationInstance.get().getMaxIdle() != null) {
			maxIdle = configurationInstance.get().getMaxIdle();
		}
		
		Integer maxTotal = 16; /*valore iniziale*/
		if (configurationInstance.get().getMaxTotal() != null) {
			maxTotal = configurationInstance.get().getMaxTotal();
		}

		setObjectPool(createGenericObjectPool(minIdle, maxIdle, maxTotal));
			
		// create reads this datasource, so it must be set before the pool is first asked to make a
		// connection.
		connectionPoolDatasource = new ConnectionPoolDatasource();
		connectionPoolDatasource.setServerName(configuration.getServerName());
		connectionPoolDatasource.setUser(configuration.getUserName());
		connectionPoolDatasource.setPassword(configuration.getPassword());
		connectionPoolDatasource.setEnv(configuration.getEnvironment());
		connectionPoolDatasource.setCCSID(configuration.getCCSID());
		connectionPoolDatasource.setLogger(configuration.getLogger());		
		connectionValidator = new ConnectionValidator();
	}
	
	private ConnectionValidator connectionValidator;
	
	/**
	 * Releases all resources held.
	 */
	@PreDestroy
	public void shutdown() {
		try {
			ObjectPool<PooledConnection> pool = getObjectPool();
			// clear destroys the idle connections before close shuts the pool. Failures are only
			// printed.
			pool.clear();
			pool.close();		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean validateObject(PooledObject<PooledConnection> obj) {
			return connectionValidator.isValid(obj.getObject().getConnection());
	}	
}
