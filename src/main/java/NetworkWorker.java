import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Single background thread that sends queued packets over HTTP and collects replies; runs only
 * while the static running flag is true and paused is false.
 */
public class NetworkWorker implements Runnable {
	public static boolean running = false;
	public static NetworkWorker instance = new NetworkWorker();
	public Vector pending;
	public Vector received;
	public String sessionToken = "";
	public String baseUrl;
	public int userId;
	public int lastAck; // last ack serial number
	public int pollIntervalMs;  // round period in milliseconds
	public long lastCycleStart; 
	public long lastCycleMs; // actual length of recent iteration in ms
	public boolean paused; // paused means the thread exits its loop
	public boolean logoutPending; // set when user requests logout
	public boolean discardReceived; // set when stopping threads
	private Thread worker;
	public static int bytesReceived = 0;
	public static int bytesSent = 0;
	public static int requestOverhead = 120; // approx. bytes added per request

	/*
	 * A background worker dedicated to networking for game clients.
	 */

	public NetworkWorker() {
		// initialize state variables
		pending = new Vector();
		received = new Vector();
		sessionToken = "";
		baseUrl = "";
		// -2 marks "no user yet"; needsLogin and the logout path both rely on this value.
		userId = -2;
		lastAck = -2;
		pollIntervalMs = 3000;
		lastCycleStart = System.currentTimeMillis();
		lastCycleMs = 0;
		// Starts paused so run() does nothing until startWorker clears the flag.
		paused = true;
		logoutPending = false;
	}

