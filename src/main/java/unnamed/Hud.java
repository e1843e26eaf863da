/*
 * Builds and drives an on-screen menu panel drawn into a SoftBuffer. Callers fill it (setPanel or
 * clear, then title, header, total, footer and rows), open it with show, and each frame call
 * beginFrame, draw and then drawFooter. Rows are pre-rendered RotatedImages, and their ids sit in
 * a parallel vector at the same index. beginFrame turns newly pressed keys into at most one
 * listener callback. In name-entry mode the single row is an editable character array that the up
 * and down keys cycle through CHARS.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Menu panel: title, rows (text or image items), optional header, total, highlight and wrapped
 * footer text. mode 0 centres the rows; 1 (message/rows) and 2 (table) align them left.
 */
public final class Hud {

	/**
	 * Inner padding on each side; margin() is the horizontal total of both sides.
	 */
	private static final int PAD = 4;

	/**
	 * Name-entry alphabet of 63 characters. A character not in it has index -1, so up moves it to
	 * index 0 (the space). Down from index 0 gives (-1 + 63) % 63 = 62, the last digit.
	 */
	private static final String CHARS = " ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	// Up, down, left, right key bits for orientations 0, 3, 5, 6 (see GolfCanvas.setOrientation).
	private static final int[] KEYS = { 2, 64, 4, 32, 64, 2, 32, 4, 4, 32, 64, 2, 32, 4, 2, 64 };

	private SoftBuffer buffer;

	public Font font;

	/**
	 * Player icon set by init; playerRow reads it, so init must run first.
	 */
	public RotatedImage pauseImage;

	/**
	 * Receives onAction, onBack, onChoice, onName and onFinish; it must be set before a visible
	 * panel sees select or back.
	 */
	public MenuListener listener;

	/**
	 * Mode 0 centres rows and adds 4 px to each row height; any other mode aligns left and adds 1
	 * px.
	 */
	public int mode;

	/**
	 * Optional images; a null one is neither drawn nor counted in the height.
	 */
	private RotatedImage title, background, header, total;

	private Vector rows = new Vector();

	private Vector ids = new Vector();

	private String footer;

	/**
	 * Wrapped footer lines as images, with null for an empty line.
	 */
	private Vector lines = new Vector();

	/**
	 * wrapWidth is the width the lines were wrapped for. footerX and footerY are the footer's
	 * centre x and top y, recorded by the last draw.
	 */
	private int wrapWidth, footerX, footerY;

	/**
	 * A width of 0 makes draw fit the panel to its widest image.
	 */
	private int width, offsetX, offsetY;

	/**
	 * marked is a highlighted row index, or -1 for none; top is the first visible row.
	 */
	private int selection, top, marked;

	private boolean visible;

	/**
	 * Non-null only in name-entry mode.
	 */
	private char[] name;

	private int cursor;

	/**
	 * Previous frame's key bits, used to report only keys that have just gone down.
	 */
	private int lastKeys;

	private int up = 2, down = 64, left = 4, right = 32;

	public Hud(SoftBuffer buffer) {
		this.buffer = buffer;
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		clear();
	}

	public static int margin() {
		return 2 * PAD;
	}

	public final void init() {
		Image icon = ImageUtil.loadImage("/gamegui/icon_player.png");
		if (icon == null)
			icon = Image.createImage(8, 8);
		pauseImage = new RotatedImage(icon);
	}

	public final void setMode(int mode) {
		this.mode = mode;
	}

	/** Remaps the direction keys to the screen orientation (0, 3, 5 or 6). */
	public final void setOrientation(int orientation) {
		// Each orientation uses four consecutive KEYS entries. For orientation 3, k = 4 gives up
		// 64, down 2, left 32, right 4. Any unlisted value falls back to orientation 0.
		int k = orientation == 3 ? 4 : orientation == 5 ? 8 : orientation == 6 ? 12 : 0;
		up = KEYS[k];
		down = KEYS[k + 1];
		left = KEYS[k + 2];
		right = KEYS[k + 3];
	}

	public final void clear() {
		rows.removeAllElements();
		ids.removeAllElements();
		title = background = header = total = null;
		footer = null;
		width = offsetX = offsetY = 0;
		// The mode also resets to 0 here, so setMode must come after clear or setPanel.
		selection = top = mode = 0;
		marked = -1;
		name = null;
		visible = false;
	}

	/** Starts a panel of fixed width (margin included), offset from the centre by (x, y). */
	public final void setPanel(int width, int x, int y) {
		clear();
		this.width = width;
		offsetX = x;
		offsetY = y;
	}

	public final void setTitle(String text, Font font) {
		title = new RotatedImage(ImageUtil.drawTextImage(text, font, 0xFFF100, 0, 1));
	}

	public final void setBackground(Image image) {
		background = image == null ? null : new RotatedImage(image);
	}

	public final void setFooter(String text) {
		footer = text;
		// -1 never equals a real width, so the next draw wraps the footer again.
		wrapWidth = -1;
	}

