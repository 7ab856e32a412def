/*
 * Holds four int values, a maximum value of 255 and a tile array.
 */
package unnamed;

public final class ColorTable {
  int[] values = new int[4];

  int maxValue = 255;

  private Object[] tiles = null;
}
