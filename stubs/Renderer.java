import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the outside promotion ("more games") service, which is not part of this program and
 * is not rebuilt here. It keeps what it is given, answers that its screen can be shown, draws a
 * plain screen with the loading text it was opened with, and closes on the select or back key.
 */
public final class Renderer {
    private static MIDlet midlet;
    private static Canvas canvas;
    private static int width;
    private static int height;
    private static String title;
    private static boolean open;

    static void init(MIDlet owner, Canvas target, int w, int h) {
        midlet = owner;
        canvas = target;
        width = w;
        height = h;
    }

    static void show(String text, int flags) {
        title = text;
        open = true;
    }

    static boolean isAvailable() {
        return true;
    }

    /** Takes one key (21 up, 32 down, 23 left, 24 right, 25 select, 26 back, 0 none) and returns true once the screen is left. */
    static boolean update(int key) {
        if (key == 25 || key == 26) {
            open = false;
        }
        return !open;
    }

    static void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        if (title != null) {
            g.drawString(title, width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
