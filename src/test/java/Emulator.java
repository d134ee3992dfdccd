import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

/**
 * Starts GameMIDlet once in the headless emulator, as the README's start command does in a window,
 * and drives its canvas with keys and frames.
 */
final class Emulator {
  static GameCanvas canvas;

  static GameEngine logic;

  interface Condition {
    boolean holds();
  }

  static synchronized void start() throws Exception {
    if (canvas != null)
      return;
    new Thread(() -> org.microemu.app.Headless.main(new String[] { "--resizableDevice", "240", "320", "--rms", "memory", "--appclassloader", "system", "GameMIDlet" })).start();
    waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas);
    canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    logic = canvas.logic;
    waitFor(() -> state() == GameEngine.TITLE);
  }

  static int state() {
    return logic.menuState[0];
  }

  static void waitFor(Condition condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out");
      Thread.sleep(10);
    }
  }

  /** Waits for n ticks of the game's own loop. */
  static void ticks(int n) throws InterruptedException {
    int[] playTime = logic.playTime;
    long start = System.currentTimeMillis();
    Thread.sleep(n * 80L + 40);
  }

  static void press(int code) {
    canvas.keyPressed(code);
    canvas.keyReleased(code);
  }

  static void press(int... codes) {
    for (int code : codes)
      press(code);
  }

  /** Paints the canvas into a 240x320 image, as the phone's paint does. */
  static Image paint() {
    Image image = Image.createImage(240, 320);
    Graphics g = image.getGraphics();
    canvas.paint(g);
    return image;
  }

  static int pixel(Image image, int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }

  /** Back to the title with no save kept, then a new game. */
  static void newGame() throws Exception {
    start();
    synchronized (logic) {
      try {
        RecordStore.deleteRecordStore("save");
      } catch (Exception none) {
      }
      logic.menuState[0] = GameEngine.TITLE;
      logic.menuLists[0] = new byte[2][3];
    }
    press('5');
    waitFor(() -> state() == GameEngine.EVENT || state() == GameEngine.PLAY);
  }
}
