/*
 * Loads animated sprites from a .sprite descriptor and a tile sheet, and runs short-lived screen
 * effects: bouncing text labels, flickering beams, spark and smoke particles, and streaks. A
 * sprite's frames are Bitmaps, and its current sequence maps frameIndex to a frame. Each call to
 * update advances one 50-unit tick: it moves the sprite, steps its animation and clears active
 * once it is finished. The draw methods then render from that state, and type chooses the
 * behaviour in both.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class Sprite {
	public static final byte AF_SPARK = 2;
	public static final byte AF_STREAK = 3;
	public static final byte AF_SMOKE = 4;
	public static final byte AF_LABEL = 5;
	public static final byte AF_BEAM = 6;

	public Bitmap[] frames;
	/**
	 * Frame numbers played in order; frameIndex indexes this array, not frames.
	 */
	private byte[] sequence;
	public int frameIndex = 0;
	public int posX = 0;
	public int posY = 0;
	public boolean visible = true;
	public int cellWidth;
	public int cellHeight;
	public byte[][] sequences;
	public int offsetY;
	public byte type = 0;
	/**
	 * For type 0, the number of loops left; 0 stops frame stepping, and negative values loop
	 * forever. For labels, -1 marks the bouncing phase.
	 */
	public int repeatCount = -1;
	/**
	 * Grows by 50 on each update, is compared with duration, and is reset when a frame step is
	 * taken.
	 */
	public int elapsed;
	public int duration;
	public int stepX;
	public int stepY;
	public int velocityY;
	public boolean active = true;
	public boolean endsWithSequence;
	public boolean flagUnused;
	/**
	 * Counts down once per update; the sprite jitters while it is positive.
	 */
	public int shakeTicks = -1;
	public byte layer = -1;
	public boolean flagUnused2;
	public int counter;
	public String caption;
	public int captionFont;
	public Sprite child;
	public Sprite childAlt;
	/**
	 * Particle positions relative to posX/posY, with 10 fractional bits; the velocities use the
	 * same scale.
	 */
	public int[][] particleOffsets;
	public short[][] particleVelocities;
	public int color = 0xFFE000;
	public byte[] particleSizes;
	public boolean[] particleAlive;

	public Sprite(String name) throws Exception {
		load(name, 1);
	}

	public Sprite(Bitmap[] bitmaps) {
		this.frames = bitmaps;
		this.sequence = new byte[frames.length];

		for (byte i = 0 ; i < frames.length ; i++) {
			this.sequence[i] = i;
		}

		this.cellWidth = frames[0].width;
		this.cellHeight = frames[0].height;
	}

	public Sprite(String name, byte paletteIndex) throws Exception {
		load(name, paletteIndex);
	}

	/**
	 * Reads the descriptor one byte at a time, in stream order: frame count and cell size, then a
	 * tile index and a transform per frame, an anchor, the sequences (a count, a frame period in
	 * 50-unit steps, then length-prefixed entries), and last the per-frame dx, dy offsets.
	 */
	private final void load(String name, int paletteIndex) throws Exception {
		InputStream is = Res.openResource(name + ".sprite");
		byte frameCount = (byte) is.read();
		cellWidth = (byte) is.read();
		cellHeight = (byte) is.read();
		frames = new Bitmap[frameCount];
		Bitmap[] tiles = new Bitmap[frameCount];
		int idx;

		try {
			// Cells are taken row by row, left to right, so tile n is column n % cols of row n /
			// cols.
			Bitmap sheet = new Bitmap(name, paletteIndex);
			int cols = sheet.width / cellWidth;
			int rows = sheet.height / cellHeight;
			idx = 0;

			for (int row = 0 ; row < rows ; row++) {
				for (int col = 0 ; col < cols ; col++) {
					tiles[idx++] = new Bitmap(sheet, col, row, cellWidth, cellHeight);
				}
			}
		} catch (Exception e) {
			// no sprite sheet: fall back to one image per tile (name_00, name_01, ...)
			try {
				for (idx = 0 ; idx < frameCount ; idx++) {
					// Tile files use at least two digits: tile 7 is name_07 and tile 12 is
					// name_12.
					StringBuffer sb = new StringBuffer(name);
					sb.append('_');
					
					if (idx < 10) {
						sb.append('0');
					}

					sb.append(idx);

					if (paletteIndex == 1) {
						tiles[idx] = new Bitmap(sb.toString());
					} else {
						tiles[idx] = new Bitmap(sb.toString(), paletteIndex);
					}
				}
			} catch (Exception ex) {
				// ignore - tiles that could not be loaded stay null
			}
		}

		for (idx = 0 ; idx < frameCount ; idx++) {
			int tileIdx = is.read();
			int transform = is.read();
			// Each frame is a transformed view that shares its tile's pixels, so several frames
			// can reuse one tile.
			frames[idx] = new Bitmap(tiles[tileIdx], transform);
		}

		int anchor = is.read();

		if (anchor > 0) {
			for (int i = 0 ; i < frameCount ; i++) {
				// Anchors are applied before the offsets below because setAnchor assigns
				// offsetX/offsetY and would otherwise overwrite them.
				frames[i].setAnchor(anchor, cellWidth, cellHeight);
			}
		}

		int seqCount = is.read();

		if (seqCount > 0) {
			sequences = new byte[seqCount][];
			// One period is shared by all sequences: a stored 4 gives 200, so a frame advances
			// every fourth update.
			duration = is.read() * 50;

			for (idx = 0 ; idx < seqCount ; idx++) {
				int seqLen = is.read();
				sequences[idx] = new byte[seqLen];

				for (int k = 0 ; k < seqLen ; k++) {
					sequences[idx][k] = (byte) is.read();
				}
			}
		}

		for (idx = 0 ; idx < frameCount ; idx++) {
			byte dx = (byte) is.read();
			byte dy = (byte) is.read();

			// A -1 in either byte ends the offset list early; the remaining frames keep only their
			// anchor offset.
			if (dx == -1 || dy == -1) {
				break;
			}

			frames[idx].move(dx, dy);
		}

		is.close();

		// Plays the first sequence, or every frame in order when no sequence is stored.
		if (sequences != null) {
			sequence = sequences[0];
		} else {
			sequence = new byte[frameCount];

			for (idx = 0 ; idx < frameCount ; idx++) {
				sequence[idx] = (byte) idx;
			}
		}
	}

	/**
	 * Shares the frames and sequence arrays with source; effect fields such as type, repeatCount
	 * and active get their declared defaults.
	 */
	public Sprite(Sprite source) {
		this.frames = source.frames;
		this.sequence = source.sequence;
		this.frameIndex = source.frameIndex;
		this.posX = source.posX;
		this.posY = source.posY;
		this.offsetY = source.offsetY;
		this.visible = source.visible;
		this.cellWidth = source.cellWidth;
		this.cellHeight = source.cellHeight;
		this.duration = source.duration;
		this.sequences = source.sequences;
	}

	public Sprite(int width, int height) {
		this.cellWidth = width;
		this.cellHeight = height;
	}

	public final int getSequenceLength() {
		return sequence.length;
	}

	public final int getFrameCount() {
		return frames.length;
	}

	public final void setFrameIndex(int index) {
		// Indexes past the end of the sequence are ignored.
		if (index < sequence.length) {
			frameIndex = (byte) index;
		}
	}

	public final void setPosition(int x, int y) {
		// Coordinates are cut to 16 bits.
		posX = (short) x;
		posY = (short) y;
	}

	public final void nextFrame() {
		if (++frameIndex >= sequence.length) {
			frameIndex = 0;
		}
	}

	public final void setSequence(byte[] seq) {
		sequence = seq;
		frameIndex = 0;
		elapsed = 0;
	}

	/**
	 * An out-of-range index leaves the current sequence playing. With reverse, each entry is
	 * shifted by half the frame count, so with 8 frames {0, 1, 2} becomes {4, 5, 6}.
	 */
	public final void selectSequence(int index, boolean reverse) {
		if (sequences == null || index >= sequences.length) {
			return;
		}

		byte[] seq = sequences[index];

		if (reverse) {
			// the second half of the frames holds the mirrored variants
			byte[] reversed = new byte[seq.length];

			for (int i = 0 ; i < reversed.length ; i++) {
				reversed[i] = (byte) (seq[i] + (getFrameCount() / 2));
			}

			seq = reversed;
		}

		setSequence(seq);
	}

	/**
	 * Spark, smoke and streak effects draw themselves; any other sprite draws frames[frameIdx]
	 * aligned at posX/posY plus the given offset.
	 */
	public final void drawAt(Graphics g, int frameIdx, int offsetX, int offsetY, int anchor) {
		if (type == AF_SPARK || type == AF_SMOKE || type == AF_STREAK) {
			drawWithChild(g, offsetX, offsetY);
		} else if (visible) {
			int x = posX + offsetX;
			int y = posY + offsetY;
			frames[frameIdx].drawAligned(g, x, y, anchor);
		}
	}

	public final void drawFrame(Graphics g, int offsetX, int offsetY, int anchor) {
		// frameIndex is a position in the sequence, so it is mapped to a frame number first.
		drawAt(g, sequence[frameIndex], offsetX, offsetY, anchor);
	}

	/**
	 * The offset arguments are added only in the particle and frame branches; beam and streak use
	 * posX/posY directly.
	 */
	public void drawWithChild(Graphics g, int offsetX, int offsetY) {
		if (type == AF_SPARK || type == AF_SMOKE) {
			g.setColor(color);

			// particle offsets are fixed point with 10 fractional bits
			for (int i = 0 ; i < 5 ; i++) {
				if (particleAlive[i]) {
					// A particle at offset 3072 is drawn 3 pixels from the sprite, as a square 1
					// or 2 pixels wide.
					g.fillRect(offsetX + posX + (particleOffsets[i][0] >> 10), offsetY + posY + (particleOffsets[i][1] >> 10), particleSizes[i], particleSizes[i]);
				}
			}
		} else if (type == AF_BEAM) {
			// update toggles frameIndex on every tick for beams, so the colour flickers between
			// these two.
			g.setColor(frameIndex == 0 ? 0xEFD700 : 0xFFFFFF);

			// Draws a 30-pixel circle and a 30-pixel-tall bar that reaches the screen edge in the
			// direction of stepX, both centred on posY.
			if (stepX > 0) {
				g.fillArc(posX, posY - 15, 30, 30, 0, 360);
				g.fillRect(posX + 15, posY - 15, Res.screenWidth - (posX + 15), 30);
			} else {
				g.fillArc(posX - 30, posY - 15, 30, 30, 0, 360);
				g.fillRect(0, posY - 15, posX - 15, 30);
			}
		} else if (type == AF_STREAK) {
			g.setColor(0);

			if (stepX > 0) {
				// A short black line slanted 4 by 2 pixels, pointing the way stepX moves.
				g.drawLine(posX, posY, posX + 4, posY - 2);
			} else {
				g.drawLine(posX - 4, posY - 2, posX, posY);
			}
		} else if (visible) {
			int x = posX + offsetX;
			// This offsetY is the field that update moves, which lifts bouncing labels and other
			// moving sprites.
			int y = posY + offsetY + this.offsetY;

			if (caption != null) {
				// Labels draw their text with this point as its bottom centre, instead of a frame.
				Res.drawText(g, caption, x, y, captionFont, Graphics.BOTTOM | Graphics.HCENTER);
			} else {
				if (shakeTicks > 0) {
					x += Res.randomBetween(-4, 5);
					y += Res.randomBetween(-1, 2);
				}

				byte idx = sequence[frameIndex];
				frames[idx].draw(g, x, y);

				if (child != null) {
					Sprite s;
					// The frame's position within its half picks the child: position 2 draws
					// childAlt as it is, and any other position first sets child to that frame.
					// With 8 frames, frame 6 gives 2 and uses childAlt, while frame 5 gives 1.
					int half = getFrameCount() / 2;
					int alt = idx % half;

					if (alt == 2) {
						s = childAlt;
					} else {
						s = child;
						s.setFrameIndex(alt);
					}

					// The child is drawn relative to this sprite's jittered position, since x and
					// y are passed in as its offsets.
					s.drawWithChild(g, x, y);
				}
			}
		}
	}

	/**
	 * Builds a label sized to its text; stepX is its horizontal drift per tick and velocityY its
	 * starting vertical speed for the bounce in update.
	 */
	public static final Sprite createLabel(String text, int stepX, int velocityY, byte font) {
		int w = Res.measureWidth(font, text);
		int h = Res.measureHeight(font);
		Sprite label = new Sprite(w, h);
		label.captionFont = font;
		label.caption = text;
		label.stepX = stepX;
		label.velocityY = velocityY;
		label.type = AF_LABEL;
		return label;
	}

	/**
	 * Copies source's animation, or for a null source builds an empty sprite, with five random
	 * particles for spark or smoke. Setting endsWithSequence makes a type 0 effect deactivate once
	 * its repeats run out.
	 */
	public static final Sprite createEffect(Sprite source, int stepX, int stepY, int velocityY, int repeatCount, int duration, byte type) {
		Sprite s;

		if (source != null) {
			s = new Sprite(source);
		} else {
			s = new Sprite(0, 0);

			if (type == AF_SPARK || type == AF_SMOKE) {
				if (type == AF_SMOKE) {
					s.color = 0xEEEEFF;
				}

				int num = 5;
				s.particleOffsets = new int[num][2];
				s.particleVelocities = new short[num][2];
				s.particleSizes = new byte[num];
				s.particleAlive = new boolean[num];

				for (int i = 0 ; i < num ; i++) {
					s.particleAlive[i] = true;

					if (type == AF_SMOKE) {
						// nextInt() % 4 keeps the sign, giving -3..3 whole pixels per tick in the
						// 10-bit fixed point.
						s.particleVelocities[i][0] = (short) ((Res.random.nextInt() % 4) << 10);
						s.particleVelocities[i][1] = (short) ((Res.random.nextInt() % 4) << 10);
					} else {
						// Sparks get -4096..4095 horizontally and -2048..2047 vertically, which is
						// up to 4 and 2 pixels per tick.
						s.particleVelocities[i][0] = (short) (Math.abs(Res.random.nextInt()) % 8192 - 4096);
						s.particleVelocities[i][1] = (short) (Math.abs(Res.random.nextInt()) % 4096 - 2048);
					}

					s.particleSizes[i] = (byte) ((Math.abs(Res.random.nextInt()) % 2) + 1);
				}
			}
		}

		s.type = type;
		s.repeatCount = repeatCount;
		s.duration = duration;
		s.stepX = stepX;
		s.stepY = stepY;
		s.velocityY = velocityY;
		s.endsWithSequence = true;
		return s;
	}

	public void update() {
		if (!active) {
			return;
		}

		// Each call counts as one 50-unit tick, the same unit as duration.
		elapsed += 50;

		if (shakeTicks >= 0) {
			shakeTicks--;
		}

		switch (type) {
		case AF_LABEL:
			// While repeatCount is -1 the label bounces. velocityY grows by 1 per tick while the
			// label is above offsetY 0, and on landing it reverses and halves, truncating toward
			// zero. Landing at 7 gives -3, then 3 gives -1, then 1 gives 0, which ends the bounce
			// and starts a 400-unit hold before deactivation.
			if (repeatCount == -1) {
				setPosition(posX + stepX, posY);
				offsetY += velocityY;

				if (offsetY >= 0) {
					offsetY = 0;
					velocityY = -velocityY / 2;

					if (velocityY == 0) {
						repeatCount = 1;
						elapsed = 0;
					}
				} else {
					velocityY++;
				}
			} else if (elapsed >= 400) {
				active = false;
			}
			break;
		case AF_BEAM:
			// Alternates between 0 and 1 to flicker the colour in drawWithChild until duration
			// runs out.
			frameIndex = (frameIndex + 1) % 2;

			if (elapsed >= duration) {
				active = false;
			}
			break;
		case AF_SPARK:
		case AF_SMOKE:
			updateParticles();
			break;
		case AF_STREAK:
			setPosition(posX + stepX, posY + stepY);
			break;
		default:
			setPosition(posX + stepX, posY + stepY);
			offsetY += velocityY;

			// Frames step only once elapsed reaches duration, so duration is the time per frame;
			// repeatCount 0 freezes the animation but not the movement.
			if (repeatCount == 0 || elapsed < duration) {
				break;
			}

			nextFrame();

			// For plain sprites, each wrap back to frame 0 uses up one repeat. When none are left,
			// the last frame is shown and, if endsWithSequence is set, the sprite stops.
			if (type == 0 && frameIndex == 0 && repeatCount > 0 && --repeatCount <= 0) {
				setFrameIndex(getSequenceLength() - 1);

				if (endsWithSequence) {
					active = false;
				}
			}

			elapsed = 0;
		}
	}

	public final void updateParticles() {
		if (type != AF_SMOKE) {
			// Sparks lose 4 in red and green on each tick: after 10 ticks 0xFFE000 becomes
			// 0xD7B800.
			color -= 0x040400;
		}

		for (int i = 0 ; i < 5 ; i++) {
			if (!particleAlive[i]) {
				continue;
			}

			if (type == AF_SMOKE) {
				particleOffsets[i][0] += particleVelocities[i][0];
				particleOffsets[i][1] += particleVelocities[i][1];

				if (particleVelocities[i][0] < 0) {
					// Smoke slows by a quarter pixel per tick on each axis; the starting speeds
					// are multiples of 1024, so they reach exactly 0.
					particleVelocities[i][0] += 256;
				} else if (particleVelocities[i][0] > 0) {
					particleVelocities[i][0] -= 256;
				}

				if (particleVelocities[i][1] < 0) {
					particleVelocities[i][1] += 256;
				} else if (particleVelocities[i][1] > 0) {
					particleVelocities[i][1] -= 256;
				}
			} else {
				particleOffsets[i][0] += particleVelocities[i][0];
				particleOffsets[i][1] += particleVelocities[i][1];
				// Sparks fall, as their vertical speed grows by a quarter pixel per tick.
				particleVelocities[i][1] += 256;
			}
		}

		// Particle effects end on time alone, whatever their particles do.
		if (elapsed >= duration) {
			active = false;
		}
	}
}
