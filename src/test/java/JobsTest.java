/*
 * Drives the one Game that Phone starts through its levels with key presses and ticks, then checks
 * board state, sprites and painted pixels. All tests share that game and its static board, so each
 * test first loads its own level with Game.startLevel or Phone.load.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test for each job the game offers, played through the game as a player reaches it.
 */
public class JobsTest {
	/**
	 * Reading Phone.game starts the MIDlet once, when Phone is first used, and stops its loop so
	 * that the tests tick it themselves.
	 */
	private final Game game = Phone.game;
	
	@Test
	public void startShowsTheGameAndItsFirstLevel() {
		// Phone recorded the running flag and the title before stopping the loop, so later tests
		// that change the title do not affect this check.
		assertTrue(Phone.loopStarted);
		assertSame(this.game, Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent());
		assertEquals("Tutorial 1", Phone.firstTitle);
	}
	
	@Test
	public void tutorialPagesThroughItsMessagesThenPage8ThenPlays() {
		Game.startLevel(0);
		assertTrue(Game.board.tutorialMode);
		assertEquals(TextLookup.get("pb0n1"), Game.messageBox.text);
		Phone.press(Phone.FIRE);
		assertEquals(TextLookup.get("pb0n2"), Game.messageBox.text);
		Phone.press(Phone.FIRE);
		assertEquals(Game.pages[8], Game.page);
		assertEquals(Game.pages[8], Game.messageBox.text);
		// Any key closes page 8; since level 0 is a section start, the game moves on to level 1.
		Phone.press(Phone.LEFT);
		assertEquals(1, Game.levelId);
		assertFalse(Game.board.tutorialMode);
		assertEquals("First steps", Game.titleText.text);
		// Every section's tutorial screen shows its title and icon
		Image screen = Image.createImage(Game.centerX * 2, Game.screenHeight);
		// Each sectionStarts entry must map back to its own section through getAvatarKind (level
		// 26 gives 13), and painting into an image of the canvas size exercises each tutorial
		// screen's drawing.
		for (int section = 0; section < 14; section++) {
			Game.startLevel(Game.sectionStarts[section]);
			assertEquals(section, Game.getAvatarKind(Game.levelId));
			assertEquals("Tutorial " + (section + 1), Game.titleText.text);
			assertNotEquals("Text is missing!", Game.messageBox.text);
			this.game.paint(screen.getGraphics());
		}
	}
	
	@Test
	public void levelLoadShowsTitleFloorsWallsCeilingsDoorsAndUnits() {
		LevelMap board = Phone.load(25, 0);
		assertEquals("In the dark", Game.titleText.text);
		assertEquals(100, board.getTile(5, 0).floor);
		assertEquals(1, board.getTile(4, 4).floor);
		assertEquals(1, board.getTile(0, 0).topEdge);
		assertEquals(1, board.getTile(0, 0).leftEdge);
		assertEquals(0, board.getTile(0, 0).rightEdge);
		assertEquals(9, Game.ceilingLayer.size());
		UnitSprite unit = Phone.unitAt(0, 4);
		assertTrue(unit.mainSprite.visible);
		assertEquals(board.columnToX(0), unit.mainSprite.position.x);
		assertEquals(board.rowToY(4), unit.mainSprite.position.y);
		Image screen = Image.createImage(Game.centerX * 2, Game.screenHeight);
		this.game.paint(screen.getGraphics());
		// The unit's tile must paint differently from its neighbour (1, 4), and that tile
		// differently from (1, 0).
		assertNotEquals(pixel(screen, board.columnToX(0), board.rowToY(4)), pixel(screen, board.columnToX(1), board.rowToY(4)));
		assertNotEquals(pixel(screen, board.columnToX(1), board.rowToY(4)), pixel(screen, board.columnToX(1), board.rowToY(0)));
		Phone.load(23, 0);
		assertEquals(1, Game.board.hazards.size());
	}
	
