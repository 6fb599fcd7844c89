/*
 * Tests Sprite on the headless device that BitmapTest.startDevice sets up, drawing into fresh 40 ×
 * 40 canvases and reading single pixels. The tests cover loading from a sheet, from a palette and
 * from numbered tiles, building from bitmaps or by copying, sequence timing, ignoring indexes out
 * of range, drawing a child and shaking, the rising label, sparks and smoke, beams and streaks.
 * Random results, such as shaking, are checked only against bounds.
 * beamFlashesToScreenEdgeAndStreakMoves sets the shared static Res.screenWidth.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {
	private static final int GREEN = 0x22AA22;

	@BeforeClass
	public static void startDevice() {
		// The device must exist before any Image is created.
		BitmapTest.startDevice();
	}

	private static Image drawn(Sprite s) {
		Image img = BitmapTest.canvas();
		// Each call draws onto a new white canvas, so repeated calls never stack frames.
		s.drawFrame(img.getGraphics(), 0, 0, Graphics.TOP | Graphics.LEFT);
		return img;
	}

	@Test
	public void loadsFromSheetInPaletteAndFromTiles() throws Exception {
		Sprite hero = new Sprite("hero");
		assertEquals(4, hero.getFrameCount());
		assertEquals(2, hero.getSequenceLength());
		assertEquals(200, hero.duration);
		// frame 1 is the second cell, moved up by 2
		hero.setPosition(0, 10);
		hero.setFrameIndex(1);
		// At y 10, frame 1's pixels show on row 8, two rows up.
		assertEquals(BitmapTest.CREAM, BitmapTest.rgb(drawn(hero), 0, 8));
		assertEquals(GREEN, BitmapTest.rgb(drawn(hero), 2, 8));
		assertEquals((short) 0xF25C, new Sprite("hero", (byte) 2).frames[0].pixels[2]);

		// no gem.png: gem_00.png, gem_01.png, anchored right and bottom in a 16 x 16 cell
		Sprite gem = new Sprite("gem");
		assertEquals(8, gem.frames[0].width);
		Image img = drawn(gem);
		assertEquals(BitmapTest.CREAM, BitmapTest.rgb(img, 9, 4));
		assertEquals(BitmapTest.WHITE, BitmapTest.rgb(img, 8, 4));
		assertEquals((short) 0xF666, new Sprite("gem", (byte) 0).frames[0].pixels[2]);
	}

	@Test
	public void makesFromBitmapsOrCopy() throws Exception {
		Bitmap sheet = new Bitmap("hero");
		Sprite s = new Sprite(new Bitmap[] { new Bitmap(sheet, 0, 0, 16, 16), new Bitmap(sheet, 1, 0, 16, 16) });
		assertEquals(2, s.getSequenceLength());
		s.nextFrame();
		s.setPosition(3, 0);
		// The copy keeps frame 1 and the position: green at x 5 is x 3 plus the cell's column 2.
		assertEquals(GREEN, BitmapTest.rgb(drawn(new Sprite(s)), 5, 0));
	}

	@Test
	public void animates() throws Exception {
		Sprite hero = new Sprite("hero");
		hero.selectSequence(1, false);
		assertEquals(3, hero.getSequenceLength());
		assertEquals(GREEN, BitmapTest.rgb(drawn(hero), 2, 10));
		// mirrored: the stripe on the right
		hero.selectSequence(1, true);
		assertEquals(BitmapTest.CREAM, BitmapTest.rgb(drawn(hero), 15, 10));

		// Frame 0 holds through four updates; after the fourth the index is 1.
		for (int i = 0 ; i < 4 ; i++) {
			assertEquals(0, hero.frameIndex);
			hero.update();
		}

		assertEquals(1, hero.frameIndex);

		// played twice, moving, then it ends on its last frame
		Sprite copy = Sprite.createEffect(hero, 2, 1, 0, 2, 100, (byte) 0);
		copy.selectSequence(0, false);

		for (int i = 0 ; i < 8 ; i++) {
			assertTrue(copy.active);
			copy.update();
		}

		assertFalse(copy.active);
		assertEquals(1, copy.frameIndex);
		assertEquals(16, copy.posX);
		assertEquals(8, copy.posY);
	}

	@Test
	public void ignoresFrameOrSequenceOutOfRange() throws Exception {
		Sprite hero = new Sprite("hero");
		hero.setFrameIndex(1);
		// The sequence has two frames, so index 2 is ignored and index 1 stays.
		hero.setFrameIndex(2);
		assertEquals(1, hero.frameIndex);
		// No sequence 2 exists, so the current sequence and frame are kept.
		hero.selectSequence(2, false);
		assertEquals(2, hero.getSequenceLength());
		assertEquals(1, hero.frameIndex);
	}

	@Test
	public void drawsChildAndJitter() throws Exception {
		Bitmap sheet = new Bitmap("hero");
		Bitmap red = new Bitmap(sheet, 0, 0, 16, 16);
		Bitmap green = new Bitmap(sheet, 1, 0, 16, 16);
		Sprite s = new Sprite(new Bitmap[] { red, red, red, red, red, red });
		s.child = new Sprite(new Bitmap[] { red, green });
		s.child.setPosition(20, 0);
		s.childAlt = new Sprite(new Bitmap[] { new Bitmap(red, 1) });
		s.childAlt.setPosition(20, 20);
		Image img = BitmapTest.canvas();
		s.setFrameIndex(4);
		s.drawWithChild(img.getGraphics(), 0, 0);
		// Frame 4 draws the child's second frame: green at x 20 + 2.
		assertEquals(GREEN, BitmapTest.rgb(img, 22, 0));
		s.setFrameIndex(2);
		s.drawWithChild(img.getGraphics(), 0, 0);
		// Frame 2 draws childAlt flipped instead: cream at x 20 + 15.
		assertEquals(BitmapTest.CREAM, BitmapTest.rgb(img, 35, 20));

		// while shakeTicks > 0 the frame shakes by up to 4 pixels across and 1 down or up
		s.child = null;
		s.shakeTicks = 5;
		s.setPosition(10, 10);
		boolean moved = false;

		for (int i = 0 ; i < 30 ; i++) {
			img = BitmapTest.canvas();
			s.drawWithChild(img.getGraphics(), 0, 0);
			// The scan starts at x 6, which is 10 minus the 4-pixel shake, and finds the first
			// cream pixel on row 12.
			int x = 6;

			while (BitmapTest.rgb(img, x, 12) != BitmapTest.CREAM) {
				x++;
			}

			assertTrue(x <= 14);
			assertEquals(BitmapTest.WHITE, BitmapTest.rgb(img, 20, 8));
			// At least one of the 30 random draws must shift the frame off x 10.
			moved |= x != 10;
		}

		assertTrue(moved);
	}

	@Test
	public void labelRisesBouncesAndEnds() {
		Sprite label = Sprite.createLabel("+1", 1, -4, (byte) 0);
		label.setPosition(10, 30);
		label.update();
		// The first update moves the label one pixel across.
		assertEquals(11, label.posX);
		int top = 0;
		boolean landed = false;

		while (label.repeatCount == -1) {
			top = Math.min(top, label.offsetY);
			landed |= label.offsetY == 0;
			label.update();
		}

		// The label rises to 10 pixels above its position and comes back to 0.
		assertEquals(-10, top);
		assertTrue(landed);
		assertEquals(0, label.offsetY);

		// drawn bottom-centred where it floats
		label.setPosition(20, 30);
		label.offsetY = -10;
		Image img = BitmapTest.canvas();
		Graphics g = img.getGraphics();
		g.setColor(0);
		label.drawWithChild(g, 0, 0);
		int[] pixels = new int[40 * 40];
		img.getRGB(pixels, 0, 40, 0, 0, 40, 40);
		int bottom = 0;

		for (int i = 0 ; i < pixels.length ; i++) {
			if ((pixels[i] & 0xFFFFFF) != BitmapTest.WHITE) {
				// Pixels are in row-major order, so the last pixel that is not white gives the
				// lowest row drawn.
				bottom = i / 40;
			}
		}

		// Anchored at the bottom, at y 30 - 10, the text ends between rows 11 and 20.
		assertTrue(bottom > 10 && bottom <= 20);

		// Once the bounce is over, the label stays active for eight more updates.
		for (int i = 0 ; i < 8 ; i++) {
			assertTrue(label.active);
			label.update();
		}

		assertFalse(label.active);
	}

	@Test
	public void sparksAndSmokeMoveAndEnd() {
		Sprite sparks = Sprite.createEffect(null, 0, 0, 0, 0, 100, Sprite.AF_SPARK);
		sparks.setPosition(20, 20);
		// Velocities are read before the update; after it, the offset equals the old velocity and
		// gravity adds 256. The >> 10 below shows that offsets are in 1/1024 pixels.
		int vy = sparks.particleVelocities[0][1];
		sparks.update();
		// fading from yellow, falling
		assertEquals(0xFFE000 - 0x040400, sparks.color);
		assertEquals(vy, sparks.particleOffsets[0][1]);
		assertEquals(vy + 256, sparks.particleVelocities[0][1]);
		Image img = BitmapTest.canvas();
		sparks.drawAt(img.getGraphics(), 0, 0, 0, 0);
		assertEquals(sparks.color, BitmapTest.rgb(img, 20 + (sparks.particleOffsets[0][0] >> 10), 20 + (sparks.particleOffsets[0][1] >> 10)));
		sparks.update();
		// With duration 100, two updates end the effect.
		assertFalse(sparks.active);

		// smoke slows down and keeps its colour
		Sprite smoke = Sprite.createEffect(null, 0, 0, 0, 0, 100, Sprite.AF_SMOKE);
		int[] speeds = new int[5];

		for (int i = 0 ; i < 5 ; i++) {
			speeds[i] = Math.abs(smoke.particleVelocities[i][0]);
		}

		smoke.update();

		for (int i = 0 ; i < 5 ; i++) {
			// Horizontal speed drops 256 per update and stops at 0 rather than reversing.
			assertEquals(Math.max(speeds[i] - 256, 0), Math.abs(smoke.particleVelocities[i][0]));
		}

		assertEquals(0xEEEEFF, smoke.color);
		smoke.update();
		assertFalse(smoke.active);
	}

	@Test
	public void beamFlashesToScreenEdgeAndStreakMoves() {
		// Res.screenWidth is static and shared; 40 makes the beam end at the canvas edge, x 39.
		Res.screenWidth = 40;
		Sprite beam = Sprite.createEffect(null, 1, 0, 0, 0, 100, Sprite.AF_BEAM);
		beam.setPosition(5, 20);
		Image img = BitmapTest.canvas();
		beam.drawWithChild(img.getGraphics(), 0, 0);
		assertEquals(0xEFD700, BitmapTest.rgb(img, 39, 20));
		// x 2 lies left of the start at x 5, so it stays white.
		assertEquals(BitmapTest.WHITE, BitmapTest.rgb(img, 2, 20));
		beam.update();
		assertTrue(beam.active);
		img = BitmapTest.canvas();
		Graphics g = img.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 40, 40);
		beam.drawWithChild(g, 0, 0);
		// On the black fill, white at the edge shows the second frame is drawn in white.
		assertEquals(BitmapTest.WHITE, BitmapTest.rgb(img, 39, 20));
		beam.update();
		assertFalse(beam.active);

		// to the left
		beam = Sprite.createEffect(null, -1, 0, 0, 0, 100, Sprite.AF_BEAM);
		beam.setPosition(35, 20);
		img = BitmapTest.canvas();
		beam.drawWithChild(img.getGraphics(), 0, 0);
		assertEquals(0xEFD700, BitmapTest.rgb(img, 0, 20));
		assertEquals(BitmapTest.WHITE, BitmapTest.rgb(img, 39, 20));

		Sprite streak = Sprite.createEffect(null, 3, 1, 0, 0, 0, Sprite.AF_STREAK);
		streak.setPosition(10, 10);
		streak.update();
		img = BitmapTest.canvas();
		streak.drawAt(img.getGraphics(), 0, 0, 0, 0);
		// A new image's Graphics draws in black by default, which is what the streak pixels read
		// here.
		assertEquals(0, BitmapTest.rgb(img, 13, 11));
		assertEquals(0, BitmapTest.rgb(img, 17, 9));
	}
}
