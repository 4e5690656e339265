/*
 * Starts a game once per run: the subclass builds game, which is then shown and run on a
 * top-priority thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class WMidlet extends MIDlet {
	private boolean started = false;
	public Thread gameThread;
	public GameScreen2 game;
	public Display display;

	public abstract void startWGame();

	public void startApp() {
		// startApp can run again after a pause; the flag keeps setup to once.
		if (!started) {
			display = Display.getDisplay(this);
			startWGame();
			display.setCurrent(game);
			gameThread = new Thread(game);
			gameThread.setPriority(Thread.MAX_PRIORITY);
			gameThread.start();
			started = true;
		}
	}

	public void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		// Null if startWGame never ran.
		if (game != null) {
			game.onIdle();
		}
	}
}
