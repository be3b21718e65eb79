import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet in MicroEmulator without a display, once for all tests, stops its
 * loop and plays the game tick by tick.
 */
public final class Phone {
	public static boolean loopStarted;
	public static String firstTitle;
	public static final Game game = start();
	
	private static Game start() {
		Headless.main(new String[] { "--appclassloader", "system", "GameMIDlet" });
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		for (int i = 0; i < 200 && Display.getDisplay(midlet).getCurrent() == null; i++) {
			pause(50);
		}
		Game started = (Game) Display.getDisplay(midlet).getCurrent();
		loopStarted = started.running;
		firstTitle = Game.titleText.text;
		// The loop ends within one tick and its sleep
		started.running = false;
		pause(300);
		return started;
	}
	
	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Plays a map in the given rotation, every unit on its start tile, as the game starts it.
	 */
	public static LevelMap load(int level, int rotation) {
		Game.levelId = level;
		Game.board.rotation = rotation;
		Game.board.loadLevel(level, false);
		Game.board.reset();
		return Game.board;
	}
	
	public static void press(int action) {
		game.keyPressed(game.getKeyCode(action));
	}
	
	/**
	 * Ticks until the condition holds, 400 ticks at the most.
	 */
	public static boolean until(BooleanSupplier condition) {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			game.tick();
		}
		return condition.getAsBoolean();
	}
	
	/**
	 * Ticks until the move has ended and nothing is busy.
	 */
	public static void settle() {
		until(() -> Game.board.phase == 1 && !Game.busy);
	}
	
	public static void move(int action) {
		press(action);
		settle();
	}
	
	public static void ticks(int count) {
		for (int i = 0; i < count; i++) {
			game.tick();
		}
	}
	
	public static UnitSprite unitAt(int column, int row) {
		return (UnitSprite) Game.board.getTile(column, row).unit;
	}
	
	public static final int UP = Canvas.UP;
	public static final int DOWN = Canvas.DOWN;
	public static final int LEFT = Canvas.LEFT;
	public static final int RIGHT = Canvas.RIGHT;
	public static final int FIRE = Canvas.FIRE;
}
