import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Local battles from the lobby: against the phone (level 1) and two players on one phone (level 2). */
public class SinglePlayerTest {
	static MainCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		game = Phone.startToLobby();
	}

	static TankBattleScreen startBattle(int levelText) throws Exception {
		Phone.select(MainCanvas.lobbyList, Phone.text(5));
		Phone.shows(MainCanvas.gameTypeList);
		Phone.select(MainCanvas.gameTypeList, Phone.text(levelText));
		Phone.waitFor("board", () -> TankBattleScreen.instance != null && TankBattleScreen.instance.state == 2);
		TankBattleScreen battle = TankBattleScreen.instance;
		assertTrue(Phone.painted().contains(battle.message));
		Phone.waitFor("powerups landed", () -> battle.projectiles.size() == 0);
		return battle;
	}

	/** Holds fire until the shot has charged to two units, releases to shoot, and waits for the turn to pass. */
	static void shoot(TankBattleScreen battle, Worm shooter) throws Exception {
		assertEquals(shooter, battle.currentPlayer);
		game.keyPressed(Phone.FIRE);
		Phone.waitFor("charged", () -> shooter.state == 2 && shooter.power >= 2 << Sprite.fixedShift);
		game.keyReleased(Phone.FIRE);
		Phone.waitFor("shot", () -> shooter.state == 3);
		Phone.waitFor("turn change", () -> battle.currentPlayer != shooter || battle.state != 2);
	}

	/**
	 * Turns the shooter's barrel straight up with the up key and stands the target where the shell
	 * leaves the barrel, in a hole carved clear of a hill or tree, so the next shot hits it on its
	 * first step.
	 */
	static void standInFront(Worm shooter, Worm target) throws Exception {
		game.keyPressed(Phone.UP);
		Phone.waitFor("barrel up", () -> Math.abs(shooter.angle - 90) <= 1);
		game.keyReleased(Phone.UP);
		Thread.sleep(100);
		target.posX = shooter.posX + shooter.dx;
		target.posY = shooter.posY + shooter.drawOffsetY + shooter.dy;
		TankBattleScreen.instance.terrain.carveCrater(target.posX, target.posY, 24);
	}

	static void endRoundToLobby(TankBattleScreen battle) throws Exception {
		Phone.waitFor("round over", () -> battle.state == 3);
		assertTrue(Phone.painted().contains(Phone.text(90)));
		Phone.press(Phone.FIRE);
		Phone.shows(MainCanvas.lobbyList);
	}

	@Test
	public void roundAgainstThePhone() throws Exception {
		TankBattleScreen battle = startBattle(139);
		Worm human = battle.humanPlayer, phone = (Worm) battle.players.elementAt(1);
		assertEquals(Phone.text(142), phone.label);
		// * shows the scores while held, 1 scrolls the view
		game.keyPressed(Canvas.KEY_STAR);
		game.keyPressed(Canvas.KEY_NUM1);
		Phone.waitFor("scores and scroll", () -> battle.showScores && battle.scrollOffset > 0);
		assertTrue(Phone.painted().contains(Phone.text(91)));
		game.keyReleased(Canvas.KEY_STAR);
		game.keyReleased(Canvas.KEY_NUM1);
		Phone.waitFor("view back", () -> !battle.showScores && battle.scrollOffset == 0);

		shoot(battle, human);
		assertEquals(phone, battle.currentPlayer);
		// the phone moves, aims and fires by itself, then the turn comes back
		Phone.waitFor("the phone's shot", () -> battle.currentPlayer == human);
		assertTrue(phone.power > 0);
		assertEquals(phone.powerTarget, phone.power);

		int humanFuel = human.fuel, phoneFuel = phone.fuel;
		phone.health = 25;
		// a powerup that the first shot took would change the shell
		human.weaponType = 0;
		standInFront(human, phone);
		shoot(battle, human);
		assertEquals(0, phone.health);
		assertEquals(humanFuel + 25 * 2 + 500, human.fuel);
		assertEquals(phoneFuel - 25, phone.fuel);
		endRoundToLobby(battle);
	}

	@Test
	public void twoPlayersOnOnePhone() throws Exception {
		TankBattleScreen battle = startBattle(138);
		Worm first = (Worm) battle.players.elementAt(0), second = (Worm) battle.players.elementAt(1);
		assertEquals(Phone.text(141), second.label);
		assertEquals(first, battle.humanPlayer);

		shoot(battle, first);
		assertEquals(second, battle.currentPlayer);
		assertEquals(second, battle.humanPlayer);
		first.health = 25;
		standInFront(second, first);
		shoot(battle, second);
		assertEquals(0, first.health);
		endRoundToLobby(battle);
	}
}
