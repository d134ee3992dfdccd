// Stand-in for the phone maker's DirectGraphics, which no registry serves: the one call the game
// makes, a polygon filled in an ARGB colour.
package com.nokia.mid.ui;

public interface DirectGraphics {
  void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb);
}
