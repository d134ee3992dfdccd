/*
 * Shows a single GameCanvas, created on the first start and reused on every later start, and stops
 * its sound when the MIDlet is destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
  private GameCanvas canvas;
  
  protected void startApp() {
    // Reusing the canvas keeps game state when the app resumes after a pause.
    if (this.canvas == null)
      this.canvas = new GameCanvas(this); 
    Display.getDisplay(this).setCurrent(this.canvas);
  }
  
  protected void pauseApp() {}
  
  protected void destroyApp(boolean unconditional) {
    if (this.canvas != null)
      this.canvas.logic.sound.stop(); 
  }
}
