import java.io.File;
import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

/** Test helper: runs the real MIDlet headless in this JVM and drives it as a user would. */
public class Phone {
	public static final int FIRE = -5, UP = -1;
	/** The second player's id, once startOnline has logged it in. */
	public static int alice;

	/** Starts GameMidlet with the descriptor's attributes plus the extra lines given. */
	public static MainCanvas start(String extraJad) throws Exception {
		File jad = File.createTempFile("tanks", ".jad");
		jad.deleteOnExit();
		try (FileWriter w = new FileWriter(jad)) {
			w.write("MIDlet-Name: Tanks\nMIDlet-Vendor: Tanks developers\nMIDlet-Version: 1.0.0\n"
					+ "MIDlet-1: Tanks, , GameMidlet\n" + extraJad);
		}
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad",
				jad.getPath(), "GameMidlet"});
		return BaseScreen.game;
	}

	/** Starts the game server stand-in on the port that string 0 of the bundle names. */
	public static GameServer serve() throws Exception {
		GameServer server = new GameServer();
		server.start(8765);
		return server;
	}

	/** A second player: posts a packet to the server as the client does and returns the reply. */
	public static Packet post(String path, Packet p) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8765/" + path).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(p.toBytes());
		return new Packet(GameServer.readAll(c.getInputStream()));
	}

	/** Logs a second player in (making the account) and returns its id. */
	public static int login(String name) throws Exception {
		Packet p = new Packet(1, -2, 1);
		p.writeString(name);
		p.writeString("pw");
		p.writeShort(20);
		p.writeString("test");
		p.writeBoolean(true);
		return post("login", p).readSerial();
	}

	/** Polls for the second player until a packet with these flags arrives. */
	public static Packet await(int id, int flags) throws Exception {
		for (int i = 0; i < 200; i++) {
			Packet p = post("in", new Packet(1, id, 0));
			if (p.readFlags() == flags) return p;
			Thread.sleep(50);
		}
		throw new AssertionError("no packet with flags " + flags);
	}

	/** Opens the online screen from the lobby, with a short poll period. */
	public static void goOnline() throws Exception {
		shows(MainCanvas.lobbyList);
		select(MainCanvas.lobbyList, text(136));
		waitFor("server log", () -> StartScreen.instance != null && BaseScreen.game.screen == StartScreen.instance);
		NetworkWorker.instance.pollIntervalMs = 100;
	}

	/** Starts the stand-in with a second player "alice" logged in, and this phone on the server log. */
	public static GameServer startOnline() throws Exception {
		GameServer server = serve();
		alice = login("alice");
		startToLobby();
		goOnline();
		return server;
	}

	/** On the server log screen: logs in with the login form, making the account. */
	public static void loginAs(String name) throws Exception {
		MainCanvas game = BaseScreen.game;
		press(FIRE);
		shows(MainCanvas.startMenu);
		select(MainCanvas.startMenu, text(21));
		form(text(21));
		MainCanvas.newNameField.setString(name);
		MainCanvas.newPasswordField.setString("pw");
		game.commandAction(game.createAccountCommand, MainCanvas.newAccountForm);
		game.commandAction(game.confirmAccountCommand, form(text(109)));
		waitFor("logged in", () -> log().contains("Logged in as " + name));
	}

	public static String log() {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < StartScreen.logLines.size(); i++) s.append(StartScreen.logLines.elementAt(i)).append('\n');
		return s.toString();
	}

	/** Starts the MIDlet and waits for the splash, then presses a key to reach the lobby. */
	public static MainCanvas startToLobby() throws Exception {
		MainCanvas game = start("");
		waitFor("splash", () -> game.screen instanceof BrandScreen && ((BrandScreen) game.screen).brandPhase == 1);
		press(FIRE);
		waitFor("lobby", () -> current() == MainCanvas.lobbyList);
		return game;
	}

	public interface Check {
		boolean ok() throws Exception;
	}

	public static void waitFor(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + "; log: " + log() + "; screen " + current());
			Thread.sleep(20);
		}
	}

	/** Waits until the display shows d (setCurrent takes effect on the event thread). */
	public static void shows(Displayable d) throws Exception {
		waitFor("screen " + d, () -> current() == d);
	}

	/** Waits for a form with this title and returns it. */
	public static Form form(String title) throws Exception {
		waitFor("form " + title, () -> current() instanceof Form && title.equals(current().getTitle()));
		return (Form) current();
	}

	public static Displayable current() {
		return BaseScreen.game.display.getCurrent();
	}

	public static void press(int keyCode) throws Exception {
		BaseScreen.game.keyPressed(keyCode);
		Thread.sleep(150);
		BaseScreen.game.keyReleased(keyCode);
	}

	/** Picks the row with this text in the list, as the phone's select key does. */
	public static void select(List list, String item) {
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(item)) {
				list.setSelectedIndex(i, true);
				BaseScreen.game.commandAction(List.SELECT_COMMAND, list);
				return;
			}
		}
		throw new AssertionError("no item " + item);
	}

	public static String text(int key) {
		return TextBundle.getString(key);
	}

	public static String[] items(Choice list) {
		String[] s = new String[list.size()];
		for (int i = 0; i < s.length; i++) s[i] = list.getString(i);
		return s;
	}

	/** The texts the current screen draws. */
	public static Vector painted() {
		TextGraphics g = new TextGraphics();
		BaseScreen.game.screen.paint(g);
		return g.texts;
	}

	/** A Graphics that keeps the strings drawn and draws nothing. */
	public static class TextGraphics extends Graphics {
		public Vector texts = new Vector();
		public void drawString(String s, int x, int y, int anchor) { texts.addElement(s); }
		public void drawImage(Image img, int x, int y, int anchor) { }
		public void fillRect(int x, int y, int w, int h) { }
		public void drawLine(int x1, int y1, int x2, int y2) { }
		public void fillArc(int x, int y, int w, int h, int s, int a) { }
		public void setColor(int c) { }
		public void setFont(Font f) { }
		public void setClip(int x, int y, int w, int h) { }
	}
}
