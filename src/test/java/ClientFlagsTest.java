/*
 * Drives MainCanvas.keyPressed on the server log screen after logging in, and checks key sequences
 * and worker states that change flags on the client. The tests run in name order because state
 * carries over. a_ leaves cheatEnabled saved. b_ pauses the worker and clears firstRun, and c_
 * sets both back itself. d_ pauses the worker again so that it can place an expiry packet in
 * received by hand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Key codes on the server log screen, the welcome form and the expiry flag. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClientFlagsTest {
	static GameServer server;
	static MainCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		server = Phone.startOnline();
		game = BaseScreen.game;
		Phone.loginAs("dave");
		Phone.form(Phone.text(33));
		game.display.setCurrent(game);
		Phone.shows(game);
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	static void type(int key, int times) throws Exception {
		for (int i = 0; i < times; i++) game.keyPressed(key);
	}

	@Test
	public void a_sixteenOnesSwitchTheCheatOnAndOfferAFourthTank() throws Exception {
		// Fifteen presses of 1 are not enough and the sixteenth turns the cheat on. Clearing the
		// flag and reloading with loadOrSaveData(0) brings it back, so it was stored.
		type(Canvas.KEY_NUM1, 15);
		assertFalse(game.cheatEnabled);
		type(Canvas.KEY_NUM1, 1);
		assertTrue(game.cheatEnabled);
		assertTrue(Phone.log().contains("enabling cheat!!"));
		game.cheatEnabled = false;
		game.loadOrSaveData(0);
		assertTrue(game.cheatEnabled);

		game.display.setCurrent(game.buildNewAccountForm());
		// With the cheat on, the new account form must offer four slot choices.
		assertEquals(4, MainCanvas.newSlotChoice.size());
		game.display.setCurrent(game);
		Phone.shows(game);
	}

	@Test
	public void b_aRunEndingWithThreePausesTheWorkerAndOtherKeysClearIt() throws Exception {
		// A 5 after ten 1s must empty keyBuffer, so the next run of 1s counts from zero.
		type(Canvas.KEY_NUM1, 10);
		type(Canvas.KEY_NUM5, 1);
		assertEquals(0, MainCanvas.keyBuffer.size());
		type(Canvas.KEY_NUM1, 15);
		assertFalse(NetworkWorker.instance.paused);
		type(Canvas.KEY_NUM3, 1);
		assertTrue(NetworkWorker.instance.paused);
		assertTrue(Phone.log().contains("macroids!!"));
		assertFalse(MainCanvas.firstRun);
	}

	@Test
	public void c_aStalledWorkerShowsTheWelcomeFormOnce() throws Exception {
		MainCanvas.firstRun = true;
		NetworkWorker.instance.paused = false;
		// Backdating lastCycleStart by 120 seconds makes the worker look stalled. The welcome form
		// must show once, clear firstRun, and not come back within the 300 ms wait.
		NetworkWorker.instance.lastCycleStart = System.currentTimeMillis() - 120000;
		Phone.shows(MainCanvas.welcomeForm);
		assertFalse(MainCanvas.firstRun);
		game.display.setCurrent(game);
		Phone.shows(game);
		Thread.sleep(300);
		assertEquals(game, Phone.current());
	}

	@Test
	public void d_theExpiryMessageIsStoredAndRefusesTheNextStart() throws Exception {
		NetworkWorker.instance.paused = true;
		// A packet with flags 28 is reparsed so that it reads like a received one, and is then
		// queued straight into the paused worker.
		Packet expiry = new Packet(1, 0, 28);
		expiry.reparse();
		NetworkWorker.instance.received.addElement(expiry);
		Phone.shows(MainCanvas.expiryForm);
		// The stored flag is the first byte of record 1 in the expiry store.
		RecordStore flag = RecordStore.openRecordStore("expiry", false);
		assertEquals(1, flag.getRecord(1)[0]);
		assertTrue(game.isExpired());

		// the next start goes straight to the expiry form and starts no game thread
		GameMidlet midlet = GameMidlet.instance;
		// Clearing the static instance makes startApp on the same midlet act as a fresh launch,
		// which must build a new canvas.
		GameMidlet.instance = null;
		midlet.startApp();
		MainCanvas next = BaseScreen.game;
		assertTrue(next != game);
		Phone.shows(MainCanvas.expiryForm);
		assertNull(next.screen);
	}
}
