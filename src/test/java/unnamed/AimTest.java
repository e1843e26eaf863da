/*
 * Plays into the first stroke on the emulator. It checks that the ball launches along the aim set
 * in state 1, once the change in aimAngle during the swing is taken out.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AimTest {

	@Test
	public void launchFollowsTheAimOfState1() throws Exception {
		final Emulator emulator = Emulator.start("en");
		emulator.press(Emulator.FIRE); // New game
		emulator.waitForMenu(30);
		emulator.press(Emulator.DOWN);
		emulator.press(Emulator.DOWN);
		emulator.press(Emulator.FIRE); // start game
		waitForState(emulator, 9);
		emulator.press(Emulator.FIRE); // skips the flyover
		waitForState(emulator, 1);
		double start = aim(emulator);
		emulator.hold(Emulator.LEFT, 1000);
		emulator.press(Emulator.FIRE);
		waitForState(emulator, 2); // the aim is fixed from here on
		double aim = aim(emulator);
		float angle = angle(emulator);
		// Holding left must really turn the aim, so the final check cannot pass on the starting
		// direction alone.
		assertTrue(Math.abs(turn(aim - start)) > 0.1);
		emulator.press(Emulator.FIRE);
		waitForState(emulator, 4);
		emulator.press(Emulator.FIRE);
		waitForState(emulator, 5);
		// The launch direction less the swing's mis-hit is the aim shown in state 1.
		double swing = (angle(emulator) - angle) * Math.PI / 2048;
		double launch = Math.atan2(emulator.canvas.ballVz, emulator.canvas.ballVx);
		// The launch, less the swing offset, must be within 0.02 rad of the aim read in state 2.
		assertEquals(0, turn(launch - swing - aim), 0.02);
	}

	private static float angle(Emulator emulator) throws Exception {
		return ((Float) Emulator.get(emulator.canvas, "aimAngle")).floatValue();
	}

	private static double aim(Emulator emulator) throws Exception {
		return Math.atan2(((Integer) Emulator.get(emulator.canvas, "aimDirZ")).intValue(),
				((Integer) Emulator.get(emulator.canvas, "aimDirX")).intValue());
	}

	private static double turn(double a) {
		// Brings an angle difference into the range -π to π, so a difference near 2π counts as
		// zero.
		return Math.IEEEremainder(a, 2 * Math.PI);
	}

	private static void waitForState(final Emulator emulator, final int state) throws Exception {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() throws Exception {
				return ((Integer) Emulator.get(emulator.canvas, "state")).intValue() == state;
			}
		});
	}
}
