/*
 * Holds one player's name, per-hole scores, colour and kind, plus a pre-rendered image of the name
 * drawn in the player's colour. The name image is rebuilt whenever the name or colour changes.
 * readFrom and writeTo share one fixed binary layout, so a written player reads back into the same
 * fields.
 */
package unnamed;

import com.sonyericsson.app.game3d.minigolf.MinigolfMIDlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Player2 {
    public static final int MAXNAME = 5;
    public static final int MAX_HOLES_in_a_ROW = 18;
	public String name;
    public RotatedImage nameImage;
    public int holeScores[];
    public int totalScore;
    public int colorIndex;
    /**
     * Text colours as 0xRRGGBB, selected by colorIndex, so colorIndex must be 0 to 3.
     */
    public static final int COLORS[] =  {
    	0xffee00, 0xff0000, 0xb474df, 0x28d1ff
    };
    public boolean active;
    public int kind;
    public Player2(String name) {
        holeScores = new int[MAX_HOLES_in_a_ROW];
        totalScore = 0;
        active = true;
        setName(name);
        for(int i = 0; i < holeScores.length; i++)
            holeScores[i] = 0;
        active = true;
        kind = 1;
    }
    public final void setName(String newName) {
        boolean textStyles = MinigolfMIDlet.textStyles;
        name = newName;
        // In the constructor colorIndex is still 0, so a new name first renders in the first
        // colour.
        nameImage = new RotatedImage(ImageUtil.drawTextImage(newName, GolfCanvas.font, COLORS[colorIndex], 0, textStyles?1:0));
    }
    public final void setColorIndex(int colorIndex) {
        this.colorIndex = colorIndex;
        setName(name);
    }
    /**
     * Reads 18 ints, a colour byte, five chars and a kind byte, which is the 84-byte layout
     * writeTo produces. totalScore is rebuilt as the sum of the hole scores, and padding spaces
     * stay in the name.
     */
    public final void readFrom(DataInputStream dataInputStream) throws IOException {
        totalScore = 0;
        for(int i = 0; i < MAX_HOLES_in_a_ROW; i++) {
        	holeScores[i] = dataInputStream.readInt();
        	totalScore += holeScores[i];
        }
        colorIndex = dataInputStream.readByte();
        name = "";
        for(int i = 0; i < MAXNAME; i++)
            name += dataInputStream.readChar();

        setName(name);
        kind = dataInputStream.readByte();
    }
    public final void writeTo(DataOutputStream dataoutputstream) throws IOException {
        for(int i = 0; i < MAX_HOLES_in_a_ROW; i++)
            dataoutputstream.writeInt(holeScores[i]);
        dataoutputstream.writeByte(colorIndex);
        // Names are stored padded with spaces to a fixed length
        for(int i = 0; i < MAXNAME; i++) {
            // Names longer than five chars are cut to five.
            if(i < name.length())
                dataoutputstream.writeChar(name.charAt(i));
            else
                dataoutputstream.writeChar(' ');
        }
        dataoutputstream.writeByte(kind);
    }
}
