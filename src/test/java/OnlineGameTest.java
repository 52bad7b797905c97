import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** An online game: this phone creates it, the test is the second player. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineGameTest {
	static GameServer server;
	static MainCanvas game;
	static int alice;
	static long seed;

	@BeforeClass
	public static void start() throws Exception {
		server = Phone.startOnline();
		alice = Phone.alice;
		game = BaseScreen.game;
		Phone.loginAs("dave");
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	static void createGame() throws Exception {
		// The game counts as created once the worker holds a positive lastAck and the log shows
		// text 84.
		game.commandAction(game.toGamesCommand, Phone.form(Phone.text(33)));
		Phone.shows(MainCanvas.playerCountList);
		Phone.select(MainCanvas.playerCountList, "2 " + Phone.text(50));
		Phone.waitFor("game created", () -> NetworkWorker.instance.lastAck > 0 && Phone.log().contains(Phone.text(84)));
	}

	/** The next battle message of this kind that reaches the second player. */
	static Packet battleMessage(int sub) throws Exception {
		while (true) {
			Packet p = Phone.await(alice, 12);
			// Each flags-12 packet starts with a byte giving its kind. Packets of other kinds are
			// dropped and polling goes on. Await throws after 200 tries, so a message that never
			// comes fails the test instead of hanging it.
			if (p.readByte() == sub) return p;
		}
	}

	static void askToJoin() throws Exception {
		Packet ask = new Packet(3, alice, 1);
		// The ask names the game by this phone's lastAck, followed by byte 3 and the text "2"; the
		// reply must carry flags 9.
		ask.writeInt(NetworkWorker.instance.lastAck);
		ask.writeByte(3);
		ask.writeString("2");
		// the reply to the request is the head of the asker's queue
		assertEquals(9, Phone.post("in", ask).readFlags());
	}

	@Test
	public void a_createThenCancel() throws Exception {
		createGame();
		assertEquals(1, server.games.size());
		Phone.shows(game);
		// Key 0 cancels the game. The worker's lastAck must drop back to -2 and the server must
		// hold no games, and the menus then lead back to the form titled by text 33 for the next
		// test.
		Phone.press(Canvas.KEY_NUM0);
		Phone.waitFor("cancelled", () -> Phone.log().contains(Phone.text(85)));
		assertEquals(-2, NetworkWorker.instance.lastAck);
		assertTrue(server.games.isEmpty());
		game.commandAction(game.cancelCommand, MainCanvas.mainMenu);
		Phone.shows(MainCanvas.mainMenu);
		Phone.select(MainCanvas.mainMenu, Phone.text(34));
		Phone.form(Phone.text(33));
	}

	@Test
	public void b_declineThenAcceptStartsTheGame() throws Exception {
		createGame();
		askToJoin();
		// A decline must reach the second player as a flags-6 message naming who declined; a
		// second ask is then accepted.
		game.commandAction(game.declineInviteCommand, Phone.form(Phone.text(45)));
		assertEquals("dave declined.", Phone.await(alice, 6).readString());

		askToJoin();
		game.commandAction(game.acceptInviteCommand, Phone.form(Phone.text(45)));
		// The start message carries the seed and then byte 1. The board must reach state 5 with
		// the same gameSeed, put the second player in slot 2 under its name, and make this phone's
		// tank both first and human.
		Packet start = Phone.await(alice, 11);
		seed = start.readLong();
		assertEquals(1, start.readByte());
		Phone.waitFor("board", () -> TankBattleScreen.instance != null && TankBattleScreen.instance.state == 5);
		assertEquals(seed, TankBattleScreen.gameSeed);
		TankBattleScreen battle = TankBattleScreen.instance;
		assertEquals(2, battle.players.size());
		assertEquals(2, ((Worm) battle.players.elementAt(1)).slotValue);
		assertEquals("alice", ((Worm) battle.players.elementAt(1)).label);
		assertEquals(battle.players.elementAt(0), battle.humanPlayer);
	}

	@Test
	public void c_shotsGoBothWays() throws Exception {
		TankBattleScreen battle = TankBattleScreen.instance;
		Worm dave = (Worm) battle.players.elementAt(0), other = (Worm) battle.players.elementAt(1);
		NetworkWorker.instance.pollIntervalMs = 100;
		// The second player sends byte 58 before the round can reach state 2.
		Packet ready = new Packet(2, alice, 1);
		ready.writeByte(58);
		Phone.post("in", ready);
		Phone.waitFor("round start", () -> battle.state == 2);
		// Two shots are played so that both sides fire, whichever tank starts; the tank holding
		// the turn decides who shoots.
		for (int shot = 0; shot < 2; shot++) {
			// a tank gets no keys while a powerup is falling
			Phone.waitFor("powerups landed", () -> battle.projectiles.size() == 0);
			if (battle.currentPlayer == dave) {
				// Fire is held for 300 ms and then released. The relayed shot must carry this
				// tank's id and its x position.
				game.keyPressed(Phone.FIRE);
				Thread.sleep(300);
				game.keyReleased(Phone.FIRE);
				Packet relayed = battleMessage(51);
				assertEquals(dave.playerId, relayed.readInt());
				assertEquals(dave.posX, relayed.readShort());
			} else {
				aliceShoots(other);
			}
			// The shooter is taken before the wait so that a turn change can be detected.
			Worm shooter = battle.currentPlayer;
			Phone.waitFor("turn change", () -> battle.currentPlayer != shooter);
		}
	}

	/** The second player's shot, sent as its phone does, is replayed by its tank here. */
	static void aliceShoots(Worm other) throws Exception {
		// Turning 3 degrees in the tank's facing direction makes the sent angle differ from the
		// current one, so the assert proves the message was applied.
		int angle = other.angle + 3 * other.direction;
		Packet p = new Packet(2, alice, 1);
		p.writeByte(51);
		p.writeShort(other.posX);
		p.writeShort(other.posY);
		p.writeByte(0);
		p.writeShort(angle);
		// The fields follow in the client's order: kind 51, x, y, a zero byte, angle, then power
		// in fixed point. The tank must reach state 3 with this angle and power.
		p.writeInt(6 << Sprite.fixedShift);
		Phone.post("in", p);
		Phone.waitFor("replayed shot", () -> other.state == 3);
		assertEquals(angle, other.angle);
		assertEquals(6 << Sprite.fixedShift, other.power);
	}

	@Test
	public void cb_anIdlePlayersTurnTimesOut() throws Exception {
		TankBattleScreen battle = TankBattleScreen.instance;
		Worm dave = battle.humanPlayer;
		// If the second player holds the turn, it shoots first so that the turn can come round to
		// this phone.
		if (battle.currentPlayer != dave) aliceShoots(battle.currentPlayer);
		Phone.waitFor("dave's turn", () -> battle.currentPlayer == dave && dave.state != 3);
		// A one-second limit makes the idle turn expire quickly, and the phone must then send a
		// shot itself. The limit is put back before the asserts, so a failed assert still leaves
		// the full limit for later tests.
		TankBattleScreen.turnLimitMs = 1000;
		Packet relayed = battleMessage(51);
		TankBattleScreen.turnLimitMs = 60000;
		assertEquals(dave.playerId, relayed.readInt());
		Phone.waitFor("turn change", () -> battle.currentPlayer != dave);
	}

	@Test
	public void d_chatGoesBothWays() throws Exception {
		Phone.press(MainCanvas.KEY_SOFTKEY1);
		Phone.shows(MainCanvas.gameList);
		// Chat is reached from the game list behind the left soft key. The relayed message has an
		// int before its text, which is read and skipped.
		Phone.select(MainCanvas.gameList, Phone.text(71));
		Phone.shows(MainCanvas.chatBox);
		MainCanvas.chatBox.setString("good shot");
		game.commandAction(game.sendChatCommand, MainCanvas.chatBox);
		Packet chat = battleMessage(52);
		chat.readInt();
		assertEquals("good shot", chat.readString());

		// A chat message from the second player must appear as a form titled with its name.
		Packet p = new Packet(2, alice, 1);
		p.writeByte(52);
		p.writeString("thanks");
		Phone.post("in", p);
		Form message = Phone.form("Message from alice");
		game.commandAction(MainCanvas.backCommand, message);
		Phone.shows(game);
	}

	@Test
	public void e_aPlayerLeavingEndsTheGame() throws Exception {
		TankBattleScreen battle = TankBattleScreen.instance;
		Worm other = (Worm) battle.players.elementAt(1);
		Packet p = new Packet(2, alice, 1);
		// Kind 56 from the second player must mark its tank as not alive, and the round must then
		// reach state 3.
		p.writeByte(56);
		Phone.post("in", p);
		Phone.waitFor("left", () -> !other.alive);
		Phone.waitFor("round over", () -> battle.state == 3);
		Phone.shows(game);
		Phone.press(Phone.FIRE);
		Phone.waitFor("results", () -> battle.state == 6);
		// the emulator hides and shows the canvas again on showResults, which pauses the board
		// until * is pressed, as the screen then says
		Phone.press(Canvas.KEY_STAR);
		// After the results, the phone must return to the start screen, log text 70, remove game 1
		// from the server and show the form titled by text 33 again.
		Phone.waitFor("back to the server log", () -> game.screen instanceof StartScreen);
		assertTrue(Phone.log().contains(Phone.text(70)));
		assertFalse(server.games.containsKey(1));
		Phone.waitFor("lobby again", () -> Phone.current() instanceof Form && Phone.text(33).equals(Phone.current().getTitle()));
	}
}
