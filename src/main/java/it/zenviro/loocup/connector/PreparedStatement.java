/*
 * Runs the fun given to prepareStatement in three ways: as XML events, as one XML string, or only
 * for its effect.
 */
package it.zenviro.loocup.connector;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;

/**
 * A statement bound to one fun.
 */
public interface PreparedStatement extends Statement {
	public XMLEventReader executeQuery() throws XMLStreamException;
	public String executeToXMLString();
	public void executeUpdate() throws TelbeTixException;
}