	/**
	 * Copies the one pixel at (x, y) as an ARGB int, so that two points of the screen can be
	 * compared.
	 */
	private static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}
	
	@Test
	public void mapWithTutorialFlagShowsItsMessagesThenIsPlayed() {
		// Level 27 is not a section start, since the last start is 26, yet its map opens in
		// tutorial mode with its own messages.
		Game.startLevel(27);
		assertTrue(Game.board.tutorialMode);
		assertEquals("All together", Game.titleText.text);
		assertEquals(TextLookup.get("pb27n1"), Game.messageBox.text);
		Phone.press(Phone.FIRE);
		assertEquals(TextLookup.get("pb27n2"), Game.messageBox.text);
		Phone.press(Phone.FIRE);
		assertEquals(Game.pages[8], Game.page);
		// Closing page 8 on a map that is not a section start keeps the level and only leaves
		// tutorial mode; the next direction key then starts a move, phase 2.
		Phone.press(Phone.FIRE);
		assertEquals(27, Game.levelId);
		assertFalse(Game.board.tutorialMode);
		Phone.press(Phone.LEFT);
		assertEquals(2, Game.board.phase);
	}
	
	@Test
	public void rotationsMirrorWallsObjectsAndCeilings() {
		// Map 3 is 6 x 5: a wall under tile (0, 2), SY on (0, 0), a hole on (5, 0)
		LevelMap board = Phone.load(3, 1);
		assertEquals(1, board.getTile(0, 2).topEdge);
		assertNotNull(Phone.unitAt(0, 4));
		assertEquals(100, board.getTile(5, 4).floor);
		board = Phone.load(3, 2);
		assertEquals(1, board.getTile(5, 2).bottomEdge);
		assertNotNull(Phone.unitAt(5, 0));
		assertEquals(100, board.getTile(0, 0).floor);
		// Rotation 3 maps (c, r) to (4 - r, c), giving 5 columns and 6 rows: SY moves from (0, 0)
		// to (4, 0), the hole from (5, 0) to (4, 5), and the wall between rows 2 and 3 moves
		// between columns 1 and 2.
		board = Phone.load(3, 3);
		assertEquals(5, board.mapWidth);
		assertEquals(5, board.lastRow);
		assertEquals(1, board.getTile(2, 0).leftEdge);
		assertEquals(1, board.getTile(1, 0).rightEdge);
		assertNotNull(Phone.unitAt(4, 0));
		assertEquals(100, board.getTile(4, 5).floor);
		for (int column = 0; column < board.mapWidth; column++) {
			assertEquals(1, board.getTile(column, 0).topEdge);
			assertEquals(1, board.getTile(column, board.lastRow).bottomEdge);
		}
		for (int row = 0; row <= board.lastRow; row++) {
			assertEquals(1, board.getTile(0, row).leftEdge);
			assertEquals(1, board.getTile(board.mapWidth - 1, row).rightEdge);
		}
		// Map 25 has 9 ceilings over its top right corner
		for (int rotation = 0; rotation < 4; rotation++) {
			Phone.load(25, rotation);
			assertEquals(9, Game.ceilingLayer.size());
		}
	}
	
	@Test
	public void moveSlidesEveryUnitUntilAWallStopsIt() {
		LevelMap board = Phone.load(1, 0);
		UnitSprite unit = Phone.unitAt(0, 2);
		Phone.move(Phone.DOWN);
		assertSame(unit, Phone.unitAt(0, 4));
		assertNull(board.getTile(0, 2).unit);
		assertEquals(board.rowToY(4), unit.mainSprite.position.y);
		assertTrue(unit.state == 4 || unit.state == 5);
	}
	
	@Test
	public void unitFallingOffTheBoardOrIntoAHoleRestartsTheLevel() {
		// Map 13 has no wall left of tile (0, 4)
		LevelMap board = Phone.load(13, 0);
		UnitSprite unit = Phone.unitAt(2, 4);
		Phone.move(Phone.LEFT);
		assertEquals(8, unit.state);
		assertNull(board.getTile(0, 4).unit);
		assertTrue(board.resetRequested);
		assertFalse(Phone.unitAt(0, 0).state == 8);
		// One tick is not enough, because tick resets the board only once the clock reaches
		// resetTime; setting resetTime to now makes the next tick reset it.
		Phone.ticks(1);
		assertTrue(board.resetRequested);
		Game.resetTime = Game.currentTime();
		Phone.ticks(1);
		assertFalse(board.resetRequested);
		assertSame(unit, Phone.unitAt(2, 4));
		// Map 3 has a hole on the right end of SY's row
		board = Phone.load(3, 0);
		unit = Phone.unitAt(0, 0);
		Phone.move(Phone.RIGHT);
		assertEquals(8, unit.state);
		assertTrue(board.resetRequested);
	}
	
	@Test
	public void encountersThatRemoveUnits() {
		// SPA runs into UNG: both leave the board
		Phone.load(15, 0);
		UnitSprite ung = Phone.unitAt(2, 0);
		UnitSprite spa = Phone.unitAt(2, 4);
		Phone.move(Phone.UP);
		assertEquals(8, ung.state);
		assertEquals(8, spa.state);
		assertNull(Game.board.getTile(2, 0).unit);
		assertFalse(Game.board.resetRequested);
		// SY runs into UNG and is slashed
		Phone.load(11, 0);
		UnitSprite sy = Phone.unitAt(0, 0);
		Phone.move(Phone.RIGHT);
		assertEquals(8, sy.state);
		assertTrue(Game.board.resetRequested);
		// SY runs into kind 11 and is slashed
		Phone.load(21, 0);
		sy = Phone.unitAt(0, 0);
		Phone.move(Phone.RIGHT);
		Phone.move(Phone.DOWN);
		assertEquals(8, sy.state);
		assertTrue(Game.board.resetRequested);
	}
	
	@Test
	public void encountersThatStopUnits() {
		// REG stands fast
		Phone.load(17, 0);
		UnitSprite sy = Phone.unitAt(0, 0);
		UnitSprite reg = Phone.unitAt(3, 2);
		Phone.move(Phone.DOWN);
		Phone.move(Phone.RIGHT);
		assertSame(sy, Phone.unitAt(2, 2));
		assertSame(reg, Phone.unitAt(3, 2));
		// SY stops against BOF, unharmed
		Phone.load(7, 0);
		sy = Phone.unitAt(0, 3);
		Phone.move(Phone.DOWN);
		Phone.move(Phone.RIGHT);
		assertSame(sy, Phone.unitAt(3, 4));
		assertFalse(Game.board.resetRequested);
		// Kind 7 moves up and down only, kind 6 across only
		Phone.load(19, 0);
		UnitSprite across = Phone.unitAt(0, 3);
		UnitSprite upDown = Phone.unitAt(4, 4);
		Phone.move(Phone.UP);
		assertSame(upDown, Phone.unitAt(4, 0));
		assertSame(across, Phone.unitAt(0, 3));
		Phone.move(Phone.RIGHT);
		assertSame(across, Phone.unitAt(4, 3));
		assertSame(upDown, Phone.unitAt(4, 0));
	}
	
	@Test
	public void trapTakesTheLastSyAndTheNextLevelIsLoaded() {
		// Unlike Phone.load, startLevel picks the rotation as the game does: (1 - 0 - 1) % 4 = 0
		// for level 1.
		Game.startLevel(1);
		Phone.move(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		UnitSprite sy = (UnitSprite) Game.board.units.elementAt(0);
		// The second key is pressed without settling, and ticking stops as soon as SY reaches
		// state 7, while level 1 is still loaded.
		assertTrue(Phone.until(() -> sy.state == 7));
		assertEquals(1, Game.levelId);
		// Settling lets tick find the board finished, stop it and start level (1 + 1) % 28 = 2,
		// the second tutorial screen.
		Phone.settle();
		assertEquals(2, Game.levelId);
		assertEquals("Tutorial 2", Game.titleText.text);
	}
	
	@Test
	public void keyOpensItsDoorAndResetClosesIt() {
		LevelMap board = Phone.load(23, 0);
		Item key = (Item) board.getTile(0, 4).item;
		Phone.move(Phone.DOWN);
		// Key index 0 belongs to the key item of type 13; picking it up hides the key and opens
		// the right side of (3, 4), direction 3.
		assertTrue(board.keysCollected[0]);
		assertFalse(key.animation.visible);
		assertTrue(board.canMove(3, 4, 3));
		board.reset();
		assertFalse(board.keysCollected[0]);
		assertTrue(key.animation.visible);
		assertFalse(board.canMove(3, 4, 3));
		Game.levelId = 23;
		Phone.move(Phone.DOWN);
		Phone.move(Phone.RIGHT);
		assertEquals(24, Game.levelId);
	}
	
	@Test
	public void vatTakesAUnitThenIsCrossedAndGumStopsAUnit() {
		LevelMap board = Phone.load(9, 0);
		Item vat = (Item) board.getTile(2, 2).item;
		UnitSprite sy = Phone.unitAt(0, 2);
		Phone.move(Phone.RIGHT);
		assertEquals(8, sy.state);
		assertTrue(Game.overlayLayer.contains(sy.mainSprite));
		assertTrue(board.resetRequested);
		board.reset();
		assertFalse(vat.full);
		Phone.move(Phone.DOWN);
		// After the reset, a move down sinks a unit into the vat, which then stays full and can be
		// crossed, so a move right ends level 9.
		assertTrue(vat.full);
		Game.levelId = 9;
		Phone.move(Phone.RIGHT);
		assertEquals(10, Game.levelId);
		Phone.load(5, 0);
		sy = Phone.unitAt(0, 0);
		Phone.move(Phone.RIGHT);
		assertSame(sy, Phone.unitAt(2, 0));
	}
	
	@Test
	public void resetPutsTheLevelBackToItsStart() {
		LevelMap board = Phone.load(15, 0);
		UnitSprite ung = Phone.unitAt(2, 0);
		UnitSprite spa = Phone.unitAt(2, 4);
		Phone.move(Phone.UP);
		// enemyDefeated is called directly, so reset must also restore enemiesLeft to enemyCount.
		board.enemyDefeated();
		board.reset();
		assertSame(ung, Phone.unitAt(2, 0));
		assertSame(spa, Phone.unitAt(2, 4));
		assertTrue(ung.mainSprite.visible);
		assertEquals(0, ung.state);
		assertEquals(board.enemyCount, board.enemiesLeft);
	}
	
	@Test
	public void hidingTheCanvasPausesTheSyUnits() {
		Phone.load(13, 0);
		// hideNotify deactivates the unit sprites, so advance leaves their frames unchanged until
		// showNotify activates them again.
		this.game.hideNotify();
		assertFalse(Phone.unitAt(0, 0).mainSprite.active);
		assertFalse(Phone.unitAt(2, 4).mainSprite.active);
		this.game.showNotify();
		assertTrue(Phone.unitAt(0, 0).mainSprite.active);
	}
}
