package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * The game hosts on BlueCove's in-process emulated radio; a second BluetoothLink, on its own
 * emulated phone, joins it as MenuScreen does. A link's own thread has no thread-local stack, so
 * it runs on the default stack, set to the phone that acts next.
 */
public class BluetoothTest {

	private Emulator game;

	private Object hostDevice, joinDevice;

	private BluetoothLink join;

	private Caption[] found;

	/**
	 * Makes a new emulated device and returns its stack id. Clearing the thread's stack before and
	 * after leaves this thread unbound, so each call yields a distinct device.
	 */
	private static Object newDevice() throws Exception {
		BlueCoveImpl.setThreadBluetoothStackID(null);
		EmulatorTestsHelper.useThreadLocalEmulator();
		Object id = BlueCoveImpl.getThreadBluetoothStackID();
		BlueCoveImpl.setThreadBluetoothStackID(null);
		return id;
	}

	/** Main menu: Multiplayer, Host game, Bluetooth; waits until the host accepts. */
	private Screen host() throws Exception {
		BlueCoveImpl.setDefaultThreadBluetoothStackID(hostDevice);
		// Multiplayer is two entries down when hasProgress() is true, and one entry down
		// otherwise.
		for (int i = game.midlet.hasProgress() ? 2 : 1; i > 0; i--)
			game.press(Emulator.DOWN);
		game.press(Emulator.FIRE);
		game.waitForMenu(83);
		game.press(Emulator.FIRE);
		game.waitForMenu(84);
		// Hosting again may reuse the same session, so reaching menu 35 does not show that a new
		// notifier is open. The wait below compares against this earlier value.
		final Object old = game.midlet.controller.session == null ? null : Emulator.get(game.midlet.controller.session, "serverNotifier");
		game.press(Emulator.FIRE);
		game.waitForMenu(35);
		final Screen host = game.midlet.controller.session;
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() throws Exception {
				return Emulator.get(host, "serverNotifier") != old;
			}
		});
		return host;
	}

	/** Main menu: Multiplayer, Join game, Infrared, Find games; back while it searches. */
	private void joinOverInfrared() throws Exception {
		game.press(Emulator.DOWN);
		game.press(Emulator.FIRE);
		game.waitForMenu(83);
		game.press(Emulator.DOWN);
		game.press(Emulator.FIRE);
		game.waitForMenu(84);
		game.press(Emulator.DOWN);
		game.press(Emulator.FIRE);
		game.waitForMenu(30);
		game.press(Emulator.DOWN);
		game.press(Emulator.DOWN);
		game.press(Emulator.FIRE);
		game.waitForMenu(27);
		game.press(Emulator.BACK);
		game.waitForMenu(18);
		game.press(Emulator.UP); // from Multiplayer back to the top
	}

	/** Find games (inquiry, then service search), pick the one game, send the roster. */
	private void joinWith(String name, int color) throws Exception {
		BlueCoveImpl.setDefaultThreadBluetoothStackID(joinDevice);
		// Cleared so that the wait below sees only this search's result.
		found = null;
		join.startSearch();
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() { return found != null; }
		});
		assertEquals(1, found.length);
		assertTrue(join.connect(0));
		// writePlayers: count, then name and colour of each player.
		join.sendInt(1);
		join.sendString(name);
		join.sendInt(color);
		game.waitForMenu(30);
	}

	@Test(timeout = 120000)
	public void joinerRosterStartAndLongMessagesCross() throws Exception {
		// Set before the in-process server starts, so the emulated radios are configured from this
		// file.
		System.setProperty("bluecove.emulator.properties", "stubs/bluecove.emulator.properties");
		EmulatorTestsHelper.startInProcessServer();
		// From here each thread can pick its own stack, which newDevice relies on.
		BlueCoveImpl.useThreadLocalBluetoothStack();
		hostDevice = newDevice();
		joinDevice = newDevice();
		game = Emulator.start("en");
		join = new BluetoothLink();
		join.setListener(new ConnectionListener() {
			public void devicesFound(Caption[] devices) { found = devices; }
			public void connected() {}
			public void failed(int error) {}
		});

		// After a join over infrared, hosting over Bluetooth hosts on the radio.
		joinOverInfrared();
		Screen host = host();
		assertTrue(host instanceof BluetoothLink);
		joinWith("Bob", 2);
		Player2 bob = (Player2) ((Vector) Emulator.get(game.midlet.controller, "newPlayers")).elementAt(0);
		assertEquals("Bob", bob.name);
		assertEquals(2, bob.colorIndex);

		// Start game (below the two players and Add player): marker 2, then the host's roster.
		for (int i = 0; i < 3; i++)
			game.press(Emulator.DOWN);
		game.press(Emulator.FIRE);
		assertEquals(2, join.readInt());
		assertEquals(1, join.readInt());
		Player2 me = (Player2) ((Vector) Emulator.get(game.midlet.controller, "players")).elementAt(0);
		assertEquals(me.name, join.readString());
		assertEquals(me.colorIndex, join.readInt());
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() { return game.canvas.players != null; }
		});
		// The joiner is the second player, after the host.
		assertEquals(bob, game.canvas.players[1]);

		// A string longer than the MTU, and an integer after it, arrive whole.
		String text = new String(new char[2000]).replace('\0', 'x');
		// 2000 characters exceed the transmit MTU, so the string must cross in pieces. The integer
		// sent after it shows that no bytes were lost or mixed in.
		assertTrue(text.length() > ((Integer) Emulator.get(join, "transmitMtu")).intValue());
		join.sendString(text);
		join.sendInt(-123456789);
		assertEquals(text, host.readString());
		assertEquals(-123456789, host.readInt());

		// The joiner leaves; back in the menu, hosting again reuses the link and hears the next joiner.
		join.close();
		// The host must see the close before BACK, so that host() below starts from a link with no
		// connection.
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() throws Exception { return Emulator.get(game.midlet.controller.session, "connection") == null; }
		});
		game.press(Emulator.BACK);
		game.waitForMenu(18);
		// Getting the same object back means the link was reused.
		assertEquals(host, host());
		joinWith("Ann", 3);
	}
}
