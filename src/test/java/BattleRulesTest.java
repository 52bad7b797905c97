/*
 * Checks battle rules directly on one TankBattleScreen, started once by
 * SinglePlayerTest.startBattle, with the board's updates held off through the static paused flag.
 * The two Worms are fetched once and shared. Before each test, reset() restores health 50, fuel 0,
 * zero wind, state 2 and an empty effects vector, so no test depends on what another left behind.
 * shell() lets a test fire a shot and assert its outcome right after the call returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a battle rests on, on a real board against the phone, with the game loop held still. */
public class BattleRulesTest {
	static TankBattleScreen battle;
	static Worm first, second;

	@BeforeClass
	public static void start() throws Exception {
		Phone.startToLobby();
		battle = SinglePlayerTest.startBattle(139);
		first = (Worm) battle.players.elementAt(0);
		second = (Worm) battle.players.elementAt(1);
		// the board stops updating while this flag is set
		TankBattleScreen.paused = true;
		Thread.sleep(200);
	}

	@AfterClass
	public static void release() {
		TankBattleScreen.paused = false;
	}

	@Before
	public void reset() {
		first.health = second.health = 50;
		first.fuel = second.fuel = 0;
		battle.wind = 0;
		battle.state = 2;
		// the round's own powerups would meet the tests' shells
		battle.effects.removeAllElements();
	}

	static void shell(Worm owner, int x, int y, int velocityY) {
		// The Missile gets no sideways speed and only the given vertical speed, and it is updated
		// once here, so every effect a test asserts must already have happened when shell returns.
		new Missile(battle, battle.shotImages, 12, 0, owner, x, y, 0, velocityY).update(0);
	}

	@Test
	public void turnsGoRoundAndTheRoundEndsWithOneTankLeft() {
		// Starting from index 0, the first advance must hand the turn to the second tank and give
		// it one more ammo.
		battle.activeIndex = 0;
		int ammo = second.ammo;
		battle.advanceTurn();
		assertEquals(second, battle.currentPlayer);
		assertEquals(ammo + 1, second.ammo);
		battle.advanceTurn();
		assertEquals(first, battle.currentPlayer);
		assertEquals(2, battle.state);

		// With the second tank at zero health, the next advance must move the battle to state 7
		// and leave the turn with the first tank.
		second.health = 0;
		battle.advanceTurn();
		assertEquals(7, battle.state);
		assertEquals(first, battle.currentPlayer);
	}

	@Test
	public void theBarrelOfALeftFacingTankStaysWithinItsBounds() {
		// The assert guards the board layout, since the rest of the test needs a tank facing left.
		Worm left = first.direction == -1 ? first : second;
		assertEquals(-1, left.direction);
		battle.currentPlayer = left;
		// Two hundred updates per key are enough to pin the angle at its bound: 20 for code 2 and
		// 160 for code 4. Restoring defaultAngle keeps the turned barrel out of later tests.
		for (int i = 0; i < 200; i++)
			left.update(2);
		assertEquals(20, left.angle);
		for (int i = 0; i < 200; i++)
			left.update(4);
		assertEquals(160, left.angle);
		left.angle = left.defaultAngle;
	}

	@Test
	public void hitsCostHealthAndScoreFuel() {
		// Worked numbers from 50 health: a hit leaves 25, the shooter gains twice the damage as
		// fuel (50) and the target loses the damage (-25). The second hit takes the target to 0
		// and gives the shooter 2*25*2 plus 500 for the kill. A tank that hits itself at health 25
		// ends on -25 - 400.
		shell(first, second.posX, second.posY - 3, 0);
		assertEquals(25, second.health);
		assertEquals(25 * 2, first.fuel);
		assertEquals(-25, second.fuel);

		shell(first, second.posX, second.posY - 3, 0);
		assertEquals(0, second.health);
		assertEquals(2 * 25 * 2 + 500, first.fuel);

		// a destroyed tank no longer stops shells
		shell(first, second.posX, second.posY - 3, 0);
		assertEquals(0, second.health);

		first.health = 25;
		first.fuel = 0;
		shell(first, first.posX, first.posY - 3, 0);
		assertEquals(0, first.health);
		assertEquals(-25 - 400, first.fuel);
	}

	@Test
	public void shellsStopAtTheGroundAndCarveACrater() {
		int x = (first.posX + second.posX) / 2, ground = battle.terrain.surfaceAt(x);
		assertTrue(battle.terrain.isSolid(x, ground));
		// Clearing the shooter's pieces first means the size check counts only what this shell
		// made.
		first.pieces.removeAllElements();
		// Fired 10 pixels above the surface and falling at 20 in fixed point, the shell must dig
		// out both the surface point and a point 3 pixels right and below it.
		shell(first, x, ground - 10, 20 << Sprite.fixedShift);
		assertFalse(battle.terrain.isSolid(x, ground));
		assertFalse(battle.terrain.isSolid(x + 3, ground + 3));
		// the explosion is what the turn waits for
		assertEquals(1, first.pieces.size());
		assertTrue(first.pieces.elementAt(0) instanceof Effect);
	}

	@Test
	public void aShellOnALandedPowerupGivesItsWeapon() {
		int x = (first.posX + second.posX) / 2;
		// A powerup on frame 2 that has landed must give weapon 3 when a shell meets it, be
		// removed from effects and cost the shooter no health.
		Effect powerup = new Effect(battle, battle.powerupImages, 25, x, 20, 1);
		powerup.baseFrame = 2;
		powerup.landed = true;
		battle.effects.addElement(powerup);
		first.weaponType = 0;
		shell(first, x, 20, 0);
		assertEquals(3, first.weaponType);
		assertFalse(battle.effects.contains(powerup));
		assertEquals(first.health, 50);
	}
}
