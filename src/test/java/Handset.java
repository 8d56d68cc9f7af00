import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet in the emulator with no window, in this JVM, and drives its canvas with
 * key codes and off-screen paints. The MIDlet's own repaint thread is stopped so that only the
 * test advances the frames.
 */
public final class Handset {
    public static GameScreen screen;
    public static Image image;

    public static GameScreen start() throws Exception {
        if (GameMIDlet.instance == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] { "--resizableDevice", "240", "320", "--rms", "memory", "--appclassloader", "system", "--quiet", "GameMIDlet" });
            long end = System.currentTimeMillis() + 5000;
            while (Display.getDisplay(GameMIDlet.instance).getCurrent() != GameMIDlet.instance.gameCanvas && System.currentTimeMillis() < end)
                Thread.sleep(10);
            GameMIDlet.instance.gameThread.stop();
            Thread.sleep(300);
            screen = GameMIDlet.instance.gameCanvas;
            image = Image.createImage(240, 320);
            press(-7);
            frames(10);
        }
        return screen;
    }

    public static boolean destroyed(GameMIDlet midlet) {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    public static void frames(int n) {
        for (int i = 0; i < n; i++)
            screen.paint(image.getGraphics());
    }

    public static void press(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            screen.keyPressed(keys[i]);
            screen.keyReleased(keys[i]);
        }
    }

    public static int pixel(int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    // Main menu -> 新游戏 -> story -> loading -> transition -> play on rank 0.
    public static void newGame() throws Exception {
        start();
        GameScreen.setState((byte) 2);
        GameScreen.cursor = 0;
        GameScreen.flags = new byte[13];
        press(-5, -5);
        frames(30);
    }
}
