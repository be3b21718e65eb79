/*
 * Holds one puzzle level on a tile grid of up to 15 by 15. loadLevel reads a level's bytes from
 * the map pack and fills each Tile's floor, ceiling and four edge values. It then mirrors or
 * transposes the grid for the current rotation, spawns units and items, and derives the corner
 * wall flags and the locked-edge hazards. A move starts in sweepUnits, which sets phase 2 and
 * passes the direction to every occupied tile in order; update polls units, items and hazards each
 * frame and, once they settle, returns phase to 1 and syncs them through finishTurn. Edge value 0
 * is open, 1 is a wall, and anything above 1 is a door that canMove passes only after unlockKey
 * has marked the matching key. Painting draws either a tutorial panel with an icon or the floors
 * and corner wall pieces, and clearState, reset and stopLevel return the shared state, including
 * Game's static layers and flags, to a clean or idle point.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelMap {
	/**
	 * Raw top/bottom edge values as read from the map, indexed [line][column]; line r becomes the
	 * top edge of row r and the bottom edge of row r-1.
	 */
	public int[][] verticalEdges = new int[15][15];
	/**
	 * Raw left/right edge values, indexed [line][row]; line c becomes the left edge of column c
	 * and the right edge of column c-1.
	 */
	public int[][] horizontalEdges = new int[15][15];
	/**
	 * Holds the level name read from the map; loadLevel writes the name plus a terminating '\0',
	 * so a name may be at most 49 characters.
	 */
	public char[] mapTitle = new char[50];
	/**
	 * Indexed [column][row]; loadLevel creates and resets only the 15 by 15 part, and
	 * transposeTiles swaps Tile objects between cells, so a cell's Tile can change identity on
	 * rotation.
	 */
	public Tile[][] tiles = new Tile[16][16];
	/**
	 * Indexed [x][y][direction] per grid corner, one more than the tile count each way; entry 0 is
	 * a wall running up from the corner, 1 down, 2 left and 3 right, as fillCornerFlags writes
	 * them and paintMap reads them.
	 */
	public byte[][][] cornerFlags = new byte[16][16][4];
	/**
	 * One flag per key 0..4, set by unlockKey for item types 13..17 and read by canMove for door
	 * edges; cleared on every load and reset.
	 */
	public boolean[] keysCollected = new boolean[5];
	/**
	 * Cached tutorial icons built lazily by paint; loadLevel nulls both so the next tutorial loads
	 * the icon for its own level.
	 */
	public javax.microedition.lcdui.game.Sprite mainSprite;
	public javax.microedition.lcdui.game.Sprite secondSprite;
	public int gridHeight;
	public int mapWidth;
	public int mapHeight;
	public int tileSize;
	/**
	 * Pixel size of one tile; clearState zeroes both and only a level with map data sets them back
	 * to 19.
	 */
	public int tileWidth = 19;
	public int tileHeight = 19;
	/**
	 * Highest valid row index; getTile rejects rows above it.
	 */
	public int lastRow;
	/**
	 * Selects how loadLevel reorients the map: 0 as stored, 1 rows mirrored, 2 columns mirrored, 3
	 * transposed and then columns mirrored.
	 */
	public int rotation;
	/**
	 * Screen position set by loadLevel's centring; columnToX and rowToY add whole tiles to it.
	 */
	public int originX = 0;
	public int originY = 0;
	/**
	 * Extra pixel shift added to the origin only when the map is painted.
	 */
	public int offsetX = 0;
	public int offsetY = 0;
	/**
	 * loadSprites loads the floor and wall sheets only while this is -1.
	 */
	public short loadedTheme = -1;
	/**
	 * Counts down from enemyCount as enemyDefeated is called; finished is set when it reaches
	 * zero.
	 */
	public int enemiesLeft;
	public int enemyCount;
	/**
	 * While set, sweepUnits refuses to start a move; reset and stopLevel clear it.
	 */
	public boolean resetRequested;
	public boolean pendingUpdate;
	public boolean finished;
	public int trapCount;
	/**
	 * At 0 update does nothing; loadLevel and a settled update set 1, and sweepUnits sets 2 while
	 * a move plays out.
	 */
	public int phase;
	public int cycleCount;
	public Sprite wallSprite;
	public Sprite floorSprite;
	/**
	 * units holds UnitSprite objects, items holds Item objects and hazards holds the Item(18) door
	 * pieces from buildHazards; each Tile also keeps a direct link to its unit and item.
	 */
	public Vector units = new Vector();
	public Vector items = new Vector();
	public Vector hazards = new Vector();
	/**
	 * paint divides the ceiling image by entries 1 and 2 to get the frame size, so that sheet is 4
	 * frames across and 1 down.
	 */
	public static final byte[] ceilingAnim = { 49, 4, 1 };
	/**
	 * Single-element edge codes returned by pickEdgeCode: 1 marks a bottom edge, 2 a right edge, 3
	 * both; the arrays are shared, so no caller may write into them.
	 */
	public static final byte[] edgeNone = { 0 };
	public static final byte[] edgeFirstOnly = { 1 };
	public static final byte[] edgeSecondOnly = { 2 };
	public static final byte[] edgeBoth = { 3 };
	/**
	 * Set when the level shows a tutorial message; update then skips all unit logic and paint
	 * draws the message panel instead of the map.
	 */
	public boolean tutorialMode;
	/**
	 * Number of the last tutorial message shown; showTutorial increments it before building the
	 * text key.
	 */
	public int messageIndex;
	/**
	 * When not null, paint draws this image instead of the tiles; loadLevel drops it once a new
	 * map is built.
	 */
	public Image snapshot = null;
	/**
	 * Number of edge lines loadLevel walks when linking top and bottom edges; set to the same
	 * value as mapHeight from the file.
	 */
	public int rows;
	
	/**
	 * Creates the floor and wall sprites whose sheets loadSprites fills later.
	 */
	public LevelMap() {
		this.rotation = 0;
		this.floorSprite = new Sprite();
		this.wallSprite = new Sprite();
	}
	
	/**
	 * Sets the active flag on the main sprite of kind 1 units only; null entries and other kinds
	 * are skipped.
	 */
	public final void setUnitsActive(boolean p_active) {
		for (int i = 0; i < this.units.size(); i ++) {
			UnitSprite unit;
			if ((unit = (UnitSprite) this.units.elementAt(i)) != null && unit.kind == 1) {
				unit.mainSprite.active = p_active;
			}
		}
	}
	
	/**
	 * Empties the level's own lists and the Game layers so no sprite from the previous level is
	 * still drawn; tile contents are left for loadLevel to reset.
	 */
	public final void clearState() {
		this.tileWidth = 0;
		this.tileHeight = 0;
		this.originX = 0;
		this.originY = 0;
		this.trapCount = 0;
		this.enemyCount = 0;
		this.items.removeAllElements();
		this.units.removeAllElements();
		this.hazards.removeAllElements();
		Game.spriteLayer.removeAllElements();
		Game.effectLayer.removeAllElements();
		Game.overlayLayer.removeAllElements();
		Game.animationLayer.removeAllElements();
		Game.ceilingLayer.removeAllElements();
	}
	
	// p_oneScreen - show only the tutorial screen, without loading a map
	public final void loadLevel(int p_levelIndex, boolean p_oneScreen) {
		// A redraw is marked and the previous level, keys and tiles are wiped before any map byte
		// is read, so a level without map data still starts from an empty board.
		Game.redrawNeeded = true;
		this.clearState();
		// Collection runs after clearState so the dropped sprites can be freed before new images
		// load.
		System.gc();
		this.tutorialMode = false;
		// avatarKind gives the number in the tutorial title here and picks the icon in paint.
		int avatarKind = Game.getAvatarKind(Game.levelId);
		this.mainSprite = null;
		this.secondSprite = null;
		this.messageIndex = 0;

		// Count the sections starting at or before this level
		int sectionCount = 0;
		// sectionCount counts the section starts at or below p_levelIndex, and levelInSection
		// subtracts that count. For example, level 10 with three starts at or below it gives 7.
		for (int i = 0; i < 14; i++) {
			if (p_levelIndex >= Game.sectionStarts[i]) {
				sectionCount++;
			}
		}

		// Clear key status
		for (int i = 0; i < 5; i++) {
			this.keysCollected[i] = false;
		}
		
		// Reset tiles
		for (int y = 0; y < 15; y++) {
			for (int x = 0; x < 15; x++) {
				// Tiles are created once and reused; every load rewrites their six fields and both
				// occupant links so nothing carries over from the previous level.
				if (this.tiles[x][y] == null) {
					this.tiles[x][y] = new Tile();
				}
				this.tiles[x][y].leftEdge = this.tiles[x][y].rightEdge = this.tiles[x][y].topEdge = this.tiles[x][y].bottomEdge = 0;
				this.tiles[x][y].floor = 1;
				this.tiles[x][y].ceiling = 0;
				this.tiles[x][y].unit = null;
				this.tiles[x][y].item = null;
			}
		}

		// The maps pack is open only while the map entry is read; the data pack is opened again
		// before the image loads that follow.
		ResourceLoader.openPack("/maps.bin");
		byte[] mapData = null;
		// With p_oneScreen no entry is read, so mapData stays null and the tutorial branch below
		// runs.
		if (!p_oneScreen) {
			Game.levelInSection = p_levelIndex - sectionCount;
			// The entry name is built from the level number, e.g. level 12 reads "/map12.bin".
			mapData = ResourceLoader.readEntry(new StringBuffer().append("/map").append(p_levelIndex).append(".bin").toString());
		}
		ResourceLoader.openPack("/dat.bin");
		
		int mapPos = 0;
		Game.levelEnded = false;
		
		// Without map data no tiles or units are built: the title shows the tutorial text plus
		// avatarKind+1, and the first message is shown.
		if (mapData == null) {
			// No map data: show the tutorial screen
			Game.titleText.clear();
			Game.titleText.setText(new StringBuffer().append(TextLookup.get("tutorialopen")).append(" ").append(avatarKind + 1).toString());
			this.tutorialMode = true;
			this.showTutorial();
			this.phase = 1;
		} else {
			// Byte layout from here: name length, name characters, grid height, one skipped byte,
			// eight size bytes, the floor and ceiling grids, the two edge tables, the object list
			// and a tutorial flag byte.
			mapPos++;
			byte nameLength = mapData[mapPos - 1];
			for (int i = 0; i < nameLength; i++) {
				this.mapTitle[i] = (char) mapData[mapPos++];
			}
			this.mapTitle[nameLength] = '\0'; // null-terminate
			Game.titleText.clear();
			Game.titleText.setText(new String(this.mapTitle, 0, nameLength));
			
			this.gridHeight = mapData[mapPos++];
			mapPos++;
			
			if (p_oneScreen) {
				Game.beginScreen();
			}
			
			// The size bytes give the floor grid, the ceiling grid, the top/bottom edge table as
			// lineRows by columnCount and the left/right edge table as lineColumns by rowCount.
			byte floorRows = mapData[mapPos++];
			byte floorColumns = mapData[mapPos++];
			
			byte ceilingRows = mapData[mapPos++];
			byte ceilingColumns = mapData[mapPos++];
			
			byte columnCount = mapData[mapPos++];
			byte lineRows = mapData[mapPos++];
			byte rowCount = mapData[mapPos++];
			byte lineColumns = mapData[mapPos++];
			
			// mapWidth and mapHeight come from the top/bottom edge table, while lastRow comes from
			// the row count of the left/right table.
			this.mapWidth = columnCount;
			this.mapHeight = lineRows;
			this.rows = lineRows;
			this.lastRow = rowCount - 1;
			
			this.tileWidth = 19;
			this.tileHeight = 19;
			this.tileSize = 19;
		
			// Loading sprites
			this.loadSprites();
			
			// Floor types
			if (floorColumns == 0) {
				for (int y = 0; y < 15; y++) {
					for (int x = 0; x < 15; x++) {
						this.tiles[x][y].floor = 1;
					}
				}
			} else {
				// Floor bytes are stored row by row, floorColumns values per row.
				for (int y = 0; y < floorRows; y++) {
					for (int x = 0; x < floorColumns; x++) {
						this.tiles[x][y].floor = mapData[mapPos++];
					}
				}
			}
			
			// Ceilings
			if (ceilingColumns == 0) {
				for (int y = 0; y < 15; y++) {
					for (int x = 0; x < 15; x++) {
						this.tiles[x][y].ceiling = 0;
					}
				}
			} else {
				for (int y = 0; y < ceilingRows; y++) {
					for (int x = 0; x < ceilingColumns; x++) {
						this.tiles[x][y].ceiling = mapData[mapPos++];
					}
				}
			}
			
			// Top/bottom edges are stored line by line, columnCount values each.
			for (int y = 0; y < lineRows; y++) {
				for (int x = 0; x < columnCount; x++) {
					this.verticalEdges[y][x] = mapData[mapPos++];
				}
			}
			
			// Left/right edges are stored column by column, rowCount values each, the reverse
			// order of the table above.
			for (int x = 0; x < lineColumns; x++) {
				for (int y = 0; y < rowCount; y++) {
					this.horizontalEdges[x][y] = mapData[mapPos++];
				}
			}

			for (int row = 0; row < this.rows; row++) {
				for (int col = 0; col < this.mapWidth; col++) {
					// Each line is the top edge of its row and the bottom edge of the row above
					if (row < this.mapHeight) {
						this.tiles[col][row].topEdge = (byte) this.verticalEdges[row][col];
					}
					if (row > 0) {
						this.tiles[col][row - 1].bottomEdge = (byte) this.verticalEdges[row][col];
					}
				}
			}
			
			for (int col = 0; col < lineColumns; col++) {
				for (int row = 0; row < rowCount; row++) {
					// Each line is the left edge of its column and the right edge of the column before
					if (col < lineColumns) {
						this.tiles[col][row].leftEdge = (byte) this.horizontalEdges[col][row];
					}
					if (col > 0) {
						this.tiles[col - 1][row].rightEdge = (byte) this.horizontalEdges[col][row];
					}
				}
			}
			
			// Do map rotation
			if (this.rotation == 2) {
				this.mirrorColumns(this.mapWidth, rowCount);
			} else if (this.rotation == 1) {
				this.mirrorRows(this.mapWidth, rowCount);
			} else if (this.rotation == 3) {
				// Transposing swaps columns and rows, so the row count becomes the old column
				// count and mapHeight stays one above it; e.g. columnCount 5 and lineRows 8 give
				// mapWidth 7, mapHeight 6 and lastRow 4 before the columns are mirrored.
				this.transposeTiles();
				rowCount = columnCount;
				this.lastRow = rowCount - 1;
				int newHeight = this.mapWidth + 1;
				this.mapWidth = this.mapHeight - 1;
				this.mapHeight = newHeight;
				this.mirrorColumns(this.mapWidth, rowCount);
			}
			
			// Center the map on screen
			this.originX = Game.centerX - (this.tileWidth * this.mapWidth >> 1);
			this.originY = 15 + Game.centerY - (this.tileHeight * this.mapHeight >> 1);
			if (this.originY + this.offsetY - (this.tileHeight >> 1) < Game.top) {
				this.originY = Game.top + (this.tileHeight >> 1);
			}

			// Ceiling sprites are built only when the ceiling grid was present in the data.
			if (ceilingColumns != 0) {
				for (int row = 0; row <= this.lastRow; row++) {
					for (int col = 0; col < this.mapWidth; col++) {
						if (this.tiles[col][row].ceiling > 0) {
							Sprite ceiling = new Sprite();
							int ceilingX = col * this.tileWidth + this.originX;
							int ceilingY = row * this.tileHeight + this.originY + (this.tileHeight >> 1);
							// loadSprites has just emptied Game.images, so the ceiling image is
							// loaded again into slot 49 for each level; if that fails, no ceiling
							// sprite is added.
							if (Game.images[49] == null) {
								Game.images[49] = ResourceLoader.loadImage("/ceilings_default_big.png");
							}
							if (Game.images[49] != null) {
								// The edge code tells the ceiling animation whether this tile has
								// a bottom edge, a right edge, both or neither.
								ceiling.setAnimation(ceilingAnim, false, pickEdgeCode(this.tiles[col][row].bottomEdge > 0, this.tiles[col][row].rightEdge > 0));
								ceiling.setPosition(ceilingX, ceilingY);
								// Unary minus binds before the shift, so with a 19-pixel tile the
								// offset is -19 >> 1 = -10.
								ceiling.setOffset(0, -this.tileHeight >> 1);
								Game.ceilingLayer.addElement(ceiling);
							}
						}
					}
				}
			}
			
			// Each object takes three bytes: type, column and row in the stored orientation.
			int objectCount = mapData[mapPos++];
			for (int n = 0; n < objectCount; n++) {
				int objectType = mapData[mapPos++];
				int posX = mapData[mapPos++];
				int posY = mapData[mapPos++];
				// Positions get the same transform as the tiles: rotation 2 mirrors the column
				// (column 1 on a 6-wide map becomes 4), rotation 1 mirrors the row against
				// rowCount, and rotation 3 swaps column and row and then mirrors the column
				// against the new width.
				if (this.rotation != 2) {
					if (this.rotation == 1) {
						posY = rowCount - 1 - posY;
					} else if (this.rotation == 3) {
						int swap = posY;
						posY = posX;
						posX = swap;
						// Transposing flips the first flag that spawnObject passes for these unit
						// types, so types 6 and 7 and types 11 and 12 are exchanged.
						if (objectType == 6) {
							objectType = 7;
						} else if (objectType == 11) {
							objectType = 12;
						} else if (objectType == 7) {
							objectType = 6;
						} else if (objectType == 12) {
							objectType = 11;
						}
						
						posX = this.mapWidth - 1 - posX;
					}
				} else {
					posX = this.mapWidth - 1 - posX;
				}
				
				this.spawnObject(objectType, posX, posY);
			}
			
			// The byte after the object list is a flag read without advancing; a positive value
			// opens the level's tutorial messages over the map.
			if (mapData[mapPos] > 0) {
				this.tutorialMode = true;
				this.showTutorial();
			}
			
			// Corner flags and hazards must be built from the final, rotated edges, so they come
			// after rotation.
			this.fillCornerFlags();
			this.buildHazards();
			if (this.snapshot != null) {
				// Free the snapshot
				this.snapshot = null;
				System.gc();
			}
			// The enemies counted by spawnObject become the countdown that enemyDefeated consumes.
			this.enemiesLeft = this.enemyCount;
			
			this.phase = 1;
		}
	}
	
	/**
	 * Shows the next tutorial message for the current level and returns whether one existed. The
	 * key is "pb", the level id, "n" and the message number, so the first call for level 3 looks
	 * up "pb3n1". A missing text is recognised by TextLookup's "Text is missing!" reply, and the
	 * message box is then left as it was.
	 */
	public final boolean showTutorial() {
		this.messageIndex++;
		String key = new StringBuffer().append("pb").append(Game.levelId).append("n").append(this.messageIndex).toString();
		int boxTop;
		// The box top is 15 pixels below the panel top, pinned to Game.top + 16 when it would fall
		// above Game.top + 15; paint draws the panel itself 5 pixels higher unless it is pinned.
		if ((boxTop = Game.panelTop + 15) < Game.top + 15) {
			boxTop = Game.top + 16;
		}

		// Height is 150 unless the screen ends sooner.
		int boxHeight = 150;
		if (boxTop + 150 > Game.screenHeight) {
			boxHeight = Game.screenHeight - boxTop;
		}

		String text;
		if ((text = TextLookup.get(key)).equals("Text is missing!")) {
			return false;
		} else {
			Game.messageBox.clear();
			Game.messageBox.setText(text);
			// The text spans centerX-76 to centerX+72 and stops 10 pixels above the box bottom,
			// inside the 160-pixel panel that paint draws.
			Game.messageBox.setBounds(Game.centerX - 80 + 4, boxTop, Game.centerX - 80 + 160 - 8, boxTop + boxHeight - 10, 0);
			return true;
		}
	}
	
	/**
	 * Rebuilds cornerFlags from the tile edges: each tile writes its top edge to its two upper
	 * corners, its bottom edge to the two lower ones, its left edge to the two left ones and its
	 * right edge to the two right ones, in the entry that points along that edge.
	 */
	private void fillCornerFlags() {
		// Init flag
		for (int col = 0; col < 16; col++) {
			for (int row = 0; row < 16; row++) {
				this.cornerFlags[row][col][0] = 0;
				this.cornerFlags[row][col][1] = 0;
				this.cornerFlags[row][col][2] = 0;
				this.cornerFlags[row][col][3] = 0;
			}
		}
		
		// Flags are copied from the tile edges
		
		for (int col = 0; col < this.lastRow + 1; col++) {
			for (int row = 0; row < this.mapWidth; row++) {
				Tile tile = this.tiles[row][col];
				this.cornerFlags[row][col][3] = tile.topEdge;
				this.cornerFlags[row + 1][col][2] = tile.topEdge;
				this.cornerFlags[row][col + 1][3] = tile.bottomEdge;
				this.cornerFlags[row + 1][col + 1][2] = tile.bottomEdge;
				this.cornerFlags[row][col][1] = tile.leftEdge;
				this.cornerFlags[row][col + 1][0] = tile.leftEdge;
				this.cornerFlags[row + 1][col][1] = tile.rightEdge;
				this.cornerFlags[row + 1][col + 1][0] = tile.rightEdge;
			}
		}
	}
	
	/**
	 * Adds one Item(18) per edge above 1, passing the key index (edge minus 2) and the side, with
	 * 0 top, 1 bottom, 2 left and 3 right. Left edges are taken only in column 0 and top edges
	 * only in row 0, since inside the map those are the right or bottom edge of a neighbouring
	 * tile, which gives each door a single hazard.
	 */
	private void buildHazards() {
		for (int row = 0; row < this.mapHeight; row++) {
			for (int col = 0; col < this.mapWidth; col++) {
				Tile tile = this.tiles[col][row];
				if (col == 0 && tile.leftEdge > 1) {
					Item item = new Item(18);
					item.place(col, row, tile.leftEdge - 2, 2);
					this.hazards.addElement(item);
				}
				if (row == 0 && tile.topEdge > 1) {
					Item item = new Item(18);
					item.place(col, row, tile.topEdge - 2, 0);
					this.hazards.addElement(item);
				}
				if (tile.rightEdge > 1) {
					Item item = new Item(18);
					item.place(col, row, tile.rightEdge - 2, 3);
					this.hazards.addElement(item);
				}
				if (tile.bottomEdge > 1) {
					Item item = new Item(18);
					item.place(col, row, tile.bottomEdge - 2, 1);
					this.hazards.addElement(item);
				}
			}
		}
	}
	
	/**
	 * Maps the two flags to one shared edge code: bottom alone gives 1, right alone 2, both 3,
	 * neither 0.
	 */
	private static byte[] pickEdgeCode(boolean hasBottom, boolean hasRight) {
		if (hasBottom && hasRight) {
			return edgeBoth;
		} else if (hasBottom) {
			return edgeFirstOnly;
		} else if (hasRight) {
			return edgeSecondOnly;
		} else {
			return edgeNone;
		}
	}
	
	/**
	 * Creates the object for one map entry at tile (x, y) and links it to the tile and to the
	 * units or items list. Types 0, 3 and 8 are items placed with the tile size, 13 to 17 are the
	 * key items that unlockKey maps to keys 0..4, and 1, 4, 5, 9 and 10 are units set up by kind.
	 * Types 6, 7, 11 and 12 pass two flags: the first is set for 7 and 12, the second for 11 and
	 * 12. Type 2 only marks the floor as 100, and any other type is ignored.
	 */
	private void spawnObject(int objectType, int x, int y) {
		UnitSprite unit;
		Item item;
		switch (objectType) {
			case 0:
				// Only type 0 items are counted in trapCount.
				this.trapCount ++;
				(item = new Item(0)).place(x, y, this.tileWidth, this.tileHeight);
				this.tiles[x][y].item = item;
				this.items.addElement(item);
				return;
			case 1:
				// Only kind 1 units count toward enemyCount, and so toward the enemiesLeft
				// countdown.
				this.enemyCount ++;
				(unit = new UnitSprite(1)).initByKind(x, y);
				unit.placeOnBoard();
				this.units.addElement(unit);
				// A second object on the same tile replaces this link, while both stay in the
				// list.
				this.tiles[x][y].unit = unit;
				return;
			case 2:
				// paintMap draws floor 100 with floor frame 1.
				this.tiles[x][y].floor = 100;
				return;
			case 3:
				(item = new Item(3)).place(x, y, this.tileWidth, this.tileHeight);
				this.items.addElement(item);
				this.tiles[x][y].item = item;
				return;
			case 4:
				(unit = new UnitSprite(4)).initByKind(x, y);
				unit.placeOnBoard();
				this.tiles[x][y].unit = unit;
				this.units.addElement(unit);
				return;
			case 5:
				(unit = new UnitSprite(5)).initByKind(x, y);
				unit.placeOnBoard();
				this.tiles[x][y].unit = unit;
				this.units.addElement(unit);
				return;
			case 6:
				(unit = new UnitSprite(6)).initWithFlags(x, y, false, false);
				unit.placeOnBoard();
				this.tiles[x][y].unit = unit;
				this.units.addElement(unit);
				return;
			case 7:
				(unit = new UnitSprite(7)).initWithFlags(x, y, true, false);
				unit.placeOnBoard();
				this.tiles[x][y].unit = unit;
				this.units.addElement(unit);
				return;
			case 8:
				(item = new Item(8)).place(x, y, this.tileWidth, this.tileHeight);
				this.tiles[x][y].item = item;
				this.items.addElement(item);
				return;
			case 9:
				(unit = new UnitSprite(9)).initByKind(x, y);
				unit.placeOnBoard();
				this.tiles[x][y].unit = unit;
				this.units.addElement(unit);
				return;
			case 10:
				(unit = new UnitSprite(10)).initByKind(x, y);
				unit.placeOnBoard();
				this.tiles[x][y].unit = unit;
				this.units.addElement(unit);
				return;
			case 11:
				(unit = new UnitSprite(11)).initWithFlags(x, y, false, true);
				unit.placeOnBoard();
				this.tiles[x][y].unit = unit;
				this.units.addElement(unit);
				return;
			case 12:
				(unit = new UnitSprite(12)).initWithFlags(x, y, true, true);
				unit.placeOnBoard();
				this.tiles[x][y].unit = unit;
				this.units.addElement(unit);
				return;
			case 13:
				(item = new Item(13)).place(x, y);
				this.tiles[x][y].item = item;
				this.items.addElement(item);
				return;
			case 14:
				(item = new Item(14)).place(x, y);
				this.tiles[x][y].item = item;
				this.items.addElement(item);
				return;
			case 15:
				(item = new Item(15)).place(x, y);
				this.tiles[x][y].item = item;
				this.items.addElement(item);
				return;
			case 16:
				(item = new Item(16)).place(x, y);
				this.tiles[x][y].item = item;
				this.items.addElement(item);
				return;
			case 17:
				(item = new Item(17)).place(x, y);
				this.tiles[x][y].item = item;
				this.items.addElement(item);
				return;
			default:
				return;
		}
	}
	
	// p_columns and p_rows = original map dimensions; mirrors the rows top to bottom
	private void mirrorRows(int p_columns, int p_rows) {
		Tile rotationBuf = new Tile();

		for (int i = 0; i <= p_rows / 2 + p_rows % 2; i++) {
			int line = p_rows - 1 - i;
			if (line > i) {
				for (int x = 0; x <= p_columns; x++) {
					// Swap rows, exchanging top and bottom edges
					rotationBuf.topEdge = this.tiles[x][line].topEdge;
					rotationBuf.bottomEdge = this.tiles[x][line].bottomEdge;
					rotationBuf.leftEdge = this.tiles[x][line].leftEdge;
					rotationBuf.rightEdge = this.tiles[x][line].rightEdge;
					rotationBuf.floor = this.tiles[x][line].floor;
					rotationBuf.ceiling = this.tiles[x][line].ceiling;
					this.tiles[x][line].topEdge = this.tiles[x][i].bottomEdge;
					this.tiles[x][line].bottomEdge = this.tiles[x][i].topEdge;
					this.tiles[x][line].leftEdge = this.tiles[x][i].leftEdge;
					this.tiles[x][line].rightEdge = this.tiles[x][i].rightEdge;
					this.tiles[x][line].floor = this.tiles[x][i].floor;
					this.tiles[x][line].ceiling = this.tiles[x][i].ceiling;
					this.tiles[x][i].topEdge = rotationBuf.bottomEdge;
					this.tiles[x][i].bottomEdge = rotationBuf.topEdge;
					this.tiles[x][i].leftEdge = rotationBuf.leftEdge;
					this.tiles[x][i].rightEdge = rotationBuf.rightEdge;
					this.tiles[x][i].floor = rotationBuf.floor;
					this.tiles[x][i].ceiling = rotationBuf.ceiling;
				}
			} else if (line == i) {
				// Middle row: swap its top and bottom edges
				for (int x = 0; x < p_columns; x++) {
					rotationBuf.topEdge = this.tiles[x][i].topEdge;
					this.tiles[x][i].topEdge = this.tiles[x][i].bottomEdge;
					this.tiles[x][i].bottomEdge = rotationBuf.topEdge;
				}
			}
		}

		for (int col = 0; col < 15; col++) {
			for (int row = 0; row < 15; row++) {
				// Reset out of bounds
				if (col > p_rows || row > p_columns) {
					this.tiles[row][col].topEdge = 0;
					this.tiles[row][col].bottomEdge = 0;
					this.tiles[row][col].leftEdge = 0;
					this.tiles[row][col].rightEdge = 0;
					this.tiles[row][col].floor = 0;
					this.tiles[row][col].ceiling = 0;
				}
			}
		}
	}
	
	// Mirrors the columns left to right
	private void mirrorColumns(int p_columns, int p_rows) {
		Tile rotationBuf = new Tile();
		for (int i = 0; i < p_columns / 2 + p_columns % 2; i++) {
			int column = p_columns - 1 - i;
			if (column > i) {
				for (int y = 0; y <= p_rows; y++) {
					// Swap columns, exchanging left and right edges
					rotationBuf.topEdge = this.tiles[column][y].topEdge;
					rotationBuf.bottomEdge = this.tiles[column][y].bottomEdge;
					rotationBuf.leftEdge = this.tiles[column][y].leftEdge;
					rotationBuf.rightEdge = this.tiles[column][y].rightEdge;
					rotationBuf.floor = this.tiles[column][y].floor;
					rotationBuf.ceiling = this.tiles[column][y].ceiling;
					this.tiles[column][y].topEdge = this.tiles[i][y].topEdge;
					this.tiles[column][y].bottomEdge = this.tiles[i][y].bottomEdge;
					this.tiles[column][y].leftEdge = this.tiles[i][y].rightEdge;
					this.tiles[column][y].rightEdge = this.tiles[i][y].leftEdge;
					this.tiles[column][y].floor = this.tiles[i][y].floor;
					this.tiles[column][y].ceiling = this.tiles[i][y].ceiling;
					this.tiles[i][y].topEdge = rotationBuf.topEdge;
					this.tiles[i][y].bottomEdge = rotationBuf.bottomEdge;
					this.tiles[i][y].leftEdge = rotationBuf.rightEdge;
					this.tiles[i][y].rightEdge = rotationBuf.leftEdge;
					this.tiles[i][y].floor = rotationBuf.floor;
					this.tiles[i][y].ceiling = rotationBuf.ceiling;
				}
			} else if (column == i) {
				// Middle column: swap its left and right edges
				for (int y = 0; y < p_rows; y++) {
					rotationBuf.leftEdge = this.tiles[i][y].leftEdge;
					this.tiles[i][y].leftEdge = this.tiles[i][y].rightEdge;
					this.tiles[i][y].rightEdge = rotationBuf.leftEdge;
				}
			}
		}

		for (int row = 0; row < 15; row++) {
			for (int column = 0; column < 15; column++) {
				// Reset out of bounds
				if (row > p_rows || column > p_columns) {
					this.tiles[column][row].topEdge = 0;
					this.tiles[column][row].bottomEdge = 0;
					this.tiles[column][row].leftEdge = 0;
					this.tiles[column][row].rightEdge = 0;
					this.tiles[column][row].floor = 0;
					this.tiles[column][row].ceiling = 0;
				}
			}
		}
	}
	
	/**
	 * Transposes the 15 by 15 grid: each tile first trades top with left and right with bottom,
	 * then Tile objects are swapped across the diagonal, so the tile at (x, y) moves to (y, x)
	 * with its edges facing the right way. The local copies of top and right are needed because
	 * the fields are overwritten in pairs.
	 */
	private void transposeTiles() {
		for (int x = 0; x < 15; x++) {
			for (int y = 0; y < 15; y++) {
				Tile tile = this.tiles[x][y];
				byte top = tile.topEdge;
				byte right = tile.rightEdge;
				this.tiles[x][y].topEdge = tile.leftEdge;
				this.tiles[x][y].leftEdge = top;
				this.tiles[x][y].rightEdge = tile.bottomEdge;
				this.tiles[x][y].bottomEdge = right;
			}
		}

		for (int x = 0; x < 15; x++) {
			for (int y = x + 1; y < 15; y++) {
				Tile tile = this.tiles[x][y];
				this.tiles[x][y] = this.tiles[y][x];
				this.tiles[y][x] = tile;
			}
		}
	}
	
	/**
	 * Clears the unit link only on a tile that getTile returns (inside the map, floor not 0) and
	 * that holds a unit; a type 3 item on that tile is triggered first.
	 */
	public final void removeUnitAt(int posX, int posY) {
		Tile tile;
		if ((tile = this.getTile(posX, posY)) != null && tile.unit != null) {
			Item item;
			if (tile.item != null && (item = (Item) tile.item).type == 3) {
				item.trigger();
			}

			tile.unit = null;
		}
	}
	
	/**
	 * Empties all 51 Game.images slots, loads the background only while Game.background is null,
	 * and cuts the floor and wall images into tileWidth by tileHeight frames, so loadLevel must
	 * set the tile size to 19 before calling this.
	 */
	private void loadSprites() {
		// Empty image array
		for (int i = 0; i < 51; i++) {
			Game.images[i] = null;
		}

		System.gc();
		if (Game.background == null) {
			Game.background = ResourceLoader.loadImage("/bg.png");
			if (Game.background != null) {
				Game.backgroundWidth = Game.background.getWidth();
			} else {
				// If bg.png fails to load, a width of 64 is used instead.
				Game.backgroundWidth = 64;
			}
		}

		String suffix = "_big.png";
		if (this.loadedTheme == -1) {
			Image floorImage = ResourceLoader.loadImage(new StringBuffer().append("/flo").append(suffix).toString());
			Image wallImage = ResourceLoader.loadImage(new StringBuffer().append("/wal").append(suffix).toString());
			this.floorSprite.sheet.setImage(floorImage, this.tileWidth, this.tileHeight);
			this.wallSprite.sheet.setImage(wallImage, this.tileWidth, this.tileHeight);
		}
	}
	
	/**
	 * Polls one frame of the level. Each unit updates its state; states 0, 4, 5 and 8 count as
	 * settled, state 6 also sets Game.busy, and any other state holds the turn open. Hazards still
	 * animating set Game.busy without holding the turn, and any item not in state 5 holds it. Once
	 * everything settles during a move, idleStop is called on every unit, phase returns to 1 and
	 * finishTurn syncs everything.
	 */
	public final void update() {
		if (this.phase != 0) {
			if (this.tutorialMode) {
				return;
			}
			
			boolean settled = true;

			int i;
			for (i = 0; i < this.units.size(); i++) {
				UnitSprite unit;
				if ((unit = (UnitSprite) this.units.elementAt(i)) != null) {
					unit.updateState();
					switch (unit.state) {
						case 0:
						case 4:
						case 5:
						case 8:
							break;
						case 6:
							settled = false;
							Game.busy = true;
							break;
						default:
							settled = false;
					}
				}
			}

			for (i = 0; i < this.hazards.size(); i++) {
				Item hazard;
				if (!(hazard = (Item) this.hazards.elementAt(i)).animation.finished) {
					Game.busy = true;
				}
			}

			for (i = 0; i < this.items.size(); i++) {
				Item item;
				if ((item = (Item) this.items.elementAt(i)) != null && item.state != 5) {
					settled = false;
				}
			}

			if (settled) {
				if (this.phase != 1) {
					for (i = 0; i < this.units.size(); i++) {
						UnitSprite unit;
						if ((unit = (UnitSprite) this.units.elementAt(i)) != null) {
							unit.idleStop();
						}
					}

					this.phase = 1;
					this.finishTurn();
				}

			}
		}
	}
	
	/**
	 * Calls sync on every non-null unit, then on every non-null item.
	 */
	private void updateAll() {
		int i;
		for (i = 0; i < this.units.size(); ++i) {
			UnitSprite unit;
			if ((unit = (UnitSprite) this.units.elementAt(i)) != null) {
				unit.sync();
			}
		}

		for (i = 0; i < this.items.size(); ++i) {
			Item item;
			if ((item = (Item) this.items.elementAt(i)) != null) {
				item.sync();
			}
		}
	}
	
	/**
	 * Ends a move: clears pendingUpdate, syncs all units and items and asks Game for a redraw.
	 */
	private void finishTurn() {
		this.pendingUpdate = false;
		this.updateAll();
		Game.redrawNeeded = true;
	}
	
	/**
	 * Maps key item types 13..17 to keys 0..4, marks the key and lets every hazard react through
	 * unlock; other types do nothing. The key also opens the matching edges in canMove, e.g. type
	 * 14 sets key 1, which opens edges of value 3.
	 */
	public final void unlockKey(int objectType) {
		int keyType = -1;
		switch (objectType) {
			case 13:
				keyType = 0;
				break;
			case 14:
				keyType = 1;
				break;
			case 15:
				keyType = 2;
				break;
			case 16:
				keyType = 3;
				break;
			case 17:
				keyType = 4;
		}
		
		if (keyType == -1) {
			return;
		} else {
			this.keysCollected[keyType] = true;
			int hazardCount = this.hazards.size();
			for (int i = 0; i < hazardCount; i ++) {
				((Item) this.hazards.elementAt(i)).unlock(keyType);
			}
		}
	}
	
	/**
	 * Returns null outside columns 0..mapWidth-1 and rows 0..lastRow, and for floor 0 tiles.
	 */
	public final Tile getTile(int column, int row) {
		return column >= 0 && row >= 0 && column < this.mapWidth && row <= this.lastRow ? (this.tiles[column][row].floor == 0 ? null : this.tiles[column][row]) : null;
	}
	
	/**
	 * Returns the tile one step away: direction 0 is up (row - 1), 1 down, 2 left, 3 right, and
	 * any other value returns the same tile. The result follows getTile, so it is null off the map
	 * or on floor 0.
	 */
	public final Tile getNeighbor(int column, int row, int direction) {
		switch (direction) {
			case 0:
				row--;
				break;
			case 1:
				row++;
				break;
			case 2:
				column--;
				break;
			case 3:
				column++;
		}

		return this.getTile(column, row);
	}
	
	/**
	 * Draws either the tutorial panel with its icon or the level map. In tutorial mode the panel
	 * starts 10 pixels below Game.panelTop, pinned like showTutorial's box, and the icon sits 9
	 * pixels above it around Game.centerX. Each icon is loaded on first use and kept in mainSprite
	 * or secondSprite, with its frame size taken as the image size divided by entries 1 and 2 of
	 * that unit's or item's frame table.
	 */
	public final void paint(Graphics graphics) {		
		if (this.tutorialMode) {
			int posY = Game.panelTop + 10;
			if (posY < Game.top + 15) {
				posY = Game.top + 16;
			}
			
			int boxHeight = 150;
			if (posY + 150 > Game.screenHeight) {
				boxHeight = Game.screenHeight - posY;
			}
			
			Game.drawPanel(graphics, Game.centerX - 80, posY, 160, boxHeight - 10);
			Game.messageBox.paint(graphics, true, false);
			
			// Kind 1 uses frame 1 of the floor sheet and drops the cached icons; kinds 6, 9 and 10
			// draw two icons side by side, and kinds without a case draw no icon.
			int avatarKind = Game.getAvatarKind(Game.levelId);
			posY = posY - 9;

			switch(avatarKind) {
				case 0:
					if (this.mainSprite == null) {
						Image image = ResourceLoader.loadImage("/sya_big.png");
						this.mainSprite = new javax.microedition.lcdui.game.Sprite(image, image.getWidth() / UnitSprite.syFrameA[1], image.getHeight() / UnitSprite.syFrameA[2]);
					}

					this.mainSprite.setFrame(9);
					this.mainSprite.setPosition(Game.centerX - 9, posY);
					this.mainSprite.paint(graphics);
					return;
				case 1:
					this.mainSprite = null;
					this.secondSprite = null;
					this.floorSprite.sheet.setPosition(Game.centerX - 7, posY);
					this.floorSprite.sheet.setFrame(1);
					this.floorSprite.paint(graphics);
					return;
				case 2:
					if (this.mainSprite == null) {
						Image image = ResourceLoader.loadImage("/gum_big.png");
						this.mainSprite = new javax.microedition.lcdui.game.Sprite(image, image.getWidth() / Item.gumAnim[1], image.getHeight() / Item.gumAnim[2]);
					}

					this.mainSprite.setFrame(1);
					this.mainSprite.setPosition(Game.centerX - 9, posY);
					this.mainSprite.paint(graphics);
					return;
				case 3:
					if (this.mainSprite == null) {
						Image image = ResourceLoader.loadImage("/bofa_big.png");
						this.mainSprite = new javax.microedition.lcdui.game.Sprite(image, image.getWidth() / UnitSprite.bofFrameA[1], image.getHeight() / UnitSprite.bofFrameA[2]);
					}

					this.mainSprite.setFrame(0);
					this.mainSprite.setPosition(Game.centerX - 9, posY);
					this.mainSprite.paint(graphics);
					return;
				case 4:
					if (this.mainSprite == null) {
						Image image = ResourceLoader.loadImage("/vat_big.png");
						this.mainSprite = new javax.microedition.lcdui.game.Sprite(image, image.getWidth() / Item.vatAnim[1], image.getHeight() / Item.vatAnim[2]);
					}

					this.mainSprite.setFrame(0);
					this.mainSprite.setPosition(Game.centerX - 9, posY);
					this.mainSprite.paint(graphics);
					return;
				case 5:
					if (this.mainSprite == null) {
						Image image = ResourceLoader.loadImage("/unga_big.png");
						this.mainSprite = new javax.microedition.lcdui.game.Sprite(image, image.getWidth() / UnitSprite.ungFrameA[1], image.getHeight() / UnitSprite.ungFrameA[2]);
					}

					this.mainSprite.setFrame(0);
					this.mainSprite.setPosition(Game.centerX - 9, posY);
					this.mainSprite.paint(graphics);
					return;
				case 6:
					if (this.mainSprite == null) {
						Image image = ResourceLoader.loadImage("/sya_big.png");
						this.mainSprite = new javax.microedition.lcdui.game.Sprite(image, image.getWidth() / UnitSprite.syFrameA[1], image.getHeight() / UnitSprite.syFrameA[2]);
						this.secondSprite = new javax.microedition.lcdui.game.Sprite(image, image.getWidth() / UnitSprite.syFrameA[1], image.getHeight() / UnitSprite.syFrameA[2]);
					}

					this.mainSprite.setFrame(9);
					this.mainSprite.setPosition(Game.centerX - 19, posY);
					this.secondSprite.setPosition(Game.centerX + 2, posY);
					this.secondSprite.setFrame(9);
					this.mainSprite.paint(graphics);
					this.secondSprite.paint(graphics);
					return;
				case 7:
					if (this.mainSprite == null) {
						Image image = ResourceLoader.loadImage("/spaa_big.png");
						this.mainSprite = new javax.microedition.lcdui.game.Sprite(image, image.getWidth() / UnitSprite.spaFrameA[1], image.getHeight() / UnitSprite.spaFrameA[2]);
					}

					this.mainSprite.setFrame(0);
					this.mainSprite.setPosition(Game.centerX - 9, posY);
					this.mainSprite.paint(graphics);
					return;
				case 8:
					if (this.mainSprite == null) {
						Image image = ResourceLoader.loadImage("/rega_big.png");
						this.mainSprite = new javax.microedition.lcdui.game.Sprite(image, image.getWidth() / UnitSprite.regFrameA[1], image.getHeight() / UnitSprite.regFrameA[2]);
					}

					this.mainSprite.setFrame(0);
					this.mainSprite.setPosition(Game.centerX - 7, posY);
					this.mainSprite.paint(graphics);
					this.mainSprite.paint(graphics);
					return;
				case 9:
					if (this.mainSprite == null) {
						Image image = ResourceLoader.loadImage("/nika_big.png");
						this.mainSprite = new javax.microedition.lcdui.game.Sprite(image, image.getWidth() / UnitSprite.nikaFrameA[1], image.getHeight() / UnitSprite.nikaFrameA[2]);
					}

					this.mainSprite.setFrame(0);
					this.mainSprite.setPosition(Game.centerX - 9, posY);
					if (this.secondSprite == null) {
						Image image = ResourceLoader.loadImage("/bara_big.png");
						this.secondSprite = new javax.microedition.lcdui.game.Sprite(image, image.getWidth() / UnitSprite.baraFrameA[1], image.getHeight() / UnitSprite.baraFrameA[2]);
					}

					this.secondSprite.setFrame(0);
					this.secondSprite.setPosition(Game.centerX + 5, posY);
					this.mainSprite.paint(graphics);
					this.secondSprite.paint(graphics);
					return;
				case 10:
					if (this.mainSprite == null) {
						Image image = ResourceLoader.loadImage("/gora_big.png");
						this.mainSprite = new javax.microedition.lcdui.game.Sprite(image, image.getWidth() / UnitSprite.goraFrameA[1], image.getHeight() / UnitSprite.goraFrameA[2]);
					}

					this.mainSprite.setFrame(0);
					this.mainSprite.setPosition(Game.centerX - 9, posY);
					if (this.secondSprite == null) {
						Image image = ResourceLoader.loadImage("/klaa_big.png");
						this.secondSprite = new javax.microedition.lcdui.game.Sprite(image, image.getWidth() / UnitSprite.klaaFrameA[1], image.getHeight() / UnitSprite.klaaFrameA[2]);
					}

					this.secondSprite.setFrame(0);
					this.secondSprite.setPosition(Game.centerX + 5, posY);
					this.mainSprite.paint(graphics);
					this.secondSprite.paint(graphics);
					return;
				case 11:
					if (this.mainSprite == null) {
						Image image = ResourceLoader.loadImage("/key_red_big.png");
						this.mainSprite = new javax.microedition.lcdui.game.Sprite(image, image.getWidth() / Item.keyRedAnim[1], image.getHeight() / Item.keyRedAnim[2]);
					}

					this.mainSprite.setFrame(0);
					this.mainSprite.setPosition(Game.centerX - 9, posY);
					this.mainSprite.paint(graphics);
					return;
				case 12:
					if (this.mainSprite == null) {
						Image image = ResourceLoader.loadImage("/ceilings_default_big.png");
						this.mainSprite = new javax.microedition.lcdui.game.Sprite(image, image.getWidth() / ceilingAnim[1], image.getHeight() / ceilingAnim[2]);
					}

					this.mainSprite.setFrame(0);
					this.mainSprite.setPosition(Game.centerX - 9, posY);
					this.mainSprite.paint(graphics);
					return;
				case 13:
					if (this.mainSprite == null) {
						Image image = ResourceLoader.loadImage("/sya_big.png");
						this.mainSprite = new javax.microedition.lcdui.game.Sprite(image, image.getWidth() / UnitSprite.syFrameA[1], image.getHeight() / UnitSprite.syFrameA[2]);
					}

					this.mainSprite.setFrame(9);
					this.mainSprite.setPosition(Game.centerX - 9, posY);
					this.mainSprite.paint(graphics);
			}
		} else {
			if (this.snapshot != null) {
				// Subtracting half a tile turns the tile-centre origin into the grid's top-left
				// corner.
				graphics.drawImage(this.snapshot, this.originX + this.offsetX - (this.tileWidth >> 1), this.originY + this.offsetY - (this.tileHeight >> 1), Graphics.TOP | Graphics.LEFT);
			} else {
				this.paintMap(graphics, null, this.originX + this.offsetX - (this.tileWidth >> 1), this.originY + this.offsetY - (this.tileHeight >> 1));
			}
		}
	}
	
	/**
	 * Draws floors and then walls, with offsetX/offsetY as the grid's top-left corner. Floors are
	 * centred in each tile: frame 1 for floor 100, frame 0 for any other non-zero floor, nothing
	 * for floor 0. grassImage only sizes a filled background rectangle, and paint passes null.
	 */
	private void paintMap(Graphics graphics, Image grassImage, int offsetX, int offsetY) {
		int frameX = 0;
		int frameY = 0;
		int x;
		int y;
		if (grassImage != null && !this.tutorialMode) {
			graphics.setColor(5070800);
			graphics.fillRect(0, 0, grassImage.getWidth(), grassImage.getHeight());
		}

		if (!this.tutorialMode) {
			// Floor rows run to mapHeight - 2, one fewer than the edge line count.
			for (y = 0; y < this.mapHeight - 1; y++) {
				for (x = 0; x < this.mapWidth; x++) {
					if (this.tiles[x][y].floor == 100) {
						this.floorSprite.setPosition(x * this.tileWidth + (this.tileWidth >> 1) + offsetX, y * this.tileHeight + (this.tileHeight >> 1) + offsetY);
						this.floorSprite.sheet.setFrame(1);
						this.floorSprite.sheet.paint(graphics);
					} else if (this.tiles[x][y].floor != 0) {
						this.floorSprite.setPosition(x * this.tileWidth + (this.tileWidth >> 1) + offsetX, y * this.tileHeight + (this.tileHeight >> 1) + offsetY);
						this.floorSprite.sheet.setFrame(0);
						this.floorSprite.sheet.paint(graphics);
					}
				}
			}

			// Walls are drawn on grid corners rather than tile centres, one piece per corner
			// chosen from the walls that meet there; only edge value 1 counts, so door edges add
			// no wall piece.
			for (y = 0; y < 16; y++) {
				for (x = 0; x < 16; x++) {
					frameX = 0;
					frameY = 0;
					// Bit mask of the walls meeting at this corner
					int mask = 0;
					if (this.cornerFlags[x][y][0] == 1) {
						mask += 8;
					}
					if (this.cornerFlags[x][y][1] == 1) {
						mask += 4;
					}
					if (this.cornerFlags[x][y][2] == 1) {
						mask += 2;
					}
					if (this.cornerFlags[x][y][3] == 1) {
						++mask;
					}

					// Frames sit on a sheet 6 frames wide, so the index is frameX + frameY * 6;
					// e.g. mask 12 (up and down) picks frame 5, and mask 3 (left and right) picks
					// 1 + 6 = 7.
					switch (mask) {
						case 1:
							frameX = 4;
							break;
						case 2:
							frameX = 2;
							break;
						case 3:
							frameX = 1;
							frameY = 1;
							break;
						case 4:
							frameX = 1;
							break;
						case 5:
							frameX = 0;
							frameY = 1;
							break;
						case 6:
							frameX = 2;
							frameY = 1;
							break;
						case 7:
							frameX = 0;
							frameY = 2;
							break;
						case 8:
							frameX = 3;
							break;
						case 9:
							frameX = 4;
							frameY = 1;
							break;
						case 10:
							frameX = 3;
							frameY = 1;
							break;
						case 11:
							frameX = 2;
							frameY = 2;
							break;
						case 12:
							frameX = 5;
							break;
						case 13:
							frameX = 3;
							frameY = 2;
							break;
						case 14:
							frameX = 1;
							frameY = 2;
							break;
						case 15:
							frameX = 4;
							frameY = 2;
					}

					if (mask != 0) {
						this.wallSprite.setPosition(x * this.tileWidth + offsetX, y * this.tileHeight + offsetY);
						this.wallSprite.sheet.setFrame(frameX + frameY * 6);
						this.wallSprite.paint(graphics);
					}
				}
			}

		}
	}
	
	/**
	 * Called once per defeated enemy; the level counts as finished when the count reaches zero.
	 */
	public final void enemyDefeated() {
		--this.enemiesLeft;
		if (this.enemiesLeft == 0) {
			this.finished = true;
		}

	}
	
	/**
	 * Screen x of a column, e.g. column 2 with originX 63 gives 2 * 19 + 63 = 101.
	 */
	public final int columnToX(int column) {
		return column * this.tileWidth + this.originX;
	}
	
	public final int rowToY(int row) {
		return row * this.tileHeight + this.originY;
	}
	
	/**
	 * Same as columnToX, shifted by sway for direction 2 (left) or 3 (right); e.g. column 2,
	 * direction 3 and sway 4 give 105, while up and down leave x unchanged.
	 */
	public final int columnToXShifted(int column, int direction, int sway) {
		int x = column * this.tileWidth + this.originX;
		switch (direction) {
			case 2:
				x -= sway;
				break;
			case 3:
				x += sway;
		}

		return x;
	}
	
	/**
	 * Row counterpart: direction 0 moves y up by sway, 1 moves it down, and other directions leave
	 * it.
	 */
	public final int rowToYShifted(int row, int direction, int sway) {
		int y = row * this.tileHeight + this.originY;
		switch (direction) {
			case 0:
				y -= sway;
				break;
			case 1:
				y += sway;
		}
		return y;
	}
	
	/**
	 * Returns the key number plus one for a door edge (above 1) on the given side, e.g. edge 4
	 * gives 3, and 0 for an open edge or a wall.
	 */
	private static int edgeValue(Tile tile, int direction) {
		switch (direction) {
			case 0:
				if (tile.topEdge > 1) {
					return tile.topEdge - 1;
				}
				break;
			case 1:
				if (tile.bottomEdge > 1) {
					return tile.bottomEdge - 1;
				}
				break;
			case 2:
				if (tile.leftEdge > 1) {
					return tile.leftEdge - 1;
				}
				break;
			case 3:
				if (tile.rightEdge > 1) {
					return tile.rightEdge - 1;
				}
		}
		return 0;
	}
	
	/**
	 * Tells whether a unit on tile (column, row) may leave in the direction: a wall (1) stops it,
	 * an open edge (0) lets it pass, and a door of value k passes only once key k - 2 is
	 * collected. The tile is read straight from the array without getTile's bounds or floor check,
	 * so callers must pass a cell inside it.
	 */
	public final boolean canMove(int column, int row, int direction) {
		Tile tile;
		int keyIndex;
		return isBlocked(tile = tiles[column][row], direction) ? false : ((keyIndex = edgeValue(tile, direction)) == 0 ? true : keysCollected[keyIndex - 1]);
	}
	
	/**
	 * True only for edge value exactly 1 on the given side; doors, open edges and unknown
	 * directions are not blocked here.
	 */
	private static boolean isBlocked(Tile tile, int direction) {
		if (direction == 1) {
			if (tile.bottomEdge == 1) return true;
		} else if (direction == 2) {
			if (tile.leftEdge == 1) return true;
		} else if (direction == 3) {
			if (tile.rightEdge == 1) return true;
		} else if (direction == 0) {
			if (tile.topEdge == 1) return true;
		}
		return false;
	}
	
	/**
	 * Tells the tile's unit, if any, to start moving in the direction, then triggers its item, if
	 * any; sweepUnits calls this for each tile it visits.
	 */
	private static void notifyTile(Tile tile, int p_direction) {
		UnitSprite unit;
		if ((unit = (UnitSprite) tile.unit) != null) {
			unit.startMove(p_direction);
		}

		Item item;
		if ((item = (Item) tile.item) != null) {
			item.trigger();
		}

	}
	
	/**
	 * Schedules a level reset by setting Game.resetTime ahead of Game.currentTime; until reset or
	 * stopLevel clears the request, sweepUnits refuses new moves.
	 */
	public final void startResetTimer() {
		this.resetRequested = true;
		Game.resetTime = Game.currentTime() + 2000L; // 2 seconds
	}
	
	// Reset level
	public final void reset() {
		// Returns the level to its loaded state without reading the map again: keys are cleared so
		// doors lock again, unit links are dropped from the tiles, every unit, item and hazard
		// resets itself, and the enemy countdown restarts. finishTurn then syncs everything and
		// asks for a redraw.
		int i;
		for (i = 0; i < 5; i ++) {
			this.keysCollected[i] = false;
		}
		
		for (int y = 0; y < this.mapHeight; y++) {
			for (int x = 0; x < this.mapWidth; x++) {
				this.tiles[x][y].unit = null;
			}
		}
		
		for (i = 0; i < this.units.size(); i ++) {
			UnitSprite unit;
			if ((unit = (UnitSprite) this.units.elementAt(i)) != null) {
				unit.reset();
			}
		}
		
		for (i = 0; i < this.items.size(); i ++) {
			Item item;
			if ((item = (Item) this.items.elementAt(i)) != null) {
				item.reset();
			}
		}
		for (i = 0; i < this.hazards.size(); i ++) {
			Item hazard;
			if ((hazard = (Item) this.hazards.elementAt(i)) != null) {
				hazard.reset();
			}
		}
		this.enemiesLeft = this.enemyCount;
		this.finished = false;
		this.resetRequested = false;
		this.finishTurn();
	}
	
	public final boolean sweepUnits(int direction) {
		// Starts a move in the given direction and returns true. It returns false while a reset is
		// pending or the level is finished. Tiles are visited starting from the side the move
		// heads toward, so units nearest that side are handled first.
		if (!this.resetRequested && !this.finished) {
			// pendingUpdate and phase 2 stay set until update finds everything settled and calls
			// finishTurn; an unknown direction still sets them and returns true without notifying
			// any tile.
			this.pendingUpdate = true;
			this.phase = 2;
			int outer;
			switch (direction) {
				case 0:
					for (outer = 0; outer < this.mapHeight; ++outer) {
						for (int inner = 0; inner < this.mapWidth; ++inner) {
							notifyTile(this.tiles[inner][outer], direction);
						}
					}
					break;
				case 1:
					for (outer = this.mapHeight - 1; outer >= 0; --outer) {
						for (int inner = 0; inner < this.mapWidth; ++inner) {
							notifyTile(this.tiles[inner][outer], direction);
						}
					}
					break;
				case 2:
					for (outer = 0; outer < this.mapWidth; ++outer) {
						for (int inner = 0; inner < this.mapHeight; ++inner) {
							notifyTile(this.tiles[outer][inner], direction);
						}
					}
					break;
				case 3:
					for (outer = this.mapWidth - 1; outer >= 0; --outer) {
						for (int inner = 0; inner < this.mapHeight; ++inner) {
							notifyTile(this.tiles[outer][inner], direction);
						}
					}
			}

			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Halts the level in place: the cycle count and reset request are cleared, items and hazards
	 * stop, every unit is forced idle, and the move and finished flags are dropped. In tutorial
	 * mode Game is then sent to its page 8.
	 */
	public final void stopLevel() {
		this.cycleCount = 0;
		this.resetRequested = false;
		int i;
		for (i = 0; i < this.items.size(); ++i) {
			Item item;
			if ((item = (Item) this.items.elementAt(i)) != null) {
				item.stop();
			}
		}

		for (i = 0; i < this.units.size(); ++i) {
			UnitSprite unit;
			if ((unit = (UnitSprite) this.units.elementAt(i)) != null) {
				unit.forceIdle();
			}
		}

		for (i = 0; i < this.hazards.size(); ++i) {
			Item hazard;
			if ((hazard = (Item) this.hazards.elementAt(i)) != null) {
				hazard.stop();
			}
		}

		this.pendingUpdate = false;
		this.finished = false;
		if (this.tutorialMode) {
			Game.showPage(Game.pages[8]);
		}

	}
}