	public void stopWorker() {
		if (worker == null) {
			return;
		}
		// Loops because an interrupted join leaves the thread alive; setting discardReceived makes
		// the last in-flight reply get dropped instead of queued.
		while (worker.isAlive()) {
			try {
				discardReceived = true;
				worker.join();

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		worker = null;
	}

	/**
	 * Does nothing unless running is set; StartScreen sets it, BrandScreen clears it.
	 */
	public void startWorker() {
		if (running) {
			discardReceived = false;
			lastCycleStart = System.currentTimeMillis();
			paused = false;
			worker = new Thread(this);
			worker.start();
		}
	}

	public void pauseWorker() {
		// simply flag the thread to exit its loop
		if (running)
			paused = true;
	}

	public void enqueue(Packet p) {
		// not synchronized with the worker thread, think twice before using this
		if (running)
			pending.addElement(p);
	}

	public synchronized boolean needsLogin() {
		return userId == -2 || sessionToken.equals("");
	}

	/**
	 * Only peeks; the packet stays queued until syncOnce finishes, so a failed send leaves it at
	 * the head for the next round.
	 */
	private synchronized Packet peekPending() {
		if (pending.size() > 0)
			return (Packet) pending.elementAt(0);
		else
			return null;
	}

	private static HttpConnection openPostConnection(byte[] payload, String url)
			throws Exception {
		HttpConnection con = null;
		try {
			con = (HttpConnection) Connector.open(url);
			con.setRequestMethod(HttpConnection.POST);
			con.setRequestProperty("Connection", "close");
			con
					.setRequestProperty("Content-Type",
							"application/octet-stream");
			con.setRequestProperty("ms-ua", "nokia/6310i");
			con.setRequestProperty("Content-Length", Integer
					.toString(payload.length));

			// Traffic counters are estimates: payload plus a fixed requestOverhead per request.
			bytesSent += payload.length + requestOverhead; // approx. bytes sent

			OutputStream os = con.openOutputStream();
			os.write(payload);
			os.flush();
			os.close();
		} catch (Exception x) {
			if (con != null)
				con.close();
			throw x;
		}
		return con;
	}

	private static HttpConnection openGetConnection(String url)
			throws Exception {
		HttpConnection con = null;
		try {
			con = (HttpConnection) Connector.open(url);

			bytesSent += requestOverhead; // approx. bytes sent

			con.setRequestMethod(HttpConnection.GET);
			con.setRequestProperty("Connection", "close");
			con.setRequestProperty("ms-ua", "nokia/6310i");
		} catch (Exception x) {
			if (con != null)
				con.close();
			throw x;
		}
		return con;
	}

	/**
	 * Takes the oldest reply first, so replies come out in arrival order.
	 */
	public Packet takeReceived() {
		// not synchronized with the worker thread, think twice before using this
		if (!running) {
			return null;
		}
		if (received.size() == 0)
			return null;
		else {
			Packet p = (Packet) received.elementAt(0);
			received.removeElement(p);
			return p;
		}
	}

	private void readResponse(HttpConnection con) throws Exception {
		DataInputStream dis = null;
		try {
			dis = con.openDataInputStream();
			int code = con.getResponseCode();
			if (code != 200) // error condition
			{
				throw new Exception("Network error: " + code);
			} else {
				// getLength may be -1 when the server sends no length; readPayload then reads to
				// end of stream.
				int len = (int) con.getLength();
				byte[] payload = readPayload(dis, len);
				bytesReceived += payload.length + requestOverhead; // approx. bytes received
				Packet p = new Packet(payload);
				// Replies arriving after stopWorker set discardReceived are parsed but not queued.
				if (!discardReceived) {
					received.addElement(p);
				}
			}
			// Closed on the success path as well, since each request uses "Connection: close".
			if (dis != null)
				dis.close();
			if (con != null)
				con.close();
		} catch (Exception x) {
			// close resources and pass the exception on, so the round fails and keeps its packet
			if (dis != null)
				dis.close();
			if (con != null)
				con.close();
			throw x;
		}
	}

	private static byte[] readPayload(DataInputStream dis, int len)
			throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int remaining = len;
		// With a known length, reads exactly len bytes and throws EOFException if the stream ends
		// first; with len < 0, reads until end of stream. Example: len 2500 gives reads of 1024,
		// 1024 and 452.
		while (len < 0 || remaining > 0) {
			int max = len < 0 ? buf.length : Math.min(buf.length, remaining);
			int n = dis.read(buf, 0, max);
			if (n == -1) {
				if (len < 0)
					break;
				throw new EOFException();
			}
			bos.write(buf, 0, n);
			remaining -= n;
		}
		return bos.toByteArray();
	}

	/**
	 * One round: POST the head packet to "login" or "in" depending on login state, or GET-poll
	 * "in?id=" when nothing is queued and a user is logged in.
	 */
	private void syncOnce() throws Exception {
		HttpConnection con = null;
		boolean needsLogin = needsLogin();
		Packet p = peekPending();
		if (p != null) {
			byte[] payload = p.toBytes();
			if (needsLogin) {
				con = openPostConnection(payload, baseUrl + "login");
			} else {
				con = openPostConnection(payload, baseUrl + "in");
			}

			readResponse(con);
		} else {
			// poll with a GET when nothing is pending
			if (!needsLogin) {
				con = openGetConnection(baseUrl + "in?id=" + userId);
				readResponse(con);
			}
		}

		// logout condition checked once the logout packet, queued last, has been sent
		if (logoutPending && pending.indexOf(p) == pending.size() - 1) {
			pauseWorker(); // flag the loop to exit
			logoutPending = false;
			sessionToken = "";
			userId = -2;
			lastAck = -2;
		}

		// Removed by reference only after a round without exceptions; if the send throws, this
		// line is skipped and the packet is retried.
		pending.removeElement(p); // remove by reference
	}

	/**
	 * Sets the flag before queuing so the round that sends this packet also pauses the worker and
	 * resets login state.
	 */
	public void requestLogout() {
		if (running) {
			logoutPending = true;
			enqueue(new Packet(1, instance.userId, 5));
		}
	}

	public void run() {
		while (!paused && running) {
			lastCycleStart = System.currentTimeMillis();

			// throttling code:
			try {
				// Fixed 200 ms delay every cycle on top of the poll interval wait.
				Thread.sleep(200);
			} catch (Exception x) {
			}
			try {
				System.gc();
				syncOnce();
			} catch (Exception x) {
				try {
					// Failures reach the client as a synthetic reply packet carrying the exception
					// text, so the UI sees them in the normal received queue.
					Packet error = new Packet(5, instance.userId, 13); // error
					error.writeString(x.toString());
					error.reparse();
					received.addElement(error);
					x.printStackTrace();
				} catch (Exception h) {
					h.printStackTrace();
				}
			}
			// Sleeps only the rest of the period; rounds longer than pollIntervalMs start the next
			// one at once. Example: 3000 ms period, 1100 ms elapsed, sleeps 1900 ms.
			long elapsed = (System.currentTimeMillis()) - lastCycleStart;
			if (elapsed < pollIntervalMs) {
				try {
					Thread.sleep(pollIntervalMs - elapsed);
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
			lastCycleMs = (System.currentTimeMillis()) - lastCycleStart;
		}
	}

}
