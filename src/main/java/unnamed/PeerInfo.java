package unnamed;

/**
 * Holds a label with two integer values.
 */
public final class PeerInfo {
    public String label;
    public int rank, count;

    public PeerInfo(final String label, final int rank, final int count) {
        this.label = label;
        this.rank = rank;
        this.count = count;
    }
}
