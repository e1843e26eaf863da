/*
 * Fills the stored high-score table through the MIDlet and checks the returned ranks and the five
 * kept scores in ascending order. It then clears the table through the options menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.sonyericsson.app.game3d.minigolf.MinigolfMIDlet;

public class HighScoresTest {

	@Test
	public void tableRanksKeepsFiveAndIsCleared() throws Exception {
		Emulator emulator = Emulator.start("en");
		MinigolfMIDlet midlet = emulator.midlet;
		int[] totals = { 50, 40, 60, 45, 55, 42, 70 };
		// Lower totals rank higher. Ranks are 1-based and 0 means not kept; for example, 42 ranks
		// 2nd behind 40 and pushes 60 out of the full table.
		int[] ranks = { 1, 1, 3, 2, 4, 2, 0 }; // 42 replaces 60 in the full table; 70 is not kept
		for (int i = 0; i < totals.length; i++) {
			Player2 player = new Player2("P" + i);
			player.totalScore = totals[i];
			assertEquals("rank of " + totals[i], ranks[i], midlet.addHighScore(player));
		}
		PeerInfo[] table = midlet.getHighScores();
		assertEquals(5, table.length);
		int[] kept = { 40, 42, 45, 50, 55 };
		for (int i = 0; i < 5; i++)
			assertEquals(kept[i], table[i].score);
		emulator.press(Emulator.DOWN);
		emulator.press(Emulator.DOWN);
		emulator.press(Emulator.FIRE);
		emulator.waitForMenu(15); // high scores
		emulator.press(Emulator.CLEAR);
		emulator.waitForMenu(11); // options, on Cancel
		emulator.press(Emulator.UP);
		emulator.press(Emulator.FIRE); // clear high scores
		emulator.waitForMenu(15);
		// A cleared table shows the placeholder name.
		assertEquals("-----", midlet.getHighScores()[0].name);
	}
}
