package unnamed;

import org.junit.Test;

/** With no Bluetooth stack on this machine, the radio is off: hosting and searching say so. */
public class BluetoothOffTest {

	@Test
	public void hostingAndSearchingShowTheConnectionError() throws Exception {
		Emulator game = Emulator.start("en");
		game.press(Emulator.DOWN);
		game.press(Emulator.FIRE);
		game.waitForMenu(83);
		game.press(Emulator.FIRE); // Host game
		game.waitForMenu(84);
		game.press(Emulator.FIRE); // Bluetooth
		// Menu 12 shows the connection error, and both paths must reach it.
		game.waitForMenu(12);
		game.press(Emulator.BACK);
		game.waitForMenu(18);
		// After BACK the main menu keeps its cursor on Multiplayer, so FIRE alone opens it again.
		game.press(Emulator.FIRE);
		game.waitForMenu(83);
		game.press(Emulator.DOWN);
		game.press(Emulator.FIRE); // Join game
		game.waitForMenu(84);
		game.press(Emulator.FIRE); // Bluetooth
		game.waitForMenu(30);
		game.press(Emulator.DOWN);
		game.press(Emulator.DOWN);
		game.press(Emulator.FIRE); // Find games
		game.waitForMenu(12);
	}
}
