import javax.microedition.lcdui.Image;

/**
 * The MIDP 2 game sprite, a sheet of equal frames cut from one image.
 */
public class Sprite2 extends javax.microedition.lcdui.game.Sprite {
	public Sprite2(Image image, int frameWidth, int frameHeight) {
		super(image, frameWidth, frameHeight);
	}
}
