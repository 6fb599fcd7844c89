/*
 * Runs a demo canvas that plays sprites and, in turn, one timed effect per second. startApp builds
 * the Screen once, turning any load failure into a MIDletStateChangeException, then starts a Timer
 * that calls tick every 50 ms. Each tick may start the next turn, updates the sprites and live
 * effects, drops finished effects and asks for a repaint. paint draws the background, then the
 * sprites, then each live effect. The Screen constructor stores the canvas width in
 * Res.screenWidth before it creates any sprite.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// the start: a game screen that plays the sprites and, in turn, each effect
public class GameMIDlet extends MIDlet {
	private Screen screen;
	private Timer timer;

	protected void startApp() throws MIDletStateChangeException {
		// startApp can run again after pauseApp; the null check keeps one Screen and one Timer
		// across those calls.
		if (screen == null) {
			try {
				screen = new Screen();
			} catch (Exception e) {
				// Wrapping the load failure in the exception startApp declares means the MIDlet
				// does not start with a half-built screen.
				throw new MIDletStateChangeException(e.toString());
			}

			timer = new Timer();
			// tick runs on the Timer's own thread, apart from the thread that calls paint.
			timer.schedule(new TimerTask() {
				public void run() {
					screen.tick();
				}
			}, 0, 50);
		}

		Display.getDisplay(this).setCurrent(screen);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		// The timer stays null if startApp never built the screen.
		if (timer != null) {
			timer.cancel();
		}
	}

	private static final class Screen extends Canvas {
		private final Sprite[] sprites = new Sprite[4];
		private final Sprite[] effects = new Sprite[6];
		private int ticks;

		Screen() throws Exception {
			// The beam test shows beams run to Res.screenWidth, so it takes the canvas width here,
			// before any sprite is made.
			Res.screenWidth = getWidth();
			sprites[0] = new Sprite("hero");
			// The byte picks a palette as Bitmap does: 2 draws in palettes[2], 0 in gray.
			sprites[1] = new Sprite("hero", (byte) 2);
			sprites[2] = new Sprite("hero", (byte) 0);
			sprites[3] = new Sprite("gem");

			for (int i = 0 ; i < sprites.length ; i++) {
				// Places the four sprites 40 pixels apart at x 16, 56, 96 and 136, all at y 30.
				sprites[i].setPosition(16 + i * 40, 30);
			}
		}

		// every 50 ms; each second the sprites change sequence and the next effect starts
		void tick() {
			// start runs before the increment, so the first tick starts turn 0, tick 20 starts
			// turn 1, and so on.
			if (ticks % 20 == 0) {
				start(ticks / 20);
			}

			ticks++;

			for (int i = 0 ; i < sprites.length ; i++) {
				sprites[i].update();
			}

			for (int i = 0 ; i < effects.length ; i++) {
				if (effects[i] != null) {
					effects[i].update();

					// Clearing a finished effect lets paint skip it and leaves its slot empty.
					if (!effects[i].active) {
						effects[i] = null;
					}
				}
			}

			repaint();
		}

		private void start(int turn) {
			for (int i = 0 ; i < sprites.length ; i++) {
				// Sequence alternates 0, 1 each turn, and the mirror flag holds for two turns in
				// four: turn 6 gives sequence 0 mirrored, turn 5 gives sequence 1 unmirrored.
				sprites[i].selectSequence(turn % 2, turn % 4 >= 2);
			}

			Sprite e;

			// turn % 6 also indexes the slot, so each kind of effect has its own slot and is
			// replaced by the same kind six seconds later.
			switch (turn % 6) {
			case 0:
				e = Sprite.createLabel("+100", 1, -8, (byte) 1);
				e.setPosition(30, 120);
				break;
			case 1:
				e = Sprite.createEffect(null, 0, 0, 0, 0, 800, Sprite.AF_SPARK);
				e.setPosition(60, 140);
				break;
			case 2:
				e = Sprite.createEffect(null, 0, 0, 0, 0, 800, Sprite.AF_SMOKE);
				e.setPosition(120, 140);
				break;
			case 3:
				e = Sprite.createEffect(null, 1, 0, 0, 0, 600, Sprite.AF_BEAM);
				e.setPosition(10, 150);
				break;
			case 4:
				e = Sprite.createEffect(null, 3, 1, 0, 0, 0, Sprite.AF_STREAK);
				e.setPosition(10, 80);
				break;
			default:
				e = Sprite.createEffect(sprites[0], 0, 0, -1, 3, 200, (byte) 0);
				e.setPosition(120, 100);
			}

			effects[turn % 6] = e;
		}

		protected void paint(Graphics g) {
			g.setColor(0x406080);
			g.fillRect(0, 0, getWidth(), getHeight());

			for (int i = 0 ; i < sprites.length ; i++) {
				sprites[i].drawFrame(g, 0, 0, Graphics.TOP | Graphics.LEFT);
			}

			for (int i = 0 ; i < effects.length ; i++) {
				Sprite e = effects[i];

				if (e != null) {
					// Text labels take the Graphics' current colour (the label test draws one in
					// black), so each effect starts from white.
					g.setColor(0xFFFFFF);
					e.drawWithChild(g, 0, 0);
				}
			}
		}
	}
}
