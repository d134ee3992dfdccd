// Stand-in for the phone maker's DirectUtils, which no registry serves. Its DirectGraphics fills a
// polygon scan line by scan line into an ARGB buffer and draws that over the Graphics as an image
// with alpha, so the alpha byte blends the colour with what is below (the emulator's drawRGB
// writes the pixels over it without blending).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils {
  private DirectUtils() {}

  public static DirectGraphics getDirectGraphics(final Graphics g) {
    return new DirectGraphics() {
      public void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb) {
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
          minX = Math.min(minX, xs[i] + xOff);
          maxX = Math.max(maxX, xs[i] + xOff);
          minY = Math.min(minY, ys[i] + yOff);
          maxY = Math.max(maxY, ys[i] + yOff);
        }
        int w = maxX - minX, h = maxY - minY;
        if (w <= 0 || h <= 0)
          return;
        int[] rgb = new int[w * h];
        int[] cross = new int[n];
        for (int row = 0; row < h; row++) {
          // The centre of the pixel row; an edge crosses it when its ends lie on both sides.
          double y = minY + row + 0.5;
          int count = 0;
          for (int i = 0, j = n - 1; i < n; j = i++) {
            double y1 = ys[j] + yOff, y2 = ys[i] + yOff;
            if ((y1 <= y) != (y2 <= y)) {
              double x1 = xs[j] + xOff, x2 = xs[i] + xOff;
              cross[count++] = (int) Math.round(x1 + (y - y1) * (x2 - x1) / (y2 - y1)) - minX;
            }
          }
          java.util.Arrays.sort(cross, 0, count);
          for (int k = 0; k + 1 < count; k += 2)
            for (int x = Math.max(0, cross[k]); x < Math.min(w, cross[k + 1]); x++)
              rgb[row * w + x] = argb;
        }
        g.drawImage(Image.createRGBImage(rgb, w, h, true), minX, minY, Graphics.TOP | Graphics.LEFT);
      }
    };
  }
}
