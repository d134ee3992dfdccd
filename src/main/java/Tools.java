import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Tools {
  /**
   * Entry 0 is the small system font that every screen uses.
   */
  public static Font[] fonts = { Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL) };
  
  /**
   * The game's transform code of the same transform seen in a mirror.
   */
  public static int[] mirrorTransforms = { 4, 7, 6, 5, 0, 3, 2, 1 };
  
  // The game's codes 0 to 7 in MIDP terms: none, quarter turns, then the same mirrored.
  private static final int[] midpTransforms = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 };
  
  private Tools() {}
  
  // The width of one wide character, which GameCanvas takes as a fixed width per character.
  public static int charWidth(Font font) {
    return font.charWidth('\u4e2d');
  }
  
  public static void drawRegion(Graphics g, Image image, int x, int y, int anchor, int transform, int srcX, int srcY, int width, int height) {
    g.drawRegion(image, srcX, srcY, width, height, midpTransforms[transform], x, y, anchor);
  }
  
  public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
    return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
  }
  
  // 0 has one digit.
  public static int digitCount(int value) {
    int count = 1;
    while ((value /= 10) != 0)
      count++; 
    return count;
  }
  
  // 10 to the power n - 1, so powerOfTen(3) is 100.
  public static int powerOfTen(int n) {
    int value = 1;
    for (int i = 1; i < n; i++)
      value *= 10; 
    return value;
  }
  
  public static int indexOfByte(byte value, byte[] array) {
    for (int i = 0; array != null && i < array.length; i++) {
      if (array[i] == value)
        return i; 
    } 
    return -1;
  }
  
  public static int indexOfInt(int value, int[] array) {
    for (int i = 0; i < array.length; i++) {
      if (array[i] == value)
        return i; 
    } 
    return -1;
  }
  
  public static int indexOfChar(char value, char[] array) {
    for (int i = 0; i < array.length; i++) {
      if (array[i] == value)
        return i; 
    } 
    return -1;
  }
  
  // The map's blinking cursor: a square outline size pixels out from (x, y).
  public static void drawCursor(int x, int y, int size, int color, Graphics g) {
    g.setColor(color);
    g.drawRect(x - size, y - size, size << 1, size << 1);
  }
  
  /**
   * Reads a UTF-8 data file. A line "@name" starts a section; each other non-empty line is a row
   * of cells split at "|". Returns the sections by name, each a String[][] of rows.
   */
  public static Hashtable readSections(String path) throws java.io.IOException {
    InputStream in = Tools.class.getResourceAsStream(path);
    InputStreamReader reader = new InputStreamReader(in, "UTF-8");
    Hashtable sections = new Hashtable();
    Vector rows = null;
    StringBuffer line = new StringBuffer();
    int c;
    do {
      c = reader.read();
      if (c != '\n' && c != -1) {
        line.append((char)c);
        continue;
      } 
      String text = line.toString().trim();
      line.setLength(0);
      if (text.startsWith("@")) {
        rows = new Vector();
        sections.put(text.substring(1), rows);
      } else if (text.length() > 0) {
        rows.addElement(split(text, '|'));
      } 
    } while (c != -1);
    reader.close();
    Hashtable result = new Hashtable();
    for (java.util.Enumeration e = sections.keys(); e.hasMoreElements();) {
      Object key = e.nextElement();
      Vector v = (Vector)sections.get(key);
      String[][] table = new String[v.size()][];
      v.copyInto(table);
      result.put(key, table);
    } 
    return result;
  }
  
  public static String[] split(String text, char separator) {
    Vector parts = new Vector();
    int start = 0;
    for (int i = 0; i <= text.length(); i++) {
      if (i == text.length() || text.charAt(i) == separator) {
        String part = text.substring(start, i).trim();
        if (separator != ' ' || part.length() > 0)
          parts.addElement(part); 
        start = i + 1;
      } 
    } 
    String[] result = new String[parts.size()];
    parts.copyInto(result);
    return result;
  }
  
  // The space-separated numbers of one cell.
  public static short[] numbers(String cell) {
    String[] parts = split(cell, ' ');
    short[] values = new short[parts.length];
    for (int i = 0; i < parts.length; i++)
      values[i] = Short.parseShort(parts[i]); 
    return values;
  }
}
