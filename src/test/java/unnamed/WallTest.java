/*
 * Drives the ball at the side wall of hole 1 and checks that it bounces back, stops inside the
 * lane and leaves the stroke count at 2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WallTest {

	@Test
	public void ballDrivenIntoTheSideWallOfHoleOneComesBack() throws Exception {
		Emulator emulator = Emulator.start("en");
		emulator.startRound();
		emulator.skipFlyover();
		emulator.stroke(724, 60);
		emulator.waitForState(6);
		float maxX = 0;
		boolean back = false;
		// Samples every 10 ms while the state stays 6, tracking the largest x and any negative x
		// velocity.
		while (emulator.state() == 6) {
			maxX = Math.max(maxX, emulator.canvas.ballX);
			back |= emulator.canvas.ballVx < 0;
			Thread.sleep(10);
		}
		emulator.waitForState(1);
		assertTrue("turned back", back);
		assertTrue("not through the wall at x 120: " + maxX, maxX > 100 && maxX <= 120);
		assertTrue("at rest in the lane", emulator.canvas.ballX > 0 && emulator.canvas.ballX < maxX);
		assertEquals(new Integer(2), Emulator.get(emulator.canvas, "strokes"));
	}
}
