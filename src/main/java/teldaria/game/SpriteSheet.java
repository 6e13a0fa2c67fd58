package teldaria.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames and animations cut from one image, read from an .ajo file: a frame count byte and four
 * shorts (x, y, width, height) per frame; an animation count byte and, per animation, its frame
 * time in ms as a short, a length byte and that many frame numbers; then the PNG image.
 */
public final class SpriteSheet {
	private short[] frames;
	private short[] frameTimes;
	private byte[][] animations;
	private Image image;

	public SpriteSheet(byte[] data) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			// The count is unsigned, so there can be up to 255 frames; frame n starts at index 4n.
			this.frames = new short[in.readUnsignedByte() * 4];
			for (int i = 0; i < this.frames.length; ++i) {
				this.frames[i] = in.readShort();
			}
			int count = in.readUnsignedByte();
			this.frameTimes = new short[count];
			this.animations = new byte[count][];
			for (int i = 0; i < count; ++i) {
				this.frameTimes[i] = in.readShort();
				// Frame numbers are signed bytes, so an animation can name frames 0 to 127 only.
				this.animations[i] = new byte[in.readUnsignedByte()];
				in.readFully(this.animations[i]);
			}
			// For a byte array, available() is exactly the number of unread bytes, so offset is
			// where the PNG begins. With one frame and one 2-frame animation, that is 1 + 8 + 1 +
			// 2 + 1 + 2 = 15.
			int offset = data.length - in.available();
			this.image = Image.createImage(data, offset, data.length - offset);
		} catch (IOException exception) {
			throw new RuntimeException(exception.toString());
		}
	}

	public int frameWidth(int frame) {
		// frame << 2 is frame * 4; +2 is the width and +3 the height.
		return this.frames[(frame << 2) + 2];
	}

	public int frameHeight(int frame) {
		return this.frames[(frame << 2) + 3];
	}

	public void drawFrame(Graphics g, int frame, int x, int y, byte transform) {
		draw(g, frame, x, y, transform, Graphics.TOP | Graphics.LEFT);
	}

	public void draw(Graphics g, int frame, int x, int y, byte transform, int anchor) {
		int i = frame << 2;
		g.drawRegion(this.image, this.frames[i], this.frames[i + 1], this.frames[i + 2],
				this.frames[i + 3], transform, x, y, anchor);
	}

	/**
	 * Draws the frame of the animation that is showing at timeMs, top-left at x, y. Without loop
	 * the animation stops on its last frame.
	 */
	public void drawAnimated(Graphics g, int animation, long timeMs, int x, int y, boolean loop) {
		byte[] sequence = this.animations[animation];
		// A frame time of 0 throws. With 100 ms per frame, 4 frames and 950 ms, step 9 becomes 1
		// when looping, or 3 without loop.
		long step = timeMs / this.frameTimes[animation];
		if (loop) {
			step %= sequence.length;
		} else if (step >= sequence.length) {
			step = sequence.length - 1;
		}
		drawFrame(g, sequence[(int) step], x, y, (byte) 0);
	}
}
