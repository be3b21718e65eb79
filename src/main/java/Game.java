import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * The game canvas: the board, the sprite layers drawn over it, the level flow and the game loop.
 */
public final class Game extends Canvas implements Runnable {
	/**
	 * Level indices: each section starts with its tutorial screen, followed by its maps.
	 */
	public static final int[] sectionStarts = { 0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26 };
	public static final int levelCount = 28;
	/**
	 * Game actions of the directions 0 up, 1 down, 2 left and 3 right, then fire; the number keys
	 * 2, 8, 4, 6 and 5 stand for them too.
	 */
	private static final int[] actions = { UP, DOWN, LEFT, RIGHT, FIRE };
	public static LevelMap board;
	public static Image[] images = new Image[51];
	public static Image background;
	public static int backgroundWidth;
	/**
	 * Notes of the tones played as sounds.
	 */
	public static int[] sounds = { 84, 48, 76, 60, 64, 55, 40 };
	public static Vector spriteLayer = new Vector();
	public static Vector effectLayer = new Vector();
	public static Vector overlayLayer = new Vector();
	public static Vector animationLayer = new Vector();
	public static Vector ceilingLayer = new Vector();
	/**
	 * The layers from the bottom up.
	 */
	private static final Vector[] layers = { animationLayer, effectLayer, spriteLayer, overlayLayer, ceilingLayer };
	public static boolean redrawNeeded;
	public static boolean busy;
	public static boolean tauntDone;
	public static boolean levelEnded;
	public static int levelId;
	public static int levelInSection;
	public static long resetTime;
	public static int centerX;
	public static int centerY;
	public static int top;
	public static int panelTop;
	public static int screenHeight;
	public static TextArea titleText = new TextArea();
	public static TextArea messageBox = new TextArea();
	public static String[] pages = new String[9];
	/**
	 * The page shown over the board until a key is pressed, or null.
	 */
	public static String page;
	public boolean running;
	
	public Game() {
		centerX = getWidth() / 2;
		centerY = getHeight() / 2;
		screenHeight = getHeight();
		top = TextArea.font.getHeight() + 2;
		panelTop = centerY - 75;
		titleText.setBounds(0, 1, getWidth(), top, 0xFFFFFF);
		ResourceLoader.openPack("/dat.bin");
		pages[8] = TextLookup.get("page8");
		board = new LevelMap();
		startLevel(0);
	}
	
	public static int getAvatarKind(int p_levelId) {
		int section = 0;
		while (section < 13 && sectionStarts[section + 1] <= p_levelId) {
			section++;
		}
		return section;
	}
	
	public static long currentTime() {
		return System.currentTimeMillis();
	}
	
	/**
	 * A section start shows its tutorial screen; a map is played in one of the four rotations,
	 * by its place among the maps, with every unit standing on its start tile.
	 */
	public static void startLevel(int p_levelId) {
		levelId = p_levelId;
		page = null;
		int section = getAvatarKind(p_levelId);
		boolean oneScreen = sectionStarts[section] == p_levelId;
		if (!oneScreen) {
			board.rotation = (p_levelId - section - 1) % 4;
		}
		board.loadLevel(p_levelId, oneScreen);
		if (!oneScreen) {
			board.reset();
		}
	}
	
	public static void beginScreen() {
		redrawNeeded = true;
	}
	
	public static void showPage(String p_page) {
		page = p_page;
		messageBox.clear();
		messageBox.setText(p_page);
	}
	
	public static void playSound(int note) {
		try {
			Manager.playTone(note, 150, 80);
		} catch (MediaException e) {
			// No sound
		}
	}
	
	public static void moveSprite(Sprite sprite, Vector from, Vector to) {
		from.removeElement(sprite);
		to.addElement(sprite);
	}
	
	public static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
		graphics.setColor(0xE8E0C8);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(0x604020);
		graphics.drawRect(x, y, width - 1, height - 1);
	}
	
	public final void start() {
		this.running = true;
		new Thread(this).start();
	}
	
	public final void run() {
		while (this.running) {
			this.tick();
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(60);
			} catch (InterruptedException e) {
				this.running = false;
			}
		}
	}
	
	public final synchronized void tick() {
		busy = false;
		board.update();
		for (int i = 0; i < layers.length; i++) {
			for (int j = 0; j < layers[i].size(); j++) {
				((Sprite) layers[i].elementAt(j)).advance();
			}
		}
		if (board.resetRequested && currentTime() >= resetTime) {
			board.reset();
		}
		if (board.finished) {
			board.stopLevel();
			startLevel((levelId + 1) % levelCount);
		}
	}
	
	protected final synchronized void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);
		if ("28465".indexOf(keyCode) >= 0) {
			action = actions["28465".indexOf(keyCode)];
		}
		if (page != null) {
			// Page 8 ends a tutorial: a map that was shown behind it is played now
			page = null;
			if (sectionStarts[getAvatarKind(levelId)] == levelId) {
				startLevel((levelId + 1) % levelCount);
			} else {
				board.tutorialMode = false;
			}
		} else if (board.tutorialMode) {
			if (action == FIRE && !board.showTutorial()) {
				board.stopLevel();
			}
		} else if (board.phase == 1 && !busy) {
			for (int direction = 0; direction < 4; direction++) {
				if (actions[direction] == action) {
					board.sweepUnits(direction);
				}
			}
		}
	}
	
	protected final void showNotify() {
		board.setUnitsActive(true);
	}
	
	protected final void hideNotify() {
		board.setUnitsActive(false);
	}
	
	protected final synchronized void paint(Graphics graphics) {
		graphics.setColor(0x203040);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		for (int x = 0; background != null && x < getWidth(); x += backgroundWidth) {
			graphics.drawImage(background, x, 0, Graphics.TOP | Graphics.LEFT);
		}
		board.paint(graphics);
		for (int i = 0; i < layers.length && !board.tutorialMode; i++) {
			for (int j = 0; j < layers[i].size(); j++) {
				((Sprite) layers[i].elementAt(j)).paint(graphics);
			}
		}
		titleText.paint(graphics, false, true);
	}
}
