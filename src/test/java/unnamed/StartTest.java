package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

	@Test
	public void firstStartReachesMainMenuWithAllStrings() throws Exception {
		Emulator emulator = Emulator.start("en");
		assertEquals(18, emulator.menuState());
		assertEquals(86, MenuScreen.strings.length);
		for (int i = 0; i < MenuScreen.strings.length; i++)
			assertNotNull("string " + i, MenuScreen.strings[i]);
		// Help opens its screen and back returns to the main menu.
		emulator.press(Emulator.DOWN);
		emulator.press(Emulator.DOWN);
		emulator.press(Emulator.DOWN);
		emulator.press(Emulator.DOWN);
		emulator.press(Emulator.FIRE);
		emulator.waitForMenu(14);
		emulator.press(Emulator.BACK);
		emulator.waitForMenu(18);
	}
}
