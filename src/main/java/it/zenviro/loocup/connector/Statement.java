package it.zenviro.loocup.connector;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;

/**
 * Runs a fun and reads its XML answer.
 */
public interface Statement {
	public XMLEventReader executeQuery(String funz) throws XMLStreamException, FactoryConfigurationError;
	/**
	 * After a query, holds the answer's raw XML, which begins "<?xml".
	 */
	public String getDebugInfo();
}
