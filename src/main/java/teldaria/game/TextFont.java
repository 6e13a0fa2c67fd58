package teldaria.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A font read from a .nfont file: the colour as a 4-byte big-endian int, then the face, style and
 * size bytes of a platform Font. Graphics.drawString takes no VCENTER anchor, so a vertically
 * centred text is placed here by the font's height.
 */
public final class TextFont {
	private int color;
	private Font font;

	public static TextFont load(byte[] data) {
		TextFont textFont = new TextFont();
		// data[0] is not read, so the colour is the low 24 bits: bytes 00 FF 80 00 give 0xFF8000.
		textFont.color = (data[1] & 0xff) << 16 | (data[2] & 0xff) << 8 | data[3] & 0xff;
		// getFont throws IllegalArgumentException for a face, style or size that is not one of
		// Font's constants.
		textFont.font = Font.getFont(data[4], data[5], data[6]);
		return textFont;
	}

	public void drawText(Graphics g, String text, int x, int y, int anchor) {
		g.setFont(this.font);
		g.setColor(this.color);
		// y moves up by half the font height and VCENTER (2) is swapped for TOP (16), because
		// drawString rejects VCENTER.
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= this.font.getHeight() >> 1;
			anchor = anchor - Graphics.VCENTER + Graphics.TOP;
		}
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Places the text inside the box by the anchor: for example 3 centres it, 6 puts it at the left
	 * edge and the middle, and 24 in the top-right corner.
	 */
	public void drawText(Graphics g, String text, int x, int y, int width, int height, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			// For example, a box at x 10 and 100 wide with anchor 3 draws at x 60.
			x += width >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x += width;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y += height >> 1;
		} else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
			y += height;
		}
		drawText(g, text, x, y, anchor);
	}

	public int textWidth(char[] chars) {
		return this.font.charsWidth(chars, 0, chars.length);
	}

	public int height() {
		return this.font.getHeight();
	}
}
