/*
 * Plays puzzle 1 through the keypad, each test starting where the one before left the game. Setup
 * reads the solution and given cells from the level file. The checks compare these with
 * boardCells, where each cell takes 12 bytes: byte 0 a type code, byte 1 the digit, bytes 2 and 3
 * the pencil notes, and bytes 8 to 11 nonzero while the cell is flagged. goTo moves the cursor,
 * and assertDrawnAsARedrawWould compares a cell's pixels before and after the saved puzzle is
 * reloaded.
 */
package teldaria.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Playing puzzle 1 with both server features off; the tests follow one another. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameTest {
	// solution digit of each player cell of puzzle 1, 0 elsewhere, and its given cells
	static int[] solution = new int[100];
	/**
	 * Filled once in setup and only read afterwards, so the ordered tests all share it.
	 */
	static boolean[] given = new boolean[100];

	@BeforeClass
	public static void startAtTheMainMenu() throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceLoader.instance().readBytes("1.dat")));
		// One byte per cell: a value of 0 or less is followed by a second byte, which is skipped,
		// 1 to 9 is the solution digit, and 10 leaves the cell at 0.
		for (int cell = 0; cell < 100; ++cell) {
			byte value = in.readByte();
			if (value <= 0) {
				in.readByte();
			} else if (value != 10) {
				solution[cell] = value;
			}
		}
		// After the 100 cells come a count and then that many cell indices of given cells.
		for (int count = in.readByte(); count > 0; --count) {
			given[in.readByte()] = true;
		}
		start("Teldaria-Operator: 0447700900123");
		toMainMenu();
	}

	static byte[] board() throws Exception {
		return (byte[]) field("boardCells");
	}

	static int cursor() throws Exception {
		return ((Byte) field("cursorCell")).intValue();
	}

	/** Moves the cursor with the arrows, one settled step at a time. */
	static void goTo(int target) throws Exception {
		while (cursor() != target) {
			final int from = cursor();
			// Rows are matched first, then columns; from 34 to 57 this means DOWN twice to 54,
			// then RIGHT three times.
			int key = target / 10 < from / 10 ? UP : target / 10 > from / 10 ? DOWN
					: target % 10 < from % 10 ? LEFT : RIGHT;
			canvas.keyPressed(key);
			Thread.sleep(50);
			canvas.keyReleased(key);
			// Each step waits for the cursor to leave its cell and settle, so the next step's
			// direction is worked out from a position that has stopped moving.
			waitFor("the cursor", () -> cursor() != from && (Boolean) field("cursorSettled"));
		}
	}

	static boolean flagged(int cell) throws Exception {
		byte[] board = board();
		// Flagging is read from the sum of bytes 8 to 11 of the cell's 12-byte record.
		return board[cell * 12 + 8] + board[cell * 12 + 9] + board[cell * 12 + 10] + board[cell * 12 + 11] != 0;
	}

	static int firstPlayerCell() {
		int cell = 0;
		// Returns the lowest index with a solution digit, where the cursor starts.
		while (solution[cell] == 0) {
			++cell;
		}
		return cell;
	}

	@Test
	public void t1_choosingALevelShowsTheRulesFirstThenTheBoardAndClock() throws Exception {
		choose(string(8));
		waitForMenu(9);
		press(SELECT);
		assertEquals(string(23), waitForDialog());
		press(SOFT_LEFT);
		waitFor("play", () -> canvas.state == 3);
		assertEquals(1, field("currentLevel"));
		assertEquals(firstPlayerCell(), cursor());
		for (int cell = 0; cell < 100; ++cell) {
			// Byte 0 must be 3 for a given cell and 2 for any other player cell. For all remaining
			// cells, either 0 or 1 passes. Byte 1 is checked only on player cells: it holds the
			// digit on given cells and 0 elsewhere.
			assertEquals(given[cell] ? 3 : solution[cell] > 0 ? 2 : board()[cell * 12] == 1 ? 1 : 0, board()[cell * 12]);
			assertEquals(given[cell] ? solution[cell] : 0, solution[cell] > 0 ? board()[cell * 12 + 1] : 0);
		}
		// Waiting 1200 ms gives the clock time to pass 1000.
		Thread.sleep(1200);
		assertTrue("the clock runs", (Integer) field("elapsedTime") >= 1000);
	}

	@Test
	public void t2_arrowsMoveTheCursorAndWrapAtTheEdges() throws Exception {
		int start = cursor();
		press(DOWN);
		Thread.sleep(1500);
		// The 1.5 s wait gives any key still seen as down time to move the cursor further, so
		// exactly one row down proves none was.
		assertEquals("no key is left down from the welcome screen", start + 10, cursor());
		goTo(start + 1);
		// From start 34 this goes to 30, and LEFT then lands on 39; goTo(4) and UP then land on
		// 94.
		goTo(start - start % 10);
		press(LEFT);
		assertEquals("left of column 0 is column 9", start - start % 10 + 9, cursor());
		goTo(start % 10);
		press(UP);
		assertEquals("above row 0 is row 9", 90 + start % 10, cursor());
		goTo(start);
	}

	@Test
	public void t3_digitsAreEnteredAndErased() throws Exception {
		int cell = cursor();
		digit(7);
		assertEquals(7, board()[cell * 12 + 1]);
		// Entering 0 erases the digit just as CLEAR does below.
		digit(0);
		assertEquals(0, board()[cell * 12 + 1]);
		digit(4);
		press(CLEAR);
		assertEquals(0, board()[cell * 12 + 1]);
	}

	@Test
	public void t4_conflictsAreFlaggedUntilTheirCauseIsGone() throws Exception {
		// cells 34 and 35 start the across run of 30 (8 6 5 2 9)
		goTo(34);
		digit(9);
		goTo(35);
		digit(9);
		assertTrue("a repeated digit", flagged(34) && flagged(35));
		// The 6 replaces the 9 in cell 35, so the repeat is gone and both flags clear.
		digit(6);
		assertFalse(flagged(34) || flagged(35));
		assertDrawnAsARedrawWould(34);
		// cells 43 and 44 make the across run of 13 alone: 9 + 5 exceeds it
		goTo(43);
		digit(9);
		goTo(44);
		digit(5);
		assertTrue("a sum over its clue", flagged(43) && flagged(44));
		digit(4);
		assertFalse(flagged(43) || flagged(44));
		// 9 + 3 falls short of 13 once the run is full
		digit(3);
		assertTrue("a full run short of its clue", flagged(43) && flagged(44));
		// Every digit entered in this test is erased, so the next test starts with these cells
		// empty.
		for (int cell : new int[] { 44, 43, 35, 34 }) {
			goTo(cell);
			press(CLEAR);
		}
		assertFalse(flagged(43) || flagged(44));
		// cells 37, 47 and 57 start the down run of 14: 9 + 8 still exceeds it once 7 is erased
		goTo(37);
		digit(9);
		goTo(47);
		digit(8);
		goTo(57);
		digit(7);
		press(CLEAR);
		assertTrue("still over its clue", flagged(37) && flagged(47));
		goTo(47);
		press(CLEAR);
		// The 9 left alone no longer exceeds 14, so cell 37 is unflagged.
		assertFalse(flagged(37));
		goTo(37);
		press(CLEAR);
	}

	@Test
	public void t5_pencilNotesFillTheFourSlotsInTurn() throws Exception {
		goTo(35);
		press(SELECT);
		assertTrue((Boolean) field("pencilMode"));
		digit(1);
		digit(2);
		digit(3);
		digit(4);
		// Two notes share a byte, the first in the high half: 1 and 2 give 0x12, and 3 and 4 give
		// 0x34.
		assertEquals(0x12, board()[35 * 12 + 2]);
		assertEquals(0x34, board()[35 * 12 + 3]);
		assertFalse("the fourth note ends pencil mode", (Boolean) field("pencilMode"));

		// 8 into slot 3 (down from slot 1), then a digit over the notes and its erasure
		// redraws them: as the full board redraw draws them
		press(SELECT);
		press(DOWN);
		assertEquals((byte) 3, field("cellQuarter"));
		// RIGHT and then LEFT leave the slot at 3, where the next digit goes.
		press(RIGHT);
		press(LEFT);
		digit(8);
		// Slot 3 is the high half of byte 3, so the 8 replaces the 3 and the 4 stays: 0x34 becomes
		// 0x84.
		assertEquals((byte) 0x84, board()[35 * 12 + 3]);
		press(SELECT);
		digit(5);
		press(CLEAR);
		assertDrawnAsARedrawWould(35);
	}

	@Test
	public void t6_pauseMenuSavesAndTheBoardComesBackAfterARestart() throws Exception {
		goTo(34);
		digit(8);
		// Hiding the canvas during play opens the pause menu.
		canvas.hideNotify();
		waitForState(4, 10);
		canvas.showNotify();
		String[] items = (String[]) field("menuItems");
		assertArrayEquals(new String[] { string(26), string(2), string(34), string(33), string(18), string(35) },
				java.util.Arrays.copyOf(items, 6));
		choose(string(2));
		waitFor("play", () -> canvas.state == 3);
		press(SOFT_RIGHT);
		waitForState(4, 10);
		// The cursor is still on cell 34, and choosing string 34 empties it.
		choose(string(34));
		waitFor("play", () -> canvas.state == 3);
		assertEquals("clear cell", 0, board()[34 * 12 + 1]);
		digit(8);
		saveAndQuit();
		// The saved userkakuro record holds exactly the board bytes. infokakuro starts with the
		// status 2 and then the elapsed time.
		assertArrayEquals(board(), record("userkakuro"));
		DataInputStream info = new DataInputStream(new ByteArrayInputStream(record("infokakuro")));
		assertEquals("in progress", 2, info.readInt());
		int time = info.readInt();
		assertTrue(time > 1000);

		choose(string(8));
		waitForMenu(9);
		// The second level is chosen while level 1 has a save, so a question is shown first;
		// SOFT_RIGHT declines and stays on menu 9.
		press(DOWN);
		press(SELECT);
		assertEquals("another level asks first", string(9), waitForDialog());
		press(SOFT_RIGHT);
		waitForMenu(9);

		restart();
		toMainMenu();
		playLevel(1);
		// After the restart, both the digit and the saved time come back, so the clock continues
		// from time.
		assertEquals(8, board()[34 * 12 + 1]);
		Thread.sleep(1200);
		assertTrue("the clock goes on", (Integer) field("elapsedTime") >= time + 1000);
		saveAndQuit();
		info = new DataInputStream(new ByteArrayInputStream(record("infokakuro")));
		info.readInt();
		assertTrue("this session's time is saved too", info.readInt() >= time + 1000);
		playLevel(1);

		press(SOFT_RIGHT);
		waitForState(4, 10);
		// String 33 restarts the level and empties cell 34 again.
		choose(string(33));
		waitFor("play", () -> canvas.state == 3);
		assertEquals("restart", 0, board()[34 * 12 + 1]);
	}

	@Test
	public void t6b_savingAnotherLevelStartsThisOneAgainAtZeroTime() throws Exception {
		saveAndQuit();
		// Saving level 2 replaces level 1's save, so level 1 then starts with a fresh clock.
		playLevel(2);
		saveAndQuit();
		playLevel(1);
		Thread.sleep(300);
		assertTrue("a fresh clock", (Integer) field("elapsedTime") < 1000);
	}

	@Test
	public void t7_theLastCorrectDigitEndsTheLevelWithItsScore() throws Exception {
		for (int row = 0; row < 10; ++row) {
			for (int i = 0; i < 10; ++i) {
				// Even rows run left to right and odd rows right to left, so each row starts
				// beside where the last one ended; row 1 begins at cell 19.
				int cell = row * 10 + (row % 2 == 0 ? i : 9 - i);
				if (solution[cell] > 0 && !given[cell]) {
					goTo(cell);
					digit(solution[cell]);
				}
			}
		}
		assertEquals(1, TeldariaCanvas.subState);
		int elapsed = (Integer) field("elapsedTime");
		waitForState(2, 11);
		assertEquals(2000, field("points"));
		// elapsed is read as the last digit goes in. With 90000 ms this gives a penalty of -30 and
		// a stored score of 1970.
		assertEquals(-(elapsed / 3000), field("timePenalty"));
		assertEquals("no replay penalty the first time", 0, field("hintPenalty"));
		// Level 1's row is index 0 of levelStats: column 2 holds the score and column 0 reads 1.
		assertEquals(2000 - elapsed / 3000, canvas.levelStats[0][2]);
		assertEquals(1, canvas.levelStats[0][0]);
		String message = waitForDialog();
		assertTrue(message.equals(string(42)) || message.equals(string(43)) || message.equals(string(44)));
		press(UP);
		assertTrue("up hides the result box", (Boolean) field(canvas.dialog, "hidden"));
		press(SELECT);
		waitForMenu(2);
		choose(string(8));
		waitForMenu(9);
		// Choosing a level again reports the stored score ahead of string 37.
		assertEquals(canvas.levelStats[0][2] + " " + string(37), waitForDialog());
		press(SOFT_RIGHT);
		waitForMenu(2);
	}

	@Test
	public void t8_theCheatCodeCompletesTheNextLevelWithTheReplayPenalty() throws Exception {
		// Typing 1980 sets cheated, after which SELECT completes the level.
		press('1', '9', '8', '0');
		assertTrue(TeldariaCanvas.cheated);
		playLevel(1);
		press(SELECT);
		waitForState(2, 11);
		assertEquals(500, field("points"));
		int base = 500 + (Integer) field("timePenalty");
		// With a time penalty of -10, base is 490 and the hint penalty is -98, so 392 is stored.
		assertEquals("20% for the one earlier completion", -(base * 20 / 100), field("hintPenalty"));
		assertEquals(base - base * 20 / 100, canvas.levelStats[0][2]);
		assertEquals(2, canvas.levelStats[0][3]);
	}

	static void saveAndQuit() throws Exception {
		press(SOFT_RIGHT);
		waitForState(4, 10);
		choose(string(35));
		waitForMenu(2);
	}

	/**
	 * The cell looks as the full board redraw draws it when the saved puzzle is chosen again.
	 */
	static void assertDrawnAsARedrawWould(int cell) throws Exception {
		// The cell is captured as drawn during play, and then again after saving and reloading
		// level 1, which draws the full board.
		int[] shown = cellPixels(cell);
		saveAndQuit();
		playLevel(1);
		assertArrayEquals(cellPixels(cell), shown);
	}

	static int[] cellPixels(int cell) throws Exception {
		int[] pixels = new int[34 * 34];
		((Image) field("boardBuffer")).getRGB(pixels, 0, 34, cell % 10 * 33, cell / 10 * 33, 34, 34);
		return pixels;
	}
}
