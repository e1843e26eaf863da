package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Takes logical coordinates and draws them rotated onto a physicalWidth by physicalHeight Graphics.
 * width and height hold the logical size, which is swapped for orientations 5 and 6.
 */
public final class SoftBuffer {
    public Graphics graphics;
    private int physicalWidth;
    private int physicalHeight;
    public int width;
    public int height;
    public int orientation;
    private int rotation;
    private int anchor;
    private int drawX;
    private int drawY;

    public SoftBuffer(Graphics graphics, int width, int height) {
        this.graphics = graphics;
        this.physicalWidth = width;
        this.physicalHeight = height;
        this.width = this.physicalWidth;
        this.height = this.physicalHeight;
        this.orientation = 0;
        this.rotation = 0;
        this.anchor = 20;
    }

    /**
     * Orientation values match the Sprite transforms: 3 rotates 180, 5 rotates 90 and 6 rotates
     * 270. Orientations 5 and 6 pass each other's value as rotation. The anchors are Graphics flags:
     * 20 top-left, 40 bottom-right, 36 bottom-left, 24 top-right. Any other value is stored but
     * leaves rotation, anchor and origin unchanged.
     */
    public final void setOrientation(int orientation) {
        this.orientation = orientation;
        switch (orientation) {
        case 0:
            this.rotation = 0;
            this.anchor = 20;
            this.width = this.physicalWidth;
            this.height = this.physicalHeight;
            break;
        case 3:
            this.rotation = 3;
            this.anchor = 40;
            this.width = this.physicalWidth;
            this.height = this.physicalHeight;
            break;
        case 5:
            this.rotation = 6;
            this.anchor = 36;
            this.width = this.physicalHeight;
            this.height = this.physicalWidth;
            break;
        case 6:
            this.rotation = 5;
            this.anchor = 24;
            this.width = this.physicalHeight;
            this.height = this.physicalWidth;
        }

    }

    public final void setColor(int color) {
        this.graphics.setColor(color);
    }

    /**
     * Maps the logical rectangle to physical coordinates. Example: a 240 by 320 buffer at
     * orientation 3 turns (10, 20, 30, 40) into (200, 260, 30, 40).
     */
    public final void setClipRegion(int x, int y, int w, int h) {
        switch (this.orientation) {
        case 0:
            this.graphics.setClip(x, y, w, h);
            break;
        case 3:
            this.graphics.setClip(this.physicalWidth - x - w, this.physicalHeight - y - h, w, h);
            break;
        case 5:
            this.graphics.setClip(y, this.physicalHeight - x - w, h, w);
            break;
        case 6:
            this.graphics.setClip(this.physicalWidth - y - h, x, h, w);
        }

    }

    /**
     * Uses the physical size, whatever the orientation.
     */
    public final void resetClip() {
        this.graphics.setClip(0, 0, this.physicalWidth, this.physicalHeight);
    }

    public final void fillRect(int x, int y, int w, int h) {
        switch (this.orientation) {
        case 0:
            this.drawX = x;
            this.drawY = y;
            break;
        case 3:
            this.drawX = this.physicalWidth - x - w;
            this.drawY = this.physicalHeight - y - h;
            break;
        case 5:
            this.drawX = y;
            this.drawY = this.physicalHeight - x - w;
            // x is no longer needed once drawX and drawY are set, so it holds w during the swap.
            x = w;
            w = h;
            h = x;
            break;
        case 6:
            this.drawX = this.physicalWidth - y - h;
            this.drawY = x;
            x = w;
            w = h;
            h = x;
        }

        this.graphics.fillRect(this.drawX, this.drawY, w, h);
    }

    public final void drawImage(RotatedImage image, int x, int y) {
        switch (this.orientation) {
        case 0:
            this.drawX = x;
            this.drawY = y;
            break;
        case 3:
            this.drawX = this.physicalWidth - x;
            this.drawY = this.physicalHeight - y;
            break;
        case 5:
            this.drawX = y;
            this.drawY = this.physicalHeight - x;
            break;
        case 6:
            this.drawX = this.physicalWidth - y;
            this.drawY = x;
        }

        this.graphics.drawImage(image.getRotatedImage(this.rotation), this.drawX, this.drawY, this.anchor);
    }

    /**
     * Turns a physical point back into logical coordinates, the inverse of the drawing map. At
     * orientation 5, drawing sends (x, y) to (y, physicalHeight - x), and this sends it back. An unknown
     * orientation returns {0, 0}.
     */
    public final int[] project(int x, int y) {
        int[] result = new int[2];
        switch (this.orientation) {
        case 0:
            result[0] = x;
            result[1] = y;
            break;
        case 3:
            result[0] = this.physicalWidth - x;
            result[1] = this.physicalHeight - y;
            break;
        case 5:
            result[0] = this.physicalHeight - y;
            result[1] = x;
            break;
        case 6:
            result[0] = y;
            result[1] = this.physicalWidth - x;
        }

        return result;
    }
}
