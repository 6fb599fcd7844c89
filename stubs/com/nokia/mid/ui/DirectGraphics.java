// Stand-in for the Nokia UI API's DirectGraphics (no registry serves it): only the members the game calls.
package com.nokia.mid.ui;

public interface DirectGraphics {
	// reads the pixels of what the Graphics draws into, packed as format 4444 (TYPE_USHORT_4444_ARGB)
	void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);

	// draws 4444 pixels, flipped (8192 horizontal, 16384 vertical) and rotated counter-clockwise (90, 180, 270)
	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
}
