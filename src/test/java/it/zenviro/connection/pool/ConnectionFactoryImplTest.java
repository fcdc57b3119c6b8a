/*
 * Checks that the ConnectionFactory Weld injects, given TestConfiguration, reuses one server
 * session across borrowed connections, drops it when a ClearObjectPool event is fired, and ends it
 * when the container shuts down. Sessions are told apart by queue id: the configured Logger
 * appends each request's queue id to QUEUE_IDS, and run reads the last one after its fun.
 */
package it.zenviro.connection.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ibmi.Host;
import it.zenviro.loocup.connector.Connection;
import it.zenviro.loocup.connector.ConnectionFactory;
import it.zenviro.sico.conn.Logger;

import java.util.ArrayList;
import java.util.List;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConnectionFactoryImplTest {

	/**
	 * Static so the Logger lambda, made in a nested class, can reach it; it is never cleared, so
	 * only its last element names the latest session.
	 */
	private static final List<String> QUEUE_IDS = new ArrayList<String>();

	/** The settings the calling application supplies. */
	public static class TestConfiguration implements Configuration {
		private static final long serialVersionUID = 1L;

		public String getEnvironment() {
			return null;
		}

		public String getPassword() {
			return Host.PASSWORD;
		}

		public String getServerName() {
			return Host.SERVER;
		}

		public String getUserName() {
			return Host.USER;
		}

		public Logger getLogger() {
			return request -> QUEUE_IDS.add(request.getQueueId());
		}

		public Integer getCCSID() {
			return null;
		}

		/**
		 * Only the minimum idle and the maximum total are set here; the null answers leave the
		 * library's defaults.
		 */
		public Integer getMinIdle() {
			return 0;
		}

		public Integer getMaxIdle() {
			return null;
		}

		public Integer getMaxTotal() {
			return 2;
		}
	}

	@BeforeClass
	public static void startHost() throws Exception {
		Host.start();
	}

	private static String run(ConnectionFactory factory) throws Exception {
		Connection connection = factory.getConnection();
		assertTrue(connection.prepareStatement("F(EXB;SERV;MET)").executeToXMLString().contains("Servizio=\"SERV\""));
		connection.close();
		// The id of the last logged request is the session this run used.
		return QUEUE_IDS.get(QUEUE_IDS.size() - 1);
	}

	@Test
	public void poolReusesSessionsUntilClearedOrShutDown() throws Exception {
		WeldContainer container = new Weld().addBeanClass(TestConfiguration.class).initialize();
		ConnectionFactory factory = container.select(ConnectionFactory.class).get();

		String session = run(factory);
		// Equal ids show the second borrow got the session the first one returned on close.
		assertEquals(session, run(factory));
		container.event().select(ClearObjectPool.class).fire(new ClearObjectPool());
		// Once the pool is cleared, that session's answer queue no longer exists on the host.
		assertFalse(Host.sessionAlive(session));

		String next = run(factory);
		assertTrue(Host.sessionAlive(next));
		container.shutdown();
		// Shutdown ends the session taken after the clear as well.
		assertFalse(Host.sessionAlive(next));
	}
}
