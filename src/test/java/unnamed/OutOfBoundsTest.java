/*
 * Plays one shot off the back of the tee and checks that it counted and that the ball sits on the
 * tee again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.mascotcapsule.micro3d.v3.Vector3D;

public class OutOfBoundsTest {

	@Test
	public void shotOffTheBackOfTheTeeCostsTheStrokeAndReturnsToTheTee() throws Exception {
		Emulator emulator = Emulator.start("en");
		emulator.startRound();
		emulator.skipFlyover();
		emulator.stroke(3072, 20);
		emulator.waitForState(7);
		emulator.waitForState(1);
		// Reads 2 after a single shot, as in the saved-game test.
		assertEquals(new Integer(2), Emulator.get(emulator.canvas, "strokes"));
		Vector3D tee = emulator.canvas.hole.teePos;
		assertEquals(tee.x, (int) emulator.canvas.ballX);
		assertEquals(tee.z, (int) emulator.canvas.ballZ);
	}
}
