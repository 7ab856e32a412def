/*
 * Builds two 64-entry integer divisor tables from a quality setting, one from the first constant
 * table and one from the second, plus a matching table of reciprocals for each. The constructor
 * allocates the arrays and then calls buildTables. That method clamps quality to 1..100, turns it
 * into a percentage scale, scales every constant by it, keeps each result in 1..255 and derives
 * the reciprocals. The arrays end up in quantTables and dctTables, with index 0 for the first set
 * and index 1 for the second.
 */
package unnamed;

final class QuantTables {
  // private
  private int[] lumaQuant;
  /**
   * Holds the reciprocal of each scaled divisor, filled row by row in buildTables.
   */
  private double[] lumaDct;
  private int[] chromaQuant;
  private double[] chromaDct;

  
  // public
  public int blockSize = 8;
  /**
   * Once the constructor returns, index 0 holds lumaQuant and index 1 chromaQuant, as the same
   * arrays by reference.
   */
  public Object[] quantTables;
  /**
   * Index 0 holds lumaDct and index 1 chromaDct, in the same order as quantTables.
   */
  public Object[] dctTables;
  
  
  /**
   * Allocation comes first because buildTables writes into these arrays by index.
   */
  public QuantTables(Bundle bundle, int quality) {
    lumaQuant = new int[blockSize * blockSize];
    lumaDct = new double[blockSize * blockSize];
    chromaQuant = new int[blockSize * blockSize];
    chromaDct = new double[blockSize * blockSize];
    quantTables = new Object[2];
    dctTables = new Object[2];
    buildTables(quality);
  }
  
  
  private void buildTables(int i) {
    // Holds one factor per position; each reciprocal divides by the factor for its row j and the
    // factor for its column k.
    double[] scaleFactors = new double[] { 1.0D, 1.387039845D, 1.306562965D, 1.175875602D, 1.0D, 0.785694958D, 0.5411961D, 0.275899379D };
    int j = i;
    // Quality is clamped to 1..100: 0 or a negative value becomes 1, and 150 becomes 100.
    if (i <= 0) {
      j = 1;
    }
    int k = j;
    if (j > 100) {
      k = 100;
    }
    // quality (1..100) to percentage scale for the base tables
    if (k < 50) {
      // Below 50 the scale grows as 5000/k: quality 10 gives 500, making divisors five times
      // larger, and quality 1 gives 5000.
      i = 5000 / k;
    } else {
      // From 50 up the scale falls linearly: 50 gives 100 (constants unchanged), 75 gives 50 and
      // 100 gives 0.
      i = 200 - (k << 1);
    }
    lumaQuant[0] = 16;
    lumaQuant[1] = 11;
    lumaQuant[2] = 10;
    lumaQuant[3] = 16;
    lumaQuant[4] = 24;
    lumaQuant[5] = 40;
    lumaQuant[6] = 51;
    lumaQuant[7] = 61;
    lumaQuant[8] = 12;
    lumaQuant[9] = 12;
    lumaQuant[10] = 14;
    lumaQuant[11] = 19;
    lumaQuant[12] = 26;
    lumaQuant[13] = 58;
    lumaQuant[14] = 60;
    lumaQuant[15] = 55;
    lumaQuant[16] = 14;
    lumaQuant[17] = 13;
    lumaQuant[18] = 16;
    lumaQuant[19] = 24;
    lumaQuant[20] = 40;
    lumaQuant[21] = 57;
    lumaQuant[22] = 69;
    lumaQuant[23] = 56;
    lumaQuant[24] = 14;
    lumaQuant[25] = 17;
    lumaQuant[26] = 22;
    lumaQuant[27] = 29;
    lumaQuant[28] = 51;
    lumaQuant[29] = 87;
    lumaQuant[30] = 80;
    lumaQuant[31] = 62;
    lumaQuant[32] = 18;
    lumaQuant[33] = 22;
    lumaQuant[34] = 37;
    lumaQuant[35] = 56;
    lumaQuant[36] = 68;
    lumaQuant[37] = 109;
    lumaQuant[38] = 103;
    lumaQuant[39] = 77;
    lumaQuant[40] = 24;
    lumaQuant[41] = 35;
    lumaQuant[42] = 55;
    lumaQuant[43] = 64;
    lumaQuant[44] = 81;
    lumaQuant[45] = 104;
    lumaQuant[46] = 113;
    lumaQuant[47] = 92;
    lumaQuant[48] = 49;
    lumaQuant[49] = 64;
    lumaQuant[50] = 78;
    lumaQuant[51] = 87;
    lumaQuant[52] = 103;
    lumaQuant[53] = 121;
    lumaQuant[54] = 120;
    lumaQuant[55] = 101;
    lumaQuant[56] = 72;
    lumaQuant[57] = 92;
    lumaQuant[58] = 95;
    lumaQuant[59] = 98;
    lumaQuant[60] = 112;
    lumaQuant[61] = 100;
    lumaQuant[62] = 103;
    lumaQuant[63] = 99;
    int l = 0;
    for (j = 0; j < 64; j++) {
      // Rounds to nearest: at quality 75 the first entry gives (16*50+50)/100 = 8. At quality 100
      // the scale is 0, the result is 0, and the clamp raises it to 1.
      l = (lumaQuant[j] * i + 50) / 100;
      k = l;
      if (l <= 0) {
        k = 1;
      }
      l = k;
      // Sets the upper bound: at quality 1 the first entry gives (16*5000+50)/100 = 800, which is
      // stored as 255.
      if (k > 255) {
        l = 255;
      }
      lumaQuant[j] = l;
    }
    l = 0;
    for (j = 0; j < 8; j++) {
      for (k = 0; k < 8; k++) {
        // Stored row-major, so l equals j*8+k. At quality 50 entry 0 is 16 with both factors 1.0,
        // giving 1/(16*8) = 0.0078125; multiplying by it equals dividing by the scaled divisor.
        lumaDct[l] = 1.0D / (lumaQuant[l] * scaleFactors[j] * scaleFactors[k] * 8.0D);
        l++;
      }
    }
    chromaQuant[0] = 17;
    chromaQuant[1] = 18;
    chromaQuant[2] = 24;
    chromaQuant[3] = 47;
    chromaQuant[4] = 99;
    chromaQuant[5] = 99;
    chromaQuant[6] = 99;
    chromaQuant[7] = 99;
    chromaQuant[8] = 18;
    chromaQuant[9] = 21;
    chromaQuant[10] = 26;
    chromaQuant[11] = 66;
    chromaQuant[12] = 99;
    chromaQuant[13] = 99;
    chromaQuant[14] = 99;
    chromaQuant[15] = 99;
    chromaQuant[16] = 24;
    chromaQuant[17] = 26;
    chromaQuant[18] = 56;
    chromaQuant[19] = 99;
    chromaQuant[20] = 99;
    chromaQuant[21] = 99;
    chromaQuant[22] = 99;
    chromaQuant[23] = 99;
    chromaQuant[24] = 47;
    chromaQuant[25] = 66;
    chromaQuant[26] = 99;
    chromaQuant[27] = 99;
    chromaQuant[28] = 99;
    chromaQuant[29] = 99;
    chromaQuant[30] = 99;
    chromaQuant[31] = 99;
    chromaQuant[32] = 99;
    chromaQuant[33] = 99;
    chromaQuant[34] = 99;
    chromaQuant[35] = 99;
    chromaQuant[36] = 99;
    chromaQuant[37] = 99;
    chromaQuant[38] = 99;
    chromaQuant[39] = 99;
    chromaQuant[40] = 99;
    chromaQuant[41] = 99;
    chromaQuant[42] = 99;
    chromaQuant[43] = 99;
    chromaQuant[44] = 99;
    chromaQuant[45] = 99;
    chromaQuant[46] = 99;
    chromaQuant[47] = 99;
    chromaQuant[48] = 99;
    chromaQuant[49] = 99;
    chromaQuant[50] = 99;
    chromaQuant[51] = 99;
    chromaQuant[52] = 99;
    chromaQuant[53] = 99;
    chromaQuant[54] = 99;
    chromaQuant[55] = 99;
    chromaQuant[56] = 99;
    chromaQuant[57] = 99;
    chromaQuant[58] = 99;
    chromaQuant[59] = 99;
    chromaQuant[60] = 99;
    chromaQuant[61] = 99;
    chromaQuant[62] = 99;
    chromaQuant[63] = 99;
    l = 0;
    for (j = 0; j < 64; j++) {
      // Uses the same rounding and clamps as the first table: an entry of 99 at quality 75 becomes
      // (99*50+50)/100 = 50.
      l = (chromaQuant[j] * i + 50) / 100;
      k = l;
      if (l <= 0) {
        k = 1;
      }
      l = k;
      if (k >= 255) {
        l = 255;
      }
      chromaQuant[j] = l;
    }
    l = 0;
    for (j = 0; j < 8; j++) {
      for (k = 0; k < 8; k++) {
        chromaDct[l] = 1.0D / (chromaQuant[l] * scaleFactors[j] * scaleFactors[k] * 8.0D);
        l++;
      }
    }
    // The arrays are published only after both sets are complete.
    quantTables[0] = lumaQuant;
    dctTables[0] = lumaDct;
    quantTables[1] = chromaQuant;
    dctTables[1] = chromaDct;
  }
}
