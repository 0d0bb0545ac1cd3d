package engine.midlet.motorolaA835;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base class for game screens in the engine.
 *
 * A GameScreen drives the main loop, keeps the key state, renders
 * through a Painter and shows fatal errors. Exiting the application
 * is delegated back to the Start.
 */
public abstract class GameScreen extends Canvas implements Runnable {

	/* ============================================================
	 * Core references
	 * ============================================================ */

	/** The owning Start instance (passed from Start). */
	private Start midlet;

	/** MIDP Display associated with this screen. */
	private Display display;

	/** Main loop marker: set by start, cleared by stop to end the loop. */
	private boolean running;

	/* ============================================================
	 * Error handling
	 * ============================================================ */

	/** Fatal error message. */
	private String message = "";

	/** Anchor used for all text drawn by this class (top-left). */
	private int textAnchor = Graphics.TOP | Graphics.LEFT;

	/** Current screen state (subclass-defined). */
	public int state = 0;

	/** Engine-defined fatal error state. */
	private final int stError = -2;

	/* ============================================================
	 * Memory display
	 * ============================================================ */

	/** Assert if you want memory usage drawn over the screen. */
	protected boolean showMemory = false;

	private String memString = " ";
	private long memFree = 1000000;

	/* ============================================================
	 * Misc / resource limits
	 * ============================================================ */

	private int numLines = 200;
	private int xLine = 0;
	private String[] lineData;
	private StringBuffer[] lineDataString;

	/* ============================================================
	 * Input state (managed by engine)
	 * ============================================================ */

	public boolean ready;

	public boolean rightSoftKey;
	public boolean leftSoftKey;
	public boolean key0 = false;
	public boolean key1 = false;
	public boolean key2 = false;
	public boolean key3 = false;
	public boolean key4 = false;
	public boolean key5 = false;
	public boolean key6 = false;
	public boolean key7 = false;
	public boolean key8 = false;
	public boolean key9 = false;
	public boolean leftHeld = false;
	public boolean rightHeld = false;
	public boolean upHeld = false;
	public boolean downHeld = false;
	public boolean fireHeld = false;
	public boolean keyHash = false;
	public boolean keyStar = false;
	public boolean keyCustom9 = false;
	public boolean keyCustom10 = false;
	public boolean keyCustom11 = false;
	public boolean keyCustom12 = false;
	public boolean anyKeyDown = false;

	/* ============================================================
	 * Random number generation
	 * ============================================================ */

	private int randomSeed = 12345;

	/* ============================================================
	 * Constructor
	 * ============================================================ */

	protected GameScreen() {
		key0 = key1 = key2 = key3 = key4 = key5 = key6 = key7 = key8 = key9 = false;
		leftHeld = rightHeld = upHeld = downHeld = fireHeld = false;
		keyHash = keyStar = false;
		keyCustom9 = keyCustom10 = keyCustom11 = keyCustom12 = false;
		anyKeyDown=false;
		
		lineData = new String[numLines];
		lineDataString = new StringBuffer[numLines];

		// The cast keeps only the low 32 bits of the clock and may be negative. nextRandom takes
		// 15 of the seed's bits whatever its sign.
		randomSeed = (int) System.currentTimeMillis();

		// Runs inside the base constructor. Subclass fields that have initializers are assigned
		// after this returns, so they overwrite anything initialize() stored in them.
		initialize();
	}

	/* ============================================================
	 * Lifecycle hooks
	 * ============================================================ */

	/** Called once from the constructor to create resources. */
	public abstract void initialize();

	/** Called after the screen is made current, before the loop begins. */
	public abstract void onStart();

	/** Called when the screen is stopped. */
	public abstract void onStop();

	/* ============================================================
	 * Main loop
	 * ============================================================ */

	/**
	 * Main loop. Executed once per frame via callSerially().
	 */
	public void run() {
		/* ---- fps limiter ---- */
		try {
			Thread.sleep(20); // limits to ~50fps
		} catch (InterruptedException e) {

		}

		/* ---- memory display ---- */
		if (showMemory) {
			Runtime runtime = Runtime.getRuntime();
			// Collecting first keeps unreclaimed garbage out of the freeMemory reading.
			runtime.gc();

			long freeMem = runtime.freeMemory();
			// Keeps the lowest value seen since construction, so the overlay shows a low-water
			// mark rather than current free memory.
			if (freeMem < memFree) {
				memFree = freeMem;
			}

			memString = new StringBuffer().append("free = ").append(memFree)
					.toString();
		}

		/* ---- main loop logic ---- */

		if (ready) {
			// Both this and render in paint are gated on ready. Until it is set, frames only
			// repaint.
			updateScreen();
		}

		repaint();

		/* ---- schedule next frame, until stop ---- */
		if (running) {
			display.callSerially(this);
		}
	}

