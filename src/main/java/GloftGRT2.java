/*
 * MIDlet entry point: the constructor builds the GameCanvas and stores itself in instance,
 * startApp shows the canvas, and destroyApp stops music and releases sounds before finishing.
 */
import javax.microedition.midlet.MIDlet;

public class GloftGRT2 extends MIDlet {
	private static GameCanvas engine;
	/**
	 * Set once, in the constructor; it stays null until the MIDlet has been constructed.
	 */
	static GloftGRT2 instance;
	
	public GloftGRT2() {
        instance = this;
		engine = new GameCanvas();
	}

	public void startApp() {
		engine.showDisplay();
	}

	public void pauseApp() {
		
	}

	public void destroyApp(boolean unconditional) {
		GameCanvas.stopMusic();
		GameCanvas.releaseSounds();
		notifyDestroyed();
	}
}
