import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

/**
 * Starts GameMIDlet once in the headless emulator, as the README's start command does in a window,
 * and drives its canvas with keys and frames.
 */
final class Emulator {
  static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

  static GameCanvas canvas;

  static GameEngine logic;

  /** Set when a frame painted during loading showed the load bar's fill. */
  static boolean loadBarSeen;

  /** The screen that loading ended in. */
  static int firstScreen;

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
    while (state() == GameEngine.LOADING) {
      Image frame = paint();
      // The bar's colour, 40 pixels into the centred 187-pixel frame image.
      loadBarSeen |= logic.loadStep > 1 && pixel(frame, 67, 292) == 14172160;
      Thread.sleep(5);
    }
    firstScreen = state();
  }

  static int state() {
    return logic.menuState[0];
  }

  static void waitFor(Condition condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 15000;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out");
      Thread.sleep(10);
    }
  }

  /** Waits for about n ticks of the game's own loop. */
  static void ticks(int n) throws InterruptedException {
    Thread.sleep(n * 80L + 40);
  }

  static void press(int... codes) {
    for (int code : codes) {
      canvas.keyPressed(code);
      canvas.keyReleased(code);
    }
  }

  /** Holds a key down for about n ticks. */
  static void hold(int code, int n) throws InterruptedException {
    canvas.keyPressed(code);
    ticks(n);
    canvas.keyReleased(code);
  }

  /**
   * Paints the canvas into a 240x320 image, as the phone's paint does, on the emulator's event
   * thread: GameCanvas keeps the Graphics in a static field, so a paint beside the game's own
   * would draw on the other's Graphics.
   */
  static Image paint() throws InterruptedException {
    Image image = Image.createImage(240, 320);
    CountDownLatch painted = new CountDownLatch(1);
    Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
      try {
        canvas.paint(image.getGraphics());
      } finally {
        painted.countDown();
      }
    });
    painted.await();
    return image;
  }

  static int pixel(Image image, int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }

  /** Whether anything but the background is drawn in the box from (left, top) up to (right, bottom). */
  static boolean drawnIn(Image image, int left, int top, int right, int bottom, int background) {
    for (int x = left; x < right; x++)
      for (int y = top; y < bottom; y++)
        if (pixel(image, x, y) != background)
          return true;
    return false;
  }

  /** The title screen with its first row chosen. */
  static void title() throws Exception {
    start();
    synchronized (logic) {
      logic.openScreen(GameEngine.TITLE);
    }
  }

  static void deleteSave() {
    try {
      RecordStore.deleteRecordStore("save");
    } catch (Exception none) {
    }
  }

  /** A new game from the title with no save kept (fire is OK), its opening narration read. */
  static void newGame() throws Exception {
    title();
    deleteSave();
    press(FIRE);
    press('5', '5');
    waitFor(() -> state() == GameEngine.PLAY);
    ticks(2);
  }

  /** Puts the player in a room, as a door or gate does. */
  static void place(int area, int room, int x, int y) {
    synchronized (logic) {
      logic.enterRoom(area, room, x, y);
    }
  }

  /** Stands the player beside the first active monster of the room, facing it. */
  static Monster besideMonster() {
    synchronized (logic) {
      for (Monster m : logic.monsters)
        if (m != null && m.active) {
          logic.player.x = m.x - 22;
          logic.player.facing = 1;
          return m;
        }
    }
    throw new AssertionError("no monster");
  }
}
