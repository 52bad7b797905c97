import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Accounts and the online menus against the server stand-in; a second player is the test. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
	static GameServer server;
	static MainCanvas game;
	static int alice;

	@BeforeClass
	public static void start() throws Exception {
		server = Phone.startOnline();
		alice = Phone.alice;
		game = BaseScreen.game;
		Phone.press(Phone.FIRE);
		Phone.shows(MainCanvas.startMenu);
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	static void alertThen(Form next) throws Exception {
		Phone.waitFor("alert", () -> Phone.current() instanceof Alert);
		game.display.setCurrent(next);
		Phone.shows(next);
	}

	@Test
	public void a_registerNeedsEveryFieldAndAFreeName() throws Exception {
		// an account saved with the fourth tank
		game.savedSlot = 3;
		Phone.select(MainCanvas.startMenu, Phone.text(29));
		Phone.form(Phone.text(29));
		assertEquals(3, MainCanvas.slotChoice.getSelectedIndex());
		MainCanvas.nameField.setString("alice");
		MainCanvas.passwordField.setString("pw");
		// A save with no email shows an alert with text 131. With every field filled, the save
		// reaches the server, which refuses the name because the second player already holds it.
		game.commandAction(game.saveAccountCommand, MainCanvas.accountForm);
		alertThen(MainCanvas.accountForm);
		assertEquals(Phone.text(131), ((Alert) MainCanvas.alert).getString());

		// the form comes back with the saved name and password
		MainCanvas.nameField.setString("alice");
		MainCanvas.passwordField.setString("pw");
		MainCanvas.emailField.setString("a@example.org");
		game.commandAction(game.saveAccountCommand, MainCanvas.accountForm);
		Phone.waitFor("taken", () -> Phone.log().contains("The name alice is taken."));
		alertThen(MainCanvas.accountForm);
		game.commandAction(MainCanvas.backCommand, MainCanvas.accountForm);
		Phone.shows(MainCanvas.startMenu);
	}

	@Test
	public void b_loginWrongPasswordThenNewAccount() throws Exception {
		Phone.select(MainCanvas.startMenu, Phone.text(21));
		Phone.form(Phone.text(21));
		MainCanvas.newNameField.setString("alice");
		MainCanvas.newPasswordField.setString("wrong");
		// The second player's name with a wrong password is refused. A new name then goes through
		// the form titled by text 109 and reaches the form titled by text 33 logged in, with a
		// positive userId.
		game.commandAction(game.createAccountCommand, MainCanvas.newAccountForm);
		Phone.waitFor("refused", () -> Phone.log().contains("Wrong password for alice."));
		alertThen(MainCanvas.newAccountForm);

		MainCanvas.newNameField.setString("dave");
		MainCanvas.newPasswordField.setString("pw2");
		game.commandAction(game.createAccountCommand, MainCanvas.newAccountForm);
		game.commandAction(game.confirmAccountCommand, Phone.form(Phone.text(109)));
		Form help = Phone.form(Phone.text(33));
		assertTrue(Phone.log().contains("Logged in as dave"));
		assertTrue(NetworkWorker.instance.userId > 0);

		// Clearing playerName and reloading with loadOrSaveData(0) shows that both the name and
		// the password were kept.
		game.playerName = "";
		game.loadOrSaveData(0);
		assertEquals("dave", game.playerName);
		assertEquals("pw2", game.playerPassword);
		game.commandAction(game.cancelCommand, help);
		Phone.shows(MainCanvas.mainMenu);
	}

	@Test
	public void c_logoutThenTheNextStartLogsInByItself() throws Exception {
		// The logout entry must return to the splash with userId back at -2 and the worker no
		// longer running.
		Phone.select(MainCanvas.mainMenu, Phone.text(36));
		Phone.waitFor("splash", () -> game.screen instanceof BrandScreen && ((BrandScreen) game.screen).brandPhase == 1);
		assertEquals(-2, NetworkWorker.instance.userId);
		assertTrue(!NetworkWorker.running);

		Phone.press(Phone.FIRE);
		// Going online again must log in on its own with the saved name, logging both the attempt
		// and the success.
		Phone.goOnline();
		Phone.waitFor("auto login", () -> Phone.log().contains("Logged in as dave"));
		assertTrue(Phone.log().contains("Logging in as dave"));
		Phone.form(Phone.text(33));
		game.display.setCurrent(game);
		Phone.shows(game);
	}

	@Test
	public void d_playersAndMessages() throws Exception {
		Phone.press(Phone.FIRE);
		Phone.shows(MainCanvas.mainMenu);
		Phone.select(MainCanvas.mainMenu, Phone.text(134));
		// Each list is built after the server replies, so the test waits until the list is set and
		// shown. The players list must hold two entries.
		Phone.waitFor("players", () -> Phone.current() == MainCanvas.playersList && MainCanvas.playersList != null);
		assertEquals(2, MainCanvas.playersList.size());
		game.commandAction(MainCanvas.backCommand, MainCanvas.playersList);

		Phone.shows(MainCanvas.mainMenu);
		Phone.select(MainCanvas.mainMenu, Phone.text(116));
		Phone.waitFor("online", () -> Phone.current() == MainCanvas.onlineList && MainCanvas.onlineList != null);
		Phone.select(MainCanvas.onlineList, "alice");
		Phone.shows(MainCanvas.replyBox);
		MainCanvas.replyBox.setString("hello");
		game.commandAction(game.sendReplyCommand, MainCanvas.replyBox);
		// The reply must reach the second player as flags 29, with the sender first and then the
		// text.
		Packet got = Phone.await(alice, 29);
		assertEquals("dave", got.readString());
		assertEquals("hello", got.readString());

		// A flags-7 packet carries the recipient and then the text. It must show as a form titled
		// with the sender, with the text as its first item.
		Packet say = new Packet(1, alice, 7);
		say.writeString("dave");
		say.writeString("hi there");
		Phone.post("in", say);
		Form message = Phone.form("Message from alice");
		assertEquals("hi there", ((StringItem) message.get(0)).getText());
		game.commandAction(game.replyCommand, message);
		Phone.shows(MainCanvas.replyBox);
		game.commandAction(MainCanvas.backCommand, MainCanvas.replyBox);
		Phone.shows(MainCanvas.mainMenu);
	}

	@Test
	public void e_renameStatsLogAndTheKeys() throws Exception {
		Phone.select(MainCanvas.mainMenu, Phone.text(76));
		Phone.shows(MainCanvas.nameForm);
		MainCanvas.playerNameField.setString("erin");
		game.commandAction(game.submitNameCommand, MainCanvas.nameForm);
		game.commandAction(MainCanvas.backCommand, Phone.form("Name changed"));

		Phone.shows(game);
		Phone.press(Phone.FIRE);
		Phone.shows(MainCanvas.mainMenu);
		Phone.select(MainCanvas.mainMenu, Phone.text(100));
		Form stats = Phone.form(Phone.text(100));
		// The stats form's second item must begin with the sent count.
		assertTrue(((StringItem) stats.get(1)).getText().startsWith("Sent: "));
		game.commandAction(MainCanvas.backCommand, stats);
		Phone.shows(MainCanvas.mainMenu);
		Phone.select(MainCanvas.mainMenu, Phone.text(92));
		Phone.waitFor("log", () -> Phone.current() instanceof List && Phone.text(93).equals(Phone.current().getTitle()));
		game.commandAction(MainCanvas.backCommand, Phone.current());
		Phone.shows(MainCanvas.mainMenu);

		game.commandAction(MainCanvas.backCommand, MainCanvas.mainMenu);
		Phone.shows(game);
		// Key 1 on the canvas starts a request whose progress is logged as text 103.
		Phone.press(Canvas.KEY_NUM1);
		Phone.waitFor("round time", () -> Phone.log().contains(Phone.text(103)));
		// while a request waits for its reply, the left soft key opens the quit list
		StartScreen.instance.nextAction = 4;
		Phone.press(MainCanvas.KEY_SOFTKEY1);
		Phone.shows(MainCanvas.quitList);
		Phone.select(MainCanvas.quitList, Phone.text(36));
		Phone.waitFor("splash", () -> game.screen instanceof BrandScreen);
		assertEquals(-2, NetworkWorker.instance.userId);
		// the next start still logs in with the saved name
		Phone.press(Phone.FIRE);
		Phone.goOnline();
		Phone.waitFor("auto login", () -> Phone.log().contains("Logged in as dave"));
	}
}
