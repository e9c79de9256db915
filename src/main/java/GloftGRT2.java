import javax.microedition.midlet.MIDlet;

public class GloftGRT2 extends MIDlet {
	private static Engine engine;
	static GloftGRT2 instance;
	
	public GloftGRT2() {
        // Stores this MIDlet statically before the engine is built, so other classes can reach it.
        instance = this;
		engine = new Engine();
	}

	public void startApp() {
		engine.start();
	}

	public void pauseApp() {
		
	}

	public void destroyApp(boolean unconditional) {
		Engine.stop();
		Engine.cleanup();
		notifyDestroyed();
	}
}
