/*
 * Drives the menus from New game through player 1 to name entry, edits two letters and checks the
 * name saved in the profile.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NameEntryTest {

	@Test
	public void nameTypedInNameEntryIsStoredInTheProfile() throws Exception {
		Emulator emulator = Emulator.start("en");
		emulator.press(Emulator.FIRE); // New game
		emulator.waitForMenu(30);
		emulator.press(Emulator.FIRE); // player 1
		emulator.waitForMenu(23);
		emulator.press(Emulator.FIRE); // change name
		emulator.waitForMenu(13);
		emulator.press(Emulator.UP); // P -> Q
		emulator.press(Emulator.RIGHT);
		emulator.press(Emulator.DOWN); // L -> K
		emulator.press(Emulator.FIRE);
		emulator.waitForMenu(23);
		// Follows the steps above: P up to Q, L down to K, Y untouched, and the two trailing
		// spaces kept.
		assertEquals("QKY  ", emulator.midlet.loadProfile().name);
	}
}
