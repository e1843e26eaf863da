/*
 * Tests IrObexLink hosting over BlueCove's tcpobex on loopback ports named by the irdaobex.port
 * and irdaobex.peer properties. The test plays the joiner: a client session to the link's port
 * sends PUTs, and an OBEX server on the peer port stores the link's own PUTs in received. Each
 * message body starts with a tag byte: 0 before a big-endian int, and 4 before a string.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

import org.junit.After;
import org.junit.Test;

/** A hosting IrObexLink and a joining peer written here with BlueCove's tcpobex on the loopback. */
public class IrObexLinkTest {

	private IrObexLink link;

	private ClientSession peer;

	/**
	 * Bodies of the PUTs the link sends to the peer, in arrival order.
	 */
	private final Vector received = new Vector();

	/**
	 * Volatile because the link's thread sets it in connected() while the test thread polls it.
	 */
	private volatile Integer first;

	/** Hosts as Host game over Infrared does (back: leaves once and hosts again) and joins it. */
	private void host(boolean back) throws Exception {
		final int port = freePort(), peerPort = freePort();
		System.setProperty("irdaobex.port", "" + port);
		System.setProperty("irdaobex.peer", "" + peerPort);
		// The peer server listens before the link hosts, so the link has somewhere to open its own
		// session.
		SessionNotifier notifier = (SessionNotifier) Connector.open("tcpobex://:" + peerPort);
		link = new IrObexLink();
		// As MenuScreen does, the link is read as soon as it reports connected.
		link.setListener(new ConnectionListener() {
			public void devicesFound(Caption[] devices) {
			}

			public void connected() {
				first = new Integer(link.readInt());
			}

			public void failed(int error) {
			}
		});
		link.host();
		// Waits until the notifier exists, so close really stops a listening host before host runs
		// again.
		if (back) {
			Emulator.waitFor(new Emulator.Condition() {
				public boolean holds() throws Exception {
					return Emulator.get(link, "serverNotifier") != null;
				}
			});
			link.close();
			// As a player does, hosts again after the link has seen its notifier close.
			Thread.sleep(500);
			link.host();
		}
		join(port);
		// Sent before the link's own session to the peer opens: connected() comes after it.
		assertEquals(ResponseCodes.OBEX_HTTP_OK, put(new byte[] { 0, 0, 0, 1, 2 }, 5));
		// Accepts the link's session and stores each PUT body it receives.
		notifier.acceptAndOpen(new ServerRequestHandler() {
			public int onPut(Operation operation) {
				try {
					received.addElement(read(operation.openInputStream()));
					return ResponseCodes.OBEX_HTTP_OK;
				} catch (IOException e) {
					return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
				}
			}
		});
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return first != null;
			}
		});
	}

	@After
	public void close() throws Exception {
		link.close();
		peer.close();
	}

	@Test
	public void exchangesIntegerAndStringMessages() throws Exception {
		host(false);
		// 258 is 1 × 256 + 2.
		assertEquals(258, first.intValue());
		assertEquals(ResponseCodes.OBEX_HTTP_OK, put(new byte[] { 4, 'A', 'n', 'n' }, 4));
		assertEquals("Ann", link.readString());
		assertTrue(link.sendInt(-2));
		assertTrue(link.sendString("Bo"));
		// -2 in big-endian two's complement is FF FF FF FE, which Java shows as the signed bytes
		// -1, -1, -1, -2.
		assertArrayEquals(new byte[] { 0, -1, -1, -1, -2 }, (byte[]) received.elementAt(0));
		assertArrayEquals(new byte[] { 4, 'B', 'o' }, (byte[]) received.elementAt(1));
	}

	@Test
	public void refusesBodyOfOtherSizeThanLength() throws Exception {
		host(false);
		// A body shorter or longer than its declared length of 5 is refused, and no message is
		// queued.
		assertEquals(ResponseCodes.OBEX_HTTP_BAD_REQUEST, put(new byte[] { 0, 0, 0, 1 }, 5));
		assertEquals(ResponseCodes.OBEX_HTTP_BAD_REQUEST, put(new byte[] { 0, 0, 0, 0, 1, 2 }, 5));
		assertFalse(link.hasMessage());
	}

	@Test
	public void hostsAgainAfterBack() throws Exception {
		host(true);
		assertEquals(258, first.intValue());
	}

	@Test
	public void closeWakesAReaderThatWaits() throws Exception {
		host(false);
		final int[] read = new int[1];
		Thread reader = new Thread() {
			public void run() {
				read[0] = link.readInt();
			}
		};
		reader.start();
		Thread.sleep(300);
		link.close();
		reader.join(5000);
		// A read woken by close returns Integer.MIN_VALUE.
		assertEquals(Integer.MIN_VALUE, read[0]);
	}

	/** A peer joins but does not listen for the link's own session: closing ends the tries. */
	@Test
	public void closeStopsTryingToReachThePeer() throws Exception {
		final int port = freePort();
		System.setProperty("irdaobex.port", "" + port);
		// No server is opened on the peer port, so the link keeps retrying inside waitForPeer.
		System.setProperty("irdaobex.peer", "" + freePort());
		link = new IrObexLink();
		link.host();
		join(port);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return Emulator.threadIn("IrObexLink", "waitForPeer") != null;
			}
		});
		link.close();
		// Passes once no thread's stack still contains waitForPeer.
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return Emulator.threadIn("IrObexLink", "waitForPeer") == null;
			}
		});
	}

	/** Connects to the hosting link as a joining phone does, once it listens. */
	private void join(final int port) throws Exception {
		// Retries until the link's server accepts the connection.
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				try {
					peer = (ClientSession) Connector.open("tcpobex://127.0.0.1:" + port);
					return true;
				} catch (IOException e) {
					return false;
				}
			}
		});
		peer.connect(null);
	}

	/**
	 * The declared length can differ from the body's size, to test refusal.
	 */
	private int put(byte[] body, long length) throws IOException {
		HeaderSet headers = peer.createHeaderSet();
		headers.setHeader(HeaderSet.LENGTH, new Long(length));
		Operation operation = peer.put(headers);
		OutputStream out = operation.openOutputStream();
		out.write(body);
		out.close();
		int code = operation.getResponseCode();
		operation.close();
		return code;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;)
			bytes.write(b);
		return bytes.toByteArray();
	}

	private static int freePort() throws IOException {
		// Binding port 0 lets the system choose a port that is free at that moment.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}
}
