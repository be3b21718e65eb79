import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it shows the game canvas and runs its loop.
 */
public final class GameMIDlet extends MIDlet {
	private Game game;
	
	protected void startApp() {
		if (this.game == null) {
			this.game = new Game();
		}
		Display.getDisplay(this).setCurrent(this.game);
		this.game.start();
	}
	
	protected void pauseApp() {
		this.game.running = false;
	}
	
	protected void destroyApp(boolean unconditional) {
		this.game.running = false;
	}
}
