package unnamed;

import org.junit.Test;

public class MenuTest {

	@Test
	public void menuItemsOpenTheirScreensAndCKeyOpensScoreOptions() throws Exception {
		Emulator emulator = Emulator.start("en");
		emulator.press(Emulator.DOWN);
		emulator.press(Emulator.DOWN);
		emulator.press(Emulator.FIRE);
		emulator.waitForMenu(15); // high scores
		emulator.press(Emulator.CLEAR);
		emulator.waitForMenu(11); // options of the score table
		emulator.press(Emulator.BACK);
		emulator.waitForMenu(15);
		emulator.press(Emulator.BACK);
		emulator.waitForMenu(18);
		emulator.press(Emulator.DOWN);
		emulator.press(Emulator.FIRE);
		emulator.waitForMenu(32); // settings
		emulator.press(Emulator.BACK);
		emulator.waitForMenu(18);
	}
}
