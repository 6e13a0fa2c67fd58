package teldaria.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Every dialog of the game: a pale panel with a dark outline, a title banner when there is a
 * title, and the text wrapped to the panel. style places it: 0 in the middle of the screen, 1 at
 * the top, 2 just above the canvas's menu panel and 3 in the middle with a text field. selection
 * gives its keys: 0 OK, 1 yes and no, 2 none. The modal forms run on the game thread, so they
 * repaint the canvas and read its keys themselves until they are answered.
 */
public final class MessageBox {
	public byte selection;
	private String text;
	private String title;
	private byte style;
	private TeldariaCanvas canvas;
	// draws the soft-key bar with the box's own keys
	private boolean keyBar;
	// shades the screen behind the box
	private boolean shade;
	// wraps the text to the whole screen width, for long texts
	private boolean large;
	private boolean hidden;
	// the text broken into lines, made at the first paint
	private Vector lines;

	public MessageBox(String text, String title, byte style, byte selection,
			TeldariaCanvas canvas, boolean keyBar, boolean shade, boolean large) {
		this.text = text;
		this.title = title;
		this.style = style;
		this.selection = selection;
		this.canvas = canvas;
		this.keyBar = keyBar;
		this.shade = shade;
		this.large = large;
	}

	/**
	 * Shows the box until it is answered: 1 for confirm (left soft key, select or 5) and 2 for
	 * back (right soft key).
	 */
	public static int show(String text, String title, byte style, byte selection,
			TeldariaCanvas canvas, boolean keyBar, boolean shade, boolean large) {
		return open(new MessageBox(text, title, style, selection, canvas, keyBar, shade, large), null);
	}

	/**
	 * Shows the box until thread has ended.
	 */
	public static int show(String text, String title, byte style, byte selection,
			TeldariaCanvas canvas, Thread thread, boolean keyBar, boolean shade, boolean large) {
		return open(new MessageBox(text, title, style, selection, canvas, keyBar, shade, large), thread);
	}

	/**
	 * Asks for a text of at most maxLength letters, typed by multi-tap on the digit keys; clear
	 * deletes the last letter. Confirm returns the text and back returns "".
	 */
	public static String showInput(String prompt, TeldariaCanvas canvas, byte style,
			byte maxLength, boolean keyBar, boolean shade, boolean large) {
		// The canvas's key handling types into typedText only while textInputMode is on, so the
		// mode is set before the box opens and turned off after either answer.
		TeldariaCanvas.typedText.setLength(0);
		TeldariaCanvas.maxTextLength = maxLength;
		TeldariaCanvas.textInputMode = true;
		int answer = open(new MessageBox(prompt, "", style, (byte) 1, canvas, keyBar, shade, large), null);
		TeldariaCanvas.textInputMode = false;
		// Back and a confirmed empty text both give "".
		return answer == 1 ? TeldariaCanvas.typedText.toString() : "";
	}

	/**
	 * Runs on the caller's thread. It makes the box the canvas's dialog, then repaints and polls
	 * the keys every 80 ms until an answer comes or the watched thread ends. The dialog is cleared
	 * before it returns.
	 */
	private static int open(MessageBox box, Thread thread) {
		box.canvas.dialog = box;
		int answer = 0;
		while (true) {
			box.canvas.refresh();
			try {
				Thread.sleep(80L);
			} catch (InterruptedException exception) {
				exception.printStackTrace();
			}
			TeldariaCanvas.updateKeyPresses();
			byte[] keys = TeldariaCanvas.keyPresses;
			// With a watched thread the keys are not read and the answer stays 0.
			if (thread != null) {
				if (!thread.isAlive()) {
					break;
				}
			} else if (keys[5] > 0 || keys[4] > 0 || keys[12] > 0 && box.style != 3) {
				answer = 1;
				break;
			} else if (keys[6] > 0 && box.selection != 2) {
				answer = 2;
				break;
			} else if (keys[17] > 0 && box.style == 3 && TeldariaCanvas.typedText.length() > 0) {
				TeldariaCanvas.typedText.setLength(TeldariaCanvas.typedText.length() - 1);
				// the next letter starts anew, not as a multi-tap step of the erased one
				TeldariaCanvas.lastKeyTime = 0L;
			}
		}
		box.canvas.dialog = null;
		return answer;
	}

	/**
	 * Hides the box; the canvas keeps it as its dialog so that no new one is made.
	 */
	public void dismiss() {
		this.hidden = true;
	}

