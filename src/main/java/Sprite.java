import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite over a MIDP game sprite, a sheet of equal frames. An animation table is
 * {image slot in Game.images, columns, rows}; the frame sequence advances one frame per game
 * tick, looping or once.
 */
public final class Sprite {
	private static final Image blank = Image.createImage(1, 1);
	public javax.microedition.lcdui.game.Sprite sheet = new javax.microedition.lcdui.game.Sprite(blank, 1, 1);
	/**
	 * The centre of the sprite on screen.
	 */
	public Point position = new Point();
	public boolean visible = true;
	public boolean active = true;
	/**
	 * Set once a sequence played once has shown its last frame.
	 */
	public boolean finished;
	private byte[] frames = { 0 };
	private boolean loop;
	private int index;
	private int offsetX;
	private int offsetY;
	
	public final void setAnimation(byte[] anim, boolean p_loop, byte[] p_frames) {
		Image image = Game.images[anim[0]];
		this.sheet.setImage(image, image.getWidth() / anim[1], image.getHeight() / anim[2]);
		this.loop = p_loop;
		this.frames = p_frames;
		this.reset();
		this.setPosition(this.position.x, this.position.y);
	}
	
	public final void reset() {
		this.index = 0;
		this.finished = false;
		this.sheet.setFrame(this.frames[0]);
	}
	
	public final void advance() {
		if (this.active && !this.finished) {
			if (this.index < this.frames.length - 1) {
				this.index++;
			} else if (this.loop) {
				this.index = 0;
			} else {
				this.finished = true;
			}
			this.sheet.setFrame(this.frames[this.index]);
		}
	}
	
	public final void setPosition(int x, int y) {
		this.position.x = x;
		this.position.y = y;
		this.sheet.setPosition(x - (this.sheet.getWidth() >> 1) + this.offsetX, y - (this.sheet.getHeight() >> 1) + this.offsetY);
	}
	
	public final void setOffset(int dx, int dy) {
		this.offsetX = dx;
		this.offsetY = dy;
		this.setPosition(this.position.x, this.position.y);
	}
	
	public final void paint(Graphics graphics) {
		if (this.visible) {
			this.sheet.paint(graphics);
		}
	}
}
