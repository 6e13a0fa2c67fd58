/*
 * Runs a sum-puzzle game on a 352 by 416 full-screen canvas, where runs of cells must add up to
 * clue values without repeating a digit. mainLoop calls update after each 80 ms of collected time
 * and then repaints. update reads the keys gathered by keyPressed, runs the state machine (splash,
 * first load, menus, play, in-game menu, level load), and paint draws whatever state and mode
 * select. The 10 by 10 board lives in boardCells, twelve bytes per cell, and layoutBoard draws it
 * once into boardBuffer; later edits redraw only the cells they touch, and paint copies the buffer
 * at its scroll offset. Progress, the board in play, the language and the alias are kept in record
 * stores, and high scores go through ServerRequest threads whose result codes handleResponse turns
 * into retries, name prompts or a return to the main menu.
 */
package teldaria.game;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import z.playw.teldaria.TeldariaMIDlet;

/**
 * Full-screen canvas that runs the whole game: splash, loading, menus, the teldaria board and the
 * high-score exchange. State and mode are plain byte codes. state 0 is the splash, 1 the first
 * load, 2 the menus, 3 play, 4 the in-game menu and 5 the level load. mode selects the menu screen
 * within states 2 and 4.
 */
public final class TeldariaCanvas extends FullCanvas {
	/**
	 * Owner used for the help screen, platform requests and the active flag.
	 */
	private TeldariaMIDlet midlet;
	// ids of the loaded menu and game music tracks
	private static int[] musicIds = { -1, -1 };
	// music master switch
	public static boolean musicOn;
	// index in musicIds of the track being played
	private static int currentMusic = -1;
	// time since the current music track was started
	private static long musicTimer;
	// standard font used throughout the application
	public static TextFont standardFont;
	// fonts for numeric characters
	public static TextFont numericClueFont, numericErrorFont, numericResultFont, numericSmallFont;
	// sprites for ticks, arrows and cells
	private static SpriteSheet tickSprite, menuArrows;
	/**
	 * Loaded once and kept across menu reloads, because loadMenuImages creates it only when it is
	 * null.
	 */
	public static SpriteSheet characterSprite;
	/**
	 * Frames are indexed by cell type: layoutBoard draws frame boardCells[offset] for blank and
	 * clue cells and frame 2 for input and given cells, and drawCursor uses frames 3 and 4 to
	 * highlight the clue cells of the current runs.
	 */
	private static SpriteSheet cellSprite;
	// images for background, banner and level list icons
	private static Image menuBackground, bannerImage, levelIconImage, tickImage;
	// language files and high score language files
	private static final String languageFiles[] = { "lang_EN.dat", "lang_FR.dat", "lang_DE.dat", "lang_IT.dat", "lang_ES.dat" };
	/**
	 * Parallel to languageFiles and languageNames, so index i in each refers to the same language;
	 * these files fill highStrings only when a server feature is on.
	 */
	private static final String extLanguageFiles[] = { "highlang_EN.dat", "highlang_FR.dat", "highlang_DE.dat", "highlang_IT.dat", "highlang_ES.dat" };
	/**
	 * Texts for the score and purchase screens; null unless ServerRequest.highScoresOn or buyOn
	 * was set when a language was loaded.
	 */
	private static String[] highStrings;
	/**
	 * The chosen entry of languageNames; saved to the kakurolang store and matched with equals on
	 * the next start.
	 */
	private static String languageName;
	/**
	 * One entry per line of the chosen language file, read by index everywhere; menu actions
	 * compare selectedItem with these exact instances.
	 */
	private static String[] strings;

	/**
	 * Set only through setMode, which also drops the dialog and restores the in-game menu
	 * selection.
	 */
	public byte state = 0;
	/**
	 * Within play: 0 while solving, 1 once the board is solved, when any key or 3000 ms of
	 * gameTime leads to the result screen.
	 */
	public static int subState;
	/**
	 * gameTime at the last setSubState; the solved-state delay counts from here.
	 */
	public long stateTime;

	private static boolean running;
	/**
	 * keyPressed drops presses until layoutMenu enables this for the language, music, intro or
	 * in-game menu, and it is never cleared after that.
	 */
	private boolean keysEnabled;
	/**
	 * False while the board cursor slides between cells; handleKeys ignores all input until
	 * animateCursor or moveSelection sets it again.
	 */
	private boolean cursorSettled;
	// time spent in the game state, in milliseconds
	private static long animTime;

	// last time we checked, in milliseconds
	private static long lastTime;
	// time accumulator for frame updates, in milliseconds
	private static long frameAccum;
	// time of the last frame
	private long lastFrameTime;
	// time not yet consumed by updates
	private long frameDelta;
	/**
	 * Game clock advanced by exactly 80 per update, whatever real time passed; menu timeouts,
	 * music restarts and the solved delay measure against it.
	 */
	public long gameTime;
	// music setting saved while the app is hidden
	private boolean savedMusicOn;

	// input state:
	// true if the key is currently pressed
	public static boolean[] keyDown = new boolean[18];
	// presses handled in the current update
	public static byte[] keyPresses = new byte[18];
	// presses counted since the last update
	public static byte[] keyCounts = new byte[18];
	// text input buffer and settings
	public static final StringBuffer typedText = new StringBuffer();
	/**
	 * Limit on typedText in multi-tap entry; further characters are not appended.
	 */
	public static int maxTextLength = 8;
	/**
	 * When true, setKeyState also edits typedText by multi-tap on the digit keys.
	 */
	public static boolean textInputMode = false;

	/**
	 * Indexed by the digit keyToDigit returns; repeated presses step through one row, so KEY_NUM7
	 * cycles P, Q, R, S, 7. The two empty rows are passed over by the length check in setKeyState.
	 */
	public static char[][] keyChars = {
	    {'0'}, {'1', '.', '/'},
	    {'A','B','C','2'}, {'D','E','F','3'},
	    {'G','H','I','4'}, {'J','K','L','5'},
	    {'M','N','O','6'}, {'P','Q','R','S','7'},
	    {'T','U','V','8'}, {'W','X','Y','Z','9'},
	    new char[0], new char[0]
	};

	// for multi-tap cycling:
	public static long lastKeyTime; // ms timestamp of last keypress
	public static int keyCycle; // index in keyChars
	public static int lastKey; // last physical keyCode pressed

	// splash screen
	public static int playwX, playwY, playwWidth, playwHeight;
	/**
	 * Line growth in pixels during splash phase 2, then the number of filled rectangles (0 to 8)
	 * in phase 3.
	 */
	public static int splashStep;
	/**
	 * lastFrameTime at the last phase change or rectangle step, so splash timing follows the real
	 * clock.
	 */
	public static long splashTime;
	/**
	 * Runs 0 to 7; updateSplash advances it and paintSplash draws each phase over the previous
	 * frame without clearing.
	 */
	public static int splashPhase = 0;
	/**
	 * zedX is fixed at 113 while the vertical position centers the image on 208, half the screen
	 * height.
	 */
	public static int zedX, zedY, zedHeight;
	public static Image playwImage, zedImage;

	/**
	 * Title above the language list, written in the language of the highlighted entry; same order
	 * as languageNames.
	 */
	private static final String[] languageLabels = { "LANGUAGE", "LANGUE", "SPRACHE", "LINGUA", "IDIOMA" };
	/**
	 * Displayed and saved names; the index in this array picks the files in languageFiles and
	 * extLanguageFiles.
	 */
	private static final String[] languageNames = { "ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL" };

	/**
	 * Number of refresh calls a load makes; drawLoadingBar advances one step per paint and divides
	 * by this to size the bar.
	 */
	private static byte loadTotal = 0;
	/**
	 * Guard flags so each asset group loads once; loadMenuAssets adds to loadTotal only the steps
	 * of the groups still missing.
	 */
	private boolean fontsLoaded, menuLoaded, gameLoaded, musicLoaded;
	// current menu mode
	public static byte mode;
	// time that the current mode was entered
	private long modeTime;
	/**
	 * The highlighted entry itself, not a copy: handlers compare it with == against strings[] and
	 * languageNames, so menu entries must be those same instances.
	 */
	private String selectedItem;
	// index of the selected item and of the first visible item
	private int menuIndex;
	/**
	 * Index in menuItems of the first visible entry; never below 1 because index 0 holds the
	 * title.
	 */
	private int menuTop;
	/**
	 * Index 0 holds the title when hasTitle is set, entries follow from index 1, and unused slots
	 * are empty strings; 21 slots fit 20 levels plus a title.
	 */
	private String[] menuItems;
	/**
	 * Entries plus the title row when there is one; sets the generic menu height and bounds the
	 * language loop in handleKeys.
	 */
	private int menuCount;
	/**
	 * Entries that fit on screen; layoutMenu starts from the full count and lowers it until the
	 * menu fits.
	 */
	private int visibleRows;
	// last mode that the menu was laid out for
	private byte lastMode;
	/**
	 * Height of banner.png; every bar, title panel and generic menu row is this tall.
	 */
	public static int bannerHeight;
	/**
	 * Menu geometry from layoutMenu: listY is menuY plus the slide-in offset, and tickWidth is the
	 * soft-key icon width plus 4.
	 */
	public int tickWidth, menuX, menuY, slideOffset, listY, menuWidth, menuHeight, characterX;
	/**
	 * Level-list geometry: each row holds a block with the number and icon, centered in the menu;
	 * listCursorY walks down the rows while drawing.
	 */
	private int iconBlockX, iconBlockWidth, iconOffsetX, numberWidth, listCursorY, lineHeight;
	// used for the styling of the UI
	private boolean showLeftKey, showRightKey, showCenterKey;
	private boolean showBackground;
	private boolean hasTitle, slideIn;
	/**
	 * When a dialog is open in the menus, paint still draws the menu under it only if this is set.
	 */
	public boolean showMenuList;
	private boolean showCharacter;
	// current load progress step
	private byte loadStep;
	/**
	 * arrowOffsetY centers the menu arrows vertically in a banner-high row.
	 */
	private int progressWidth, arrowOffsetY;
	/**
	 * Per level, indexed by level minus one: [0] status (0 not started, 1 completed, 2 in
	 * progress), [1] time in ms, [2] last score, [3] completion count, [4] 1 once a score was
	 * submitted, [5] best submitted score.
	 */
	public int[][] levelStats;
	/**
	 * Random pick made when mode 11 is entered; selects which result text from strings[42] on
	 * drawTextRows shows.
	 */
	private int variant;
	/**
	 * Top of the character as last drawn by drawCharacter.
	 */
	public int characterY;
	public static int characterAnimation = -1;
	/**
	 * Set by keying cheatCode in the main menu; afterwards any key in play ends the level, scored
	 * from 500 instead of 2000 points.
	 */
	public static boolean cheated = false;
	// key sequence that enables cheating
	public static int[] cheatCode = { 8, 16, 15, 7 };
	/**
	 * Number of cheatCode entries matched so far; any other key press resets it to 0.
	 */
	public int cheatIndex;
	/**
	 * 331 by 331 off-screen image of the whole board: ten 33 pixel cells plus the pixel the border
	 * drawRect(0, 0, 330, 330) needs.
	 */
	private static Image boardBuffer;
	private static Graphics boardGraphics;
	/**
	 * Scroll offsets of the buffer, 0 or negative; animateCursor moves the current values one
	 * pixel per update toward the targets moveSelection sets.
	 */
	private static int boardOffsetX, boardOffsetY, targetOffsetX, targetOffsetY;
	/**
	 * topPanel is true while the level and time bar stays at the top; layoutBoard gives it up to
	 * gain height before it turns on scrolling.
	 */
	private static boolean scrollVertical, scrollHorizontal, topPanel = true;
	/**
	 * Screen rectangle the board buffer is shown in, set by layoutBoard.
	 */
	private static int boardScreenX = 0, boardScreenY = 0, boardViewWidth, boardViewHeight;
	/**
	 * 1-based level number; levelStats is indexed with currentLevel - 1 and the level file is
	 * named currentLevel + ".dat".
	 */
	private static int currentLevel = 0;
	/**
	 * Answer to the question about replacing another level in progress; set back to true after a
	 * refusal.
	 */
	private static boolean confirmed = true;
	/**
	 * True until some level has a nonzero status; the first level start then shows an extra help
	 * message.
	 */
	private static boolean firstPlay = true;
	// empty input cells left on the board
	private static int remainingCells = 0;
	// current cursor cell and position
	private static byte cursorCell = 0;
	/**
	 * Pixel position of the cursor in buffer coordinates, a multiple of 33 once settled.
	 */
	private static int cursorX = 0, cursorY = 0;
	// cell and position the cursor moves to
	private static byte targetCell = 0;
	/**
	 * Targets animateCursor approaches; targetCell changes at once in moveSelection, cursorCell
	 * only when the slide ends.
	 */
	private static int targetCursorX = 0, targetCursorY = 0;
	/**
	 * gameTime of a diagonal jump; input stays blocked until 500 ms of gameTime have passed.
	 */
	private static long cursorJumpTime = 0L;
	// used for blinking the cursor during pencil mode
	private static int blinkCounter = 0;
	/**
	 * Toggled on every tenth update in pencil mode, so the note-slot marker changes every 800 ms
	 * of gameTime.
	 */
	private static boolean cursorBlink;
	/**
	 * Current note slot, 1 to 4: 1 top-left, 2 top-right, 3 bottom-left, 4 bottom-right, as placed
	 * by noteSlotX and noteSlotY.
	 */
	private static byte cellQuarter = 1;
	/**
	 * Set by layoutBoard; until then paint does not clear the area around the board.
	 */
	private static boolean boardDrawn;
	/**
	 * One-shot flags: paint redraws the top level bar or the bottom hint bar only while set, then
	 * clears them.
	 */
	private static boolean needsPanelRedraw;
	private static boolean needsHintRedraw;
	// when true, the game info banner area is redrawn
	public static boolean redrawInfo;
	/**
	 * When true, digits go into the four note slots of the cell instead of its value; entering
	 * play and filling slot 4 turn it off.
	 */
	private static boolean pencilMode = false;
	// 12 bytes per cell of the 10x10 board
	private static byte[] boardCells = new byte[1200];
	// scrollbar info
	private int vBarX, vBarLength, vBarY, vThumbLength, hBarLength, hBarX, hBarY, hThumbLength;
	/**
	 * animTime when the board was first painted after layoutBoard; elapsedTime counts from here on
	 * top of the saved level time.
	 */
	private long animStartTime;
	private boolean animStarted;
	// level timer
	private int elapsedTime;
	// points info
	private static int maxPoints, points, timePenalty, hintPenalty, finalScore;
	/**
	 * Message box drawn over the current screen; setMode, setSubState, changeMode and resetLayout
	 * drop it, and the list painters create it again while drawing.
	 */
	public MessageBox dialog;
	public static final byte[] buttonPaletteA = {
		14, 0, 15, 11
	};
	public static final byte[] buttonPaletteB = {
		38, 0, 11, 10
	};
	public Image buttonImage;
	// high score rows
	public ScoreEntry[] scoreRows;
	/**
	 * 1-based row of the player's own entry in scoreRows, drawn in the highlight color.
	 */
	public int highlightRow;

	// Scrollbar
	private int scrollBarX, scrollBarY, scrollBarWidth, scrollBarHeight, scrollPosition, thumbY, thumbHeight;
	/**
	 * True when the score list is taller than the space above the bottom bar.
	 */
	private boolean scrollable;
	/**
	 * visibleRowCount rows exist in all; rows firstRow to lastRow (1-based) are drawn starting at
	 * rowY; pageRows is how many fit at once; totalHeight is visibleRowCount * 60.
	 */
	private int visibleRowCount, pageRows, firstRow, lastRow, rowY, totalHeight;

	// Communication
	public int requestType;
	/**
	 * Name typed by the player or accepted from the server; submitName sends it as the request
	 * body.
	 */
	public String enteredName;
	/**
	 * Four key words; xteaBlock picks one per half-round from bits of the running sum.
	 */
	public static int[] xteaKey = {
		0, 0, 0, 0
	};

	/**
	 * One row of a high-score list as read by readScoreList. rank is 1-based. country is three
	 * raw bytes turned into a String.
	 */
	public static class ScoreEntry {
		public int rank;
		public String name;
		public String country;
		public int score;
	}

	/**
	 * menuTop starts at 1 because slot 0 holds the title, and lastMode -1 makes the first
	 * layoutMenu call build a list; full-screen mode is set at once so the fixed 352 by 416 layout
	 * has the whole screen.
	 */
	public TeldariaCanvas(TeldariaMIDlet midlet) {
		this.keysEnabled = false;
		this.cursorSettled = true;
		this.gameTime = 0L;
		this.savedMusicOn = false;
		this.menuIndex = 0;
		this.menuTop = 1;
		this.menuItems = new String[21];
		this.lastMode = -1;
		this.listCursorY = 0;
		this.lineHeight = 0;
		this.loadStep = 0;
		this.arrowOffsetY = 0;
		this.levelStats = new int[20][6];
		this.cheatIndex = 0;
		this.vBarX = 0;
		this.vBarLength = 0;
		this.vBarY = 0;
		this.vThumbLength = 0;
		this.hBarLength = 0;
		this.hBarX = 0;
		this.hBarY = 0;
		this.hThumbLength = 0;
		this.elapsedTime = 0;
		this.scrollBarX = 0;
		this.scrollBarY = 0;
		this.scrollBarWidth = 0;
		this.scrollBarHeight = 0;
		this.scrollPosition = 0;
		this.thumbY = 2;
		this.thumbHeight = 0;
		super.setFullScreenMode(true);
		this.midlet = midlet;
	}

	/**
	 * Mutes music while hidden and, if a level is being solved, opens the in-game menu so the game
	 * comes back paused.
	 */
	public final void hideNotify() {
		savedMusicOn = musicOn;
		musicOn = false;
		if (state == 3 && subState == 0) {
			setMode((byte) 4, gameTime);
			changeMode((byte) 10, gameTime);
			redrawInfo = true;
		}
	}

	/**
	 * Restores the music setting saved by hideNotify; calling updateMusic here starts the right
	 * track now instead of at the next update.
	 */
	public final void showNotify() {
		musicOn = savedMusicOn;
		updateMusic();
		if (state == 3 && subState == 0) {
			setMode((byte) 4, gameTime);
			changeMode((byte) 10, gameTime);
			redrawInfo = true;
		}
	}

	/**
	 * Draws every cell into boardBuffer, puts the cursor on the first input cell and fits the
	 * board to the screen. Values use the result font when none of the cell's four error flags is
	 * set, otherwise the error font; empty input cells show their notes.
	 */
	private void layoutBoard() {
		boardOffsetX = 0;
		boardOffsetY = 0;
		boardViewHeight = 0;
		boardViewWidth = 0;
		boardScreenX = 0;
		boardScreenY = 0;
		topPanel = true;
		// The buffer is drawn in its own coordinates, so the clip covers all 331 by 331 pixels.
		boardGraphics.setClip(0, 0, 331, 331);
		boolean foundFirstCell = false;

		for (int offset = 0; offset < boardCells.length; offset += 12) {
			// Given cells use the input-cell frame; only the font of their value differs.
			if (boardCells[offset] == 3) {
				cellSprite.drawFrame(boardGraphics, 2, cellScreenX(offset),
						cellScreenY(offset), (byte) 0);
			} else {
				cellSprite.drawFrame(boardGraphics, boardCells[offset],
						cellScreenX(offset), cellScreenY(offset), (byte) 0);
				// Row-major order makes the first input cell found the top-most, left-most one,
				// and the cursor starts there.
				if (boardCells[offset] == 2 && !foundFirstCell) {
					foundFirstCell = true;
					cursorCell = (byte) (offset / 12);
					cursorX = cellPixelX(cursorCell);
					cursorY = cellPixelY(cursorCell);
					targetCell = cursorCell;
					targetCursorX = cursorX;
					targetCursorY = cursorY;
					cellQuarter = 1;
				}
			}
			// Clue sums go in the lower-left and upper-right corners: [1] is the sum of the run
			// going down, [2] of the run going across, and 0 means there is no such run and
			// nothing is drawn.
			if (boardCells[offset] == 1) {
				int clueScreenX = cellScreenX(offset);
				int clueScreenY = cellScreenY(offset);
				if (boardCells[offset + 1] != 0) {
					numericSmallFont.drawText(boardGraphics,
							String.valueOf(boardCells[offset + 1]),
							clueScreenX + 2, clueScreenY + 3 + 29, 68);
				}
				if (boardCells[offset + 2] != 0) {
					numericSmallFont.drawText(boardGraphics,
							String.valueOf(boardCells[offset + 2]),
							clueScreenX + 3, clueScreenY + 2, 29, 29, 24);
				}
			} else if (boardCells[offset] == 3) {
				numericClueFont.drawText(boardGraphics,
						String.valueOf(boardCells[offset + 1]),
						cellScreenX(offset), cellScreenY(offset), 34, 34, 3);
			} else if (boardCells[offset] == 2 && boardCells[offset + 1] != 0) {
				// A restored board may already hold values; erasing first keeps the new font from
				// drawing over an old digit.
				if (boardCells[offset + 8] == 0 && boardCells[offset + 9] == 0
						&& boardCells[offset + 10] == 0
						&& boardCells[offset + 11] == 0) {
					eraseValue(offset, (byte) 2);
					boardGraphics.setClip(0, 0, 331, 331);
					numericResultFont.drawText(boardGraphics,
							String.valueOf(boardCells[offset + 1]),
							cellScreenX(offset), cellScreenY(offset), 34, 34,
							3);
				} else {
					numericErrorFont.drawText(boardGraphics,
							String.valueOf(boardCells[offset + 1]),
							cellScreenX(offset), cellScreenY(offset), 34, 34,
							3);
				}
			} else if (boardCells[offset + 2] != 0 || boardCells[offset + 3] != 0) {
				drawCellNotes(offset);
			}
		}
		boardDrawn = true;
		needsHintRedraw = true;
		// View starts as the full width and the height between the two bars, and 329 is the size
		// below which an axis needs more room. With bannerHeight 30 the height is 356, so the top
		// bar stays; with 50 it is 316, so the bar is dropped and the height becomes 366.
		boardViewWidth = 352;
		boardViewHeight = 416 - (bannerHeight << 1);

		if (329 > boardViewHeight) {
			topPanel = false;
			boardViewHeight += bannerHeight;
			if (329 > boardViewHeight) {
				scrollVertical = true;
				// Room for the vertical scrollbar: the width shrinks by 12 pixels and the board
				// moves 2 pixels right.
				boardViewWidth -= 4;
				boardViewWidth -= 8;
				boardScreenX += 2;
			}
		} else {
			boardOffsetY = 0;
		}

		// Horizontal scrolling takes 12 pixels of height; if that leaves too little, the top bar
		// is given up, and vertical scrolling follows only if the height is still short.
		if (329 > boardViewWidth) {
			scrollHorizontal = true;
			boardViewHeight -= 4;
			boardViewHeight -= 8;
			boardScreenY += 2;
			if (topPanel && 329 > boardViewHeight) {
				topPanel = false;
				boardViewHeight += bannerHeight;
				if (!scrollVertical && 329 > boardViewHeight) {
					scrollVertical = true;
					boardViewWidth -= 4;
					boardViewWidth -= 8;
					boardScreenY += 2;
				}
			}
		} else {
			boardOffsetX = 0;
		}

		// The top bar pushes the board down one banner; boardScreenY is assigned here, not added
		// to.
		if (topPanel) {
			needsPanelRedraw = true;
			boardScreenY = bannerHeight;
		} else {
			needsPanelRedraw = false;
		}

		// Each axis that does not scroll centers the 331 pixel board and shrinks the view to it.
		// Example: width 352 gives boardScreenX (352 - 331) >> 1 = 10; with bannerHeight 30, y
		// becomes 30 + ((356 - 331) >> 1) = 42.
		if (!scrollVertical && !scrollHorizontal) {
			boardScreenX += boardViewWidth - 331 >> 1;
			boardScreenY += boardViewHeight - 331 >> 1;
			boardViewHeight = 331;
			boardViewWidth = 331;
		} else if (!scrollVertical) {
			boardScreenY += boardViewHeight - 331 >> 1;
			boardViewHeight = 331;
		} else if (!scrollHorizontal) {
			boardScreenX += boardViewWidth - 331 >> 1;
			boardViewWidth = 331;
		}

		if (scrollVertical) {
			vBarX = boardScreenX + boardViewWidth + 3;
			vBarY = boardScreenY + 2;
			vBarLength = boardViewHeight - 4;
			// Thumb length is the track (bar minus 4) scaled by the visible share of the 331 pixel
			// board.
			vThumbLength = (vBarLength - 4) * boardViewHeight / 331;
		}
		if (scrollHorizontal) {
			hBarX = boardScreenX + 2;
			hBarY = boardScreenY + boardViewHeight + 3;
			hBarLength = boardViewWidth - 4;
			hThumbLength = (hBarLength - 4) * boardViewWidth / 331;
		}

		// Resets pencil mode and schedules the bar redraws; clearing animStarted makes the next
		// paint restart the level timer base.
		resetCursorState();
		boardGraphics.setClip(0, 0, 331, 331);
		animStarted = false;
	}

