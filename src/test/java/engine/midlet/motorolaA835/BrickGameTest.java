/*
 * Drives the whole game through a headless emulator and checks its state, private fields and
 * painted pixels. Each test starts or restarts the MIDlet in startTheMidlet. It sends keys through
 * the emulator's display access and does most of its reads and writes in tasks queued with
 * callSerially, so they fall between frames instead of racing them. frame, key and waitFor build
 * on onGameThread to step the loop. read, write and field reach private fields by reflection.
 * Pixel checks paint into an offscreen 176 by 182 image and compare one pixel's low 24 bits, or
 * scan for a colour.
 */
package engine.midlet.motorolaA835;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * The game as the phone runs it: MicroEmulator, headless, on the A835 stand-in device, starts
 * Start; keys go through the emulator's display, and the game's own loop runs the frames.
 */
public class BrickGameTest {

	/**
	 * Colour of the top half of a menu button, the half it shows when selected; selected and the
	 * menu tests compare against it.
	 */
	private static final int SELECTED = 0xe6b428;

	/**
	 * Static, so it lasts across test instances: Headless.main runs for the first test only, and
	 * each later test restarts the MIDlet with initMIDlet instead.
	 */
	private static boolean emulatorStarted;

	private Start start;
	private BrickGame game;

	@Before
	public void startTheMidlet() throws Exception {
		if (!emulatorStarted) {
			emulatorStarted = true;
			// The system class loader makes the MIDlet the emulator runs the same Start class this
			// test knows, so the cast below and the direct field reads in the tests work.
			Headless.main(new String[] { "--appclassloader", "system", "--device", "motorolaA835/device.xml",
					Start.class.getName() });
		} else {
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		start = (Start) MIDletBridge.getCurrentMIDlet();
		game = start.canv;
		// Key events go to the current displayable, so no test may start until the canvas is
		// shown.
		waitFor("the game shows", () -> Display.getDisplay(start).getCurrent() == game);
	}

	@Test
	public void startShowsTheTitleOnTheWholePlayArea() throws Exception {
		assertEquals(0, (int) onGameThread(() -> game.state));
		assertEquals(182, game.getHeight());
		assertEquals(176, game.getWidth());
		// The point 88, 90 is the middle of the 176 by 182 canvas.
		assertEquals(0x14285a, colour(screen(), 88, 90)); // image 2
	}

	@Test
	public void theLoopRunsOneFrameAtATimeAlsoAfterAPauseAndEndsOnDestroy() throws Exception {
		// A large timer keeps the loading state from ending while frames are counted; the timer
		// drops by one per frame, which is what the difference in framesBetweenTwoTasks measures.
		onGameThread(() -> { game.setState(1); return write(game, "splashTimer", 1000); });
		assertEquals(1, framesBetweenTwoTasks());
		// A resume that started a second loop would run two frames between the tasks, and the
		// count would come out as 2 instead of 1.
		start.pauseApp();
		start.startApp();
		assertEquals(1, framesBetweenTwoTasks());
		start.destroyApp(true);
		// Lets any frame in progress finish before the timer is sampled; if it stays the same over
		// 200 ms, the loop has stopped.
		frame();
		Object timer = read(game, "splashTimer");
		Thread.sleep(200);
		assertEquals(timer, read(game, "splashTimer"));
	}

	@Test
	public void anyKeyOnTheTitleShowsLoadingThenTheMenu() throws Exception {
		press(Canvas.KEY_NUM5);
		frame();
		assertEquals(1, (int) onGameThread(() -> game.state));
		assertEquals(0x1e3c6e, colour(screen(), 88, 90)); // image loading
		release(Canvas.KEY_NUM5);
		waitFor("the menu", () -> game.state == 2);
	}

	@Test
	public void menuWrapsCyclesTheLevelAndOpensItsScreens() throws Exception {
		onGameThread(() -> { game.setState(2); return null; });
		int up = game.getKeyCode(Canvas.UP), down = game.getKeyCode(Canvas.DOWN);
		// paint runs inside waitFor's game-thread task, so it polls until the slide-in has
		// finished with the first entry at y 30 selected.
		waitFor("the buttons slide in, New game selected", () -> colour(paint(), 148, 30) == SELECTED);
		// Up from the first of the four entries wraps to the last one, index 3, drawn at y 96.
		key(up);
		assertEquals(3, read(game, "menuState"));
		assertFalse(selected(148, 30));
		assertTrue(selected(148, 96)); // Exit
		key(down);
		key(down);
		assertEquals(1, read(game, "menuState"));
		assertTrue(selected(148, 52)); // Level
		key(game.getKeyCode(Canvas.LEFT));
		// Right then goes 2 to 0 to 1, so the level index wraps at both ends.
		assertEquals(2, read(game, "levelIndex"));
		for (int level : new int[] { 0, 1 }) {
			key(game.getKeyCode(Canvas.RIGHT));
			assertEquals(level, read(game, "levelIndex"));
		}
		key(down);
		key(down);
		key(down);
		key(down);
		assertEquals(1, read(game, "menuState")); // 2, 3, 0, 1
		key(up);
		press(game.getKeyCode(Canvas.FIRE));
		// Waits for the frame that handles the fire press.
		onGameThread(() -> null);
		// This task runs after the frame that starts play and before the first that plays it.
		int[] started = onGameThread(() -> new int[] { game.state, field(game, "timeLeft").getInt(game),
				field(game, "score").getInt(game) });
		assertArrayEquals(new int[] { 3, 60, 0 }, started);
		release(game.getKeyCode(Canvas.FIRE));
		assertEquals(0x46286e, colour((Sprite) read(game, "screenImage"), 0, 0)); // back2

		// menuState is still 0 from the up key above, so two downs reach index 2, which opens
		// state 5, the about screen.
		onGameThread(() -> { game.setState(2); return null; });
		key(down);
		key(down);
		key(game.getKeyCode(Canvas.FIRE));
		assertEquals(5, (int) onGameThread(() -> game.state));
	}

	@Test
	public void aButtonSlidingFromTheTopShowsItsSelectedHalfOnTheWayIn() throws Exception {
		Image button = Image.createImage(8, 20), screen = Image.createImage(176, 182);
		Graphics g = button.getGraphics();
		g.setColor(0xff0000);
		g.fillRect(0, 0, 8, 10);
		g.setColor(0x0000ff);
		g.fillRect(0, 10, 8, 10);
		SlideEffect slide = new SlideEffect(new Sprite(button, null), 0, 20, 0, 0, 5 << 8, 3, 0);
		slide.setFromBottom(true);
		slide.draw(new Painter(screen.getGraphics(), 176, 182)); // 5 px of it below the screen's top
		// Red at 2, 2 means the part that is on screen comes from the button's top half, not its
		// bottom half.
		assertEquals(0xff0000, colour(screen, 2, 2));
	}

	@Test
	public void menuExitLeavesTheProgram() throws Exception {
		onGameThread(() -> { game.setState(2); return null; });
		// Up from the first entry wraps to Exit.
		key(game.getKeyCode(Canvas.UP));
		press(game.getKeyCode(Canvas.FIRE));
		waitForTheEnd();
	}

	@Test
	public void playMovesJumpsAndLandsOnTheFloor() throws Exception {
		Character player = land();
		int x = player.getX();
		// The number key 6 and the game key LEFT both steer, so both kinds of key code are
		// exercised.
		press(Canvas.KEY_NUM6);
		waitFor("moving right", () -> player.getX() > x);
		release(Canvas.KEY_NUM6);
		// Read after the release, because the player may still drift right for a while.
		int fallenX = onGameThread(() -> player.getX());
		press(game.getKeyCode(Canvas.LEFT));
		waitFor("moving left", () -> player.getX() < fallenX);
		release(game.getKeyCode(Canvas.LEFT));

		key(game.getKeyCode(Canvas.UP));
		// Positions are in 1/256 pixel and y grows downward, so a jump makes y smaller than the
		// floor value 154 << 8.
		assertTrue(onGameThread(() -> player.getY()) < 154 << 8);
		assertTrue((int) read(game, "scrollOffset") > 0);
	}

	@Test
	public void bonusesUnderThePlayerAreTakenWithTheirEffect() throws Exception {
		Character player = land();
		// The array is changed in place, so the writes below reach the game's own cells.
		int[] types = (int[]) read(game, "brickType");
		// Row 10, column 6: the cell just above the player standing where a game starts.
		int cell = 10 * 11 + 6;
		for (int kind = -2; kind >= -8; kind--) {
			int time = (Integer) read(game, "timeLeft"), score = (Integer) read(game, "score");
			// A copy the lambda can capture; the loop variable changes on each pass.
			int bonus = kind;
			onGameThread(() -> types[cell] = bonus);
			// The game marks a taken bonus by setting its cell to -1.
			waitFor("bonus " + kind + " taken", () -> types[cell] == -1);
			switch (kind) {
			case -2: assertEquals(2, player.boostTimer); break;
			case -3: assertEquals(0, player.boostTimer); break;
			case -4:
				assertEquals(1, player.facing);
				assertTrue((Long) read(game, "turnAroundTime") > 0);
				break;
			case -5: assertTrue(player.shieldTimer > 0); break;
			case -6: assertEquals(score + 5, read(game, "score")); break;
			case -7: assertTrue((Integer) read(game, "timeLeft") >= time + 9); break;
			case -8: assertTrue(player.getInvulnTimer() > 0); break;
			}
		}
	}

	@Test
	public void timeRunningOutOrFallingEndsTheGameAndAnyKeyReturnsToTheMenu() throws Exception {
		land();
		onGameThread(() -> write(game, "timeLeft", 0));
		waitFor("game over when the time is out", () -> game.state == 4);
		// Any key leaves game over; the star key is used here.
		key(Canvas.KEY_STAR);
		assertEquals(2, (int) onGameThread(() -> game.state));

		Character player = land();
		// 201 px is below the 182 px canvas.
		onGameThread(() -> player.y = 201 << 8);
		waitFor("game over below the screen", () -> game.state == 4);
	}

	@Test
	public void hudDrawsTheDigitsOfTimeAndScore() throws Exception {
		land();
		onGameThread(() -> {
			write(game, "timeLeft", 47);
			write(game, "score", 123);
			write(game, "secondTicker", 0);
			return null;
		});
		Image hud = screen();
		// Two digits at +3 and +9 in the 22 px box at x 50, three at 0, 6 and 12 in the one at x 101.
		assertEquals(digit(4), colour(hud, 55, 171));
		assertEquals(digit(7), colour(hud, 61, 171));
		// Each digit colour is a grey, so every channel carries the same value.
		assertEquals(digit(1), colour(hud, 103, 171));
		assertEquals(digit(2), colour(hud, 109, 171));
		assertEquals(digit(3), colour(hud, 115, 171));
	}

	@Test
	public void aboutShowsTheTextAndScrollsWithinBounds() throws Exception {
		onGameThread(() -> { game.setState(5); return null; });
		ScrollingText about = (ScrollingText) read(game, "aboutScreen");
		String[] lines = (String[]) read(about, "lines");
		assertEquals(14, lines.length);
		assertEquals("Skacz po cegielkach", lines[0]);
		// 30 is the top limit, so up leaves it unchanged; each down then takes 12 off until the
		// bottom limit of -18 holds it.
		assertEquals(30, read(about, "scrollY"));
		key(game.getKeyCode(Canvas.UP));
		assertEquals(30, read(about, "scrollY"));
		int[] expected = { 18, 6, -6, -18, -18 };
		for (int y : expected) {
			key(game.getKeyCode(Canvas.DOWN));
			assertEquals(y, read(about, "scrollY"));
		}
		// The last line is drawn in this colour, so it is on screen once scrolled to the bottom.
		assertTrue("the coloured last line shows", contains(screen(), 0xffdc00));
		key(game.getKeyCode(Canvas.FIRE));
		assertEquals(2, (int) onGameThread(() -> game.state));
	}

	@Test
	public void scrollingKeepsShortTextInPlaceAndDrawsTheTextBeforeAColour() throws Exception {
		ScrollingText shortText = new ScrollingText(game, "shorttext");
		shortText.scrollUp();
		assertEquals(30, read(shortText, "scrollY"));
		ScrollingText markup = new ScrollingText(game, "markup");
		markup.scrollUp(); // the first of two lines above the one-line view
		Image screen = Image.createImage(176, 182);
		markup.render(new Painter(screen.getGraphics(), 176, 182));
		assertTrue("the black text before C<255,0,0>", contains(screen, 0x000000));
	}

	@Test
	public void anImageThatFailsToLoadShowsTheErrorScreen() throws Exception {
		assertNull(onGameThread(() -> game.loadImage("missing")));
		// Read straight off this thread, after onGameThread has already returned.
		assertEquals(-2, game.state);
		assertEquals("load: missing", read(game, "message"));
		assertEquals(0x280000, colour(screen(), 2, 2));
	}

	@Test
	public void engineDrawsTheMemoryOverlayAndKeepsRandomNumbersInRange() throws Exception {
		assertFalse(contains(screen(), 0xffffff));
		onGameThread(() -> game.showMemory = true);
		frame();
		// The overlay builds its text only when showMemory is set and a frame has run.
		assertTrue(((String) read(game, "memString")).startsWith("free = "));
		assertTrue("the overlay's white text", contains(screen(), 0xffffff));
		onGameThread(() -> {
			// A bound of 0 gives 0; assertion failures in here reach the test as the future's
			// exception.
			assertEquals(0, game.nextRandom(0));
			for (int i = 0; i < 1000; i++) {
				int r = game.nextRandom(7);
				assertTrue(r >= 0 && r < 7);
			}
			int last = game.nextRandom(2), repeats = 0;
			for (int i = 0; i < 64; i++) {
				int r = game.nextRandom(2);
				if (r == last) repeats++;
				last = r;
			}
			// A generator that just alternated between two values would never repeat one in 64
			// draws.
			assertTrue("two values do not just alternate", repeats > 0);
			return null;
		});
	}

	@Test
	public void softKeysInPlayReturnToTheMenuAndExit() throws Exception {
		land();
		// Soft key code -21 returns to the menu, and -20 below ends the program.
		key(-21);
		assertEquals(2, (int) onGameThread(() -> game.state));
		land();
		press(-20);
		waitForTheEnd();
	}

	/** Starts play with no bonus over the floor and waits for the player to stand on it at 154 px. */
	private Character land() throws Exception {
		onGameThread(() -> {
			game.setState(3);
			// Indices 110 to 120 are the 11 cells of row 10, so no bonus sits above the starting
			// floor.
			Arrays.fill((int[]) field(game, "brickType").get(game), 110, 121, -1); // row 10
			return null;
		});
		Character player = (Character) read(game, "physics");
		// 154 << 8 is the floor height in 1/256 px; zero vertical speed means the landing is
		// complete.
		waitFor("landing", () -> player.getY() == 154 << 8 && player.getVelocityY() == 0);
		return player;
	}

	private void press(int code) {
		// Goes through the emulator's display access, the same path a phone key takes.
		MIDletBridge.getMIDletAccess(start).getDisplayAccess().keyPressed(code);
	}

	private void release(int code) {
		MIDletBridge.getMIDletAccess(start).getDisplayAccess().keyReleased(code);
	}

	/** A press and a release, each followed by a frame. */
	private void key(int code) throws Exception {
		press(code);
		frame();
		release(code);
		frame();
	}

	/** Returns once the game has run at least one frame after everything queued before. */
	private void frame() throws Exception {
		// The first task runs after everything queued before it, and the second is queued only
		// once the first has run, so a frame comes in between.
		onGameThread(() -> null);
		onGameThread(() -> null);
	}

	/** Runs a task on the event thread that runs the game's frames and keys, between two of them. */
	private <T> T onGameThread(Callable<T> task) throws Exception {
		FutureTask<T> future = new FutureTask<T>(task);
		// The FutureTask hands the task's result or exception back to the test thread; after 10 s,
		// get throws a TimeoutException.
		Display.getDisplay(start).callSerially(future);
		return future.get(10, TimeUnit.SECONDS);
	}

	/** How often the loop updates the splash between a task and the next one it queues. */
	private int framesBetweenTwoTasks() throws Exception {
		FutureTask<Object> next = new FutureTask<Object>(() -> field(game, "splashTimer").get(game));
		int timer = onGameThread(() -> {
			// Queued from inside the first task, so it runs only after the next frame; a timer
			// going from 1000 to 999 gives 1.
			Display.getDisplay(start).callSerially(next);
			return (Integer) field(game, "splashTimer").get(game);
		});
		return timer - (Integer) next.get(10, TimeUnit.SECONDS);
	}

	private void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// Each check of the condition runs on the game thread, every 20 ms for up to 10 s.
		while (!onGameThread(condition)) {
			if (System.currentTimeMillis() > end) fail("no " + what);
			Thread.sleep(20);
		}
	}