	/* ============================================================
	 * Rendering
	 * ============================================================ */

	/**
	 * Called once per frame while ready. Subclasses update their state here.
	 */
	public abstract void updateScreen();

	public abstract void render(Painter painter);

	/**
	 * Standard MIDP paint entry point. Handles error display, optional world
	 * rendering, and memory overlay.
	 */
	protected void paint(Graphics g) {
		synchronized (g) {
			/* ---- fatal error screen ---- */
			if (state == stError) {
				// The error screen and the overlay clip use a fixed 176x220 area, not getWidth()
				// and getHeight().
				g.setColor(40, 0, 0);
				g.fillRect(0, 0, 176, 220);

				g.setColor(255, 255, 255);
				g.drawString("!! ERROR !!", 32, 25, textAnchor);
				g.drawString(message, 5, 75, textAnchor);
			} else {

				/* ---- world / gameplay rendering hook ---- */
				if (ready) {
					// A new Painter wraps this frame's Graphics. It should not outlive render,
					// since a paint Graphics is only valid during paint.
					Painter painter = new Painter(g, 176, 220);
					render(painter);
				}

				/* ---- memory overlay ---- */
				if (showMemory) {
					// render may have narrowed the clip through Painter.setClipRect. Reset it so
					// the overlay is not cut off.
					g.setClip(0, 0, 176, 220);

					// Six black copies around (1, 21) outline the white text so it stays readable
					// on any background.
					g.setColor(0, 0, 0);
					g.drawString(memString, 0, 20, textAnchor);
					g.drawString(memString, 2, 20, textAnchor);
					g.drawString(memString, 0, 21, textAnchor);
					g.drawString(memString, 2, 21, textAnchor);
					g.drawString(memString, 0, 22, textAnchor);
					g.drawString(memString, 2, 22, textAnchor);

					g.setColor(255, 255, 255);
					g.drawString(memString, 1, 21, textAnchor);
				}
			}
		}
	}

	/* ============================================================
	 * Error handling
	 * ============================================================ */

	/**
	 * Display a fatal error message.
	 */
	public void showError(String msg) {
		// The error screen is drawn whatever ready holds. ready ends up true, so updateScreen
		// keeps being called every frame with state equal to stError.
		ready = false;
		message = msg;
		state = stError;
		ready = true;
	}

	/* ============================================================
	 * Utility methods
	 * ============================================================ */

	/**
	 * Loads an image from the JAR and wraps it in a Sprite.
	 */
	public Sprite loadImage(String name) {
		Image img = null;

		try {
			// The name has no leading slash or extension: "title" loads "/title.png" from the JAR
			// root.
			img = Image.createImage(new StringBuffer().append("/").append(name)
					.append(".png").toString());
		} catch (IOException ioe) {
			// On failure the screen switches to the error state and null is returned, so callers
			// must check the result before drawing.
			showError(new StringBuffer().append("load: ").append(name)
					.toString());
			return null;
		}

		return new Sprite(img, null);
	}

	/**
	 * Returns a pseudo-random integer in [0, size).
	 */
	public int nextRandom(int size) {
		// Guards the modulo against a zero divisor.
		if (size == 0) {
			return 0;
		}

		// classic LCG
		randomSeed *= 12345;
		randomSeed += 1103515245;
		// The low bits of the seed repeat with a short period, so the result is taken from bits 16
		// to 30: 0..32767 whatever overflow the lines above caused. It therefore lies in [0, size)
		// for positive size, and nothing above 32767 is ever returned.
		return ((randomSeed >>> 16) & 0x7FFF) % (size);
	}

	/**
	 * Request application exit.
	 */
	public void exit() {
		// setMidlet must have been called first, or this dereferences null.
		midlet.notifyDestroyed();
	}

