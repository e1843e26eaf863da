/*
 * Carries int and string messages between two phones over a Bluetooth L2CAP channel, either by
 * hosting a service and accepting one client or by discovering phones that offer it and
 * connecting. The constructor starts a worker thread that, about once a second, runs the jobs
 * flagged by host and startSearch and, while a connection exists, receives packets into the shared
 * inbox. Discovery is a chain: the inquiry collects phones, then the worker starts one service
 * search per device after the previous one completes, and devicesFound finally reports the host
 * names. Readers block on the inbox until a packet arrives or close clears the connection.
 */
package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

public final class BluetoothLink implements Runnable, DiscoveryListener, Screen {
    private ConnectionListener listener;
    private LocalDevice localDevice;
    private L2CAPConnectionNotifier serverNotifier;
    private L2CAPConnection connection;
    private String serviceUuid = "1e1c111f";
    /**
     * Set by close and cleared by host and connect; while set, errors from a blocked accept or
     * receive are not reported, and a type-100 packet closes the link.
     */
    private volatile boolean closing;
    /**
     * services gets one record per servicesDiscovered callback; its order is both the caption
     * order passed to devicesFound and the index connect takes.
     */
    public Vector foundDevices, services;
    private Vector inbox = new Vector();
    /**
     * serviceSearchPending is set by inquiryCompleted and by serviceSearchCompleted while devices
     * remain, and cleared by startSearch, runInquiry and searchServices once a search has started.
     */
    private volatile boolean stopped = false, acceptPending = false, inquiryPending = false, serviceSearchPending;
    private int deviceIndex, transmitMtu, receiveMtu;

