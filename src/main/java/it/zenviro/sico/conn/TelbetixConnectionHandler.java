/*
 * Opens and closes a host session by calling program JAJAC0 from the library list with nine
 * fixed-width text parameters. connect reads the six-character session id from the last output
 * parameter and builds a QueueHandler on it. If an environment is set, it then sends a
 * change-environment FUN through that handler and keeps the reply. disconnect calls the same
 * program with a DIS action and the session id spliced in. Queue reads, writes and the logger
 * methods need a prior successful connect, since they go straight to the handler.
 */
package it.zenviro.sico.conn;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.ProgramCall;
import com.ibm.as400.access.ProgramParameter;
import com.ibm.as400.access.QSYSObjectPathName;

import it.zenviro.sico.fun.parser.FUN;

import java.beans.PropertyVetoException;
import java.text.MessageFormat;
import java.util.Arrays;

public class TelbetixConnectionHandler {
	
	private static final String DEFAULT_LIBRARIES = "*LIBL";
	private static final String DEFAULT_PROGRAM = "JAJAC0";

	private String server;
	private String user;
	private String password;
	private String env;
	private AS400 as400;
	private QueueHandler queueHandler;

	private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(TelbetixConnectionHandler.class.getName());
	private String responseFromChangeEnv;
	
	private Integer ccsid;

	private static final int PROGRAM_CALL_TIME_OUT = 30;
	
	private static final String VERSION = "V3R1M101121";
	
	/**
	 * Each value is padded to a fixed width (10, 10, 10, 10, 15, 15, 512, 128 and 62 characters),
	 * and each width becomes that parameter's size.
	 */
	private static final String[] CREATION_PARAMS = {
			String.format("%1$-10s", "JA"),
			String.format("%1$-10s", "DATSES"),
			String.format("%1$-10s", "CON"),
			String.format("%1$-10s", "MAS"),
			String.format("%1$-15s", ""),
			String.format("%1$-15s", ""),
			String.format("%1$-512s", ""),
			String.format("%1$-128s", ""),
			String.format("%1$-62s", "")};
	  
	/**
	 * Same widths as the creation parameters; only the third value is swapped for DIS, padded to
	 * 10 characters.
	 */
	private static final String[] DESTRUCTION_PARAMS_TEMPLATE = Arrays.copyOf(CREATION_PARAMS, CREATION_PARAMS.length);
    static  {
    	DESTRUCTION_PARAMS_TEMPLATE[2] = "DIS       ";
    }
	private static final QSYSObjectPathName PROGRAM_PATH_NAME = new QSYSObjectPathName(DEFAULT_LIBRARIES, DEFAULT_PROGRAM, "PGM");
	/**
	 * 256 '0' characters, formatted from the number 0 padded with zeros.
	 */
	private static final String TWO_HUNDRED_AND_FIFTY_SIX_ZEROS = String.format("%0" + 256 + "d", 0);

	
	
	// {0} is the user, {1} is the environment
	private static final String CHG_ENV_FUNCTION_STRING			= "C(COL;CHG;) 1(IU;{0};{1}) P(" + TWO_HUNDRED_AND_FIFTY_SIX_ZEROS + ") INPUT(<UITelbetix><Setup><LO version=\"" + VERSION + "\"></LO></Setup></UISmeup>)";

	/**
	 * init runs after the AS400 and id are set because both go into the queue paths.
	 */
	private QueueHandler buildQueueHandler(String sessionId) {
		QueueHandler qh = new QueueHandler();
		qh.setAs400(as400);
		qh.setId(sessionId);
		qh.init();
		return qh;
	}
	
	/**
	 * MessageFormat puts the user in {0} and the environment in {1}. The same request is then
	 * written and read, so the parsed FUN from the write is available to the read.
	 */
	private void changeEnvironment(QueueHandler handler) throws CommunicationException {
		Request request = new Request();
		request.setFun(MessageFormat.format(CHG_ENV_FUNCTION_STRING, getUser(), getEnv()));

		handler.writeToQueue(request);
		setResponseFromChangeEnv(handler.readFromQueue(request));
	}

	/**
	 * A handler connects at most once; a second call while a session is open is refused.
	 */
	public void connect() throws ConnectionException {

		if (queueHandler != null) {
			throw new ConnectionException("Handler already connected");
		}
		
		try {
			init();
	
			ProgramParameter[] programParameters = createParameterList(CREATION_PARAMS);
	
			ProgramCall call = createCall(programParameters);
			call.setTimeOut(PROGRAM_CALL_TIME_OUT); // timeout in seconds
			
			// A false result disconnects and throws; the catch below then disconnects again and
			// wraps the error.
			boolean exitStatus = call.run();

			if (! exitStatus) {
				disconnect();
				throw new Exception("Program call to: " + DEFAULT_PROGRAM + " failed");
			}
			
			// the session id is returned in the last parameter
			String sessionId = (String) new AS400Text(CREATION_PARAMS[8].length(), getCalculateCCSID()).toObject(call.getParameterList()[8].getOutputData());
			// Characters 30 to 35 of the 62-character output hold the six-character session id.
			sessionId = sessionId.substring(30, 36);

			queueHandler = buildQueueHandler(sessionId);
			
			LOGGER.finest(printParameterList(call.getParameterList()));

			if (getEnv() != null) {
				try {
					changeEnvironment(queueHandler);
				} catch (CommunicationException ex) {
					disconnect();
					throw new ConnectionException(ex);
				} catch (Exception ex) {
					disconnect();
					throw new ConnectionException(ex);
				}
			}
		} catch (Exception ex) {
			disconnect();
			throw new ConnectionException(ex);
		} finally {
			// The command service is dropped whether connect succeeds or fails.
			as400.disconnectService(AS400.COMMAND);
		}
	}
	/**
	 * Builds one converter per creation parameter, each sized to that parameter's width and using
	 * the CCSID chosen by getCalculateCCSID.
	 */
	private AS400Text[] createAS400Texts() {
		AS400Text[] txts = new AS400Text[CREATION_PARAMS.length];
		int i = 0;
		int ccsid = getCalculateCCSID();
		for(String param : CREATION_PARAMS) {
			txts[i] = new AS400Text(param.length(), ccsid);
			i++;
		}
		return txts;
	}
	private ProgramCall createCall(ProgramParameter[] programParameters) throws PropertyVetoException {
		ProgramCall call = new ProgramCall();

		call.setSystem(as400);
		call.setProgram(PROGRAM_PATH_NAME.getPath());
		call.setParameterList(programParameters);
		return call;
	}
	/**
	 * Index i of params is encoded with converter i, which is sized from CREATION_PARAMS. This
	 * works for the destruction template because its widths match.
	 */
	private ProgramParameter[] createParameterList(String[] params) {
		ProgramParameter[] programParameters = new ProgramParameter[params.length];
		int i = 0;
		AS400Text[] texts = createAS400Texts();

		for (String param : params) {
			programParameters[i] = new ProgramParameter(texts[i].toBytes(param), param.length());
			i++;
		}
		
		return programParameters;
	}

