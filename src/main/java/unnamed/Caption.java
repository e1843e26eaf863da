/*
 * Holds one public text string that callers set and read directly.
 */
package unnamed;

public final class Caption {
    public Caption() {}
    public String text;
}