	/** The MIDlet has ended once the emulator runs another one in its place. */
	private void waitForTheEnd() throws Exception {
		for (int i = 0; MIDletBridge.getCurrentMIDlet() == start; i++) {
			// About 500 polls of 20 ms each, roughly 10 s.
			if (i > 500) fail("the MIDlet goes on");
			Thread.sleep(20);
		}
	}

	/** What the game paints in one frame; on the game's thread. */
	private Image paint() {
		Image image = Image.createImage(176, 182);
		// Must run on the game thread, as screen does, so the painted state is not changing
		// underneath it.
		game.paint(image.getGraphics());
		return image;
	}

	private Image screen() throws Exception {
		return onGameThread(this::paint);
	}

	/** Whether the menu button at x, y shows its top half, the selected one. */
	private boolean selected(int x, int y) throws Exception {
		return colour(screen(), x, y) == SELECTED;
	}

	private static int digit(int d) {
		// A grey whose channels are all 100 + 15 d; for example digit 4 gives 160, which is
		// 0xa0a0a0.
		return 0x010101 * (100 + 15 * d);
	}

	private static int colour(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Masks off alpha, so expected colours are written as plain RGB.
		return rgb[0] & 0xffffff;
	}

	private static int colour(Sprite sprite, int x, int y) {
		return colour(sprite.image, x, y);
	}

	private static boolean contains(Image image, int rgb) {
		int[] pixels = new int[176 * 182];
		image.getRGB(pixels, 0, 176, 0, 0, 176, 182);
		for (int p : pixels) if ((p & 0xffffff) == rgb) return true;
		return false;
	}

	private Object read(Object owner, String name) throws Exception {
		// The field is read inside a game-thread task, between frames.
		return onGameThread(() -> field(owner, name).get(owner));
	}

	/**
	 * Runs on the caller's thread, so the tests call it inside onGameThread; it returns the value
	 * so it can be that task's result.
	 */
	private static Object write(Object owner, String name, Object value) throws Exception {
		field(owner, name).set(owner, value);
		return value;
	}

	private static Field field(Object owner, String name) {
		// Walks up the superclasses, so fields declared in a parent class are found too; a field
		// that is not found anywhere fails the test with its name.
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new AssertionError(name);
	}
}
