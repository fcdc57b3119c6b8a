/*
 * Drives a ConnectionPoolDatasource by hand, with no container: datasource builds one per test
 * against the test host, and getPooledConnection yields the PooledConnection whose handles the
 * tests borrow. One test checks that the Logger is called twice per fun with the same Request,
 * first with no response and then with the answer. The other checks that close and error events
 * reach a ConnectionEventListener, which records each as a string in heard.
 */
package it.zenviro.loocup.connector.optional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ibmi.Host;
import it.zenviro.loocup.connector.Connection;
import it.zenviro.loocup.connector.TelbeTixException;
import it.zenviro.sico.conn.Request;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConnectionPoolDatasourceTest {

	/**
	 * JUnit makes a new instance for each test, so every test starts with an empty list; both the
	 * listener and the logger write to it.
	 */
	private final List<String> heard = new ArrayList<String>();

	@BeforeClass
	public static void startHost() throws Exception {
		Host.start();
	}

	private ConnectionPoolDatasource datasource() {
		ConnectionPoolDatasource datasource = new ConnectionPoolDatasource();
		datasource.setServerName(Host.SERVER);
		datasource.setUser(Host.USER);
		datasource.setPassword(Host.PASSWORD);
		return datasource;
	}

	private final ConnectionEventListener listener = new ConnectionEventListener() {
		@Override
		public void connectionClosed(ConnectionEvent event) {
			heard.add("closed");
		}

		@Override
		public void connectionErrorOccurred(ConnectionEvent event) {
			heard.add("error: " + event.getTelbeTixException().getMessage());
		}
	};

	@Test
	public void loggerHearsEachReadBeforeAndAfterTheAnswer() throws Exception {
		List<Request> requests = new ArrayList<Request>();
		ConnectionPoolDatasource datasource = datasource();
		datasource.setLogger(request -> {
			requests.add(request);
			heard.add(request.getResponse());
		});
		PooledConnection pooled = datasource.getPooledConnection();
		String answer = pooled.getConnection().prepareStatement("F(EXB;SERV;MET)").executeToXMLString();
		assertEquals(2, heard.size());
		// The first call comes before the answer is read, so its response is still null; the
		// second, on the same Request, carries the answer.
		assertNull(heard.get(0));
		assertEquals(answer, heard.get(1));
		assertSame(requests.get(0), requests.get(1));
		assertTrue(requests.get(1).getDuration() >= 0);
		// The queue id in the Request names a session still open on the host.
		assertTrue(Host.sessionAlive(requests.get(1).getQueueId()));
		pooled.close();
	}

	@Test
	public void handlesFireCloseAndErrorEvents() throws Exception {
		PooledConnection pooled = datasource().getPooledConnection();
		pooled.addConnectionEventListener(listener);

		Connection first = pooled.getConnection();
		first.close();
		// Closing the same handle twice fires only one event.
		first.close();
		assertEquals(1, heard.size());
		assertEquals("closed", heard.get(0));

		Connection second = pooled.getConnection();
		try {
			second.prepareStatement("F(EXB) 1(;;)").executeUpdate();
			fail("a malformed fun passed");
		} catch (TelbeTixException expected) {
			// The error event holds an exception with the same message the caller caught.
			assertEquals("error: " + expected.getMessage(), heard.get(1));
		}

		Connection third = pooled.getConnection();
		// Getting a new handle marks the previous one closed, and using that one throws without
		// firing another event.
		assertTrue(second.isClosed());
		try {
			second.createStatement();
			fail("a replaced handle created a statement");
		} catch (TelbeTixException expected) {
			assertEquals(2, heard.size());
		}
		// The newest handle still runs funs on the same pooled connection.
		assertNotNull(third.createStatement().executeQuery("F(;;)"));
		pooled.close();
	}
}
