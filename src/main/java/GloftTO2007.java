/*
 * The MIDlet: it sets instance before GameCanvas is first used (the canvas reads it while its
 * class loads), creates the one canvas and ends the application on request.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftTO2007 extends MIDlet {
	static GloftTO2007 instance;
	private GameCanvas canvas;

	public GloftTO2007() {
		instance = this;
	}

	protected void startApp() {
		// All canvas state is static and its constructor starts the game thread, so it is made
		// once; a resume only shows it again.
		if (canvas == null) {
			canvas = new GameCanvas();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		GameCanvas.running = false;
	}

	static void quit() {
		GameCanvas.running = false;
		instance.notifyDestroyed();
	}

	static void exitApp() {
		quit();
	}
}
