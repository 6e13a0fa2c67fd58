/*
 * Starts with no settings, so the language screen comes first; the chosen language must be stored
 * and outlive a restart.
 */
package teldaria.game;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** Both server features off and no operator code: the language comes from the player. */
public class LanguageTest extends GameTest {
	@Test
	public void chosenLanguageIsSavedAndSkipsTheLanguageScreenOnTheNextStart() throws Exception {
		start();
		waitForMenu(0);
		String[] items = (String[]) field("menuItems");
		assertEquals("LANGUAGE", items[0]);
		// items was read once before the press, so this check relies on the canvas rewriting that
		// same array as the highlight moves.
		press(DOWN);
		assertEquals("the title follows the highlighted language", "LANGUE", items[0]);
		press(SOFT_LEFT);
		waitForMenu(1);
		assertEquals("JOUER LA MUSIQUE ?", string(0));
		assertEquals("FRAN\u00c7AIS", new DataInputStream(new ByteArrayInputStream(record("kakurolang"))).readUTF());

		restart();
		waitForMenu(1);
		assertEquals("MENU PRINCIPAL", string(30));
	}
}
