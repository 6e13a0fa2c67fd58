package teldaria.game;

import java.util.Random;

public final class RandomPicker {
	private static final Random random = new Random();

	/**
	 * A number from from to to, both included.
	 */
	public static int pick(int from, int to) {
		// to must not be below from, or nextInt throws. pick(1, 6) gives 1 to 6.
		return from + random.nextInt(to - from + 1);
	}
}