	/**
	 * Sets the Start.
	 */
	protected void setMidlet(Start mid) {
		midlet = mid;
	}

	protected void start(Display d) {
		// display must be set before the loop starts, because run() ends with
		// display.callSerially(this).
		display = d;

		display.setCurrent(this);

		// Runs after the screen is current and before the first frame, so setup done here is
		// visible to the first updateScreen.
		onStart();

		/* ---- mark the loop running; its frames run only through callSerially ---- */
		// startApp calls this again after a pause, while the loop still runs.
		if (!running) {
			running = true;

			display.callSerially(this);
		}

	}

	/**
	 * Ends the loop and calls onStop().
	 */
	protected void stop() {
		running = false;
		onStop();
	}

	/**
	 * Set key flags on key press.
	 */
	protected void keyPressed(int keyCode) {
		int gameAction = 0;

		try {
			// getGameAction may throw for a code the device does not map. gameAction then stays 0,
			// which matches no game action.
			gameAction = getGameAction(keyCode);
		} catch (Exception e) {

		}

		// Any press sets this flag and any release clears it, even while another key is still
		// held.
		anyKeyDown = true;
		switch (gameAction) {
		case UP:
			upHeld = true;
			break;
		case DOWN:
			downHeld = true;
			break;
		case LEFT:
			leftHeld = true;
			break;
		case RIGHT:
			rightHeld = true;
			break;
		case FIRE:
			fireHeld = true;
			break;
		default:
			break;
		}

		// Raw codes are checked separately from game actions, so one key can set both a direction
		// flag and a digit flag.
		switch (keyCode) {
		case KEY_NUM0:
			key0 = true;
			break;
		case KEY_NUM1:
			key1 = true;
			break;
		case KEY_NUM2:
			key2 = true;
			break;
		case KEY_NUM3:
			key3 = true;
			break;
		case KEY_NUM4:
			key4 = true;
			break;
		case KEY_NUM5:
			key5 = true;
			break;
		case KEY_NUM6:
			key6 = true;
			break;
		case KEY_NUM7:
			key7 = true;
			break;
		case KEY_NUM8:
			key8 = true;
			break;
		case KEY_NUM9:
			key9 = true;
			break;
		case KEY_STAR:
			keyStar = true;
			break;
		case KEY_POUND:
			keyHash = true;
			break;
		case 9:
			keyCustom9 = true;
			break;
		case 10:
			keyCustom10 = true;
			break;
		case 11:
			keyCustom11 = true;
			break;
		case 12:
			keyCustom12 = true;
			break;
		case -20:
			rightSoftKey = true;
			break;
		case -21:
			leftSoftKey = true;
			break;
		}
	}

	/**
	 * Set key flags on key release.
	 */
	protected void keyReleased(int keyCode) {
		int gameAction = 0;

		try {
			gameAction = getGameAction(keyCode);
		} catch (Exception e) {

		}

		anyKeyDown = false;
		switch (gameAction) {
		case UP:
			upHeld = false;
			break;
		case DOWN:
			downHeld = false;
			break;
		case LEFT:
			leftHeld = false;
			break;
		case RIGHT:
			rightHeld = false;
			break;
		case FIRE:
			fireHeld = false;
			break;
		default:
			break;
		}

		switch (keyCode) {
		case KEY_NUM0:
			key0 = false;
			break;
		case KEY_NUM1:
			key1 = false;
			break;
		case KEY_NUM2:
			key2 = false;
			break;
		case KEY_NUM3:
			key3 = false;
			break;
		case KEY_NUM4:
			key4 = false;
			break;
		case KEY_NUM5:
			key5 = false;
			break;
		case KEY_NUM6:
			key6 = false;
			break;
		case KEY_NUM7:
			key7 = false;
			break;
		case KEY_NUM8:
			key8 = false;
			break;
		case KEY_NUM9:
			key9 = false;
			break;
		case KEY_STAR:
			keyStar = false;
			break;
		case KEY_POUND:
			keyHash = false;
			break;
		case 9:
			keyCustom9 = false;
			break;
		case 10:
			keyCustom10 = false;
			break;
		case 11:
			keyCustom11 = false;
			break;
		case 12:
			keyCustom12 = false;
			break;
		case -20:
			rightSoftKey = false;
			break;
		case -21:
			leftSoftKey = false;
			break;
		}
	}

}
