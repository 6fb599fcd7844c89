/*
 * Tests Bitmap on MicroEmulator's headless device. startDevice installs a J2SEDevice once, and
 * SpriteTest calls it too. canvas gives a fresh 40 × 40 mutable image, and rgb reads one pixel
 * without alpha. The tests check how the hero resource loads into 4444 shorts, palette swaps and
 * gray, cutting a cell from a sheet, and drawing with flips, rotation, anchors and moves.
 */
import static org.junit.Assert.assertEquals;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

public class BitmapTest {
	// MicroEmulator's headless phone, as org.microemu.app.Headless sets it up
	@BeforeClass
	public static void startDevice() {
		// Returning early keeps a second caller, such as SpriteTest, from replacing a device that
		// is already set.
		if (DeviceFactory.getDevice() != null) {
			return;
		}

		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent displayComponent = new NoUiDisplayComponent();
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return displayComponent;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			public InputStream getResourceAsStream(String name) {
				// BitmapTest lies in the default package, so a name without a slash still resolves
				// from the classpath root.
				return BitmapTest.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		J2SEDevice device = new J2SEDevice();
		device.init(context);
		DeviceFactory.setDevice(device);
	}

	static Image canvas() {
		// MIDP mutable images start filled with white, which is why the tests read WHITE wherever
		// nothing was drawn.
		return Image.createImage(40, 40);
	}

	static int rgb(Image img, int x, int y) {
		int[] pixel = new int[1];
		img.getRGB(pixel, 0, 1, x, y, 1, 1);
		// The mask drops alpha so results compare against plain RGB constants.
		return pixel[0] & 0xFFFFFF;
	}

	static final int CREAM = 0xFFFFEE;
	static final int RED = 0xCC2222;
	static final int WHITE = 0xFFFFFF;

	@Test
	public void loadsPngAs4444() throws Exception {
		Bitmap b = new Bitmap("hero");
		assertEquals(32, b.width);
		assertEquals(16, b.height);
		// The casts make the literals negative in the same way the short pixels are, so 0xFFFE
		// compares as -2.
		assertEquals((short) 0xFFFE, b.pixels[0]);
		assertEquals((short) 0xFC22, b.pixels[2]);
		// Index 16 + 2 is row 0, column 18: x 2 in the sheet's second 16-wide cell.
		assertEquals((short) 0xF2A2, b.pixels[16 + 2]);
		// Row 15, column 15 is fully transparent, so it reads as 0.
		assertEquals(0, b.pixels[15 * 32 + 15]);
	}

	@Test
	public void swapsPaletteOrGrays() {
		Bitmap swapped = new Bitmap("hero", 2);
		assertEquals((short) 0xF25C, swapped.pixels[2]);
		assertEquals((short) 0xFEC2, swapped.pixels[16 + 2]);
		// a colour that palettes[1] lacks stays
		assertEquals((short) 0xF111, swapped.pixels[2 * 32 + 12]);
		Bitmap gray = new Bitmap("hero", 0);
		assertEquals((short) 0xF555, gray.pixels[2]);
		assertEquals((short) 0xFFFE, gray.pixels[0]);
		// Palette 1 leaves pixels as loaded, matching the unswapped value in loadsPngAs4444.
		assertEquals((short) 0xFC22, new Bitmap("hero", 1).pixels[2]);
	}

	@Test
	public void cutsCell() throws Exception {
		Bitmap cell = new Bitmap(new Bitmap("hero"), 1, 0, 16, 16);
		assertEquals(16, cell.width);
		assertEquals((short) 0xFFFE, cell.pixels[0]);
		// The cell's pixel 2 equals the sheet's pixel 16 + 2, so (1, 0) picks the second 16-wide
		// cell.
		assertEquals((short) 0xF2A2, cell.pixels[2]);
	}

	@Test
	public void drawsFlippedRotatedAnchoredAndMoved() throws Exception {
		Bitmap cell = new Bitmap(new Bitmap("hero"), 0, 0, 16, 16);
		Image img = canvas();
		cell.draw(img.getGraphics(), 4, 4);
		// Drawn at (4, 4), cell pixel (0, 0) lands at (4, 4) and pixel (2, 0) at (6, 4);
		// transparent pixel (15, 15) leaves (19, 19) white.
		assertEquals(CREAM, rgb(img, 4, 4));
		assertEquals(RED, rgb(img, 6, 4));
		assertEquals(WHITE, rgb(img, 19, 19));

		img = canvas();
		new Bitmap(cell, 1).draw(img.getGraphics(), 4, 4);
		// Flag 1 mirrors across: column 0 lands at x 4 + 15 = 19.
		assertEquals(CREAM, rgb(img, 19, 4));
		assertEquals(WHITE, rgb(img, 4, 19));

		// Nokia rotates counter-clockwise: the left stripe ends at the bottom
		img = canvas();
		new Bitmap(cell, 4).draw(img.getGraphics(), 4, 4);
		assertEquals(CREAM, rgb(img, 10, 19));
		assertEquals(RED, rgb(img, 10, 4));
		assertEquals(WHITE, rgb(img, 19, 4));

		img = canvas();
		Bitmap anchored = new Bitmap(cell, 0);
		anchored.setAnchor(Graphics.BOTTOM | Graphics.RIGHT, 20, 24);
		anchored.move(1, -2);
		anchored.drawAligned(img.getGraphics(), 8, 8, Graphics.VCENTER | Graphics.HCENTER);
		assertEquals(CREAM, rgb(img, 5, 6));
		// White at x 4 and the first cream at x 5 pin where the anchored, moved cell begins.
		assertEquals(WHITE, rgb(img, 4, 6));

		// a flipped bitmap anchored left lines up on the right
		img = canvas();
		Bitmap flipped = new Bitmap(cell, 1);
		flipped.setAnchor(Graphics.LEFT, 20, 24);
		flipped.draw(img.getGraphics(), 0, 0);
		// The cream column that starts at x 0 unflipped ends at x 19, the right edge of the
		// 20-wide anchor box.
		assertEquals(CREAM, rgb(img, 19, 0));
	}
}
