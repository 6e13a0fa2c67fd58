package teldaria.game;

/**
 * Turns the phone's key codes into the game's key numbers: 0 left soft key, 1 right soft key, 2
 * select, 3 left, 4 right, 5 up, 6 down and 9 clear. Any other key gives -1, which the canvas
 * then tries as a digit key.
 */
public final class KeyMapper {
	/**
	 * Only the negative codes listed here have a game meaning; positive codes, such as '0' to '9',
	 * give -1.
	 */
	public static int mapKey(int keyCode) {
		switch (keyCode) {
		case -6:
			return 0;
		case -7:
			return 1;
		case -5:
			return 2;
		case -3:
			return 3;
		case -4:
			return 4;
		case -1:
			return 5;
		case -2:
			return 6;
		case -8:
			return 9;
		default:
			return -1;
		}
	}
}
