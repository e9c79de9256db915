import javax.microedition.midlet.MIDlet;

public class GloftGILG extends MIDlet {
	private static Engine engine;
	
	public GloftGILG() {
		engine = new Engine();
	}

	public void startApp() {
		engine.start();
	}

	public void pauseApp() {
		
	}

	/**
	 * Engine is stopped and cleaned up before notifyDestroyed, after which the MIDlet is finished.
	 */
	public void destroyApp(boolean unconditional) {
		Engine.stop();
		Engine.cleanup();
		notifyDestroyed();
	}
}