	/**
	 * Loads whatever menu assets are missing, adding to loadTotal the refresh calls each group
	 * makes, 5 for the images and 2 for the fonts, so the loading bar ends full. Values taken from
	 * the banner and sprites must wait until the loads finish.
	 */
	private void loadMenuAssets() {
		if (!this.menuLoaded && !this.fontsLoaded) {
			loadTotal += 7;
			this.loadMenuImages();
			this.loadFonts();
		} else if (!this.fontsLoaded) {
			loadTotal += 2;
			this.loadFonts();
		} else if (!this.menuLoaded) {
			loadTotal += 5;
			this.loadMenuImages();
		}
		this.resetLayout();
		bannerHeight = bannerImage.getHeight();
		// Example: banner 30 pixels high and an arrow frame of 14 give an offset of (30 - 14) >> 1
		// = 8.
		this.arrowOffsetY = bannerHeight - menuArrows.frameHeight(0) >> 1;
		this.tickWidth = tickSprite.frameWidth(1) + 4;
		this.layoutMenu();
	}

	/**
	 * Switches state; the checks below run before the assignment, so they still see the state
	 * being left.
	 */
	private void setMode(byte newState, long time) {
		if (dialog != null) {
			dialog = null;
		}
		// Leaving the in-game menu puts its selection back on the first entry for the next time it
		// opens.
		if (this.state == 4) {
			this.selectedItem = this.menuItems[1];
			this.menuIndex = 1;
		}
		if (newState == 3) {
			resetCursorState();
		}
		// lastMode 0 differs from the in-game modes 8 and 10, so the next layoutMenu rebuilds the
		// list; redrawInfo repaints the level and time bar behind it.
		if (newState == 4) {
			this.lastMode = 0;
			redrawInfo = true;
		}
		this.state = newState;
	}

	/**
	 * Repaints and waits for paint to finish; loaders call it between steps so the loading bar
	 * advances while their work runs on this thread.
	 */
	public final void refresh() {
		repaint();
		serviceRepaints();
	}

	/**
	 * Moves the selection up one entry, stopping at entry 1, and scrolls so the selection leaves
	 * the top visible row free unless it is entry 1. Example: menuTop 4, menuIndex 5 becomes 4,
	 * and since 4 <= 4 menuTop becomes 3.
	 */
	private void moveCursorUp() {
		--this.menuIndex;
		if (this.menuIndex <= 0) {
			this.menuIndex = 1;
		}
		if (this.menuIndex <= this.menuTop) {
			--this.menuTop;
		}
		if (this.menuTop < 1) {
			this.menuTop = 1;
		}
		this.selectedItem = this.menuItems[this.menuIndex];
		// In the first-run language list the title follows the highlighted language.
		if (this.lastMode == 0) {
			fillLanguageMenu();
		}
	}

	/**
	 * Moves the selection down, stopping at the last entry, and scrolls early so one entry stays
	 * visible below it. Example: 10 entries, 5 rows, menuTop 1: going from 4 to 5 sets menuTop to
	 * 2.
	 */
	private void moveCursorDown() {
		++this.menuIndex;
		if (this.menuIndex > countMenuItems()) {
			this.menuIndex = countMenuItems();
		}
		if (this.menuIndex >= this.menuTop + visibleRows - 1) {
			++this.menuTop;
		}
		// At the end of the list menuTop is pinned so the last row shows the last entry; with 10
		// entries and 5 rows that is 6.
		if (this.menuTop + this.visibleRows >= this.menuItems.length
				|| this.menuItems[this.menuTop + this.visibleRows].equals("")) {
			this.menuTop = countMenuItems() - this.visibleRows + 1;
		}
		this.selectedItem = this.menuItems[this.menuIndex];
		if (this.lastMode == 0) {
			this.fillLanguageMenu();
		}
	}

	/**
	 * Acts on keyPresses, which updateKeyPresses fills just before each update. Menus treat
	 * indices 0 and 9 as up, 1 and 15 as down, 4, 5 and 12 as select, and 6 leaves; in play 0 to 3
	 * move, 4 and 5 toggle pencil mode, 7 and 17 clear, and 8 to 16 enter digits 1 to 9.
	 */
	private void handleKeys() {
		// No input is taken while the board cursor is sliding, in any state.
		if (!this.cursorSettled) {
			return;
		}
		switch (state) {
		case 2:
			switch (mode) {
			// LANGUAGE SELECTION
			case 0:
			case 7:
				// Without a select press the arrows move; 6 goes back only from the options copy
				// of this list (mode 7).
				if (keyPresses[5] <= 0
						&& keyPresses[4] <= 0
						&& keyPresses[12] <= 0) {
					if (keyPresses[1] > 0 || keyPresses[15] > 0) {
						this.moveCursorDown();
					} else if (keyPresses[0] > 0 || keyPresses[9] > 0) {
						this.moveCursorUp();
					} else if (keyPresses[6] > 0 && mode == 7) {
						changeMode((byte) 5, this.gameTime);
					}
					break;
				}
				// Finds the chosen entry by identity; entry i maps to file i - 1 because entry 0
				// is the title.
				for (int i = 1; i < menuCount; ++i) {
					if (selectedItem != menuItems[i]) {
						continue;
					}
					languageName = this.menuItems[i];
					saveLanguage();
					strings = loadStrings(languageFiles[i - 1]);
					if (ServerRequest.highScoresOn || ServerRequest.buyOn) {
						highStrings = loadStrings(extLanguageFiles[i - 1]);
					}
					break;
				}
				// First run continues to the music question; from the options it returns to the
				// options menu.
				if (mode == 0) {
					changeMode((byte) 1, gameTime);
					break;
				}
				changeMode((byte) 5, gameTime);
				break;

			case 1:
				// Select turns music on, loading the tracks on first use; 6 turns it off; both
				// continue to the intro (mode 3).
				if (keyPresses[5] <= 0
						&& keyPresses[4] <= 0
						&& keyPresses[12] <= 0) {
					if (keyPresses[6] > 0) {
						musicOn = false;
						changeMode((byte) 3, this.gameTime);
					}
				} else {
					if (!musicLoaded) {
						loadMusic();
					}
					musicOn = true;
					changeMode((byte) 3, this.gameTime);
				}
				break;

			// MAIN MENU
			case 2:
				// Cheat tracking: only the highest-numbered key pressed in this update counts. A
				// match advances cheatIndex; any other key starts over, even if it is the first
				// key of the code.
				if (!cheated) {
					int pressedKey = -1;
					for (int i = 0; i < keyPresses.length; ++i) {
						if (keyPresses[i] > 0) {
							pressedKey = i;
						}
					}
					if (pressedKey != -1) {
						if (cheatCode[cheatIndex] == pressedKey) {
							++cheatIndex;
							if (cheatIndex == cheatCode.length) {
								cheated = true;
								System.out.println("Cheated");
							}
						} else {
							cheatIndex = 0;
						}
					}
				}
				if (keyPresses[1] > 0 || keyPresses[15] > 0) {
					this.moveCursorDown();
				} else if (keyPresses[0] > 0 || keyPresses[9] > 0) {
					this.moveCursorUp();
				} else if (keyPresses[5] > 0 || keyPresses[4] > 0
						|| keyPresses[12] > 0) {
					// Entries are matched by identity with the strings layoutMenu put in the list.
					if (this.selectedItem == strings[8]) {
						characterAnimation = -1;
						this.changeMode((byte) 9, this.gameTime);
					} else if (this.selectedItem == strings[25]) {
						this.changeMode((byte) 7, this.gameTime);
					} else if (this.selectedItem == strings[10]) {
						this.changeMode((byte) 5, this.gameTime);
					} else if (this.selectedItem == strings[11]) {
						this.changeMode((byte) 12, this.gameTime);
					} else if (this.selectedItem == strings[12]) {
						// An answer of 1 opens the purchase link and stops the main loop.
						int selection = MessageBox.show(highStrings[16],
								"", (byte) 0, (byte) 1, this, true,
								true, false);
						if (selection == 1) {
							try {
								this.openPurchaseLink();
								running = false;
							} catch (Exception exception) {
								exception.printStackTrace();
							}
						}
					} else if (this.selectedItem == strings[13]) {
						this.changeMode((byte) 4, this.gameTime);
					} else if (this.selectedItem == strings[17]) {
						MessageBox.show(strings[6] + "\nV."
								+ TeldariaMIDlet.version
								+ strings[22], strings[17],
								(byte) 0, (byte) 0, this, false,
								false, true);
					} else if (this.selectedItem == strings[3]) {
						midlet.showHelp();
					}
				}
				break;

			case 3:
				// Any held key ends the intro early; updateOverlay also ends it after 5000 ms of
				// gameTime.
				for (int i = 0; i < keyDown.length; ++i) {
					if (keyDown[i]) {
						this.changeMode((byte) 2, this.gameTime);
						// The key is let go while the menu slides in, when keyReleased takes no
						// release, so it is let go here.
						clearKeys();
					}
				}
				break;

			case 4:
				if (keyPresses[1] > 0 || keyPresses[15] > 0) {
					this.moveCursorDown();
				} else if (keyPresses[0] > 0 || keyPresses[9] > 0) {
					this.moveCursorUp();
				} else if (keyPresses[5] > 0 || keyPresses[4] > 0
						|| keyPresses[12] > 0) {
					// Both checks run; the two entries show different help texts.
					if (this.selectedItem == strings[7]) {
						MessageBox.show(strings[23], strings[13],
								(byte) 1, (byte) 0, this, false,
								false, true);
					}
					if (this.selectedItem == strings[14]) {
						MessageBox.show(strings[21],
								strings[14], (byte) 1, (byte) 0,
								this, false, false, true);
					}
				} else if (keyPresses[6] > 0) {
					this.changeMode((byte) 2, this.gameTime);
				}
				break;

			case 5:
				if (keyPresses[1] > 0 || keyPresses[15] > 0) {
					this.moveCursorDown();
				} else if (keyPresses[0] > 0 || keyPresses[9] > 0) {
					this.moveCursorUp();
				} else if (keyPresses[5] > 0 || keyPresses[4] > 0
						|| keyPresses[12] > 0) {
					if (this.selectedItem == strings[18]) {
						this.changeMode((byte) 8, this.gameTime);
					} else if (this.selectedItem == strings[25]) {
						this.changeMode((byte) 7, this.gameTime);
					}
				} else if (keyPresses[6] > 0) {
					this.changeMode((byte) 2, this.gameTime);
				}
				break;

			case 8:
				if (keyPresses[5] <= 0
						&& keyPresses[4] <= 0
						&& keyPresses[12] <= 0) {
					if (keyPresses[1] > 0 || keyPresses[15] > 0) {
						this.moveCursorDown();
					} else if (keyPresses[0] > 0 || keyPresses[9] > 0) {
						this.moveCursorUp();
					} else if (keyPresses[6] > 0 && mode == 8) {
						changeMode((byte) 5, gameTime);
					}
				} else {
					if (!musicLoaded) {
						loadMusic();
					}
					// The music list holds strings[19] and strings[20]; choosing strings[19] turns
					// music on.
					musicOn = (selectedItem == strings[19]);
					if (mode == 1) {
						changeMode((byte) 3, gameTime);
						break;
					}
					changeMode((byte) 5, gameTime);
				}
				break;

			// SELECT LEVEL MENU
			case 9:
				if (keyPresses[1] > 0 || keyPresses[15] > 0) {
					this.moveCursorDown();
				} else if (keyPresses[0] > 0 || keyPresses[9] > 0) {
					this.moveCursorUp();
				} else if (keyPresses[5] > 0 || keyPresses[4] > 0
						|| keyPresses[12] > 0) {
					// Entries are the level numbers 1 to 20 from index 1, so menuIndex equals the
					// level.
					currentLevel = this.menuIndex;
					characterAnimation = 0;
					// firstPlay is cleared once any level has a nonzero status, and nothing sets
					// it again.
					for (int i = 0; i < this.levelStats.length
							&& firstPlay; ++i) {
						if (this.levelStats[i][0] != 0) {
							firstPlay = false;
						}
					}
					if (!firstPlay) {
						this.setMode((byte) 5, this.gameTime);
						break;
					}
					// On the very first level start a help message is shown over mode 16 before
					// the level loads.
					this.changeMode((byte) 16, this.gameTime);
					MessageBox.show(strings[23],
							strings[13],
							(byte) 1, (byte) 0, this, true,
							false, false);
					firstPlay = false;
					this.setMode((byte) 5, this.gameTime);
				} else if (keyPresses[6] > 0) {
					this.changeMode((byte) 2, this.gameTime);
				}
				break;

			// LEVEL RESULT
			case 11:
				// Up and down dismiss the result dialog; any other key moves on to score
				// submission when high scores are on, else to the main menu.
				if (keyPresses[1] <= 0 && keyPresses[15] <= 0 && keyPresses[0] <= 0 && keyPresses[9] <= 0) {
					for (int i = 0; i < keyPresses.length; ++i) {
						if (keyPresses[i] > 0) {
							if (ServerRequest.highScoresOn) {
								this.changeMode((byte) 15, this.gameTime);
							} else {
								this.changeMode((byte) 2, this.gameTime);
							}
						}
					}
					break;
				}
				this.dialog.dismiss();
				break;

			// HIGH SCORES MENU
			case 12:
				if (keyPresses[1] > 0 || keyPresses[15] > 0) {
					this.moveCursorDown();
				} else if (keyPresses[0] > 0 || keyPresses[9] > 0) {
					this.moveCursorUp();
				} else if (keyPresses[5] > 0 || keyPresses[4] > 0
						|| keyPresses[12] > 0) {
					// resolveAlias and fetchScoreList may end at the main menu; each mode == 12
					// check stops the flow once an earlier step has left this screen.
					if (this.selectedItem == strings[27]) {
						resolveAlias(TeldariaMIDlet.playerName, standardFont,
								16777215, buttonPaletteA, buttonPaletteB,
								buttonImage);
						if (mode == 12) {
							requestType = 1;
							fetchScoreList(TeldariaMIDlet.playerName,
									highStrings, standardFont,
									16777215, buttonPaletteA,
									buttonPaletteB, buttonImage);
							if (mode == 12) {
								changeMode((byte) 13, this.gameTime);
							}
						}
					} else if (this.selectedItem == strings[28]) {
						resolveAlias(TeldariaMIDlet.playerName, standardFont,
								16777215, buttonPaletteA, buttonPaletteB,
								buttonImage);
						if (mode == 12) {
							requestType = 2;
							fetchScoreList(TeldariaMIDlet.playerName,
									highStrings, standardFont,
									16777215, buttonPaletteA,
									buttonPaletteB, buttonImage);
							if (mode == 12) {
								changeMode((byte) 14, this.gameTime);
							}
						}
					}
				} else if (keyPresses[6] > 0) {
					this.changeMode((byte) 2, this.gameTime);
				}
				break;

			// HIGH SCORE LISTS
			case 13:
			case 14:
			case 17:
			case 18:
				// Scrolls 5 pixels per press. Rows are 60 pixels, so rowY places the top row by
				// the remainder: at scrollPosition 65 drawing starts 5 pixels above the list area.
				if (keyPresses[1] > 0
						|| keyPresses[15] > 0) {
					if (this.scrollable) {
						this.scrollPosition += 5;
						this.rowY = this.menuY + bannerHeight
								- this.scrollPosition % 60;
						this.thumbY = (this.menuHeight - bannerHeight)
								* this.scrollPosition / this.totalHeight;
						// Clamp at the bottom: the scroll never passes the total height minus the
						// visible height, and the last page of rows is shown.
						if (this.scrollPosition > this.totalHeight - (this.menuHeight - bannerHeight)) {
							this.scrollPosition = this.totalHeight
									- (this.menuHeight - bannerHeight);
							this.thumbY = (this.menuHeight - bannerHeight)
									* this.scrollPosition / this.totalHeight;
							this.firstRow = this.visibleRowCount
									- this.pageRows + 1;
							this.rowY = this.menuY + bannerHeight
									- this.scrollPosition % 60;
						}
						// Crossing a 60 pixel boundary brings one more row in at the bottom.
						// Example: going from 55 to 60 with firstRow 1 makes firstRow 2.
						if (this.scrollPosition >= this.firstRow * 60) {
							++this.firstRow;
							++this.lastRow;
							if (this.lastRow > this.visibleRowCount) {
								this.lastRow = this.visibleRowCount;
							}
						}
						// Keeps the thumb's end 2 pixels inside the bar.
						if (this.thumbY + this.scrollBarY + this.thumbHeight > this.scrollBarY
								+ this.scrollBarHeight - 2) {
							this.thumbY = this.scrollBarY
									+ this.scrollBarHeight - 2
									- this.thumbHeight;
						}
					}
				} else if (keyPresses[0] > 0 || keyPresses[9] > 0) {
					if (this.scrollable) {
						this.scrollPosition -= 5;
						this.thumbY = (this.menuHeight - bannerHeight)
								* this.scrollPosition / this.totalHeight;
						if (this.scrollPosition < 0) {
							this.scrollPosition = 0;
							this.thumbY = 2;
						}
						// Scrolling above the current top row brings the previous row back, and
						// lastRow is recomputed from pageRows.
						if (this.scrollPosition < (this.firstRow - 1) * 60) {
							--this.firstRow;
							this.lastRow = this.firstRow + this.pageRows - 1;
							if (this.firstRow <= 0) {
								this.firstRow = 1;
								this.lastRow = this.pageRows;
							}
						}
						this.rowY = this.menuY + bannerHeight
								- this.scrollPosition % 60;
						if (this.thumbY < 2) {
							this.thumbY = 2;
						}
					}
				} else if (keyPresses[5] > 0 || keyPresses[4] > 0
						|| keyPresses[12] > 0) {
					// Select leaves only the lists reached after a submission (17, 18); 6 leaves
					// only those opened from the high-score menu (13, 14).
					if (mode == 17 || mode == 18) {
						changeMode((byte) 2, gameTime);
					}
				} else if (keyPresses[6] > 0
						&& (mode == 13 || mode == 14)) {
					changeMode((byte) 12, gameTime);
				}
				break;
			}
			break;
		case 3:
			switch (subState) {
			case 0:
				// With the cheat active the first key press scores and ends the level at once.
				if (cheated) {
					for (int i = 0; i < keyPresses.length && state == 3; ++i) {
						if (keyPresses[i] > 0) {
							scoreLevel();
							setSubState((byte) 1, gameTime);
							return;
						}
					}
					return;
				}
				// Toggling pencil mode on a cell with a value hides the value and shows its notes;
				// toggling off redraws the value in the font its error flags call for.
				if (keyPresses[5] > 0 || keyPresses[4] > 0) {
					int cell = cellOffset(cursorCell);
					if (boardCells[cell] == 2) {
						pencilMode = !pencilMode;
						needsHintRedraw = true;
						if (pencilMode) {
							cellQuarter = 1;
							if (boardCells[cell + 1] != 0) {
								eraseValue(cell, (byte) 2);
								if (boardCells[cell + 2] != 0 || boardCells[cell + 3] != 0) {
									drawCellDigits(cell);
								}
							}
						} else if (!pencilMode && boardCells[cell + 1] != 0) {
							eraseValue(cell, (byte) 2);
							boardGraphics.setClip(0, 0, 331, 331);
							if (boardCells[cell + 8] == 0
									&& boardCells[cell + 9] == 0
									&& boardCells[cell + 10] == 0
									&& boardCells[cell + 11] == 0) {
								boardGraphics.setClip(0, 0, 331, 331);
								numericResultFont.drawText(boardGraphics, String
										.valueOf(boardCells[cell + 1]),
										cellScreenX(cell), cellScreenY(cell),
										34, 34, 3);
							} else {
								boardGraphics.setClip(0, 0, 331, 331);
								numericErrorFont.drawText(boardGraphics, String
										.valueOf(boardCells[cell + 1]),
										cellScreenX(cell), cellScreenY(cell),
										34, 34, 3);
							}
						} else if (pencilMode) {
							cellQuarter = 1;
						}
					}
					return;
				} else if (keyPresses[6] > 0) {
					setMode((byte) 4, gameTime);
					changeMode((byte) 10, gameTime);
					return;
				} else if (keyPresses[2] > 0) {
					// Arrows move the cursor, or the note slot in pencil mode.
					if (!pencilMode) {
						moveSelection(2);
						return;
					}
					moveNoteSlot(2);
					return;
				} else if (keyPresses[3] > 0) {
					if (!pencilMode) {
						moveSelection(3);
						return;
					}
					moveNoteSlot(3);
					return;
				} else if (keyPresses[0] > 0) {
					if (!pencilMode) {
						moveSelection(0);
						return;
					}
					moveNoteSlot(0);
					return;
				} else if (keyPresses[1] > 0) {
					if (!pencilMode) {
						moveSelection(1);
						return;
					}
					moveNoteSlot(1);
					return;
				} else if (keyPresses[7] <= 0 && keyPresses[17] <= 0) {
					if (keyPresses[8] > 0) {
						enterDigit(1);
					} else if (keyPresses[9] > 0) {
						enterDigit(2);
					} else if (keyPresses[10] > 0) {
						enterDigit(3);
					} else if (keyPresses[11] > 0) {
						enterDigit(4);
					} else if (keyPresses[12] > 0) {
						enterDigit(5);
					} else if (keyPresses[13] > 0) {
						enterDigit(6);
					} else if (keyPresses[14] > 0) {
						enterDigit(7);
					} else if (keyPresses[15] > 0) {
						enterDigit(8);
					} else if (keyPresses[16] > 0) {
						enterDigit(9);
					}
					return;
				}
				int cell = cellOffset(cursorCell);
				if (boardCells[cell] == 2) {
					if (!pencilMode) {
						if (boardCells[cell + 1] != 0) {
							// Notes are kept under a value, so clearing the value shows them
							// again.
							clearCell(cell);
							if (boardCells[cell + 2] != 0 || boardCells[cell + 3] != 0) {
								drawCellDigits(cell);
							}
						}
					} else {
						clearNote(cell);
					}
				}
				return;
			case 1:
				// Once solved, any key goes to the result screen; the loop stops as soon as state
				// leaves 3.
				for (int i = 0; i < keyPresses.length
						&& state == 3; ++i) {
					if (keyPresses[i] > 0) {
						this.changeMode((byte) 11, this.gameTime);
						this.setMode((byte) 2, this.gameTime);
						clearKeys();
					}
				}
				return;
			}
			break;
		case 4:
			switch (mode) {
			case 8:
				// A music choice in the in-game menu takes effect at once through updateMusic.
				if (keyPresses[1] > 0 || keyPresses[15] > 0) {
					this.moveCursorDown();
				} else if (keyPresses[0] > 0 || keyPresses[9] > 0) {
					this.moveCursorUp();
				} else if (keyPresses[5] > 0 || keyPresses[4] > 0
						|| keyPresses[12] > 0) {
					if (!musicLoaded) {
						loadMusic();
					}
					musicOn = (selectedItem == strings[19]);
					updateMusic();
					changeMode((byte) 10, gameTime);
				} else if (keyPresses[6] > 0) {
					changeMode((byte) 10, gameTime);
				}
				break;
			case 10:
				if (keyPresses[1] > 0 || keyPresses[15] > 0) {
					this.moveCursorDown();
				} else if (keyPresses[0] > 0 || keyPresses[9] > 0) {
					this.moveCursorUp();
				} else if (keyPresses[6] > 0) {
					this.setMode((byte) 3, this.gameTime);
					this.setSubState((byte) 0, this.gameTime);
				} else if (keyPresses[5] > 0 || keyPresses[4] > 0
						|| keyPresses[12] > 0) {
					if (this.selectedItem == strings[2]) {
						this.setMode((byte) 3, this.gameTime);
						this.setSubState((byte) 0, this.gameTime);
					} else if (this.selectedItem == strings[34]) {
						// Clears the value and notes of the cell under the cursor, then resumes.
						int cell = cellOffset(cursorCell);
						if (boardCells[cell] == 2) {
							if (boardCells[cell + 1] != 0) {
								clearCell(cell);
							}
							if (boardCells[cell + 2] != 0 || boardCells[cell + 3] != 0) {
								clearCellNotes(cell);
							}
						}
						setMode((byte) 3, gameTime);
						setSubState((byte) 0, gameTime);
					} else if (selectedItem == strings[33]) {
						// Clears every input cell that holds a value or notes.
						for (int offset = 0; offset < boardCells.length; offset += 12) {
							if (boardCells[offset] == 2 && (boardCells[offset + 1] != 0 || boardCells[offset + 2] != 0 || boardCells[offset + 3] != 0)) {
								clearCell(offset);
							}
						}
						setMode((byte) 3, gameTime);
						setSubState((byte) 0, gameTime);
					} else if (this.selectedItem == strings[18]) {
						this.changeMode((byte) 8, gameTime);
					} else if (this.selectedItem == strings[35]) {
						// Saves the board and the level's status and time, then returns to the
						// main menu; loadLevel restores this board when the level is started again
						// while its status is 2.
						saveUserBoard();
						saveLevelInfo();
						this.changeMode((byte) 2, this.gameTime);
						this.setMode((byte) 2, this.gameTime);
					}
				}
				break;
			}
			break;
		}
	}

