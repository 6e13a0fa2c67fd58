/*
 * Starts the game with both server features on and checks it reaches menu 1 without a dialog,
 * showing string 0 in English.
 */
package teldaria.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StartTest extends GameTest {
	@Test
	public void startReachesTheMusicQuestionInTheOperatorsLanguage() throws Exception {
		start("Teldaria-HighScores: true", "Teldaria-Buy: true", "Teldaria-Operator: 0447700900123");
		waitForMenu(1);
		assertNull(canvas.dialog);
		assertEquals("PLAY MUSIC?", string(0));
	}
}
