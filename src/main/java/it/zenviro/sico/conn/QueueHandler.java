/*
 * Exchanges requests with a host session through a pair of data queues named from the session id:
 * parsed FUN bytes go to the ECTS queue and responses come back from the ESTC queue. setAs400 and
 * setId must come before init, which builds both queues from them. writeToQueue must run first on
 * a Request, since it stores the start time and parsed FUN that readFromQueue relies on. Any
 * failure drops the data queue service and surfaces as CommunicationException.
 */
package it.zenviro.sico.conn;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.DataQueue;
import com.ibm.as400.access.DataQueueEntry;
import com.ibm.as400.access.QSYSObjectPathName;
import com.ibm.as400.access.Record;

import it.zenviro.sico.fun.parser.FUN;
import it.zenviro.sico.fun.parser.FUNParser;

public class QueueHandler {
	
	private static final String QUEUE_LIB = "SMEUPUIDQ";
	private static final String OUT_QUEUE_PREFIX = "ESTC";
	private static final String IN_QUEUE_PREFIX = "ECTS";
	
	/**
	 * Fixed header width in front of each response chunk; the payload starts right after it.
	 */
	private static final int HEADER_LENGTH = 73;
	
	
	private AS400 as400;
	private String id;
	private DataQueue inQueue;
	private DataQueue outQueue;
	private Logger logger;
	private Record record = null;
	/**
	 * Built on first use by getInputCalculator, so the AS400 must be set before the first write.
	 */
	private InputCalculator inputCalculator;
	
	private static final java.util.logging.Logger UTIL_LOGGER = java.util.logging.Logger.getLogger(QueueHandler.class.getName());
	
	/**
	 * 1800 seconds, the wait passed to each DataQueue.read before a missing entry counts as a
	 * timeout.
	 */
	private static final int TIMEOUT = 30 * 60;

	private static void changeUser(String runAs) {
		throw new UnsupportedOperationException();
	}

	private DataQueue createInQueue() {
		return createDataQueue(IN_QUEUE_PREFIX);
	}
	
	private DataQueue createOutQueue() {
		return createDataQueue(OUT_QUEUE_PREFIX);
	}

	private DataQueue createDataQueue(String queuePrefix) {
		// For id "123456" and prefix ECTS this names the data queue ECTS123456 in library
		// SMEUPUIDQ.
		return new DataQueue(as400, new QSYSObjectPathName(QUEUE_LIB, queuePrefix + id, "DTAQ").getPath());
	}

	public AS400 getAs400() {
		return as400;
	}
	public String getId() {
		return id;
	}

	private DataQueue getInQueue() {
		return inQueue;
	}
	private DataQueue getOutQueue() {
		return outQueue;
	}
	
	public void init() {
		inQueue = createInQueue();
		outQueue = createOutQueue();
	}

	/**
	 * Collects a response that may span several queue entries, logging the request before waiting
	 * and again once the response is complete.
	 */
	public String readFromQueue(Request request) throws CommunicationException {
		Logger logger = getLogger();
		if (logger != null) {
			logger.log(request);
		}
		String buffer = "";
		DataQueue dataQueue = getOutQueue();
		int iterations = 0;
		try {
			String header;
			do {
				iterations++;
				// A null entry means nothing arrived within TIMEOUT; the resulting exception is
				// wrapped by the catch below.
				DataQueueEntry dataQueueEntry = dataQueue.read(TIMEOUT);
				
				if (dataQueueEntry == null) {
					throw new RuntimeException("No response received from the queue \"" + dataQueue.getName() + "\" within " + TIMEOUT + " seconds");
				}
				
				String value = dataQueueEntry.getString();
				// Only FUN and COM messages are read chunk by chunk; any other message ends the
				// loop on its first entry.
				if ("FUN".equals(request.getFunAsObject().getMessaggio()) || "COM".equals(request.getFunAsObject().getMessaggio())) {
					if (value.length() < HEADER_LENGTH) {
						throw new RuntimeException("Response with buffer shorter then " + HEADER_LENGTH + "(byte): " + value);
					}
					
					// the last 10 characters of the header mark the final chunk
					header = value.substring((HEADER_LENGTH - 10), HEADER_LENGTH);
					header = header.trim();
					// For an 80-character entry the header flag is characters 63 to 72 and the
					// payload is characters 73 to 79, trimmed before it is appended.
					String row = value.substring(HEADER_LENGTH).trim();
					
					buffer += row;
				} else {
					break;
				}
			} while (!"FINE".equalsIgnoreCase(header));
		} catch (Exception ex) {
			// The data queue service is dropped on any error, including the timeout and
			// short-chunk cases above.
			getAs400().disconnectService(AS400.DATAQUEUE);
			throw new CommunicationException(ex);
		}

		UTIL_LOGGER.finest("Number of iteration: " + iterations);
		
		if (logger != null) {
			// The duration runs from the start time set in writeToQueue, so a request not written
			// here reports time since zero.
			request.setDuration(System.currentTimeMillis() - request.getStartTime());
			request.setResponse(buffer);
			logger.log(request);
		}
		return buffer;
	}
	public void setAs400(AS400 as400) {
		this.as400 = as400;
	}
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * Stamps the request with its start time and queue id, parses its FUN text and stores the
	 * parsed FUN on the request so readFromQueue can check the message type.
	 */
	public void writeToQueue(Request request) throws CommunicationException {
		UTIL_LOGGER.fine(request.getFun());
		
		request.setStartTime(System.currentTimeMillis());
		request.setQueueId(getId());
		
		FUN fun = new FUNParser().parse(request.getFun());
		
		request.setFunAsObject(fun);
			
		if (fun.isRunAsSetted()) {
			changeUser(fun.getRunAs());
		}
		
		try {
			// The FUN is encoded to bytes with the CCSID of the AS400 connection.
			byte[] bytes = getInputCalculator().toByte(fun);
			getInQueue().write(bytes);
		} catch (Exception ex) {
			getAs400().disconnectService(AS400.DATAQUEUE);
			throw new CommunicationException(ex);
		}
	}
	private InputCalculator getInputCalculator() {
		// Created once per handler; later CCSID changes on the AS400 are not picked up.
		if (inputCalculator == null) {
			inputCalculator = new InputCalculator();
			inputCalculator.setCcsid(getAs400().getCcsid());
		}
		return inputCalculator;
	}

	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	Record getRecord() {
		return record;
	}

	void setRecord(Record record) {
		this.record = record;
	}
	
}
