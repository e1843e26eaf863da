/*
 * Callbacks a link uses to report found devices, a connection, or failure.
 */
package unnamed;

public interface ConnectionListener {
    void devicesFound(Caption[] devices);

    void connected();

    void failed(int error);
}
