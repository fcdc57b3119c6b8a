/*
 * Exercises ConnectionManager.getConnection and the Connection, Statement and PreparedStatement it
 * returns, against the test host started before the class. The cases are sign-on with and without
 * an environment, failure where nothing listens, answers spread over several queue entries, the
 * server's error text, the session ending on close, and ConnectionValidator. Answers are checked
 * either as whole XML strings or by scanning their events with part.
 */
package it.zenviro.sico.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ibmi.Host;
import it.zenviro.connection.util.ConnectionValidator;
import it.zenviro.loocup.connector.Connection;
import it.zenviro.loocup.connector.PreparedStatement;
import it.zenviro.loocup.connector.Statement;
import it.zenviro.loocup.connector.TelbeTixException;
import it.zenviro.loocup.connector.TelbetixConnectionException;
import it.zenviro.loocup.connector.impl.ConnectionImpl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConnectionManagerTest {

	@BeforeClass
	public static void startHost() throws Exception {
		Host.start();
	}

	private static Connection connect() throws TelbetixConnectionException {
		// Uses the four-argument form, with a null fourth argument.
		return ConnectionManager.getConnection(Host.SERVER, Host.USER, Host.PASSWORD, null);
	}

	/** The Valore of the answer's Parte element named name, read from its events. */
	private static String part(XMLEventReader events, String name) throws Exception {
		// Reads the events to the end, so the reader is used up; a later Parte with the same Nome
		// overwrites an earlier one, and the result is null if none matches.
		String value = null;
		while (events.hasNext()) {
			XMLEvent event = events.nextEvent();
			if (event.isStartElement() && event.asStartElement().getName().getLocalPart().equals("Parte")) {
				StartElement element = event.asStartElement();
				if (element.getAttributeByName(new QName("Nome")).getValue().equals(name)) {
					value = element.getAttributeByName(new QName("Valore")).getValue();
				}
			}
		}
		return value;
	}

	@Test
	public void getConnectionSignsOnAndChangesTheEnvironment() throws Exception {
		Connection withEnvironment = ConnectionManager.getConnection(Host.SERVER, Host.USER, Host.PASSWORD, "prod", 280);
		// The host reports the user name upper-cased, and its answer to the environment change is
		// kept as the connection's metadata.
		assertEquals("TESTER", withEnvironment.getUsername());
		assertTrue(withEnvironment.getMetaData(), withEnvironment.getMetaData().contains("Environment prod set for user TESTER"));
		withEnvironment.close();

		Connection plain = connect();
		assertNull(plain.getMetaData());
		plain.close();
	}

	@Test
	public void getConnectionWhereNothingListensThrowsTelbetixConnectionException() {
		try {
			ConnectionManager.getConnection("127.0.0.2", Host.USER, Host.PASSWORD, null);
			fail("connected where nothing listens");
		} catch (TelbetixConnectionException expected) {
			assertTrue(expected.getCause() instanceof ConnectionException);
		}
	}

	@Test
	public void statementReadsAnAnswerThatSpansSeveralEntries() throws Exception {
		StringBuilder input = new StringBuilder("<rows>");
		// Forty rows make about 1,030 characters (ten 24-character rows, thirty 26-character rows,
		// plus the rows tags), more than the host's 200-character entry body, so the client must
		// join several entries.
		for (int i = 0; i < 40; i++) {
			input.append("<row n=\"").append(i).append("\">value ").append(i).append("</row>");
		}
		input.append("</rows>");
		Connection connection = connect();
		Statement statement = connection.createStatement();
		XMLEventReader events = statement.executeQuery("F(EXB;SERV;MET) 1(CN;COL;ABC) INPUT(" + input + ")");
		// StAX unescapes attribute values, so the INPUT part compares equal to the raw text.
		assertEquals(input.toString(), part(events, "INPUT"));
		// After executeQuery, getDebugInfo holds the answer's XML.
		assertTrue(statement.getDebugInfo().startsWith("<?xml"));
		assertTrue(statement.getDebugInfo().contains("Componente=\"EXB\""));
		connection.close();
	}

	@Test
	public void preparedStatementRunsItsFun() throws Exception {
		Connection connection = connect();
		PreparedStatement statement = connection.prepareStatement("F(EXB;SERV;MET) P(x=1)");
		// The same prepared statement runs its fun twice: first read as events, then as a string.
		assertEquals("x=1", part(statement.executeQuery(), "P"));
		String xml = statement.executeToXMLString();
		assertTrue(xml, xml.startsWith("<?xml") && xml.contains("Metodo=\"MET\""));
		connection.close();
	}

	@Test
	public void executeUpdateThrowsTheServersErrorText() throws Exception {
		Connection connection = connect();
		// A well-formed fun passes executeUpdate quietly; the next one has no method, and the
		// host's error text becomes the exception message.
		connection.prepareStatement("F(EXB;SERV;MET) 1(;;)").executeUpdate();
		try {
			connection.prepareStatement("F(EXB;SERV) 1(;;)").executeUpdate();
			fail("a fun without a method passed");
		} catch (TelbeTixException expected) {
			assertEquals("F(EXB;SERV) does not name component;service;method", expected.getMessage());
		}
		connection.close();
	}

	@Test
	public void closeEndsTheSession() throws Exception {
		Connection connection = connect();
		List<String> queueIds = new ArrayList<String>();
		((ConnectionImpl) connection).getTelbetixConnectionHandler().setLogger(request -> queueIds.add(request.getQueueId()));
		connection.createStatement().executeQuery("F(;;)");
		String id = queueIds.get(0);
		assertTrue(Host.sessionAlive(id));
		connection.close();
		assertTrue(connection.isClosed());
		// After close, the session's answer queue is gone from the host.
		assertFalse(Host.sessionAlive(id));
	}

	@Test
	public void validatorTellsALiveConnectionFromAnEndedOne() throws Exception {
		Connection connection = connect();
		ConnectionValidator validator = new ConnectionValidator();
		assertTrue(validator.isValid(connection));
		connection.close();
		// The same validator reports false once the connection is closed.
		assertFalse(validator.isValid(connection));
	}
}
