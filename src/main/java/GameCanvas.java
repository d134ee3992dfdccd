/*
 * Drives a MIDP game on a fixed 240×320 FullCanvas and draws every screen of it. The constructor
 * creates the GameEngine and starts a thread whose run loop calls logic.update, then repaint and
 * serviceRepaints, and sleeps out the rest of logic.frameDelay. paint stores the Graphics in the
 * static graphics field, clears the screen and calls logic.render. Every helper below draws
 * through that static field, so they only produce output while a paint is in progress. Sprites are
 * frame parts that point at module rectangles inside image sets, in a y-up space that drawSprite
 * flips to the screen. Scrolling, blinking and cursor effects keep their state in instance fields
 * that advance once per draw call, and key and show/hide events go straight to the engine.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
  /**
   * Engine that owns all game state; the panels below read its arrays directly (vars, itemCounts,
   * records and so on) as well as the arguments they are given.
   */
  public GameEngine logic;
  
  /**
   * Owning MIDlet; it is used only when the run loop ends, to destroy the application and notify
   * the platform.
   */
  private GameMIDlet midlet;
  
  /**
   * Condition of the inner run loop: while it is true no update or repaint happens.
   */
  public boolean paused;
  
  /**
   * Shared by all static and instance draw helpers and reassigned at the start of every paint
   * call, so it refers to the Graphics of the most recent paint.
   */
  static Graphics graphics;
  
  int[] timers = new int[4];
  
  /**
   * Animation step passed to Tools.drawCursor on the map; drawMap advances it by 2 and resets it
   * to 2 after it passes 10, so it cycles 2, 4, 6, 8, 10.
   */
  private int cursorFrame = 2;
  
  /**
   * Width of one character of fonts[0] as reported by Tools.charWidth; the scrolling ticker and
   * enchant descriptions multiply it by string length to estimate text width.
   */
  int charWidth;
  
  /**
   * Height of fonts[0]; used to place footer lines one line above the bottom edge (320 -
   * lineHeight) and to space multi-line text.
   */
  int lineHeight;
  
  /**
   * Counter advanced by drawTutorial, cycling 0 to 3.
   */
  private int scrollFrame = 0;
  
  /**
   * Counter for the flashing HUD notice: it cycles 0, 1, 2, 3, and the notice is drawn whenever it
   * is non-zero, so 3 of every 4 frames.
   */
  private int textFrame = 0;
  
  public Font[] fonts = Tools.fonts;
  
  private Image upArrow = null;
  
  private Image downArrow = null;
  
  /**
   * Outer run-loop condition; once it becomes true and the inner loop has also stopped, the thread
   * destroys the MIDlet.
   */
  boolean exitRequested = false;
  
  /**
   * Toggles between 0 and 1 each HUD draw while HP is low, making the white HP overlay flash every
   * other frame.
   */
  private int blinkFrame = 0;
  
  private String scrollText = "";
  
  /**
   * Horizontal scroll state: [0] is the current offset, advanced 2 pixels per draw, and [1] is the
   * limit at which the offset wraps back to 0; set by drawHud and updateScrollState.
   */
  private int[] hScroll = new int[] { 0, 0 };
  
  /**
   * Vertical scroll state with the same layout as hScroll: [0] is the offset and [1] is the
   * content height in pixels that sets the wrap point.
   */
  private int[] vScroll = new int[] { 0, 0 };
  
  /**
   * Builds the engine, copies the "palnum" application property into logic.palNum, loads the two
   * page arrows used by drawSmsScreen and starts the game thread.
   */
  public GameCanvas(GameMIDlet midlet) {
    this.midlet = midlet;
    this.logic = new GameEngine(this);
    this.logic.palNum = this.midlet.getAppProperty("palnum");
    this.upArrow = GameEngine.loadImage("/arrow/up.png");
    this.downArrow = GameEngine.loadImage("/arrow/down.png");
    (new Thread(this)).start();
    // Both metrics come from fonts[0], the font that every panel in this class sets before drawing
    // text.
    this.charWidth = Tools.charWidth(this.fonts[0]);
    this.lineHeight = this.fonts[0].getHeight();
  }
  
  /**
   * Game thread body. The inner loop runs one frame per pass; exitRequested is only checked again
   * after paused becomes true, so ending the thread takes both flags.
   */
  public final void run() {
    while (!this.exitRequested) {
      while (!this.paused) {
        // Frame start time, used to keep each frame at least logic.frameDelay milliseconds long.
        long start = System.currentTimeMillis();
        this.logic.update();
        repaint();
        // serviceRepaints blocks until paint has run, so the frame's drawing finishes before the
        // duration is measured.
        serviceRepaints();
        long now = System.currentTimeMillis();
        // Sleeps only for the rest of the budget; for example, with frameDelay 80 and a frame that
        // took 30 ms, the thread sleeps 50 ms. A frame longer than the budget does not sleep at
        // all.
        if (now - start < this.logic.frameDelay) {
          try {
            Thread.sleep(this.logic.frameDelay - (now - start));
          } catch (Exception exception) {}
        } 
      } 
    } 
    // Reached only after the loop ends; destroyApp(true) is called before notifyDestroyed so the
    // MIDlet can release its resources first.
    this.midlet.destroyApp(true);
    this.midlet.notifyDestroyed();
  }
  
  /**
   * Paint entry point: publishes g to the static field, clears the full 240×320 screen to colour 0
   * and lets the engine render the current screen.
   */
  public final void paint(Graphics g) {
    graphics = g;
    if (g != null) {
      // Resets any clip left over from the previous frame's helpers so the clear covers the whole
      // display.
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      this.logic.render();
    } 
  }
  
  /**
   * Outline helper. The clip is one pixel larger than width and height because Graphics.drawRect
   * covers width+1 by height+1 pixels; with an exact clip the right and bottom edges would be cut
   * off.
   */
  public static void drawRect(int x, int y, int width, int height, int color) {
    graphics.setClip(x, y, width + 1, height + 1);
    graphics.setColor(color);
    graphics.drawRect(x, y, width, height);
  }
  
  /**
   * Filled rectangle in one colour; the clip is set to the rectangle plus one pixel on each axis,
   * the same as drawRect.
   */
  public static void fillRect(int x, int y, int width, int height, int color) {
    graphics.setClip(x, y, width + 1, height + 1);
    graphics.setColor(color);
    graphics.fillRect(x, y, width, height);
  }
  
  /**
   * Draws one actor from its current animation frame, using the sprite tables indexed by
   * actor.type and clipped to the play area.
   */
  public final void drawActor(Actor actor, Image[][] images, short[][][] modules, short[][][][] frames, short[][][][] animations, int camX, int camY) {
    // Types 1 to 25 are treated as Monster, and an inactive monster is not drawn; any other type
    // is drawn without that check.
    if (actor.type >= 1 && actor.type < 26 && 
      !((Monster)actor).active)
      return; 
    int type = actor.type;
    int frame = actor.frame;
    byte action = actor.action[0];
    if (animations[type][action].length >= 0) {
      // Column 1 of the animation step holds the frame index into frames[type]; the step is chosen
      // by actor.frame within the animation of actor.action[0].
      short frameIndex = animations[type][action][frame][1];
      // Play area is screen rows 30 to 289 (clipY 30, height 260), between the 30-pixel HUD bars
      // at top and bottom.
      drawSprite(images[type], frames[type][frameIndex], actor.x, actor.y, modules[type], actor.facing, camX, camY, 0, 30, 240, 260);
    } 
  }
  
  /**
   * Draws one frame built from parts. Each part row is {module index, x offset, y offset,
   * transform}, and each module row is {image index, source x, source y, width, height}. clipX and
   * clipWidth are not read; the horizontal clip is the full 240-pixel width.
   */
  public final void drawSprite(Image[] images, short[][] parts, int x, int y, short[][] modules, byte flip, int camX, int camY, int clipX, int clipY, int clipWidth, int clipHeight) {
    graphics.setClip(0, clipY, 240, clipHeight);
    for (int i = 0; i < parts.length; i++) {
      int transform;
      // flip value 2 mirrors the sprite: each part's transform goes through Tools.mirrorTransforms
      // and the x offset is reflected around the anchor.
      if (flip == 2) {
        transform = Tools.mirrorTransforms[parts[i][3]];
      } else {
        transform = parts[i][3];
      } 
      short width;
      short height;
      // Transforms other than 0, 2, 4 and 6 swap the module's width and height, so the visibility
      // test uses the rotated size.
      if (transform != 0 && transform != 2 && transform != 4 && transform != 6) {
        width = modules[parts[i][0]][4];
        height = modules[parts[i][0]][3];
      } else {
        width = modules[parts[i][0]][3];
        height = modules[parts[i][0]][4];
      } 
      int drawX;
      if (flip == 2) {
        // When mirrored, a part is placed so that its right edge sits parts[i][1] pixels left of
        // x; without the flip its left edge sits parts[i][1] pixels right of x.
        drawX = x - (parts[i][1] + width) - camX;
      } else {
        drawX = x + parts[i][1] - camX;
      } 
      // Converts y-up coordinates to the screen. With y = 320, camY = 0, clipY = 0 and clipHeight
      // = 320, drawY = 320 - (320 - partY) = partY, which is why the UI panels pass 320 so that
      // frame offsets act as screen coordinates.
      int drawY = clipHeight - (y - parts[i][2] - camY) + clipY;
      // Parts outside the clip area are skipped before Tools.drawRegion is called; anchor 20 is
      // Graphics.TOP|LEFT.
      if (Tools.intersects(drawX, drawY, width, height, 0, clipY, 240, clipHeight))
        Tools.drawRegion(graphics, images[modules[parts[i][0]][0]], drawX, drawY, 20, transform, modules[parts[i][0]][1], modules[parts[i][0]][2], modules[parts[i][0]][3], modules[parts[i][0]][4]); 
    } 
  }
  
  /**
   * Draws a tile layer stored as flat triples {column, row, code}, with 20-pixel tiles in the same
   * y-up space as drawSprite. It draws through the static graphics field and clips to the play
   * area (rows 30 to 289).
   */
  public static void drawSpriteList(short[] tiles, Image[] images, int camX, int camY, short[][] modules, Graphics target, int clipX, int clipY, int clipWidth, int clipHeight) {
    // An empty layer returns before any clip is changed.
    if (tiles.length == 0)
      return; 
    // Maps the 3-bit transform stored in a tile code to the transform value passed to
    // Tools.drawRegion; codes 5 and 7 are exchanged and the rest map to themselves.
    int[] transforms = { 0, 1, 2, 3, 4, 7, 6, 5 };
    graphics.setClip(0, 30, 240, 260);
    for (int i = 0; i < tiles.length; i += 3) {
      // A negative code marks an empty cell and draws nothing.
      if (tiles[i + 2] >= 0) {
        // The code packs the module index above 3 transform bits; for example, code 43 gives
        // module 5 and transform 3.
        int index = tiles[i + 2] >> 3;
        int transform = tiles[i + 2] & 7;
        short width;
        short height;
        // Odd transform codes draw the module rotated, so width and height are swapped for the
        // culling test and for the bottom-edge offset below.
        if (transform != 0 && transform != 2 && transform != 4 && transform != 6) {
          width = modules[index][4];
          height = modules[index][3];
        } else {
          width = modules[index][3];
          height = modules[index][4];
        } 
        int drawX = tiles[i] * 20 - camX;
        // The row is the tile's bottom edge in y-up space. For example, row 0 with camY 0 and a
        // 20-pixel-high module gives drawY = 260 - 20 + 30 = 270, so the tile fills rows 270 to
        // 289 at the bottom of the play area.
        int drawY = 260 - (tiles[i + 1] * 20 - camY + height) + 30;
        if (Tools.intersects(drawX, drawY, width, height, 0, 30, 240, 260))
          Tools.drawRegion(graphics, images[modules[index][0]], drawX, drawY, 20, transforms[transform], modules[index][1], modules[index][2], modules[index][3], modules[index][4]); 
      } 
    } 
  }
  
  /**
   * Draws the loading bar image from set 34, centred horizontally at y 280, with a 2-pixel fill at
   * y 292 that grows with progress.
   */
  public static void drawLoadBar(Image[][] images, int progress, int total) {
    int x = (240 - images[34][0].getWidth()) / 2;
    graphics.setColor(14172160);
    // Fill width is progress scaled to 107 pixels; for example, 50 of 100 gives 53 pixels. total
    // must be non-zero.
    graphics.fillRect(x + 40, 292, progress * 107 / total, 2);
    graphics.drawImage(images[34][0], x, 280, 20);
  }
  
  /**
   * Draws the in-game HUD over the top and bottom 30-pixel bars: HP and MP gauges with numbers,
   * gold, level, the selected heal and magic item counts, optional timers, and either the boss HP
   * bar or the experience bars with the scrolling ticker.
   */
  public final void drawHud(Image[][] images, Player player, short bossIndex, byte[][][] bossData, short[][][] modules, short[][][][] frames) {
    graphics.setClip(0, 0, 240, 320);
    graphics.setFont(this.fonts[0]);
    // Clears both HUD bars so play-area sprites that spill past rows 30 and 290 are covered.
    fillRect(0, 0, 240, 30, 0);
    fillRect(0, 290, 240, 30, 0);
    // HP gauge at (57, 2), 119 pixels wide at full health; the MP gauge below it is 112 pixels
    // wide.
    drawGaugeBar(57, 2, 119, 7, player.hp[0], player.hp[1], 10747904, 15349274);
    drawGaugeBar(54, 12, 112, 7, player.mp[0], player.mp[1], 30121, 46591);
    // Low-HP warning when HP is below two fifths of maximum; for example, with a maximum of 100
    // the threshold is 200/5 = 40.
    if (player.hp[0] < (player.hp[1] << 1) / 5) {
      // Pre-increment then wrap: 0 becomes 1, and 1 becomes 2, which is reset to 0, so the overlay
      // below appears on every other HUD draw.
      this.blinkFrame = (++this.blinkFrame > 1) ? 0 : this.blinkFrame;
      if (this.blinkFrame % 2 == 0)
        fillRect(57, 2, 119 * player.hp[0] / player.hp[1], 7, 16777215); 
    } 
    // When engine variable 6 is positive and even, a white MP overlay is drawn; it flashes as that
    // variable changes between frames.
    if (this.logic.vars[6] > 0 && this.logic.vars[6] % 2 == 0)
      fillRect(54, 12, 112 * player.mp[0] / player.mp[1], 7, 16777215); 
    // Frame 0 of set 26 is the static HUD artwork, drawn over the gauges; y = 320 keeps frame
    // offsets in screen coordinates.
    drawSprite(images[26], frames[26][0], 0, 320, modules[26], (byte)1, 0, 0, 0, 0, 240, 320);
    // Current HP is right-aligned ending at x 200 and maximum HP is left-aligned from x 209, with
    // a 6-pixel digit pitch, so the two values sit on either side of the gap between them.
    drawNumber(images, 26, 8, player.hp[0], 200, 2, 6, 1, modules, frames);
    drawNumber(images, 26, 8, player.hp[1], 209, 2, 6, 0, modules, frames);
    drawNumber(images, 26, 8, player.mp[0], 190, 12, 6, 1, modules, frames);
    drawNumber(images, 26, 8, player.mp[1], 199, 12, 6, 0, modules, frames);
    drawNumber(images, 26, 8, player.gold[0], 177, 23, 6, 1, modules, frames);
    // Gold icon placed just left of the right-aligned gold number: with 3 digits it sits at 173 -
    // 2·6 = 161, moving left as the number grows. Its y of 299 gives drawY 21 under drawSprite's
    // flip.
    drawSprite(images[26], frames[26][4], 173 - (Tools.digitCount(player.gold[0]) - 1) * 6, 299, modules[26], (byte)1, 0, 0, 0, 0, 240, 320);
    drawNumber(images, 26, 8, player.level[0], 82, 23, 6, 0, modules, frames);
    int healItem = this.logic.currentHealItem();
    int frame = 0;
    // Picks the HUD icon frame for the selected heal item; -1, meaning none selected, shows the
    // same icon as id 12.
    switch (healItem) {
      case -1:
      case 12:
        frame = 18;
        break;
      case 13:
        frame = 19;
        break;
      case 14:
        frame = 20;
        break;
      default:
        break;
    } 
    drawSprite(images[26], frames[26][frame], 0, 320, modules[26], (byte)1, 0, 0, 0, 0, 240, 320);
    // With no heal item selected, the count shown is that of item 12, matching the icon chosen
    // above.
    drawNumber(images, 26, 23, (healItem < 0) ? this.logic.itemCounts[12] : this.logic.itemCounts[healItem], 215, 26, 8, 0, modules, frames);
    int magicItem = this.logic.currentMagicItem();
    // Same pattern for the magic item: -1 and 15 use frame 21 and 16 uses frame 22.
    switch (magicItem) {
      case -1:
      case 15:
        frame = 21;
        break;
      case 16:
        frame = 22;
        break;
      default:
        break;
    } 
    drawSprite(images[26], frames[26][frame], 0, 320, modules[26], (byte)1, 0, 0, 0, 0, 240, 320);
    drawNumber(images, 26, 23, (magicItem < 0) ? this.logic.itemCounts[15] : this.logic.itemCounts[magicItem], 215, 44, 8, 0, modules, frames);
    // Areas 6, 14 and 19 show a countdown built from engine variable 51 as minutes and seconds
    // under the top bar.
    if (this.logic.area == 6 || this.logic.area == 14 || this.logic.area == 19) {
      int[] time = splitTime(this.logic.vars[51]);
      drawText("\u0110\u1ebfm ng\u01b0\u1ee3c:" + time[1] + "Ph\u00fat" + time[2] + "Gi\u00e2y(sec)", 48, 36, 20, 16646090, this.fonts[0]);
    } 
    // During a fight with boss types 16 to 19, while engine variable 22 is non-negative,
    // battleTimer is shown at the same position and is drawn over any countdown.
    if (this.logic.vars[22] >= 0 && (this.logic.bosses[0].type == 17 || this.logic.bosses[0].type == 18 || this.logic.bosses[0].type == 19 || this.logic.bosses[0].type == 16)) {
      int[] time = splitTime(this.logic.battleTimer);
      drawText("Th\u1eddi gian:" + time[1] + "Ph\u00fat" + time[2] + "Gi\u00e2y(sec)", 48, 36, 20, 16646090, this.fonts[0]);
    } 
    // Boss HUD frame per boss type, indexed by the boss id minus 12, so ids 12 to 19 are covered.
    int[] bossFrames = { 1, 5, 6, 7, 1, 5, 7, 6 };
    if (bossIndex >= 0 && this.logic.bosses != null && this.logic.bosses.length > 0) {
      // The boss id is read from bossData[bossIndex][1][1]; subtracting 12 gives the 0 to 7 index
      // into bossFrames.
      int bossType = bossData[bossIndex][1][1] - 12;
      drawGaugeBar(4, 311, 179, 7, this.logic.bosses[0].hp[0], this.logic.bosses[0].hp[1], 10747904, 15349274);
      drawSprite(images[26], frames[26][bossFrames[bossType]], 0, 320, modules[26], (byte)1, 0, 0, 0, 0, 240, 320);
      // In a boss fight the bottom bar shows only the boss gauge, so the experience bars, ticker
      // and notice below are skipped.
      return;
    } 
    // Character experience gauge, followed by the weapon mastery gauge next to it.
    drawGaugeBar(60, 308, 59, 7, player.exp[0], player.exp[1], 24084, 5148928);
    // From weapon level 4 up, the mastery gauge is drawn full (value 1 of 1) instead of progress
    // toward the next level.
    if (player.weaponLevel >= 4) {
      drawGaugeBar(121, 308, 59, 7, 1, 1, 13199360, 15443456);
    } else {
      drawGaugeBar(121, 308, 59, 7, this.logic.weaponExp[player.weapon], this.logic.expToNext(player.weaponType, player.weaponLevel), 13199360, 15443456);
    } 
    drawSprite(images[26], frames[26][2], 0, 320, modules[26], (byte)1, 0, 0, 0, 0, 240, 320);
    // The ticker text is assembled each frame from fixed strings, depending on two engine
    // conditions; when neither holds it is empty and only the width padding scrolls.
    String str = "";
    this.hScroll[1] = 0;
    if (this.logic.smsCounts[0][3] >= this.logic.smsCounts[0][2])
      str = str + "Le Minh Quan 12 Duong Mau, Phuong Mau, Quan Mau"; 
    if (this.logic.itemCounts[0] == 1)
      str = str + "Le Minh Quan email : contact@demo-game.example . http;//www.demo-game.example. \u0110i\u1ec7n tho\u1ea1i: 0900000000"; 
    // Wrap limit = estimated text width + 190. With a 20-character text and charWidth 10 this is
    // 390; the text starts at x 193 - offset, so at the limit its right edge is at 3, left of the
    // clip that starts at x 36.
    this.hScroll[1] = this.hScroll[1] + this.charWidth * str.length() + 190;
    this.hScroll[0] = this.hScroll[0] + 2;
    // A negative offset is also reset, so the scroll restarts from the right edge of the box.
    if (this.hScroll[0] >= this.hScroll[1] || this.hScroll[0] < 0)
      this.hScroll[0] = 0; 
    // Ticker box at (36, 282), 168×28, scrolling right to left; see drawClippedText for the
    // placement formula.
    drawClippedText(0, 36, 282, 168, 28, 25, str, 16777215);
    // When engine variable 97 is 1, a notice flashes above the centre of the play area.
    if (this.logic.vars[97] == 1) {
      this.textFrame = ++this.textFrame > 3 ? 0 : this.textFrame;
      if (this.textFrame > 0)
        drawOutlinedText("T\u1eeb c\u1ed5ng v\u00e0o c\u00e1c tr\u00f2 ch\u01a1i c\u1ea5p", 120, 128 - this.lineHeight, 17, graphics, this.fonts[0], 16767232, 0); 
    } 
  }
  
  /**
   * Draws a non-negative number with digit frames firstFrame to firstFrame+9 of sprite set 26. The
   * imageSet parameter is not read; set 26 is used directly.
   */
  private void drawNumber(Image[][] images, int imageSet, int firstFrame, int value, int x, int y, int spacing, int align, short[][][] modules, short[][][][] frames) {
    int digits = Tools.digitCount(value);
    int startX = x;
    // align 0 puts the first digit at x, 1 puts the last digit at x (right-aligned), and 2 centres
    // the digits on x. For example, 123 with spacing 6 and align 1 at x 200 starts at 188.
    switch (align) {
      case 0:
        startX = x;
        break;
      case 1:
        startX = x - (digits - 1) * spacing;
        break;
      case 2:
        startX = x - (digits - 1) * spacing / 2;
        break;
      default:
        break;
    } 
    for (int i = 0; i < digits; i++) {
      // Picks out digit i, counting from the left, with the Tools.powerOfTen helper, then draws
      // the matching digit frame.
      int digit = value % Tools.powerOfTen(digits + 1 - i) / Tools.powerOfTen(digits - i);
      // The caller's y is a screen y; 320 - y turns it into drawSprite's y-up value.
      drawSprite(images[26], frames[26][firstFrame + digit], startX + i * spacing, 320 - y, modules[26], (byte)1, 0, 0, 0, 0, 240, 320);
    } 
  }
  
  /**
   * Two-tone horizontal gauge filled in proportion to value/max. max must be non-zero, and a value
   * of 0 gives a zero-width bar. The height parameter is not read; the bar is 7 pixels tall.
   */
  private void drawGaugeBar(int x, int y, int width, int height, int value, int max, int outerColor, int innerColor) {
    // The outer colour fills all 7 rows and the inner colour then covers rows 1 to 5, leaving
    // one-pixel top and bottom edges in the outer colour.
    fillRect(x, y, width * value / max, 7, outerColor);
    fillRect(x, y + 1, width * value / max, 5, innerColor);
  }
  
  /**
   * Pause menu: background, highlight bar on the current row, one label per entry in items, and
   * greyed entries with a footer hint when a feature is not available.
   */
  public final void drawPauseMenu(Image[][] images, Actor actor, byte[] items, byte[] cursor, short[][][] modules, short[][][][] frames) {
    drawSprite(images[27], frames[27][0], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
    this.logic.drawAnim(actor.anims[15], 0, 0);
    String[] labels = { "B\u1ea3n \u0111\u1ed3", "Raiders", "Th\u1ef1c hi\u1ec7n l\u01b0u tr\u1eef", 
        "\u0110\u1ec3 ti\u1ebfp t\u1ee5c tr\u00f2 ch\u01a1i", "Xem Tr\u1ee3 gi\u00fap", "Game Settings", 
        "Quay l\u1ea1i menu ch\u00ednh" };
    // Highlight bar for row cursor[0], with rows 26 pixels apart starting at screen y 64.
    drawSprite(images[27], frames[27][21], 0, 320 - (64 + 26 * cursor[0]), modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
    // Labels are taken by row position, so items may hold at most the 7 entries of labels.
    for (int i = 0; i < items.length; i++)
      drawOutlinedText(labels[i], 120, 66 + i * 26, 17, graphics, this.fonts[0], 16646090, 0); 
    // When itemCounts[0] is 0, the save row (labels[2]) is redrawn in dimmed colours, and the
    // footer hint appears if the highlighted entry has id 33.
    if (this.logic.itemCounts[0] == 0) {
      if (items[cursor[0]] == 33)
        drawText("T\u00ednh n\u0103ng n\u00e0y kh\u00f4ng b\u1eadt", 120, 320 - this.lineHeight, 17, 16777215, this.fonts[0]); 
      drawOutlinedText(labels[2], 120, 118, 17, graphics, this.fonts[0], 5197631, 11513775);
    } 
    // Same treatment for labels[1] while smsCounts[0][3] is below smsCounts[0][2], with a footer
    // hint for entry id 31.
    if (this.logic.smsCounts[0][3] < this.logic.smsCounts[0][2]) {
      if (items[cursor[0]] == 31)
        drawText("Ho\u1ea1t \u0111\u00f2i h\u1ecfi ch\u00ednh h\u00e3ng", 120, 320 - this.lineHeight, 17, 16777215, this.fonts[0]); 
      drawOutlinedText(labels[1], 120, 92, 17, graphics, this.fonts[0], 5197631, 11513775);
    } 
    drawSprite(images[27], frames[27][16], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
    drawSprite(images[27], frames[27][48], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
  }
  
  /**
   * Draws a string after setTextStyle, so the clip is reset to the whole screen; anchors are
   * Graphics constants such as 17 (TOP|HCENTER) and 20 (TOP|LEFT).
   */
  public final void drawText(String text, int x, int y, int anchor, int color, Font font) {
    setTextStyle(color, font);
    graphics.drawString(text, x, y, anchor);
  }
  
  /**
   * Sets colour and font and resets the clip to the full screen, clearing any clip left by
   * drawSprite or drawClippedText.
   */
  public static void setTextStyle(int color, Font font) {
    graphics.setColor(color);
    graphics.setFont(font);
    graphics.setClip(0, 0, 240, 320);
  }
  
  /**
   * Equipment detail panel for the weapon under cursor[0][0]: type artwork, attack, level,
   * mastery, description, three enchant slots, and a result dialog in mode 3.
   */
  public final void drawEquipPanel(Image[][] images, byte mode, byte result, Actor actor, byte[][] weapons, int[] weaponExp, byte[] list, byte[][] cursor, Player player, String[][] texts, short[][][] modules, short[][][][] frames) {
    drawSprite(images[27], frames[27][2], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
    // Each weapons row reads as {?, kind, level, slot0 state, slot0 enchant, slot1 state, slot1
    // enchant, slot2 state, slot2 enchant}.
    byte weapon = list[cursor[0][0]];
    byte kind = weapons[weapon][1];
    // Weapon-kind artwork starts at frame 35 of set 27, one frame per kind.
    drawSprite(images[27], frames[27][kind + 35], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
    // The equipped marker is shown only when the weapon is the one the player has equipped.
    if (weapon == player.weapon)
      this.logic.drawAnim(actor.anims[8], 0, 0); 
    this.logic.drawAnim(actor.anims[1], 0, 0);
    // Attack = baseAttack × levelAttackPercent[level] / 100; for example, base 40 at a 150% level
    // gives 60.
    drawText("Attack:" + this.logic.baseAttack[weapon] * this.logic.levelAttackPercent[weapons[weapon][2]] / 100, 140, 70, 20, 16646090, this.fonts[0]);
    drawText("Lv:" + weapons[weapon][2], 33, 121, 20, 16646090, this.fonts[0]);
    // Below level 4 mastery shows as "current/required" from expToNext; from level 4 a dashed
    // placeholder is shown.
    drawText("C\u00f3 tay ngh\u1ec1:" + ((weapons[weapon][2] < 4) ? weaponExp[weapon] + "/" + this.logic.expToNext(weapons[weapon][1], weapons[weapon][2]) : "----"), 105, 121, 20, 16646090, this.fonts[0]);
    drawWrappedText(graphics, "T\u1ea5n c\u00f4ng c\u01a1 s\u1edf" + this.logic.baseAttack[weapon] + "," + texts[3][kind], 16646090, 33, 147, 26, 174, this.fonts[0]);
    for (int i = 0; i < 3; i++) {
      // Slot state -1 draws the locked icon and text, 0 draws the empty-slot text, and any other
      // state shows the enchant's icon and name from the id stored after the state.
      if (weapons[weapon][3 + (i << 1)] == -1) {
        drawSprite(images[28], frames[28][43], 71, 320 - (195 + i * 26), modules[28], (byte)1, 0, 0, 0, 0, 240, 320);
        drawText("Ch\u01b0a m\u1edf", 100, 198 + i * 26, 20, 16646090, this.fonts[0]);
      } else if (weapons[weapon][3 + (i << 1)] == 0) {
        drawSprite(images[28], frames[28][43], 71, 320 - (195 + i * 26), modules[28], (byte)1, 0, 0, 0, 0, 240, 320);
        drawText("Kh\u00f4ng c\u00f3 enchant", 100, 198 + i * 26, 20, 16646090, this.fonts[0]);
      } else {
        drawSprite(images[28], frames[28][this.logic.enchantIcons[weapons[weapon][3 + i * 2 + 1]]], 71, 320 - (195 + i * 26), modules[28], (byte)1, 0, 0, 0, 0, 240, 320);
        drawText(texts[0][weapons[weapon][3 + (i << 1) + 1]], 100, 198 + i * 26, 20, 16646090, this.fonts[0]);
      } 
    } 
    drawSprite(images[27], frames[27][16], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
    this.logic.drawAnim(actor.anims[11], 40, -265);
    // Mode 3 shows a message box over the panel; result 0 and result 1 choose the message, and any
    // other result shows only the box frame.
    if (mode == 3) {
      drawSprite(images[27], frames[27][20], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
      switch (result) {
        case 0:
          drawSprite(images[27], frames[27][10], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
          drawText("Thi\u1ebft b\u1ecb th\u00e0nh c\u00f4ng", 120, 142, 17, 16646090, this.fonts[0]);
          drawSprite(images[27], frames[27][16], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
          return;
        case 1:
          drawSprite(images[27], frames[27][10], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
          drawText("\u0110\u00e3 \u0111\u01b0\u1ee3c trang b\u1ecb", 120, 142, 17, 16646090, this.fonts[0]);
          drawSprite(images[27], frames[27][16], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
          break;
        default:
          break;
      } 
    } 
  }
  
  /**
   * Item list panel with three visible rows, a scroll bar, and the description of the selected
   * item; mode 2 adds a use confirmation and mode 3 the outcome.
   */
  public final void drawItemPanel(Image[][] images, byte mode, Actor actor, byte[] items, byte[][] cursor, int[] counts, String[][] texts, short[][][] modules, short[][][][] frames) {
    drawSprite(images[27], frames[27][3], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
    this.logic.drawAnim(actor.anims[0], 0, 0);
    // cursor[0] is {selected index, highlighted row 0 to 2, first visible index}; the highlight
    // bar tracks the row.
    drawSprite(images[27], frames[27][21], 0, 320 - (67 + 26 * cursor[0][1]), modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
    // Rows are items[first visible + i]; the loop also stops at items.length, but the caller must
    // keep first visible + 2 within the list.
    for (int i = 0; i < 3 && i < items.length; i++) {
      drawSprite(images[28], frames[28][this.logic.itemIcons[items[cursor[0][2] + i]]], 25, 320 - (67 + i * 26), modules[28], (byte)1, 0, 0, 0, 0, 240, 320);
      if (i == cursor[0][1]) {
        drawOutlinedText(texts[4][items[cursor[0][2] + i]], 105, 68 + i * 26, 17, graphics, this.fonts[0], 16646090, 0);
      } else {
        drawText(texts[4][items[cursor[0][2] + i]], 105, 68 + i * 26, 17, 16646090, this.fonts[0]);
      } 
      drawText("X" + counts[items[cursor[0][2] + i]], 149, 68 + i * 26, 20, 16646090, this.fonts[0]);
    } 
    // Row pointer animation, offset to the highlighted row's height.
    this.logic.drawAnim(actor.anims[10], 25, -(67 + 26 * cursor[0][1]));
    drawScrollBar(images, 200, 49, cursor[0][0], items.length, modules, frames);
    drawWrappedText(graphics, texts[5][items[cursor[0][0]]], 16646090, 20, 197, 26, 205, this.fonts[0]);
    // Items 12 to 17 get an extra overlay frame (15) on the description area.
    if (items[cursor[0][0]] >= 12 && items[cursor[0][0]] <= 17)
      drawSprite(images[27], frames[27][15], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320); 
    // Mode 2: confirmation box with the selected item's icon and name and a prompt to confirm use.
    if (mode == 2) {
      drawSprite(images[27], frames[27][20], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
      drawSprite(images[27], frames[27][10], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
      drawSprite(images[28], frames[28][this.logic.itemIcons[items[cursor[0][0]]]], 50, 200, modules[28], (byte)1, 0, 0, 0, 0, 240, 320);
      drawText(texts[4][items[cursor[0][0]]], 80, 122, 20, 16646090, this.fonts[0]);
      drawText("OK \u0111\u1ec3 s\u1eed d\u1ee5ng?", 120, 152, 17, 16646090, this.fonts[0]);
      drawSprite(images[27], frames[27][15], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
      drawSprite(images[27], frames[27][47], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
    } 
    // Mode 3: outcome text chosen by logic.useResult (0 and 1) and by the item id; combinations
    // not listed draw only the box.
    if (mode == 3) {
      drawSprite(images[27], frames[27][20], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
      drawSprite(images[27], frames[27][10], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
      if (this.logic.useResult == 0) {
        switch (items[cursor[0][0]]) {
          case 12:
          case 13:
          case 14:
            drawText("Quay l\u1ea1i v\u1edbi cu\u1ed9c s\u1ed1ng", 120, 122, 17, 16646090, this.fonts[0]);
            drawText(this.logic.player.hp[0] + "/" + this.logic.player.hp[1], 120, 152, 17, 16646090, this.fonts[0]);
            break;
          case 15:
            drawText("Magic tr\u1edf l\u1ea1i", 120, 122, 17, 16646090, this.fonts[0]);
            drawText(this.logic.player.mp[0] + "/" + this.logic.player.mp[1], 120, 152, 17, 16646090, this.fonts[0]);
            break;
          case 16:
            drawText("Magic kh\u00f4ng gi\u1edbi h\u1ea1n trong v\u00f2ng 30 gi\u00e2y", 120, 144, 17, 16646090, this.fonts[0]);
            break;
          default:
            break;
        } 
      } else if (this.logic.useResult == 1) {
        switch (items[cursor[0][0]]) {
          case 12:
          case 13:
          case 14:
            drawText("Cu\u1ed9c s\u1ed1ng l\u00e0 \u0111\u1ea7y \u0111\u1ee7", 120, 144, 17, 16646090, this.fonts[0]);
            break;
          case 15:
            drawText("Magic c\u00f3 \u0111\u1ea7y \u0111\u1ee7 gi\u00e1 tr\u1ecb", 120, 144, 17, 16646090, this.fonts[0]);
            break;
          case 17:
            drawText("C\u1ea3nh hi\u1ec7n t\u1ea1i", 120, 122, 17, 16646090, this.fonts[0]);
            drawText("c\u00f3 th\u1ec3 kh\u00f4ng \u0111\u01b0\u1ee3c s\u1eed d\u1ee5ng", 120, 152, 17, 16646090, this.fonts[0]);
            break;
          default:
            break;
        } 
      } 
      drawSprite(images[27], frames[27][16], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
    } 
  }
  
  /**
   * Statistics panel: three category rows with a scroll bar, and a detail area whose content
   * depends on the selected category; long lists scroll vertically.
   */
  public final void drawStatsPanel(Image[][] images, Actor actor, byte[] items, byte[][] cursor, String[][] texts, short[][][] modules, short[][][][] frames) {
    drawSprite(images[27], frames[27][5], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
    this.logic.drawAnim(actor.anims[0], 0, 0);
    drawSprite(images[27], frames[27][21], 0, 320 - (67 + 26 * cursor[0][1]), modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
    // Always draws three rows, so the category list needs at least three entries from the first
    // visible index.
    for (int i = 0; i < 3; i++) {
      if (i == cursor[0][1]) {
        drawOutlinedText(texts[8][items[cursor[0][2] + i]], 104, 68 + i * 26, 17, graphics, this.fonts[0], 16646090, 0);
      } else {
        drawText(texts[8][items[cursor[0][2] + i]], 104, 68 + i * 26, 17, 16646090, this.fonts[0]);
      } 
    } 
    drawScrollBar(images, 200, 49, cursor[0][0], items.length, modules, frames);
    setTextStyle(16646090, this.fonts[0]);
    // Categories 0 to 9 each have their own detail layout; categories 1 to 4 use vertical
    // scrolling through drawClippedText.
    switch (items[cursor[0][0]]) {
      case 0:
        {
          graphics.drawString("T\u1ed5ng s\u1ed1 th\u1eddi gian c\u1ee7a b\u1ea1n tr\u00f2 ch\u01a1i:", 15, 172, 20);
          // Hours come straight from playTime[0]; minutes and seconds come from splitting
          // playTime[1], and any whole hours inside playTime[1] are not shown.
          int[] time = splitTime(this.logic.playTime[1]);
          graphics.drawString(twoDigits(this.logic.playTime[0]) + ":" + twoDigits(time[1]) + ":" + twoDigits(time[2]), 120, 196, 17);
          graphics.drawString("Th\u1eddi gian \u0111\u1ebfn 3 gi\u1edd s\u1ebd l\u00e0:", 15, 220, 20);
          graphics.drawString("Nghi\u00ean c\u1ee9u c\u1ea5p kinh nghi\u1ec7m ng\u1eafm c\u1ea3nh", 70, 244, 20);
          break;
        }
      case 1:
        // Direction 1 scrolls these lines inside a 210×96 box at (15, 172); each offset is the
        // line's resting y, from 172 down in 24-pixel steps.
        drawClippedText(1, 15, 172, 210, 96, 172, "T\u1ed5ng s\u1ed1 ch\u1ebft:" + this.logic.killCount[0], 16646090);
        drawClippedText(1, 15, 172, 210, 96, 196, "1000 s\u1ebd l\u00e0:", 16646090);
        drawClippedText(1, 70, 172, 210, 96, 220, "Cao huy\u1ebft-sucking ng\u1eafm c\u1ea3nh", 16646090);
        drawClippedText(1, 15, 172, 210, 96, 244, "S\u1ed1 2.000 s\u1ebd l\u00e0:", 16646090);
        drawClippedText(1, 70, 172, 210, 96, 268, "Nghi\u00ean c\u1ee9u c\u1ea5p ma c\u00e0 r\u1ed3ng ng\u1eafm c\u1ea3nh", 16646090);
        break;
      case 2:
        graphics.drawString("T\u1ed5ng s\u1ed1 m\u1edf kh\u00f3a h\u1ecdc:" + this.logic.unlockPercent() + "%", 15, 172, 20);
        // Each of the 22 entries takes two 24-pixel lines, a name and a status, so the list is 44
        // lines high and scrolls through a 72-pixel window starting at y 196.
        for (int i = 0; i < 22; i++) {
          // Entries whose unlock flag is 0 show the name and condition text in the alternate
          // colour; unlocked ones show a fixed "unlocked" line instead of the condition.
          if (this.logic.unlocks[i][0] == 0) {
            drawClippedText(1, 15, 196, 210, 72, 196 + (i << 1) * 24, texts[11][i], 16711680);
            drawClippedText(1, 15, 196, 210, 72, 196 + ((i << 1) + 1) * 24, texts[12][i], 16711680);
          } else {
            drawClippedText(1, 15, 196, 210, 72, 196 + (i << 1) * 24, texts[11][i], 16646090);
            drawClippedText(1, 15, 196, 210, 72, 196 + ((i << 1) + 1) * 24, "\u0110\u00e3 m\u1edf kh\u00f3a", 16646090);
          } 
        } 
        break;
      case 3:
        // Overall exploration is the average over the 22 areas: exploreTotal() / 22.
        graphics.drawString("T\u1ed5ng s\u1ed1 th\u0103m d\u00f2 m\u1ee9c \u0111\u1ed9:" + this.logic.exploreTotal() / 22 + "%", 15, 172, 20);
        for (int i = 0; i < 22; i++)
          drawClippedText(1, 15, 196, 210, 72, 196 + i * 24, texts[11][i] + " " + this.logic.explorePercent[i] + "%", 16646090); 
        break;
      case 4:
        graphics.drawString("C\u00e1c b\u1ed9 s\u01b0u t\u1eadp t\u1ed5ng \u0111\u1ed9:" + this.logic.collectionPercent() + "%", 15, 172, 20);
        // Ten collection entries, each coloured by whether collected[i] is 0.
        for (int i = 0; i < 10; i++)
          drawClippedText(1, 15, 196, 210, 72, 196 + i * 24, texts[10][i], (this.logic.collected[i] == 0) ? 16711680 : 16646090); 
        break;
      case 5:
        graphics.drawString("C\u00e1c b\u1ed9 s\u01b0u t\u1eadp t\u1ed5ng \u0111\u1ed9:" + this.logic.enchantCollectionPercent() + "%", 15, 172, 20);
        graphics.drawString("\u0110\u1ec3 bi\u1ebft th\u00eam th\u00f4ng tin, xin vui l\u00f2ng thu flip", 15, 196, 20);
        graphics.drawString("\u0110\u1ec3 xem trang enchant.", 15, 220, 20);
        break;
      case 6:
        {
          graphics.drawString("B\u1ec3 m\u00e1u gi\u1ebft m\u1ed9t con r\u1eafn qu\u1ef7", 15, 172, 20);
          // Categories 6 to 9 show the best times stored in records[5] to records[8] as
          // minutes:seconds.
          int[] time = splitTime(this.logic.records[5]);
          graphics.drawString("Th\u1eddi gian nhanh nh\u1ea5t:" + twoDigits(time[1]) + ":" + twoDigits(time[2]), 15, 196, 20);
          graphics.drawString("Gi\u1ebft th\u1eddi gian \u0111\u1ec3 \u0111\u1ea1t \u0111\u1ebfn 30 gi\u00e2y s\u1ebd \u0111\u01b0\u1ee3c:", 15, 220, 20);
          graphics.drawString("May m\u1eafn thay, nghi\u00ean c\u1ee9u c\u1ea5p enchant", 70, 244, 20);
          break;
        }
      case 7:
        {
          graphics.drawString("Makai gi\u1ebft ch\u1ebft", 15, 172, 20);
          int[] time = splitTime(this.logic.records[6]);
          graphics.drawString("Th\u1eddi gian nhanh nh\u1ea5t:" + twoDigits(time[1]) + ":" + twoDigits(time[2]), 15, 196, 20);
          graphics.drawString("Gi\u1ebft th\u1eddi gian \u0111\u1ec3 \u0111\u1ea1t \u0111\u1ebfn 30 gi\u00e2y s\u1ebd \u0111\u01b0\u1ee3c:", 15, 220, 20);
          graphics.drawString("Nghi\u00ean c\u1ee9u c\u1ea5p qu\u1ed1c ph\u00f2ng enchant", 70, 244, 20);
          break;
        }
      case 8:
        {
          graphics.drawString("Devil gi\u1ebft \u0111\u1ebfm", 15, 172, 20);
          int[] time = splitTime(this.logic.records[7]);
          graphics.drawString("Th\u1eddi gian nhanh nh\u1ea5t:" + twoDigits(time[1]) + ":" + twoDigits(time[2]), 15, 196, 20);
          graphics.drawString("Gi\u1ebft th\u1eddi gian \u0111\u1ec3 \u0111\u1ea1t \u0111\u1ebfn 30 gi\u00e2y s\u1ebd \u0111\u01b0\u1ee3c:", 15, 220, 20);
          graphics.drawString("Nghi\u00ean c\u1ee9u c\u1ea5p enchant t\u1ea5n c\u00f4ng ph\u00e9p thu\u1eadt", 70, 244, 20);
          break;
        }
      case 9:
        {
          graphics.drawString("\u0110\u1ecba ng\u1ee5c thi\u00ean s\u1ee9 gi\u1ebft", 15, 172, 20);
          int[] time = splitTime(this.logic.records[8]);
          graphics.drawString("Th\u1eddi gian nhanh nh\u1ea5t:" + twoDigits(time[1]) + ":" + twoDigits(time[2]), 15, 196, 20);
          graphics.drawString("Gi\u1ebft th\u1eddi gian \u0111\u1ec3 \u0111\u1ea1t \u0111\u1ebfn 30 gi\u00e2y s\u1ebd \u0111\u01b0\u1ee3c:", 15, 220, 20);
          graphics.drawString("L\u1edbp h\u1ecdc t\u1ea5n c\u00f4ng ng\u1eafm c\u1ea3nh", 70, 244, 20);
          break;
        }
      default:
        break;
    } 
    // Advances the vertical scroll 2 pixels per draw and wraps once it passes the content height
    // plus the 72-pixel window.
    this.vScroll[0] = this.vScroll[0] + 2;
    if (this.vScroll[0] >= this.vScroll[1] + 72)
      this.vScroll[0] = 0; 
  }
  
  /**
   * Enchant catalogue panel: three rows coloured by unlock state, the selected enchant's name, a
   * horizontally scrolling description, and either its use text or its unlock condition with
   * current progress.
   */
  public final void drawSkillPanel(Image[][] images, Actor actor, byte[] enchants, short[][] states, byte[][] cursor, Player player, String[][] texts, short[][][] modules, short[][][][] frames) {
    drawSprite(images[27], frames[27][4], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
    this.logic.drawAnim(actor.anims[0], 0, 0);
    drawSprite(images[27], frames[27][21], 0, 320 - (67 + 26 * cursor[0][1]), modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
    for (int i = 0; i < 3; i++) {
      drawSprite(images[28], frames[28][this.logic.enchantIcons[enchants[cursor[0][2] + i]]], 25, 320 - (67 + i * 26), modules[28], (byte)1, 0, 0, 0, 0, 240, 320);
      if (i == cursor[0][1]) {
        // states[id][0] == 1 marks an enchant as unlocked; locked entries use the alternate colour
        // both here and in the non-highlighted branch.
        drawOutlinedText(texts[6][enchants[cursor[0][2] + i]], 105, 68 + i * 26, 17, graphics, this.fonts[0], (states[enchants[cursor[0][2] + i]][0] == 1) ? 16646090 : 16711680, 0);
      } else {
        drawText(texts[6][enchants[cursor[0][2] + i]], 105, 68 + i * 26, 17, (states[enchants[cursor[0][2] + i]][0] == 1) ? 16646090 : 16711680, this.fonts[0]);
      } 
      drawText((states[enchants[cursor[0][2] + i]][0] == 1) ? "\u0110\u00e3 \u0111\u01b0\u1ee3c" : "Kh\u00f3a", 150, 68 + i * 26, 20, 16646090, this.fonts[0]);
    } 
    this.logic.drawAnim(actor.anims[10], 25, -(67 + 26 * cursor[0][1]));
    drawScrollBar(images, 200, 49, cursor[0][0], enchants.length, modules, frames);
    drawText(texts[0][enchants[cursor[0][0]]], 120, 172, 17, 16646090, this.fonts[0]);
    String status = "";
    setTextStyle(16646090, this.fonts[0]);
    // Description box at (28, 198), 184×26; text x = 28 + 184 - offset, starting from hScroll[0] =
    // 120 set by updateScrollState.
    drawClippedText(0, 28, 198, 184, 26, 28, texts[7][enchants[cursor[0][0]]], 16646090);
    this.hScroll[0] = this.hScroll[0] + 2;
    // The wrap point is text width + 184. With a 240-pixel description, the text's right edge
    // reaches x 28, the box's left edge, exactly when the offset reaches 424.
    if (this.hScroll[0] >= this.hScroll[1] + 240 - 56)
      this.hScroll[0] = 0; 
    setTextStyle(16646090, this.fonts[0]);
    // Unlocked: the condition line and a fixed line are shown, then the method returns.
    if (states[enchants[cursor[0][0]]][0] == 1) {
      graphics.drawString("\u0110i\u1ec1u ki\u1ec7n:" + texts[9][enchants[cursor[0][0]]], 28, 224, 20);
      graphics.drawString("S\u1eed d\u1ee5ng \u0111\u00e3 \u0111\u1ea1t t\u1edbi.", 28, 250, 20);
      return;
    } 
    // Locked: the condition is drawn in a highlight colour, then a progress line for the enchant
    // id is built; ids with no case leave the line empty.
    graphics.setColor(65535);
    graphics.drawString("\u0110i\u1ec1u ki\u1ec7n:" + texts[9][enchants[cursor[0][0]]], 28, 224, 20);
    switch (enchants[cursor[0][0]]) {
      case 1:
        status = "Hi\u1ec7n Attack:" + player.attack[1];
        break;
      case 2:
        {
          // Each time-trial condition reads a different record slot; id 2 uses records[8], id 5
          // records[7], id 8 records[6] and id 17 records[5].
          int[] time = splitTime(this.logic.records[8]);
          status = "Th\u1eddi gian hi\u1ec7n t\u1ea1i:" + twoDigits(time[1]) + ":" + twoDigits(time[2]);
          break;
        }
      case 3:
        status = "Cap ma thu\u1eadt hi\u1ec7n h\u00e0nh:" + player.mp[1];
        break;
      case 4:
      case 7:
      case 9:
      case 15:
        status = "Kh\u00f4ng \u0111\u00e1nh b\u1ea1i";
        break;
      case 5:
        {
          int[] time = splitTime(this.logic.records[7]);
          status = "Th\u1eddi gian hi\u1ec7n t\u1ea1i:" + twoDigits(time[1]) + ":" + twoDigits(time[2]);
          break;
        }
      case 8:
        {
          int[] time = splitTime(this.logic.records[6]);
          status = "Th\u1eddi gian hi\u1ec7n t\u1ea1i:" + twoDigits(time[1]) + ":" + twoDigits(time[2]);
          break;
        }
      case 10:
      case 11:
        status = "Hi\u1ec7n t\u1ea1i s\u1ed1 l\u01b0\u1ee3ng gi\u1ebft ch\u1ebft:" + this.logic.killCount[0];
        break;
      case 13:
        status = "K\u00fd t\u1ef1 hi\u1ec7n t\u1ea1i C\u1ea5p:" + player.level[0];
        break;
      case 14:
        {
          int[] time = splitTime(this.logic.playTime[1]);
          status = "Th\u1eddi gian hi\u1ec7n t\u1ea1i:" + twoDigits(this.logic.playTime[0]) + ":" + twoDigits(time[1]) + ":" + twoDigits(time[2]);
          break;
        }
      case 16:
        status = "V\u00e0ng hi\u1ec7n nay s\u1ed1 ti\u1ec1n:" + player.gold[0];
        break;
      case 17:
        {
          int[] time = splitTime(this.logic.records[5]);
          status = "Th\u1eddi gian hi\u1ec7n t\u1ea1i:" + twoDigits(time[1]) + ":" + twoDigits(time[2]);
          break;
        }
      default:
        break;
    } 
    graphics.drawString(status, 28, 250, 20);
  }
  
  /**
   * Scroll bar with its track at screen y 49 and a thumb that moves over 101 pixels. The x and top
   * parameters are not read; both positions are fixed.
   */
  private void drawScrollBar(Image[][] images, int x, int top, int index, int count, short[][][] modules, short[][][][] frames) {
    drawSprite(images[27], frames[27][14], 200, 271, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
    // Thumb position = 49 + index·101/count; for example, index 5 of 10 gives 99. The first and
    // last entries pin it to 49 and 150. count must be non-zero.
    int thumbY = 49 + index * 101 / count;
    if (index == 0) {
      thumbY = 49;
    } else if (index == count - 1) {
      thumbY = 150;
    } 
    drawSprite(images[27], frames[27][13], 200, 320 - thumbY, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
  }
  
  /**
   * Shop buy panel. Mode 0 is the item list, mode 1 the quantity picker, mode 2 the purchase
   * confirmation and mode 3 the outcome. The quantity picker also stays behind the dialogs for
   * item ids 8 to 17.
   */
  public final void drawBuyPanel(Image[][] images, Actor actor, byte result, int[] counts, byte[] items, byte mode, byte[][] cursor, Player player, String[][] texts, short[][][] modules, short[][][][] frames) {
    drawSprite(images[27], frames[27][6], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
    // The quantity view is used for mode 1, or for modes 2 and 3 when the item id is 8 to 17;
    // every other case, including mode 0, draws the list.
    if (mode != 0 && (mode != 2 && mode != 3 || items[cursor[0][0]] >= 8 && items[cursor[0][0]] <= 17)) {
      if (mode == 1 || (mode == 2 || mode == 3) && items[cursor[0][0]] >= 8 && items[cursor[0][0]] <= 17) {
        drawSprite(images[28], frames[28][this.logic.itemIcons[items[cursor[0][0]]]], 28, 260, modules[28], (byte)1, 0, 0, 0, 0, 240, 320);
        // Unit price from buyPrice(id, 1), shown next to the item name.
        drawText(texts[4][items[cursor[0][0]]] + "    " + this.logic.buyPrice(items[cursor[0][0]], 1), 52, 68, 20, 16646090, this.fonts[0]);
        drawText("Ch\u1ecdn S\u1ed1 l\u01b0\u1ee3ng:", 33, 94, 20, 16646090, this.fonts[0]);
        this.logic.drawAnim(actor.anims[7], 0, 0);
        // Engine variable 8 holds the quantity being chosen; the total below is buyPrice(id,
        // quantity).
        drawText("" + this.logic.vars[8], 114, 145, 17, 16646090, this.fonts[0]);
        drawText("T\u1ed5ng c\u1ed9ng t\u1ed5ng chi ph\u00ed:" + this.logic.buyPrice(items[cursor[0][0]], this.logic.vars[8]), 33, 199, 20, 16646090, this.fonts[0]);
        drawText("\u0110\u00e3 \u0111\u01b0\u1ee3c t\u1ed5 ch\u1ee9c:" + counts[items[cursor[0][0]]], 33, 226, 20, 16646090, this.fonts[0]);
        drawText("" + player.gold[0], 80, 264, 20, 16646090, this.fonts[0]);
      } 
    } else {
      this.logic.drawAnim(actor.anims[0], 0, 0);
      drawText("Gi\u00e1", 169, 43, 17, 16646090, this.fonts[0]);
      drawText("Hi\u1ec7n c\u00f3:" + counts[items[cursor[0][0]]], 123, 173, 20, 16646090, this.fonts[0]);
      drawSprite(images[27], frames[27][21], 0, 320 - (67 + 26 * cursor[0][1]), modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
      // List view: up to three rows from the first visible index, each with icon, name and unit
      // price.
      for (int i = 0; i < 3 && i < items.length; i++) {
        drawSprite(images[28], frames[28][this.logic.itemIcons[items[cursor[0][2] + i]]], 25, 320 - (67 + i * 26), modules[28], (byte)1, 0, 0, 0, 0, 240, 320);
        if (i == cursor[0][1]) {
          // Ids 18 to 27 are weapon grades and are coloured by colorForGrade(id - 18); ids 0 to 2
          // that are already owned (count 1) are dimmed; everything else uses the normal colour.
          drawOutlinedText(texts[4][items[cursor[0][2] + i]], 105, 68 + i * 26, 17, graphics, this.fonts[0], (items[cursor[0][2] + i] >= 18 && items[cursor[0][2] + i] <= 27) ? colorForGrade(items[cursor[0][2] + i] - 18) : ((items[cursor[0][2] + i] >= 0 && items[cursor[0][2] + i] <= 2 && counts[items[cursor[0][2] + i]] == 1) ? 4144959 : 16646090), 0);
        } else {
          drawText(texts[4][items[cursor[0][2] + i]], 105, 68 + i * 26, 17, (items[cursor[0][2] + i] >= 18 && items[cursor[0][2] + i] <= 27) ? colorForGrade(items[cursor[0][2] + i] - 18) : ((items[cursor[0][2] + i] >= 0 && items[cursor[0][2] + i] <= 2 && counts[items[cursor[0][2] + i]] == 1) ? 4144959 : 16646090), this.fonts[0]);
        } 
        drawText("" + this.logic.buyPrice(items[cursor[0][2] + i], 1), 169, 68 + i * 26, 17, 16646090, this.fonts[0]);
      } 
      this.logic.drawAnim(actor.anims[10], 25, -(67 + 26 * cursor[0][1]));
      drawScrollBar(images, 200, 49, cursor[0][0], items.length, modules, frames);
      // Ids from 18 up are weapons, described from weaponData by grade rather than from texts[5].
      if (items[cursor[0][0]] < 18) {
        drawWrappedText(graphics, texts[5][items[cursor[0][0]]], 16646090, 20, 198, 26, 205, this.fonts[0]);
      } else {
        drawWrappedText(graphics, "T\u1ea5n c\u00f4ng c\u01a1 s\u1edf" + this.logic.weaponData[items[cursor[0][0]] - 18][0] + "," + texts[3][items[cursor[0][0]] - 18], 16646090, 20, 198, 26, 205, this.fonts[0]);
      } 
      drawText("" + player.gold[0], 80, 264, 20, 16646090, this.fonts[0]);
      // In mode 0, result 1 and result 2 open prompt boxes over the list; their strings use "#n"
      // for the line break handled by drawWrappedText.
      if (mode == 0 && result == 1) {
        drawSprite(images[27], frames[27][20], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
        drawSprite(images[27], frames[27][10], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
        drawWrappedText(graphics, "\u60f3\u628a\u6240\u6709\u9053\u5177\u7684\u6570#n\u91cf\u4e0a\u9650\u5347\u81f3999\u5417\uff1f", 16646090, 47, 126, 28, 151, this.fonts[0]);
        drawSprite(images[27], frames[27][16], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
        drawSprite(images[27], frames[27][47], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
      } else if (mode == 0 && result == 2) {
        drawSprite(images[27], frames[27][20], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
        drawSprite(images[27], frames[27][10], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
        drawWrappedText(graphics, "\u60a8\u7b49\u7ea7\u5373\u5c06\u8fbe\u5230\u4e0a#n\u9650\uff0c\u63d0\u5347\u4e0a\u9650\u5417\uff1f", 16646090, 47, 126, 28, 151, this.fonts[0]);
        drawSprite(images[27], frames[27][16], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
        drawSprite(images[27], frames[27][47], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
      } 
      // Footer hint about key 0, placed one line above the bottom edge.
      drawText("Phi\u0301m 0 = Mua v\u00e0ng", 120, 320 - this.lineHeight + 2, 17, 16646090, this.fonts[0]);
    } 
    // Purchase confirmation showing the chosen quantity, the item and player.gold[1] as the total.
    if (mode == 2) {
      drawSprite(images[27], frames[27][20], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
      drawSprite(images[27], frames[27][11], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
      drawText("B\u1ea1n mua" + this.logic.vars[8] + "l\u00e0 :", 120, 93, 17, 16646090, this.fonts[0]);
      drawSprite(images[28], frames[28][this.logic.itemIcons[items[cursor[0][0]]]], 59, 201, modules[28], (byte)1, 0, 0, 0, 0, 240, 320);
      drawText(texts[4][items[cursor[0][0]]], 87, 119, 20, 16646090, this.fonts[0]);
      drawText("T\u1ed5ng gi\u00e1:" + player.gold[1], 120, 145, 17, 16646090, this.fonts[0]);
      drawText("Ch\u1eafc ch\u1eafn \u0111\u1ec3 mua n\u00f3?", 120, 171, 17, 16646090, this.fonts[0]);
      drawSprite(images[27], frames[27][45], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
      drawSprite(images[27], frames[27][47], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
    } 
    if (mode == 3) {
      drawSprite(images[27], frames[27][20], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
      drawSprite(images[27], frames[27][10], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
      // Outcome messages indexed by result 0 to 4; only result 3 has two lines, which are drawn as
      // a pair.
      String[][] messages = { { "Mua th\u00e0nh c\u00f4ng" }, { "Thi\u1ebfu ti\u1ec1n" }, { "\u0110\u1ea1t t\u1ed1i \u0111a mang" }, { "Mua th\u00e0nh c\u00f4ng", "C\u00f3 t\u1ef1 \u0111\u1ed9ng" }, { "\u0110\u01b0\u1ee3c b\u1eadt" } };
      if (result == 3) {
        drawText(messages[result][0], 120, 126, 17, 16646090, this.fonts[0]);
        drawText(messages[result][1], 120, 154, 17, 16646090, this.fonts[0]);
      } else {
        drawText(messages[result][0], 120, 144, 17, 16646090, this.fonts[0]);
      } 
      drawSprite(images[27], frames[27][16], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
    } 
  }
  
  /**
   * Shop sell panel with the same four modes as drawBuyPanel, over one list in which indices below
   * items.length are items and later indices are weapons.
   */
  public final void drawSellPanel(Image[][] images, Actor actor, byte result, int[] counts, byte[] items, byte[] list, byte[][] weapons, byte mode, byte[][] cursor, Player player, String[][] texts, short[][][] modules, short[][][][] frames) {
    drawSprite(images[27], frames[27][7], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
    // The selected position, not the stored value, decides whether the entry is a weapon.
    boolean isWeapon = cursor[0][0] >= items.length;
    // Weapons are shown as their kind's entry (kind + 18) in the icon and name tables; plain items
    // use their own id.
    int itemId = isWeapon ? (weapons[list[cursor[0][0]]][1] + 18) : list[cursor[0][0]];
    // Weapons are priced and described by their weapon index; items by their item id.
    int priceId = isWeapon ? list[cursor[0][0]] : itemId;
    // As in the buy panel, the quantity view is used for mode 1 or for modes 2 and 3 on non-weapon
    // ids 8 to 17; everything else shows the list.
    if (mode != 0 && (mode != 2 && mode != 3 || !isWeapon && list[cursor[0][0]] >= 8 && list[cursor[0][0]] <= 17)) {
      if (mode == 1 || (mode == 2 || mode == 3) && itemId >= 8 && itemId <= 17) {
        drawSprite(images[28], frames[28][this.logic.itemIcons[itemId]], 28, 260, modules[28], (byte)1, 0, 0, 0, 0, 240, 320);
        drawText(texts[4][itemId] + "    " + this.logic.sellPrice(0, (byte)priceId, 1), 52, 68, 20, 16646090, this.fonts[0]);
        drawText("Xin vui l\u00f2ng ch\u1ecdn s\u1ed1 l\u01b0\u1ee3ng b\u00e1n:", 33, 94, 20, 16646090, this.fonts[0]);
        this.logic.drawAnim(actor.anims[7], 0, 0);
        drawText("" + this.logic.vars[8], 114, 145, 17, 16646090, this.fonts[0]);
        drawText("T\u1ed5ng s\u1ed1 gi\u00e1:" + this.logic.sellPrice(0, (byte)priceId, this.logic.vars[8]), 33, 199, 20, 16646090, this.fonts[0]);
        drawText("Ch\u1ee7 hi\u1ec7n t\u1ea1i:" + counts[list[cursor[0][0]]], 33, 226, 20, 16646090, this.fonts[0]);
        drawText("" + player.gold[0], 80, 264, 20, 16646090, this.fonts[0]);
      } 
    } else {
      this.logic.drawAnim(actor.anims[0], 0, 0);
      drawText("Gi\u00e1", 169, 43, 17, 16646090, this.fonts[0]);
      if (isWeapon) {
        drawText("Hi\u1ec7n c\u00f3:" + counts[18 + weapons[list[cursor[0][0]]][1]], 123, 173, 20, 16646090, this.fonts[0]);
      } else {
        drawText("Hi\u1ec7n c\u00f3:" + counts[list[cursor[0][0]]], 123, 173, 20, 16646090, this.fonts[0]);
      } 
      drawSprite(images[27], frames[27][21], 0, 320 - (67 + 26 * cursor[0][1]), modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
      // Unlike the buy list, the row loop stops at the end of the combined list.
      for (int i = 0; i < 3 && cursor[0][2] + i < list.length; i++) {
        boolean rowIsWeapon = cursor[0][2] + i >= items.length;
        int rowItem = rowIsWeapon ? (weapons[list[cursor[0][2] + i]][1] + 18) : list[cursor[0][2] + i];
        int rowPriceId;
        if (rowIsWeapon) {
          rowPriceId = list[cursor[0][2] + i];
        } else {
          rowPriceId = rowItem;
        } 
        drawSprite(images[28], frames[28][this.logic.itemIcons[rowItem]], 25, 320 - (67 + i * 26), modules[28], (byte)1, 0, 0, 0, 0, 240, 320);
        if (i == cursor[0][1]) {
          // Weapon rows are coloured by their kind through colorForGrade; item rows use the normal
          // colour.
          drawOutlinedText(texts[4][rowItem], 105, 68 + i * 26, 17, graphics, this.fonts[0], rowIsWeapon ? colorForGrade(weapons[rowPriceId][1]) : 16646090, 0);
        } else {
          drawText(texts[4][rowItem], 105, 68 + i * 26, 17, rowIsWeapon ? colorForGrade(weapons[rowPriceId][1]) : 16646090, this.fonts[0]);
        } 
        // The first sellPrice argument tells weapon (1) from item (0); the price is for one unit.
        drawText("" + this.logic.sellPrice(rowIsWeapon ? 1 : 0, (byte)rowPriceId, 1), 169, 68 + i * 26, 17, 16646090, this.fonts[0]);
      } 
      this.logic.drawAnim(actor.anims[10], 25, -(67 + 26 * cursor[0][1]));
      drawScrollBar(images, 200, 49, cursor[0][0], list.length, modules, frames);
      // Weapons show base attack and kind description; items show their description text.
      if (isWeapon) {
        drawWrappedText(graphics, "T\u1ea5n c\u00f4ng c\u01a1 s\u1edf" + this.logic.baseAttack[priceId] + "," + texts[3][weapons[priceId][1]], 16646090, 20, 198, 26, 205, this.fonts[0]);
      } else {
        drawWrappedText(graphics, texts[5][itemId], 16646090, 20, 198, 26, 205, this.fonts[0]);
      } 
      drawText("" + player.gold[0], 80, 264, 20, 16646090, this.fonts[0]);
    } 
    if (mode == 2) {
      drawSprite(images[27], frames[27][20], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
      drawSprite(images[27], frames[27][11], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
      drawText("B\u1ea1n b\u00e1n" + this.logic.vars[8] + "l\u00e0 :", 120, 93, 17, 16646090, this.fonts[0]);
      drawSprite(images[28], frames[28][this.logic.itemIcons[itemId]], 59, 201, modules[28], (byte)1, 0, 0, 0, 0, 240, 320);
      drawText(texts[4][itemId], 87, 119, 20, 16646090, this.fonts[0]);
      drawText("T\u1ed5ng gi\u00e1:" + player.gold[1], 120, 145, 17, 16646090, this.fonts[0]);
      drawText("X\u00e1c \u0111\u1ecbnh b\u00e1n?", 120, 171, 17, 16646090, this.fonts[0]);
      drawSprite(images[27], frames[27][46], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
      drawSprite(images[27], frames[27][47], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
    } 
    if (mode == 3) {
      drawSprite(images[27], frames[27][20], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
      drawSprite(images[27], frames[27][10], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
      // Outcome messages indexed by result 0 and 1; result 1 has two lines.
      String[][] messages = { { "B\u00e1n th\u00e0nh c\u00f4ng" }, { "Thi\u1ebft b\u1ecb trong", "Kh\u00f4ng \u0111\u01b0\u1ee3c b\u00e1n" } };
      if (result == 1) {
        drawText(messages[result][0], 120, 126, 17, 16646090, this.fonts[0]);
        drawText(messages[result][1], 120, 154, 17, 16646090, this.fonts[0]);
      } else {
        drawText(messages[result][0], 120, 144, 17, 16646090, this.fonts[0]);
      } 
      drawSprite(images[27], frames[27][16], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
    } 
  }
  
  /**
   * Area map. rooms holds 4 bytes per room (size index, x, y, fourth byte not read here),
   * roomSizes holds width and height pairs, and doors holds triples {x, y, flags} per room. Each
   * map cell is 16 pixels, with (mapX, mapY) at screen (113, 142) and y increasing upward.
   */
  public final void drawMap(Image[][] images, int mode, Actor actor, byte[][][] markers, byte[] rooms, byte[][] doors, byte[] visited, byte[] roomSizes, int playerX, int playerY, int mapX, int mapY, short[][][] modules, short[][][][] frames) {
    drawSprite(images[27], frames[27][18], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
    graphics.setColor(13673568);
    // Map drawing is clipped to the map window at (21, 33), 202×206.
    graphics.setClip(21, 33, 202, 206);
    // First pass paints a border 2 pixels larger on every side for every room, so neighbouring
    // rooms drawn in the second pass keep a separating outline.
    for (int i = 0; i < rooms.length; i += 4) {
      byte w = roomSizes[rooms[i] << 1];
      byte h = roomSizes[(rooms[i] << 1) + 1];
      graphics.setColor(16777215);
      // Room left = 113 + (x - mapX)·16 and top = 142 - (y - mapY + h)·16. For example, a 2×1 room
      // at (mapX+1, mapY) covers x 129 to 160 and y 126 to 141, before the 2-pixel border.
      graphics.fillRect(113 + (rooms[i + 1] - mapX << 4) - 2, 142 - (rooms[i + 2] - mapY + h << 4) - 2, (w << 4) + 4, (h << 4) + 4);
    } 
    for (int i = 0; i < rooms.length; i += 4) {
      byte w = roomSizes[rooms[i] << 1];
      byte h = roomSizes[(rooms[i] << 1) + 1];
      graphics.setColor(4144959);
      // Unvisited rooms are dimmed; visited rooms get the base colour and are then overridden by
      // marker lists 0, 1 and 2 in that order, so the last matching list wins.
      if (visited[i / 4] == 1)
        graphics.setColor(40764); 
      if (visited[i / 4] == 1) {
        // markers[k][area] lists room indices for this area; the colours match the legend drawn in
        // mode 0.
        if (Tools.indexOfByte((byte)(i / 4), markers[0][this.logic.area]) >= 0)
          graphics.setColor(16711680); 
        if (Tools.indexOfByte((byte)(i / 4), markers[1][this.logic.area]) >= 0)
          graphics.setColor(16758528); 
        if (Tools.indexOfByte((byte)(i / 4), markers[2][this.logic.area]) >= 0)
          graphics.setColor(4044011); 
      } 
      graphics.fillRect(113 + (rooms[i + 1] - mapX << 4), 142 - (rooms[i + 2] - mapY + h << 4), w << 4, h << 4);
      // Only visited rooms get an outline.
      if (visited[i / 4] == 1) {
        graphics.setColor(16777215);
        graphics.drawRect(113 + (rooms[i + 1] - mapX << 4), 142 - (rooms[i + 2] - mapY + h << 4), w << 4, h << 4);
      } 
    } 
    for (int i = 0; i < rooms.length; i += 4) {
      // Doors are drawn only for visited rooms. Flag bit 8 draws a vertical mark on the cell's
      // right edge, 4 on its left edge, 1 on its top edge and 2 on its bottom edge; each mark is
      // inset 3 pixels and has short end caps.
      for (int j = 0; j < doors[i / 4].length; j += 3) {
        if (visited[i / 4] != 0) {
          byte doorX = doors[i / 4][j];
          byte doorY = doors[i / 4][j + 1];
          if ((doors[i / 4][j + 2] & 8) == 8) {
            int x1;
            int x2 = x1 = 113 + (rooms[i + 1] + doorX + 1 - mapX << 4);
            int y1 = 142 - (rooms[i + 2] + doorY + 1 - mapY << 4) + 3;
            int y2 = 142 - (rooms[i + 2] + doorY - mapY << 4) - 3;
            graphics.setColor(24710);
            graphics.drawLine(x1, y1, x2, y2);
            graphics.setColor(16777215);
            graphics.drawLine(x1 - 1, y1, x1 + 1, y1);
            graphics.drawLine(x1 - 1, y2, x1 + 1, y2);
          } 
          if ((doors[i / 4][j + 2] & 4) == 4) {
            int x1;
            int x2 = x1 = 113 + (rooms[i + 1] + doorX - mapX << 4);
            int y1 = 142 - (rooms[i + 2] + doorY + 1 - mapY << 4) + 3;
            int y2 = 142 - (rooms[i + 2] + doorY - mapY << 4) - 3;
            graphics.setColor(24710);
            graphics.drawLine(x1, y1, x2, y2);
            graphics.setColor(16777215);
            graphics.drawLine(x1 - 1, y1, x1 + 1, y1);
            graphics.drawLine(x1 - 1, y2, x1 + 1, y2);
          } 
          if ((doors[i / 4][j + 2] & 1) == 1) {
            int x1 = 113 + (rooms[i + 1] + doorX - mapX << 4) + 3;
            int x2 = 113 + (rooms[i + 1] + doorX + 1 - mapX << 4) - 3;
            int y1;
            int y2 = y1 = 142 - (rooms[i + 2] + doorY + 1 - mapY << 4);
            graphics.setColor(24710);
            graphics.drawLine(x1, y1, x2, y2);
            graphics.setColor(16777215);
            graphics.drawLine(x1, y1, x1, y2);
            graphics.drawLine(x2, y1, x2, y2);
          } 
          if ((doors[i / 4][j + 2] & 2) == 2) {
            int x1 = 113 + (rooms[i + 1] + doorX - mapX << 4) + 3;
            int x2 = 113 + (rooms[i + 1] + doorX + 1 - mapX << 4) - 3;
            int y1;
            int y2 = y1 = 142 - (rooms[i + 2] + doorY - mapY << 4);
            graphics.setColor(24710);
            graphics.drawLine(x1, y1, x2, y2);
            graphics.setColor(16777215);
            graphics.drawLine(x1, y1, x1, y2);
            graphics.drawLine(x2, y1, x2, y2);
          } 
        } 
      } 
    } 
    graphics.setColor(16711680);
    // Player position in world pixels is scaled so that one 240×320 screen equals one 16-pixel
    // cell; for example, playerX 360 maps to 5760/240 = 24 pixels, 1.5 cells right of the map
    // origin.
    graphics.fillRect(113 + ((playerX << 4) / 240 - (mapX << 4)), 320 - ((playerY << 4) / 320 - (mapY << 4)) - 178, 2, 2);
    Tools.drawCursor(113 + ((playerX << 4) / 240 - (mapX << 4)), 320 - ((playerY << 4) / 320 - (mapY << 4)) - 178, this.cursorFrame, 16777215, graphics);
    // Advances the cursor animation step after each use.
    this.cursorFrame += 2;
    if (this.cursorFrame > 10)
      this.cursorFrame = 2; 
    // Mode 0 (full map view) adds a legend in the marker colours, the area's exploration
    // percentage (anchor 33, BOTTOM|HCENTER) and the footer, then returns.
    if (mode == 0) {
      fillRect(0, 257, 240, 63, 0);
      graphics.setColor(16711680);
      graphics.fillRect(2, 276, 12, 12);
      graphics.setColor(4044011);
      graphics.fillRect(62, 276, 12, 12);
      graphics.setColor(16758528);
      graphics.fillRect(122, 276, 12, 12);
      graphics.setColor(13673568);
      graphics.drawString("BOSS", 17, 276, 20);
      graphics.drawString("L\u01b0u tr\u1eef", 77, 276, 20);
      graphics.drawString("Cung c\u1ea5p", 137, 276, 20);
      graphics.drawString("Kh\u00e1m ph\u00e1 c\u00e1c m\u1ee9c \u0111\u1ed9 hi\u1ec7n t\u1ea1i:" + this.logic.explorePercent[this.logic.area] + "%", 120, 319, 33);
      drawSprite(images[27], frames[27][48], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
      this.logic.drawAnim(actor.anims[5], 0, 0);
      return;
    } 
    // Mode 1 shows only a hint telling how to open the map.
    if (mode == 1)
      drawText("B\u1ea5m ph\u00edm 0 \u0111\u1ec3 xem b\u1ea3n \u0111\u1ed3", 120, 260, 17, 16777215, this.fonts[0]); 
  }
  
  /**
   * Boss information card for boss ids 12 to 19: name and recommended level, and for ids up to 18
   * also the weapon grade, attack range and magic type.
   */
  public final void drawBossInfo(Image[][] images, Actor actor, byte boss, int grade, short[][][] modules, short[][][][] frames) {
    drawSprite(images[27], frames[27][12], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
    this.logic.drawAnim(actor.anims[4], 0, 0);
    String[][] bossInfo = { { "Tr\u01b0\u1edfng ph\u00f2ng: basilic", "\u0110\u1ec1 ngh\u1ecb C\u1ea5p: 12", 
          "C\u0103n c\u1ee9 t\u1ea5n c\u00f4ng: 48 \n 72" }, { "Tr\u01b0\u1edfng ph\u00f2ng: Gatekeeper", 
          "\u0110\u1ec1 ngh\u1ecb C\u1ea5p: 25", "C\u0103n c\u1ee9 t\u1ea5n c\u00f4ng: 96 \n 144" }, { "Tr\u01b0\u1edfng ph\u00f2ng: Magician", 
          "\u0110\u1ec1 ngh\u1ecb C\u1ea5p: 31", "T\u1ea5n c\u00f4ng c\u01a1 s\u1edf: 160 \n 240" }, { "Tr\u01b0\u1edfng ph\u00f2ng: Count", 
          "\u0110\u1ec1 ngh\u1ecb C\u1ea5p: 37", "T\u1ea5n c\u00f4ng c\u01a1 s\u1edf: 192 \n 288" }, { "Tr\u01b0\u1edfng ph\u00f2ng: h\u1ed3 b\u01a1i m\u00e1u qu\u00e1i v\u1eadt", 
          "\u0110\u1ec1 ngh\u1ecb C\u1ea5p: 50", "T\u1ea5n c\u00f4ng c\u01a1 s\u1edf: 240 \n 360" }, { "Tr\u01b0\u1edfng ph\u00f2ng: the Devil v\u00e0 c\u00e1i ch\u1ebft", 
          "\u0110\u1ec1 ngh\u1ecb C\u1ea5p: 57", "T\u1ea5n c\u00f4ng c\u01a1 s\u1edf: 288 \n 432" }, { "Tr\u01b0\u1edfng ph\u00f2ng: Devil Count", 
          "\u0110\u1ec1 ngh\u1ecb C\u1ea5p: 65", "T\u1ea5n c\u00f4ng c\u01a1 s\u1edf: 240 \n 360" }, { "Tr\u01b0\u1edfng ph\u00f2ng: c\u00e1c qu\u1ef7 d\u1eef", 
          "\u0110\u1ec1 ngh\u1ecb C\u1ea5p: 90", "" } };
    // The table is indexed by boss - 12, so boss must be 12 to 19.
    drawOutlinedText(bossInfo[boss - 12][0], 120, 90, 17, graphics, this.fonts[0], 16646090, 0);
    setTextStyle(16646090, this.fonts[0]);
    graphics.drawString(bossInfo[boss - 12][1], 120, 114, 17);
    // With ids from 12, this test passes for 12 to 18; id 19 shows only the name and level.
    if (boss >= 1 && boss <= 18) {
      graphics.drawString("L\u00e3nh \u0111\u1ea1o thu\u1ed9c:", 40, 138, 20);
      // Grade name from the engine's text table, in the grade's colour; the magic name is picked
      // through weaponData[grade][12].
      drawText(this.logic.texts[1][0][1][grade], 120, 162, 17, colorForGrade(grade), this.fonts[0]);
      drawText(bossInfo[boss - 12][2], 120, 186, 17, 16711680, this.fonts[0]);
      drawText("Magic:" + this.logic.texts[1][0][2][this.logic.weaponData[grade][12]], 120, 210, 17, 4044011, this.fonts[0]);
    } 
  }
  
  /**
   * Ending text: six lines centred on x 120, starting four line heights above y 160 and spaced one
   * line height apart, clipped above the bottom bar at y 295.
   */
  public final void drawEnding(int mode) {
    graphics.setColor(13673568);
    graphics.setFont(this.fonts[0]);
    graphics.setClip(0, 0, 240, 295);
    String[] lines = { "Ch\u00fac m\u1eebng b\u1ea1n \u0111\u00e3 gi\u1ea3i ph\u00f3ng m\u1eb7t b\u1eb1ng c\u1ee7a b\u1ea1n, thi\u00ean th\u1ea7n \u0111\u1ecba ng\u1ee5c", 
        "T\u1ea1i sao \u0111\u1ebfn, Emilia h\u1ecdc", 
        "Tr\u00ean th\u1ef1c t\u1ebf, n\u01a1i t\u1ea5t c\u1ea3 b\u00ed \u1ea9n n\u00e0y", 
        "cu\u1ed1i c\u00f9ng s\u1ebd \u0111\u01b0\u1ee3c gi\u1ea3i quy\u1ebft, cho \u0111\u00e1m tang", 
        "L\u00e0m th\u1ebf n\u00e0o, xin vui l\u00f2ng ti\u1ebfp t\u1ee5c t\u1eadp trung v\u00e0o gi\u1ea3i tr\u00ed Trung Qu\u1ed1c", 
        "Kh\u00f4ng d\u00e2y \"qu\u1ef7 Demon ghi b\u1ed1n.\"" };
    for (int i = 0; i < lines.length; i++)
      drawText(lines[i], 120, 160 - (this.lineHeight << 2) + this.lineHeight * i, 17, 13673568, this.fonts[0]); 
    // Mode 0 adds the skip hint in the bottom bar.
    if (mode == 0) {
      fillRect(0, 290, 240, 30, 0);
      drawText("B\u1ea5m ph\u00edm 0 \u0111\u1ec3 b\u1ecf qua", 120, 295, 17, 16777215, this.fonts[0]);
    } 
  }
  
  /**
   * Confirmation box over the bottom 76 pixels, warning that a new game replaces the existing
   * save, with soft-key labels in the corners.
   */
  public final void drawOverwritePrompt() {
    fillRect(0, 244, 240, 76, 0);
    drawRect(0, 244, 239, 75, 16646090);
    String[] lines = { "C\u00e1c tr\u00f2 ch\u01a1i m\u1edbi s\u1ebd x\u00f3a file c\u0169", "B\u1ea1n c\u00f3 ch\u1eafc ch\u1eafn?" };
    for (int i = 0; i < lines.length; i++)
      drawText(lines[i], 120, 254 + i * 22, 17, 16646090, this.fonts[0]); 
    // Left soft-key label anchored TOP|LEFT (20); the right label below uses TOP|RIGHT (24), so it
    // ends 5 pixels from the right edge.
    drawText("C\u00f3", 5, 320 - this.lineHeight, 20, 16646090, this.fonts[0]);
    drawText("Kh\u00f4ng", 240 - 5, 320 - this.lineHeight, 24, 16646090, this.fonts[0]);
  }
  
  /**
   * Full-screen game-over box; kind 0 and 1 select which pair of lines to show.
   */
  public final void drawGameOver(Image[][] images, byte kind, short[][][] modules, short[][][][] frames) {
    fillRect(0, 0, 240, 320, 0);
    drawSprite(images[27], frames[27][10], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
    String[][] lines = { { "Game over", "Ti\u1ebfp t\u1ee5c kh\u00f4ng?" }, { "Vi\u1ec7c s\u1eed d\u1ee5ng", "D\u01b0\u1ee3c Ph\u1ee5c Sinh?" } };
    // The loop bound is the number of rows (2), which equals the number of lines in each row.
    for (int i = 0; i < lines.length; i++)
      drawText(lines[kind][i], 120, 122 + i * 24, 17, 16646090, this.fonts[0]); 
    drawSprite(images[27], frames[27][16], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
    drawSprite(images[27], frames[27][47], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
  }
  
  /**
   * Draws the dialog layer for event eventId (0 or less draws nothing). events[eventId][1] is the
   * event kind, events[eventId][2] selects the script, and engine variable 43 is the current line.
   * textVisible and blink control the text box and its prompt animation.
   */
  public final void drawDialog(Actor actor, Actor overlay, short textVisible, short blink, int eventId, byte[][] events, String[][][][] dialogs, Image[][] images, short[][][] modules, short[][][][] frames) {
    if (eventId > 0) {
      drawText(this.scrollText, -20, -30, 24, 16711680, this.fonts[0]);
      // Kind 0 shows only an animation above the player, 80 units higher in y.
      if (events[eventId][1] == 0) {
        this.logic.drawAnim(actor.anims[5], this.logic.player.x, this.logic.player.y + 80);
        return;
      } 
      // Kind 8 reads the line from dialogs[0][0]; with textVisible 0 nothing is drawn.
      if (events[eventId][1] == 8) {
        String text = dialogs[0][0][events[eventId][2]][this.logic.vars[43]];
        if (textVisible > 0) {
          drawSprite(images[27], frames[27][49], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
          // The prompt animation is drawn only when blink is 0, which makes it flash as the caller
          // toggles blink.
          if (blink == 0)
            this.logic.drawAnim(overlay.anims[6], 0, 0); 
          setTextStyle(16646090, this.fonts[0]);
          drawWrappedText(graphics, text, 16646090, 10, 172, 21, 225, this.fonts[0]);
          return;
        } 
      } else if (events[eventId][1] == 9) {
        if (this.logic.dialogState[0] == 7) {
          drawSprite(images[27], frames[27][20], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
          // Events 128 and 129 list their lines from dialogs[0][1]; event 160 and events 116 to
          // 125 draw their own content; other kind-9 events draw only the box frames.
          if (eventId != 128 && eventId != 129) {
            if (eventId == 160) {
              drawSprite(images[27], frames[27][20], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
              drawSprite(images[27], frames[27][12], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
              drawText("San l\u1ea5p m\u1eb7t b\u1eb1ng khu v\u1ef1c v\u1edbi kinh nghi\u1ec7m 5 l\u1ea7n!", 120, 90, 17, 16646090, this.fonts[0]);
              // Event 160 adds an extra line for target areas 6, 14 and 19; player.gold[1] is
              // shown as the cost.
              if (this.logic.targetArea[0] == 6) {
                drawText("\u0110\u1ed1i v\u1edbi 15-30 \u0111\u1ed9", 120, 114, 17, 16646090, this.fonts[0]);
              } else if (this.logic.targetArea[0] == 14) {
                drawText("\u0110\u1ed1i v\u1edbi 45 \n 60 \u0111\u1ed9", 120, 114, 17, 16646090, this.fonts[0]);
              } else if (this.logic.targetArea[0] == 19) {
                drawText("\u0110\u1ed1i v\u1edbi 70 \n 90 \u0111\u1ed9", 120, 114, 17, 16646090, this.fonts[0]);
              } 
              drawText("M\u1ed7i m\u1ee5c c\u00f3 th\u1ec3 c\u00f3", 120, 138, 17, 16646090, this.fonts[0]);
              drawText("5 ph\u00fat c\u1ee7a th\u1eddi gian san l\u1ea5p m\u1eb7t b\u1eb1ng", 120, 162, 17, 16646090, this.fonts[0]);
              drawText("C\u1ea7n ph\u1ea3i chi ti\u00eau:" + this.logic.player.gold[1], 120, 186, 17, 16646090, this.fonts[0]);
              drawText("N\u00f3 ngay l\u1eadp t\u1ee9c v\u00e0o?", 120, 210, 17, 16646090, this.fonts[0]);
            } else if (eventId >= 116 && eventId <= 125) {
              drawSprite(images[27], frames[27][12], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
              // Events 116 to 125 map to weapon grades 0 to 9, which pick the name, colour and
              // description; the attack values come from engine variable 12.
              int grade = eventId - 116;
              drawText("Truy c\u1eadp v\u00e0o c\u00e1c v\u0169 kh\u00ed m\u1edbi:", 40, 90, 20, 16646090, this.fonts[0]);
              drawText(dialogs[1][0][1][grade], 120, 114, 17, colorForGrade(grade), this.fonts[0]);
              drawWrappedText(graphics, "T\u1ea5n c\u00f4ng c\u01a1 s\u1edf" + this.logic.baseAttack[this.logic.vars[12]] + "," + dialogs[1][0][3][grade], 16646090, 40, 138, 24, 160, this.fonts[0]);
              // The second attack figure is three times baseAttack, with no level percentage
              // applied.
              drawText("To\u00e0n l\u1edbp t\u1ea5n c\u00f4ng l\u1ef1c:" + this.logic.baseAttack[this.logic.vars[12]] * 3, 40, 186, 20, 16646090, this.fonts[0]);
              drawText("C\u00f3 hay kh\u00f4ng c\u00e1c thi\u1ebft b\u1ecb ?", 120, 210, 17, 16646090, this.fonts[0]);
            } 
          } else {
            drawSprite(images[27], frames[27][20], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
            drawSprite(images[27], frames[27][10], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
            for (int i = 0; i < dialogs[0][1][events[eventId][2]].length; i++)
              drawText(dialogs[0][1][events[eventId][2]][i], 120, 126 + i * 26, 17, 16646090, this.fonts[0]); 
          } 
          drawSprite(images[27], frames[27][16], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
          drawSprite(images[27], frames[27][47], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
          return;
        } 
      } else if ((events[eventId][1] >= 1 && events[eventId][1] <= 6) || events[eventId][1] == 16 || events[eventId][1] == 15) {
        int group = 0;
        // Maps the event kind to its dialog group in dialogs: 1→2, 2→4, 3→5, 4→6, 5→7, 6→8, 15→3;
        // kind 16 has no case and uses group 0.
        switch (events[eventId][1]) {
          case 1:
            group = 2;
            break;
          case 2:
            group = 4;
            break;
          case 3:
            group = 5;
            break;
          case 4:
            group = 6;
            break;
          case 5:
            group = 7;
            break;
          case 6:
            group = 8;
            break;
          case 15:
            group = 3;
            break;
          default:
            break;
        } 
        // When the text box is hidden, only the overlay animation 9 is drawn.
        if (textVisible == 0) {
          this.logic.drawAnim(overlay.anims[9], 0, 0);
          return;
        } 
        drawSprite(images[27], frames[27][49], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
        if (blink == 0)
          this.logic.drawAnim(overlay.anims[6], 0, 0); 
        setTextStyle(16646090, this.fonts[0]);
        // Event 167 of kind 16 shows a hint chosen by records[10] instead of a script line.
        if (events[eventId][1] == 16 && eventId == 167) {
          drawWrappedText(graphics, this.logic.hintTexts[this.logic.records[10]][0], 16646090, 10, 172, 21, 225, this.fonts[0]);
          return;
        } 
        // Field 0 of each script line is a portrait frame number parsed from text; a negative
        // value draws no portrait, and a non-numeric value throws NumberFormatException.
        short portrait = Short.parseShort(dialogs[group][events[eventId][2]][this.logic.vars[43]][0]);
        if (portrait >= 0)
          drawSprite(images[31], frames[31][portrait], 0, 320, modules[31], (byte)1, 0, 0, 0, 0, 240, 320); 
        String[][] lines = dialogs[group][events[eventId][2]];
        drawWrappedText(graphics, lines[this.logic.vars[43]][1], 16646090, 10, 172, 21, 225, this.fonts[0]);
      } 
    } 
  }
  
  // Tints the whole screen with the given colour; an alpha of 255 or more paints it opaque.
  public static void drawOverlay(int alpha, int color, int x, int y, int width, int height, Graphics target) {
    // Polygon corners (0,0), (240,0), (240,320), (0,320), given as separate x and y arrays.
    int[][] corners = { { 0, 240, 240, 0 }, { 0, 0, 320, 320 } };
    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
    graphics.setClip(0, 0, 240, 320);
    if (alpha < 255) {
      // The ARGB value puts alpha in the top byte; for example, alpha 128 yields half-transparent
      // colour through DirectGraphics.
      directGraphics.fillPolygon(corners[0], 0, corners[1], 0, 4, (alpha << 24) + color);
      return;
    } 
    graphics.setColor(color);
    graphics.fillRect(0, 0, 240, 320);
  }
  
  // Converts a tick count (80 ms per tick) into hours, minutes and seconds.
  public final int[] splitTime(int ticks) {
    int[] time = { 0, 0, 0 };
    // For example, 50000 ticks is 4000 seconds, which gives 1 hour, 6 minutes and 40 seconds.
    // ticks·80 overflows int above about 26.8 million ticks.
    int seconds = ticks * 80 / 1000;
    time[0] = seconds / 3600;
    time[1] = (seconds - time[0] * 3600) / 60;
    time[2] = seconds - time[0] * 3600 - time[1] * 60;
    return time;
  }
  
  /**
   * Left-pads values below 10 with "0" so times read as "05:09".
   */
  private static String twoDigits(int value) {
    return ((value < 10) ? "0" : "") + value;
  }
  
  /**
   * Options screen showing the music volume as four bars of rising height, with as many bars
   * filled as the current volume level.
   */
  public final void drawOptions(Image[][] images, SoundPlayer sound, short[][][] modules, short[][][][] frames) {
    drawSprite(images[27], frames[27][0], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
    graphics.setFont(this.fonts[0]);
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(16646090);
    // The bars start right after the measured width of the label, so they follow the label in any
    // font.
    int labelWidth = this.fonts[0].stringWidth("Nh\u1ea1c n\u1ec1n:");
    graphics.drawString("Thi\u1ebft l\u1eadp T\u00f9y ch\u1ecdn", 120, 40, 17);
    graphics.drawString("Nh\u1ea1c n\u1ec1n:", 46, 150, 20);
    byte volume = SoundPlayer.getVolume((byte)1);
    int barX = labelWidth + 46;
    graphics.setColor(16646090);
    // Shared bottom line for the bars, 3 pixels above the label's bottom.
    int barBottom = 150 + this.fonts[0].getHeight() - 3;
    // Bar i is 4 pixels wide at x barX + 5i and (i+1)·4 pixels tall, so the heights are 4, 8, 12
    // and 16.
    for (int i = 0; i < 4; i++)
      graphics.drawRect(barX + i * 5, barBottom - (i + 1 << 2), 4, i + 1 << 2); 
    graphics.setColor(16646090);
    // SoundPlayer.getVolume gives the number of filled bars; for example, volume 2 fills the two
    // shortest.
    for (int i = 0; i < volume; i++)
      graphics.fillRect(barX + i * 5, barBottom - (i + 1 << 2), 4, i + 1 << 2); 
    graphics.setClip(0, 0, 240, 320);
    drawSprite(images[27], frames[27][48], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
  }
  
  /**
   * Help pages: page 0 lists the controls, page 1 shows a wrapped story text, and every page gets
   * a "page/count" footer with the arrow animation.
   */
  public final void drawTutorial(Image[][] images, Actor actor, int page, int pageCount, short[][][] modules, short[][][][] frames) {
    drawSprite(images[27], frames[27][0], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
    switch (page) {
      case 0:
        {
          graphics.setFont(this.fonts[0]);
          graphics.setClip(0, 0, 240, 320);
          graphics.setColor(16646090);
          String[] lines = { "Ch\u1ea1y kho\u1ea3ng 4,6 ---", "5 --- v\u0169 kh\u00ed t\u1ea5n c\u00f4ng", 
              "Quay l\u1ea1i n\u00e9 tr\u00e1nh c\u00e1c cu\u1ed9c t\u1ea5n c\u00f4ng c\u1ee7a", 
              "2 --- nh\u1ea3y l\u00ean", 
              "\u0110o\u1ea1n \u0111\u01b0\u1eddng n\u1ed1i nh\u1ea3y kho\u1ea3ng 1,3 ---", 
              "Th\u1ee9 hai nh\u1ea3y tr\u00ean kh\u00f4ng c\u00f3 th\u1ec3", 
              "9 --- s\u1eed d\u1ee5ng ph\u00e9p thu\u1eadt", "8 --- squat", 
              "Nh\u1ea5p \u0111\u00fap v\u00e0o key 8 \u0111\u1ebfn hop ti\u1ebfp theo", 
              "0 --- Xem b\u1ea3n \u0111\u1ed3" };
          // Control lines are spaced one pixel tighter than the font height so all ten fit on the
          // screen.
          for (int i = 0; i < lines.length; i++)
            graphics.drawString(lines[i], 40, 40 + i * (this.lineHeight - 1), 20); 
          break;
        }
      case 1:
        graphics.setFont(this.fonts[0]);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16646090);
        drawWrappedText(graphics, "C\u00e1c s\u01b0\u01a1ng m\u00f9 bao ph\u1ee7 l\u00e2u \u0111\u00e0i, s\u1ed1 l\u01b0\u1ee3ng kh\u00f4ng r\u00f5 masked s\u1ef1 th\u1eadt. Exotic \u0111\u1ea3o c\u00e2u chuy\u1ec7n g\u00e2y s\u1ed1c l\u00e0 nh\u1eefng g\u00ec. Con r\u1eafn l\u1ea1, c\u00e1i ch\u1ebft, thi\u00ean th\u1ea7n \u0111\u1ecba ng\u1ee5c. T\u1ea1i sao c\u00f3 nh\u1eefng huy\u1ec1n tho\u1ea1i b\u00f3ng ma v\u00e0 y\u00eau tinh s\u1ebd xu\u1ea5t hi\u1ec7n. B\u1ea1n mu\u1ed1n t\u00ecm ki\u1ebfm s\u1ef1 th\u1eadt c\u1ee7a t\u1ea5t c\u1ea3 c\u00e1c \u0111i\u1ec1u n\u00e0y, v\u00e0 anh h\u00f9ng c\u1ee7a ch\u00fang t\u00f4i Montano v\u1ec1 v\u1edbi cu\u1ed9c \u0111\u1ea5u tranh quy\u1ec1n m\u1ea5t c\u00e1nh tay", 13673568, 30, 40, this.lineHeight, 185, this.fonts[0]);
        break;
      default:
        break;
    } 
    graphics.setFont(this.fonts[0]);
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(16646090);
    // Page indicator shown one-based; for example, page 0 of 2 reads "1/2".
    graphics.drawString((page + 1) + "/" + pageCount, 120, 320 - this.lineHeight, 17);
    this.scrollFrame = ++this.scrollFrame > 3 ? 0 : this.scrollFrame;
    // The animation is drawn at the footer line; the negative y follows the engine's y-up
    // convention.
    this.logic.drawAnim(actor.anims[13], 0, -(320 - this.lineHeight + 2));
    drawSprite(images[27], frames[27][48], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
  }
  
  /**
   * Credits page: fixed lines centred from y 40, spaced one line height plus 2 pixels apart.
   */
  public final void drawCredits(Image[][] images, short[][][] modules, short[][][][] frames) {
    drawSprite(images[27], frames[27][0], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
    String[] lines = { "Demon ghi 3", "v 1.0.0", "WWW.DEMO-GAME.EXAMPLE", "123456789", "Le Minh Quan" };
    graphics.setClip(0, 0, 240, 320);
    graphics.setFont(this.fonts[0]);
    graphics.setColor(16646090);
    for (int i = 0; i < lines.length; i++)
      graphics.drawString(lines[i], 120, 40 + (this.lineHeight + 2) * i, 17); 
    drawSprite(images[27], frames[27][48], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
  }
  
  /**
   * Called by the platform when the canvas becomes visible; resumes the engine.
   */
  public final void showNotify() {
    this.logic.resume();
  }
  
  /**
   * Called when the canvas is hidden, for example by an incoming call or another screen; pauses
   * the engine.
   */
  public final void hideNotify() {
    this.logic.pause();
  }
  
  /**
   * Text colour by grade: grade 0 has its own colour, grades 1 to 3, 4 to 6 and 7 to 9 share one
   * colour per band, and any other value keeps the default text colour.
   */
  public static int colorForGrade(int grade) {
    int color = 16646090;
    switch (grade) {
      case 0:
        color = 16777215;
        break;
      case 1:
      case 2:
      case 3:
        color = 6674541;
        break;
      case 4:
      case 5:
      case 6:
        color = 4044011;
        break;
      case 7:
      case 8:
      case 9:
        color = 11689977;
        break;
      default:
        break;
    } 
    return color;
  }
  
  /**
   * Draws text with a one-pixel outline offset down and right, then the text itself on top, and
   * restores the previous colour; font and clip are left as set here.
   */
  public static void drawOutlinedText(String text, int x, int y, int anchor, Graphics g, Font font, int color, int outlineColor) {
    int oldColor = g.getColor();
    g.setFont(font);
    g.setClip(0, 0, 240, 320);
    // Only the offsets (0,1) and (1,0) are used, so the outline appears on the lower and right
    // sides.
    int[][] offsets = { { 0, 1 }, { 1, 0 } };
    g.setColor(outlineColor);
    for (int i = 0; i < offsets.length; i++)
      g.drawString(text, x + offsets[i][0], y + offsets[i][1], anchor); 
    g.setColor(color);
    g.drawString(text, x, y, anchor);
    g.setColor(oldColor);
  }
  
  // "#n" forces a line break; "#" followed by a digit switches to that palette colour.
  public static void drawWrappedText(Graphics g, String text, int color, int x, int y, int lineSpacing, int maxWidth, Font font) {
    // Punctuation allowed to end a line: when one of these overflows the width it stays on the
    // current line instead of starting the next.
    char[] breakChars = { '\uff0c', '\u3002', '\uff01', '\uff1f', '\u2026', '\u2014', ',', '.', '!', '?' };
    int lineWidth = 0;
    int colorCount = 0;
    int newlineCount = 0;
    int line = 0;
    // Colour markers "#0", "#1" and "#2" select from these three entries; index 0 is the caller's
    // colour. Any other digit would be out of range.
    int[] palette = { color, 16711680, 5302767 };
    int colorIndex = 0;
    String scan = text;
    StringBuffer buffer = new StringBuffer();
    g.setColor(color);
    g.setFont(font);
    g.setClip(0, 0, 240, 320);
    int pos;
    // First pass counts the markers on a copy so the position arrays can be sized. Each "#" must
    // be followed by one more character, or charAt throws.
    for (; (pos = scan.indexOf("#")) != -1; scan = scan.substring(0, pos) + scan.substring(pos + 2, scan.length())) {
      if (scan.charAt(pos + 1) == 'n') {
        newlineCount++;
      } else {
        colorCount++;
      } 
    } 
    int[][] colorMarks = new int[2][colorCount];
    int[] newlines = new int[newlineCount];
    int colorMark = 0;
    int newline = 0;
    int markPos;
    // Second pass records each marker's position in the string with all earlier markers already
    // removed, so the positions line up with the characters that are drawn.
    for (; (markPos = text.indexOf("#")) != -1; text = text.substring(0, markPos) + text.substring(markPos + 2, text.length())) {
      if (text.charAt(markPos + 1) == 'n') {
        newlines[newline] = markPos;
        newline++;
      } else {
        colorMarks[0][colorMark] = markPos;
        // The colour index is the single digit after "#".
        colorMarks[1][colorMark] = Integer.parseInt(text.substring(markPos + 1, markPos + 2));
        colorMark++;
      } 
    } 
    char[] chars = text.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      char ch = chars[i];
      // At a colour marker, the text gathered so far is drawn in the old colour before switching;
      // lineWidth is kept, so the next run continues on the same line.
      if (Tools.indexOfInt(i, colorMarks[0]) >= 0) {
        if (buffer.length() > 0) {
          // Anchor 24 (TOP|RIGHT) makes x + lineWidth the right edge of the run, which lands the
          // run's left edge back at x plus its starting offset.
          g.drawString(buffer.toString(), x + lineWidth, y + line * lineSpacing, 24);
          buffer.delete(0, buffer.length());
        } 
        g.setColor(palette[colorMarks[1][colorIndex]]);
        colorIndex++;
      } 
      // A "#n" break is ignored at the start of a line (lineWidth 0), so a break right after a
      // wrap does not add an empty line.
      if (Tools.indexOfInt(i, newlines) >= 0 && lineWidth != 0) {
        if (buffer.length() > 0) {
          g.drawString(buffer.toString(), x + lineWidth, y + line * lineSpacing, 24);
          buffer.delete(0, buffer.length());
        } 
        lineWidth = 0;
        line++;
      } 
      // A character that would reach maxWidth triggers a wrap.
      if (lineWidth + font.charWidth(ch) >= maxWidth) {
        // A break character that is not the last character is appended and drawn with the current
        // line, and the next line starts empty.
        if (i != chars.length - 1 && Tools.indexOfChar(chars[i], breakChars) >= 0) {
          buffer.append(chars[i]);
          int endX = lineWidth + font.charWidth(ch);
          g.drawString(buffer.toString(), x + endX, y + line * lineSpacing, 24);
          line++;
          lineWidth = 0;
          buffer.delete(0, buffer.length());
        } else {
          // Otherwise the current line is drawn and the character starts the next line; if it is
          // the last character, that one-character line is drawn at once.
          g.drawString(buffer.toString(), x + lineWidth, y + line * lineSpacing, 24);
          line++;
          buffer.delete(0, buffer.length());
          buffer.append(chars[i]);
          lineWidth = font.charWidth(ch);
          if (i >= chars.length - 1)
            g.drawString(buffer.toString(), x + lineWidth, y + line * lineSpacing, 24); 
        } 
      } else {
        buffer.append(ch);
        lineWidth += font.charWidth(ch);
        // The final run is drawn here when the last character fits on the current line, and above
        // when it opens a new one.
        if (i >= chars.length - 1)
          g.drawString(buffer.toString(), x + lineWidth, y + line * lineSpacing, 24); 
      } 
    } 
  }
  
  /**
   * Sets the scroll starting points for the panel the engine is showing: a horizontal start of 120
   * with the enchant description's width for the enchant views, and a vertical start of 30 with
   * the content height for long statistics categories.
   */
  public final void updateScrollState() {
    // Applies on the status screen when screen 24 is on top of the stack, or whenever the enchant
    // menu is open.
    if (this.logic.menuState[0] == GameEngine.STATUS && this.logic.screenStack[this.logic.screenDepth] == 24 || this.logic.menuState[0] == GameEngine.ENCHANT) {
      this.hScroll[0] = 120;
      this.hScroll[1] = this.charWidth * this.logic.texts[1][0][7][this.logic.enchantIds[this.logic.menuLists[this.logic.screenDepth][this.logic.menuCursors[this.logic.screenDepth]][0]]].length();
    } 
    if (this.logic.menuState[0] == GameEngine.STATUS && this.logic.screenStack[this.logic.screenDepth] == 25) {
      // Per statistics type {lines of content, lines visible}; only types with more lines than
      // visible scroll, and the height is lines × 24, so type 2 gets 44 × 24 = 1056.
      int[][] pages = { { 4, 4 }, { 5, 4 }, { 44, 3 }, { 22, 3 }, { 10, 3 }, { 3, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 }, { 4, 4 } };
      // Types that fit in their window leave vScroll unchanged.
      if (pages[this.logic.statTypes[this.logic.menuLists[this.logic.screenDepth][this.logic.menuCursors[this.logic.screenDepth]][0]]][0] > pages[this.logic.statTypes[this.logic.menuLists[this.logic.screenDepth][this.logic.menuCursors[this.logic.screenDepth]][0]]][1]) {
        this.vScroll[0] = 30;
        this.vScroll[1] = pages[this.logic.statTypes[this.logic.menuLists[this.logic.screenDepth][this.logic.menuCursors[this.logic.screenDepth]][0]]][0] * 24;
      } 
    } 
  }
  
  /**
   * Draws one string inside a clip box, offset by the current scroll. Direction 0 scrolls
   * horizontally (x = offset + width - hScroll[0], y = box top) and direction 1 vertically (y =
   * offset + height - vScroll[0], x = box left). The caller's clip and colour are restored
   * afterwards.
   */
  private void drawClippedText(int direction, int x, int y, int width, int height, int offset, String text, int color) {
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    int oldColor = graphics.getColor();
    graphics.setClip(x, y, width, height);
    graphics.setColor(color);
    if (direction == 0) {
      graphics.drawString(text, offset + width - this.hScroll[0], y, 20);
    } else if (direction == 1) {
      graphics.drawString(text, x, offset + height - this.vScroll[0], 20);
    } 
    // The clip is restored so later helpers that do not reset the clip themselves keep the
    // caller's area.
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    graphics.setColor(oldColor);
  }
  
  /**
   * Enchanting panel with two views. The slot view shows the equipped weapon and its three slots,
   * selected with cursor[0]. The enchant list is selected with cursor[1] and shows cost or unlock
   * progress. Modes 1 to 3 also add dialogs.
   */
  public final void drawEnchantPanel(Image[][] images, byte[][] weapons, int[] weaponExp, byte[] enchants, Actor actor, short[][] states, byte mode, byte result, byte[][] cursor, Player player, String[][] texts, short[][][] modules, short[][][][] frames) {
    // The slot view is used for mode 0, for mode 3 with results 1 to 5 and for mode 2 with result
    // 1; every other mode from 1 to 3 shows the enchant list.
    if (mode != 0 && (mode != 3 || result < 1 || result > 5) && (mode != 2 || result != 1)) {
      if (mode == 1 || mode == 2 || mode == 3) {
        drawSprite(images[27], frames[27][9], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
        this.logic.drawAnim(actor.anims[0], 0, 0);
        drawSprite(images[27], frames[27][21], 0, 320 - (67 + 26 * cursor[1][1]), modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
        for (int i = 0; i < 3; i++) {
          drawSprite(images[28], frames[28][this.logic.enchantIcons[enchants[cursor[1][2] + i]]], 25, 320 - (67 + i * 26), modules[28], (byte)1, 0, 0, 0, 0, 240, 320);
          if (i == cursor[1][1]) {
            drawOutlinedText(texts[6][enchants[cursor[1][2] + i]], 103, 69 + i * 26, 17, graphics, this.fonts[0], (states[enchants[cursor[1][2] + i]][0] == 1) ? 16646090 : 16711680, 0);
          } else {
            drawText(texts[6][enchants[cursor[1][2] + i]], 103, 69 + i * 26, 17, (states[enchants[cursor[1][2] + i]][0] == 1) ? 16646090 : 16711680, this.fonts[0]);
          } 
          drawText((states[enchants[cursor[1][2] + i]][0] == 1) ? "\u0110\u00e3 \u0111\u01b0\u1ee3c" : "Kh\u00f3a", 151, 69 + i * 26, 20, 16646090, this.fonts[0]);
        } 
        drawScrollBar(images, 200, 49, cursor[1][0], enchants.length, modules, frames);
        drawText(texts[0][enchants[cursor[1][0]]], 120, 172, 17, 16646090, this.fonts[0]);
        String status = "";
        setTextStyle(16646090, this.fonts[0]);
        // Description box at (33, 198), 174×26; it wraps at text width + 174, when the text's
        // right edge reaches the box's left edge at x 33.
        drawClippedText(0, 33, 198, 174, 26, 33, texts[7][enchants[cursor[1][0]]], 16646090);
        this.hScroll[0] = this.hScroll[0] + 2;
        if (this.hScroll[0] >= this.hScroll[1] + 240 - 66)
          this.hScroll[0] = 0; 
        setTextStyle(16646090, this.fonts[0]);
        // Unlocked enchants show the cost from enchantCost and the player's gold; locked ones show
        // the condition and a progress line built as in drawSkillPanel, but with times written out
        // in words.
        if (states[enchants[cursor[1][0]]][0] == 1) {
          graphics.drawString("H\u1ecd chi ti\u00eau:" + this.logic.enchantCost(this.logic.player.weaponLevel, colorForGrade(this.logic.player.weaponType), enchants[cursor[1][0]]), 33, 224, 20);
          graphics.drawString("C\u00f3 m\u1ed9t \u0111\u1ed3ng ti\u1ec1n v\u00e0ng:" + this.logic.player.gold[0], 33, 250, 20);
        } else {
          graphics.setColor(65535);
          graphics.drawString("\u0110i\u1ec1u ki\u1ec7n:" + texts[9][enchants[cursor[1][0]]], 33, 224, 20);
          switch (enchants[cursor[1][0]]) {
            case 1:
              status = "Hi\u1ec7n Attack:" + player.attack[1];
              break;
            case 2:
              {
                int[] time = splitTime(this.logic.records[8]);
                status = "Th\u1eddi gian hi\u1ec7n t\u1ea1i:" + time[1] + "Ph\u00fat" + time[2] + "Gi\u00e2y(sec)";
                break;
              }
            case 3:
              status = "Cap ma thu\u1eadt hi\u1ec7n h\u00e0nh:" + player.mp[1];
              break;
            case 4:
            case 7:
            case 9:
            case 15:
              status = "Kh\u00f4ng \u0111\u00e1nh b\u1ea1i";
              break;
            case 5:
              {
                int[] time = splitTime(this.logic.records[7]);
                status = "Th\u1eddi gian hi\u1ec7n t\u1ea1i:" + time[1] + "Ph\u00fat" + time[2] + "Gi\u00e2y(sec)";
                break;
              }
            case 8:
              {
                int[] time = splitTime(this.logic.records[6]);
                status = "Th\u1eddi gian hi\u1ec7n t\u1ea1i:" + time[1] + "Ph\u00fat" + time[2] + "Gi\u00e2y(sec)";
                break;
              }
            case 10:
            case 11:
              status = "Hi\u1ec7n t\u1ea1i s\u1ed1 l\u01b0\u1ee3ng gi\u1ebft ch\u1ebft:" + this.logic.killCount[0];
              break;
            case 13:
              status = "K\u00fd t\u1ef1 hi\u1ec7n t\u1ea1i C\u1ea5p:" + player.level[0];
              break;
            case 14:
              {
                int[] time = splitTime(this.logic.playTime[1]);
                status = "Th\u1eddi gian hi\u1ec7n t\u1ea1i:" + this.logic.playTime[0] + "Th\u1eddi gian" + time[1] + "Ph\u00fat" + time[2] + "Gi\u00e2y(sec)";
                break;
              }
            case 16:
              status = "V\u00e0ng hi\u1ec7n nay s\u1ed1 ti\u1ec1n:" + player.gold[0];
              break;
            case 17:
              {
                int[] time = splitTime(this.logic.records[5]);
                status = "Th\u1eddi gian hi\u1ec7n t\u1ea1i:" + time[1] + "Ph\u00fat" + time[2] + "Gi\u00e2y(sec)";
                break;
              }
            default:
              break;
          } 
          graphics.drawString(status, 33, 250, 20);
        } 
      } 
    } else {
      // Slot view of the equipped weapon: icon, grade name in its colour, attack, level, mastery
      // and the three slots, with the highlight bar on slot cursor[0][1].
      drawSprite(images[27], frames[27][8], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
      drawText("H\u00e3y ch\u1ecdn m\u1ed9t \u0111\u1ecba \u0111i\u1ec3m ng\u1eafm c\u1ea3nh:", 32, 70, 20, 16646090, this.fonts[0]);
      drawSprite(images[28], frames[28][this.logic.weaponIcons[player.weaponType]], 24, 228, modules[28], (byte)1, 0, 0, 0, 0, 240, 320);
      drawText(texts[1][player.weaponType], 94, 96, 17, colorForGrade(player.weaponType), this.fonts[0]);
      // Same attack formula as the equipment panel: baseAttack × levelAttackPercent / 100.
      drawText("Attack:" + this.logic.baseAttack[player.weapon] * this.logic.levelAttackPercent[player.weaponLevel] / 100, 158, 96, 20, 16646090, this.fonts[0]);
      drawText("Lv:" + weapons[player.weapon][2], 32, 122, 20, 16646090, this.fonts[0]);
      drawText("C\u00f3 tay ngh\u1ec1:" + ((weapons[player.weapon][2] < 4) ? weaponExp[player.weapon] + "/" + this.logic.expToNext(weapons[player.weapon][1], weapons[player.weapon][2]) : "----"), 106, 122, 20, 16646090, this.fonts[0]);
      drawSprite(images[27], frames[27][21], 0, 320 - (144 + 26 * cursor[0][1]), modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
      for (int i = 0; i < 3; i++) {
        if (weapons[player.weapon][3 + (i << 1)] == -1) {
          drawSprite(images[28], frames[28][43], 43, 320 - (144 + i * 26), modules[28], (byte)1, 0, 0, 0, 0, 240, 320);
          drawText("Ch\u01b0a m\u1edf", 70, 146 + i * 26, 20, 16646090, this.fonts[0]);
        } else if (weapons[player.weapon][3 + (i << 1)] == 0) {
          drawSprite(images[28], frames[28][43], 43, 320 - (144 + i * 26), modules[28], (byte)1, 0, 0, 0, 0, 240, 320);
          drawText("Kh\u00f4ng c\u00f3 enchant", 70, 146 + i * 26, 20, 16646090, this.fonts[0]);
        } else {
          drawSprite(images[28], frames[28][this.logic.enchantIcons[weapons[player.weapon][3 + i * 2 + 1]]], 43, 320 - (144 + i * 26), modules[28], (byte)1, 0, 0, 0, 0, 240, 320);
          drawText(texts[6][weapons[player.weapon][3 + (i << 1) + 1]], 70, 146 + i * 26, 20, 16646090, this.fonts[0]);
        } 
      } 
      // For a filled slot (state 1) the enchant's name and scrolling description are shown below
      // the slots, in a box at y 248.
      if (weapons[player.weapon][3 + (cursor[0][1] << 1)] == 1) {
        drawText(texts[0][weapons[player.weapon][3 + 2 * cursor[0][1] + 1]], 33, 222, 20, 16646090, this.fonts[0]);
        setTextStyle(16646090, this.fonts[0]);
        drawClippedText(0, 33, 248, 174, 26, 33, texts[7][weapons[player.weapon][3 + 2 * cursor[0][1] + 1]], 16646090);
        this.hScroll[0] = this.hScroll[0] + 2;
        if (this.hScroll[0] >= this.hScroll[1] + 240 - 66)
          this.hScroll[0] = 0; 
      } 
      drawText("B\u1ea5m ph\u00edm 0 \u0111\u1ec3 x\u00f3a m\u00ea", 120, 276, 17, 16646090, this.fonts[0]);
      drawSprite(images[27], frames[27][17], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
    } 
    // Dialog overlays: mode 1 with result 1 shows a two-line notice, mode 2 shows the attach
    // confirmation (result 0) or the removal warning (result 1) and returns, and mode 3 shows one
    // outcome line for results 0 to 5.
    if (mode == 1 && result == 1) {
      drawSprite(images[27], frames[27][20], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
      drawSprite(images[27], frames[27][10], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
      drawText("B\u1ea1n lu\u00f4n c\u00f3 th\u1ec3 \u0111i \u0111\u1ebfn tr\u01b0\u1edbc", 120, 126, 17, 16646090, this.fonts[0]);
      drawText("Word ph\u00e2n chia \u0111\u1ec3 cung c\u1ea5p cho v\u0169 kh\u00ed enchant", 120, 156, 17, 16646090, this.fonts[0]);
    } else {
      if (mode == 2) {
        drawSprite(images[27], frames[27][20], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
        if (result == 0) {
          drawSprite(images[27], frames[27][11], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
          drawText("K\u00e8m theo v\u0169 kh\u00ed hi\u1ec7n t\u1ea1i c\u1ee7a b\u1ea1n", 120, 95, 17, 16646090, this.fonts[0]);
          drawText(texts[6][enchants[cursor[1][0]]], 120, 119, 17, 16777215, this.fonts[0]);
          drawText(texts[0][enchants[cursor[1][0]]], 120, 143, 17, 16777215, this.fonts[0]);
          drawText("X\u00e1c \u0111\u1ecbnh chi ph\u00ed" + this.logic.enchantCost(this.logic.player.weaponLevel, colorForGrade(player.weaponType), enchants[cursor[1][0]]) + "?", 120, 167, 17, 16646090, this.fonts[0]);
        } else if (result == 1) {
          drawSprite(images[27], frames[27][10], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
          drawText("V\u0169 kh\u00ed s\u1ebd m\u1ea5t t\u1ea5t c\u1ea3", 120, 126, 17, 16646090, this.fonts[0]);
          drawText("Vi\u1ec7c ng\u1eafm c\u1ea3nh, ch\u1eafc kh\u00f4ng?", 120, 156, 17, 16646090, this.fonts[0]);
        } 
        drawSprite(images[27], frames[27][16], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
        drawSprite(images[27], frames[27][48], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
        return;
      } 
      // Modes other than 1 with result 1, 2 and 3 have no dialog and return before the closing
      // frame.
      if (mode != 3)
        return; 
      drawSprite(images[27], frames[27][20], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
      drawSprite(images[27], frames[27][10], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
      if (result == 0) {
        drawText("Enchant th\u00e0nh c\u00f4ng!", 120, 140, 17, 16646090, this.fonts[0]);
      } else if (result == 1) {
        drawText("Thi\u1ebfu ti\u1ec1n!", 120, 140, 17, 16646090, this.fonts[0]);
      } else if (result == 2) {
        drawText("R\u00f5 r\u00e0ng th\u00e0nh c\u00f4ng!", 120, 140, 17, 16646090, this.fonts[0]);
      } else if (result == 3) {
        drawText("v\u1ecb tr\u00ed \u0111\u00e3 \u0111\u01b0\u1ee3c m\u00ea!", 120, 140, 17, 16646090, this.fonts[0]);
      } else if (result == 4) {
        drawText("\u0110\u1ee7 c\u1ea5p \u0111\u1ed9 v\u0169 kh\u00ed!", 120, 140, 17, 16646090, this.fonts[0]);
      } else if (result == 5) {
        drawText("Enchanting kh\u00f4ng b\u1eadt!", 120, 140, 17, 16646090, this.fonts[0]);
      } 
    } 
    // Closing frame drawn for the mode 1 notice and for mode 3 outcomes.
    drawSprite(images[27], frames[27][16], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
  }
  
  /**
   * Purchase screen for an offer id. Ids 5 and 6 show a weapon reward page (smsPage 0) and an
   * information page (smsPage 1). Other ids list texts[item] and the message counts. A status box
   * is drawn on top.
   */
  public final void drawSmsScreen(Image[][] images, int item, int status, int remaining, String[][] texts, short[][][] modules, short[][][][] frames) {
    drawSprite(images[27], frames[27][0], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
    if (item >= 5 && item <= 6) {
      if (this.logic.smsPage == 0) {
        drawSprite(images[28], frames[28][this.logic.weaponIcons[this.logic.vars[85]]], 25, 275, modules[28], (byte)1, 0, 0, 0, 0, 240, 320);
        drawText(this.logic.texts[1][0][1][this.logic.vars[85]], 55, 48, 20, colorForGrade(this.logic.vars[85]), this.fonts[0]);
        // Shown attack = weaponData[grade][0] × reward multiplier × levelAttackPercent[4] / 10000,
        // combining two percentages in one division.
        drawText("Attack:" + this.logic.weaponData[this.logic.vars[85]][0] * this.logic.smsRewards[this.logic.area][0][1][6] * this.logic.levelAttackPercent[4] / 10000, 55 + this.charWidth * 5, 48, 20, 16646090, this.fonts[0]);
        drawText("Ng\u1eafm c\u1ea3nh:", 25, 70, 20, 16646090, this.fonts[0]);
        for (int i = 0; i < 3; i++) {
          // Three enchant icons and names come from entries 7 to 9 of the area's reward row.
          drawSprite(images[28], frames[28][this.logic.enchantIcons[this.logic.smsRewards[this.logic.area][0][1][i + 7]]], 25 + (this.charWidth << 1) + 5, 320 - (70 + i * 22 - 3), modules[28], (byte)1, 0, 0, 0, 0, 240, 320);
          drawText(this.logic.texts[1][0][0][this.logic.smsRewards[this.logic.area][0][1][i + 7]], 25 + (this.charWidth << 1) + 5 + 30, 70 + i * 22, 20, 16646090, this.fonts[0]);
        } 
        setTextStyle(16646090, this.fonts[0]);
        graphics.drawString("B\u1ea1n l\u00e0 m\u1ed9t cu\u1ed9c t\u1ea5n c\u00f4ng v\u0169 kh\u00ed:" + this.logic.baseAttack[this.logic.player.weapon] * this.logic.levelAttackPercent[this.logic.weaponInfo[this.logic.player.weapon][2]] / 100, 25, 136, 20);
        graphics.drawString("Co\u0301" + this.logic.smsCounts[item][2] + "Element, b\u1ea1n nh\u1eadn \u0111\u01b0\u1ee3c:", 25, 158, 20);
        if (item == 10) {
          graphics.drawString("V\u0169 kh\u00ed  m\u1ea1nh nh\u1ea5t tr\u00f2 ch\u01a1i n\u00e0y!", 25, 180, 20);
        } else {
          graphics.drawString("\u0110\u00e2y l\u00e0 v\u0169 kh\u00ed m\u1ea1nh nh\u1ea5t!", 25, 180, 20);
        } 
        // Messages sent = total − remaining, where total = smsCounts[item][2] /
        // smsCounts[item][1]; for example, 30/10 = 3 with 1 remaining gives 2 sent.
        // smsCounts[item][1] must be non-zero.
        drawText("B\u1ea1n \u0111\u00e3 \u0111\u01b0\u1ee3c g\u1eedi" + (this.logic.smsCounts[item][2] / this.logic.smsCounts[item][1] - remaining) + "SMS", 25, 202, 20, 16711680, this.fonts[0]);
        drawText("C\u1ea7n g\u1eedi" + remaining + "\u0110i\u1ec1u, t\u1ed5ng" + this.logic.smsCounts[item][2] / this.logic.smsCounts[item][1] + "\u0110i\u1ec1u.", 25, 224, 20, 16711680, this.fonts[0]);
      } else if (this.logic.smsPage == 1) {
        setTextStyle(16646090, this.fonts[0]);
        for (int i = 0; i < this.logic.smsInfo.length; i++)
          graphics.drawString(this.logic.smsInfo[i], 25, 48 + i * 22, 20); 
      } 
      // Arrow hints for paging: page 0 shows a down arrow at the bottom, page 1 an up arrow at the
      // top, both centred on the point (anchor 3, HCENTER|VCENTER).
      if (this.logic.smsPage == 0) {
        graphics.drawImage(this.downArrow, 120, 310, 3);
      } else if (this.logic.smsPage == 1) {
        graphics.drawImage(this.upArrow, 120, 10, 3);
      } 
    } else {
      if (this.logic.smsPage == 0 && item == 2)
        drawSprite(images[27], frames[27][21], 0, 209, modules[27], (byte)1, 0, 0, 0, 0, 240, 320); 
      setTextStyle(16646090, this.fonts[0]);
      // Lines are 22 pixels apart from y 48; the counts and details follow directly below the last
      // line of texts[item].
      for (int i = 0; i < texts[item].length; i++)
        graphics.drawString(texts[item][i], 25, 48 + i * 22, 20); 
      if (this.logic.smsPage == 0) {
        drawText("B\u1ea1n \u0111\u00e3 \u0111\u01b0\u1ee3c g\u1eedi" + (this.logic.smsCounts[item][2] / this.logic.smsCounts[item][1] - remaining) + "SMS", 25, 48 + texts[item].length * 22, 20, 16711680, this.fonts[0]);
        drawText("C\u1ea7n g\u1eedi" + remaining + "\u0110i\u1ec1u, t\u1ed5ng" + this.logic.smsCounts[item][2] / this.logic.smsCounts[item][1] + "\u0110i\u1ec1u.", 25, 48 + texts[item].length * 22 + 22, 20, 16711680, this.fonts[0]);
        setTextStyle(16646090, this.fonts[0]);
        // Null or empty detail entries are skipped, but their line slot is still counted, so later
        // lines keep their positions.
        for (int i = 0; i < this.logic.smsDetails[item].length; i++) {
          if (this.logic.smsDetails[item][i] != null && this.logic.smsDetails[item][i].length() > 0)
            graphics.drawString(this.logic.smsDetails[item][i], 25, 48 + texts[item].length * 22 + 44 + i * 22, 20); 
        } 
      } 
      if (this.logic.smsPage == 0) {
        graphics.drawImage(this.downArrow, 120, 310, 3);
      } else if (this.logic.smsPage == 1) {
        graphics.drawImage(this.upArrow, 120, 10, 3);
      } 
    } 
    drawSprite(images[27], frames[27][16], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
    drawSprite(images[27], frames[27][47], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
    drawSmsStatus(images, status, remaining, this.logic.smsCounts[item][2] / this.logic.smsCounts[item][1] - remaining, modules, frames);
  }
  
  /**
   * Status box for the purchase flow: 1 shows a sending notice with no closing frame, 2 success, 3
   * failure, and 4 a progress box with the sent and needed counts and the info lines. Other values
   * draw nothing.
   */
  private void drawSmsStatus(Image[][] images, int status, int needed, int sent, short[][][] modules, short[][][][] frames) {
    switch (status) {
      case 1:
        drawSprite(images[27], frames[27][20], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
        drawSprite(images[27], frames[27][10], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
        drawText("G\u1eedi ...", 120, 132, 17, 16646090, this.fonts[0]);
        return;
      case 2:
        drawSprite(images[27], frames[27][20], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
        drawSprite(images[27], frames[27][10], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
        drawText("Mua th\u00e0nh c\u00f4ng", 120, 132, 17, 16646090, this.fonts[0]);
        drawSprite(images[27], frames[27][16], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
        return;
      case 3:
        drawSprite(images[27], frames[27][20], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
        drawSprite(images[27], frames[27][10], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
        drawText("G\u1eedi  th\u1ea5t b\u1ea1i", 120, 132, 17, 16646090, this.fonts[0]);
        drawSprite(images[27], frames[27][16], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
        return;
      case 4:
        drawSprite(images[27], frames[27][20], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
        drawSprite(images[27], frames[27][11], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
        drawText("B\u1ea1n \u0111\u00e3 \u0111\u01b0\u1ee3c g\u1eedi" + sent + "\u0110i\u1ec1u", 120, 36, 17, 16646090, this.fonts[0]);
        drawText("C\u1ea7n g\u1eedi" + needed + "\u0110i\u1ec1u th\u00f4ng tin", 120, 56, 17, 16646090, this.fonts[0]);
        for (int i = 0; i < this.logic.smsInfo.length; i++)
          drawText(this.logic.smsInfo[i], 120, 156 + i * 20 - 80, 17, 16646090, this.fonts[0]); 
        drawSprite(images[27], frames[27][16], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
        drawSprite(images[27], frames[27][47], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
        break;
      default:
        break;
    } 
  }
  
  /**
   * Boss guide with two modes: mode 0 is a four-entry boss list with a cursor, and mode 1 shows
   * the selected boss's text pages with a page indicator.
   */
  public final void drawBossGuide(Image[][] images, Actor actor, byte mode, byte[][] cursor, String[][] pages, int page, int pageCount, int linesPerPage, short[][][] modules, short[][][][] frames) {
    drawSprite(images[27], frames[27][0], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
    setTextStyle(16646090, this.fonts[0]);
    if (mode == 0) {
      String[] bosses = { "M\u1ed9t nh\u00e0 l\u00e3nh \u0111\u1ea1o: basilic", "L\u00e3nh \u0111\u1ea1o 2: Death", 
          "L\u00e3nh \u0111\u1ea1o 3: Magician", "B\u1ed1n l\u00e3nh \u0111\u1ea1o: Count" };
      graphics.drawString("Xin vui l\u00f2ng ch\u1ecdn \u0111\u1ec3 xem c\u00e1c nh\u00e0 l\u00e3nh \u0111\u1ea1o", 120, 37, 17);
      graphics.drawString("28 ph\u00edm \u0111\u1ec3 di chuy\u1ec3n, n\u0103m xem tr\u1ecdng", 120, 37 + (bosses.length + 3) * 20, 17);
      // Cursor bar for entry cursor[0][0], with rows 20 pixels apart from y 76.
      drawSprite(images[27], frames[27][21], 0, 320 - (76 + cursor[0][0] * 20), modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
      for (int i = 0; i < bosses.length; i++)
        graphics.drawString(bosses[i], 68, 79 + i * 20, 20); 
      this.logic.drawAnim(actor.anims[12], 0, 0);
      drawSprite(images[27], frames[27][16], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
      drawSprite(images[27], frames[27][47], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
      return;
    } 
    if (mode == 1) {
      for (int i = linesPerPage * page; i < ((pages[cursor[0][0]].length > linesPerPage * (page + 1)) ? (linesPerPage * (page + 1)) : pages[cursor[0][0]].length); i++)
        graphics.drawString(pages[cursor[0][0]][i], 30, 37 + (i - linesPerPage * page) * 19, 20); 
      setTextStyle(16777215, this.fonts[0]);
      graphics.drawString((page + 1) + "/" + pageCount, 120, 320 - this.lineHeight, 17);
      this.logic.drawAnim(actor.anims[13], 0, -(320 - this.lineHeight + 2));
      drawSprite(images[27], frames[27][48], 0, 320, modules[27], (byte)1, 0, 0, 0, 0, 240, 320);
    } 
  }
  
  /**
   * Forwards the press to the engine's handler before recording the key as held (state 1).
   */
  public final void keyPressed(int keyCode) {
    this.logic.onKeyPressed(keyCode);
    this.logic.setKeyState(keyCode, 1);
  }
  
  /**
   * Runs the engine's release handler, then records the key as released (state 0).
   */
  public final void keyReleased(int keyCode) {
    this.logic.onKeyReleased();
    this.logic.setKeyState(keyCode, 0);
  }
}
