package ibmi;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.DataQueue;
import com.ibm.as400.access.ObjectDoesNotExistException;
import com.ibm.as400.access.QSYSObjectPathName;

/**
 * The tests' view of the stand-in host: starts it and tells whether a session's queues exist.
 */
public final class Host {

	public static final String SERVER = "localhost";
	public static final String USER = "tester";
	public static final String PASSWORD = "secret";

	private static AS400 as400;

	public static void start() throws Exception {
		HostStandIn.start();
	}

	/** True while the answer queue of the session exists on the host. */
	public static synchronized boolean sessionAlive(String id) throws Exception {
		// One AS400 is made on first use and shared by every check; synchronized keeps two callers
		// from each making one.
		if (as400 == null) {
			as400 = new AS400(SERVER, USER, PASSWORD);
		}
		try {
			// peek(0) neither waits nor removes an entry, so a check leaves the answers in place.
			// An existing empty queue still counts as alive.
			new DataQueue(as400, QSYSObjectPathName.toPath("*LIBL", "ESTC" + id, "DTAQ")).peek(0);
			return true;
		} catch (ObjectDoesNotExistException ex) {
			return false;
		}
	}
}
