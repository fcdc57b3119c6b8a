/*
 * Example: what a Java EE application does with this library, here in Weld SE. It supplies its
 * Configuration, injects the ConnectionFactory, runs one fun and prints the answer.
 * Arguments: server user password environment fun.
 */
import it.zenviro.connection.pool.ClearObjectPool;
import it.zenviro.connection.pool.Configuration;
import it.zenviro.loocup.connector.Connection;
import it.zenviro.loocup.connector.ConnectionFactory;
import it.zenviro.sico.conn.Logger;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;

public class RunFun {

	/**
	 * main sets this before Weld starts, because Weld builds ArgumentsConfiguration itself and the
	 * getters can only reach the arguments through this static field.
	 */
	private static String[] arguments;

	/** The application's settings; CCSID and pool sizes are left to the library's defaults. */
	public static class ArgumentsConfiguration implements Configuration {
		private static final long serialVersionUID = 1L;

		public String getServerName() {
			return arguments[0];
		}

		public String getUserName() {
			return arguments[1];
		}

		public String getPassword() {
			return arguments[2];
		}

		public String getEnvironment() {
			return arguments[3];
		}

		public Logger getLogger() {
			return request -> System.out.println("request: " + request);
		}

		public Integer getCCSID() {
			return null;
		}

		public Integer getMinIdle() {
			return null;
		}

		public Integer getMaxIdle() {
			return null;
		}

		public Integer getMaxTotal() {
			return null;
		}
	}

	/**
	 * args needs at least five values: server, user, password, environment and fun. With fewer,
	 * reading args[4] or a getter fails.
	 */
	public static void main(String[] args) throws Exception {
		arguments = args;
		WeldContainer container = new Weld().addBeanClass(ArgumentsConfiguration.class).initialize();
		ConnectionFactory factory = container.select(ConnectionFactory.class).get();
		Connection connection = factory.getConnection();
		System.out.println("answer: " + connection.prepareStatement(args[4]).executeToXMLString());
		// Close before firing ClearObjectPool, so the session is back in the pool when the clear
		// ends the pooled sessions.
		connection.close();
		container.event().select(ClearObjectPool.class).fire(new ClearObjectPool());
		container.shutdown();
	}
}
