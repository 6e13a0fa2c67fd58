/*
 * Runs the high-score and buy entries against a score server on localhost, with tests in name
 * order that share the server's memory and the stored alias. Setup starts the server on a free
 * port, registers ANN and BOB with their scores, and starts the game with both server features on
 * and URLs pointing at that port. Registering, list ranking and score submission are checked
 * through the canvas's fields. t4 restarts the server to empty it, and t5 reads the purchase URL
 * back from the message listener.
 */
package teldaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

import com.sun.net.httpserver.HttpServer;

import teldaria.server.ScoreServer;
import z.playw.teldaria.TeldariaMIDlet;

/** High scores against the score server stand-in on localhost, and the buy entry; in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerTest extends GameTest {
	/**
	 * t4 replaces the server but reuses port, so the URLs given to the game at start stay valid.
	 */
	static HttpServer server;
	static int port;
	/**
	 * Text of the last message seen by the listener; t5 takes the purchase URL from it.
	 */
	static String platformRequest;

	@BeforeClass
	public static void startServerAndGame() throws Exception {
		// Port 0 lets the system pick a free port, which is then read back.
		server = ScoreServer.start(0);
		port = server.getAddress().getPort();
		otherPlayers();
		Message.addListener((level, title, text, throwable) -> platformRequest = text);
		start("Teldaria-HighScores: true", "Teldaria-Buy: true", "Teldaria-Operator: 0447700900123",
				"Teldaria-Score-URL: http://localhost:" + port + "/scores",
				"Teldaria-Buy-URL: http://localhost:" + port + "/buy");
		toMainMenu();
	}

	/** ANN (France) scores 900 and 800 on two puzzles, BOB (Germany) 1500 on one. */
	static void otherPlayers() throws Exception {
		// Type 2 registers the name in the body, and ScoreServer takes the country from the
		// operator's first three characters: 033 for ANN, 049 for BOB. Type 0 then submits a score
		// under that name.
		post(2, "", "0331234", "ANN".getBytes());
		post(2, "", "0495678", "BOB".getBytes());
		post(0, "ANN", "0331234", score(900, 3));
		post(0, "ANN", "0331234", score(800, 4));
		post(0, "BOB", "0495678", score(1500, 5));
	}

	static byte[] score(int score, int level) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// ScoreServer skips these fourteen bytes before the score: twelve as a block, then a
		// length byte of 0, then one more byte. The int after the score is read and ignored.
		out.write(new byte[] { 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 3 });
		out.writeInt(score);
		out.writeInt(60);
		out.writeByte(level);
		return bytes.toByteArray();
	}

	static int post(int type, String code, String operator, byte[] body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/scores").openConnection();
		connection.setDoOutput(true);
		DataOutputStream out = new DataOutputStream(connection.getOutputStream());
		out.writeByte(type);
		out.writeUTF(code);
		out.writeUTF(operator);
		out.write(body);
		out.close();
		// The first byte of the answer is the server's result code.
		return connection.getInputStream().read();
	}

	/** Types a name by multi-tap: each group is one key pressed that many times. */
	static void type(String... taps) throws Exception {
		for (String tap : taps) {
			for (char key : tap.toCharArray()) {
				press(key);
			}
			// The pause ends the letter, so the next group starts a new one; "2", "66", "66" types
			// ANN.
			Thread.sleep(600);
		}
	}

	static void openList(int entry) throws Exception {
		choose(string(11));
		waitForMenu(12);
		choose(string(entry));
	}

	@Test
	public void t1_registeringRefusesAShortNameAndOffersAFreeVariantOfATakenOne() throws Exception {
		openList(27);
		assertEquals(highString(2), waitForDialog());
		press(SOFT_LEFT);
		assertEquals(highString(5), waitForDialog());
		// Two letters are too short for ScoreServer, which answers with a refusal.
		type("2", "22");
		press(SOFT_LEFT);
		assertEquals(highString(10), waitForDialog());
		press(SOFT_LEFT);
		assertEquals(highString(5), waitForDialog());
		// a letter erased at once: the same key then types a new letter
		canvas.keyPressed('2');
		canvas.keyReleased('2');
		Thread.sleep(100);
		press(CLEAR, '2');
		assertEquals("A", TeldariaCanvas.typedText.toString());
		press(CLEAR);
		Thread.sleep(600);
		type("2", "66", "66");
		assertEquals("ANN", TeldariaCanvas.typedText.toString());
		press(SOFT_LEFT);
		// ANN is taken, so the server offers the lowest free numbered form, ANN1.
		assertEquals(highString(11) + " ANN1", waitForDialog());
		press(SOFT_LEFT);
		waitForMenu(13);
		assertEquals("ANN1", TeldariaMIDlet.playerName.toString());
		assertEquals("ANN1", new DataInputStream(new ByteArrayInputStream(record("Alias"))).readUTF());
	}

	@Test
	public void t2_theTwoListsRankDifferentlyAndTheAliasOutlivesARestart() throws Exception {
		// List 1 sums each player's best scores, so ANN's 900 and 800 give 1700. ANN1 has no score
		// yet and is not ranked.
		assertEquals(2, canvas.scoreRows.length);
		assertEquals("ANN", canvas.scoreRows[0].name);
		assertEquals("033", canvas.scoreRows[0].country);
		assertEquals(1700, canvas.scoreRows[0].score);
		press(SOFT_RIGHT);
		waitForMenu(12);
		press(SOFT_RIGHT);
		waitForMenu(2);

		restart();
		toMainMenu();
		openList(28);
		waitForMenu(14);
		// The alias is read back from storage after the restart, so no registering dialog comes
		// up.
		assertEquals("no registering again", "ANN1", TeldariaMIDlet.playerName.toString());
		assertEquals(2, canvas.requestType);
		// The other list ranks each player's single best score, which puts BOB's 1500 above ANN's
		// 900.
		assertEquals("BOB", canvas.scoreRows[0].name);
		assertEquals(1500, canvas.scoreRows[0].score);
		assertEquals(900, canvas.scoreRows[1].score);
		press(SOFT_RIGHT);
		waitForMenu(12);
		press(SOFT_RIGHT);
		waitForMenu(2);
	}

	/** Completes puzzle 1 by the cheat code and goes on from the result screen. */
	static void completeLevelOne() throws Exception {
		playLevel(1);
		press(SELECT);
		waitForState(2, 11);
		press(SELECT);
	}

	@Test
	public void t3_aSubmittedScoreShowsTheLevelsListAndLaterOnlyANewBestIsOffered() throws Exception {
		press('1', '9', '8', '0');
		completeLevelOne();
		assertEquals(highString(0), waitForDialog());
		press(SOFT_LEFT);
		waitForMenu(17);
		int score = canvas.levelStats[0][2];
		// ANN1 is the only player with a level 1 score, so its row is ranked first.
		assertEquals(1, canvas.highlightRow);
		assertEquals("ANN1", canvas.scoreRows[0].name);
		assertEquals(score, canvas.scoreRows[0].score);
		assertEquals(1, canvas.levelStats[0][4]);
		assertEquals(score, canvas.levelStats[0][5]);
		press(SELECT);
		waitForMenu(2);

		// Replaying adds the replay penalty, so the lower score goes straight back to the main
		// menu without an offer.
		completeLevelOne();
		waitForMenu(2);
		assertTrue("a lower score is not offered", canvas.levelStats[0][2] < score);

		// Column 5 holds the best submitted score, so lowering it to 1 makes the next result count
		// as a new best.
		canvas.levelStats[0][5] = 1;
		completeLevelOne();
		assertEquals(highString(3), waitForDialog());
		press(SOFT_RIGHT);
		waitForMenu(2);
	}

	@Test
	public void t4_aServerErrorOffersToTryAgainAndAnUnknownAliasRegistersAgainOrIsDropped() throws Exception {
		server.stop(0);
		openList(27);
		assertEquals(highString(7) + ". " + highString(14), waitForDialog());
		press(SOFT_RIGHT);
		waitForMenu(2);

		// The new server has an empty memory, so ANN1 is unknown to it and registering is offered
		// again.
		server = ScoreServer.start(port);
		openList(27);
		assertEquals(highString(1), waitForDialog());
		press(SOFT_LEFT);
		assertEquals(highString(5), waitForDialog());
		// Four presses of 9, three of 6 and two of 3 type ZOE.
		type("9999", "666", "33");
		press(SOFT_LEFT);
		waitForMenu(13);
		assertEquals("ZOE", TeldariaMIDlet.playerName.toString());
		assertEquals("the new server's list, still empty", 0, canvas.scoreRows.length);
		press(SOFT_RIGHT);
		waitForMenu(12);
		press(SOFT_RIGHT);
		waitForMenu(2);

		server.stop(0);
		server = ScoreServer.start(port);
		openList(27);
		assertEquals(highString(1), waitForDialog());
		// Declining to register again clears both the name in memory and the stored Alias record.
		press(SOFT_RIGHT);
		waitForMenu(2);
		assertEquals("", TeldariaMIDlet.playerName.toString());
		assertEquals("", new DataInputStream(new ByteArrayInputStream(record("Alias"))).readUTF());
	}

	@Test
	public void t5_buyHandsTheEncryptedPurchaseDataToThePhoneAndEnds() throws Exception {
		choose(string(12));
		assertEquals(highString(16), waitForDialog());
		press(SOFT_LEFT);
		waitFor("the purchase page", () -> platformRequest != null);
		waitFor("the end", () -> !midlet.active);
		String prefix = "http://localhost:" + port + "/buy?dat=";
		// The URL is taken from its "http" onward in the message text, and its query holds hex
		// byte pairs.
		String url = platformRequest.substring(platformRequest.indexOf("http"));
		assertTrue(url, url.startsWith(prefix));
		String hex = url.substring(prefix.length());
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; ++i) {
			data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		Method xtea = TeldariaCanvas.class.getDeclaredMethod("xteaBlock", byte[].class, int.class, boolean.class);
		xtea.setAccessible(true);
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		// Each 8-byte block goes through the canvas's private xteaBlock with true, and the joined
		// output is read as a record.
		for (int offset = 0; offset < data.length; offset += 8) {
			plain.write((byte[]) xtea.invoke(null, data, offset, true));
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain.toByteArray()));
		assertEquals(44, in.readShort());
		byte[] number = new byte[5];
		in.readFully(number);
		// The five bytes are printed as hex and compared with the operator number's last ten
		// digits.
		assertEquals("7700900123", String.format("%02x%02x%02x%02x%02x", number[0], number[1], number[2], number[3], number[4]));
		assertEquals(67, in.readByte());
		assertEquals(1, in.readByte());
		assertEquals(1001, in.readInt());
		// The buy entry ends the game: the midlet goes inactive and the canvas stops running.
		assertFalse((Boolean) field("running"));
	}
}
