/*
 * Runs the shared NetworkWorker against a local HttpServer that records each request as method
 * plus URI and answers every one with the same ack, under the status code held in status. Because
 * the worker is shared, reset() pauses and stops it, empties requests, received and pending, and
 * points baseUrl back at the server before each test. round() queues an optional packet, starts
 * the worker, waits for the first request, stops the worker again and returns that request line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The worker's rounds against a server that records each request and answers with an ack. */
public class NetworkWorkerTest {
	static HttpServer http;
	static Vector requests = new Vector();
	static int status = 200;
	static NetworkWorker worker = NetworkWorker.instance;
	static String url;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when url is built.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			requests.addElement(ex.getRequestMethod() + " " + ex.getRequestURI());
			byte[] ack = new GameServer.Out(0, 20).num(7, 4).num(0, 2).bytes();
			ex.sendResponseHeaders(status, ack.length);
			ex.getResponseBody().write(ack);
			ex.close();
		});
		http.start();
		// the lobby is in front, so the game loop leaves the received packets alone
		Phone.startToLobby();
		url = "http://localhost:" + http.getAddress().getPort() + "/";
		// A 50 ms poll period keeps each round short.
		worker.pollIntervalMs = 50;
		NetworkWorker.running = true;
	}

	@AfterClass
	public static void stop() {
		worker.pauseWorker();
		http.stop(0);
	}

	@Before
	public void reset() throws Exception {
		worker.pauseWorker();
		worker.stopWorker();
		requests.removeAllElements();
		worker.received.removeAllElements();
		worker.pending.removeAllElements();
		worker.baseUrl = url;
		status = 200;
	}

	static String round(Packet p) throws Exception {
		if (p != null) worker.enqueue(p);
		worker.startWorker();
		Phone.waitFor("a request", () -> requests.size() > 0);
		worker.pauseWorker();
		worker.stopWorker();
		return (String) requests.elementAt(0);
	}

	@Test
	public void loginInOrPoll() throws Exception {
		// A userId of -2 sends the queued packet to /login. A real id sends it to /in and empties
		// pending. With nothing queued, the worker polls with GET and its id and stores the ack in
		// received.
		worker.userId = -2;
		worker.sessionToken = "dave";
		assertEquals("POST /login", round(new Packet(1, -2, 1)));
		reset();
		worker.userId = 4;
		assertEquals("POST /in", round(new Packet(1, 4, 4)));
		assertEquals(0, worker.pending.size());
		reset();
		assertEquals("GET /in?id=4", round(null));
		assertEquals(20, ((Packet) worker.received.elementAt(0)).readFlags());
	}

	@Test
	public void aFailedRoundKeepsThePacketAndReportsTheError() throws Exception {
		worker.userId = 4;
		worker.sessionToken = "dave";
		// Under a 500 reply the packet must stay at the head of pending, and a packet with flags
		// 13 must appear in received.
		status = 500;
		Packet p = new Packet(1, 4, 4);
		round(p);
		Phone.waitFor("error packet", () -> worker.received.size() > 0);
		assertEquals(p, worker.pending.elementAt(0));
		assertEquals(13, ((Packet) worker.received.elementAt(0)).readFlags());
	}

	@Test
	public void aConnectionThatCannotOpenReportsWhy() throws Exception {
		worker.userId = 4;
		worker.sessionToken = "dave";
		// An unknown scheme makes the connection fail to open, and the error packet's text must
		// name ConnectionNotFound.
		worker.baseUrl = "nosuch://localhost/";
		worker.enqueue(new Packet(1, 4, 4));
		worker.startWorker();
		Phone.waitFor("error packet", () -> worker.received.size() > 0);
		worker.pauseWorker();
		worker.stopWorker();
		assertTrue(((Packet) worker.received.elementAt(0)).readString().indexOf("ConnectionNotFound") >= 0);
	}

	@Test
	public void logoutAfterTheQueuedPacketsResetsTheIds() throws Exception {
		worker.userId = 4;
		worker.lastAck = 9;
		worker.sessionToken = "dave";
		worker.enqueue(new Packet(1, 4, 4));
		// Logout is requested after a packet is queued, so two requests are expected in all.
		// Afterwards pending is empty, the ids are -2 and the token is empty.
		worker.requestLogout();
		worker.startWorker();
		Phone.waitFor("logged out", () -> worker.needsLogin());
		worker.stopWorker();
		assertEquals(2, requests.size());
		assertEquals(0, worker.pending.size());
		assertEquals(-2, worker.userId);
		assertEquals(-2, worker.lastAck);
		assertEquals("", worker.sessionToken);
		assertTrue(worker.needsLogin());
	}
}