	public void paint(Graphics g) {
		if (this.hidden) {
			return;
		}
		TextFont font = TeldariaCanvas.standardFont;
		int bannerHeight = TeldariaCanvas.bannerHeight;
		// The layout is fixed to a 352 x 416 screen; bottom is the top edge of the soft-key
		// banner.
		int bottom = 416 - bannerHeight;
		int lineHeight = font.height() + 2;
		TeldariaCanvas.resetClip(g);
		if (this.shade) {
			g.setColor(0);
			// Shading every other row leaves the screen behind half visible.
			for (int y = 0; y < bottom; y += 2) {
				g.drawLine(0, y, 351, y);
			}
		}

		int width = this.large ? 344 : 304;
		// The shift binds after the subtraction: width 304 gives x = 24, and a large box of 344
		// gives x = 4.
		int x = 352 - width >> 1;
		if (this.style == 2) {
			width = this.canvas.menuWidth;
			x = this.canvas.menuX;
		}
		// The lines are wrapped once and kept, so a later change of text or menu width is not
		// rewrapped. The 12 leaves a 6 px margin on each side.
		if (this.lines == null) {
			this.lines = wrap(this.text, width - 12, font);
		}
		int titleHeight = this.title.length() > 0 ? bannerHeight : 0;
		// For example, a titled box of 3 lines in a 16 px font is bannerHeight + 3 * 18 + 12 high.
		int height = titleHeight + this.lines.size() * lineHeight + 12;
		if (this.style == 3) {
			height += lineHeight + 8;
		}
		int y;
		if (this.style == 1) {
			y = 8;
		} else if (this.style == 2) {
			// Style 2 ends 6 px above the canvas's list.
			y = this.canvas.listY - height - 6;
		} else {
			y = bottom - height >> 1;
		}
		// A box taller than the space above the soft keys starts at the top and runs past bottom.
		if (y < 0) {
			y = 0;
		}

		g.setColor(16776355);
		g.fillRect(x, y, width, height);
		if (titleHeight > 0) {
			TeldariaCanvas.drawBanner(g, x, y, x + width);
			font.drawText(g, this.title, x, y, width, bannerHeight, 3);
			TeldariaCanvas.resetClip(g);
		}
		int lineY = y + titleHeight + 6;
		for (int i = 0; i < this.lines.size(); ++i) {
			font.drawText(g, (String) this.lines.elementAt(i), x, lineY, width, lineHeight, 3);
			lineY += lineHeight;
		}
		if (this.style == 3) {
			g.setColor(16777215);
			g.fillRect(x + 10, lineY + 2, width - 20, lineHeight + 2);
			g.setColor(10704387);
			// drawRect covers width + 1 by height + 1 pixels, so the sizes are one less than the
			// fill's to outline the same area.
			g.drawRect(x + 10, lineY + 2, width - 21, lineHeight + 1);
			font.drawText(g, TeldariaCanvas.typedText.toString(), x + 10, lineY + 2, width - 20,
					lineHeight + 2, 3);
		}
		g.setColor(10704387);
		g.drawRect(x, y, width - 1, height - 1);

		if (this.keyBar) {
			TeldariaCanvas.drawBanner(g, 0, bottom, 352);
			// The left key shows unless there are no keys; the right key shows only for yes and
			// no.
			if (this.selection != 2) {
				this.canvas.drawLeftKey(g);
			}
			if (this.selection == 1) {
				this.canvas.drawRightKey(g);
			}
			this.canvas.drawFrame(g, 0, bottom);
		}
	}

	/**
	 * Breaks the text at its line breaks and between words so that no line is wider than width.
	 * A single word wider than that keeps a line of its own.
	 */
	private static Vector wrap(String text, int width, TextFont font) {
		Vector lines = new Vector();
		int start = 0;
		// Using <= keeps a last empty line after a trailing '\n', and an empty text gives one
		// empty line.
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = "";
			int wordStart = start;
			while (wordStart < end) {
				int wordEnd = text.indexOf(' ', wordStart);
				// A space after the line break belongs to a later line, so the word ends at the
				// break.
				if (wordEnd < 0 || wordEnd > end) {
					wordEnd = end;
				}
				String word = text.substring(wordStart, wordEnd);
				String joined = line.length() == 0 ? word : line + " " + word;
				// The first word of a line is always taken, even when it is too wide.
				if (line.length() > 0 && font.textWidth(joined.toCharArray()) > width) {
					lines.addElement(line);
					line = word;
				} else {
					line = joined;
				}
				wordStart = wordEnd + 1;
			}
			lines.addElement(line);
			start = end + 1;
		}
		return lines;
	}
}
