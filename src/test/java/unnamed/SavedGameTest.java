/*
 * Checks that Continue after BACK resumes the shot being aimed. It also checks that quitting saves
 * the game, so that Continue after a restart restores the hole, strokes and ball position.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SavedGameTest {

	@Test
	public void continueResumesTheShotAndAQuitGameIsRestored() throws Exception {
		Emulator emulator = Emulator.start("en");
		emulator.startRound();
		emulator.skipFlyover();
		emulator.waitForState(1);
		emulator.press(Emulator.FIRE);
		emulator.press(Emulator.FIRE);
		emulator.press(Emulator.FIRE); // a weak shot
		emulator.waitForState(6);
		emulator.waitForState(1);
		emulator.press(Emulator.BACK);
		emulator.waitForMenu(18);
		emulator.press(Emulator.FIRE); // Continue
		Thread.sleep(500);
		assertEquals(1, Emulator.get(emulator.canvas, "state")); // still aiming the same shot
		// Position of the resumed shot, compared exactly after the restart.
		float x = emulator.canvas.ballX, z = emulator.canvas.ballZ;
		emulator.press(Emulator.BACK);
		emulator.waitForMenu(18);
		emulator.press(Emulator.BACK); // quits, which saves the game
		// Later reads go to the canvas of the restarted emulator.
		emulator = emulator.restart(18);
		emulator.press(Emulator.FIRE); // Continue
		// Fields are read only once gameActive is true, after the saved game has loaded.
		emulator.waitForField(emulator.canvas, "gameActive", Boolean.TRUE); // the saved game is loaded
		assertEquals(1, Emulator.get(emulator.canvas, "holeNumber"));
		assertEquals(2, Emulator.get(emulator.canvas, "strokes"));
		assertEquals(x, emulator.canvas.ballX, 0);
		assertEquals(z, emulator.canvas.ballZ, 0);
	}
}
