/*
 * Starts the MIDlet with a launch limit of 3 in the descriptor and expects the splash to report
 * two launches left while the lobby still works.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchLimitTest {
	@Test
	public void launchesAreCountedAndTheLimitHolds() throws Exception {
		MainCanvas game = Phone.start("Macrospace-Max-Launches: 3\n");
		assertFalse(GameMidlet.limited);
		Phone.waitFor("splash", () -> game.screen instanceof BrandScreen && ((BrandScreen) game.screen).brandPhase == 1);
		assertTrue(Phone.painted().contains("2 launches left"));

		Phone.press(Phone.FIRE);
		Phone.shows(MainCanvas.lobbyList);
		Phone.select(MainCanvas.lobbyList, Phone.text(136));
		Phone.form(Phone.text(145));

		GameMidlet midlet = GameMidlet.instance;
		// checkLaunches must count down 2, 1, 0 on the same midlet. A restart after that must stop
		// on the form titled by text 143.
		assertEquals(2, midlet.checkLaunches(3));
		assertEquals(1, midlet.checkLaunches(3));
		assertEquals(0, midlet.checkLaunches(3));
		GameMidlet.instance = null;
		midlet.startApp();
		Phone.form(Phone.text(143));
	}
}
