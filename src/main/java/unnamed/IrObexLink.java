/*
 * Carries int and string messages between two phones over IrDA OBEX, with each side both serving
 * PUT requests through onPut and sending its own PUTs through a client session. A worker started
 * by the constructor runs waitForPeer after host and discoverServer after startSearch; the joining
 * side then calls connect, which opens its own server so the host's discovery loop can reach it.
 * Each message is one PUT whose LENGTH header gives the payload size, and received payloads queue
 * in the inbox that readInt and readString wait on.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

public final class IrObexLink extends ServerRequestHandler implements Screen, Runnable {
    private ConnectionListener listener;
    private ClientSession clientSession;
    private HeaderSet headers;
    private SessionNotifier serverNotifier;
    /**
     * linked is set once a client session to the peer is connected; readers wait only while it
     * holds, and close clears it.
     */
    private volatile boolean closing, linked;
    private Vector inbox = new Vector();
    private volatile boolean stopped = false, hostPending = false, discoverPending = false;

    public IrObexLink() {
        final Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Worker loop polls the pending flags once per second, so startSearch and host take effect on
     * the next pass, not immediately.
     */
    public final void run() {
        while (!stopped) {
            if (this.hostPending) {
                this.waitForPeer();
            }
            if (this.discoverPending) {
                discoverServer();
            }
            try {
                Thread.sleep(1000L);
            } catch (final InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public final void startSearch() {
        this.discoverPending = true;
    }

    /**
     * Opens a client session to an IrDA device advertising the service name; on success it reports
     * a single caption with empty text, and on failure discoverPending stays set so the next pass
     * tries again.
     */
    private void discoverServer() {
        try {
            this.clientSession = (ClientSession) Connector.open("irdaobex://discover;ias=Minigolf");
            this.discoverPending = false;
            if (this.listener != null) {
                final Caption[] captions = new Caption[1];
                captions[0] = new Caption();
                captions[0].text = "";
                this.listener.devicesFound(captions);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Connects the session opened by discoverServer, so startSearch must have succeeded first; on
     * an OK reply it opens a local server and blocks in acceptAndOpen until the host's client
     * connects back, then sets linked. Errors return false and connected is not reported.
     */
    public final boolean connect(final int index) {
        try {
            this.headers = this.clientSession.connect(null);
        } catch (final IOException e) {
            System.err.println(e);
            return false;
        }

        try {
            if (this.headers.getResponseCode() == ResponseCodes.OBEX_HTTP_OK) {
                try {
                    this.serverNotifier = (SessionNotifier) Connector.open("irdaobex://localhost;ias=Minigolf");
                    this.serverNotifier.acceptAndOpen(this);
                } catch (final IOException e) {
                    System.err.println(e);
                    return false;
                }
                this.linked = true;
                return true;
            }

        } catch (final IOException e) {
            return false;
        }
        return false;
    }

    public final void host() {
        this.closing = false;
        this.hostPending = true;
    }

    /**
     * Blocks in acceptAndOpen until the peer's client connects, registering this object to handle
     * its requests, then keeps discovering and connecting back to the peer's server until linked.
     * An IOException while opening or accepting returns without reporting; a SecurityException
     * reports failed(1).
     */
    private void waitForPeer() {
        final String connectionUrl = "irdaobex://localhost;ias=Minigolf";
        try {
            this.serverNotifier = (SessionNotifier) Connector.open(connectionUrl);
            this.serverNotifier.acceptAndOpen(this);
        } catch (final IOException e) {
            System.err.println(e);
            e.printStackTrace();
            this.serverNotifier = null;
            this.linked = false;
            return;
        } catch (final java.lang.SecurityException e) {
            this.serverNotifier = null;
            this.linked = false;
            if (this.listener != null) {
                this.listener.failed(1);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            this.hostPending = false;
        }

        // Retries discovery once a second until connect succeeds or close() ends the link;
        // connected() is reported only once linked, so readers find linked set.
        while (!this.linked && !this.closing) {
            try {
                this.clientSession = (ClientSession) Connector.open("irdaobex://discover;ias=Minigolf");
                this.headers = this.clientSession.connect(null);
                this.linked = true;

            } catch (final IOException e) {
                System.err.println(e);
                if (this.clientSession != null) {
                    try {
                        this.clientSession.close();
                    } catch (final IOException e2) {
                    }
                    this.clientSession = null;
                }
                try {
                    Thread.sleep(1000L);
                } catch (final InterruptedException e2) {
                }
            }
        }
        if (this.linked && this.listener != null) {
            this.listener.connected();
        }
    }

    /**
     * Setting closing ends waitForPeer's retry loop after its current attempt.
     */
    public final void close() {
        this.hostPending = false;
        this.discoverPending = false;
        this.closing = true;

        if (this.clientSession != null) {
            try {
                this.clientSession.close();
                this.clientSession = null;
            } catch (final IOException e) {
            }
        }

        if (this.serverNotifier != null) {
            try {
                this.serverNotifier.close();
                this.serverNotifier = null;
            } catch (final IOException e) {
            }
        }

        // Wakes readers blocked in readInt or readString; with linked cleared they return.
        this.linked = false;
        synchronized (this.inbox) {
            this.inbox.notifyAll();
        }
    }

    public final void setListener(final ConnectionListener listener) {
        this.listener = listener;
    }

    public final boolean hasMessage() {
        synchronized (this.inbox) {
            return this.inbox.size() > 0;
        }
    }

    /**
     * Blocks until a payload is queued or linked is cleared. A payload of another type stays at
     * the head for readString and Integer.MIN_VALUE is returned; otherwise bytes 1-4 are rebuilt
     * big-endian.
     */
    public final int readInt() {
        final byte[] packet;
        synchronized (this.inbox) {
            while (this.linked && this.inbox.size() == 0) {
                try {
                    this.inbox.wait();
                } catch (final InterruptedException e) {
                }
            }
            if (!this.linked) {
                return Integer.MIN_VALUE;
            }
            packet = (byte[]) this.inbox.elementAt(0);
            if (packet[0] != 0) {
                return Integer.MIN_VALUE;
            }
            this.inbox.removeElementAt(0);
        }
        return ((packet[1] & 0xff) << 24) + ((packet[2] & 0xff) << 16) + ((packet[3] & 0xff) << 8) + (packet[4] & 0xff);
    }

    /**
     * Same rule for type 4, returning null; the text is every byte after the type.
     */
    public final String readString() {
        final byte[] packet;
        synchronized (this.inbox) {
            while (this.linked && this.inbox.size() == 0) {
                try {
                    this.inbox.wait();
                } catch (final InterruptedException e) {
                }
            }
            if (!this.linked) {
                return null;
            }
            packet = (byte[]) this.inbox.elementAt(0);
            if (packet[0] != 4) {
                return null;
            }
            this.inbox.removeElementAt(0);
        }
        try {
            return new String(packet, 1, packet.length - 1, "utf-8");
        } catch (final UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Type 4 then the UTF-8 bytes with no length field, since the PUT's LENGTH header carries the
     * size; "ab" becomes 4, 97, 98.
     */
    public final boolean sendString(final String text) {
        final byte[] value;
        try {
            value = text.getBytes("utf-8");
        } catch (final UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }
        final byte[] payload = new byte[value.length + 1];
        payload[0] = 4;
        System.arraycopy(value, 0, payload, 1, value.length);
        return this.sendPacket(payload);
    }

    /**
     * Type 0 then the value big-endian, 5 bytes; onPut rejects type-0 payloads of any other
     * length.
     */
    public final boolean sendInt(final int value) {
        final byte[] data = new byte[5];
        data[0] = 0;
        data[1] = (byte) ((value & 0xff000000) >>> 24);
        data[2] = (byte) ((value & 0x00ff0000) >>> 16);
        data[3] = (byte) ((value & 0x0000ff00) >>> 8);
        data[4] = (byte) ((value & 0x000000ff) >>> 0);
        return this.sendPacket(data);
    }

    /**
     * Sends one PUT with a LENGTH header, writes the payload, then closes the stream and operation
     * to complete the exchange. Returns true only when write and flush succeed; failure to open
     * the operation also reports failed(2). Synchronized so PUTs on the shared session do not
     * overlap.
     */
    private synchronized boolean sendPacket(final byte[] payload) {
        DataOutputStream dataOut = null;
        Operation objectExchange = null;
        int result = 1;

        try {
            this.headers = this.clientSession.createHeaderSet();
            this.headers.setHeader(HeaderSet.LENGTH, new Long(payload.length));
            objectExchange = this.clientSession.put(this.headers);
            dataOut = objectExchange.openDataOutputStream();
        } catch (final IOException e) {
            System.err.println("IR.send error while opening: " + e);
            dataOut = null;
            if (this.listener != null) {
                this.listener.failed(2);
            }
        }
        try {
            if (dataOut != null) {
                dataOut.write(payload);
                dataOut.flush();
                result = 0;
            }
        } catch (final IOException e) {
            System.err.println("IR.send: " + e);
        }
        try {
            if (dataOut != null) {
                dataOut.close();
            }
        } catch (final Exception e) {
        }
        try {
            if (objectExchange != null) {
                objectExchange.close();
            }
        } catch (final Exception e) {
        }

        if (result == 0) {
            return true;
        }
        return false;
    }

    /**
     * Called by the OBEX server for each PUT from the peer. It reads the body in 256-byte chunks,
     * checks the total against the LENGTH header and the type-0 size, then queues the payload and
     * wakes readers; any exception returns an internal-error response.
     */
    public final int onPut(final Operation operation) {
        try {
            // A local header set, so a PUT sent meanwhile keeps its own.
            final HeaderSet headers = operation.getReceivedHeaders();
            final DataInputStream dataIn = operation.openDataInputStream();
            final long declaredLength = ((Long) headers.getHeader(HeaderSet.LENGTH)).longValue();
            final ByteArrayOutputStream received = new ByteArrayOutputStream();
            final byte[] chunk = new byte[256];
            int count;
            // Stops as soon as the data exceeds the declared length, so an over-long body is
            // refused before it is all buffered.
            while ((count = dataIn.read(chunk)) != -1) {
                received.write(chunk, 0, count);
                if (received.size() > declaredLength) {
                    return ResponseCodes.OBEX_HTTP_BAD_REQUEST;
                }
            }
            final byte[] payload = received.toByteArray();
            // Example: a 5-byte int payload with LENGTH 5 passes; LENGTH 6 with 5 bytes fails
            // here.
            if (payload.length == 0 || payload.length != declaredLength) {
                return ResponseCodes.OBEX_HTTP_BAD_REQUEST;
            }
            final byte messageType = payload[0];
            if (messageType == 0 && payload.length != 5) {
                return ResponseCodes.OBEX_HTTP_BAD_REQUEST;
            }
            // Type 100 is a control message and is never queued; it triggers close() only while
            // closing is set.
            if (messageType == 100) {
                if (this.closing) {
                    this.close();
                }
            } else {
                synchronized (this.inbox) {
                    this.inbox.addElement(payload);
                    this.inbox.notifyAll();
                }
            }
            return ResponseCodes.OBEX_HTTP_OK;
        } catch (final Exception e) {
            System.err.println(e);
            return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
        }
    }
}
