// Stand-in for the Nokia UI API's DirectGraphics (no registry serves it): only the members the game calls.
package com.nokia.mid.ui;

public interface DirectGraphics {
	int FLIP_HORIZONTAL = 8192;
	int FLIP_VERTICAL = 16384;
	int ROTATE_90 = 90;
	int ROTATE_180 = 180;
	int ROTATE_270 = 270;
	int TYPE_USHORT_4444_ARGB = 4444;

	// reads the pixels of what the Graphics draws into, packed as TYPE_USHORT_4444_ARGB
	void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);

	// draws 4444 pixels, flipped and rotated counter-clockwise as the manipulation says
	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
}
