/*
 * Logical statement given out by a ConnectionWrapper. It passes calls on to the underlying
 * statement, and when executeQuery fails with a TelbeTixException it reports a connection error to
 * the pooled connection's listeners through checkAndFireConnectionError before the exception
 * reaches the caller.
 */
package it.zenviro.loocup.connector.optional.impl;

import it.zenviro.loocup.connector.TelbeTixException;
import it.zenviro.loocup.connector.Statement;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;

public class StatementWrapper extends WrapperBase implements Statement  {

	protected static StatementWrapper getInstance(
			PooledConnectionImpl pooledConnection, Statement statement) throws TelbeTixException {
		return new StatementWrapper(pooledConnection, statement);
	}
	private final Statement statement;


	protected StatementWrapper(PooledConnectionImpl pooledConnection,
			Statement statement) {
		super(pooledConnection);
		this.statement=statement;
	}

	@Override
	public XMLEventReader executeQuery(String funz) throws XMLStreamException,  FactoryConfigurationError {
		try {
			return statement.executeQuery(funz);
		} catch (TelbeTixException telbeTixEx) {
			checkAndFireConnectionError(telbeTixEx);
			// Only there for the compiler, since checkAndFireConnectionError always throws.
			return null;
		}
	}
	

	@Override
	public String getDebugInfo() {
		return statement.getDebugInfo();
	}

}
