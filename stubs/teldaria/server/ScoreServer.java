/*
 * Stand-in for the game's high-score server, which is not part of this project: a small HTTP
 * server on Java SE that keeps players and scores in memory and works out every answer from the
 * requests it gets. It speaks the format of teldaria.game.ServerRequest: the POST body is the
 * request type byte, the player's name and the operator code (both UTF), then the request's own
 * body; the answer is a result byte and what follows it.
 */
package teldaria.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class ScoreServer implements HttpHandler {
	private static final class Player {
		String name;
		String country;
		// best score per level, 1 to 20
		int[] best = new int[21];
	}

	private final Map<String, Player> players = new LinkedHashMap<String, Player>();

	/** Usage: ScoreServer [port], 8642 when none is given. */
	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new ScoreServer());
		server.start();
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException {
		DataInputStream in = new DataInputStream(exchange.getRequestBody());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		answer(in.readByte(), in.readUTF(), in.readUTF(), in, out);
		exchange.sendResponseHeaders(200, bytes.size());
		OutputStream body = exchange.getResponseBody();
		body.write(bytes.toByteArray());
		body.close();
	}

	private synchronized void answer(byte type, String playerName, String operator, DataInputStream in,
			DataOutputStream out) throws IOException {
		Player player = this.players.get(playerName);
		switch (type) {
		case 3:
			// registering: the game asks for a name next
			out.writeByte(0);
			return;
		case 2:
			String name = new String(readRest(in), "ISO-8859-1").trim().toUpperCase();
			if (name.length() < 3) {
				out.writeByte(2);
			} else if (this.players.containsKey(name)) {
				out.writeByte(3);
				out.writeUTF(freeVariant(name));
			} else {
				Player added = new Player();
				added.name = name;
				added.country = (operator + "000").substring(0, 3);
				this.players.put(name, added);
				out.writeByte(0);
			}
			return;
		case 0:
			if (player == null) {
				out.writeByte(7);
				return;
			}
			// tag, version, build, play time in ms, tag, name, tag, then the score itself
			in.readFully(new byte[1 + 1 + 1 + 8 + 1]);
			in.readFully(new byte[in.readUnsignedByte() + 1]);
			int score = in.readInt();
			in.readInt();
			int level = in.readUnsignedByte();
			player.best[level] = Math.max(player.best[level], score);
			out.writeByte(0);
			writeList(out, player, level, 5);
			return;
		case 1:
			if (player == null) {
				out.writeByte(7);
				return;
			}
			in.readByte();
			int list = in.readByte();
			int rows = in.readByte();
			out.writeByte(0);
			writeList(out, player, list == 2 ? -1 : 0, rows);
			return;
		default:
			out.writeByte(1);
		}
	}

	/**
	 * A ranking of the players with a score in it, best first: level 1 to 20 ranks that level's
	 * best scores, 0 the sum of each player's best scores (list 1) and -1 each player's best score
	 * on any one level (list 2). It sends the top rows and, when the player ranks below them, the
	 * player's own row last.
	 */
	private void writeList(DataOutputStream out, Player player, int level, int rows) throws IOException {
		List<Player> ranked = new ArrayList<Player>();
		for (Player each : this.players.values()) {
			if (value(each, level) > 0) {
				ranked.add(each);
			}
		}
		final int by = level;
		ranked.sort((a, b) -> value(b, by) - value(a, by));
		int rank = ranked.indexOf(player) + 1;
		List<Player> sent = new ArrayList<Player>(ranked.subList(0, Math.min(rows, ranked.size())));
		if (rank > rows) {
			sent.add(player);
		}
		out.writeByte(sent.size());
		if (sent.isEmpty()) {
			return;
		}
		out.writeInt(rank);
		for (Player each : sent) {
			out.writeUTF(each.name);
			out.write(each.country.getBytes("ISO-8859-1"));
			out.writeInt(value(each, level));
			out.writeInt(0);
		}
	}

	private static int value(Player player, int level) {
		if (level > 0) {
			return player.best[level];
		}
		int value = 0;
		for (int score : player.best) {
			value = level == 0 ? value + score : Math.max(value, score);
		}
		return value;
	}

	/** The name with the lowest number on its end that no player has, in 8 letters at most. */
	private String freeVariant(String name) {
		for (int number = 1;; ++number) {
			String suffix = String.valueOf(number);
			String variant = name.substring(0, Math.min(name.length(), 8 - suffix.length())) + suffix;
			if (!this.players.containsKey(variant)) {
				return variant;
			}
		}
	}

	private static byte[] readRest(DataInputStream in) throws IOException {
		ByteArrayOutputStream rest = new ByteArrayOutputStream();
		byte[] buffer = new byte[256];
		int count;
		while ((count = in.read(buffer)) != -1) {
			rest.write(buffer, 0, count);
		}
		return rest.toByteArray();
	}
}