	/**
	 * One fixed 80 ms step: advances gameTime, music and input, then the work of the current
	 * state. Any exception is shown in a message box instead of ending the loop.
	 */
	private void update(long delta) {
		try {
			if (!running) {
				return;
			}
			// Music and input run before the state work, so a press acts in the same step.
			this.gameTime += delta;
			updateMusic();
			handleKeys();
			switch (state) {
			case 0:
				updateSplash();
				return;
			// First load: drops the splash images, reads progress, then picks mode 1 if a language
			// could be loaded, otherwise the language list (mode 0).
			case 1:
				this.refresh();
				releaseSplash();
				this.loadLevelInfo();
				this.changeMode((byte) (loadLanguage()
						? 1
						: 0), this.gameTime);
				// The mode is set before the assets load because loadMenuAssets ends with
				// layoutMenu, which builds the list for the current mode.
				this.loadMenuAssets();
				this.setMode((byte) 2, this.gameTime);
				return;
			case 2:
			case 4:
				this.updateOverlay();
				return;
			case 3:
				if (subState == 1) {
					// Solved: the result screen follows after 3000 ms of gameTime.
					if (this.gameTime > this.stateTime + 3000L) {
						this.changeMode((byte) 11, this.gameTime);
						this.setMode((byte) 2, this.gameTime);
					}
					return;
				}
				// Restarting lastFrameTime here keeps the next elapsedSinceLastFrame short.
				this.lastFrameTime = System.currentTimeMillis();
				// Level time is the saved time plus the animTime spent since the board was first
				// painted.
				this.elapsedTime = (int) (this.levelStats[currentLevel - 1][1] + (animTime - this.animStartTime));
				this.animateCursor();
				if (pencilMode) {
					++blinkCounter;
					if (blinkCounter % 10 == 0) {
						cursorBlink = !cursorBlink;
					}
				}
				return;
			// Level start: loads game assets once, asks before replacing another level in progress
			// (only one board is saved), then loads and lays out the board or returns to the level
			// list.
			case 5:
				this.refresh();
				if (!this.gameLoaded) {
					this.loadGameAssets();
				}
				boolean asking = true;
				for (int i = 0; i < this.levelStats.length && asking; ++i) {
					// Only the first other level with status 2 is asked about.
					if (this.levelStats[i][0] != 2 || i == currentLevel - 1) {
						continue;
					}
					asking = false;
					int answer = MessageBox.show(strings[9],
							"", (byte) 1, (byte) 1, this, true,
							true, false);
					if (answer == 1) {
						confirmed = true;
					} else if (answer == 2) {
						confirmed = false;
					}
				}
				this.refresh();
				if (confirmed) {
					this.loadLevel();
					this.layoutBoard();
					this.setMode((byte) 3, this.gameTime);
					this.setSubState((byte) 0, this.gameTime);
				} else {
					this.setMode((byte) 2, this.gameTime);
					this.changeMode((byte) 9, this.gameTime);
					confirmed = true;
				}
				// Loading time must not count as a frame gap over 2000 ms, which
				// elapsedSinceLastFrame would treat as a stall and answer by opening the pause
				// menu.
				if (this.gameLoaded) {
					this.lastFrameTime = System.currentTimeMillis();
				}
				return;
			}
			return;
		} catch (Exception exception) {
			MessageBox.show("PROCESS \n" + exception.toString().toUpperCase(), "",
					(byte) 0, (byte) 1, this, true, true, false);
			return;
		}
	}

	/**
	 * Draws according to state. In play it clears the board area, redraws flagged bars and the
	 * time, then copies the board buffer at its scroll offset and draws the cursor and scrollbars
	 * on top.
	 */
	public final void paint(Graphics g) {
		if (!running) {
			return;
		}
		switch (state) {
		case 0:
			this.paintSplash(g);
			return;
		case 1:
		case 5:
			// A dialog during loading (the question about another level in progress) is drawn over
			// the menu background.
			if (dialog != null) {
				resetClip(g);
				showBackground = true;
				drawBackdrop(g);
				drawBanner(g, 0, 416 - bannerHeight, 352);
				drawLeftKey(g);
				drawCenterKey(g);
				drawFrame(g, 0, 416 - bannerHeight);
				this.dialog.paint(g);
				return;
			}
			this.drawLoadingBar(g);
			return;
		case 2:
			if (this.dialog != null) {
				if (showMenuList) {
					this.drawScreen(g);
				}
				this.dialog.paint(g);
			} else {
				this.drawScreen(g);
			}
			// The character stands lower on the result screen (160) than elsewhere (130).
			if (this.showCharacter) {
				if (mode == 11) {
					this.drawCharacter(g, 160);
					this.drawCharacterTip(g, 160);
					return;
				}
				this.drawCharacter(g, 130);
				this.drawCharacterTip(g, 130);
				return;
			}
			break;
		case 3:
			g.setClip(0, 0, 352, 416);
			// The clip leaves out the bars still shown, so filling the whole screen only clears
			// the board area.
			if (boardDrawn) {
				if (!topPanel) {
					g.setClip(0, 0, 352, 416 - bannerHeight);
				} else {
					g.setClip(0, bannerHeight, 352, 416
							- (bannerHeight << 1));
				}
				g.setColor(293045);
				g.fillRect(0, 0, 352, 416);
			}
			if (needsPanelRedraw && topPanel) {
				g.setClip(0, 0, 352, bannerHeight);
				drawBanner(g, 0, 0, 352);
				drawFrame(g, 0, 0);
				standardFont.drawText(g, strings[7] + ": " + currentLevel,
						2, 0, 352, bannerHeight, 6);
				needsPanelRedraw = false;
			}
			// The time is drawn every frame on the right half of the top bar, or of the bottom bar
			// when the top bar was dropped; tiling from x 176 leaves the left half alone.
			String time = formatTime(this.elapsedTime);
			int timeY = !topPanel ? 416 - bannerHeight : 0;
			drawBanner(g, 176, timeY, 352);
			standardFont.drawText(g, time, 0, timeY, 350, bannerHeight, 10);
			drawFrame(g, 0, timeY);
			if (needsHintRedraw) {
				g.setClip(0, 416 - bannerHeight, 352, bannerHeight);
				drawBanner(g, 0, 416 - bannerHeight, 352);
				drawFrame(g, 0, 416 - bannerHeight);
				g.setClip(0, 416 - bannerHeight, 352, bannerHeight);
				if (pencilMode) {
					standardFont.drawText(g, strings[16], 2,
							416 - bannerHeight, 352, bannerHeight, 6);
				} else {
					standardFont.drawText(g, strings[15], 2,
							416 - bannerHeight, 352, bannerHeight, 6);
				}
				resetClip(g);
				tickSprite.draw(g, 0, 350, 416 - (bannerHeight >> 1),
						(byte) 0, 10);
				needsHintRedraw = false;
			}
			if (boardBuffer != null) {
				g.setClip(boardScreenX, boardScreenY, boardViewWidth,
						boardViewHeight);
				boardGraphics.setColor(0);
				boardGraphics.drawRect(0, 0, 330, 330);
				g.drawImage(boardBuffer, boardScreenX + boardOffsetX,
						boardScreenY + boardOffsetY, 20);
				// The cursor and clue highlights go straight to the screen, so the next copy of
				// the buffer removes them without any cell redraw.
				this.drawCursor(g);
				if (scrollVertical) {
					g.setClip(vBarX, vBarY, 6, vBarLength);
					g.setColor(10835715);
					g.fillRect(vBarX + 1, vBarY, 2, vBarLength);
					g.setColor(13017146);
					g.fillRect(vBarX + 1 + 1, vBarY + 1, 1, vBarLength);
					g.fillRect(vBarX + 1, vBarY + vBarLength - 1, 1, 1);
					g.setColor(10835715);
					// The thumb position scales the scroll offset (0 or negative) to the track; in
					// the last row the empty loop pushes it down until at most 2 pixels remain
					// before the bar's end.
					int thumbPos = -1 * boardOffsetY * (vThumbLength - 4) / 331
							+ 2 + vBarY;
					if (rowOf(cursorCell) == 9) {
						for (; vBarY + vBarLength - (thumbPos + vThumbLength) > 2; thumbPos++) {
						}
					}
					g.drawRect(vBarX, thumbPos, 3, vThumbLength - 1);
					g.setColor(16383641);
					g.fillRect(vBarX + 1, thumbPos + 1, 2, vThumbLength - 2);
				}
				if (scrollHorizontal) {
					g.setClip(hBarX, hBarY, hBarLength, 10);
					g.setColor(10835715);
					g.fillRect(hBarX, hBarY + 1, hBarLength, 2);
					g.setColor(13017146);
					g.fillRect(hBarX + 1, hBarY + 1 + 1, hBarLength, 1);
					resetClip(g);
					g.fillRect(hBarX + hBarLength - 1, hBarY + 1, 1, 1);
					g.setColor(10835715);
					int thumbPos = -1 * boardOffsetX * (hThumbLength - 4) / 331
							+ 2 + hBarX;
					if (columnOf(cursorCell) == 9) {
						for (; hBarX + hBarLength - (thumbPos + hThumbLength) > 2; thumbPos++) {
						}
					}
					g.drawRect(thumbPos, hBarY, hThumbLength - 1, 3);
					g.setColor(16383641);
					g.fillRect(thumbPos + 1, hBarY + 1, hThumbLength - 2, 2);
				}
			}
			// First painted frame of a board: the level timer counts from here.
			if (!animStarted) {
				animStartTime = animTime;
				animStarted = true;
			}
			break;
		case 4:
			this.drawScreen(g);
			return;
		default:
			break;
		}
	}

