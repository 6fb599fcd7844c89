// Stand-in for the Nokia UI API's DirectUtils (no registry serves it), over MicroEmulator's MIDP: only the members the game calls.
package com.nokia.mid.ui;

import java.util.WeakHashMap;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils {
	// MicroEmulator's mutable images are opaque: the decoded PNG of each one made here keeps its alpha
	private static final WeakHashMap decoded = new WeakHashMap();

	public static Image createImage(byte[] data, int offset, int length) {
		Image png = Image.createImage(data, offset, length);
		Image img = Image.createImage(png.getWidth(), png.getHeight());
		img.getGraphics().drawImage(png, 0, 0, Graphics.TOP | Graphics.LEFT);
		decoded.put(img, png);
		return img;
	}

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
				Image target;

				// a MicroEmulator Graphics (an org.microemu.device.DisplayGraphics) names the image it draws into;
				// reflection, since the MIDlet's class loader may hold its own copy of that interface
				try {
					target = (Image) g.getClass().getMethod("getImage", new Class[0]).invoke(g, new Object[0]);
				} catch (Exception e) {
					throw new RuntimeException(e.toString());
				}

				Image png = (Image) decoded.get(target);
				int[] argb = new int[width * height];
				(png != null ? png : target).getRGB(argb, 0, width, x + g.getTranslateX(), y + g.getTranslateY(), width, height);

				for (int i = 0 ; i < argb.length ; i++) {
					int c = argb[i];
					pixels[offset + i / width * scanlength + i % width] = (short) ((c >>> 16 & 0xF000) | (c >>> 12 & 0xF00) | (c >>> 8 & 0xF0) | (c >>> 4 & 0xF));
				}
			}

			// The format argument is never checked here, so any array is read as 4444; the Nokia
			// API throws IllegalArgumentException for an unknown format.
			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
				int rotation = manipulation & 0xFFF;
				boolean turned = rotation == ROTATE_90 || rotation == ROTATE_270;
				int w = turned ? height : width;
				int h = turned ? width : height;
				int[] argb = new int[w * h];

				// Nokia rotates first, then flips vertically, then horizontally
				for (int sy = 0 ; sy < height ; sy++) {
					for (int sx = 0 ; sx < width ; sx++) {
						int dx = sx;
						int dy = sy;

						if (rotation == ROTATE_90) {
							dx = sy;
							dy = width - 1 - sx;
						} else if (rotation == ROTATE_180) {
							dx = width - 1 - sx;
							dy = height - 1 - sy;
						} else if (rotation == ROTATE_270) {
							dx = height - 1 - sy;
							dy = sx;
						}

						if ((manipulation & FLIP_VERTICAL) != 0) {
							dy = h - 1 - dy;
						}

						if ((manipulation & FLIP_HORIZONTAL) != 0) {
							dx = w - 1 - dx;
						}

						int p = pixels[offset + sy * scanlength + sx];
						int a = transparency ? (p >> 12 & 0xF) * 0x11 : 0xFF;
						argb[dy * w + dx] = a << 24 | (p >> 8 & 0xF) * 0x110000 | (p >> 4 & 0xF) * 0x1100 | (p & 0xF) * 0x11;
					}
				}

				// drawImage, unlike MicroEmulator's drawRGB, keeps to the Graphics translation
				g.drawImage(Image.createRGBImage(argb, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
			}
		};
	}
}
