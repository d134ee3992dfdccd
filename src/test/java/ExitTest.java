import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

// The title menu's Exit, in a JVM of its own since it ends the MIDlet.
public class ExitTest {
  @Test
  public void exitEndsTheLoopAndDestroysTheMidlet() throws Exception {
    Emulator.title();
    Object midlet = MIDletBridge.getCurrentMIDlet();
    Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, '5');
    assertTrue(Emulator.canvas.exitRequested);
    Emulator.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
  }
}
