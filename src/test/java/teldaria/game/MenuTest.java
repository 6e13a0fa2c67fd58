/*
 * Runs one game, started once for the whole class, through its menus; entries are picked by the
 * canvas's own strings, so most checks hold in any language.
 */
package teldaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menus of a first start with both server features on and an English operator code. */
public class MenuTest extends GameTest {
	@BeforeClass
	public static void firstStartReachesTheMainMenu() throws Exception {
		start("Teldaria-HighScores: true", "Teldaria-Buy: true", "Teldaria-Operator: 0447700900123");
		waitForMenu(1);
		press(SOFT_LEFT);
		waitForState(2, 3);
		// Timed from when the welcome screen is laid out; the 4500 ms bound leaves room for the
		// polling delays in waitForMenu.
		long welcome = System.currentTimeMillis();
		assertEquals("WELCOME!", ((String[]) field("menuItems"))[0]);
		waitForMenu(2);
		assertTrue("the welcome screen stays 5 s", System.currentTimeMillis() - welcome > 4500);
		assertEquals(string(30), ((String[]) field("menuItems"))[0]);
	}

	/**
	 * The tests share the running game, so each must leave it in the main menu; a test that ends
	 * elsewhere times out here.
	 */
	@After
	public void backInTheMainMenu() throws Exception {
		waitForMenu(2);
	}

	@Test
	public void languageFromOptionsTranslatesTheMenus() throws Exception {
		choose(string(10));
		waitForMenu(5);
		choose(string(25));
		waitForMenu(7);
		choose("DEUTSCH");
		waitForMenu(5);
		assertEquals("OPTIONEN", ((String[]) field("menuItems"))[0]);
		assertEquals("BESTENLISTE", highString(4));
		press(SOFT_RIGHT);
		waitForMenu(2);
		assertEquals("SPIELEN", ((String[]) field("menuItems"))[1]);
	}

	@Test
	public void aboutShowsTheNameAndVersion() throws Exception {
		choose(string(17));
		// The version part comes from the MIDlet-Version line that start writes into the JAD.
		assertEquals(string(6) + "\nV.1.0.0" + string(22), waitForDialog());
		press(SOFT_LEFT);
		assertNull(canvas.dialog);
	}

	@Test
	public void instructionsShowTheRulesAndControlsInFull() throws Exception {
		choose(string(13));
		waitForMenu(4);
		choose(string(7));
		assertShownInFull(string(23), waitForDialog());
		press(SOFT_LEFT);
		choose(string(14));
		assertShownInFull(string(21), waitForDialog());
		press(SOFT_LEFT);
		// Back from the instructions menu to the main menu.
		press(SOFT_RIGHT);
	}

	/**
	 * Checks the wrapping of a large box: each line fits the 344-pixel width less the 12-pixel
	 * margin, the lines rejoined with spaces give back every word in order, and the height paint
	 * works out for a titled box stays above the soft-key bar.
	 */
	private static void assertShownInFull(String expected, String text) throws Exception {
		assertEquals(expected, text);
		Field field = MessageBox.class.getDeclaredField("lines");
		field.setAccessible(true);
		Vector lines = (Vector) field.get(canvas.dialog);
		StringBuffer words = new StringBuffer();
		for (int i = 0; i < lines.size(); ++i) {
			String line = (String) lines.elementAt(i);
			assertTrue(line, TeldariaCanvas.standardFont.textWidth(line.toCharArray()) <= 344 - 12);
			words.append(line).append(' ');
		}
		assertEquals(text.replace('\n', ' ').trim(), words.toString().trim());
		int height = TeldariaCanvas.bannerHeight + lines.size() * (TeldariaCanvas.standardFont.height() + 2) + 12;
		assertTrue("fits above the soft keys", height <= 416 - TeldariaCanvas.bannerHeight);
	}

	@Test
	public void helpOpensTheHelpScreenAndReturnsToTheGame() throws Exception {
		choose(string(3));
		waitFor("the help screen", () -> Display.getDisplay(midlet).getCurrent() instanceof Form);
		Form help = (Form) Display.getDisplay(midlet).getCurrent();
		assertEquals("HELP", help.getTitle());
		// The command is passed as null because the MIDlet returns to the canvas for any command.
		midlet.commandAction(null, help);
		waitFor("the canvas", () -> Display.getDisplay(midlet).getCurrent() == canvas);
	}

	@Test
	public void levelListStatusFollowsTheSelection() throws Exception {
		canvas.levelStats[1] = new int[] { 1, 90000, 1234, 1, 0, 1234 };
		canvas.levelStats[2][0] = 2;
		choose(string(8));
		waitForMenu(9);
		assertEquals(20, ((Integer) field("menuCount")).intValue());
		assertEquals(string(31), waitForDialog());
		press(DOWN);
		assertEquals("1234 " + string(37), waitForDialog());
		press(DOWN);
		assertEquals(string(32), waitForDialog());
		press(SOFT_RIGHT);
		// The stats are put back, since later tests see the same canvas.
		canvas.levelStats[1] = new int[6];
		canvas.levelStats[2][0] = 0;
	}

	@Test
	public void buyQuestionAnsweredNoStaysInTheGame() throws Exception {
		choose(string(12));
		assertEquals(highString(16), waitForDialog());
		// The right soft key answers no, and active staying true means the loop will not end the
		// app.
		press(SOFT_RIGHT);
		assertNull(canvas.dialog);
		assertTrue(midlet.active);
	}
}
