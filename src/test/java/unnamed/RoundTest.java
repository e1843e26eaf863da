/*
 * Scores a hole in one on hole 1, moves on to hole 2 and drives the same shot into a block there.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoundTest {

	@Test
	public void holeInOneIsScoredThenTheBlockOnHoleTwoTurnsTheBallBack() throws Exception {
		Emulator emulator = Emulator.start("en");
		emulator.startRound();
		emulator.skipFlyover();
		emulator.stroke(1024, 100);
		emulator.waitForState(8);
		// Reads the private players array by reflection; both the first hole's score and the total
		// must be 1.
		Player2 player = ((Player2[]) Emulator.get(emulator.canvas, "players"))[0];
		assertEquals(1, player.holeScores[0]);
		assertEquals(1, player.totalScore);
		emulator.waitForState(10);
		emulator.press(Emulator.FIRE);
		emulator.skipFlyover();
		assertEquals(new Integer(2), Emulator.get(emulator.canvas, "holeNumber"));

		// Straight at the cup: the block spans z 420..480 across the line.
		emulator.stroke(1024, 100);
		emulator.waitForState(6);
		float maxZ = 0;
		boolean back = false;
		// Samples every 10 ms while the state stays 6, tracking the furthest z and any negative z
		// velocity.
		while (emulator.state() == 6) {
			maxZ = Math.max(maxZ, emulator.canvas.ballZ);
			back |= emulator.canvas.ballVz < 0;
			Thread.sleep(10);
		}
		assertTrue("turned back", back);
		// The ball must come within 40 of the block's near face at 420 but never pass it.
		assertTrue("stopped by the block: " + maxZ, maxZ > 380 && maxZ <= 420);
	}
}
