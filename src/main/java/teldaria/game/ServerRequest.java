package teldaria.game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import z.playw.teldaria.TeldariaMIDlet;

/**
 * One request to the high-score server, run on a thread of its own. The POST body is the request
 * type byte, the player's name and the operator code (both as UTF), then what the caller wrote
 * into output. The answer's first byte becomes resultCode and input is left at the rest; the
 * caller closes input and connection.
 */
public final class ServerRequest implements Runnable {
	// the high-score menu and score submission
	public static boolean highScoresOn;
	// the buy entry
	public static boolean buyOn;
	// the 3-digit country prefix, then the phone number as an even number of hex digits
	public static String operatorCode;
	// the score server's URL (0) and the purchase page's URL (1), from the app's settings
	public static String[] urls = new String[2];
	public static byte clientVersion, clientBuild;
	public static long clientTime;
	public static String clientName;
	// play time in ms of the last completed level, sent with its score
	private static long recordedTime;

	private byte type;
	public ByteArrayOutputStream output;
	// -1 until the server answers, which handleResponse takes as an error
	public int resultCode = -1;
	public InputStream input;
	public HttpConnection connection;

	public ServerRequest(byte type, ByteArrayOutputStream output) {
		this.type = type;
		this.output = output;
	}

	/**
	 * Any failure, no network included, leaves resultCode at -1 and input possibly null; nothing
	 * is retried. A successful answer's stream stays open for the caller.
	 */
	public void run() {
		try {
			this.connection = (HttpConnection) Connector.open(getUrl(0));
			this.connection.setRequestMethod(HttpConnection.POST);
			DataOutputStream out = this.connection.openDataOutputStream();
			out.writeByte(this.type);
			out.writeUTF(TeldariaMIDlet.playerName.toString());
			// writeUTF throws on null, so a missing operator code is sent as "".
			out.writeUTF(operatorCode == null ? "" : operatorCode);
			// The caller's bytes follow with no length before them.
			out.write(this.output.toByteArray());
			out.close();
			this.input = this.connection.openInputStream();
			// read gives -1 at the end of the stream, so an empty answer looks the same as a
			// failed request.
			this.resultCode = this.input.read();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Closes input and connection for a caller whose reading of the answer threw.
	 */
	public void close() {
		try {
			if (this.input != null) {
				this.input.close();
			}
			if (this.connection != null) {
				this.connection.close();
			}
		} catch (IOException exception) {
		}
	}

	public static String getUrl(int index) {
		return urls[index];
	}

	/**
	 * readUTF reads a 2-byte length, then modified UTF-8.
	 */
	public static String readString(InputStream in) throws IOException {
		return new DataInputStream(in).readUTF();
	}

	/**
	 * Keeps the play time of a completed level for the score request that may follow.
	 */
	public static void recordScore(long time) {
		recordedTime = time;
	}

	/**
	 * Fills the client fields of the score request: major and minor version from the app's
	 * version, the recorded play time and the player's name.
	 */
	public static void init() {
		// The version needs at least one dot: "1.0.0" gives version 1 and build 0, "2.5" gives 2
		// and 5, and "3" throws.
		String version = TeldariaMIDlet.version;
		int dot = version.indexOf('.');
		int end = version.indexOf('.', dot + 1);
		// The cast keeps the low byte, so 200 becomes -56.
		clientVersion = (byte) Integer.parseInt(version.substring(0, dot));
		clientBuild = (byte) Integer.parseInt(version.substring(dot + 1, end < 0 ? version.length() : end));
		// clientTime holds the time recorded before this call; a later recordScore counts only
		// after init runs again.
		clientTime = recordedTime;
		clientName = TeldariaMIDlet.playerName.toString();
	}
}
