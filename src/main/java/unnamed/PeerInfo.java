package unnamed;

/**
 * One high-score entry: the name, the score and the colour index it is drawn in.
 */
public final class PeerInfo {
    public String name;
    public int score, colorIndex;

    public PeerInfo(final String name, final int score, final int colorIndex) {
        this.name = name;
        this.score = score;
        this.colorIndex = colorIndex;
    }
}
