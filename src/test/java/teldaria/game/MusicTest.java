/*
 * Drives the game from its music question into play and back, checking after each step which track
 * is started: the menu track on the menus and pause menu, the game track during play, and none
 * once the music setting is off or the canvas is hidden. playing reads the music player's private
 * state, and waitForTrack polls it.
 */
package teldaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest extends GameTest {
	/** The track that MusicPlayer is playing: 0 the menu track, 1 the game track, -1 none. */
	static int playing() throws Exception {
		Player current = (Player) field(MusicPlayer.instance(), "current");
		if (current == null || current.getState() != Player.STARTED) {
			return -1;
		}
		int[] ids = (int[]) field("musicIds");
		// Any started player other than the one at index musicIds[1] counts as the menu track.
		return ((Vector) field(MusicPlayer.instance(), "players")).indexOf(current) == ids[1] ? 1 : 0;
	}

	static void waitForTrack(final int track) throws Exception {
		waitFor("track " + track, () -> playing() == track);
	}

	@Test
	public void menuAndGameTracksFollowTheScreenAndTheMusicSetting() throws Exception {
		start("Teldaria-Operator: 0447700900123");
		waitForMenu(1);
		press(SOFT_LEFT);
		waitForTrack(0);
		waitForMenu(3);
		canvas.keyPressed(LEFT);
		waitForMenu(2);
		canvas.keyReleased(LEFT);

		// the menu track starts over once its 28 s are up
		setField("musicTimer", 28080L);
		// 28080 is just past 28000, so a value below 28000 shows the timer was reset rather than
		// left counting.
		waitFor("a restart", () -> (Long) field("musicTimer") < 28000L);

		choose(string(8));
		waitForMenu(9);
		press(SELECT);
		press(SOFT_LEFT);
		waitFor("play", () -> canvas.state == 3);
		waitForTrack(1);

		press(SOFT_RIGHT);
		waitForState(4, 10);
		waitForTrack(0);
		choose(string(18));
		waitForState(4, 8);
		assertEquals("the entry shows the setting", string(19), selected());
		choose(string(20));
		waitForState(4, 10);
		waitForTrack(-1);

		choose(string(18));
		waitForState(4, 8);
		assertEquals(string(20), selected());
		choose(string(19));
		waitForTrack(0);
		canvas.hideNotify();
		waitForTrack(-1);
		canvas.showNotify();
		waitForTrack(0);
		assertTrue(TeldariaCanvas.musicOn);
	}
}
