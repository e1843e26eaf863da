/*
 * Drives the game's front-end menus on a shared Hud: each show method fills the Hud with items and
 * records the current screen in state, and the Hud calls back onAction, onBack, onChoice, onName
 * and onFinish, which switch on state or on the item id to move to the next screen or change
 * settings through the MIDlet. Multiplayer setup runs through a Screen session: joining searches
 * with a Bluetooth or IrObex link, sends the local players and then polls for peer messages in
 * update(), and connected() makes the next update() read the peer's players and return to the
 * player list. Connection events reach the frame loop through a synchronized pending key. load()
 * must run before setLanguage() or setOrientation(), since panel sizing reads the strings and the
 * background image.
 */
package unnamed;

import com.sonyericsson.app.game3d.minigolf.MinigolfMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements MenuListener, ConnectionListener {

	private Hud hud;

	private GolfCanvas canvas;

	private MinigolfMIDlet midlet;

	/**
	 * Id of the screen on show; most screens use their title's string index, and onAction and
	 * onBack switch on it.
	 */
	private int state;

	/**
	 * True while setting up a hosted game, false when joining; it picks the host or search path
	 * for the link actions and the player list's extra item.
	 */
	private boolean hosting;

	/**
	 * Event posted by connected() for update(): 0 means none, 1 means a connection was made.
	 */
	private int pendingKey;

	/**
	 * Local players; the first is the saved profile, which showPlayerList() adds when the list is
	 * empty.
	 */
	private Vector players = new Vector();

	/**
	 * Players received from the peer through readPlayers(); player-list rows number them after the
	 * local ones.
	 */
	private Vector newPlayers = new Vector();

	/**
	 * Row picked in the player list; values at or past players.size() refer to newPlayers.
	 */
	private int currentPlayer;

	private SoftBuffer graphics;

	/**
	 * First two characters of the code passed to setLanguage(), used to preselect the language
	 * list.
	 */
	public String languageCode;

	private Font largeFont;

	private Font boldFont;

	/**
	 * Link for the current multiplayer game; replaced when a search or host starts and closed by
	 * the back, failure and removal paths.
	 */
	public Screen session;

	private Image background;

	private LanguageTable langTable;

	public RotatedImage logo;

	private int logoX, logoY;

	public MenuScreen(MinigolfMIDlet midlet, SoftBuffer graphics, GolfCanvas canvas, Hud hud) {
		this.midlet = midlet;
		this.graphics = graphics;
		this.hud = hud;
		this.canvas = canvas;
		langTable = new LanguageTable();
		langTable.loadLanguageList();
	}

	/**
	 * Localized texts shared statically; load() allocates 86 slots, setLanguage() fills them, and
	 * menu item ids double as indices into it.
	 */
	public static String[] strings;

	/**
	 * Panel width for most menus, computed by invalidate().
	 */
	private int cellWidth;

	/**
	 * Link chosen for joining, replayed by the player list's action 5: 77 starts a Bluetooth
	 * search, 78 an infrared one, -1 none yet.
	 */
	private int pendingAction = -1;

	/**
	 * invalidate() reads the strings array and the background image created here; the strings stay
	 * null until setLanguage() loads them.
	 */
	public final void load() {
		strings = new String[86];
		background = ImageUtil.loadImage("/menu/background_image.png");
		logo = new RotatedImage(ImageUtil.loadImage("/menu/logo.png"));
		logoX = 0;
		logoY = 0;
		largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		hud.init();
	}

	// Panel width: widest menu text or background, but at least 80% of the screen.
	private void invalidate() {
		Font font = hud.font;
		// 100 px is the floor before the text and image widths are checked.
		int minWidth = 100;
		minWidth = Math.max(minWidth, font.stringWidth(strings[77]));
		minWidth = Math.max(minWidth, font.stringWidth(strings[42]));
		minWidth = Math.max(minWidth, font.stringWidth(strings[60]));
		minWidth = Math.max(minWidth, font.stringWidth(strings[45]));
		minWidth = Math.max(minWidth, font.stringWidth(strings[46]));
		minWidth = Math.max(minWidth, background.getWidth());
		minWidth += Hud.margin();
		// Never wider than the screen minus 10 px.
		minWidth = Math.min(minWidth, graphics.width - 10);
		// Example: a 240 px screen and a widest entry of 150 px after the margin gives 100*150/240
		// = 62 percent, under 80, so the width becomes 192.
		int elementWidth = 100 * minWidth / graphics.width;
		if (elementWidth < 80) minWidth = 80 * graphics.width / 100;
		cellWidth = minWidth;
	}

	public final boolean isLanguageAvailable(String lang) {
		return langTable.hasLanguage(lang);
	}

	public final void setLanguage(String lang) {
		langTable.loadStrings(lang, strings);
		// Throws if lang is shorter than two characters; only the prefix is kept for later
		// lookups.
		languageCode = lang.substring(0, 2);
		// Texts changed, so the panel width is recomputed.
		invalidate();
	}

	public final void update() {
		// takeKey() yields 1 only after connected(); that frame then reads the peer's players and
		// rebuilds the list instead of drawing.
		switch (takeKey()) {
		case 0:
			switch(state) {
			// State 36 is the waiting-for-host screen; at most one message is handled per frame.
			case 36: {
				if (session.hasMessage()) {
					int result;
					// Message 1 carries a player index to drop from the local list, as sent by
					// removePlayer() on the other side; message 2 carries the peer's player list,
					// as sent by onFinish(), and starts the game.
					switch(result = session.readInt()) {
					case 1:
						// A negative index removes nothing but still runs the empty check.
						if ((result = session.readInt()) >= 0)
							players.removeElementAt(result);
						// With no local players left the removal screen is shown and the link is
						// closed.
						if (players.size() == 0) {
							showRemoved();
							session.close();
						}
						break;
					case 2:
						readPlayers();
						hud.hide();
						midlet.startGame(players, newPlayers, session);
						break;
					}
				}
			} break;
			}
			// Every frame redraws fully: background and logo, then Hud panel and footer, then
			// flush.
			hud.beginFrame(canvas);
			drawBackground();
			hud.draw();
			hud.drawFooter();
			canvas.flushGraphics();
			break;

		case 1:
			readPlayers();
			showPlayerList(0, hosting);
			break;
		}
	}

	private void writePlayers() {
		// Wire format: player count, then name and color index per player; readPlayers() reads the
		// same order, so both must change together.
		session.sendInt(players.size());

		for (int i = 0; i < players.size(); i++) {
			Player2 player = (Player2) players.elementAt(i);
			session.sendString(player.name);
			session.sendInt(player.colorIndex);
		}
	}

	private void readPlayers() {
		// Appends to newPlayers without clearing it; actions 50, 60 and 82 clear it when a new
		// setup begins.
		int count = session.readInt();

		for (int i = 0; i < count; i++) {
			String name = session.readString();
			int colorIndex = session.readInt();
			Player2 player = new Player2(name);
			player.setColorIndex(colorIndex);
			player.active = false;
			newPlayers.addElement(player);
		}
	}

	public final void setOrientation(int orientation) {
		hud.setOrientation(orientation);
		graphics.setOrientation(orientation);
		// Recomputed because the cap and the 80 percent floor depend on graphics.width.
		invalidate();
	}

	private void drawBackground() {
		graphics.setColor(0xbc9a69);
		graphics.fillRect(0, 0, graphics.width, graphics.height);
		graphics.drawImage(logo, logoX, logoY);
	}

	/**
	 * Clears the Hud and sets title and backdrop; the caller adds items and sets state again after
	 * show().
	 */
	private void beginScreen(int id) {
		hud.clear();
		hud.setTitle(strings[id], largeFont);
		hud.setBackground(background);
		state = id;
	}

	/**
	 * Sets the panel itself rather than calling beginScreen(); setPanel starts an empty panel.
	 */
	private void showLabeledScreen(int titleId, int hintId) {
		hud.setPanel(cellWidth, 0, 0);
		hud.mode = 1;
		hud.setTitle(strings[titleId], largeFont);
		hud.setBackground(background);
		hud.setFooter(strings[hintId]);
		hud.listener = this;
		hud.show(0);
		// Callers such as showRefused() can override the state after this returns to change where
		// back and select lead.
		state = titleId;
	}

	public final void showLanguageMenu() {
		hud.clear();
		hud.setTitle("LANGUAGE", largeFont);
		hud.setBackground(background);

		// Item ids are positions in langTable.names, which onAction uses to index langTable.codes,
		// so the two lists must stay parallel.
		for (int i = 0; i < langTable.names.size(); i++)
			hud.addItem(i, (String) langTable.names.elementAt(i), 0xEEEEEE, 0x222222);
		hud.listener = this;
		hud.show(0);
		// 86 is one past the last strings index, so it cannot clash with a title-based state; back
		// here quits.
		state = 86;
	}

	public final void showMainMenu(int selected) {
		beginScreen(18);

		// The continue item appears only when the MIDlet reports saved progress.
		if (midlet.hasProgress())
			hud.addItem(60, strings[60], 0xEEEEEE, 0x222222);

		hud.addItem(50, strings[50], 0xEEEEEE, 0x222222);

		// The multiplayer entry needs at least one link type enabled.
		if (midlet.multiplayer || midlet.irdaEnabled)
			hud.addItem(82, strings[82], 0xEEEEEE, 0x222222);

		hud.addItem(42, strings[42], 0xEEEEEE, 0x222222);
		hud.addItem(65, strings[65], 0xEEEEEE, 0x222222);
		hud.addItem(39, strings[39], 0xEEEEEE, 0x222222);
		hud.listener = this;
		hud.show(selected);
		state = 18;
	}

	private void showMultiplayerMenu(int selected) {
		beginScreen(83);
		hud.addItem(85, strings[85], 0xEEEEEE, 0x222222);
		hud.addItem(45, strings[45], 0xEEEEEE, 0x222222);
		hud.listener = this;
		hud.show(selected);
		state = 83;
	}

	private void showPlayerList(int selected, boolean hosting) {
		beginScreen(30);

		// The local profile seeds an empty list, so players has at least one entry afterwards.
		if (players.size() == 0)
			players.addElement(midlet.loadProfile());

		int row = 0;

		// Every row gets item id 30, and the row counter continues from local into peer players,
		// so a row index maps to players first and newPlayers after.
		for (int i = 0; i < players.size(); i++) {
			Player2 player = (Player2) players.elementAt(i);
			hud.setItemImage(30, hud.playerRow(player, ++row));
		}

		for (int i = 0; i < newPlayers.size(); i++) {
			Player2 player = (Player2) newPlayers.elementAt(i);
			hud.setItemImage(30, hud.playerRow(player, ++row));
		}

		hud.setItemImage(3, ImageUtil.drawTextImage(strings[3], largeFont, 0xffffff, 0, 1));

		// Hosting shows item 55, which calls hud.select(); joining shows item 5, which starts the
		// pending search.
		int nextId = hosting ? 55 : 5;
		hud.setItemImage(nextId, ImageUtil.drawTextImage(strings[nextId], largeFont, 0xffffff, 0, 1));
		hud.mode = 1;
		hud.listener = this;
		hud.show(selected);
		state = 30;
	}

	private void showPlayerOptions(int selected) {
		beginScreen(23);
		// Name, color and character are editable only for local players.
		if (currentPlayer < players.size()) {
			hud.addItem(8, strings[8], 0xEEEEEE, 0x222222);
			hud.addItem(64, strings[64], 0xEEEEEE, 0x222222);
			hud.addItem(63, strings[63], 0xEEEEEE, 0x222222);
		}
		// Remove is offered for peer players, and for local ones only while more than one exists,
		// so this menu cannot remove the last local player.
		if (players.size() > 1 || currentPlayer >= players.size())
			hud.addItem(59, strings[59], 0xEEEEEE, 0x222222);
		hud.listener = this;
		hud.show(selected);
		state = 23;
	}

	private void showColorPicker() {
		beginScreen(29);
		Font font = hud.font;
		int height = font.getHeight();
		// Swatches are five underscore widths wide and one text line tall; item id i indexes
		// Player2.COLORS, and the player's current index is preselected.
		int itemWidth = 5 * font.charWidth('_');
		for (int i = 0; i < Player2.COLORS.length; i++) {
			Image img = Image.createImage(itemWidth, height);
			Graphics g = img.getGraphics();
			g.setColor(Player2.COLORS[i]);
			g.fillRect(0, 0, itemWidth, height);
			hud.setItemImage(i, img);
		}
		hud.listener = this;
		hud.show(((Player2) players.elementAt(currentPlayer)).colorIndex);
		state = 29;
	}

	private void showCharacterPicker() {
		beginScreen(28);
		Image[] portraits = new Image[2];
		// Portraits are reloaded from /character1.png and /character2.png on each visit; the
		// picked item becomes Player2.kind.
		for (int i = 0; i < 2; i++) {
			portraits[i] = ImageUtil.loadImage("/character" + (i + 1) + ".png");
			hud.setItemImage(i, portraits[i]);
		}
		hud.listener = this;
		hud.show(((Player2) players.elementAt(currentPlayer)).kind);
		state = 28;
	}

	private void showConnectionMenu() {
		beginScreen(84);
		// Only enabled links are listed; onAction reaches this menu only when both are enabled.
		if (midlet.multiplayer) hud.addItem(77, strings[77], 0xEEEEEE, 0x222222);
		if (midlet.irdaEnabled) hud.addItem(78, strings[78], 0xEEEEEE, 0x222222);
		hud.listener = this;
		hud.show(77);
		state = 84;
	}

	public final void showScoreTable(int selected) {
		PeerInfo[] scores = midlet.getHighScores();

		Font regular = hud.font;
		// Each column is as wide as its bold header or its widest regular entry; with 12 scores
		// the number column fits both the header and "12.".
		int numWidth = boldFont.stringWidth(strings[24]);
		for (int i = 1; i <= scores.length; i++)
			numWidth = Math.max(numWidth, regular.stringWidth(i + "."));
		int lineHeight = boldFont.getHeight();
		int spacing = boldFont.charWidth(' ') + 2;
		int nameWidth = boldFont.stringWidth(strings[22]) + 2;
		for (int i = 0; i < scores.length; i++)
			nameWidth = Math.max(nameWidth, regular.stringWidth(scores[i].name) + 2);
		int scoreWidth = boldFont.stringWidth(strings[25]) + 2;
		for (int i = 0; i < scores.length; i++) {
			scoreWidth = Math.max(scoreWidth, regular.stringWidth("" + scores[i].score));
		}
		int rowWidth = numWidth + spacing + nameWidth + spacing + scoreWidth;

		// Title 20 is used when an entry is highlighted, 15 otherwise; state is forced to 15 below
		// so back and choice handling stay the same.
		beginScreen(selected == -1 ? 15 : 20);

		Image imgNum = ImageUtil.createStyledTextImage(strings[24], boldFont, 0xEEEEEE, 0x222222, 1, numWidth, 17);
		Image imgName = ImageUtil.createStyledTextImage(strings[22], boldFont, 0xEEEEEE, 0x222222, 1, nameWidth, 17);
		Image imgScore = ImageUtil.createStyledTextImage(strings[25], boldFont, 0xEEEEEE, 0x222222, 1, scoreWidth, 24);

		// A zero-filled ARGB buffer gives a fully transparent base for the header and every row.
		int[] rgbData = new int[rowWidth * lineHeight];
		Image header = Image.createRGBImage(rgbData, rowWidth, lineHeight, true);
		header = ImageUtil.overlayImage(imgNum, header, 0, 0);
		header = ImageUtil.overlayImage(imgName, header, numWidth + spacing, 0);
		header = ImageUtil.overlayImage(imgScore, header, numWidth + spacing + nameWidth + spacing, 0);
		hud.setHeader(header);

		for (int i = 0; i < scores.length; i++) {
			imgNum = ImageUtil.createStyledTextImage(i + 1 + ".", regular, 0xffffff, 0, 2, numWidth, 17);
			// The name is drawn in the player's color, so colorIndex must index Player2.COLORS.
			imgName = ImageUtil.createStyledTextImage(scores[i].name, regular, Player2.COLORS[scores[i].colorIndex], 0, 2, nameWidth, 20);
			imgScore = ImageUtil.createStyledTextImage("" + scores[i].score, regular, 0xffffff, 0, 2, scoreWidth, 24);

			Image row = Image.createRGBImage(rgbData, rowWidth, lineHeight, true);
			row = ImageUtil.overlayImage(imgNum, row, 0, 0);
			row = ImageUtil.overlayImage(imgName, row, numWidth + spacing, 0);
			row = ImageUtil.overlayImage(imgScore, row, numWidth + spacing + nameWidth + spacing - 1, 0);
			hud.setItemImage(15, row);
		}

		hud.mode = 2;
		// Only a real row index is highlighted; -1 shows the plain table.
		if (selected >= 0) hud.highlight(selected);
		hud.listener = this;
		hud.show(selected);
		state = 15;
	}

	private void showOptions() {
		beginScreen(11);
		// Action 76 clears the scores and redisplays the table; 51 only redisplays it.
		hud.addItem(76, strings[76], 0xEEEEEE, 0x222222);
		hud.addItem(51, strings[51], 0xEEEEEE, 0x222222);
		hud.listener = this;
		hud.show(51);
		state = 11;
	}

	private void showSettings(int selected) {
		beginScreen(32);
		hud.addItem(66, strings[66], 0xEEEEEE, 0x222222);
		hud.addItem(72, strings[72], 0xEEEEEE, 0x222222);
		hud.addItem(61, strings[61], 0xEEEEEE, 0x222222);
		hud.addItem(46, strings[46], 0xEEEEEE, 0x222222);
		hud.listener = this;
		hud.show(selected);
		state = 32;
	}

	private void showSoundMenu() {
		beginScreen(33);
		hud.addItem(41, strings[41], 0xEEEEEE, 0x222222);
		hud.addItem(48, strings[48], 0xEEEEEE, 0x222222);
		hud.addItem(47, strings[47], 0xEEEEEE, 0x222222);
		hud.addItem(53, strings[53], 0xEEEEEE, 0x222222);
		hud.listener = this;
		int selected = 0;
		// Maps sound levels 3, 2, 1, 0 to items 41, 48, 47, 53, the same pairs onAction uses to
		// set them; any other level presets nothing.
		switch (canvas.soundLevel) {
		case 0:
			selected = 53;
			break;
		case 1:
			selected = 47;
			break;
		case 2:
			selected = 48;
			break;
		case 3:
			selected = 41;
			break;
		}
		hud.show(selected);
		state = 33;
	}

	private void showVibrationMenu() {
		beginScreen(38);
		hud.addItem(74, strings[74], 0xEEEEEE, 0x222222);
		hud.addItem(73, strings[73], 0xEEEEEE, 0x222222);
		hud.listener = this;
		// onAction sets vibration 1 for item 74 and 0 for 73, so the current flag picks the
		// matching item.
		hud.show(canvas.vibrateEnabled ? 74 : 73);
		state = 38;
	}

	private void showOrientationMenu() {
		beginScreen(26);
		hud.addItem(80, strings[80], 0xEEEEEE, 0x222222);
		hud.addItem(81, strings[81], 0xEEEEEE, 0x222222);
		hud.listener = this;
		int selected = 0;
		// Orientations 0 and 5 map to items 80 and 81, mirroring onAction; other values preselect
		// nothing.
		switch (canvas.orientation) {
		case 0:
			selected = 80;
			break;
		case 5:
			selected = 81;
			break;
		}
		hud.show(selected);
		state = 26;
	}

	private void showLanguageList() {
		beginScreen(17);
		for (int i = 0; i < langTable.names.size(); i++) {
			hud.addItem(i, (String) langTable.names.elementAt(i), 0xEEEEEE, 0x222222);
		}
		hud.listener = this;
		int index = langTable.indexOfLanguage(languageCode);
		hud.show(index);
		state = 17;
	}

	private void showHelp() {
		// Help and hosting screens use nearly the full screen width instead of cellWidth.
		hud.setPanel(graphics.width - 2, 0, 0);
		hud.mode = 1;
		hud.setTitle(strings[14], largeFont);
		hud.setBackground(background);
		hud.setFooter(strings[40]);
		hud.listener = this;
		hud.show(0);
		state = 14;
	}

	private void showHosting() {
		hud.setPanel(graphics.width - 2, 0, 0);
		hud.mode = 1;
		hud.setTitle(strings[35], largeFont);
		hud.setBackground(background);
		hud.setFooter(strings[68]);
		hud.listener = this;
		hud.show(0);
		state = 35;
	}

	private void showSearching() {
		showLabeledScreen(27, 62);
	}

	private void showRefused() {
		showLabeledScreen(12, 9);
		// The retry screen shares title 12 but keeps state 12, whose back goes to the main menu;
		// state 9 makes back close the session and return to the player list.
		state = 9;
	}

	private void showNoGames() {
		showLabeledScreen(21, 52);
	}

	private void showGameList(Caption[] entries) {
		beginScreen(31);

		for (int i = 0; i < entries.length; i++) {
			hud.addItem(i, entries[i].text, 0xEEEEEE, 0x222222);
		}

		hud.listener = this;
		hud.show(0);
		state = 31;
	}

	private void showWaitingForHost() {
		showLabeledScreen(36, 69);
	}

	private void showRetry() {
		showLabeledScreen(12, 6);
	}

	private void showRemoved() {
		showLabeledScreen(19, 49);
	}

	private void showNameEntry() {
		Player2 player = (Player2) players.elementAt(currentPlayer);
		// Unlike the other screens it does not clear the Hud first; item 5 is prefilled with the
		// current name, and the result comes back through onName().
		hud.setItemText(5, player.name);
		hud.setTitle(strings[13], largeFont);
		hud.setBackground(background);
		hud.listener = this;
		hud.show(0);
		state = 13;
	}

	private void startBluetoothSearch() {
		showSearching();
		session = new BluetoothLink();
		// The listener is registered before startSearch() so that early callbacks reach this screen.
		session.setListener(this);
		session.startSearch();
	}

	private void startInfraredSearch() {
		showSearching();
		session = new IrObexLink();
		// Same order as the Bluetooth search; results arrive in devicesFound() or failed().
		session.setListener(this);
		session.startSearch();
	}

	public final void onAction(int index, int actionId) {
		// Screen-specific states are handled first; every other state falls to the item id switch,
		// so ids such as 77 act the same in every menu that offers them.
		switch (state) {
		case 5:
			if (actionId == 77) {
				startBluetoothSearch();
			} else if (actionId == 78) {
				startInfraredSearch();
			}
			break;

		case 9:
			showPlayerList(3, hosting);
			break;

		case 12:
			showMainMenu(45);
			break;

		case 14:
			showMainMenu(39);
			break;

		case 17:
			midlet.setLocale((String) langTable.codes.elementAt(index));
			showSettings(46);
			canvas.stop();
			break;

		case 19:
			showPlayerList(0, hosting);
			break;

		case 21:
			showPlayerList(0, hosting);
			break;

		case 27:
			break;

		case 28: {
			Player2 player = (Player2) players.elementAt(currentPlayer);
			player.kind = index;
			// Only the first local player is saved as the profile.
			if (currentPlayer == 0)
				midlet.saveProfile(player);

			showPlayerOptions(63);
			break;
		}

		case 29: {
			Player2 player = (Player2) players.elementAt(currentPlayer);
			player.setColorIndex(index);
			if (currentPlayer == 0)
				midlet.saveProfile(player);

			showPlayerOptions(64);
			break;
		}

		case 31:
			// On success the local players are sent right away and update() polls in state 36 for
			// the peer's reply.
			if (session.connect(index)) {
				writePlayers();
				showWaitingForHost();
			} else {
				showRetry();
			}
			break;

		case 35:
			break;

		case 36:
			break;

		case 86:
			// The Hud is hidden before the chosen locale is applied.
			hud.hide();
			midlet.setLocale((String) langTable.codes.elementAt(index));
			break;

		default:
			switch (actionId) {
			case 1:
				// A new local player starts with the default name text and is selected in the
				// list.
				players.addElement(new Player2(strings[56]));
				showPlayerList(players.size() - 1, hosting);
				break;

			case 3:
				// Item 3 behaves like action 1 and adds a player.
				onAction(0, 1);
				break;

			case 5:
				// pendingAction was stored when the join path reached the player list through
				// actions 45, 77 or 78.
				if (pendingAction == 77) {
					startBluetoothSearch();
				} else if (pendingAction == 78) {
					startInfraredSearch();
				}
				break;

			case 8:
				showNameEntry();
				break;

			case 30:
				// index counts across players then newPlayers, matching showPlayerList() rows.
				currentPlayer = index;
				showPlayerOptions(0);
				break;

			case 39:
				showHelp();
				break;

			case 41:
				midlet.setSoundLevel(3);
				showSettings(66);
				break;

			case 42:
				showScoreTable(-1);
				break;

			case 45:
				hosting = false;
				// With both links the user picks one; with a single link it is remembered and the
				// player list is shown first, so the search starts from its action 5.
				if (midlet.multiplayer && midlet.irdaEnabled) {
					showConnectionMenu();
				} else if (midlet.multiplayer) {
					pendingAction = 77;
					showPlayerList(0, hosting);
				} else if (midlet.irdaEnabled) {
					pendingAction = 78;
					showPlayerList(0, hosting);
				}
				break;

			case 46:
				showLanguageList();
				break;

			case 47:
				midlet.setSoundLevel(1);
				showSettings(66);
				break;

			case 48:
				midlet.setSoundLevel(2);
				showSettings(66);
				break;

			case 50:
				hosting = true;
				// A fresh setup drops peer players from any earlier session.
				newPlayers.removeAllElements();
				showPlayerList(0, hosting);
				break;

			case 76:
				// No break: after clearing, control continues into 51's redisplay.
				midlet.clearHighScores();
			case 51:
				showScoreTable(-1);
				break;

			case 53:
				midlet.setSoundLevel(0);
				showSettings(66);
				break;

			case 55:
				hud.select();
				break;

			case 59:
				// Local rows are removed directly; peer rows go through removePlayer(), which also
				// tells the peer.
				if (currentPlayer < players.size()) {
					players.removeElementAt(currentPlayer);
				} else
					removePlayer(currentPlayer - players.size());
				showPlayerList(0, hosting);
				break;

			case 60:
				newPlayers.removeAllElements();
				// continueGame runs only when this comes from the main menu.
				if (state == 18)
					midlet.continueGame();
				break;

			case 61:
				showOrientationMenu();
				break;

			case 63:
				showCharacterPicker();
				break;

			case 64:
				showColorPicker();
				break;

			case 65:
				showSettings(66);
				break;

			case 66:
				showSoundMenu();
				break;

			case 72:
				showVibrationMenu();
				break;

			case 73:
				midlet.setVibration(0);
				showSettings(72);
				break;

			case 74:
				midlet.setVibration(1);
				showSettings(72);
				break;

			case 77:
				// If a session of this link was already created, it is reused; host() moves it
				// forward from the hosting screen.
				if (hosting) {
					if (!(session instanceof BluetoothLink))
						session = new BluetoothLink();
					session.setListener(this);
					showHosting();
					session.host();
				} else {
					pendingAction = 77;
					showPlayerList(0, hosting);
				}
				break;

			case 78:
				if (hosting) {
					if (!(session instanceof IrObexLink))
						session = new IrObexLink();
					session.setListener(this);
					showHosting();
					session.host();
				} else {
					pendingAction = 78;
					showPlayerList(0, hosting);
				}
				break;

			case 80:
				midlet.setOrientation(0);
				hud.setOrientation(0);
				showSettings(61);
				break;

			case 81:
				midlet.setOrientation(5);
				hud.setOrientation(5);
				showSettings(61);
				break;

			case 82:
				newPlayers.removeAllElements();
				showMultiplayerMenu(85);
				break;

			case 85:
				hosting = true;
				// With a single link the link menu is skipped and actions 77 or 78 run with
				// hosting set, so they start hosting.
				if (midlet.multiplayer && midlet.irdaEnabled) {
					showConnectionMenu();
				} else if (midlet.multiplayer) {
					onAction(0, 77);
				} else if (midlet.irdaEnabled) {
					onAction(0, 78);
				}
				break;
			}
			break;
		}
	}

	public final void onBack() {
		// Back mostly returns to the parent menu with the item that led here preselected; 18 and
		// 86 quit, and link states close the session first.
		switch (state) {
		case 5:
			showPlayerList(0, hosting);
			break;

		case 9:
			session.close();
			showPlayerList(3, hosting);
			break;

		case 10:
			showPlayerList(0, hosting);
			break;

		case 11:
			showScoreTable(-1);
			break;

		case 12:
			showMainMenu(82);
			break;

		case 13:
			showPlayerOptions(8);
			break;

		case 14:
			showMainMenu(39);
			break;

		case 15:
			showMainMenu(42);
			break;

		case 17:
			showSettings(46);
			break;

		case 18:
			midlet.quit();
			break;

		case 19:
			showPlayerList(0, hosting);
			break;

		case 21:
			showPlayerList(0, hosting);
			break;

		case 23:
			showPlayerList(0, hosting);
			break;

		case 26:
			showSettings(61);
			break;

		case 27:
		case 31:
		case 36:
			session.close();
			showMainMenu(82);
			break;

		case 28:
			showPlayerOptions(63);
			break;

		case 29:
			showPlayerOptions(64);
			break;

		case 30:
			showMainMenu(50);
			break;

		case 32:
			showMainMenu(65);
			break;

		case 33:
			showSettings(66);
			break;

		case 35:
			session.close();
			showMainMenu(82);
			break;

		case 38:
			showSettings(72);
			break;

		case 83:
			showMainMenu(82);
			break;

		case 86:
			midlet.quit();
			break;
		}
	}

	public final void onChoice(int index, int actionId) {
		// On the score table this opens the options menu; on a player row it removes that player
		// with the same local and peer split as action 59.
		switch (actionId) {
		case 15:
			showOptions();
			break;
		case 30:
			if (index < players.size())
				players.removeElementAt(index);
			else
				removePlayer(index - players.size());
			showPlayerList(0, hosting);
			break;
		}
	}

	public final void onFinish() {
		// When peers are present, message 2 and the local list are sent, which a peer waiting in
		// state 36 of update() reads before starting its own game.
		if (newPlayers.size() > 0) {
			session.sendInt(2);
			writePlayers();
		}

		midlet.startGame(players, newPlayers, session);
	}

	public final void onName(String name) {
		Player2 player = (Player2) players.elementAt(currentPlayer);
		player.setName(name);
		if (currentPlayer == 0)
			midlet.saveProfile(player);
		showPlayerOptions(8);
	}

	private void removePlayer(int index) {
		// Sends message 1 with the newPlayers index, which the receiver's update() removes from
		// its players list, so both sides must keep the same order; the link is closed once no
		// peer players remain.
		newPlayers.removeElementAt(index);
		session.sendInt(1);
		session.sendInt(index);

		if (newPlayers.size() == 0)
			session.close();
	}

	public final void devicesFound(Caption[] entries) {
		if (entries.length > 0) {
			// Infrared connects straight to the first device found, Bluetooth lets the user pick
			// from the game list, and no entries shows the no-games screen.
			if (session instanceof IrObexLink) {
				if (session.connect(0)) {
					writePlayers();
					showWaitingForHost();
				} else {
					showRetry();
				}
			} else {
				showGameList(entries);
			}
		} else {
			showNoGames();
		}
	}

	public final void failed(int reason) {
		switch (reason) {
			// Reasons 0 and 2 show retry, 1 shows refused, any other keeps the current screen; the
			// session is closed in every case.
			case 0:
			case 2:
				showRetry();
				break;
			case 1:
				showRefused();
				break;
		}

		session.close();
	}

	public final synchronized void connected() {
		// Only posts the event; update() reads the players and rebuilds the screen on its next
		// frame.
		pendingKey = 1;
	}

	// Returns the pending key posted by connected() and clears it.
	private synchronized int takeKey() {
		// Reading and clearing under the same lock keeps a connected() call from being lost
		// between the two steps.
		int key = pendingKey;
		pendingKey = 0;
		return key;
	}
}
