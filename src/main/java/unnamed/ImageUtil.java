/*
 * Static helpers for images and 3D resources: rendering text into alpha-masked images, blending
 * one image's pixels into another, loading images, textures, figures and action tables from
 * resources, replacing a substring, and computing an arc-cosine in degrees. The loaders return
 * null when loading fails with an exception they catch, instead of passing it on.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Texture;
import com.sonyericsson.app.game3d.minigolf.MinigolfMIDlet;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtil {
	static {
        Random generator = new Random();
    }
	
	/**
	 * The image is exactly as wide as the text. The value 20 is Graphics.TOP | Graphics.LEFT, so
	 * drawing starts at the top-left corner.
	 */
	public static Image drawTextImage(String text, Font font, int color, int outlineColor, int style) {
        return createStyledTextImage(text, font, color, outlineColor, style, font.stringWidth(text), 20);
    }

    // Draws the text once as a mask whose blue channel becomes the alpha of the final image,
    // then once more in the requested colours.
    public static Image createStyledTextImage(String text, Font font, int color, int outlineColor, int style, int width, int anchor) {
        if(!MinigolfMIDlet.textStyles)
            style = 0;
        // Picks the x anchor point within the image: 0 for LEFT, the middle for HCENTER, otherwise
        // the right edge. Example: width 40 with HCENTER gives 20, and style 1 then moves it to 21
        // and widens the image to 42.
        int startW = (anchor&Graphics.LEFT) != 0?0:((anchor&Graphics.HCENTER) != 0?width/2:width);
        int startH = 0;
        int height = font.getHeight();
        // Style 1 (outline) grows the image by one pixel on each side. Style 2 (shadow) grows it
        // by one pixel to the right and down, to make room for the offset copy.
        switch(style) {
        case 1:
            startW++;
            startH++;
            width += 2;
            height += 2;
            break;

        case 2:
            width++;
            height++;
            break;

        default:
            break;
        }
        Image image;
        Graphics g = (image = Image.createImage(width, height)).getGraphics();
        // Mask pass: a black background with pure blue text, so each pixel's blue byte is 255
        // where text covers it and 0 elsewhere.
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setFont(font);
        g.setColor(255);
        switch(style) {
        case 1:
            g.drawString(text, startW + 1, startH, anchor);
            g.drawString(text, startW - 1, startH, anchor);
            g.drawString(text, startW, startH + 1, anchor);
            g.drawString(text, startW, startH - 1, anchor);
            break;

        case 2:
            g.drawString(text, startW + 1, startH + 1, anchor);
            break;

        default:
            break;
        }
        g.drawString(text, startW, startH, anchor);
        int text_data[] = new int[width * height];
        image.getRGB(text_data, 0, width, 0, 0, width, height);
        // Colour pass: style 0 fills everything with color, so the shape comes only from the mask.
        // Styled text fills with outlineColor and redraws the text in color, leaving the outline
        // or shadow pixels in outlineColor.
        if(style == 0) {
            g.setColor(color);
            g.fillRect(0, 0, width, height);
        } else {
            g.setColor(outlineColor);
            g.fillRect(0, 0, width, height);
            g.setColor(color);
            g.drawString(text, startW, startH, anchor);
        }
        int rgb_data[] = new int[width * height];
        image.getRGB(rgb_data, 0, width, 0, 0, width, height);
        // Moves the mask's blue byte into the alpha byte and keeps the colour pass's RGB. Example:
        // mask 0x000000FF with colour 0x00FFEE00 gives 0xFFFFEE00, while a background mask of 0
        // gives a fully transparent pixel.
        for(int pos = width * height - 1; pos >= 0; pos--)
            rgb_data[pos] = rgb_data[pos] & 0xffffff | text_data[pos] << 24 & 0xff000000;

        image = Image.createRGBImage(rgb_data, width, height, true);
        return image;
    }

    public static Image loadImage(String filename) {
        Image answer = null;
        try {
            answer = Image.createImage(filename);
        } catch(Exception e) {
            answer = null;
        }
        return answer;
    }

    // Alpha-blends undertext onto overtext at (x, y) and returns the result as a new image.
    public static Image overlayImage(Image undertext, Image overtext, int x, int y) {
        int undert_w = undertext.getWidth();
        int undert_h = undertext.getHeight();
        int under_data[] = new int[undert_w * undert_h];
        undertext.getRGB(under_data, 0, undert_w, 0, 0, undert_w, undert_h);
        int overt_w = overtext.getWidth();
        int overt_h = overtext.getHeight();
        int over_data[] = new int[overt_w * overt_h];
        overtext.getRGB(over_data, 0, overt_w, 0, 0, overt_w, overt_h);
        // Clips rows and columns to the destination's bottom and right edges only, so x and y must
        // be non-negative.
        int end_row = undert_h - 1;
        if(y + end_row >= overt_h)
            end_row = overt_h - y - 1;
        // getRGB gives alpha bytes 0..255 whatever the display's alpha levels, so alpha 255 gives
        // a weight of 1.0.
        float dAlpha = 1.0F / 255;
        for(int row = end_row; row >= 0; row--) {
            for(int col = Math.min(undert_w - 1, overt_w - x - 1); col >= 0; col--) {
                // Source pixels with zero alpha are skipped. Where the destination has some alpha,
                // each channel becomes (1 - a) * dest + a * source; otherwise the source RGB is
                // copied.
                if((under_data[row * undert_w + col] & 0xff000000) != 0) {
                    float alpha = (under_data[row * undert_w + col] & 0xff000000) >>> 24;
                    alpha *= dAlpha;
                    if((over_data[(y + row) * overt_w + x + col] & 0xff000000) != 0) {
                        // Example: source alpha 128 gives a of about 0.502, so destination red 200
                        // and source red 100 give 99 + 50 = 149.
                        int overRed = (int)((1.0F - alpha) * ((over_data[(y + row) * overt_w + x + col] & 0xff0000) >>> 16));
                        overRed &= 0xff;
                        int overGreen = (int)((1.0F - alpha) * ((over_data[(y + row) * overt_w + x + col] & 0xff00) >>> 8));
                        overGreen &= 0xff;
                        int overBlue = (int)((1.0F - alpha) * (over_data[(y + row) * overt_w + x + col] & 0xff));
                        overBlue &= 0xff;
                        int underRed = (int)(alpha * ((under_data[row * undert_w + col] & 0xff0000) >>> 16));
                        underRed &= 0xff;
                        int underGreen = (int)(alpha * ((under_data[row * undert_w + col] & 0xff00) >>> 8));
                        underGreen &= 0xff;
                        int underBlue = (int)(alpha * (under_data[row * undert_w + col] & 0xff));
                        underBlue &= 0xff;
                        over_data[(y + row) * overt_w + x + col] = (over_data[(y + row) * overt_w + x + col] & 0xff000000) | (Math.min(255, overRed + underRed)) << 16 | (Math.min(255, overGreen + underGreen)) << 8 | Math.min(255, overBlue + underBlue);
                    } else {
                        over_data[(y + row) * overt_w + x + col] = over_data[(y + row) * overt_w + x + col] & 0xff000000 | under_data[row * undert_w + col] & 0xffffff;
                    }
                    // A fully opaque destination stays opaque; any other destination takes the
                    // source pixel's alpha.
                    if((over_data[(y + row) * overt_w + x + col] & 0xff000000) != 0xff000000)
                        over_data[(y + row) * overt_w + x + col] = under_data[row * undert_w + col] & 0xff000000 | over_data[(y + row) * overt_w + x + col] & 0xffffff;
                    else
                        over_data[(y + row) * overt_w + x + col] = 0xff000000 | over_data[(y + row) * overt_w + x + col] & 0xffffff;
                }
            }
        }
        Image answer = Image.createRGBImage(over_data, overt_w, overt_h, true);
        return answer;
    }

    /**
     * Replaces only the first occurrence. If the pattern is absent, indexOf returns -1 and
     * substring throws StringIndexOutOfBoundsException.
     */
    public static String replaceSubstring(String s, String replace_pattern, String replace_with) {
        String _s = s.substring(0, s.indexOf(replace_pattern));
        _s = _s + replace_with;
        _s = _s + s.substring(s.indexOf(replace_pattern) + replace_pattern.length());
        return _s;
    }

    /**
     * Returns null if the file cannot be read. Only IOException is caught here and in the two
     * loaders below, so other exceptions reach the caller.
     */
    public static Texture loadTexture(String filename) {
        Texture tex = null;
        try {
            tex = new Texture(filename, true);
        } catch(IOException e) {
            e.printStackTrace();
        }
        return tex;
    }

    public static Figure loadFigure(String filename) {
        Figure fig = null;
        try {
            fig = new Figure(filename);
        } catch(IOException e) {
        	e.printStackTrace();
        } 
        return fig;
    }

    public static ActionTable loadActionTable(String filename) {
        ActionTable act = null;
        try {
            act = new ActionTable(filename);
        } catch(IOException e) {
            e.printStackTrace();
        }
        return act;
    }

    // Finds the angle whose cosine is cos by bisection and returns it in degrees.
    public static float arcCosDegrees(float cos) {
    	float ang = 0.0F;
        // Cosine falls steadily over 0 to pi, so a cos larger than cos(ang) means the angle lies
        // below ang. The search ends once the interval is at most pi/360 (half a degree) wide and
        // returns its midpoint, which is within a quarter degree. Example: cos 0.5 gives about 60.
        // Inputs beyond -1 or 1 converge to 180 or 0.
        if(cos >= 0.0F) {
            float maxx = 1.5707964F;
            float minx = 0.0F;
            while(true) {
                ang = (maxx + minx) / 2.0F;
                if(!(maxx - minx > 0.008726646F))
                    break;
                if(cos - Math.cos(ang) > 0.0D)
                    maxx = ang;
                else
                    minx = ang;
            }

        } else {
            float maxx = 3.1415927F;
            float minx = 1.5707964F;
            while(true) {
                ang = (maxx + minx) / 2.0F;
                if(!(maxx - minx > 0.008726646F))
                    break;
                if(cos - Math.cos(ang) > 0.0D)
                    maxx = ang;
                else
                    minx = ang;
            }

        }
        // Converts radians to degrees using 180 / pi.
        return (float)(ang * 57.29577951308232D);
    }
}
