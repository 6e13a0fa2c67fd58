package teldaria.game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the game's files from the root of its jar. A missing or unreadable file ends in an
 * unchecked exception, because the callers have no way to go on without it.
 */
public final class ResourceLoader {
	private static ResourceLoader loader;

	public static ResourceLoader instance() {
		if (loader == null) {
			loader = new ResourceLoader();
		}
		return loader;
	}

	public byte[] readBytes(String name) {
		// The leading '/' makes the name relative to the jar's root, not to this class's package.
		InputStream in = getClass().getResourceAsStream("/" + name);
		if (in == null) {
			throw new RuntimeException("missing resource " + name);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The length is not known in advance, so the file is copied in 1 KB steps.
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException exception) {
			throw new RuntimeException(name + ": " + exception.toString());
		}
	}

	public Image readImage(String name) {
		byte[] data = readBytes(name);
		// Data that is not a decodable image ends in an unchecked exception from createImage.
		return Image.createImage(data, 0, data.length);
	}
}
