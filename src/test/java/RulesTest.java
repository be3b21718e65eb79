import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * The rules the jobs rest on, and the shipped levels.
 */
public class RulesTest {
	@Test
	public void wallsBlockAndDoorsPassOnlyWithTheirKey() {
		// Map 23: a wall over tile (4, 4), a door of key 0 between (3, 4) and (4, 4)
		LevelMap board = Phone.load(23, 0);
		assertFalse(board.canMove(4, 3, 1));
		assertFalse(board.canMove(0, 0, 0));
		assertTrue(board.canMove(1, 1, 1));
		assertFalse(board.canMove(3, 4, 3));
		assertFalse(board.canMove(4, 4, 2));
		board.unlockKey(14);
		assertFalse(board.canMove(3, 4, 3));
		board.unlockKey(13);
		assertTrue(board.canMove(3, 4, 3));
		assertTrue(board.canMove(4, 4, 2));
	}
	
	@Test
	public void getTileEndsAtEachEdgeOfTheBoard() {
		LevelMap board = Phone.load(3, 0);
		assertNotNull(board.getTile(0, 0));
		assertNotNull(board.getTile(5, 4));
		assertNull(board.getTile(-1, 0));
		assertNull(board.getTile(6, 0));
		assertNull(board.getTile(0, -1));
		assertNull(board.getTile(0, 5));
	}
	
	@Test
	public void turnEndsOnlyWhenEveryUnitAndItemHasSettled() {
		// Map 9: SY slides into a vat; a key pressed meanwhile is not taken
		LevelMap board = Phone.load(9, 0);
		Item vat = (Item) board.getTile(2, 2).item;
		UnitSprite bof = Phone.unitAt(2, 0);
		Phone.press(Phone.RIGHT);
		assertTrue(Phone.until(() -> vat.state == 6 || Game.board.phase != 2));
		assertEquals(2, board.phase);
		Phone.press(Phone.DOWN);
		Phone.settle();
		assertEquals(5, vat.state);
		assertSame(bof, Phone.unitAt(4, 0));
		// Map 23: while the door opens, the game is busy and takes no move
		board = Phone.load(23, 0);
		Phone.press(Phone.DOWN);
		assertTrue(Phone.until(() -> Game.board.phase == 1));
		assertTrue(Game.busy);
		Phone.press(Phone.RIGHT);
		assertEquals(1, board.phase);
		Phone.settle();
		Phone.press(Phone.RIGHT);
		assertEquals(2, board.phase);
	}
	
	@Test
	public void levelIsFinishedWhenTheEnemyCountFirstReachesZero() {
		LevelMap board = Phone.load(13, 0);
		assertEquals(2, board.enemiesLeft);
		board.enemyDefeated();
		assertFalse(board.finished);
		board.enemyDefeated();
		assertTrue(board.finished);
		board.stopLevel();
		board.enemyDefeated();
		assertFalse(board.finished);
	}
	
	/**
	 * Each map file names its solution; the game plays it in the rotation it gives that map.
	 */
	@Test
	public void everyShippedMapIsSolved() throws Exception {
		// Each rotation's key for up, down, left and right on the unrotated map
		int[][] turned = { { Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT }, { Phone.DOWN, Phone.UP, Phone.LEFT, Phone.RIGHT },
				{ Phone.UP, Phone.DOWN, Phone.RIGHT, Phone.LEFT }, { Phone.RIGHT, Phone.LEFT, Phone.UP, Phone.DOWN } };
		File[] maps = new File("src/main/packs/maps").listFiles();
		assertEquals(14, maps.length);
		for (int i = 0; i < maps.length; i++) {
			int level = Integer.parseInt(maps[i].getName().replaceAll("\\D", ""));
			String text = new String(Files.readAllBytes(maps[i].toPath()));
			Game.startLevel(level);
			for (int page = 0; page < 9 && Game.board.tutorialMode; page++) {
				Phone.press(Phone.FIRE);
			}
			String[] solution = text.replaceAll("(?s).*# solution: ([^\n]*).*", "$1").split(" ");
			for (int j = 0; j < solution.length; j++) {
				int direction = Arrays.asList("up", "down", "left", "right").indexOf(solution[j]);
				Phone.move(turned[Game.board.rotation][direction]);
			}
			assertEquals(maps[i].getName(), (level + 1) % Game.levelCount, Game.levelId);
		}
	}
}
