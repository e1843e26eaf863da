package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HotSeatTest {

	@Test
	public void playersTakeTurnsAndTheLastHoleEndsWithTheResult() throws Exception {
		Emulator emulator = Emulator.start("en");
		// Five totals of 1 fill the table, so this round's totals of 7 are not kept.
		for (int i = 0; i < 5; i++) { // a full table of better scores
			Player2 best = new Player2("BEST");
			best.totalScore = 1;
			emulator.midlet.addHighScore(best);
		}
		emulator.press(Emulator.FIRE); // New game
		emulator.waitForMenu(30);
		emulator.press(Emulator.DOWN);
		emulator.press(Emulator.FIRE); // add player
		emulator.press(Emulator.DOWN);
		emulator.press(Emulator.DOWN);
		emulator.press(Emulator.FIRE); // start game
		emulator.waitForState(9);
		// Set during the flyover, before it is skipped.
		Emulator.set(emulator.canvas, "holeNumber", new Integer(18)); // play this hole as the last one
		emulator.skipFlyover();
		playSevenStrokes(emulator);
		emulator.press(Emulator.FIRE); // closes player 1's scorecard
		emulator.waitForField(emulator.canvas, "currentPlayer", new Integer(1)); // same hole
		assertEquals(18, Emulator.get(emulator.canvas, "holeNumber"));
		// Player 2 starts the hole at stroke 1.
		assertEquals(1, Emulator.get(emulator.canvas, "strokes"));
		assertEquals(7, emulator.canvas.players[0].totalScore);
		playSevenStrokes(emulator);
		emulator.press(Emulator.FIRE);
		// Both players total 7, so the result is a draw.
		emulator.waitForState(14); // the draw message
		emulator.press(Emulator.FIRE);
		emulator.waitForState(11); // standings
		emulator.press(Emulator.FIRE);
		emulator.waitForMenu(18);
	}

	private static void playSevenStrokes(Emulator emulator) throws Exception {
		for (int shot = 1; shot < 7; shot++) { // weak shots; the 7th stroke ends the hole
			emulator.waitForState(1);
			emulator.press(Emulator.FIRE);
			emulator.press(Emulator.FIRE);
			emulator.press(Emulator.FIRE);
			// State 6 follows each shot before the next aim begins.
			emulator.waitForState(6);
		}
		emulator.waitForState(10); // scorecard
	}
}
