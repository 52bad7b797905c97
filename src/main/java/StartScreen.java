/*
 * Connection screen that loads splash and tank images, shows a log of server messages under the
 * logo with an hourglass, and drives login and the first requests through NetworkWorker. Mode 1
 * queues a launch request on the first update and restarts the worker. Other modes start the
 * worker and, if auto-login is set and a player name is stored, queue a login packet once. Later
 * key presses act according to nextAction, and restartRequested swaps in a LoadingScreen. Log
 * lines, the logo flag and the layout values are static and shared across instances.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StartScreen extends BaseScreen {
	public static StartScreen instance;
	public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Only an initial value: the constructor moves the log to 2 pixels below the splash, or to 2
	 * pixels from the top.
	 */
	public static int lineBaseY = (MainCanvas.screenHeight / 2)
			- (font.getHeight() / 2);
	public static int lineHeight = font.getHeight();
	public static Vector logLines = new Vector();
	public static Vector splashFrames = new Vector();
	public int logState;
	public Sprite hourglass;
	public Image[] tankImages;
	public Image splashImage;
	public int nextAction;
	public int launchMode = 0;
	public boolean pendingLaunch = false;
	public boolean ready = true;
	public static boolean showLogo = true;
	public static boolean restartRequested = false;

	public StartScreen(int mode) throws Exception {

		TankBattleScreen.humanMode = 0;

		// enqueue and startWorker do nothing unless running is set, so this has to come before
		// them.
		NetworkWorker.running = true;

		try {
			GameMidlet.openResource("/resource1.pak");
		} catch (Exception x) {
			x.printStackTrace();
		}
		stage = 1;
		launchMode = mode;
		instance = this;
		try {
			byte[] data = GameMidlet.readResource("splash0.png");
			splashImage = Image.createImage(data, 0, data.length);
			lineBaseY = splashImage.getHeight() + 2;
		} catch (Exception x) {
			x.printStackTrace();
		}
		// Mode 1 skips the greeting lines and leaves the launch request for update, which sees
		// pendingLaunch.
		if (mode == 1) {
			splashFrames = new Vector();
			pendingLaunch = true;
			logState = 1;
			game.display.setCurrent(game);
		} else {
			NetworkWorker.instance.startWorker();
			logState = 2;
			logLines = new Vector();
			MainCanvas.clientInfo = "MGSClient: 1.9" + ", Tnmt.: "
					+ GameMidlet.instance
							.getAppProperty("MIDlet-Version") + ","
					+ System.getProperty("microedition.platform");

			logLines.addElement(MainCanvas.replaceFirst(TextBundle
					.getString(66), "%U", GameMidlet.instance
					.getAppProperty("MIDlet-Version")));
			// The extra prompt line appears only when no automatic login will happen.
			if (!MainCanvas.autoLogin || game.playerName.equals("")) {
				logLines.addElement(TextBundle.getString(67));
			}
			try {
				// Screens 80 pixels tall or less drop the logo and start the log at the top; the
				// splash is kept in splashFrames instead.
				if (MainCanvas.screenHeight <= 80) {
					lineBaseY = 2;
					showLogo = false;
					byte[] data = GameMidlet.readResource("splash0.png");
					splashFrames.addElement(Image.createImage(data, 0,
							data.length));
				}
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
		// resource2 contains the tanks

		try {
			GameMidlet.openResource("/resource2.pak");
		} catch (Exception x) {
			x.printStackTrace();
		}
		// One image per tank, four in the pack; the account forms offer the first choiceCount of
		// them. If any image is missing, the rest of the array stays null.
		tankImages = new Image[4];
		try {
			for (int i = 0; i < tankImages.length; i++) {
				byte[] data = GameMidlet.readResource("07tank" + i
						+ ".png");
				tankImages[i] = Image.createImage(data, 0,
						data.length);
			}
		} catch (Exception x) {
			x.printStackTrace();
		}

		hourglass = new Sprite(this, MainCanvas.hourglassFrames, 2);

		// The hourglass Sprite is built before the pack is closed.
		GameMidlet.closeResource();

		// showLogo is static and nothing here sets it back to true, so after one short screen
		// later instances also start the log at the top.
		if (!showLogo) {
			lineBaseY = 2;
		}
	}

	public static void addLogLines(String msg) {
		// messages queue up, restored by reverse order at draw time
		String[] splitted = MainCanvas.wrapText(msg, MainCanvas.screenWidth, font);
		// Wrapped lines go in last-first because paint walks the vector backwards: a wrap into a
		// then b is stored as b, a and drawn a above b.
		for (int i = splitted.length - 1; i > -1; i--) {
			logLines.addElement(splitted[i]);
		}
	}

	public void update() {
		if (restartRequested) {
			restartRequested = false;
			resetLists();
			game.screen = new LoadingScreen(10);
			return;
		}
		// The hourglass advances one frame per update and wraps around after the last frame.
		hourglass.frame = (hourglass.frame + 1) % MainCanvas.hourglassFrames.length;
		if (logState == 2) {
			// Logs in automatically only once, since logState is set to 1 right after this block.
			if (MainCanvas.autoLogin && !game.playerName.equals("")) // automatically log in to server
			{
				try {
					addLogLines(MainCanvas.replaceFirst(TextBundle
							.getString(69), "%U", game.playerName));
					addLogLines(TextBundle.getString(58));
					// Serial -2 is the worker's value for no user, and the fields follow in order:
					// name, password, game id, client info, flag.
					Packet p = new Packet(1, -2, 1); // login
					p.writeString(game.playerName);
					p.writeString(game.playerPassword);
					p.writeShort(MainCanvas.gamePid);
					p.writeString(MainCanvas.clientInfo);
					p.writeBoolean(false);
					// userId is still -2, so needsLogin stays true and the worker posts this
					// packet to the login address.
					NetworkWorker.instance.sessionToken = game.playerName;
					NetworkWorker.instance.enqueue(p);
					nextAction = 4;
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
			logState = 1;
		}
		if ((launchMode == 1) && pendingLaunch) {

			try {
				// pendingLaunch is cleared in the same step, so the request is sent once;
				// stopWorker waits for the old thread to end before a new one starts.
				Packet p = new Packet(2, NetworkWorker.instance.userId, 3);
				p.writeInt(102);
				NetworkWorker.instance.enqueue(p);
				pendingLaunch = false;
				NetworkWorker.instance.stopWorker();
				NetworkWorker.instance.startWorker();
				nextAction = 4;
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
		// Either of these two key bits logs how long the worker's last cycle took instead of
		// acting on the key.
		if ((game.keyState & 0x100) != 0
				|| (game.keyState & 0x200) != 0) { // lag detection
			game.keyState = 0;
			logLines.addElement(TextBundle.getString(103)
					+ NetworkWorker.instance.lastCycleMs + "ms");
		} else if (logState == 1 && (game.keyState != 0)) {
			// nextAction 0 opens the start or main menu depending on login state; 2 offers quit or
			// an acknowledgement; 4 only offers quit while a reply is awaited.
			switch (nextAction) {
			case 0:
				if (NetworkWorker.instance.needsLogin())
					game.display.setCurrent(MainCanvas.startMenu);
				else
					game.display.setCurrent(MainCanvas.mainMenu);
				break;
			case 2:
				if ((game.keyState & 0x40) != 0) {
					game.keyState = 0; // disable input
					game.display.setCurrent(MainCanvas.quitList);
				} else if ((game.keyState & 0x2000) != 0) {
					try {
						// The packet carries the last acknowledged serial; once it is queued the
						// screen waits in state 4.
						Packet p = new Packet(3, NetworkWorker.instance.userId,
								8);
						p.writeInt(NetworkWorker.instance.lastAck);
						NetworkWorker.instance.enqueue(p);
					} catch (Exception x) {
						x.printStackTrace();
					}
					logLines.addElement(TextBundle.getString(83));
					nextAction = 4;
					game.keyState = 0; // disable input
				}
				break;
			case 4:
				if ((game.keyState & 0x40) != 0) {
					game.keyState = 0; // disable input
					game.display.setCurrent(MainCanvas.quitList);
				}
				break;
			}
		}
		game.repaint();
		game.serviceRepaints();
	}

	/**
	 * Unlike the base version, this also empties the queued adds and removes and drops the static
	 * instance and the splash images.
	 */
	public void resetLists() {
		// drop all sprite and splash references
		activeSprites = new Vector();
		MainCanvas.sprites = new Vector();
		pendingAdds = new Vector();
		pendingRemoves = new Vector();
		instance = null;
		splashImage = null;
		splashFrames = new Vector();
	}

	public void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

		switch (logState) {
		case 1: // server log, newest line drawn first
			g.setColor(0);
			g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			if (splashImage != null && showLogo) {
				g.drawImage(splashImage, MainCanvas.screenWidth / 2, 0,
						Graphics.TOP | Graphics.HCENTER);
			}
			g.setColor(0x55a81d);
			g.setFont(font);
			// n runs from the last element down while i counts rows: with three lines, element 2
			// is drawn at lineBaseY and element 0 at lineBaseY + 2 * lineHeight.
			for (int i = 0, n = logLines.size(); --n > -1;) {
				g.setColor(0x55a81d);
				g.drawString((String) logLines.elementAt(n), MainCanvas.screenWidth / 2,
						lineBaseY + lineHeight * i, Graphics.TOP
								| Graphics.HCENTER);
				i++;
			}

			// nextAction stays nonzero while the screen is waiting on the server, so the hourglass
			// only shows then.
			if (nextAction != 0) {
				hourglass
						.paint(g, MainCanvas.screenWidth - hourglass.width,
								0);
			}
			break;
		}
	}
}
