/*
 * Checks language lookup and loading directly on a LanguageTable. It then starts the game with a
 * locale the table lacks and expects holding FIRE to settle on English and reach the main menu
 * with the menu strings filled.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LanguageTest {

	@Test
	public void resolvesLocales() {
		LanguageTable table = new LanguageTable();
		table.loadLanguageList();
		assertTrue(table.hasLanguage("en"));
		assertTrue(table.hasLanguage("en-US"));
		assertFalse(table.hasLanguage("xx-YY"));
		assertEquals(0, table.indexOfLanguage("en-US"));
		assertEquals(-1, table.indexOfLanguage("xx-YY"));
		// Sized 86 like MenuScreen.strings; a non-null last entry shows that loading reached the
		// end.
		String[] strings = new String[86];
		assertTrue(table.loadStrings("en-US", strings));
		assertNotNull(strings[85]);
	}

	@Test
	public void unknownLocaleAsksForTheLanguage() throws Exception {
		Emulator emulator = Emulator.start("xx", 86);
		emulator.hold(Emulator.FIRE, 300);
		emulator.waitForMenu(18);
		assertEquals("en", emulator.midlet.controller.languageCode);
		assertNotNull(MenuScreen.strings[85]);
	}
}
