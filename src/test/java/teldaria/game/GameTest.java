package teldaria.game;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import z.playw.teldaria.TeldariaMIDlet;

/**
 * Runs the real MIDlet headless in MicroEmulator, in the JVM of the test (each test class gets a
 * JVM of its own), and plays it through the canvas's key handlers.
 */
public abstract class GameTest {
	/**
	 * Raw phone key codes, turned into game keys by KeyMapper.
	 */
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3,
			RIGHT = -4, CLEAR = -8;
	static TeldariaMIDlet midlet;
	static TeldariaCanvas canvas;

	/**
	 * Starts the game with the JAD settings given as "Name: value" lines and waits for the canvas.
	 */
	static void start(String... settings) throws Exception {
		File jad = File.createTempFile("teldaria", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		// MIDlet-Version 1.0.0 is what the about box shows as V.1.0.0.
		out.write("MIDlet-1: Teldaria Kakuro, , z.playw.teldaria.TeldariaMIDlet\nMIDlet-Name: Teldaria Kakuro\n"
				+ "MIDlet-Vendor: Teldaria\nMIDlet-Version: 1.0.0\n");
		for (String setting : settings) {
			out.write(setting + "\n");
		}
		out.close();
		// The screen matches the 352 x 416 that the game lays out for.
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "352", "416",
				"z.playw.teldaria.TeldariaMIDlet", "--propertiesjad", jad.getPath() });
		attach(null);
	}

	/**
	 * Ends the game's loop and starts the MIDlet again in the same emulator, whose record stores
	 * stay, as a player who closes the game and opens it again.
	 */
	static void restart() throws Exception {
		TeldariaCanvas old = canvas;
		// Ending the loop leaves active true, so the old MIDlet is not destroyed.
		setField("running", false);
		Method instance = Common.class.getDeclaredMethod("getInstance");
		instance.setAccessible(true);
		((Common) instance.invoke(null)).initMIDlet(true);
		// Waiting for a canvas other than old keeps the test from taking the one that is ending.
		attach(old);
	}

	private static void attach(final TeldariaCanvas old) throws Exception {
		waitFor("the canvas", new Callable<Boolean>() {
			public Boolean call() {
				Object current = MIDletBridge.getCurrentMIDlet() == null ? null
						: Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
				return current instanceof TeldariaCanvas && current != old;
			}
		});
		midlet = (TeldariaMIDlet) MIDletBridge.getCurrentMIDlet();
		canvas = (TeldariaCanvas) Display.getDisplay(midlet).getCurrent();
	}

	/** Waits for a menu screen of state 2 to be laid out and still. */
	static void waitForMenu(int expectedMode) throws Exception {
		waitForState(2, expectedMode);
		Thread.sleep(100);
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// After 20 s the failure gives the state, the mode and the text of any open box.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + " in state " + canvas.state + ", mode " + TeldariaCanvas.mode
						+ (canvas.dialog == null ? "" : ", " + field(canvas.dialog, "text")));
			}
			Thread.sleep(20);
		}
	}

	static void waitForState(final int state, final int mode) throws Exception {
		waitFor("state " + state + " mode " + mode, new Callable<Boolean>() {
			public Boolean call() {
				// slideOffset 0 means no slide is still moving.
				return canvas.state == state && TeldariaCanvas.mode == mode && canvas.slideOffset == 0;
			}
		});
		Thread.sleep(100);
	}

	/** Waits until a modal box is showing and returns its text. */
	static String waitForDialog() throws Exception {
		waitFor("a dialog", new Callable<Boolean>() {
			public Boolean call() {
				return canvas.dialog != null;
			}
		});
		// The pause lets the box paint once, since its lines are made at the first paint.
		Thread.sleep(200);
		return (String) field(canvas.dialog, "text");
	}

	/** One press and release, with time for the game's 80 ms update to take it. */
	static void press(int keyCode) throws Exception {
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		// 250 ms leaves room for several of the game's 80 ms updates after the press and the
		// release.
		Thread.sleep(250);
	}

	/**
	 * Answers the music question with no and leaves the welcome screen by a held arrow, let go
	 * while the main menu slides in.
	 */
	static void toMainMenu() throws Exception {
		waitForMenu(1);
		press(SOFT_RIGHT);
		waitForMenu(3);
		canvas.keyPressed(LEFT);
		waitFor("the slide", () -> canvas.slideOffset > 0);
		canvas.keyReleased(LEFT);
		waitForMenu(2);
	}

	static void press(int... keyCodes) throws Exception {
		for (int keyCode : keyCodes) {
			press(keyCode);
		}
	}

	static void digit(int digit) throws Exception {
		// Digit keys arrive as the character codes '0' to '9'.
		press('0' + digit);
	}

	/** Chooses a level, confirming the rules or the question about another level in progress. */
	static void playLevel(int level) throws Exception {
		choose(string(8));
		waitForMenu(9);
		while ((Integer) field("menuIndex") != level) {
			press((Integer) field("menuIndex") < level ? DOWN : UP);
		}
		press(SELECT);
		// Either play starts, or a box asks first, which the left soft key confirms.
		waitFor("play or the question", () -> canvas.state == 3 || canvas.dialog != null);
		if (canvas.state != 3) {
			press(SOFT_LEFT);
			waitFor("play", () -> canvas.state == 3);
		}
	}

	/** A private field of the canvas, static or of the running instance. */
	static Object field(String name) throws Exception {
		return field(canvas, name);
	}

	/** A private field of any object. */
	static Object field(Object owner, String name) throws Exception {
		// getDeclaredField finds only fields declared by the object's own class, not inherited
		// ones.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static void setField(String name, Object value) throws Exception {
		Field field = TeldariaCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(canvas, value);
	}

	static String string(int index) throws Exception {
		return ((String[]) field("strings"))[index];
	}

	static String highString(int index) throws Exception {
		return ((String[]) field("highStrings"))[index];
	}

	static String selected() throws Exception {
		return (String) field("selectedItem");
	}

	/** Moves the menu selection down to the entry and picks it. */
	static void choose(String entry) throws Exception {
		// Down first, then up, so that the entry is found on either side of the selection, within
		// 20 presses each way.
		for (int i = 0; i < 20 && !entry.equals(selected()); ++i) {
			press(DOWN);
		}
		for (int i = 0; i < 20 && !entry.equals(selected()); ++i) {
			press(UP);
		}
		if (!entry.equals(selected())) {
			fail("no menu entry " + entry);
		}
		press(SOFT_LEFT);
	}

	/** The first record of a record store, or null when there is none. */
	static byte[] record(String name) throws Exception {
		// A missing store, and an empty one whose nextRecord throws, both give null.
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.enumerateRecords(null, null, false).nextRecord();
			store.closeRecordStore();
			return data;
		} catch (Exception exception) {
			return null;
		}
	}
}