	public final void setHeader(Image image) {
		header = new RotatedImage(image);
	}

	public final void setTotal(Image image) {
		total = new RotatedImage(image);
	}

	public final void highlight(int position) {
		marked = position;
	}

	public final void addItem(int id, String text, int color, int outlineColor) {
		setItemImage(id, ImageUtil.drawTextImage(text, font, color, outlineColor, 1));
	}

	/** Appends an image row; select reports its position and id. */
	public final void setItemImage(int id, Image image) {
		rows.addElement(new RotatedImage(image));
		ids.addElement(new Integer(id));
	}

	/** Name entry: one editable row of Player2.MAXNAME characters. */
	public final void setItemText(int id, String text) {
		// Clears the whole panel first, so any title or footer must be set afterwards. The text is
		// cut or padded with spaces to MAXNAME characters.
		clear();
		name = new char[Player2.MAXNAME];
		for (int i = 0; i < name.length; i++)
			name[i] = i < text.length() ? text.charAt(i) : ' ';
		cursor = 0;
		addItem(id, new String(name), 0xEEEEEE, 0x222222);
	}

	/** "N." + player icon + name image, spaced as GolfCanvas.showLeaderboard expects. */
	public final Image playerRow(Player2 player, int rank) {
		Font f = GolfCanvas.font;
		Image icon = pauseImage.getRotatedImage(0);
		Image label = player.nameImage.getRotatedImage(0);
		// The rank column is as wide as "2." plus 3 px for every rank.
		int x = f.stringWidth("2.") + 3;
		int w = x + icon.getWidth() + 3 + label.getWidth();
		int h = Math.max(icon.getHeight(), f.getHeight()) + 3;
		// The all-zero ARGB buffer gives a fully transparent canvas to draw onto.
		Image row = Image.createRGBImage(new int[w * h], w, h, true);
		row = ImageUtil.overlayImage(ImageUtil.drawTextImage(rank + ".", f, 0xFFFFFF, 0, 1), row, 0, 0);
		row = ImageUtil.overlayImage(icon, row, x, (h - icon.getHeight()) / 2);
		return ImageUtil.overlayImage(label, row, x + icon.getWidth() + 3, 0);
	}

	/** Opens the panel on the row with this id, else at this position, else at 0. */
	public final void show(int item) {
		int i = ids.indexOf(new Integer(item));
		// A matching id wins over a position. With ids {5, 7}, show(7) selects 1, show(1) selects
		// position 1, and show(9) selects 0.
		selection = i >= 0 ? i : item >= 0 && item < rows.size() ? item : 0;
		top = 0;
		visible = true;
	}

	public final void hide() {
		visible = false;
	}

	/** Closes the panel and tells the listener it is done. */
	public final void select() {
		visible = false;
		listener.onFinish();
	}

	/** Reads the keys for this frame and reports at most one of them to the listener. */
	public final void beginFrame(GolfCanvas canvas) {
		canvas.readKeys();
		int keys = GolfCanvas.keyStates;
		int pressed = keys & ~lastKeys;
		lastKeys = keys;
		boolean select = GolfCanvas.consumeSelect();
		boolean back = GolfCanvas.backPressed;
		boolean choice = GolfCanvas.menuKeyPressed;
		// These flags are cleared even while the panel is hidden, so presses made while it is
		// closed are dropped.
		GolfCanvas.backPressed = false;
		GolfCanvas.menuKeyPressed = false;
		if (!visible)
			return;
		if (name != null) {
			if ((pressed & (up | down)) != 0) {
				int charCount = CHARS.length();
				// Up steps forward in CHARS and down steps back; adding charCount before the
				// modulo keeps the index from going negative.
				int charIndex = CHARS.indexOf(name[cursor]) + ((pressed & up) != 0 ? 1 : -1);
				name[cursor] = CHARS.charAt((charIndex + charCount) % charCount);
				// Row 0 is re-rendered so the edited name shows.
				rows.setElementAt(new RotatedImage(ImageUtil.drawTextImage(new String(name), font, 0xEEEEEE, 0x222222, 1)), 0);
			}
			if ((pressed & left) != 0 && cursor > 0)
				cursor--;
			if ((pressed & right) != 0 && cursor < name.length - 1)
				cursor++;
			if (select)
				listener.onName(new String(name));
			else if (back)
				listener.onBack();
			// Returns so that name entry never moves the selection.
			return;
		}
		if ((pressed & up) != 0 && selection > 0)
			selection--;
		if ((pressed & down) != 0 && selection < rows.size() - 1)
			selection++;
		// With no rows the id is -1 and the selection stays 0. Select wins over back, and back
		// wins over choice.
		int id = rows.size() > 0 ? ((Integer) ids.elementAt(selection)).intValue() : -1;
		if (select)
			listener.onAction(selection, id);
		else if (back)
			listener.onBack();
		else if (choice)
			listener.onChoice(selection, id);
	}

