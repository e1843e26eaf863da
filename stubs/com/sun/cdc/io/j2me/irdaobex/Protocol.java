// Stand-in for the phone's infrared port (IrDA OBEX), carried over OBEX over TCP on the loopback.
package com.sun.cdc.io.j2me.irdaobex;

import java.io.IOException;

import javax.microedition.io.Connection;

import com.intel.bluetooth.MicroeditionConnector;
import com.sun.cdc.io.ConnectionBaseInterface;

/**
 * Stand-in for the phone's IrDA port (irdaobex: URLs): OBEX over TCP on the loopback. "localhost"
 * serves on port irdaobex.port, "discover" connects to port irdaobex.peer.
 */
public class Protocol implements ConnectionBaseInterface {

	public Connection openPrim(String name, int mode, boolean timeouts) {
		String url = name.startsWith("//localhost") ? "tcpobex://:" + Integer.getInteger("irdaobex.port", 9650)
				: "tcpobex://127.0.0.1:" + Integer.getInteger("irdaobex.peer", 9651);
		try {
			return MicroeditionConnector.open(url, mode, timeouts);
		} catch (IOException e) {
			return Protocol.<RuntimeException>pass(e);
		}
	}

	// MicroEmulator's interface declares no IOException; Connector.open hands it on to the caller.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> Connection pass(Throwable e) throws T {
		throw (T) e;
	}
}
