/**
 * Row i of palettes[1] is redrawn as row i of the chosen palette.
 */
public final class ColorUtil {
	// { r, g, b } rows: palettes[1] holds the colours the art is drawn in, each other palette the same rows swapped;
	// palette 0 (grayscale) is worked out in Bitmap.applyPalette
	public static final int[][][] palettes = {
		null,
		{ { 200, 40, 40 }, { 40, 160, 40 }, { 40, 80, 200 }, { 230, 200, 40 } },
		{ { 40, 80, 200 }, { 230, 200, 40 }, { 200, 40, 40 }, { 140, 40, 180 } },
	};
}
