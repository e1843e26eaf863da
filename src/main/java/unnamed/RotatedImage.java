/*
 * Wraps an image and turns it on demand to one of the four Sprite rotations. It keeps the current
 * rotation, so each request rotates only by the difference from the present orientation.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class RotatedImage {
    private Image image;
    private int rotation;
    /**
     * width and height are the unrotated size and are not swapped by a 90 or 270 degree rotation.
     */
    public int width;
    public int height;
    public RotatedImage(Image img) {
        image = img;
        rotation = 0;
        width = image.getWidth();
        height = image.getHeight();
    }
    /**
     * Image.getGraphics throws IllegalStateException on immutable images, and every image that
     * rotateBy creates is immutable.
     */
    public final Graphics getGraphics() {
        return image.getGraphics();
    }
    private void rotateTo(int r) {
        int angle = toDegrees(rotation);
        // Example: going from ROT270 to ROT90 gives a difference of 90 - 270 = -180, which
        // fromDegrees maps to TRANS_ROT180.
        int newangle = toDegrees(r);
        rotateBy(fromDegrees(newangle - angle));
        rotation = r;
    }
    private void rotateBy(int r) {
        image = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), r);
        rotation = fromDegrees((toDegrees(r) + toDegrees(rotation)) % 360);
    }
    /**
     * Mirror transforms and unknown values count as 0 degrees.
     */
    private static int toDegrees(int t) {
        switch(t) {
            default:
                return 0;
            case Sprite.TRANS_NONE:
                return 0;
            case Sprite.TRANS_ROT180:
                return 180;
            case Sprite.TRANS_ROT90:
                return 90;
            case Sprite.TRANS_ROT270:
                return 270;
        }
    }
    private static int fromDegrees(int degrees) {
        if(degrees < 0)
            degrees += 360;
        switch(degrees) {
            default:
                return 0;
            case 0:
                return Sprite.TRANS_NONE;
            case 180:
                return Sprite.TRANS_ROT180;
            case 90:
                return Sprite.TRANS_ROT90;
            case 270:
                return Sprite.TRANS_ROT270;
        }
    }
    public final Image getRotatedImage(int r) {
        if(rotation != r)
            rotateTo(r);
        return image;
    }
}
