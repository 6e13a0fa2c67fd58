package z.playw.teldaria;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import teldaria.game.ResourceLoader;
import teldaria.game.ServerRequest;
import teldaria.game.TeldariaCanvas;

/**
 * The game's start. It reads the settings from the app's properties, shows the canvas and runs
 * its loop on a thread of its own; when the loop ends after a purchase request, the app ends.
 */
public final class TeldariaMIDlet extends MIDlet implements Runnable, CommandListener {
	// the player's high-score name, empty until registered
	public static StringBuffer playerName = new StringBuffer();
	public static String version;
	// false once the game has handed over to the purchase page
	public boolean active;
	private TeldariaCanvas canvas;

	protected void startApp() {
		// startApp runs again after a pause: only the canvas is shown again, the settings are not
		// read again and no second loop is started.
		if (this.canvas != null) {
			Display.getDisplay(this).setCurrent(this.canvas);
			return;
		}
		version = getAppProperty("MIDlet-Version");
		// A missing property gives null, which equals nothing, so the feature stays off.
		ServerRequest.highScoresOn = "true".equals(getAppProperty("Teldaria-HighScores"));
		ServerRequest.buyOn = "true".equals(getAppProperty("Teldaria-Buy"));
		ServerRequest.operatorCode = getAppProperty("Teldaria-Operator");
		ServerRequest.urls[0] = getAppProperty("Teldaria-Score-URL");
		ServerRequest.urls[1] = getAppProperty("Teldaria-Buy-URL");
		this.canvas = new TeldariaCanvas(this);
		this.active = true;
		Display.getDisplay(this).setCurrent(this.canvas);
		// The loop runs on its own thread so that startApp returns, as MIDP lifecycle calls must.
		new Thread(this).start();
	}

	public void run() {
		this.canvas.mainLoop();
		// A loop that ends while active is still true leaves the MIDlet alive.
		if (!this.active) {
			destroyApp(true);
			notifyDestroyed();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	/**
	 * Keeps playerName as the one record of "Alias", where the canvas reads it back.
	 */
	public static void saveAlias() {
		try {
			RecordStore store = RecordStore.openRecordStore("Alias", true);
			// keepUpdated false gives a fixed snapshot, so deleting as it goes does not disturb
			// it, and exactly one record is left.
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			while (records.hasNextElement()) {
				store.deleteRecord(records.nextRecordId());
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// writeUTF stores a 2-byte length before the text, the form readUTF expects.
			new DataOutputStream(bytes).writeUTF(playerName.toString());
			byte[] data = bytes.toByteArray();
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * The help screen: the title on the first line of help.txt and the text after it. Its command
	 * goes back to the game.
	 */
	public void showHelp() {
		// The bytes are decoded in the platform's default encoding. Without a '\n', substring(0,
		// -1) throws.
		String text = new String(ResourceLoader.instance().readBytes("help.txt"));
		int end = text.indexOf('\n');
		Form form = new Form(text.substring(0, end));
		form.append(text.substring(end + 1));
		form.addCommand(new Command("BACK", Command.BACK, 1));
		form.setCommandListener(this);
		Display.getDisplay(this).setCurrent(form);
	}

	/**
	 * Every command, and BACK is the only one, returns to the canvas.
	 */
	public void commandAction(Command command, Displayable displayable) {
		Display.getDisplay(this).setCurrent(this.canvas);
	}
}
