/*
 * Static helpers shared by the game: one Random, the screen width that the game screen fills in,
 * reading resources from the jar root, and drawing or measuring text in a bold system font of two
 * sizes.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Res {
	public static final Random random = new Random();
	public static int screenWidth;

	// resources lie at the root of the MIDlet's jar
	public static InputStream openResource(String name) throws IOException {
		// Class.getResourceAsStream returns null for a missing resource; the leading slash makes
		// the name absolute, and the null becomes an IOException.
		InputStream is = Res.class.getResourceAsStream("/" + name);

		if (is == null) {
			throw new IOException("no resource " + name);
		}

		return is;
	}

	public static byte[] readBytes(String name) {
		try {
			InputStream is = openResource(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;

			// read returns -1 at the end of the stream, which ends the loop.
			while ((n = is.read(buf)) > 0) {
				out.write(buf, 0, n);
			}

			is.close();
			return out.toByteArray();
		} catch (IOException e) {
			// The checked IOException becomes unchecked, keeping only its message.
			throw new RuntimeException(e.getMessage());
		}
	}

	// min inclusive, max exclusive
	public static int randomBetween(int min, int max) {
		// max must exceed min, or nextInt throws; for min 2 and max 5, nextInt(3) yields 0 to 2,
		// giving 2 to 4.
		return min + random.nextInt(max - min);
	}

	private static Font getFont(int font) {
		// Font 0 is small, and any other value is large.
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, font == 0 ? Font.SIZE_SMALL : Font.SIZE_LARGE);
	}

	public static void drawText(Graphics g, String text, int x, int y, int font, int anchor) {
		g.setFont(getFont(font));
		g.drawString(text, x, y, anchor);
	}

	public static int measureWidth(int font, String text) {
		return getFont(font).stringWidth(text);
	}

	public static int measureHeight(int font) {
		return getFont(font).getHeight();
	}
}
