package teldaria.game;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's MIDI tracks through the phone's MMAPI players. A phone that cannot play them
 * (no sound device) keeps the game going in silence.
 */
public final class MusicPlayer {
	private static MusicPlayer musicPlayer;
	// true makes the next track played repeat without end
	public boolean looping;
	// one player per loaded track, indexed by the id that load returns
	private Vector players = new Vector();
	private Player current;

	public static MusicPlayer instance() {
		if (musicPlayer == null) {
			musicPlayer = new MusicPlayer();
		}
		return musicPlayer;
	}

	/**
	 * Makes a player for the MIDI resource and returns its id for play.
	 */
	public int load(String resource) {
		// A track that fails to load is stored as null so that the ids keep the load order;
		// playing it does nothing.
		Player track = null;
		try {
			track = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.instance()
					.readBytes(resource)), "audio/midi");
			track.realize();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		this.players.addElement(track);
		return this.players.size() - 1;
	}

	/**
	 * Starts the track from its beginning, or where it stopped when resume is true. Unless mix is
	 * true, the track playing before is stopped first.
	 */
	public void play(int id, boolean resume, boolean mix) {
		// With mix the earlier player keeps sounding, but current now holds the new one, so a
		// later stop stops only the new one.
		if (!mix) {
			stop();
		}
		this.current = (Player) this.players.elementAt(id);
		if (this.current == null) {
			return;
		}
		try {
			if (!resume) {
				// stop leaves the position where it was; only a play without resume rewinds.
				this.current.setMediaTime(0L);
			}
			// A loop count of -1 repeats without end. looping is read at every play.
			this.current.setLoopCount(this.looping ? -1 : 1);
			this.current.start();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public void stop() {
		if (this.current == null) {
			return;
		}
		try {
			this.current.stop();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
}
