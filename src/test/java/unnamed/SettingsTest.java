/*
 * Lowers the sound level from medium to low in settings, quits from the main menu and checks the
 * level after a restart.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SettingsTest {

	@Test
	public void soundLevelSurvivesARestart() throws Exception {
		Emulator emulator = Emulator.start("en");
		emulator.press(Emulator.DOWN);
		emulator.press(Emulator.DOWN);
		emulator.press(Emulator.DOWN);
		emulator.press(Emulator.FIRE);
		emulator.waitForMenu(32); // settings
		emulator.press(Emulator.FIRE);
		emulator.waitForMenu(33); // sound, on medium
		emulator.press(Emulator.DOWN);
		emulator.press(Emulator.FIRE); // low
		emulator.waitForMenu(32);
		emulator.press(Emulator.BACK);
		emulator.waitForMenu(18);
		emulator.press(Emulator.BACK); // quits
		emulator = emulator.restart(18);
		// 1 is the level read back after choosing low, one step DOWN from medium.
		assertEquals(1, emulator.canvas.soundLevel);
	}
}