	public void disconnect() throws ConnectionException {
		// Splices the six-character session id into offsets 35 to 40 of the 512-character
		// parameter; with no session opened there is nothing to end, but every service is dropped.
		if (queueHandler == null) {
			as400.disconnectAllServices();
			return;
		}
		// With a six-character id the 512-character value keeps its length: 35 characters, then
		// the id, then everything from offset 41.
		String handlerText = DESTRUCTION_PARAMS_TEMPLATE[6].substring(0, 35) + queueHandler.getId() + DESTRUCTION_PARAMS_TEMPLATE[6].substring(41);
		ProgramParameter[] programParameters = createParameterList(DESTRUCTION_PARAMS_TEMPLATE);
		
		try {

			// Only parameter 6 gets the spliced text; the others keep their template values.
			programParameters[6].setInputData(new AS400Text(handlerText.length(), getCalculateCCSID()).toBytes(handlerText));
			
			ProgramCall call = createCall(programParameters);
			call.setTimeOut(PROGRAM_CALL_TIME_OUT); // timeout in seconds
			call.run();
			// The handler is cleared only when the call runs without an exception, so after a
			// failed disconnect connect still refuses.
			queueHandler = null;
		} catch (Exception ex) {
			throw new ConnectionException(ex);
		} finally {
			as400.disconnectAllServices();
		}
	}
	public Integer getCCSID() {
		return ccsid;
	}
	public String getEnv() {
		return env;
	}
	private String getPassword() {
		return password;
	}
	public String getResponseFromChangeEnv() {
		return responseFromChangeEnv;
	}
	public String getServer() {
		return server;
	}
	public String getUser() {
		return user;
	}
	
	private void init() throws PropertyVetoException {
		as400 = new AS400(getServer());
		as400.setUserId(getUser());
		as400.setPassword(getPassword());
		if (getCCSID() != null) {
			as400.setCcsid(getCCSID());
		}
	}
	/**
	 * An explicit CCSID wins, then the AS400's own. The result is null before init when none was
	 * set.
	 */
	private Integer getCalculateCCSID() {
		Integer ccsid = getCCSID();
		if (ccsid == null && as400 != null) {
			ccsid = as400.getCcsid();
		}
		return ccsid;
	}
	/**
	 * Decodes each parameter's output bytes with a converter sized to their own length, giving
	 * text like {{JA...}, {DATSES...}}.
	 */
	private String printParameterList(ProgramParameter[] programParameters) {
		String s = "{";
		for (int i = 0; i < programParameters.length; i++) {
			ProgramParameter programParameter = programParameters[i];
				s += "{";
				s += new AS400Text(programParameter.getOutputData().length, getCalculateCCSID()).toObject(programParameter.getOutputData()).toString();
				s += "}";
			if (i < programParameters.length - 1) {
				s += ", ";
			}
		}
		s += "}";
		return s;
	}

	/**
	 * The empty FUN carries no FUN or COM message, so the first entry read ends the call.
	 */
	@Deprecated
	public String readFromQueue() throws CommunicationException {
		Request request = new Request();
		FUN fun = new FUN();
		request.setFunAsObject(fun);
		return queueHandler.readFromQueue(request);
	}
	public String readFromQueue(Request request) throws CommunicationException {
		return queueHandler.readFromQueue(request);
	}

	public void setCCSID(Integer ccsid) {
		this.ccsid = ccsid;
	}

	public void setEnv(String env) {
		this.env = env;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	private void setResponseFromChangeEnv(String responseFromChangeEnv) {
		this.responseFromChangeEnv = responseFromChangeEnv;
	}
	public void setServer(String server) {
		this.server = server;
	}

	public void setUser(String user) {
		this.user = user;
	}

	@Deprecated
	public void writeToQueue(String fun) throws CommunicationException {
		Request request = new Request();
		request.setFun(fun);
		
		queueHandler.writeToQueue(request);
	}

	public void writeToQueue(Request request) throws CommunicationException {
		queueHandler.writeToQueue(request);
	}

	/**
	 * Fails with NullPointerException if connect has not succeeded, since the handler is then
	 * null.
	 */
	public Logger getLogger() {
		return queueHandler.getLogger();
	}

	public void setLogger(Logger logger) {
		queueHandler.setLogger(logger);
	}
	
}
