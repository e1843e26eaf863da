package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import com.sonyericsson.app.game3d.minigolf.MinigolfMIDlet;

/**
 * Test helper: starts the MIDlet on MicroEmulator's headless device (in-memory RMS) with the
 * project's JAD, as the README's start command does, and presses its keys.
 */
public final class Emulator {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7, CLEAR = -8;

	public final MinigolfMIDlet midlet;

	public final GolfCanvas canvas;

	private Emulator(MinigolfMIDlet midlet) {
		this.midlet = midlet;
		this.canvas = (GolfCanvas) Display.getDisplay(midlet).getCurrent();
	}

	/** Starts the game and waits until the main menu shows. */
	public static Emulator start(String locale) throws Exception {
		return start(locale, 18);
	}

	/** Starts the game and waits until the menu in this state shows. */
	public static Emulator start(String locale, int menu) throws Exception {
		System.setProperty("microedition.locale", locale);
		// started() waits below for the controller and the canvas, which need not exist when this
		// call returns.
		Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "minigolf.jad",
				MinigolfMIDlet.class.getName() });
		return started(menu);
	}

	/** Starts the game again on the same storage once it has quit, as the phone does. */
	public Emulator restart(int menu) throws Exception {
		// Until the old MIDlet is no longer current, started() could pick it up again.
		waitFor(new Condition() {
			public boolean holds() throws Exception {
				return MIDletBridge.getCurrentMIDlet() != midlet;
			}
		});
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return started(menu);
	}

	private static Emulator started(int menu) throws Exception {
		final MinigolfMIDlet midlet = (MinigolfMIDlet) MIDletBridge.getCurrentMIDlet();
		waitFor(new Condition() {
			public boolean holds() throws Exception {
				// Both conditions are needed, because the constructor casts the current
				// displayable to GolfCanvas.
				return midlet.controller != null && Display.getDisplay(midlet).getCurrent() instanceof GolfCanvas;
			}
		});
		Emulator emulator = new Emulator(midlet);
		emulator.waitForMenu(menu);
		return emulator;
	}

	public int menuState() throws Exception {
		return ((Integer) get(midlet.controller, "state")).intValue();
	}

	public void waitForMenu(final int state) throws Exception {
		waitFor(new Condition() {
			public boolean holds() throws Exception {
				return menuState() == state;
			}
		});
	}

	/** Presses and releases a key, as the phone's keypad does. */
	public void press(int key) throws Exception {
		hold(key, 80);
	}

	/** Holds a key down for a while, then releases it. */
	public void hold(int key, long millis) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		display.keyPressed(key);
		Thread.sleep(millis);
		display.keyReleased(key);
		// The pause after release lets the game take the release before the next key arrives.
		Thread.sleep(150);
	}

	/** New game, Start game: waits until hole 1's flyover takes select. */
	public void startRound() throws Exception {
		press(FIRE);
		waitForMenu(30);
		for (int i = 1; i <= 2; i++) {
			press(DOWN);
			// Each DOWN is confirmed on the HUD before the next one, so the FIRE lands on entry 2.
			waitForField(canvas.hud, "selection", new Integer(i));
		}
		press(FIRE);
		waitForField(canvas, "gameActive", Boolean.TRUE);
	}

	/** Waits for a hole's flyover and skips it once select is up again. */
	public void skipFlyover() throws Exception {
		waitForState(9);
		waitForField(canvas, "leftHeld", Boolean.FALSE);
		press(FIRE);
	}

	public void waitForField(final Object owner, final String name, final Object value) throws Exception {
		waitFor(new Condition() {
			public boolean holds() throws Exception {
				return get(owner, name).equals(value);
			}
		});
	}

	public int state() throws Exception {
		return ((Integer) get(canvas, "state")).intValue();
	}

	public void waitForState(int state) throws Exception {
		waitForField(canvas, "state", new Integer(state));
	}

	/**
	 * One stroke: the aim is set as the aim keys leave it, select starts the swing, select at this
	 * power, and the swing marker runs out (+50, the launch adds 50/360 of a turn).
	 */
	public void stroke(float angle, final float power) throws Exception {
		waitForState(1);
		set(canvas, "aimAngle", new Float(angle - 50 / 360.0f * 4096.0f));
		// The aim set above subtracts the 50/360 of a turn that the launch adds. That is 50/360 ×
		// 4096 ≈ 568.9 units, so the ball leaves at angle.
		press(FIRE);
		waitFor(new Condition() {
			public boolean holds() throws Exception {
				return ((Float) get(canvas, "powerPull")).floatValue() >= power;
			}
		});
		press(FIRE);
	}

	/** The thread whose stack holds a call to this method of this class, or null. */
	public static Thread threadIn(String className, String method) {
		// The class name is matched by suffix, so the package does not matter. The first matching
		// thread found is returned.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			for (StackTraceElement frame : thread.getStackTrace())
				if (frame.getMethodName().equals(method) && frame.getClassName().endsWith(className))
					return thread;
		return null;
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void waitFor(Condition condition) throws Exception {
		// Polls every 20 ms for up to 20 s. An exception thrown by the condition ends the wait at
		// once.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	public static void set(Object owner, String name, Object value) throws Exception {
		// getDeclaredField looks only at the owner's own class, so a field declared in a
		// superclass is not found. get() below behaves the same way.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(owner, value);
	}

	public static Object get(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