	private int rowHeight(int i) {
		return ((RotatedImage) rows.elementAt(i)).height + (mode == 0 ? 4 : 1);
	}

	private void wrap(int w) {
		wrapWidth = w;
		lines.removeAllElements();
		String line = "";
		// i runs up to footer.length() so the final word is also emitted. Spaces and newlines both
		// split words, and a newline also ends the line.
		for (int i = 0; i <= footer.length();) {
			int j = i;
			while (j < footer.length() && footer.charAt(j) != ' ' && footer.charAt(j) != '\n')
				j++;
			String word = footer.substring(i, j);
			String next = line.length() == 0 ? word : line + " " + word;
			// A word wider than w is never split; it goes on a line of its own.
			if (line.length() > 0 && font.stringWidth(next) > w) {
				lines.addElement(line);
				next = word;
			}
			line = next;
			if (j == footer.length() || footer.charAt(j) == '\n') {
				lines.addElement(line);
				line = "";
			}
			i = j + 1;
		}
		for (int i = 0; i < lines.size(); i++) {
			String s = (String) lines.elementAt(i);
			lines.setElementAt(s.length() == 0 ? null : new RotatedImage(ImageUtil.drawTextImage(s, font, 0xFFFFFF, 0, 1)), i);
		}
	}

	/** Draws the open panel, scrolled so the selected row is on screen. */
	public final void draw() {
		if (!visible)
			return;
		SoftBuffer b = buffer;
		int count = rows.size();
		int w = width;
		if (w == 0) {
			if (title != null) w = title.width;
			if (background != null) w = Math.max(w, background.width);
			if (header != null) w = Math.max(w, header.width);
			for (int i = 0; i < count; i++)
				w = Math.max(w, ((RotatedImage) rows.elementAt(i)).width);
			w += margin();
		}
		w = Math.min(w, b.width);
		// The footer is wrapped again only when the usable width changes.
		if (footer != null && wrapWidth != w - margin())
			wrap(w - margin());
		// Fixed height covers the padding, the footer lines at font height plus 2, the title, the
		// header and the total; room is what remains for rows.
		int h = 2 * PAD + (footer == null ? 0 : lines.size() * (font.getHeight() + 2));
		if (title != null) h += title.height + PAD;
		if (header != null) h += header.height;
		if (total != null) h += total.height;
		int room = b.height - h;
		if (selection < top)
			top = selection;
		int used = 0;
		for (int i = top; i <= selection && i < count; i++)
			used += rowHeight(i);
		// Drops rows from the top until rows top..selection fit. Example: room 40, rows 14 high,
		// selection 3, top 0: used goes 56, then 42, then 28 with top 2.
		while (top < selection && used > room)
			used -= rowHeight(top++);
		int end = top;
		// Then shows as many rows from top as fit in room.
		for (used = 0; end < count && used + rowHeight(end) <= room; end++)
			used += rowHeight(end);
		h += used;
		int x = (b.width - w) / 2 + offsetX;
		int y = (b.height - h) / 2 + offsetY;
		b.setColor(0x4B3621);
		b.fillRect(x, y, w, h);
		b.setClipRegion(x, y, w, h);
		if (background != null)
			b.drawImage(background, x + (w - background.width) / 2, y + (h - background.height) / 2);
		y += PAD;
		if (title != null) {
			b.drawImage(title, x + (w - title.width) / 2, y);
			y += title.height + PAD;
		}
		if (header != null) {
			b.drawImage(header, x + PAD, y);
			y += header.height;
		}
		for (int i = top; i < end; i++) {
			RotatedImage row = (RotatedImage) rows.elementAt(i);
			int rh = rowHeight(i);
			int rx = mode == 0 ? x + (w - row.width) / 2 : x + PAD;
			// When the marked row is also selected, the marked colour wins.
			if (i == marked || i == selection) {
				b.setColor(i == marked ? 0x2060A0 : 0x8A6A3A);
				b.fillRect(x + 2, y, w - 4, rh);
			}
			b.drawImage(row, rx, y + (rh - row.height) / 2);
			if (name != null) {
				b.setColor(0xFFFFFF);
				// The cursor underline sits under the character at the cursor, offset by the width
				// of the text before it.
				b.fillRect(rx + 1 + font.stringWidth(new String(name, 0, cursor)), y + rh - 2, font.charWidth('M'), 1);
			}
			y += rh;
		}
		if (total != null) {
			b.drawImage(total, x + PAD, y);
			y += total.height;
		}
		footerX = x + w / 2;
		footerY = y;
		// The footer is drawn later by drawFooter, outside this clip.
		b.resetClip();
	}

	/** Draws the footer text under the rows; called last each frame, nothing when closed. */
	public final void drawFooter() {
		if (!visible || footer == null)
			return;
		int y = footerY;
		for (int i = 0; i < lines.size(); i++) {
			RotatedImage line = (RotatedImage) lines.elementAt(i);
			if (line != null)
				buffer.drawImage(line, footerX - line.width / 2, y);
			y += font.getHeight() + 2;
		}
	}
}
