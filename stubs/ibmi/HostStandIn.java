/*
 * A stand-in for an IBM i host, not an IBM i. It is a loopback server on 127.0.0.1 that speaks just
 * enough of the host-server protocol for the jt400 client: the port mapper on port 449, and the
 * sign-on, remote command and data queue servers on one other port. It plays the server side of
 * program *LIBL/JAJAC0, which opens and ends sessions, and of each session, which answers the
 * funs written to its ECTS queue with an XML document in its ESTC queue. Sign-on takes any user and
 * checks no password: it is no sign-on service.
 */
package ibmi;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class HostStandIn {

	/**
	 * Fixed: every session reports CCSID 280, where a real IBM i reports its own configured CCSID.
	 */
	private static final int CCSID = 280;
	private static final Charset TEXT = Charset.forName("IBM280");
	private static final Charset JOB_TEXT = Charset.forName("IBM037");
	private static final int HEADER_LENGTH = 73;
	private static final int BODY_LENGTH = 200;

	/** The data queues by name; a session owns ECTS<id> (requests) and ESTC<id> (answers). */
	private static final Map<String, BlockingQueue<byte[]>> QUEUES = new ConcurrentHashMap<>();
	private static final AtomicInteger LAST_SESSION = new AtomicInteger();
	private static boolean started;

	private interface Handler {
		void handle(Socket socket) throws Exception;
	}

	/** Starts the servers once per JVM: jt400 keeps the ports it was told for the JVM's life. */
	public static synchronized void start() throws IOException {
		if (started) {
			return;
		}
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		ServerSocket hostServers = new ServerSocket(0, 50, loopback);
		ServerSocket portMapper = new ServerSocket(449, 50, loopback);
		int port = hostServers.getLocalPort();
		accept(portMapper, socket -> mapPort(socket, port));
		accept(hostServers, HostStandIn::serve);
		started = true;
	}

	/**
	 * Starts the stand-in; with arguments, then runs the main class they name with the arguments
	 * that follow it, and ends when it returns.
	 */
	public static void main(String[] args) throws Exception {
		start();
		if (args.length == 0) {
			System.out.println("IBM i stand-in listening on 127.0.0.1:449");
			Thread.currentThread().join();
		}
		Class.forName(args[0]).getMethod("main", String[].class)
				.invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
	}

	private static void daemon(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
	}

	private static void accept(ServerSocket server, Handler handler) {
		daemon(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					daemon(() -> {
						try (Socket s = socket) {
							handler.handle(s);
						} catch (IOException closed) {
							// the client went away
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					});
				} catch (IOException ex) {
					return;
				}
			}
		});
	}

	private static void mapPort(Socket socket, int port) throws IOException {
		byte[] name = new byte[64];
		int length = socket.getInputStream().read(name);
		String service = length > 0 ? new String(name, 0, length, StandardCharsets.US_ASCII) : "";
		boolean known = Arrays.asList("as-signon", "as-rmtcmd", "as-dtaq").contains(service);
		socket.getOutputStream().write(ByteBuffer.allocate(5).put((byte) (known ? '+' : '-'))
				.putInt(known ? port : 0).array());
	}

	/** Serves one connection of the sign-on, remote command or data queue server, in order. */
	private static void serve(Socket socket) throws Exception {
		DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		OutputStream out = socket.getOutputStream();
		while (true) {
			int length;
			try {
				length = in.readInt();
			} catch (EOFException ex) {
				return;
			}
			byte[] request = new byte[length];
			ByteBuffer.wrap(request).putInt(length);
			in.readFully(request, 4, length - 4);
			ByteBuffer reply = handle(ByteBuffer.wrap(request));
			if (reply != null) {
				out.write(reply.array());
				out.flush();
			}
		}
	}

	/** A reply with the request's server id and correlation, its body still to be filled. */
	private static ByteBuffer reply(ByteBuffer request, int replyId, int bodyLength) {
		return ByteBuffer.allocate(20 + bodyLength).putInt(20 + bodyLength).putShort((short) 0)
				.put((byte) 0xE0).put(request.get(7)).putInt(0).putInt(request.getInt(12))
				.putShort((short) 0).putShort((short) replyId);
	}

	private static ByteBuffer handle(ByteBuffer request) throws InterruptedException {
		byte[] seed = {1, 2, 3, 4, 5, 6, 7, 8};
		switch (request.getShort(18) & 0xFFFF) {
		case 0x7003: // sign-on exchange attributes: version, level, seed, password level 2
			// The seed is the same on every sign-on, where a real host sends a new one each time.
			return reply(request, 0xF003, 43).putInt(0).putInt(10).putShort((short) 0x1101)
					.putInt(0x00070500).putInt(8).putShort((short) 0x1102).putShort((short) 2)
					.putInt(14).putShort((short) 0x1103).put(seed)
					.putInt(7).putShort((short) 0x1119).put((byte) 2);
		case 0x7004: // sign-on info: the server CCSID
			return reply(request, 0xF004, 14).putInt(0).putInt(10).putShort((short) 0x1114).putInt(CCSID);
		case 0x7001: // seeds of a remote command or data queue connection
			return reply(request, 0xF001, 12).putInt(0).put(seed);
		case 0x7002: // start server: the job's name
			byte[] job = "123456/QUSER/QZRCSRVS".getBytes(JOB_TEXT);
			return reply(request, 0xF002, 14 + job.length).putInt(0).putInt(10 + job.length)
					.putShort((short) 0x111F).putInt(37).put(job);
		case 0x1001: // remote command exchange attributes
			return reply(request, 0x8001, 16).putShort((short) 0).putInt(CCSID).putInt(0)
					.putInt(1).putShort((short) 0);
		case 0x1003:
			return callProgram(request);
		case 0x0000: // data queue exchange attributes
			return reply(request, 0x8000, 0);
		case 0x0005:
			return writeEntry(request);
		case 0x0002:
			return readEntry(request);
		default: // 0x7006 end sign-on, 0x1004 end job: no reply
			return null;
		}
	}

	private static String text(byte[] bytes, int offset, int length) {
		return new String(bytes, offset, length, TEXT);
	}

	/** Runs *LIBL/JAJAC0: CON opens a session, DIS ends one; anything else fails the call. */
	private static ByteBuffer callProgram(ByteBuffer request) {
		byte[] bytes = request.array();
		List<byte[]> parameters = new ArrayList<>();
		for (int i = 0, at = 43; i < request.getShort(41); i++, at += request.getInt(at)) {
			byte[] data = Arrays.copyOfRange(bytes, at + 12, at + request.getInt(at));
			parameters.add(Arrays.copyOf(data, request.getInt(at + 6)));
		}
		String operation = parameters.size() == 9 ? text(parameters.get(2), 0, 10).trim() : "";
		if (!text(bytes, 20, 10).trim().equals("JAJAC0") || !text(bytes, 30, 10).trim().equals("*LIBL")) {
			operation = "";
		}
		if (operation.equals("CON")) {
			String id = String.format("%06d", LAST_SESSION.incrementAndGet());
			QUEUES.put("ECTS" + id, new LinkedBlockingQueue<byte[]>());
			QUEUES.put("ESTC" + id, new LinkedBlockingQueue<byte[]>());
			System.arraycopy(id.getBytes(TEXT), 0, parameters.get(8), 30, 6);
		} else if (operation.equals("DIS")) {
			String id = text(parameters.get(6), 35, 6);
			QUEUES.remove("ECTS" + id);
			QUEUES.remove("ESTC" + id);
		} else {
			// Only JAJAC0 in *LIBL with nine parameters runs. Any other program call fails here,
			// where a real host would run the program named.
			return reply(request, 0x8003, 4).putShort((short) 0x0500).putShort((short) 0);
		}
		int length = 4;
		for (byte[] parameter : parameters) {
			length += 12 + parameter.length;
		}
		ByteBuffer reply = reply(request, 0x8003, length).putShort((short) 0).putShort((short) 0);
		for (byte[] parameter : parameters) {
			reply.putInt(12 + parameter.length).putShort((short) 0x1104).putInt(parameter.length)
					.putShort((short) 12).put(parameter);
		}
		return reply;
	}

	private static ByteBuffer dataQueueReply(ByteBuffer request, int rc) {
		return reply(request, 0x8002, 2).putShort((short) rc);
	}

	/** What the server says of a queue that does not exist: CPF9801, object not found. */
	private static ByteBuffer missing(ByteBuffer request, String name) {
		byte[] message = ("CPF9801Object " + name + " not found.").getBytes(TEXT);
		return reply(request, 0x8002, 8 + message.length).putShort((short) 0xF001)
				.putInt(6 + message.length).putShort((short) 0x5002).put(message);
	}

	private static ByteBuffer writeEntry(ByteBuffer request) throws InterruptedException {
		String name = text(request.array(), 20, 10).trim();
		BlockingQueue<byte[]> queue = QUEUES.get(name);
		if (queue == null) {
			return missing(request, name);
		}
		byte[] entry = Arrays.copyOfRange(request.array(), 48, 42 + request.getInt(42));
		// ECTS entries are never stored: the answer is made at once. A real data queue holds an
		// entry until a job reads it.
		if (name.startsWith("ECTS")) {
			// the session takes the request at once and puts its answer into ESTC<id>
			String id = name.substring(4);
			answerFun(new String(entry, TEXT), id, QUEUES.get("ESTC" + id));
		} else {
			queue.put(entry);
		}
		return dataQueueReply(request, 0xF000);
	}

	private static ByteBuffer readEntry(ByteBuffer request) throws InterruptedException {
		String name = text(request.array(), 20, 10).trim();
		BlockingQueue<byte[]> queue = QUEUES.get(name);
		if (queue == null) {
			return missing(request, name);
		}
		int wait = request.getInt(43);
		byte[] entry = request.get(47) == (byte) 0xF1 ? queue.peek()
				: wait < 0 ? queue.take() : queue.poll(wait, TimeUnit.SECONDS);
		if (entry == null) {
			return dataQueueReply(request, 0xF006);
		}
		byte[] sender = new byte[36];
		Arrays.fill(sender, (byte) 0x40);
		return reply(request, 0x8003, 44 + entry.length).putShort((short) 0).put(sender)
				.putInt(6 + entry.length).putShort((short) 0x5001).put(entry);
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * Answers a fun "F(component;service;method) NAME(value) ..." or a command "C(...) ..." with
	 * its parts, and a Messaggio of Livello 90 when it is malformed.
	 */
	private static String xmlAnswer(String fun) {
		List<String[]> parts = new ArrayList<>();
		String error = null;
		int at = 0;
		while (error == null && !fun.substring(at).trim().isEmpty()) {
			int open = fun.indexOf('(', at);
			String name = (open < 0 ? fun.substring(at) : fun.substring(at, open)).trim();
			int end = open;
			for (int depth = 0; open >= 0 && end < fun.length(); end++) {
				depth += fun.charAt(end) == '(' ? 1 : fun.charAt(end) == ')' ? -1 : 0;
				if (depth == 0) {
					break;
				}
			}
			if (open < 0 || end == fun.length()) {
				error = "Part " + name + " is not closed";
			} else {
				parts.add(new String[] {name, fun.substring(open + 1, end)});
				at = end + 1;
			}
		}
		String[] head = parts.isEmpty() ? new String[] {"", ""} : parts.get(0);
		String[] fields = head[1].split(";", -1);
		if (error == null && !head[0].equals("F") && !head[0].equals("C")) {
			error = "The fun does not begin with F(...) or C(...)";
		} else if (error == null && fields.length != 3) {
			error = head[0] + "(" + head[1] + ") does not name component;service;method";
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><Risposta>");
		String testo = error;
		if (error == null) {
			xml.append("<Fun Tipo=\"").append(head[0]).append("\" Componente=\"").append(escape(fields[0]))
					.append("\" Servizio=\"").append(escape(fields[1])).append("\" Metodo=\"")
					.append(escape(fields[2])).append("\"/>");
			testo = "Done";
			for (String[] part : parts.subList(1, parts.size())) {
				xml.append("<Parte Nome=\"").append(escape(part[0])).append("\" Valore=\"")
						.append(escape(part[1])).append("\"/>");
				String[] values = part[1].split(";", -1);
				if (head[0].equals("C") && head[1].equals("COL;CHG;") && part[0].equals("1") && values.length == 3) {
					testo = "Environment " + values[2] + " set for user " + values[1];
				}
			}
		}
		return xml.append("<Messaggio Livello=\"").append(error == null ? "00" : "90").append("\" Testo=\"")
				.append(escape(testo)).append("\"/></Risposta>").toString();
	}

	/**
	 * Puts the answer into the queue in entries of a 73-character header and at most BODY_LENGTH
	 * characters; the header ends in FINE on the last entry only. The client trims each body, so
	 * no entry begins or ends next to white space.
	 */
	private static void answerFun(String fun, String id, BlockingQueue<byte[]> out) throws InterruptedException {
		String xml = xmlAnswer(fun.trim());
		int sequence = 0;
		for (int from = 0; from < xml.length();) {
			int to = Math.min(xml.length(), from + BODY_LENGTH);
			while (to < xml.length() && to > from + 1
					&& (Character.isWhitespace(xml.charAt(to - 1)) || Character.isWhitespace(xml.charAt(to)))) {
				to--;
			}
			String header = String.format("%-" + (HEADER_LENGTH - 10) + "s%-10s", "ESTC" + id + " " + ++sequence,
					to == xml.length() ? "FINE" : "");
			out.put((header + xml.substring(from, to)).getBytes(TEXT));
			from = to;
		}
	}
}
