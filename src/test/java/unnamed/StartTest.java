package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

	@Test
	public void firstStartReachesMainMenuWithAllStrings() throws Exception {
		Emulator emulator = Emulator.start("en");
		assertEquals(18, emulator.menuState());
		assertEquals(86, MenuScreen.strings.length);
		for (int i = 0; i < MenuScreen.strings.length; i++)
			assertNotNull("string " + i, MenuScreen.strings[i]);
		// A resume that comes while the game thread is on its way to wait for it: the game goes on.
		final Thread game = Emulator.threadIn("MinigolfMIDlet", "run");
		// Under the midlet's lock, the paused game thread blocks inside waitForResume, so the
		// resume comes before it can look at the paused flag.
		synchronized (emulator.midlet) {
			emulator.midlet.setPaused(true);
			Emulator.waitFor(new Emulator.Condition() {
				public boolean holds() {
					return game.getState() == Thread.State.BLOCKED && Emulator.threadIn("MinigolfMIDlet", "waitForResume") != null;
				}
			});
			emulator.midlet.setPaused(false);
		}
		// Had the thread waited for a notify that was already sent, it would stay in waitForResume
		// and this would never hold.
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return Emulator.threadIn("MinigolfMIDlet", "waitForResume") == null;
			}
		});
		// Help opens its screen and back returns to the main menu.
		emulator.press(Emulator.DOWN);
		emulator.press(Emulator.DOWN);
		emulator.press(Emulator.DOWN);
		emulator.press(Emulator.DOWN);
		emulator.press(Emulator.FIRE);
		emulator.waitForMenu(14);
		emulator.press(Emulator.BACK);
		emulator.waitForMenu(18);
		// A text image holds the text where the font draws it at the top of an image that tall.
		Font font = Font.getDefaultFont();
		Image text = ImageUtil.drawTextImage("Hg", font, 0xffffff, 0, 0);
		int width = text.getWidth(), height = text.getHeight();
		Image plain = Image.createImage(width, height);
		Graphics g = plain.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		g.setColor(255);
		g.setFont(font);
		g.drawString("Hg", 0, 0, Graphics.TOP | Graphics.LEFT);
		int[] alpha = new int[width * height], blue = new int[width * height];
		text.getRGB(alpha, 0, width, 0, 0, width, height);
		plain.getRGB(blue, 0, width, 0, 0, width, height);
		// setColor(255) is pure blue on black, so blue[i] & 0xff is the font's coverage, which
		// must reappear as the text image's alpha.
		for (int i = 0; i < alpha.length; i++)
			assertEquals("pixel " + i, blue[i] & 0xff, alpha[i] >>> 24);
	}
}