	/**
	 * Fixed-step loop: real time, capped at 80 ms per pass, collects in frameDelta, and an update
	 * runs once more than 80 ms are pending. frameDelta is at most 80 before the add, so at most
	 * one update runs per pass and the rest carries over. Paint follows only passes that updated.
	 */
	public final void mainLoop() {
		try {
			running = true;
			while (running) {
				this.frameDelta += this.elapsedSinceLastFrame();
				boolean updated = false;
				while (this.frameDelta > 80L) {
					frameAccum += 80L;
					updateKeyPresses();
					this.update(80L);
					this.frameDelta -= 80L;
					updated = true;
				}
				long now = System.currentTimeMillis();
				// animTime counts real milliseconds spent in play and feeds the level timer.
				if (state == 3) {
					animTime += now - lastTime;
				}
				lastTime = now;
				if (updated) {
					this.repaint();
					this.serviceRepaints();
				}
				// A short sleep lets other threads run between passes.
				try {
					Thread.sleep(10L);
				} catch (InterruptedException exception) {
					exception.printStackTrace();
				}
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Clips to the whole 352 by 416 screen in the current translated coordinates, so a translated
	 * Graphics still covers the full screen.
	 */
	public static void resetClip(Graphics g) {
		g.setClip(-g.getTranslateX(), -g.getTranslateY(), 352, 416);
	}

	/**
	 * Real time since the last call, at most 80 ms. A gap over 2000 ms while solving, not already
	 * paused and not solved, opens the in-game menu, so a stall pauses the level.
	 */
	private final long elapsedSinceLastFrame() {
		long now = System.currentTimeMillis();
		long elapsed = now - this.lastFrameTime;
		this.lastFrameTime = now;
		if (elapsed > 2000L && state == 3 && mode != 10
				&& subState != 1) {
			setMode((byte) 4, gameTime);
			changeMode((byte) 10, gameTime);
		}
		return elapsed < 80L ? elapsed : 80L;
	}

	/**
	 * Two refresh calls, matching the 2 steps loadMenuAssets adds for fonts.
	 */
	private void loadFonts() {
		standardFont = TextFont.load(ResourceLoader.instance()
				.readBytes("standardfont.nfont"));
		this.refresh();
		tickSprite = new SpriteSheet(ResourceLoader.instance()
				.readBytes("ticks.ajo"));
		this.refresh();
		this.fontsLoaded = true;
	}

	/**
	 * Five refresh calls, matching the 5 steps loadMenuAssets adds for images.
	 */
	private void loadMenuImages() {
		menuBackground = ResourceLoader.instance().readImage("menubackground.png");
		this.refresh();
		menuArrows = new SpriteSheet(ResourceLoader.instance().readBytes("menuarrows.ajo"));
		this.refresh();
		bannerImage = ResourceLoader.instance().readImage("banner.png");
		this.refresh();
		levelIconImage = ResourceLoader.instance().readImage("microkakuro.png");
		tickImage = ResourceLoader.instance().readImage("kakurotick.png");
		this.refresh();
		if (characterSprite == null) {
			characterSprite = new SpriteSheet(ResourceLoader.instance().readBytes("character.ajo"));
		}
		this.refresh();
		this.menuLoaded = true;
	}

	/**
	 * loadTotal 7 counts the five refresh calls here plus the refresh before and after this call
	 * in update's level-load case.
	 */
	private void loadGameAssets() {
		loadTotal = 7;
		boardBuffer = Image.createImage(331, 331);
		boardGraphics = boardBuffer.getGraphics();
		this.refresh();
		cellSprite = new SpriteSheet(ResourceLoader.instance()
				.readBytes("cells.ajo"));
		this.refresh();
		numericClueFont = TextFont.load(ResourceLoader.instance()
				.readBytes("numericclue.nfont"));
		this.refresh();
		numericErrorFont = TextFont.load(ResourceLoader.instance()
				.readBytes("numericerror.nfont"));
		this.refresh();
		numericResultFont = TextFont.load(ResourceLoader
				.instance().readBytes("numericresult.nfont"));
		this.refresh();
		numericSmallFont = TextFont.load(ResourceLoader.instance()
				.readBytes("numericsmall.nfont"));
		this.gameLoaded = true;
	}

	/**
	 * musicIds[0] is the menu track and [1] the game track, matching the values currentMusic
	 * takes.
	 */
	private final void loadMusic() {
		musicIds[0] = MusicPlayer.instance().load("menu.mid");
		musicIds[1] = MusicPlayer.instance().load("game.mid");
		this.musicLoaded = true;
	}

	/**
	 * Called about once per 80 ms update, so musicTimer adds 80 per call as its estimate of play
	 * time. Menu music restarts after 28000 and game music after 56000; a state change switches
	 * tracks because currentMusic no longer matches.
	 */
	private void updateMusic() {
		if (!musicOn) {
			MusicPlayer.instance().stop();
			currentMusic = -1;
			musicTimer = 0L;
			return;
		}
		if (musicOn) {
			// Setting currentMusic to -1 makes the block below start the track again from its
			// beginning.
			if (musicTimer > 28000L
					&& (state == 2 || (this.state == 4
							&& mode == 10))) {
				currentMusic = -1;
			} else if (musicTimer > 56000L
					&& state == 3) {
				currentMusic = -1;
			}
			if (((state == 2) || ((state == 4) && (mode == 10)))
					&& currentMusic != 0) {
				currentMusic = 0;
				MusicPlayer.instance().stop();
				MusicPlayer.instance().looping = true;
				MusicPlayer.instance().play(musicIds[currentMusic],
						false, false);
				musicTimer = 0L;
			} else if (state == 3 && currentMusic != 1) {
				currentMusic = 1;
				MusicPlayer.instance().stop();
				MusicPlayer.instance().looping = true;
				MusicPlayer.instance().play(musicIds[currentMusic],
						false, false);
				musicTimer = 0L;
			}
			musicTimer += 80L;
		}
	}

	/**
	 * Replaces every occurrence of s1 in source with s2, scanning left to right; an empty source
	 * or empty s1 returns source unchanged. Example: replaceAll("a-b-c", "-", "+") gives "a+b+c".
	 */
	private static String replaceAll(String source, String s1,
			String s2) {
		if (source.length() == 0) {
			return source;
		}
		final int len1 = s1.length();
		if (len1 == 0) {
			return source;
		}
		final StringBuffer returnValue = new StringBuffer();
		int i = 0;
		while ((i = source.indexOf(s1)) != -1) {
			if (i != 0) {
				returnValue.append(source.substring(0, i) + s2);
			} else {
				returnValue.append(s2);
			}
			source = source.substring(i + len1);
		}
		returnValue.append(source);
		return returnValue.toString();
	}

	/**
	 * Splits a resource into lines at byte 10, decoding each line as ISO-8859-1, dropping a
	 * trailing carriage return and turning each altString into a line break. Bytes after the last
	 * newline form no line. Returns null if the resource cannot be read.
	 */
	private static String[] loadStrings(String path) {
		String[] lines = null;
		String altString = "\u00ac";
		String lineBreak = "\n";
		try {
			byte[] bytes = ResourceLoader.instance().readBytes(path);
			Vector vector = new Vector();
			ByteArrayInputStream input = new ByteArrayInputStream(bytes);
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			while (true) {
				final int b = input.read();
				if (b == -1) {
					break;
				}
				if (b != 10) {
					line.write(b);
				}
				if (b == 10) {
					vector.addElement(new String(line.toByteArray(), "ISO-8859-1"));
					line.reset();
				}
			}
			lines = new String[vector.size()];
			for (int i = 0; i < vector.size(); i++) {
				lines[i] = (String) vector.elementAt(i);
				if (lines[i].endsWith("\r")) {
					lines[i] = lines[i].substring(0, lines[i]
							.length() - 1);
				}
				lines[i] = replaceAll(lines[i], altString, lineBreak);
			}
		} catch (Exception e) {
		}
		return lines;
	}

	/**
	 * Presses during a menu slide-in, or before any menu has enabled keys, are dropped.
	 */
	public final void keyPressed(int keyCode) {
		if (this.keysEnabled && this.slideOffset <= 0) {
			setKeyState(keyCode, true);
		}
	}

	/**
	 * Releases during a slide-in are dropped too, which is why the intro handler clears the keys
	 * itself.
	 */
	public final void keyReleased(int keyCode) {
		if (this.slideOffset > 0) {
			return;
		}
		setKeyState(keyCode, false);
	}

	/**
	 * Digit keys to 0 to 9 for the multi-tap table; any other code gives -1.
	 */
	private static int keyToDigit(int keyCode) {
		switch (keyCode) {
		case KEY_NUM0: return 0;
		case KEY_NUM1: return 1;
		case KEY_NUM2: return 2;
		case KEY_NUM3: return 3;
		case KEY_NUM4: return 4;
		case KEY_NUM5: return 5;
		case KEY_NUM6: return 6;
		case KEY_NUM7: return 7;
		case KEY_NUM8: return 8;
		case KEY_NUM9: return 9;
		default: return -1;
		}
	}

	/**
	 * Maps a key to an index in the key arrays: KeyMapper's result first, then digit keys to 7
	 * (KEY_NUM0) through 16 (KEY_NUM9). A press is counted in keyCounts and, when text input is
	 * on, also edits typedText.
	 */
	private static void setKeyState(int keyCode, boolean pressed) {
		int mapped = -1;
		switch (KeyMapper.mapKey(keyCode)) {
		case 0:
			mapped = 5;
			break;
		case 1:
			mapped = 6;
			break;
		case 2:
			mapped = 4;
			break;
		case 3:
			mapped = 3;
			break;
		case 4:
			mapped = 2;
			break;
		case 5:
			mapped = 0;
			break;
		case 6:
			mapped = 1;
			break;
		case 9:
			mapped = 17;
			break;
		default:
			break;
		}
		// Digit keys are looked up only when KeyMapper gave none of the listed values, so a code
		// both recognize keeps the KeyMapper index.
		if (mapped == -1) {
			switch (keyCode) {
			case KEY_NUM0:
				mapped = 7;
				break;
			case KEY_NUM1:
				mapped = 8;
				break;
			case KEY_NUM2:
				mapped = 9;
				break;
			case KEY_NUM3:
				mapped = 10;
				break;
			case KEY_NUM4:
				mapped = 11;
				break;
			case KEY_NUM5:
				mapped = 12;
				break;
			case KEY_NUM6:
				mapped = 13;
				break;
			case KEY_NUM7:
				mapped = 14;
				break;
			case KEY_NUM8:
				mapped = 15;
				break;
			case KEY_NUM9:
				mapped = 16;
				break;
			default:
				break;
			}
		}
		if (mapped != -1) {
			keyDown[mapped] = pressed;
		}
		if (pressed) {
			if (mapped != -1) {
				keyCounts[mapped]++;
			}
			if (textInputMode) {
				// Key code 9 deletes one character; resetting lastKeyTime makes the next digit
				// start a new character instead of cycling.
				if (keyCode == 9 && typedText.length() > 0) {
					typedText.deleteCharAt(typedText.length() - 1);
					lastKeyTime = 0L;
				}
				int digit = keyToDigit(keyCode);
				if (digit != -1) {
					long now = System.currentTimeMillis();
					final char[] chars = keyChars[digit];
					if (chars.length != 0) {
						// Multi-tap: cycle characters if same key pressed quickly
						if (now - lastKeyTime < 500L && lastKey == keyCode) {
							keyCycle = (keyCycle + 1) % chars.length;
							typedText.deleteCharAt(typedText.length() - 1);
						} else {
							keyCycle = 0;
						}

						if (typedText.length() < maxTextLength) {
							typedText.append(chars[keyCycle]);
						}

						lastKeyTime = now;
						lastKey = keyCode;
					}
				}
			}
		}
	}

	/**
	 * Moves the counted presses into keyPresses for the coming update and clears the counts. The
	 * loop adds the count each time before decrementing it, so 2 presses give 3; handlers only
	 * test for a value above 0.
	 */
	public static void updateKeyPresses() {
		for (int i = 0; i < keyPresses.length; ++i) {
			keyPresses[i] = 0;
		}
		for (int i = 0; i < keyPresses.length; ++i) {
			while (keyCounts[i] > 0) {
				keyPresses[i] += keyCounts[i]--;
			}
		}
	}

	/**
	 * Drops all pending and held keys so no key stays down after its release was missed.
	 */
	private static void clearKeys() {
		for (int i = 0; i < keyPresses.length; ++i) {
			keyCounts[i] = 0;
			keyPresses[i] = 0;
			keyDown[i] = false;
		}
	}

	/**
	 * The second image is centered on the screen center (176, 208); the first keeps a fixed left
	 * edge of 113 and is centered only vertically.
	 */
	private static void loadSplashAssets() {
		playwImage = ResourceLoader.instance().readImage("playw.png");
		playwWidth = playwImage.getWidth();
		playwHeight = playwImage.getHeight();
		playwX = 176 - (playwWidth >> 1);
		playwY = 208 - (playwHeight >> 1);
		zedImage = ResourceLoader.instance().readImage("zed.png");
		zedHeight = zedImage.getHeight();
		zedX = 113;
		zedY = 208 - (zedHeight >> 1);
	}

	/**
	 * Drops the splash images and asks for garbage collection, pausing 200 ms before the menu
	 * assets are loaded.
	 */
	private static void releaseSplash() {
		playwImage = null;
		zedImage = null;
		System.gc();
		try {
			Thread.sleep(200L);
		} catch (InterruptedException exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Each phase is timed from lastFrameTime, the real clock kept by elapsedSinceLastFrame.
	 */
	private void nextSplashPhase() {
		splashTime = this.lastFrameTime;
		++splashPhase;
	}

	/**
	 * Draws a right triangle of size rows: row i runs from x + i to x + size at y - i, so the base
	 * lies on y and the vertical side at x + size.
	 */
	private static void drawTriangle(Graphics g, int x, int y, int size) {
		for (int i = 0; i < size; ++i) {
			g.drawLine(x + i, y - i, x + size, y - i);
		}
	}

	/**
	 * Lines on every second pixel row and column across the area, leaving a mesh over the image
	 * beneath.
	 */
	private static void drawGrid(Graphics g, int x, int y, int width, int height) {
		int rows = height >> 1;
		for (int i = 0; i < rows; ++i) {
			g.drawLine(x, y + (i << 1), x + width, y + (i << 1));
		}
		int columns = width >> 1;
		for (int i = 0; i < columns; ++i) {
			g.drawLine(x + (i << 1), y, x + (i << 1), y + height);
		}
	}

	/**
	 * Draws only what the current phase adds; the screen is not cleared between phases, so earlier
	 * phases stay visible under later ones.
	 */
	private void paintSplash(Graphics g) {
		switch (splashPhase) {
		case 1:
			g.setColor(-6369778);
			g.fillRect(0, 0, 352, 416);
			g.drawImage(zedImage, zedX, zedY, 20);
			break;
		case 2:
			g.setColor(0);
			drawTriangle(g, zedX + 126 - 24, zedY + zedHeight, 24);
			// Four lines along the image edges grow by splashStep in both directions each update.
			g.drawLine(zedX - splashStep, zedY, zedX + 126 + splashStep, zedY);
			g.drawLine(zedX - splashStep, zedY + zedHeight, zedX + 126 + splashStep, zedY + zedHeight);
			g.drawLine(zedX, zedY - splashStep, zedX, zedY + zedHeight + splashStep);
			g.drawLine(zedX + 126, zedY - splashStep, zedX + 126, zedY + zedHeight + splashStep);
			break;
		case 3:
			g.setClip(0, 0, 352, 416);
			g.setColor(0);
			// One black rectangle per step around the image; since each paint adds one and nothing
			// clears them, the eighth step leaves the area outside the image covered.
			switch (splashStep) {
			case 0:
				g.fillRect(0, zedY + zedHeight, zedX, 416 - (zedY + zedHeight));
				return;
			case 1:
				g.fillRect(zedX, 0, 126, zedY);
				return;
			case 2:
				g.fillRect(zedX + 126, zedY + zedHeight, 352 - (zedX + 126), 416 - (zedY + zedHeight));
				return;
			case 3:
				g.fillRect(zedX + 126, 0, 352 - (zedX + 126), zedY);
				return;
			case 4:
				g.fillRect(0, zedY, zedX, zedHeight);
				return;
			case 5:
				g.fillRect(zedX, zedY + zedHeight, 126, 416 - (zedY + zedHeight));
				return;
			case 6:
				g.fillRect(0, 0, 126, zedY);
				return;
			case 7:
				g.fillRect(zedX + 126, zedY, 352 - (zedX + 126), zedHeight);
				return;
			default:
				return;
			}
		case 4:
			g.setColor(0);
			drawGrid(g, zedX, zedY, zedImage.getWidth(), zedHeight);
			break;
		case 5:
			g.setColor(0);
			g.drawImage(playwImage, playwX, playwY, 20);
			drawGrid(g, playwX, playwY, playwWidth, playwHeight);
			break;
		case 6:
			g.setColor(0);
			g.drawImage(playwImage, playwX, playwY, 20);
			break;
		default:
			break;
		}
	}

	/**
	 * Advances the phases on timers: 1500 ms for the first image, lines growing until they pass
	 * the image's left and top distances, eight rectangles 100 ms apart and a 1000 ms hold, then
	 * three 100 ms steps before the first load (state 1).
	 */
	private void updateSplash() {
		switch (splashPhase) {
		case 0:
			loadSplashAssets();
			nextSplashPhase();
			break;
		case 1:
			if (this.lastFrameTime - splashTime > 1500L) {
				nextSplashPhase();
			}
			break;
		case 2:
			splashStep += 10;
			if (splashStep > zedX && splashStep > zedY) {
				nextSplashPhase();
				splashStep = 0;
			}
			break;
		case 3:
			if (this.lastFrameTime - splashTime > 100L && splashStep < 8) {
				++splashStep;
				splashTime = this.lastFrameTime;
			}
			if (splashStep >= 8 && this.lastFrameTime - splashTime > 1000L) {
				nextSplashPhase();
			}
			break;
		case 4:
			if (this.lastFrameTime - splashTime > 100L) {
				nextSplashPhase();
			}
			break;
		case 5:
			if (this.lastFrameTime - splashTime > 100L) {
				nextSplashPhase();
			}
			break;
		case 6:
			if (this.lastFrameTime - splashTime > 100L) {
				nextSplashPhase();
			}
			break;
		case 7:
			this.setMode((byte) 1, System.currentTimeMillis());
			break;
		default:
			break;
		}
	}

	/**
	 * Keeps a single record: all old records are deleted before the name is written with writeUTF.
	 */
	private static void saveLanguage() {
		try {
			RecordStore store = RecordStore.openRecordStore("kakurolang", true);
			RecordEnumeration records = store.enumerateRecords(null, null, false);

			while (records.hasNextElement()) {
				store.deleteRecord(records.nextRecordId());
			}

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(languageName);
			byte[] data = bytes.toByteArray();
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Returns true when strings, and highStrings if a server feature needs them, were loaded;
	 * update then skips the language list.
	 */
	private static boolean loadLanguage() {
		try {
			RecordStore store = RecordStore.openRecordStore("kakurolang", false);
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			ByteArrayInputStream bytes = new ByteArrayInputStream(records.nextRecord());
			store.closeRecordStore();
			DataInputStream in = new DataInputStream(bytes);
			languageName = in.readUTF();
			int found = -1;

			// found stays -1 for an unknown name; with a server feature on, the index -1 throws
			// and the catch below falls back to the operator code.
			for (int i = 0; i < languageNames.length && found == -1; ++i) {
				if (languageName.equals(languageNames[i])) {
					strings = loadStrings(languageFiles[i]);
					found = i;
				}
			}

			if (ServerRequest.highScoresOn || ServerRequest.buyOn) {
				highStrings = loadStrings(extLanguageFiles[found]);
			}
			// highStrings is needed, and loaded, only when a server feature is on.
			return strings != null && (highStrings != null || !ServerRequest.highScoresOn && !ServerRequest.buyOn);
		} catch (Exception exception) {
			// no saved language: pick one from the operator code
			if (ServerRequest.operatorCode != null) {
				// Without a saved language the operator code chooses: prefixes 001, 027, 044 and
				// 353 pick the first language, 033, 049, 039 and 034 the second to fifth; any
				// other prefix or a null code loads nothing, so the language list is shown.
				if (!ServerRequest.operatorCode.startsWith("001") && !ServerRequest.operatorCode.startsWith("027") && !ServerRequest.operatorCode.startsWith("044")
						&& !ServerRequest.operatorCode.startsWith("353")) {
					if (ServerRequest.operatorCode.startsWith("033")) {
						strings = loadStrings(languageFiles[1]);
						languageName = languageNames[1];
						if (ServerRequest.highScoresOn || ServerRequest.buyOn) {
							highStrings = loadStrings(extLanguageFiles[1]);
						}
					} else if (ServerRequest.operatorCode.startsWith("049")) {
						strings = loadStrings(languageFiles[2]);
						languageName = languageNames[2];
						if (ServerRequest.highScoresOn || ServerRequest.buyOn) {
							highStrings = loadStrings(extLanguageFiles[2]);
						}
					} else if (ServerRequest.operatorCode.startsWith("039")) {
						strings = loadStrings(languageFiles[3]);
						languageName = languageNames[3];
						if (ServerRequest.highScoresOn || ServerRequest.buyOn) {
							highStrings = loadStrings(extLanguageFiles[3]);
						}
					} else if (ServerRequest.operatorCode.startsWith("034")) {
						strings = loadStrings(languageFiles[4]);
						languageName = languageNames[4];
						if (ServerRequest.highScoresOn || ServerRequest.buyOn) {
							highStrings = loadStrings(extLanguageFiles[4]);
						}
					}
				} else {
					strings = loadStrings(languageFiles[0]);
					languageName = languageNames[0];
					if (ServerRequest.highScoresOn || ServerRequest.buyOn) {
						highStrings = loadStrings(extLanguageFiles[0]);
					}
				}
			}
			return strings != null && (highStrings != null || !ServerRequest.highScoresOn && !ServerRequest.buyOn);
		}
	}

	/**
	 * Menu width leaves room for a soft-key icon plus 4 pixels on each side. Example: an icon 20
	 * wide gives 352 - 48 = 304.
	 */
	private void resetLayout() {
		if (tickSprite != null) {
			menuWidth = 352 - (tickSprite.frameWidth(1) + 4 << 1);
		}
		if (this.dialog != null) {
			this.dialog = null;
		}
	}

	/**
	 * Bottom bar with its soft-key icons; the right and center keys share the right corner, so the
	 * right key wins when both are set. Nothing is drawn while the dialog's selection is 2.
	 */
	private void paintSoftKeys(Graphics g) {
		if (this.dialog == null || this.dialog.selection != 2) {
			resetClip(g);
			drawBanner(g, 0, 416 - bannerHeight, 352);
			if (this.showLeftKey || this.showCenterKey || this.showRightKey) {
				if (this.showLeftKey) {
					this.drawLeftKey(g);
				}
				if (this.showRightKey) {
					this.drawRightKey(g);
				} else if (this.showCenterKey) {
					this.drawCenterKey(g);
				}
			}
			drawFrame(g, 0, 416 - bannerHeight);
		}
	}

	/**
	 * endX is an end coordinate, not a width: tiles banner.png from x up to endX, clipped to that
	 * span.
	 */
	public static void drawBanner(Graphics g, int x, int y, int endX) {
		g.setClip(x, y, endX - x, bannerHeight);
		int width = bannerImage.getWidth();
		for (int tileX = x; tileX < endX; tileX += width) {
			g.drawImage(bannerImage, tileX, y, 20);
		}
	}

	/**
	 * Outline of a full-width bar at y.
	 */
	public final void drawFrame(Graphics g, int x, int y) {
		resetClip(g);
		g.setColor(10704387);
		g.drawRect(x, y, 351, bannerHeight - 1);
	}

	/**
	 * In the music question (mode 1) a text label replaces the icon; its center is half the text
	 * width plus 2, which puts the label 2 pixels from the left edge.
	 */
	public final void drawLeftKey(Graphics g) {
		resetClip(g);
		if (mode != 1) {
			tickSprite.draw(g, 1, tickWidth >> 1,
					416 - (bannerHeight >> 1), (byte) 0, 3);
			return;
		}
		standardFont.drawText(g, strings[19],
				(standardFont.textWidth(strings[19].toCharArray()) >> 1) + 2,
				416 - (bannerHeight >> 1), 3);
	}

	public final void drawRightKey(Graphics g) {
		resetClip(g);
		tickSprite.draw(g, 3, 352 - (tickWidth >> 1),
				416 - (bannerHeight >> 1), (byte) 0, 3);
	}

	/**
	 * Drawn where the right key goes; in mode 1 a text label ends 2 pixels from the right edge.
	 */
	public final void drawCenterKey(Graphics g) {
		resetClip(g);
		if (mode != 1) {
			tickSprite.draw(g, 2, 352 - (tickWidth >> 1),
					416 - (bannerHeight >> 1), (byte) 0, 3);
			return;
		}
		standardFont.drawText(g, strings[20],
				352 - (standardFont.textWidth(strings[20].toCharArray()) >> 1) - 2,
				416 - (bannerHeight >> 1), 3);
	}

	public final void drawTitleLabel(Graphics g) {
		standardFont.drawText(g, "C", 352 - (tickWidth >> 1),
				416 - (bannerHeight >> 1), 3);
	}

	/**
	 * Switches the menu screen: lastMode -1 forces layoutMenu to rebuild, and the slide-in runs
	 * only when leaving the intro (3) for the main menu (2).
	 */
	private void changeMode(byte newMode, long time) {
		this.lastMode = -1;
		if (this.dialog != null) {
			this.dialog = null;
		}
		this.slideIn = mode == 3 && newMode == 2;
		mode = newMode;
		this.modeTime = time;
		this.resetLayout();
		if (mode == 11) {
			this.variant = RandomPicker.pick(0, 2);
		}
	}

	/**
	 * Counts non-empty entries without the title. layoutMenu appends at countMenuItems() + 1, so
	 * hasTitle must be set before the first append: with a title at 0 the count is 0 and the first
	 * entry goes to 1.
	 */
	private int countMenuItems() {
		int count = 0;
		for (int i = 0; i < this.menuItems.length; ++i) {
			if (!this.menuItems[i].equals("")) {
				++count;
			}
		}
		if (this.hasTitle) {
			--count;
		}
		return count;
	}

	private void clearMenu() {
		for (int i = 0; i < this.menuItems.length; ++i) {
			this.menuItems[i] = "";
		}
	}

	/**
	 * The title becomes the label whose language name is the selected entry, matched by identity.
	 */
	private void fillLanguageMenu() {
		for (int i = 0; i < languageNames.length; ++i) {
			if (this.selectedItem == languageNames[i]) {
				this.menuItems[0] = languageLabels[i];
			}
			this.menuItems[i + 1] = languageNames[i];
		}
	}

	/**
	 * Puts menuTop where the selection is visible with one row of look-ahead below, or at the end
	 * when it is the last entry. Example: 5 rows, menuIndex 7, not last: menuTop goes 1, 2, 3, 4
	 * and stops since 7 < 5 + 4 - 1.
	 */
	private void adjustMenuScroll() {
		if (this.menuIndex == 1) {
			this.menuTop = 1;
			return;
		}
		if (this.menuItems[this.menuIndex + 1].equals("")) {
			this.menuTop = this.menuIndex - this.visibleRows + 1;
			return;
		}
		this.menuTop = 1;
		while (this.menuIndex >= this.visibleRows + this.menuTop - 1) {
			++this.menuTop;
		}
	}

	/**
	 * Builds the entries, soft keys and geometry for the current mode once per mode change;
	 * drawScreen and updateOverlay call it every frame and it returns at once while lastMode
	 * matches.
	 */
	private void layoutMenu() {
		if (this.lastMode == mode) {
			return;
		}
		this.clearMenu();
		this.selectedItem = "";
		this.menuIndex = -1;
		if (state == 4) {
			switch (mode) {
			case 8:
				this.showLeftKey = true;
				this.showRightKey = true;
				this.showCenterKey = false;
				this.showBackground = false;
				this.slideIn = false;
				this.showCharacter = false;
				this.showMenuList = false;
				this.menuItems[0] = strings[0];
				this.hasTitle = true;
				this.menuItems[this.countMenuItems() + 1] = strings[19];
				this.menuItems[this.countMenuItems() + 1] = strings[20];
				// The preselected entry reflects the current music setting.
				this.selectedItem = musicOn ? strings[19] : strings[20];
				break;
			case 10:
				this.showLeftKey = true;
				this.showRightKey = false;
				this.showCenterKey = true;
				this.showBackground = false;
				this.showCharacter = false;
				this.showMenuList = false;
				this.keysEnabled = true;
				this.cursorSettled = true;
				this.menuItems[0] = strings[26];
				this.hasTitle = true;
				this.menuItems[this.countMenuItems() + 1] = strings[2];
				this.menuItems[this.countMenuItems() + 1] = strings[34];
				this.menuItems[this.countMenuItems() + 1] = strings[33];
				this.menuItems[this.countMenuItems() + 1] = strings[18];
				this.menuItems[this.countMenuItems() + 1] = strings[35];
				break;
			default:
				break;
			}
		} else {
			switch (mode) {
			case 0:
				this.showBackground = false;
				this.showLeftKey = true;
				this.showRightKey = false;
				this.showCenterKey = false;
				this.showCharacter = false;
				this.showMenuList = false;
				this.menuItems[0] = languageLabels[0];
				this.hasTitle = true;
				for (int i = 0; i < languageNames.length; ++i) {
					this.menuItems[i + 1] = languageNames[i];
				}
				this.keysEnabled = true;
				break;
			case 1:
				this.showBackground = false;
				this.showLeftKey = true;
				this.showRightKey = false;
				this.showCenterKey = true;
				this.slideIn = false;
				this.showCharacter = false;
				this.showMenuList = false;
				this.keysEnabled = true;
				this.cursorSettled = true;
				this.menuItems[0] = strings[0];
				this.hasTitle = true;
				break;
			case 2:
				this.showLeftKey = true;
				this.showRightKey = false;
				this.showCenterKey = false;
				this.showBackground = true;
				this.showCharacter = false;
				this.showMenuList = false;
				this.menuItems[0] = strings[30];
				this.hasTitle = true;
				this.menuItems[this.countMenuItems() + 1] = strings[8];
				this.menuItems[this.countMenuItems() + 1] = strings[10];
				if (ServerRequest.highScoresOn) {
					this.menuItems[this.countMenuItems() + 1] = strings[11];
				}
				if (ServerRequest.buyOn) {
					this.menuItems[this.countMenuItems() + 1] = strings[12];
				}
				this.menuItems[this.countMenuItems() + 1] = strings[13];
				this.menuItems[this.countMenuItems() + 1] = strings[17];
				this.menuItems[this.countMenuItems() + 1] = strings[3];
				break;
			case 3:
				this.showLeftKey = false;
				this.showRightKey = false;
				this.showCenterKey = false;
				this.showBackground = true;
				this.showCharacter = false;
				this.showMenuList = false;
				this.keysEnabled = true;
				this.cursorSettled = true;
				this.menuItems[0] = strings[24];
				this.hasTitle = true;
				break;
			case 4:
				this.characterX = 352
						- characterSprite.frameWidth(0)
						- 10;
				this.showLeftKey = true;
				this.showRightKey = true;
				this.showCenterKey = false;
				this.showBackground = true;
				this.showCharacter = false;
				this.showMenuList = false;
				this.menuItems[0] = strings[13];
				this.hasTitle = true;
				this.menuItems[this.countMenuItems() + 1] = strings[14];
				this.menuItems[this.countMenuItems() + 1] = strings[7];
				break;
			case 5:
				this.showLeftKey = true;
				this.showRightKey = true;
				this.showCenterKey = false;
				this.showBackground = true;
				this.showMenuList = false;
				this.menuItems[0] = strings[10];
				this.hasTitle = true;
				this.menuItems[this.countMenuItems() + 1] = strings[18];
				this.menuItems[this.countMenuItems() + 1] = strings[25];
				break;
			case 7:
				this.showBackground = true;
				this.showLeftKey = true;
				this.showRightKey = true;
				this.showCenterKey = false;
				this.showCharacter = false;
				this.showMenuList = false;
				for (int i = 0; i < languageNames.length; ++i) {
					this.menuItems[i + 1] = languageNames[i];
					// The title is the label of the saved language, whose entry is preselected
					// below.
					if (this.menuItems[i + 1].equals(languageName)) {
						this.menuItems[0] = languageLabels[i];
						this.hasTitle = true;
					}
				}
				if (languageName != null) {
					this.selectedItem = languageName;
				}
				break;
			case 8:
				this.showBackground = true;
				this.showLeftKey = true;
				this.showRightKey = false;
				this.showCenterKey = true;
				this.slideIn = false;
				this.showCharacter = false;
				this.showMenuList = false;
				this.menuItems[0] = strings[0];
				this.hasTitle = true;
				this.menuItems[this.countMenuItems() + 1] = strings[19];
				this.menuItems[this.countMenuItems() + 1] = strings[20];
				this.selectedItem = musicOn ? strings[19] : strings[20];
				break;
			case 9:
				this.showLeftKey = true;
				this.showRightKey = true;
				this.showCenterKey = false;
				this.showBackground = true;
				this.hasTitle = false;
				this.showMenuList = true;
				// Entries are the strings "1" to "20" without a title, so an entry's index equals
				// its level number.
				for (int i = 0; i < this.levelStats.length; ++i) {
					this.menuItems[this.countMenuItems() + 1] = String.valueOf(i + 1);
				}
				break;
			case 11:
				this.showLeftKey = true;
				this.showRightKey = false;
				this.showCenterKey = false;
				this.showBackground = true;
				this.hasTitle = false;
				this.showCharacter = true;
				this.showMenuList = true;
				// Result labels; drawTextRows puts the points, time penalty, hintPenalty and final
				// score beside rows 1 to 4.
				this.menuItems[countMenuItems() + 1] = (strings[7] + " "
						+ currentLevel + ":");
				this.menuItems[countMenuItems() + 1] = (strings[39] + ":");
				this.menuItems[countMenuItems() + 1] = (strings[40] + ":");
				this.menuItems[countMenuItems() + 1] = (strings[41] + ":");
				break;
			case 12:
				this.showLeftKey = true;
				this.showRightKey = true;
				this.showCenterKey = false;
				this.showBackground = true;
				this.slideIn = false;
				this.showCharacter = false;
				this.showMenuList = false;
				this.menuItems[0] = strings[11];
				this.hasTitle = true;
				this.menuItems[this.countMenuItems() + 1] = strings[27];
				this.menuItems[this.countMenuItems() + 1] = strings[28];
				break;
			case 13:
			case 14:
				this.showLeftKey = false;
				this.showRightKey = true;
				this.showCenterKey = false;
				this.showBackground = true;
				this.slideIn = false;
				this.showCharacter = false;
				this.showMenuList = false;
				this.menuItems[0] = highStrings[4];
				this.hasTitle = true;
				break;
			case 15:
				this.showLeftKey = true;
				this.showRightKey = false;
				this.showCenterKey = true;
				this.showBackground = true;
				this.hasTitle = false;
				this.showCharacter = false;
				this.showMenuList = true;
				break;
			case 16:
				this.characterX = 352
						- characterSprite.frameWidth(0)
						- 10;
				this.showLeftKey = true;
				this.showRightKey = true;
				this.showCenterKey = false;
				this.showBackground = true;
				this.showCharacter = false;
				this.showMenuList = false;
				break;
			case 17:
			case 18:
				this.showLeftKey = true;
				this.showRightKey = false;
				this.showCenterKey = false;
				this.showBackground = true;
				this.slideIn = false;
				this.showCharacter = false;
				this.showMenuList = false;
				this.menuItems[0] = highStrings[4];
				this.hasTitle = true;
				break;
			default:
				break;
			}
		}

		// Without a preselected entry the first entry is selected; otherwise its index is found
		// with equals.
		if (this.selectedItem.equals("")) {
			this.selectedItem = this.menuItems[1];
			this.menuIndex = 1;
		} else {
			for (int i = 0; i < this.menuItems.length && this.menuIndex == -1; ++i) {
				if (this.selectedItem.equals(this.menuItems[i])) {
					this.menuIndex = i;
				}
			}
		}
		// visibleRows starts as the full entry count; the layouts below lower it until the menu
		// fits.
		this.visibleRows = this.countMenuItems();
		this.menuCount = this.hasTitle ? this.visibleRows + 1 : this.visibleRows;
		this.lastMode = mode;

		// Level list with 41 pixel rows. Example with bannerHeight 30: 20 entries give 826 pixels,
		// shrunk by 41 until menuY + height < 384, leaving 211 pixels and 5 visible rows; menuY
		// becomes 130 + ((286 - 211 - 30) >> 1) = 152.
		if (mode == 9) {
			this.characterX = 352 - characterSprite.frameWidth(0) - 10;
			this.menuWidth = 352 - characterSprite.frameWidth(0) - 10;
			this.menuX = 5;
			this.numberWidth = standardFont.textWidth(String.valueOf(20).toCharArray());
			this.iconOffsetX = 3 + this.numberWidth + 4;
			this.iconBlockWidth = this.iconOffsetX + levelIconImage.getWidth() + 3;
			this.iconBlockX = this.menuX + (this.menuWidth - this.iconBlockWidth >> 1);
			this.menuY = 132;
			this.menuHeight = this.menuCount * 41 + 6;
			while (this.menuY + this.menuHeight >= 416 - bannerHeight - 2) {
				this.menuHeight -= 41;
				--this.visibleRows;
			}
			this.menuY = 130 + (286 - this.menuHeight - bannerHeight >> 1);
			this.slideOffset = 0;
		} else if (mode == 11) {
			this.menuWidth = 352 - characterSprite.frameWidth(0) - 10;
			this.menuX = 352 - characterSprite.frameWidth(0) - 5 - this.menuWidth >> 1;
			this.menuHeight = 256 - bannerHeight - 4;
			this.menuY = 162;
			this.lineHeight = this.menuHeight / 4;
			this.slideOffset = 0;
		} else if (mode == 13 || mode == 14 || mode == 17 || mode == 18) {
			this.menuWidth = 352 - (this.tickWidth << 1);
			this.menuX = 352 - this.menuWidth >> 1;
			this.menuHeight = this.totalHeight + bannerHeight;
			this.scrollable = false;
			while (416 - this.menuHeight - bannerHeight <= 0) {
				--this.menuHeight;
				this.scrollable = true;
			}
			this.menuY = 416 - this.menuHeight + 1 - bannerHeight;
			this.slideOffset = 0;
			if (this.scrollable) {
				this.scrollBarX = this.menuX + this.menuWidth + 2;
				this.scrollBarY = this.menuY + bannerHeight + 2;
				this.scrollBarHeight = this.menuHeight - bannerHeight - 4;
				this.scrollBarWidth = 2;
				this.thumbHeight = (this.menuHeight - bannerHeight) * (this.scrollBarHeight - 4) / this.totalHeight;
				// pageRows also counts the partly visible rows at both ends, hence the + 2.
				this.pageRows = (this.menuHeight - bannerHeight) / 60 + 2;
				if (this.pageRows > this.visibleRowCount) {
					--this.pageRows;
				}
				this.firstRow = 1;
				this.scrollPosition = 0;
				this.thumbY = 2;
				this.lastRow = this.firstRow + this.pageRows - 1;
			} else {
				this.firstRow = 1;
				this.pageRows = this.visibleRowCount;
				this.lastRow = this.visibleRowCount;
			}
			this.rowY = this.menuY + bannerHeight;
			if (this.firstRow < 1) {
				this.firstRow = 1;
			}
			// When fewer rows arrived than planned, lastRow shrinks and rowY moves down 60 for
			// each missing row.
			while (this.scoreRows.length < this.lastRow - this.firstRow + 1) {
				--this.lastRow;
				this.rowY += 60;
			}
		} else if (mode == 1) {
			this.menuWidth = 352;
			this.menuHeight = (416 - bannerHeight) / 3 - bannerHeight;
			this.menuX = 352 - this.menuWidth >> 1;
			this.menuY = 416 - bannerHeight - this.menuHeight >> 1;
			this.slideOffset = 0;
		} else {
			if (mode == 3) {
				this.menuWidth = 352;
			} else if (this.showLeftKey || this.showCenterKey) {
				this.menuWidth = 352 - (this.tickWidth << 1);
			}
			this.menuX = 352 - this.menuWidth >> 1;
			// Generic menus: one banner-high row per entry. The in-game menu drops rows until it
			// fits between the two bars; other menus, except the first language list, drop rows
			// until more than 160 pixels stay free above them.
			this.menuHeight = this.menuCount * bannerHeight;
			if (state == 4) {
				while (416 - this.menuHeight - (bannerHeight << 1) <= 0) {
					this.menuHeight -= bannerHeight;
					--this.visibleRows;
				}
			} else if (mode != 0) {
				while (416 - this.menuHeight - bannerHeight <= 160) {
					this.menuHeight -= bannerHeight;
					--this.visibleRows;
				}
			}
			// Bottom-aligned above the bottom bar; the intro (mode 3) sits at the bottom bar's
			// top. With slideIn the menu starts menuHeight lower and updateScrollY raises it.
			this.menuY = (mode == 3 ? 416 : 416 - this.menuHeight + 1) - bannerHeight;
			this.slideOffset = this.slideIn ? this.menuHeight : 0;
		}
		this.adjustMenuScroll();
	}

	/**
	 * Raises the menu 16 pixels per update until slideOffset is 0. Example: a 150 pixel menu
	 * arrives after 10 updates.
	 */
	private void updateScrollY() {
		if (this.slideOffset > 0) {
			this.slideOffset -= 16;
			if (this.slideOffset < 0) {
				this.slideOffset = 0;
			}
			this.listY = this.menuY + this.slideOffset;
		} else if (this.slideOffset == 0) {
			this.listY = this.menuY;
		}
	}

	/**
	 * Per-update menu work: keeps the layout current, advances the slide-in, ends the intro after
	 * 5000 ms of gameTime and runs the score submission of mode 15.
	 */
	private void updateOverlay() {
		this.layoutMenu();
		this.updateScrollY();
		if (mode == 3) {
			if (this.gameTime > this.modeTime + 5000L) {
				this.changeMode((byte) 2, this.gameTime);
			}
		} else if (mode == 15) {
			if (ServerRequest.highScoresOn) {
				// First completion never submitted: offer to submit; after a submission the
				// returned list is shown in mode 17.
				if (levelStats[currentLevel - 1][4] == 0) {
					int answer = MessageBox.show(highStrings[0], "", (byte) 0, (byte) 1,
							this, true, true, false);
					if (answer == 1) {
						resolveAlias(TeldariaMIDlet.playerName, standardFont,
								-9408400, buttonPaletteA,
								buttonPaletteB, buttonImage);
						// resolveAlias and submitScore can move to another mode on failure or
						// refusal; checking mode stops the flow there.
						if (mode != 15) {
							return;
						}
						submitScore(TeldariaMIDlet.playerName,
								highStrings, standardFont,
								-9408400, buttonPaletteA,
								buttonPaletteB, buttonImage);
						if (mode != 15) {
							return;
						}
						requestType = 1;
						changeMode((byte) 17, gameTime);
					} else if (answer == 2) {
						changeMode((byte) 2, gameTime);
					}
					return;
				}
				// A score better than the best recorded: the best is stored before asking, so the
				// offer is not repeated for this score.
				if (levelStats[currentLevel - 1][5] < finalScore) {
					levelStats[currentLevel - 1][5] = finalScore;
					int answer = MessageBox.show(highStrings[3], "", (byte) 0, (byte) 1, this, true, true, false);
					if (answer == 1) {
						resolveAlias(TeldariaMIDlet.playerName, standardFont,
								-9408400, buttonPaletteA,
								buttonPaletteB, buttonImage);
						if (mode == 15) {
							submitScore(TeldariaMIDlet.playerName,
									highStrings, standardFont,
									-9408400, buttonPaletteA,
									buttonPaletteB, buttonImage);
							if (mode == 15) {
								requestType = 1;
								changeMode((byte) 17, gameTime);
							} else {
								changeMode((byte) 2, gameTime);
							}
						} else {
							changeMode((byte) 2, gameTime);
						}
					} else if (answer == 2) {
						changeMode((byte) 2, gameTime);
					}
				} else {
					changeMode((byte) 2, gameTime);
				}
			} else {
				this.changeMode((byte) 2, this.gameTime);
			}
		}
	}

	/**
	 * Draws a right triangle 10 pixels wide at characterX: columns 0 to 8 are filled with the
	 * light color and have a border-colored pixel at their foot, and column 9 is a border-colored
	 * line.
	 */
	public final void drawCharacterTip(Graphics g, int y) {
		resetClip(g);
		for (int i = 0; i < 10; ++i) {
			if (i == 9) {
				g.setColor(10704387);
				g.fillRect(characterX + i, y, 1, i);
			} else {
				g.setColor(16577740);
				g.fillRect(characterX + i, y, 1, i);
				g.setColor(10704387);
				g.fillRect(characterX + i, y + i, 1, 1);
			}
		}
	}

	/**
	 * Places the character at y, or lower when there is room, so it touches the bottom banner.
	 * characterAnimation -1 draws a still frame, and other values play that animation.
	 */
	public final void drawCharacter(Graphics g, int y) {
		int width = characterSprite.frameWidth(0);
		g.setClip(0, 0, 352, 416 - bannerHeight);
		this.characterY = y;
		// Example: bannerHeight 30, a frame 200 high and y 130: 200 < 256, so characterY becomes
		// 186 and the figure touches the bottom bar.
		if (characterSprite.frameHeight(0) < 416 - bannerHeight - y) {
			this.characterY = 416 - bannerHeight - characterSprite.frameHeight(0);
		}
		if (characterAnimation == -1) {
			characterSprite.draw(g, 0, 352 - width, this.characterY, (byte) 0, 20);
			return;
		}
		characterSprite.drawAnimated(g, characterAnimation,
				System.currentTimeMillis(), 352 - width, this.characterY, true);
	}

	public final void drawBackdrop(Graphics g) {
		resetClip(g);
		if (!this.showBackground) {
			g.setColor(0);
			g.fillRect(0, 0, 352, 416);
			return;
		}
		g.drawImage(menuBackground, 0, 0, 20);
	}

	/**
	 * Title panel: in the music question a flat fill with two lines across the full width,
	 * elsewhere tiled banner.png with a border; the text is centered in both.
	 */
	public static void drawPanel(Graphics g, int x, int y, int width, int height, String text) {
		g.setClip(x, y, width, height);

		if (mode == 1) {
			g.setColor(16776355);
			g.fillRect(x, y, width, height);

			g.setColor(10704387);
			g.drawLine(0, y + 1, 352, y + 1);
			g.drawLine(0, y + height - 2, 352, y + height - 2);

			standardFont.drawText(g, text, x, y, width, height, 3);
			return;
		}
		for (int i = 0; bannerImage.getWidth() * i < width; i++) {
			g.drawImage(bannerImage, x + bannerImage.getWidth() * i, y, 20);
		}

		standardFont.drawText(g, text, x, y, width, height, 3);

		g.setColor(10704387);
		g.drawRect(x, y, width - 1, height - 1);
	}

	/**
	 * Result rows: label on the left, value right-aligned for rows 1 to 4, lineHeight apart.
	 */
	private void drawTextRows(Graphics g) {
		this.listCursorY = this.listY;
		resetClip(g);

		for (int i = this.menuTop; i < this.visibleRows + this.menuTop; ++i) {
			standardFont.drawText(g, this.menuItems[i], this.menuX + 4,
					this.listCursorY, this.menuWidth, this.lineHeight, 6);
			switch (i) {
			case 1:
				standardFont.drawText(g, String.valueOf(points), this.menuX,
						this.listCursorY, this.menuWidth - 4, this.lineHeight, 10);
				break;
			case 2:
				standardFont.drawText(g, String.valueOf(timePenalty), this.menuX,
						this.listCursorY, this.menuWidth - 4, this.lineHeight, 10);
				break;
			case 3:
				standardFont.drawText(g, String.valueOf(hintPenalty), this.menuX,
						this.listCursorY, this.menuWidth - 4, this.lineHeight, 10);
				break;
			case 4:
				standardFont.drawText(g, String.valueOf(this.levelStats[currentLevel - 1][2]), this.menuX,
						this.listCursorY, this.menuWidth - 4, this.lineHeight, 10);
				break;
			default:
				break;
			}

			this.listCursorY += this.lineHeight;
		}
		// The result dialog is created once, on the first paint after the mode change cleared it.
		if (dialog == null) {
			this.dialog = new MessageBox(strings[42 + this.variant],
					strings[38], (byte) 1, (byte) 0, this, true, false, false);
		}
	}

	/**
	 * Each 41 pixel row holds a 30 pixel block with the level number and icon, a tick over
	 * completed levels, and arrows around the selected row. The selected level's status picks the
	 * info dialog, created anew on every paint.
	 */
	private void drawLevelList(Graphics g) {
		this.listCursorY = this.listY + 6;

		for (int i = this.menuTop; i < this.visibleRows + this.menuTop; ++i) {
			resetClip(g);
			g.setColor(16577740);
			g.fillRect(this.iconBlockX, this.listCursorY,
					this.iconBlockWidth, 30);
			g.setColor(10704387);
			g.drawRect(this.iconBlockX, this.listCursorY,
					this.iconBlockWidth - 1, 29);
			standardFont.drawText(g, this.menuItems[i],
					this.iconBlockX + 3, this.listCursorY,
					this.numberWidth, 30, 3);
			g.drawImage(levelIconImage, this.iconBlockX + this.iconOffsetX,
					this.listCursorY + 4, 20);
			if (this.levelStats[i - 1][0] == 1) {
				resetClip(g);
				g.drawImage(tickImage, this.iconBlockX + this.iconOffsetX + 5,
						this.listCursorY + 1, 20);
			}
			if (this.menuItems[i].equals(this.selectedItem)) {
				int arrowY = this.listCursorY + this.arrowOffsetY;
				int blockX = this.menuX + (this.menuWidth - this.iconBlockWidth >> 1);
				if (blockX % 2 != 0) {
					++blockX;
				}

				int leftX = blockX - 3 - menuArrows.frameWidth(0);
				int rightX = leftX + menuArrows.frameWidth(0) + 3 + this.iconBlockWidth + 3;
				g.setClip(this.menuX + 3, this.listY, this.menuWidth - 6, this.menuHeight);
				menuArrows.draw(g, 0, leftX, arrowY, (byte) 0, 20);
				menuArrows.draw(g, 1, rightX, arrowY, (byte) 0, 20);
				if (this.levelStats[i - 1][0] == 0) {
					this.dialog = new MessageBox(strings[31], strings[5],
							(byte) 2, (byte) 0, this, false, false, false);
				} else if (this.levelStats[i - 1][0] == 1) {
					this.dialog = new MessageBox((this.levelStats[i - 1][2] + " " + strings[37]), strings[5],
							(byte) 2, (byte) 0, this, false, false, false);
				} else if (this.levelStats[i - 1][0] == 2) {
					this.dialog = new MessageBox(strings[32], strings[5],
							(byte) 2, (byte) 0, this, false, false, false);
				}
			}
			this.listCursorY += 41;
		}
	}

	/**
	 * Draws the scrollbar and thumb, then rows firstRow to lastRow from rowY, 60 pixels each and
	 * clipped to the menu: rank and name on the first line, country and score on the second. The
	 * player's row is highlighted and the others alternate colors.
	 */
	private void drawScoreRows(Graphics g) {
		this.listCursorY = this.listY + bannerHeight;
		resetClip(g);
		g.setColor(10835715);
		g.fillRect(this.scrollBarX + (4 - this.scrollBarWidth >> 1), this.scrollBarY, this.scrollBarWidth, this.scrollBarHeight - 2);
		g.setColor(13017146);
		g.fillRect(this.scrollBarX + 1 + (4 - this.scrollBarWidth >> 1), this.scrollBarY + 1, this.scrollBarWidth >> 1, this.scrollBarHeight - 2 - 1);
		g.fillRect(this.scrollBarX + (4 - this.scrollBarWidth >> 1), this.scrollBarY + this.scrollBarHeight - 2, this.scrollBarWidth, 1);
		g.setColor(10835715);
		g.drawRect(this.scrollBarX, this.thumbY + this.scrollBarY, 3, this.thumbHeight);
		g.setColor(16383641);
		g.fillRect(this.scrollBarX + 1, this.thumbY + this.scrollBarY + 1, 2, this.thumbHeight - 1);
		g.setClip(this.menuX, this.menuY, this.menuWidth, this.menuHeight);

		int y = this.rowY;

		for (int row = this.firstRow; row <= this.lastRow; ++row) {
			if (row == this.highlightRow) {
				g.setColor(16577740);
				g.fillRect(this.menuX, y, this.menuWidth, 60);
				g.setColor(10704387);
				if (row == 1) {
					g.drawLine(this.menuX, y + 60 - 1, this.menuX + this.menuWidth, y + 60 - 1);
				} else {
					g.drawRect(this.menuX, y, this.menuWidth - 1, 59);
				}
			} else {
				g.setColor(row % 2 == 0 ? 14733434 : 16776355);
				g.fillRect(this.menuX, y, this.menuWidth, 60);
			}

			standardFont.drawText(g, String.valueOf(this.scoreRows[row - 1].rank), this.menuX + 12, y + 4, 20);
			standardFont.drawText(g, this.scoreRows[row - 1].name, this.menuX + this.menuWidth - 12, y + 4, 24);
			standardFont.drawText(g, this.scoreRows[row - 1].country, this.menuX + 12, y + 33, 20);
			standardFont.drawText(g, String.valueOf(this.scoreRows[row - 1].score), this.menuX + this.menuWidth - 12, y + 33, 24);
			y += 60;
		}
	}

	/**
	 * Rows are banner-high; the selected row gets arrows 3 pixels outside its centered text.
	 * Example: text 81 wide gives textX 135, raised to the even 136.
	 */
	private void drawMenuItems(Graphics g) {
		resetClip(g);
		this.listCursorY = this.listY;
		if (this.hasTitle) {
			this.listCursorY += bannerHeight;
		}

		for (int i = this.menuTop; i < this.visibleRows + this.menuTop; ++i) {
			if (this.menuItems[i].equals(this.selectedItem)) {
				int arrowY = this.listCursorY + this.arrowOffsetY;
				int textWidth = standardFont
						.textWidth(this.menuItems[i].toCharArray());
				int textX = 352 - textWidth >> 1;
				if (textX % 2 != 0) {
					++textX;
				}

				int leftX = textX - 3 - menuArrows.frameWidth(0);
				int rightX = leftX + menuArrows.frameWidth(0) + 3 + textWidth + 3;
				g.setClip(this.menuX + 3, this.listY,
						this.menuWidth - 6, this.menuHeight);
				menuArrows.drawFrame(g, 0, leftX, arrowY, (byte) 0);
				menuArrows.drawFrame(g, 1, rightX, arrowY, (byte) 0);
			}
			resetClip(g);
			standardFont.drawText(g, this.menuItems[i], this.menuX,
					this.listCursorY, this.menuWidth, bannerHeight, 3);
			this.listCursorY += bannerHeight;
		}
	}

	/**
	 * Paints the menus by state and mode; layoutMenu runs first so the geometry matches the mode
	 * even before the next update.
	 */
	private void drawScreen(Graphics g) {
		this.layoutMenu();
		if (state == 4) {
			// In the in-game menu the level and time bar is redrawn only when flagged, and the
			// board area behind the menu is filled solid.
			if (redrawInfo) {
				drawBanner(g, 0, 0, 352);
				drawFrame(g, 0, 0);
				standardFont.drawText(g, strings[7] + ": " + currentLevel,
						2, 0, 352, bannerHeight, 6);
				String time = formatTime(this.elapsedTime);
				standardFont.drawText(g, time, 0, 0, 350, bannerHeight, 10);
				redrawInfo = false;
			}
			g.setClip(0, bannerHeight, 352, 416 - (bannerHeight << 1));
			g.setColor(293045);
			g.fillRect(0, bannerHeight, 352, 416 - (bannerHeight << 1));
			resetClip(g);
			g.setColor(16776355);
			g.fillRect(this.menuX, this.listY, this.menuWidth,
					this.menuHeight);
			if (this.hasTitle) {
				drawPanel(g, this.menuX, this.listY, this.menuWidth, bannerHeight,
						this.menuItems[0]);
			}
			this.drawMenuItems(g);
			g.setColor(10704387);
			g.drawRect(this.menuX, this.listY, this.menuWidth - 1,
					this.menuHeight - 1);
			this.paintSoftKeys(g);
			return;
		}
		if (mode == 3) {
			this.drawBackdrop(g);
			drawBanner(g, 0, 416 - bannerHeight, 352);
			drawPanel(g, this.menuX, this.listY, this.menuWidth, bannerHeight,
					this.menuItems[0]);
			drawFrame(g, 0, 416 - bannerHeight);
			return;
		}
		if (mode == 1) {
			this.drawBackdrop(g);
			drawBanner(g, 0, 416 - bannerHeight, 352);
			drawPanel(g, this.menuX, this.listY, this.menuWidth, this.menuHeight,
					this.menuItems[0]);
			this.drawLeftKey(g);
			this.drawCenterKey(g);
			drawFrame(g, 0, 416 - bannerHeight);
			return;
		}
		if (mode == 9) {
			this.drawBackdrop(g);
			resetClip(g);
			g.setColor(16776355);
			g.fillRect(this.menuX, this.listY, this.menuWidth, this.menuHeight);
			this.drawLevelList(g);
			resetClip(g);
			g.setColor(10704387);
			g.drawRect(this.menuX, this.listY, this.menuWidth - 1, this.menuHeight - 1);
			this.paintSoftKeys(g);
			return;
		}
		if (mode == 11) {
			this.drawBackdrop(g);
			if (this.hasTitle) {
				drawPanel(g, this.menuX, this.listY, this.menuWidth, bannerHeight,
						this.menuItems[0]);
			}
			resetClip(g);
			g.setColor(16776355);
			g.fillRect(this.menuX, this.listY, this.menuWidth, this.menuHeight);
			this.drawTextRows(g);
			g.setColor(10704387);
			g.drawRect(this.menuX, this.listY, this.menuWidth - 1, this.menuHeight - 1);
			return;
		}
		this.drawBackdrop(g);
		// Score lists draw their own rows instead of menu items, and only when high scores are on.
		if (mode != 13 && mode != 14 && mode != 17 && mode != 18) {
			resetClip(g);
			g.setColor(16776355);
			g.fillRect(this.menuX, this.listY, this.menuWidth,
					this.menuHeight);
			this.drawMenuItems(g);
		} else if (ServerRequest.highScoresOn) {
			this.drawScoreRows(g);
		}

		if (this.hasTitle) {
			drawPanel(g, this.menuX, this.listY, this.menuWidth, bannerHeight,
					this.menuItems[0]);
		}
		resetClip(g);
		g.setColor(10704387);
		if (this.menuHeight > 1) {
			g.drawRect(this.menuX, this.listY,
					this.menuWidth - 1, this.menuHeight - 1);
		}

		this.paintSoftKeys(g);
	}

	/**
	 * Each paint advances the bar one step of loadTotal: the fill is 172 * loadStep / loadTotal +
	 * 1 pixels, so step 7 of 7 gives 173. At the last step the screen is cleared and the count
	 * restarts.
	 */
	private void drawLoadingBar(Graphics g) {
		resetClip(g);
		if (state == 5 && loadStep == 0) {
			g.setColor(0);
			g.fillRect(0, 0, 352, 416);
		}

		++this.loadStep;
		if (this.loadStep > loadTotal) {
			this.loadStep = loadTotal;
		}

		g.setColor(16577740);
		g.fillRect(88, 401, 176, 6);
		g.setColor(10770179);
		g.drawRect(88, 401, 176, 6);
		if (loadTotal > 0) {
			g.setColor(10770179);
			this.progressWidth = 172 * this.loadStep / loadTotal + 1;
			g.fillRect(90, 403, this.progressWidth, 3);
		} else {
			this.loadStep = 0;
		}

		if (this.loadStep == loadTotal && this.loadStep != 0) {
			g.setColor(0);
			g.fillRect(0, 0, 352, 416);
			this.loadStep = 0;
		}
	}

	private void setSubState(byte newSubState, long time) {
		if (this.dialog != null) {
			this.dialog = null;
		}
		subState = newSubState;
		this.stateTime = time;
	}

	/**
	 * Only one board is saved. Any other level marked in progress (status 2) is set back to not
	 * started, with no time.
	 */
	private final void saveUserBoard() {
		for (int i = 0; i < this.levelStats.length; ++i) {
			if (currentLevel - 1 != i
					&& this.levelStats[i][0] == 2) {
				this.levelStats[i][0] = 0;
				this.levelStats[i][1] = 0;
			}
		}

		try {
			RecordStore store = RecordStore
					.openRecordStore("userkakuro", true);
			RecordEnumeration records = store.enumerateRecords(null,
					null, false);
			// The store keeps one record: old ones are deleted first.
			while (records.hasNextElement()) {
				store.deleteRecord(records.nextRecordId());
			}

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);

			// 1200 bytes in cell order, the layout loadLevel reads back.
			for (int offset = 0; offset < boardCells.length; offset += 12) {
				for (int i = 0; i < 12; ++i) {
					out.writeByte(boardCells[offset + i]);
				}
			}

			byte[] data = bytes.toByteArray();
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
			out.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * A level that is not completed becomes or stays in progress with its time so far, which
	 * elapsedTime holds. Completed levels keep their status and time.
	 */
	public final void saveLevelInfo() {
		if (this.levelStats[currentLevel - 1][0] != 1) {
			levelStats[currentLevel - 1][1] = this.elapsedTime;
			this.levelStats[currentLevel - 1][0] = 2;
		}

		try {
			RecordStore store = RecordStore.openRecordStore("infokakuro", true);
			RecordEnumeration records = store.enumerateRecords(null, null, false);

			while (records.hasNextElement()) {
				store.deleteRecord(records.nextRecordId());
			}

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);

			// Six ints per level, 480 bytes in all. Status and time are kept only for the current
			// level and completed ones; the rest are written as 0, so another level in progress is
			// saved as not started.
			for (int i = 0; i < this.levelStats.length; ++i) {
				if (currentLevel - 1 == i) {
					out.writeInt(this.levelStats[i][0]);
					out.writeInt(levelStats[i][1]);
				} else if (this.levelStats[i][0] == 1) {
					out.writeInt(this.levelStats[i][0]);
					out.writeInt(this.levelStats[i][1]);
				} else {
					out.writeInt(0);
					out.writeInt(0);
				}

				out.writeInt(this.levelStats[i][2]);
				out.writeInt(this.levelStats[i][3]);
				out.writeInt(this.levelStats[i][4]);
				out.writeInt(this.levelStats[i][5]);
			}

			byte[] data = bytes.toByteArray();
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Reads the six ints per level that saveLevelInfo writes. A missing store leaves every level
	 * at 0; a short record stops at the first level it cannot fill.
	 */
	private final void loadLevelInfo() {
		try {
			RecordStore store = RecordStore.openRecordStore("infokakuro", false);
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			ByteArrayInputStream bytes = new ByteArrayInputStream(records.nextRecord());
			store.closeRecordStore();
			DataInputStream in = new DataInputStream(bytes);

			for (int i = 0; i < this.levelStats.length; ++i) {
				this.levelStats[i][0] = in.readInt();
				this.levelStats[i][1] = in.readInt();
				this.levelStats[i][2] = in.readInt();
				this.levelStats[i][3] = in.readInt();
				this.levelStats[i][4] = in.readInt();
				this.levelStats[i][5] = in.readInt();
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Builds the board from the level file, links each input cell to its clues, counts empty cells
	 * and fills the given cells; then it restores the saved board for a level in progress or
	 * discards it for a completed one.
	 */
	private final void loadLevel() {
		for (int i = 0; i < boardCells.length; ++i) {
			boardCells[i] = 0;
			remainingCells = 0;
		}

		try {
			byte[] data = ResourceLoader.instance().readBytes(currentLevel + ".dat");
			ByteArrayInputStream bytes = new ByteArrayInputStream(data);
			DataInputStream in = new DataInputStream(bytes);

			// File format: one byte per cell in row order, where 10 is a blank cell, 0 or less a
			// clue whose down sum is the absolute value followed by a byte with its across sum,
			// and more than 0 an input cell with its solution digit. Then a count and that many
			// given-cell numbers.
			for (int offset = 0; offset < boardCells.length; offset += 12) {
				byte value = in.readByte();
				if (value == 10) {
					boardCells[offset] = 0;
				} else if (value <= 0) {
					boardCells[offset] = 1;
					if (value == 0) {
						boardCells[offset + 1] = value;
					} else {
						boardCells[offset + 1] = (byte) Math.abs(value);
					}

					byte downValue = in.readByte();
					if (downValue == 0) {
						boardCells[offset + 2] = 0;
					} else {
						boardCells[offset + 2] = (byte) Math.abs(downValue);
					}
				} else if (value > 0) {
					boardCells[offset] = 2;
					boardCells[offset + 1] = value;
					// The cell above links the down run: a clue above is the run's clue, and an
					// input cell above passes on its own link. Type 3 is assigned only after this
					// pass, so only types 1 and 2 occur here.
					if (boardCells[offset - 120] == 1) {
						boardCells[offset + 5] = (byte) cellNumberCol(offset);
						boardCells[offset + 4] = (byte) (cellNumberRow(offset) - 1);
					} else if (boardCells[offset - 120] == 2) {
						boardCells[offset + 5] = boardCells[offset - 120 + 5];
						boardCells[offset + 4] = boardCells[offset - 120 + 4];
					}

					// The same for the across run, using the cell to the left, 12 bytes back.
					if (boardCells[offset - 12] == 1) {
						boardCells[offset + 7] = (byte) (cellNumberCol(offset) - 1);
						boardCells[offset + 6] = (byte) cellNumberRow(offset);
					} else if (boardCells[offset - 12] == 2) {
						boardCells[offset + 7] = boardCells[offset - 12 + 7];
						boardCells[offset + 6] = boardCells[offset - 12 + 6];
					}

					// Each clue counts the empty cells of its down run in [9] and of its across
					// run in [10].
					boardCells[upperClueCell(offset) + 9]++;
					boardCells[leftClueCell(offset) + 10]++;
					++remainingCells;
				}
			}

			byte givenCount = in.readByte();

			// Given cells are filled through fillCell with their solution digit, so sums, empty
			// counts and digit masks include them.
			for (int i = 0; i < givenCount; ++i) {
				byte cellNumber = in.readByte();
				int cell = cellOffset(cellNumber);
				boardCells[cellNumber * 12] = 3;
				fillCell(cell, boardCells[cell + 1]);
			}

			// Input cells lose their solution digit so play starts empty; given cells keep theirs.
			for (int offset = 0; offset < boardCells.length; offset += 12) {
				if (boardCells[offset] == 2) {
					boardCells[offset + 1] = 0;
				}
			}

			bytes.close();
			in.close();
		} catch (IOException exception) {
			exception.printStackTrace();
		}

		// Replaying a completed level starts fresh: the saved board is deleted and status and time
		// reset, while score and counts stay.
		if (this.levelStats[currentLevel - 1][0] == 1) {
			try {
				RecordStore store = RecordStore.openRecordStore("userkakuro", true);
				RecordEnumeration records = store.enumerateRecords(null, null, false);
				while (records.hasNextElement()) {
					store.deleteRecord(records.nextRecordId());
				}

				store.closeRecordStore();
				this.levelStats[currentLevel - 1][0] = 0;
				this.levelStats[currentLevel - 1][1] = 0;
			} catch (Exception exception) {
				exception.printStackTrace();
				this.levelStats[currentLevel - 1][0] = 0;
				this.levelStats[currentLevel - 1][1] = 0;
			}
		} else if (this.levelStats[currentLevel - 1][0] == 2) {
			// In progress: the saved 1200 bytes replace the board, and each filled input cell
			// lowers remainingCells.
			try {
				RecordStore store = RecordStore.openRecordStore("userkakuro", false);
				RecordEnumeration records = store.enumerateRecords(null, null, false);
				ByteArrayInputStream bytes = new ByteArrayInputStream(records.nextRecord());
				DataInputStream in = new DataInputStream(bytes);

				for (int offset = 0; offset < boardCells.length; offset += 12) {
					for (int i = 0; i < 12; ++i) {
						boardCells[offset + i] = in.readByte();
					}

					if (boardCells[offset] == 2 && boardCells[offset + 1] != 0) {
						--remainingCells;
					}
				}

				store.closeRecordStore();
				in.close();
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * Pencil mode off and the bars scheduled for redraw; the top bar only while it is shown.
	 */
	private static void resetCursorState() {
		needsHintRedraw = true;
		pencilMode = false;
		needsPanelRedraw = topPanel;
	}

	/**
	 * Once per update: scroll offsets move 1 pixel toward their targets and the cursor 5 pixels
	 * along one axis, snapping onto the target. Example: from x 0 to 33 takes 7 updates (5, 10 up
	 * to 30, then 35 snaps to 33).
	 */
	private void animateCursor() {
		if (boardOffsetX == targetOffsetX && boardOffsetY == targetOffsetY
				&& cursorX == targetCursorX && cursorY == targetCursorY
				&& cursorSettled) {
			return;
		}

		if (boardOffsetX < targetOffsetX) {
			++boardOffsetX;
		} else if (boardOffsetX > targetOffsetX) {
			--boardOffsetX;
		}
		if (boardOffsetY < targetOffsetY) {
			++boardOffsetY;
		} else if (boardOffsetY > targetOffsetY) {
			--boardOffsetY;
		}
		if (cursorX < targetCursorX && cursorY == targetCursorY) {
			cursorX += 5;
			if (cursorX >= targetCursorX) {
				cursorX = targetCursorX;
				cursorCell = targetCell;
				cursorSettled = true;
			}
		} else if (cursorX > targetCursorX && cursorY == targetCursorY) {
			cursorX -= 5;
			if (cursorX <= targetCursorX) {
				cursorX = targetCursorX;
				cursorCell = targetCell;
				cursorSettled = true;
			}
		} else if (cursorY > targetCursorY && cursorX == targetCursorX) {
			cursorY -= 5;
			if (cursorY <= targetCursorY) {
				cursorY = targetCursorY;
				cursorCell = targetCell;
				cursorSettled = true;
			}
		} else if (cursorY < targetCursorY && cursorX == targetCursorX) {
			cursorY += 5;
			if (cursorY >= targetCursorY) {
				cursorY = targetCursorY;
				cursorCell = targetCell;
				cursorSettled = true;
			}
		} else {
			// If both coordinates differ the cursor jumps at once, and input stays blocked for 500
			// ms of gameTime.
			if (cursorY != targetCursorY && cursorX != targetCursorX) {
				cursorY = targetCursorY;
				cursorX = targetCursorX;
				cursorCell = targetCell;
				cursorJumpTime = gameTime;
			}
			if (gameTime >= cursorJumpTime + 500L) {
				cursorSettled = true;
			}
		}

		// A held direction key repeats the move as soon as the cursor settles.
		if (cursorSettled) {
			if (keyDown[2]) {
				this.moveSelection(2);
			} else if (keyDown[3]) {
				this.moveSelection(3);
			} else if (keyDown[0]) {
				this.moveSelection(0);
			} else if (keyDown[1]) {
				this.moveSelection(1);
			}
		}
	}

	/**
	 * Highlights the two clue cells of the runs the cursor is in and redraws their sums on top,
	 * then draws a 34 pixel cursor frame with red corners and rings, and in pencil mode the
	 * blinking marker of the current note slot.
	 */
	private void drawCursor(Graphics g) {
		g.setClip(boardScreenX, boardScreenY, boardViewWidth, boardViewHeight);
		int cell = cellOffset(cursorCell);
		if (boardCells[cell] == 2 || boardCells[cell] == 3) {
			int upperClue = upperClueCell(cell);
			int leftClue = leftClueCell(cell);
			int upperX = boardScreenX + boardOffsetX + cellScreenX(upperClue);
			int upperY = boardScreenY + boardOffsetY + cellScreenY(upperClue);
			cellSprite.drawFrame(g, 4, upperX + 2, upperY + 3, (byte) 0);
			numericSmallFont.drawText(g, String.valueOf(boardCells[upperClue + 1]), upperX + 2, upperY + 3 + 29, 68);
			int leftX = boardScreenX + boardOffsetX + cellScreenX(leftClue);
			int leftY = boardScreenY + boardOffsetY + cellScreenY(leftClue);
			cellSprite.drawFrame(g, 3, leftX + 3, leftY + 2, (byte) 0);
			numericSmallFont.drawText(g, String.valueOf(boardCells[leftClue + 2]), leftX + 3, leftY + 2, 29, 29, 24);
		}

		int x = cursorX + boardScreenX + boardOffsetX;
		int y = cursorY + boardScreenY + boardOffsetY;
		g.setColor(16187136);
		g.drawLine(x + 1, y, x + 33, y);
		g.drawLine(x, y + 1, x, y + 33);
		g.drawLine(x + 33, y + 1, x + 33, y + 33);
		g.drawLine(x + 1, y + 33, x + 33, y + 33);
		g.setColor(0xFF0000);
		g.drawLine(x, y, x, y);
		g.drawLine(x + 33, y, x + 33, y);
		g.drawLine(x, y + 33, x, y + 33);
		g.drawLine(x + 33, y + 33, x + 33, y + 33);
		g.drawRect(x + 1, y + 1, 31, 31);
		g.drawLine(x + 1, y - 1, x + 33, y - 1);
		g.drawLine(x - 1, y + 1, x - 1, y + 33);
		g.drawLine(x + 33 + 1, y + 1, x + 33 + 1, y + 33);
		g.drawLine(x + 1, y + 33 + 1, x + 33, y + 33 + 1);
		if (pencilMode && cursorBlink && boardCells[cell] == 2) {
			int quarterX = this.noteSlotX(cellQuarter, cursorCell)
					+ boardScreenX + boardOffsetX;
			int quarterY = this.noteSlotY(cellQuarter, cursorCell)
					+ boardScreenY + boardOffsetY;
			g.setColor(10704387);
			g.fillRect(quarterX, quarterY, 6, 12);
		}
	}

	/**
	 * Slots form a 2 by 2 grid: up and down move by 2 with wrap, right and left by 1 with wrap.
	 * Examples: slot 1 up gives 3, slot 4 down gives 2, slot 2 right gives 3.
	 */
	private static void moveNoteSlot(int direction) {
		switch (direction) {
		case 0:
			cellQuarter -= 2;
			if (cellQuarter < 1) {
				cellQuarter = (byte) (4 + cellQuarter);
			}
			break;
		case 1:
			cellQuarter += 2;
			if (cellQuarter > 4) {
				cellQuarter = (byte) (cellQuarter - 4);
			}
			break;
		case 2:
			cellQuarter++;
			if (cellQuarter > 4) {
				cellQuarter = 1;
			}
			break;
		case 3:
			cellQuarter--;
			if (cellQuarter < 1) {
				cellQuarter = 4;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Sets the target one cell in the direction (0 up, 1 down, 2 right, 3 left), wrapping to the
	 * opposite edge of the same row or column, and sets scroll targets so the cursor keeps a
	 * two-cell (66 pixel) margin from the view's edges.
	 */
	private void moveSelection(int direction) {
		boolean wrapped = false;

		switch (direction) {
		case 0:
			if (rowOf(targetCell) != 0) {
				targetCell -= 10;
			} else {
				targetCell = (byte) cellNumber(columnOf(targetCell), 9);
				wrapped = true;
			}
			break;
		case 1:
			if (rowOf(targetCell) != 9) {
				targetCell += 10;
			} else {
				targetCell = (byte) cellNumber(columnOf(targetCell), 0);
				wrapped = true;
			}
			break;
		case 2:
			if (columnOf(targetCell) != 9) {
				targetCell++;
			} else {
				// From column 9, minus 9 lands on column 0 of the same row.
				targetCell = (byte) (targetCell - 9);
				wrapped = true;
			}
			break;
		case 3:
			if (columnOf(targetCell) != 0) {
				targetCell--;
			} else {
				targetCell = (byte) (targetCell + 9);
				wrapped = true;
			}
			break;
		default:
			break;
		}

		if (scrollVertical) {
			if (cursorY + boardOffsetY < 66) {
				targetOffsetY = boardOffsetY + 33;
			}
			if (targetOffsetY > 0) {
				targetOffsetY = 0;
			}
			// Measured from the current cursor position; the offset is clamped to 0 at the top and
			// to -(331 - view) at the bottom.
			if (boardViewHeight - (cursorY + boardOffsetY + 33) < 66) {
				targetOffsetY = boardOffsetY - 33;
			}
			if (Math.abs(targetOffsetY) + boardViewHeight > 331) {
				targetOffsetY = -1 * (331 - boardViewHeight);
			}
		}
		if (scrollHorizontal) {
			if (cursorX + boardOffsetX < 66) {
				targetOffsetX = boardOffsetX + 33;
			}
			if (targetOffsetX > 0) {
				targetOffsetX = 0;
			}
			if (boardViewWidth - (cursorX + boardOffsetX + 33) < 66) {
				targetOffsetX = boardOffsetX - 33;
			}
			if (Math.abs(targetOffsetX) + boardViewWidth > 331) {
				targetOffsetX = -1 * (331 - boardViewWidth);
			}
		}

		// The first and last columns and rows snap the scroll fully to that edge.
		if (scrollHorizontal) {
			if (columnOf(targetCell) == 9) {
				targetOffsetX = -1 * (331 - boardViewWidth);
			} else if (columnOf(targetCell) == 0) {
				targetOffsetX = 0;
			}
		}

		if (scrollVertical) {
			if (rowOf(targetCell) == 9) {
				targetOffsetY = -1 * (331 - boardViewHeight);
			} else if (rowOf(targetCell) == 0) {
				targetOffsetY = 0;
			}
		}

		targetCursorX = cellPixelX(targetCell);
		targetCursorY = cellPixelY(targetCell);
		cursorSettled = false;

		// Wraps skip the animation: cursor and scroll jump straight to the target.
		if (wrapped) {
			cursorX = targetCursorX;
			cursorY = targetCursorY;
			boardOffsetX = targetOffsetX;
			boardOffsetY = targetOffsetY;
			cursorSettled = true;
			cursorCell = targetCell;
		}
	}

	// erases the notes of a cell by drawing the given cell frame over it
	private void eraseNotes(int cell, byte frame) {
		// Nothing is drawn when the cell has no notes; callers narrow the clip to erase only one
		// slot.
		if (boardCells[cell + 2] != 0 || boardCells[cell + 3] != 0) {
			cellSprite.drawFrame(boardGraphics, frame, cellScreenX(cell), cellScreenY(cell), (byte) 0);
		}
	}

	// erases the value of a cell by drawing the given cell frame over it
	private void eraseValue(int cell, byte frame) {
		// Nothing is drawn when the cell has no value.
		if (boardCells[cell + 1] != 0) {
			cellSprite.drawFrame(boardGraphics, frame, cellScreenX(cell), cellScreenY(cell), (byte) 0);
		}
	}

	/**
	 * Cell number from column x and row y, 0 to 99.
	 */
	private static int cellNumber(int x, int y) {
		return y * 10 + x;
	}

	/**
	 * Byte offset of the cell at column x, row y.
	 */
	private static int cellOffset(int x, int y) {
		return (y * 10 + x) * 12;
	}

	private static int cellOffset(int i) {
		return i * 12;
	}

	/**
	 * Column of a cell number.
	 */
	private static int columnOf(int i) {
		return i % 10;
	}

	/**
	 * Row of a cell number.
	 */
	private static int rowOf(int i) {
		return i / 10;
	}

	/**
	 * Column from a byte offset; loadLevel uses it to store clue positions.
	 */
	private static int cellNumberCol(int i) {
		return i / 12 % 10;
	}

	/**
	 * Row from a byte offset.
	 */
	private static int cellNumberRow(int i) {
		return i / 12 / 10;
	}

	/**
	 * Left pixel of a cell in the buffer at 33 pixels per cell. Example: cell 23 lies at (99, 66).
	 */
	private static int cellPixelX(int i) {
		return i % 10 * 33;
	}

	private static int cellPixelY(int i) {
		return i / 10 * 33;
	}

	/**
	 * Slots 1 and 3 are 4 pixels in, 2 and 4 are 24 pixels in; any other slot gives 0.
	 */
	private int noteSlotX(int quarter, int cell) {
		switch (quarter) {
		case 1:
		case 3:
			return cellPixelX(cell) + 4;
		case 2:
		case 4:
			return cellPixelX(cell) + 24;
		default:
			return 0;
		}
	}

	/**
	 * Slots 1 and 2 sit 3 pixels down, 3 and 4 19 pixels down.
	 */
	private int noteSlotY(int quarter, int cell) {
		switch (quarter) {
		case 1:
		case 2:
			return cellPixelY(cell) + 3;
		case 3:
		case 4:
			return cellPixelY(cell) + 19;
		default:
			return 0;
		}
	}

	/**
	 * Same as cellPixelX and cellPixelY, but from a byte offset.
	 */
	private static int cellScreenX(int offset) {
		return offset / 12 % 10 * 33;
	}

	private static int cellScreenY(int offset) {
		return offset / 12 / 10 * 33;
	}

	/**
	 * Clears bit value in the 16-bit mask stored high byte first at offset and offset + 1; a clue
	 * keeps the digits present in its down run at [3] and [4] and in its across run at [5] and
	 * [6]. Example: digit 9 is bit 9, so it lives in the first byte.
	 */
	private static void clearCandidate(int offset, int value) {
		int current = (boardCells[offset] & 0xff) << 8
				| boardCells[offset + 1] & 0xff;
		current &= ~(1 << value);
		boardCells[offset] = (byte) (current >> 8);
		boardCells[offset + 1] = (byte) (current & 0xff);
	}

	/**
	 * Sets the bit; digits 1 to 7 fall in the second byte, 8 and 9 in the first.
	 */
	private static void setCandidate(int offset, int value) {
		int current = (boardCells[offset] & 0xff) << 8 | boardCells[offset + 1]
				& 0xff;
		current |= 1 << value;
		boardCells[offset] = (byte) (current >> 8);
		boardCells[offset + 1] = (byte) (current & 0xff);
	}

	/**
	 * Only input cells take digits. A value replaces any earlier one through clearCell first, so
	 * fillCell's counters see an empty cell; in pencil mode the digit goes to the current note
	 * slot.
	 */
	private void enterDigit(int digit) {
		int cell = cellOffset(cursorCell);
		if (boardCells[cell] == 2) {
			if (!pencilMode) {
				if (boardCells[cell + 1] != 0 || boardCells[cell + 2] != 0 || boardCells[cell + 3] != 0) {
					clearCell(cell);
				}
				fillCell(cell, (byte) digit);
				return;
			}
			writeNote(cell, (byte) digit);
		}
	}

	/**
	 * Erases the drawn notes and zeroes both note bytes in two steps. Example: [2] = 0x35 becomes
	 * 0x05, then 0x00.
	 */
	private void clearCellNotes(int cell) {
		eraseNotes(cell, (byte) 2);
		byte notes = boardCells[cell + 2];
		if (notes >> 4 != 0) {
			boardCells[cell + 2] = (byte) (notes & 0xf);
		}
		notes = boardCells[cell + 2];
		if ((notes & 0xf) != 0) {
			boardCells[cell + 2] = (byte) (notes >> 4 << 4);
		}
		notes = boardCells[cell + 3];
		if (notes >> 4 != 0) {
			boardCells[cell + 3] = (byte) (notes & 0xf);
		}
		notes = boardCells[cell + 3];
		if ((notes & 0xf) != 0) {
			boardCells[cell + 3] = (byte) (notes >> 4 << 4);
		}
	}

	/**
	 * Clears the note in the current slot: the clip narrows to the slot's 6 by 12 pixels so
	 * drawing the blank frame erases only that slot, then the slot's nibble is zeroed.
	 */
	private void clearNote(int cell) {
		switch (cellQuarter) {
		case 1:
			if ((boardCells[cell + 2] >> 4) != 0) {
				boardGraphics.setClip(noteSlotX(cellQuarter, cursorCell),
						noteSlotY(cellQuarter, cursorCell), 6, 12);
				eraseNotes(cell, (byte) 2);
				boardCells[cell + 2] &= 0xf;
			}
			break;
		case 2:
			if ((boardCells[cell + 2] & 0xf) != 0) {
				boardGraphics.setClip(noteSlotX(cellQuarter, cursorCell),
						noteSlotY(cellQuarter, cursorCell), 6, 12);
				eraseNotes(cell, (byte) 2);
				boardCells[cell + 2] = (byte) ((boardCells[cell + 2] >> 4) << 4);
			}
			break;
		case 3:
			if ((boardCells[cell + 3] >> 4) != 0) {
				boardGraphics.setClip(noteSlotX(cellQuarter, cursorCell),
						noteSlotY(cellQuarter, cursorCell), 6, 12);
				eraseNotes(cell, (byte) 2);
				boardCells[cell + 3] &= 0xf;
			}
			break;
		case 4:
			if ((boardCells[cell + 3] & 0xf) != 0) {
				boardGraphics.setClip(noteSlotX(cellQuarter, cursorCell),
						noteSlotY(cellQuarter, cursorCell), 6, 12);
				eraseNotes(cell, (byte) 2);
				boardCells[cell + 3] = (byte) ((boardCells[cell + 3] >> 4) << 4);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Removes the value: erases it and the drawn notes (the note bytes stay, so they can be drawn
	 * again), clears the run errors and duplicates while the totals still include the digit, then
	 * subtracts it from both runs, counts the cell as empty again and clears its own error flags.
	 */
	private void clearCell(int cell) {
		if (boardCells[cell + 1] != 0) {
			eraseValue(cell, (byte) 2);
		}
		if (boardCells[cell + 2] != 0 || boardCells[cell + 3] != 0) {
			resetClip(boardGraphics);
			eraseNotes(cell, (byte) 2);
		}
		if (boardCells[cell + 1] != 0) {
			++remainingCells;
			byte digit = boardCells[cell + 1];
			boardCells[cell + 1] = 0;
			int upperClue = upperClueCell(cell);
			int leftClue = leftClueCell(cell);
			clearSumErrors(upperClue, leftClue, digit, cell);
			clearDuplicates(upperClue, leftClue, digit);
			subtractFromTotal(upperClue + 7, digit);
			subtractFromTotal(leftClue + 8, digit);
			boardCells[upperClue + 9]++;
			boardCells[leftClue + 10]++;
		}
		boardCells[cell + 10] = 0;
		boardCells[cell + 11] = 0;
		boardCells[cell + 8] = 0;
		boardCells[cell + 9] = 0;
	}

	/**
	 * Expects an empty cell. Adds the value to both run totals and lowers both empty counts,
	 * checks conflicts before adding the digit to the runs' masks so only earlier cells count as
	 * duplicates, and checks for a solved board once the last empty cell is filled.
	 */
	private void fillCell(int cell, byte value) {
		--remainingCells;
		int upperClue = upperClueCell(cell);
		int leftClue = leftClueCell(cell);
		boardCells[cell + 1] = value;
		addToTotal(upperClue + 7, value);
		addToTotal(leftClue + 8, value);
		boardCells[upperClue + 9]--;
		boardCells[leftClue + 10]--;
		showCellConflicts(upperClue, leftClue, value, cell);
		setCandidate(upperClue + 3, value);
		setCandidate(leftClue + 5, value);
		if (remainingCells == 0) {
			checkSolved();
		}
	}

	/**
	 * Redraws the notes at the cursor cell's position. A high nibble of 8 or 9 makes the byte
	 * negative, so the arithmetic shift gives -8 or -7 and is mapped back: 9 in slot 1 is 0x90,
	 * byte -112, and -112 >> 4 is -7.
	 */
	private void drawCellDigits(int cell) {
		for (int quarter = 1; quarter <= 4; ++quarter) {
			switch (quarter) {
			case 1:
				if ((boardCells[cell + 2] >> 4) != 0) {
					int digit = boardCells[cell + 2] >> 4;
					if (digit == -7) {
						digit = 9;
					} else if (digit == -8) {
						digit = 8;
					}
					boardGraphics.setClip(0, 0, 331, 331);
					numericSmallFont.drawText(boardGraphics,
							String.valueOf(digit), noteSlotX(quarter, cursorCell),
							noteSlotY(quarter, cursorCell), 6, 12, 20);
				}
				break;
			case 2:
				if ((boardCells[cell + 2] & 0xf) != 0) {
					boardGraphics.setClip(0, 0, 331, 331);
					numericSmallFont.drawText(boardGraphics,
							String.valueOf(boardCells[cell + 2] & 0xf),
							noteSlotX(quarter, cursorCell),
							noteSlotY(quarter, cursorCell), 6, 12, 20);
				}
				break;
			case 3:
				if ((boardCells[cell + 3] >> 4) != 0) {
					int digit = boardCells[cell + 3] >> 4;
					if (digit == -7) {
						digit = 9;
					} else if (digit == -8) {
						digit = 8;
					}
					boardGraphics.setClip(0, 0, 331, 331);
					numericSmallFont.drawText(boardGraphics,
							String.valueOf(digit), noteSlotX(quarter, cursorCell),
							noteSlotY(quarter, cursorCell), 6, 12, 20);
				}
				break;
			case 4:
				if ((boardCells[cell + 3] & 0xf) != 0) {
					boardGraphics.setClip(0, 0, 331, 331);
					numericSmallFont.drawText(boardGraphics,
							String.valueOf(boardCells[cell + 3] & 0xf),
							noteSlotX(quarter, cursorCell),
							noteSlotY(quarter, cursorCell), 6, 12, 20);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Stores the digit in the current slot after clearing it, draws it, then moves to the next
	 * slot; after slot 4 pencil mode ends.
	 */
	private void writeNote(int cell, byte digit) {
		clearNote(cell);

		switch (cellQuarter) {
		case 1:
			// The slot was just cleared by clearNote, so OR-ing in the digit leaves the other
			// nibble as it was.
			boardCells[cell + 2] = (byte) ((digit << 4) | boardCells[cell + 2]);
			break;
		case 2:
			// Keeps the high nibble and puts the digit in the low one.
			boardCells[cell + 2] = (byte) (((boardCells[cell + 2] >> 4) << 4) | digit);
			break;
		case 3:
			boardCells[cell + 3] = (byte) ((digit << 4) | boardCells[cell + 3]);
			break;
		case 4:
			boardCells[cell + 3] = (byte) (((boardCells[cell + 3] >> 4) << 4) | digit);
			break;
		default:
			break;
		}

		boardGraphics.setClip(0, 0, 331, 331);
		numericSmallFont.drawText(boardGraphics, String.valueOf(digit),
				noteSlotX(cellQuarter, cursorCell),
				noteSlotY(cellQuarter, cursorCell), 6, 12, 20);

		if (cellQuarter == 4) {
			needsHintRedraw = true;
			pencilMode = false;
			return;
		}
		moveNoteSlot(2);
	}

	/**
	 * Draws all four notes of a cell at that cell's own position, for layoutBoard; negative high
	 * nibbles are mapped as in drawCellDigits.
	 */
	private void drawCellNotes(int cell) {
		byte cellNumber = (byte) (cell / 12);
		int digit;

		if ((digit = boardCells[cell + 2] >> 4) != 0) {
			if (digit == -7) {
				digit = 9;
			} else if (digit == -8) {
				digit = 8;
			}
			numericSmallFont.drawText(boardGraphics, String.valueOf(digit),
					noteSlotX(1, cellNumber), noteSlotY(1, cellNumber), 6, 12, 20);
		}

		if ((digit = boardCells[cell + 2] & 0xf) != 0) {
			numericSmallFont.drawText(boardGraphics, String.valueOf(digit),
					noteSlotX(2, cellNumber), noteSlotY(2, cellNumber), 6, 12, 20);
		}

		if ((digit = boardCells[cell + 3] >> 4) != 0) {
			if (digit == -7) {
				digit = 9;
			} else if (digit == -8) {
				digit = 8;
			}
			numericSmallFont.drawText(boardGraphics, String.valueOf(digit),
					noteSlotX(3, cellNumber), noteSlotY(3, cellNumber), 6, 12, 20);
		}

		if ((digit = boardCells[cell + 3] & 0xf) != 0) {
			numericSmallFont.drawText(boardGraphics, String.valueOf(digit),
					noteSlotX(4, cellNumber), noteSlotY(4, cellNumber), 6, 12, 20);
		}
	}

	/**
	 * Called while the totals still include the digit, so it subtracts it itself. If the cell had
	 * a down sum error and the run without the digit is under its sum, or on it with no empty
	 * cell, the flag is cleared along the run, 120 bytes a row while cells are input or given, and
	 * cells left without errors return to the result font. The across run follows at 12 bytes a
	 * step.
	 */
	private void clearSumErrors(int upperClue, int leftClue, int digit, int cell) {
		int i = upperClue + 120;
		if (boardCells[cell + 8] == 1
				&& (boardCells[upperClue + 7] - digit < boardCells[upperClue + 1] || boardCells[upperClue + 7] - digit == boardCells[upperClue + 1]
						&& boardCells[upperClue + 9] == 0)) {
			for (; i < boardCells.length
					&& (boardCells[i] == 2 || boardCells[i] == 3); i += 120) {
				if (boardCells[i] == 2) {
					boardCells[i + 8] = 0;
					if (boardCells[i + 1] != 0 && boardCells[i + 8] == 0 && boardCells[i + 9] == 0 && boardCells[i + 10] == 0
							&& boardCells[i + 11] == 0) {
						eraseValue(i, (byte) 2);
						boardGraphics.setClip(0, 0, 331, 331);
						numericResultFont.drawText(boardGraphics,
								String.valueOf(boardCells[i + 1]),
								cellScreenX(i), cellScreenY(i), 34, 34, 3);
					}
				}
			}
		}

		int j = leftClue + 12;
		if (boardCells[cell + 9] == 1
				&& (boardCells[leftClue + 8] - digit < boardCells[leftClue + 2] || boardCells[leftClue + 8] - digit == boardCells[leftClue + 2]
						&& boardCells[leftClue + 10] == 0)) {
			for (; j < boardCells.length
					&& (boardCells[j] == 2 || boardCells[j] == 3); j += 12) {
				if (boardCells[j] == 2) {
					boardCells[j + 9] = 0;
					if (boardCells[j + 1] != 0 && boardCells[j + 8] == 0 && boardCells[j + 9] == 0 && boardCells[j + 10] == 0
							&& boardCells[j + 11] == 0) {
						eraseValue(j, (byte) 2);
						boardGraphics.setClip(0, 0, 331, 331);
						numericResultFont.drawText(boardGraphics,
								String.valueOf(boardCells[j + 1]),
								cellScreenX(j), cellScreenY(j), 34, 34, 3);
					}
				}
			}
		}
	}

	/**
	 * Runs after the totals and empty counts include the new digit. A run is in error when its
	 * total exceeds its sum, or falls short with no empty cell left; then every input cell in it
	 * gets the flag and is redrawn in the error font. Example: a sum of 10 with cells 3 and 9
	 * makes 12, so both are flagged.
	 */
	private void showCellConflicts(int upperClue, int leftClue, int digit, int cell) {
		int i = upperClue + 120;
		int j = leftClue + 12;

		if (boardCells[upperClue + 7] > boardCells[upperClue + 1]
				|| boardCells[upperClue + 7] < boardCells[upperClue + 1]
						&& boardCells[upperClue + 9] == 0) {
			for (; i < boardCells.length
					&& (boardCells[i] == 2 || boardCells[i] == 3); i += 120) {
				if (boardCells[i] == 2) {
					boardCells[i + 8] = 1;
					if (boardCells[i + 1] != 0) {
						eraseValue(i, (byte) 2);
						boardGraphics.setClip(0, 0, 331, 331);
						numericErrorFont.drawText(boardGraphics,
								String.valueOf(boardCells[i + 1]),
								cellScreenX(i), cellScreenY(i), 34, 34, 3);
					}
				}
			}
		}

		if (boardCells[leftClue + 8] > boardCells[leftClue + 2]
				|| boardCells[leftClue + 8] < boardCells[leftClue + 2]
						&& boardCells[leftClue + 10] == 0) {
			for (; j < boardCells.length
					&& (boardCells[j] == 2 || boardCells[j] == 3); j += 12) {
				if (boardCells[j] == 2) {
					boardCells[j + 9] = 1;
					if (boardCells[j + 1] != 0) {
						eraseValue(j, (byte) 2);
						boardGraphics.setClip(0, 0, 331, 331);
						numericErrorFont.drawText(boardGraphics,
								String.valueOf(boardCells[j + 1]),
								cellScreenX(j), cellScreenY(j), 34, 34, 3);
					}
				}
			}
		}

		// The run's mask does not yet hold the new digit, so a set bit means an earlier cell has
		// it: every input cell in the run with that digit, the new one included, is flagged as
		// duplicate.
		int k = upperClue + 120;
		int downRunBits = (boardCells[upperClue + 3] & 0xff) << 8
				| boardCells[upperClue + 3 + 1] & 0xff;
		if ((downRunBits & 1 << digit) != 0) {
			for (; k < boardCells.length
					&& (boardCells[k] == 2 || boardCells[k] == 3); k += 120) {
				if (boardCells[k] == 2 && boardCells[k + 1] == digit) {
					boardCells[k + 10] = 1;
					boardGraphics.setClip(0, 0, 331, 331);
					numericErrorFont.drawText(boardGraphics,
							String.valueOf(boardCells[k + 1]),
							cellScreenX(k), cellScreenY(k), 34, 34, 3);
				}
			}
		}

		k = leftClue + 12;
		int acrossRunBits = (boardCells[leftClue + 5] & 0xff) << 8
				| boardCells[leftClue + 5 + 1] & 0xff;
		if ((acrossRunBits & 1 << digit) != 0) {
			for (; k < boardCells.length
					&& (boardCells[k] == 2 || boardCells[k] == 3); k += 12) {
				if (boardCells[k] == 2 && boardCells[k + 1] == digit) {
					boardCells[k + 11] = 1;
					boardGraphics.setClip(0, 0, 331, 331);
					numericErrorFont.drawText(boardGraphics,
							String.valueOf(boardCells[k + 1]),
							cellScreenX(k), cellScreenY(k), 34, 34, 3);
				}
			}
		}

		// A cell free of all four flags is drawn in the result font.
		if (boardCells[cell + 8] == 0
				&& boardCells[cell + 9] == 0
				&& boardCells[cell + 10] == 0
				&& boardCells[cell + 11] == 0) {
			eraseValue(cell, (byte) 2);
			boardGraphics.setClip(0, 0, 331, 331);
			numericResultFont.drawText(boardGraphics, String.valueOf(digit),
					cellScreenX(cell), cellScreenY(cell), 34, 34, 3);
		}
	}

	/**
	 * Called after the cell's value is zeroed. For each run it counts cells still holding the
	 * digit: none removes the digit from the clue's mask, exactly one input cell loses its
	 * duplicate flag and is redrawn if clean, and two or more stay flagged.
	 */
	private void clearDuplicates(int upperClue, int leftClue, int digit) {
		int totalNum = 0;
		int remainingCell = 0;

		for (int i = upperClue + 120; i < boardCells.length
				&& (boardCells[i] == 2 || boardCells[i] == 3); i += 120) {
			if (boardCells[i + 1] == digit) {
				++totalNum;
				remainingCell = i;
			}
		}

		if (totalNum == 0) {
			clearCandidate(upperClue + 3, digit);
		} else if (totalNum == 1 && boardCells[remainingCell] == 2) {
			boardCells[remainingCell + 10] = 0;
			if (boardCells[remainingCell + 8] == 0
					&& boardCells[remainingCell + 9] == 0
					&& boardCells[remainingCell + 10] == 0
					&& boardCells[remainingCell + 11] == 0) {
				eraseValue(remainingCell, (byte) 2);
				boardGraphics.setClip(0, 0, 331, 331);
				numericResultFont.drawText(boardGraphics,
						String.valueOf(boardCells[remainingCell + 1]),
						cellScreenX(remainingCell),
						cellScreenY(remainingCell), 34, 34, 3);
			}
		}

		totalNum = 0;
		remainingCell = 0;

		for (int i = leftClue + 12; i < boardCells.length
				&& (boardCells[i] == 2 || boardCells[i] == 3); i += 12) {
			if (boardCells[i + 1] == digit) {
				++totalNum;
				remainingCell = i;
			}
		}

		if (totalNum == 0) {
			clearCandidate(leftClue + 5, digit);
			return;
		}
		if (totalNum == 1 && boardCells[remainingCell] == 2) {
			boardCells[remainingCell + 11] = 0;
			if (boardCells[remainingCell + 8] == 0
					&& boardCells[remainingCell + 9] == 0
					&& boardCells[remainingCell + 10] == 0
					&& boardCells[remainingCell + 11] == 0) {
				eraseValue(remainingCell, (byte) 2);
				boardGraphics.setClip(0, 0, 331, 331);
				numericResultFont.drawText(boardGraphics,
						String.valueOf(boardCells[remainingCell + 1]),
						cellScreenX(remainingCell),
						cellScreenY(remainingCell), 34, 34, 3);
			}
		}
	}

	/**
	 * Byte offset of the clue above, from the column [5] and row [4] that loadLevel stored.
	 */
	private int upperClueCell(int cell) {
		return cellOffset(boardCells[cell + 5], boardCells[cell + 4]);
	}

	/**
	 * Byte offset of the clue to the left, from [7] and [6].
	 */
	private int leftClueCell(int cell) {
		return cellOffset(boardCells[cell + 7], boardCells[cell + 6]);
	}

	/**
	 * Running totals live in the clue cell, at [7] for the down run and [8] for the across run.
	 */
	private static void subtractFromTotal(int location, int value) {
		boardCells[location] -= value;
	}

	private static void addToTotal(int location, int value) {
		boardCells[location] += value;
	}

	/**
	 * Minutes and seconds, each at least two digits. Example: 754000 ms gives 12:34 and 65000
	 * gives 01:05; a negative time gives --:--.
	 */
	private static String formatTime(long ms) {
		if (ms >= 0L) {
			int secs = (int) ms / 1000;
			int mins = secs / 60;
			secs %= 60;
			String minText = mins > 9 ? Integer.toString(mins)
					: "0" + Integer.toString(mins);
			String secText = secs > 9 ? Integer.toString(secs)
					: "0" + Integer.toString(secs);
			return minText + ":" + secText;
		}
		return "--:--";
	}

	/**
	 * Runs once no input cell is empty; the board counts as solved only if no input or given cell
	 * has an error flag, and then it is scored, saved and play moves to the solved substate.
	 */
	private void checkSolved() {
		boolean isSolved = true;
		for (int index = 0; index < boardCells.length
				&& isSolved; index += 12) {
			if ((boardCells[index] == 2
					|| boardCells[index] == 3)
					&& (boardCells[index + 8] == 1
							|| boardCells[index + 9] == 1
							|| boardCells[index + 10] == 1
							|| boardCells[index + 11] == 1)) {
				isSolved = false;
			}
		}

		if (isSolved) {
			scoreLevel();
			saveLevelInfo();
			setSubState((byte) 1, this.gameTime);
		}
	}

	/**
	 * Starts from 2000 points (500 if cheated), minus one per 3000 ms capped at the points, then
	 * 20 percent per earlier completion. Example: 300000 ms costs 100, leaving 1900; one earlier
	 * completion takes 380, giving 1520. From five earlier completions on the score is 0. Returns
	 * whether it beats the best submitted score.
	 */
	private boolean scoreLevel() {
		if (ServerRequest.highScoresOn) {
			ServerRequest.recordScore(elapsedTime);
		}
		points = !cheated ? 2000 : 500;
		characterAnimation = 1;
		maxPoints = points;
		timePenalty = -1 * (elapsedTime / 3000);
		if (Math.abs(timePenalty) > points) {
			timePenalty = -1 * points;
			maxPoints = 0;
		} else {
			maxPoints = maxPoints + timePenalty;
		}
		hintPenalty = -1 * (maxPoints * 20 * this.levelStats[currentLevel - 1][3] / 100);
		finalScore = maxPoints + hintPenalty;
		if (finalScore < 0) {
			finalScore = 0;
		}
		levelStats[currentLevel - 1][2] = finalScore;
		levelStats[currentLevel - 1][1] = elapsedTime;
		levelStats[currentLevel - 1][0] = 1;
		++this.levelStats[currentLevel - 1][3];
		return this.levelStats[currentLevel - 1][5] < finalScore;
	}

	/**
	 * Used by the network flows to give up; callers check mode afterwards to learn whether this
	 * happened.
	 */
	private void goToMenu() {
		this.setMode((byte) 2, this.gameTime);
		this.changeMode((byte) 2, this.gameTime);
	}

	private static void saveAlias() {
		TeldariaMIDlet.saveAlias();
	}

	/**
	 * Asks for a name. An empty entry returns to the main menu.
	 */
	private void enterName(StringBuffer buffer, String[] strings, TextFont font, int color, byte[] paletteA, byte[] paletteB, Image image) {
		this.enteredName = MessageBox.showInput(strings[5], this, (byte) 3, (byte) 8, true, true, false);
		if (!this.enteredName.equals("")) {
			this.submitName(buffer, strings, font, color, paletteA, paletteB, image);
			return;
		}
		this.goToMenu();
	}

	/**
	 * Body of a score submission: a type byte, the client fields (init is called before they are
	 * written), the client name after a one-byte length, then score, time in whole seconds and
	 * level number.
	 */
	private void writeScoreRequest(DataOutputStream stream) throws IOException {
		stream.writeByte(1);
		ServerRequest.init();
		stream.writeByte(ServerRequest.clientVersion);
		stream.writeByte(ServerRequest.clientBuild);
		stream.writeLong(ServerRequest.clientTime);
		stream.writeByte(5);
		stream.writeByte(ServerRequest.clientName.length());
		stream.write(ServerRequest.clientName.getBytes());
		stream.writeByte(3);
		stream.writeInt(finalScore);
		stream.writeInt(elapsedTime / 1000);
		stream.writeByte(currentLevel);
	}

	/**
	 * List request: type byte, requestType (anything but 1 or 2 is sent as 1) and one more byte.
	 */
	private void writeListRequest(DataOutputStream stream) throws IOException {
		stream.writeByte(2);
		if (requestType != 1 && requestType != 2) {
			requestType = 1;
			System.out.println("requestType err");
		}
		stream.writeByte(requestType);
		stream.writeByte(5);
	}

	/**
	 * Reads count, the player's rank, then count entries of name, 3-byte country, score and one
	 * unused int. If the player ranks below the list, the last entry is the player's own row.
	 */
	private void readScoreList(DataInputStream stream, ServerRequest request) throws IOException {
		byte count = stream.readByte();
		// An empty list leaves visibleRowCount and totalHeight as they were.
		if (count == 0) {
			scoreRows = new ScoreEntry[0];
		}
		if (count != 0) {
			int playerRank = stream.readInt();
			highlightRow = playerRank;
			scoreRows = new ScoreEntry[count];
			for (int i = 0; i < scoreRows.length; i++) {
				scoreRows[i] = new ScoreEntry();
				scoreRows[i].rank = i + 1;
				// stream wraps request.input and DataInputStream reads nothing ahead, so reading
				// the name straight from request.input keeps the byte order.
				scoreRows[i].name = ServerRequest.readString(request.input);
				byte[] code = new byte[3];
				stream.read(code);
				scoreRows[i].country = new String(code);
				scoreRows[i].score = stream.readInt();
				stream.readInt();
			}
			// the player's own row comes last when ranked below the list
			if (playerRank > count) {
				scoreRows[count - 1].rank = playerRank;
				highlightRow = count;
			}
			// Shows up to 5 rows, or 6 when the player's row comes after the top 5. Example: 6
			// rows with the player last gives 6 rows and totalHeight 360.
			visibleRowCount = highlightRow <= 5 ? (scoreRows.length > 5 ? 5
					: scoreRows.length)
					: (scoreRows.length > 5 ? 6 : scoreRows.length);
			totalHeight = visibleRowCount * 60;
		}
	}

	/**
	 * Reads the first record into memory and returns a stream over it; any failure, such as a
	 * missing store, returns null.
	 */
	private static DataInputStream openRecord(String recordStoreName) {
		DataInputStream settings = null;
		try {
			RecordStore rs = RecordStore.openRecordStore(recordStoreName, false);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			byte[] data = re.nextRecord();
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			settings = new DataInputStream(bis);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		return settings;
	}

	/**
	 * Loads the saved alias into playerName. With none, asks whether to go on (answer 2 returns to
	 * the menu), then sends type 3 requests until one is settled: result 0 leads to name entry,
	 * and other results go to handleResponse, which may ask for another try.
	 */
	private void resolveAlias(StringBuffer buffer, TextFont font, int color, byte[] paletteA, byte[] paletteB, Image image) {
		DataInputStream istream = openRecord("Alias");
		if (istream != null) {
			try {
				String aliasText = istream.readUTF();
				TeldariaMIDlet.playerName = new StringBuffer(aliasText);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (TeldariaMIDlet.playerName.toString().equals("")) {
			if (MessageBox.show(highStrings[2], "",
					(byte) 0, (byte) 1, this, true, true,
					false) == 2) {
				this.goToMenu();
				return;
			}
			try {
				boolean done = false;
				while (!done) {
					ServerRequest request = new ServerRequest((byte) 3,
							new ByteArrayOutputStream());
					Thread thread = new Thread(request);
					thread.start();
					MessageBox.show(highStrings[8], "", (byte) 0,
							(byte) 2, this, thread, false, false, false);
					// Result 0 here means a new name has to be entered, which enterName then
					// handles.
					if (request.resultCode == 0) {
						done = true;
						TeldariaMIDlet.playerName.delete(0,
								TeldariaMIDlet.playerName.length());
						// Stream and connection are closed on every pass, before the name prompt
						// or the next request.
						if (request.input != null) {
							request.input.close();
						}
						if (request.connection != null) {
							request.connection.close();
						}
						System.gc();
						enterName(TeldariaMIDlet.playerName,
								highStrings, font, 16777215, paletteA,
								paletteB, buttonImage);
						continue;
					}
					done = handleResponse(buffer, request,
							highStrings, font, color, paletteA, paletteB,
							image);
					if (request.input != null) {
						request.input.close();
					}
					if (request.connection != null) {
						request.connection.close();
					}
					System.gc();
				}
			} catch (Exception e) {
				MessageBox.show("-6: " + highStrings[7],
						highStrings[7],
						(byte) 0, (byte) 0, this, true, true,
						false);
			}
		}
	}

	/**
	 * Sends the entered name. On success it becomes playerName and is saved as the alias.
	 */
	private void submitName(StringBuffer buffer, String[] strings, TextFont font, int color, byte[] paletteA, byte[] paletteB, Image image) {
		try {
			boolean done = false;
			// Loops while handleResponse asks for another try, such as after the player accepts a
			// server-proposed alias, which then becomes enteredName.
			while (!done) {
				ServerRequest request = new ServerRequest((byte) 2, new ByteArrayOutputStream());
				Thread thread = new Thread(request);
				// The body is written before thread.start(), so the request thread sees it
				// complete.
				request.output.write(this.enteredName.getBytes());
				thread.start();
				MessageBox.show(strings[6], "", (byte) 0, (byte) 2, this, thread, false, false, false);
				if (request.resultCode == 0) {
					TeldariaMIDlet.playerName.delete(0, TeldariaMIDlet.playerName.length());
					TeldariaMIDlet.playerName.insert(0, this.enteredName);
					saveAlias();
					done = true;
				} else {
					done = this.handleResponse(buffer, request, strings, font, color, paletteA, paletteB, image);
				}
				if (request.input != null) {
					request.input.close();
				}
				if (request.connection != null) {
					request.connection.close();
				}
				System.gc();
			}
		} catch (Exception exception) {
			MessageBox.show("-6: " + strings[7], strings[7], (byte) 0, (byte) 0, this, true, true, false);
		}
	}

	/**
	 * Sends the score as a type 0 request and, on success, reads the returned list for mode 17;
	 * failures go through handleResponse, which decides whether to send again.
	 */
	private void submitScore(StringBuffer buffer, String[] strings, TextFont font, int color, byte[] paletteA, byte[] paletteB, Image image) {
		ServerRequest request = null;
		try {
			boolean done = false;
			while (!done) {
				request = new ServerRequest((byte) 0, new ByteArrayOutputStream());
				Thread thread = new Thread(request);
				DataOutputStream stream = new DataOutputStream(request.output);
				this.writeScoreRequest(stream);
				thread.start();
				MessageBox.show(strings[6], "", (byte) 0,
						(byte) 2, this, thread, false, false, false);
				stream.close();
				if (request.resultCode == 0) {
					this.readScoreList(new DataInputStream(request.input), request);
					// The score is submitted: later completions offer only a new best.
					this.levelStats[currentLevel - 1][4] = 1;
					this.levelStats[currentLevel - 1][5] = finalScore;
					saveLevelInfo();
					done = true;
				} else {
					done = this.handleResponse(buffer, request, strings, font, color, paletteA, paletteB, image);
				}
				if (request.input != null) {
					request.input.close();
				}
				if (request.connection != null) {
					request.connection.close();
				}
				System.gc();
			}
		} catch (Exception exception) {
			// A list cut short throws while it is read, before the loop closes its stream and
			// connection.
			request.close();
			MessageBox.show("-6: " + strings[7], strings[7], (byte) 0, (byte) 0, this, true, true, false);
			this.goToMenu();
		}
	}

	/**
	 * The same exchange for a list alone (type 1), with requestType choosing which list.
	 */
	private void fetchScoreList(StringBuffer buffer, String[] strings, TextFont font, int color, byte[] paletteA, byte[] paletteB,
			Image image) {
		ServerRequest request = null;
		try {
			boolean done = false;
			while (!done) {
				request = new ServerRequest((byte) 1, new ByteArrayOutputStream());
				Thread thread = new Thread(request);
				DataOutputStream stream = new DataOutputStream(request.output);
				this.writeListRequest(stream);
				thread.start();
				MessageBox.show(strings[6], "", (byte) 0, (byte) 2, this, thread, false, false, false);
				stream.close();
				if (request.resultCode == 0) {
					this.readScoreList(new DataInputStream(request.input), request);
					done = true;
				} else {
					done = this.handleResponse(buffer, request, strings, font, color, paletteA, paletteB, image);
				}
				if (request.input != null) {
					request.input.close();
				}
				if (request.connection != null) {
					request.connection.close();
				}
				System.gc();
			}
		} catch (Exception exception) {
			// A list cut short throws while it is read, before the loop closes its stream and
			// connection.
			request.close();
			MessageBox.show("-6: " + strings[7], strings[7], (byte) 0, (byte) 0, this, true, true, false);
			this.goToMenu();
		}
	}

	/**
	 * Maps a failed result code to the next step. true ends the caller's loop (menu, name entry or
	 * alias adopted); false makes it send again, which happens after accepting an offered alias,
	 * choosing to retry an error, or registering a new name under code 7.
	 */
	private boolean handleResponse(StringBuffer buffer, ServerRequest request, String[] strings, TextFont font, int color, byte[] paletteA, byte[] paletteB, Image image)
			throws Exception {
		String alias;
		switch (request.resultCode) {
		case 1:
			MessageBox.show(strings[9], "", (byte) 0, (byte) 0, this, true, true, false);
			this.goToMenu();
			return true;

		case 2:
			MessageBox.show(strings[10], "", (byte) 0, (byte) 0, this, true, true, false);
			this.enterName(buffer, strings, font, color, paletteA, paletteB, image);
			return true;

		case 3:
			alias = ServerRequest.readString(request.input).toUpperCase();
			if (MessageBox.show(strings[11] + " " + alias, "", (byte) 0, (byte) 1, this, true, true, false) == 2) {
				this.enterName(buffer, strings, font, color, paletteA, paletteB, image);
				return true;
			}
			// On confirming an alias the loop retries, and the next request sends this alias as
			// the name.
			this.enteredName = alias;
			break;

		case 4:
			alias = ServerRequest.readString(request.input).toUpperCase();
			MessageBox.show(strings[13] + " " + alias, "", (byte) 0, (byte) 0, this, true, false, false);
			TeldariaMIDlet.playerName.delete(0, TeldariaMIDlet.playerName.length());
			TeldariaMIDlet.playerName.insert(0, alias);
			saveAlias();
			return true;

		case 5:
			MessageBox.show(strings[12], "", (byte) 0, (byte) 0, this, true, true, false);
			this.enteredName = "";
			this.goToMenu();
			return true;

		case 6:
			// The first byte of the reply is shown as an error number before the message.
			if (MessageBox.show(String.valueOf((byte) request.input.read()) + ": " + strings[7] + ". " + strings[14],
					strings[7], (byte) 0, (byte) 1, this, true, true, false) == 2) {
				this.enteredName = "";
				this.goToMenu();
				return true;
			}
			break;

		case 7:
			if (MessageBox.show(strings[1], "", (byte) 0, (byte) 1, this, true, true, false) == 1) {
				TeldariaMIDlet.playerName.delete(0, TeldariaMIDlet.playerName.length());
				saveAlias();
				this.enterName(buffer, strings, font, color, paletteA, paletteB, image);
				// Registered again: the caller sends its request once more under the new name.
				return TeldariaMIDlet.playerName.length() == 0;
			} else {
				this.enteredName = "";
				TeldariaMIDlet.playerName.delete(0, TeldariaMIDlet.playerName.length());
				saveAlias();
				this.goToMenu();
			}
			return true;

		default:
			if (MessageBox.show(strings[7] + ". " + strings[14], strings[7], (byte) 0, (byte) 1, this, true, true, false) == 2) {
				this.enteredName = "";
				this.goToMenu();
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * Builds a payload from the operator code (first three characters as a number, the rest as hex
	 * bytes) plus fixed fields, encrypts it and hex-encodes it into the dat parameter of a server
	 * URL for platformRequest; the loop then stops and the midlet is marked inactive. Errors other
	 * than IOException reach the caller.
	 */
	private void openPurchaseLink() throws Exception {
		try {
			int prefix = Integer.parseInt(ServerRequest.operatorCode.substring(0, 3));
			byte[] number = hexToBytes(ServerRequest.operatorCode.substring(3));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeShort(prefix);
			out.write(number);
			out.write(67);
			out.write(1);
			out.writeInt(1001);
			String data = toHex(encryptBlocks(bytes.toByteArray()), false);
			this.midlet.platformRequest(ServerRequest.getUrl(1) + "?dat=" + data);
			running = false;
			this.midlet.active = false;
		} catch (IOException exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Two hex characters per byte; an odd trailing character is ignored. Example: "0A1F" gives
	 * {10, 31}.
	 */
	private static byte[] hexToBytes(String hex) {
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; ++i) {
			int start = i * 2;
			result[i] = (byte) Integer.parseInt(hex.substring(start, start + 2), 16);
		}
		return result;
	}

	/**
	 * Zero-pads to a multiple of 8 and encrypts each 8-byte block on its own. Example: 13 bytes
	 * become 2 blocks of 16 bytes; empty input gives an empty array.
	 */
	private static byte[] encryptBlocks(byte[] data) {
		int blocks = data.length / 8;
		if (data.length % 8 > 0) {
			++blocks;
		}
		byte[] padded = new byte[blocks * 8];
		byte[] result = new byte[padded.length];
		System.arraycopy(data, 0, padded, 0, data.length);
		for (int i = 0; i < blocks; ++i) {
			System.arraycopy(xteaBlock(padded, i * 8, false), 0, result, i * 8, 8);
		}
		return result;
	}

	/**
	 * One 8-byte block through 32 XTEA-style rounds, reading and writing two little-endian 32-bit
	 * words. The top byte needs no mask because shifting it by 24 drops its sign-extended bits.
	 * Decryption starts sum where 32 encryption rounds leave it and runs the rounds in reverse.
	 */
	private static byte[] xteaBlock(byte[] data, int offset, boolean decrypt) {
		int v0 = data[offset++] & 0xff | (data[offset++] & 0xff) << 8 | (data[offset++] & 0xff) << 16 | data[offset++] << 24;
		int v1 = data[offset++] & 0xff | (data[offset++] & 0xff) << 8 | (data[offset++] & 0xff) << 16 | data[offset] << 24;
		int rounds = 32;
		if (!decrypt) {
			int sum = 0;
			while (rounds-- > 0) {
				v0 += (v1 << 4 ^ v1 >> 5) + v1 ^ sum + xteaKey[sum & 3];
				sum -= 1640531527;
				v1 += (v0 << 4 ^ v0 >> 5) + v0 ^ sum + xteaKey[sum >> 11 & 3];
			}
		} else {
			int sum = -957401312;
			while (rounds-- > 0) {
				v1 -= (v0 << 4 ^ v0 >> 5) + v0 ^ sum + xteaKey[sum >> 11 & 3];
				sum += 1640531527;
				v0 -= (v1 << 4 ^ v1 >> 5) + v1 ^ sum + xteaKey[sum & 3];
			}
		}
		byte[] result = new byte[8];
		result[0] = (byte) v0;
		result[1] = (byte) (v0 >>> 8);
		result[2] = (byte) (v0 >>> 16);
		result[3] = (byte) (v0 >>> 24);
		result[4] = (byte) v1;
		result[5] = (byte) (v1 >>> 8);
		result[6] = (byte) (v1 >>> 16);
		result[7] = (byte) (v1 >>> 24);
		return result;
	}

	/**
	 * Two upper-case hex digits per byte, each optionally followed by a space. Example: {10, -1}
	 * gives "0AFF".
	 */
	private static String toHex(byte[] data, boolean spaced) {
		StringBuffer buffer = new StringBuffer(data.length * 2);
		for (int i = 0; i < data.length; ++i) {
			int value = data[i] & 0xff;
			if (value < 16) {
				buffer.append('0');
			}
			buffer.append(Integer.toHexString(value));
			if (spaced) {
				buffer.append(' ');
			}
		}
		return buffer.toString().toUpperCase();
	}
}