    public BluetoothLink() {
        final Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * startServer blocks in acceptAndOpen and receivePackets blocks until a packet arrives, so one
     * pass can last much longer than the one-second sleep.
     */
    public final void run() {
        while (!this.stopped) {
            if (this.acceptPending) {
                this.startServer();
            }
            if (this.inquiryPending) {
                this.runInquiry();
            }
            if (this.serviceSearchPending) {
                this.searchServices();
            }
            if (this.connection != null) {
                this.receivePackets();
            }
            try {
                Thread.sleep(1000L);
            } catch (final InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public final void setListener(final ConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * Sets closing before shutting the channel and notifier, so the errors this causes in a
     * blocked accept or receive are taken as expected.
     */
    public final void close() {
        this.acceptPending = false;
        this.inquiryPending = false;
        this.closing = true;

        if (this.connection != null) {
            try {
                this.connection.close();
                this.connection = null;
            } catch (final IOException e) {
            }
        }

        if (this.serverNotifier != null) {
            try {
                this.serverNotifier.close();
            } catch (final IOException e) {
            }
        }

        // Wakes readers in readInt and readString so they recheck the connection and return once
        // it is null.
        synchronized (this.inbox) {
            this.inbox.notifyAll();
        }
    }

    public final synchronized void host() {
        this.closing = false;
        this.acceptPending = true;
    }

    public final synchronized void startSearch() {
        this.inquiryPending = true;
        this.serviceSearchPending = false;
        this.deviceIndex = -1;
    }

    /**
     * Makes the device discoverable, then blocks in acceptAndOpen until a client connects; both
     * MTUs are recorded before connected is reported, since sendPacket and receivePackets size
     * segments by them. A SecurityException is reported as failed(1).
     */
    private void startServer() {
        try {
            this.localDevice = LocalDevice.getLocalDevice();
            this.localDevice.getBluetoothAddress();
            this.localDevice.setDiscoverable(DiscoveryAgent.GIAC);
            final UUID uuid = new UUID(this.serviceUuid, true);
            // Without TransmitMTU, BlueCove's emulated radio gives the accepted connection's as -1.
            this.serverNotifier = (L2CAPConnectionNotifier) Connector.open("btl2cap://localhost:" + uuid + ";TransmitMTU=672", Connector.READ_WRITE, true);
            this.connection = this.serverNotifier.acceptAndOpen();
            this.acceptPending = false;

            this.transmitMtu = this.connection.getTransmitMTU();
            this.receiveMtu = this.connection.getReceiveMTU();

            if (this.listener != null) {
                this.listener.connected();
            }
        } catch (final java.lang.SecurityException e) {
            if (this.listener != null) {
                this.listener.failed(1);
            }
        } catch (final Exception e) {
            e.printStackTrace();
            // A failure caused by close() shutting the notifier is not reported.
            if (!this.closing && this.listener != null) {
                this.listener.failed(0);
            }
        } finally {
            // Cleared on every outcome, so a failed accept is not retried until host is called
            // again.
            this.acceptPending = false;
        }
    }

    /**
     * Opens a client connection to the service record at index, the caption's position in
     * devicesFound, and records both MTUs; the worker starts receiving on its next pass. Failures
     * return false without notifying the listener.
     */
    public final boolean connect(final int index) {
        this.closing = false;
        final ServiceRecord service = (ServiceRecord) this.services.elementAt(index);
        try {
            this.connection = (L2CAPConnection) Connector.open(service.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, true));

            this.transmitMtu = this.connection.getTransmitMTU();
            this.receiveMtu = this.connection.getReceiveMTU();
            return true;
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * startInquiry returns at once and results arrive through deviceDiscovered and
     * inquiryCompleted, so foundDevices is replaced first for them to fill. inquiryPending is
     * cleared whether or not the start succeeded.
     */
    private void runInquiry() {
        this.foundDevices = new Vector();
        try {
            this.localDevice = LocalDevice.getLocalDevice();
            this.localDevice.getBluetoothAddress();
            final DiscoveryAgent agent = this.localDevice.getDiscoveryAgent();
            this.serviceSearchPending = false;
            agent.startInquiry(DiscoveryAgent.GIAC, this);
        } catch (final Exception e) {
            e.printStackTrace();
            if (this.listener != null) {
                this.listener.failed(0);
            }
        }
        this.inquiryPending = false;
    }

    /**
     * Searches the device at deviceIndex for records listing both the L2CAP protocol UUID and
     * serviceUuid; the outcome arrives through servicesDiscovered and serviceSearchCompleted.
     */
    private void searchServices() {
        final UUID[] uuidSet = new UUID[2];
        uuidSet[0] = new UUID(0x100); //L2CAP
        uuidSet[1] = new UUID(this.serviceUuid, true);
        final DiscoveryAgent agent = this.localDevice.getDiscoveryAgent();
        // Cleared before the search starts, so a search that takes longer than the worker's
        // one-second pass is not started again; a search that fails to start is tried again.
        this.serviceSearchPending = false;
        try {
            agent.searchServices(null, uuidSet, (RemoteDevice) this.foundDevices.elementAt(this.deviceIndex), this);
        } catch (final Exception e) {
            e.printStackTrace();
            this.serviceSearchPending = true;
        }
    }

    public final void deviceDiscovered(final RemoteDevice device, final DeviceClass deviceClass) {
        // major class: phone
        if (deviceClass.getMajorDeviceClass() != 512) {
            return;
        }
        // minor class: cellular
        if (deviceClass.getMinorDeviceClass() != 4) {
            return;
        }
        this.foundDevices.addElement(device);
    }

    public final void servicesDiscovered(final int transID, final ServiceRecord[] records) {
        this.services.addElement(records[0]);
    }

    /**
     * Advances whatever responseCode says, so a device with no match or a failed search is
     * skipped. With two phones: inquiryCompleted sets deviceIndex 0, the first completion makes it
     * 1, below size 2, so phone 1 is searched; the second makes it 2 and the names are reported.
     */
    public final void serviceSearchCompleted(final int transID, final int responseCode) {
        this.deviceIndex += 1;
        if (this.deviceIndex >= this.foundDevices.size()) {
            this.serviceSearchPending = false;
            if (this.listener != null) {
                final Caption[] captions = new Caption[this.services.size()];
                for (int i = this.services.size() - 1; i >= 0; i--) {
                    captions[i] = new Caption();
                    try {
                        captions[i].text = ((ServiceRecord) this.services.elementAt(i)).getHostDevice().getFriendlyName(true);
                    } catch (final IOException e) {
                        captions[i].text = "";
                    }
                }
                this.listener.devicesFound(captions);
            }
        } else {
            this.serviceSearchPending = true;
        }
    }

    /**
     * With no phones found an empty array is reported at once; otherwise the chain starts at
     * device 0 on the worker's next pass.
     */
    public final void inquiryCompleted(final int discType) {
        if (this.foundDevices.size() == 0) {
            if (this.listener != null) {
                this.listener.devicesFound(new Caption[0]);
            }
            return;
        }
        this.services = new Vector();
        this.deviceIndex = 0;

        this.serviceSearchPending = true;
    }

    /**
     * Sends the packet whole if it fits the transmit MTU, else in MTU-sized segments that
     * receivePackets rejoins using the length in bytes 1-2; with an MTU of 672, 1500 bytes go as
     * 672, 672 and 156. Synchronized so two senders' segments do not interleave.
     */
    private synchronized boolean sendPacket(final byte[] payload) {
        if (this.connection == null) {
            return false;
        }

        if (payload.length <= this.transmitMtu) {
            try {
                this.connection.send(payload);
                return true;
            } catch (final IOException e) {
                return false;
            }
        }
        final byte[] segment = new byte[this.transmitMtu];
        int offset = 0;
        // Strictly greater, so the last part is never empty: 1344 bytes go as 672 in the loop and
        // 672 as the remainder.
        while (payload.length - offset > this.transmitMtu) {
            System.arraycopy(payload, offset, segment, 0, this.transmitMtu);
            try {
                this.connection.send(segment);
            } catch (final IOException e) {
                return false;
            }
            offset += this.transmitMtu;
        }
        final byte[] remaining = new byte[payload.length - offset];
        System.arraycopy(payload, offset, remaining, 0, remaining.length);
        try {
            this.connection.send(remaining);
            return true;
        } catch (final IOException e) {
            return false;
        }
    }

    /**
     * Type 0, length 4, then the value big-endian: 258 becomes 0, 0, 4, 0, 0, 1, 2.
     */
    public final boolean sendInt(final int value) {
        final byte[] data = new byte[7];
        data[0] = 0;
        data[1] = 0;
        data[2] = 4;
        data[3] = (byte) ((value & 0xff000000) >>> 24);
        data[4] = (byte) ((value & 0x00ff0000) >>> 16);
        data[5] = (byte) ((value & 0x0000ff00) >>> 8);
        data[6] = (byte) ((value & 0x000000ff) >>> 0);
        return this.sendPacket(data);
    }

    /**
     * Type 4, a two-byte big-endian count of UTF-8 bytes, then the bytes; texts over 65532 UTF-8
     * bytes are refused.
     */
    public final boolean sendString(final String text) {
        final byte[] value;
        try {
            value = text.getBytes("utf-8");
        } catch (final UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }

        if (value.length + 3 > 0xffff) {
            return false;
        }
        final byte[] payload = new byte[value.length + 3];
        payload[0] = 4;
        payload[1] = (byte) ((value.length & 0x0000ff00) >>> 8);
        payload[2] = (byte) ((value.length & 0x000000ff) >>> 0);
        System.arraycopy(value, 0, payload, 3, value.length);
        return this.sendPacket(payload);
    }

    public final boolean hasMessage() {
        synchronized (this.inbox) {
            return this.inbox.size() > 0;
        }
    }

    /**
     * Blocks until a packet is queued or the connection is null. A packet of another type is left
     * at the head so readString can take it, and Integer.MIN_VALUE is returned; otherwise the
     * value is rebuilt from bytes 3-6.
     */
    public final int readInt() {
        final byte[] packet;
        synchronized (this.inbox) {
            while (this.connection != null && this.inbox.size() == 0) {
                try {
                    this.inbox.wait();
                } catch (final InterruptedException e) {
                }
            }
            if (this.connection == null) {
                return Integer.MIN_VALUE;
            }
            packet = (byte[]) this.inbox.elementAt(0);
            if (packet[0] != 0) {
                return Integer.MIN_VALUE;
            }
            this.inbox.removeElementAt(0);
        }
        return ((packet[3] & 0xff) << 24) + ((packet[4] & 0xff) << 16) + ((packet[5] & 0xff) << 8) + (packet[6] & 0xff);
    }

    /**
     * Same waiting and head-of-queue rule for type 4, returning null; the text is everything after
     * the 3-byte header.
     */
    public final String readString() {
        final byte[] packet;
        synchronized (this.inbox) {
            while (this.connection != null && this.inbox.size() == 0) {
                try {
                    this.inbox.wait();
                } catch (final InterruptedException e) {
                }
            }
            if (this.connection == null) {
                return null;
            }
            packet = (byte[]) this.inbox.elementAt(0);
            if (packet[0] != 4) {
                return null;
            }
            this.inbox.removeElementAt(0);
        }
        try {
            return new String(packet, 3, packet.length - 3, "utf-8");
        } catch (final UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The first receive blocks; the loop then runs while data is ready or until one packet
     * completes. Segments are appended until buffer holds the declared length plus the 3 header
     * bytes: a 1497-byte payload arriving as 672, 672 and 156 completes at 1500.
     */
    private void receivePackets() {
        int packetLength = -1;
        byte[] buffer = new byte[0];
        /*
        *  0: message type
        *  1-2: 2 byte payload size
        *  3-n: payload
        */
        boolean firstCycle = false;
        try {
            while (this.connection.ready() || !firstCycle) {
                final byte[] segment = new byte[this.receiveMtu];
                final int received = this.connection.receive(segment);
                if (packetLength == -1) {
                    // The length is read from bytes 1-2 of a packet's first segment.
                    packetLength = ((segment[1] & 0xff) << 8) + (segment[2] & 0xff);
                }
                {
                    // Copies only the received count, since the MTU-sized segment may be partly
                    // filled.
                    byte[] merged = new byte[buffer.length + received];
                    System.arraycopy(buffer, 0, merged, 0, buffer.length);
                    buffer = merged;
                    System.arraycopy(segment, 0, buffer, buffer.length - received, received);
                    if (buffer.length == packetLength + 3) {
                        final byte messageType = buffer[0];
                        if (messageType == 100) {
                            if (this.closing) {
                                this.close();
                            }
                        } else if (messageType == 0 && buffer.length != 7) {
                            // incomplete integer message, discarded
                        } else {
                            synchronized (this.inbox) {
                                this.inbox.addElement(buffer);
                                this.inbox.notifyAll();
                            }
                        }
                        firstCycle = true;
                        packetLength = -1;
                        buffer = new byte[0];
                    }
                }
            }
        } catch (final IOException e) {
            e.printStackTrace();
            // Errors during close are expected; otherwise the link is closed and failed(2)
            // reported.
            if (!this.closing) {
                this.close();
                if (this.listener != null) {
                    this.listener.failed(2);
                }
            }
        }
    }
}
