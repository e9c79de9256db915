import javax.microedition.midlet.MIDlet;

public class GloftGILG extends MIDlet {
	private static GameCanvas engine;
	
	public GloftGILG() {
		engine = new GameCanvas();
	}

	public void startApp() {
		engine.showDisplay();
	}

	public void pauseApp() {
		
	}

	/**
	 * GameCanvas is stopped and cleaned up before notifyDestroyed, after which the MIDlet is finished.
	 */
	public void destroyApp(boolean unconditional) {
		GameCanvas.stopMusic();
		GameCanvas.releaseSounds();
		notifyDestroyed();
	}
}
