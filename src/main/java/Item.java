/**
 * An item on the board: a trap (type 0), a vat (3), gum (8), a key (13..17), or a door on a tile
 * edge (18, one of the board's hazards). Its sprite lies on Game.animationLayer, under the units.
 */
public final class Item {
	// Animation tables; the first byte is the image slot in Game.images.
	public static final byte[] gumAnim = { 38, 2, 1 };
	public static final byte[] vatAnim = { 39, 2, 1 };
	/**
	 * One frame per key, type 13 first.
	 */
	public static final byte[] keyRedAnim = { 40, 5, 1 };
	public static final byte[] trapAnim = { 41, 1, 1 };
	/**
	 * Frames 0..2 open a door across a row line (top or bottom side), frames 3..5 one across a
	 * column line (left or right side).
	 */
	public static final byte[] doorAnim = { 42, 3, 2 };
	public int type;
	/**
	 * 5 while the item rests, 6 while a unit sinks into a vat.
	 */
	public int state = 5;
	public Sprite animation = new Sprite();
	public int column;
	public int row;
	public int keyIndex;
	public int side;
	public boolean full;
	private byte[] anim;
	
	public Item(int p_type) {
		this.type = p_type;
		if (p_type == 0) {
			this.anim = loadAnim(trapAnim, "/trap_big.png");
		} else if (p_type == 3) {
			this.anim = loadAnim(vatAnim, "/vat_big.png");
		} else if (p_type == 8) {
			this.anim = loadAnim(gumAnim, "/gum_big.png");
		} else if (p_type == 18) {
			this.anim = loadAnim(doorAnim, "/door_big.png");
		} else {
			this.anim = loadAnim(keyRedAnim, "/key_red_big.png");
		}
	}
	
	private static byte[] loadAnim(byte[] anim, String name) {
		if (Game.images[anim[0]] == null) {
			Game.images[anim[0]] = ResourceLoader.loadImage(name);
		}
		return anim;
	}
	
	public final void place(int p_column, int p_row) {
		this.place(p_column, p_row, 0, 0);
	}
	
	/**
	 * A door (type 18) takes its key index and its side of the tile (0 top, 1 bottom, 2 left, 3
	 * right); the other items are passed the tile size, which the board already holds.
	 */
	public final void place(int p_column, int p_row, int p_keyIndex, int p_side) {
		this.column = p_column;
		this.row = p_row;
		if (this.type == 18) {
			this.keyIndex = p_keyIndex;
			this.side = p_side;
			int half = Game.board.tileWidth >> 1;
			this.animation.setOffset(p_side == 2 ? -half : p_side == 3 ? half : 0, p_side == 0 ? -half : p_side == 1 ? half : 0);
		}
		this.reset();
		this.sync();
		Game.animationLayer.addElement(this.animation);
	}
	
	/**
	 * Plays frameCount frames from firstFrame once.
	 */
	private void show(int firstFrame, int frameCount) {
		byte[] frames = new byte[frameCount];
		for (int i = 0; i < frameCount; i++) {
			frames[i] = (byte) (firstFrame + i);
		}
		this.animation.setAnimation(this.anim, false, frames);
		this.animation.active = true;
	}
	
	/**
	 * The frame at rest: a closed door, an empty vat, or the key's own frame.
	 */
	private int restFrame() {
		switch (this.type) {
			case 8:
				return 1;
			case 18:
				return this.side < 2 ? 0 : 3;
			default:
				return this.type > 12 ? this.type - 13 : 0;
		}
	}
	
	/**
	 * Called by UnitSprite.walkStep when the unit slides onto this item's tile.
	 */
	public final void onEnter(UnitSprite unit) {
		switch (this.type) {
			case 0:
				unit.playTaunt();
				return;
			case 3:
				if (!this.full) {
					this.state = 6;
					unit.sink();
				}
				return;
			case 8:
				unit.stopOnGum();
				return;
			default:
				if (this.animation.visible) {
					this.animation.visible = false;
					Game.board.unlockKey(this.type);
				}
		}
	}
	
	/**
	 * A vat that a unit has sunk into is full from then on; the other items do nothing.
	 */
	public final void trigger() {
		if (this.state == 6) {
			this.state = 5;
			this.full = true;
			this.show(1, 1);
		}
	}
	
	public final void unlock(int p_keyIndex) {
		if (this.type == 18 && this.keyIndex == p_keyIndex) {
			this.show(this.restFrame(), 3);
		}
	}
	
	public final void reset() {
		this.state = 5;
		this.full = false;
		this.animation.visible = true;
		this.show(this.restFrame(), 1);
	}
	
	public final void stop() {
		this.animation.active = false;
	}
	
	public final void sync() {
		this.animation.setPosition(Game.board.columnToX(this.column), Game.board.rowToY(this.row));
	}
}
