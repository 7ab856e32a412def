/*
 * Image operations for a script interpreter, working on ARGB pixels. callMethod matches a method
 * name to one of the static helpers by the name's string hash. It copies Integer arguments into an
 * int array and casts the other arguments to Image, int[], byte[] or String as each case needs.
 * The helpers share one pixel format: 0xAARRGGBB ints in row-major order, read from an Image with
 * getPixels and turned into a new Image by createRGBImage with alpha enabled. The helpers pack and
 * unpack pixel bytes, scale, tint, blend and build gradients, and one reads the thumbnail stored
 * inside a JPEG file.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Only callMethod is an instance method and is the entry point for scripts; every other member is
 * static and keeps no state between calls.
 */
public final class ImageUtil extends BaseInterpreter {

    /**
     * Scales each pixel's own alpha by alpha/256 and leaves RGB untouched, so alpha is meant to
     * lie in 0..256.
     */
    public static final Image applyAlpha(Image image, int alpha) {
        int pix[] = getPixels(image);  
        // Shifting right by 8 moves the alpha byte into bits 16-23; multiplying by alpha and
        // masking bits 24-31 gives (oldAlpha*alpha)>>8 as the new alpha, e.g. oldAlpha 255 and
        // alpha 128 give 32640>>8 = 127.
        for (int i = 0, max = pix.length; i < max; i ++)
            pix[i] = ((((pix[i] >> 0x08) & 0xFF0000) * alpha) & 0xFF000000) 
                    + (pix[i]  & 0x00FFFFFF);
      
        return Image.createRGBImage( pix, image.getWidth(), image.getHeight(), true);
        
    }
    
    /**
     * The gradient array holds pairs (position, argb) with positions on a 0..256 scale in
     * ascending order. It maps step out of max onto that scale and returns the linearly blended
     * colour; max must not be zero.
     */
    private static int interpolateGradient(int[] gradient, int step, int max) {
        
        // Integer division, e.g. step 64 of max 128 gives 128.
        int gradPos = step * 256 / max;
        
        int sli1, sli2;
        float sliDist;
        int argb;
        // Positions before the first stop take the first colour, and positions at or past the last
        // stop take the last colour. Because of this, the interpolation below always has a stop
        // sli1 + 2 inside the array.
        if (gradPos < gradient[0]) {
           return gradient[1];
        } else if (gradPos >= gradient[gradient.length-2]) {
            return gradient[gradient.length-1];
        } else  {
           
            // Find the last stop at or before gradPos
            for (sli1 = 0, sli2 = gradient.length-2; 
                    sli2 >= 0; 
                    sli2 -= 2)  {
                // The loop scans pairs from the end, so the first hit is the highest stop at or
                // below gradPos; setting sli2 to -1 ends the loop.
                if (gradPos >= gradient[sli2]) {
                    sli1 = sli2;
                    sli2 = -1;
                }
            }
            sli2 = sli1 + 2;
           
            
            // Fraction of the way from stop sli1 to the next one, e.g. gradPos 128 between stops
            // at 0 and 256 gives 0.5.
            sliDist = (gradPos - gradient[sli1]) / 
                (float) (gradient[sli2] - gradient[sli1]);
            
        }
           // Each channel is blended on its own: start + fraction*(end - start), cut to 0..255.
           // From black 0xFF000000 to white 0xFFFFFFFF at 0.5 this gives alpha 255 and 127 for
           // red, green and blue, so 0xFF7F7F7F.
           int alpha = ((int) ( (gradient[sli1 + 1] >>> 24) + 
                    (sliDist * ( (gradient[sli2 + 1] >>> 24) - 
                                (gradient[sli1 + 1] >>>  24) ) )) & 0xFF),
               red   = ((int) ( ((gradient[sli1 + 1] >> 16) & 0xFF) + 
                     (sliDist * ( ((gradient[sli2 + 1] >> 16) & 0xFF) - 
                                ((gradient[sli1 + 1] >> 16) & 0xFF) ) )) & 0xFF),
               green = ((int) ( ((gradient[sli1 + 1] >> 8) & 0xFF) + 
                     (sliDist * ( ((gradient[sli2 + 1] >> 8) & 0xFF) - 
                                ((gradient[sli1 + 1] >> 8) & 0xFF) ) )) & 0xFF),
               blue  = ((int) ( (gradient[sli1 + 1] & 0xFF) +
                    (sliDist * ( (gradient[sli2 + 1] & 0xFF) 
                                - (gradient[sli1 + 1] & 0xFF) ) )) & 0xFF);
           
           
           argb = 
                  (alpha << 24) |
                  (red << 16) |
                  (green << 8) |
                  blue ;
        
        return argb;
    }

 /**
  * Reads the whole image with scanlength w, so pixel (x, y) sits at index y*w + x.
  */
 public static int[] getPixels(Image img) {
  int w = img.getWidth();
  int h = img.getHeight();
  int pixels[] = new int[w*h];
  img.getRGB(pixels,0,w, 0,0, w, h);

  return pixels;
 }
 
 public static byte[] getPixelBytes(Image img) {
     return packPixels(getPixels(img));
 }
 
 /**
  * Writes four bytes per pixel, high byte first (alpha, red, green, blue). For example 0x80FF0010
  * becomes 0x80, 0xFF, 0x00, 0x10. The output is four times the pixel count.
  */
 private static byte[] packPixels(int[] pixels) {
            
            byte[] buffer = new byte[pixels.length << 2];
            
            for (int i = 0; i < pixels.length; i++)  {
                int b1 = pixels[i]>>> 24,
                   b2 = pixels[i]>>> 16,
                   b3 = pixels[i]>>> 8,
                   b4 = pixels[i];
                buffer[i*4] = (byte) b1;
                buffer[(i*4)+1] = (byte) b2;
                buffer[(i*4)+2] = (byte) b3;
                buffer[(i*4)+3] = (byte) b4;
                
            }
            return buffer;
 }
 
 
 /**
  * Reverses packPixels; the byte array is expected to have a length that is a multiple of four.
  */
 public static int[] unpackPixels(byte[] pixels) {
    int[] pix = new int[pixels.length/4];
    
    for (int i = 0; i < pixels.length; ) {
         // The sign extension of the first byte is pushed out by the shift, and the later bytes
         // are masked before being added into bits that are still zero.
         pix[i/4] = pixels[i++] << 24;
         pix[i/4] += (pixels[i++] & 0xFF) << 16;
         pix[i/4] += (pixels[i++] & 0xFF) << 8;
         pix[i/4] += pixels[i++] & 0xFF;
    }
    
    
    return pix;
 }
 
 /**
  * Scales to width x height. Mode 0 takes the nearest source pixel; any other mode blends four
  * neighbours. A same-size request returns the very same Image object, not a copy.
  */
 public static Image resizeImage(Image img, int width, int height, int mode) {
    int[] pix;
    int oldWidth, oldHeight;
    oldWidth = img.getWidth();
    oldHeight = img.getHeight();
    
    if (oldWidth == width && oldHeight == height)
        return img;
        
    pix = new int[width * height];
     
    int[] oldPix = getPixels(img);
    if (mode == 0)
        try {
             
            int row = 0, col = 0, rowStart = 0;
            for (row=0, rowStart=0; row < height; row++, rowStart += width) {
                for (col = 0; col < width; col++) {
                    // Source coordinates use integer division, e.g. an old width of 4 scaled to 8
                    // maps column 5 to (5*4)/8 = 2.
                    int x = (col * oldWidth) / width;
                    int y = (row * oldHeight) / height;
                    
                    pix[rowStart +col] = oldPix[x + (y * oldWidth)];
                }
             }
        }
        catch (Exception e) {
            // An exception is only logged, and the image is still built from whatever pixels were
            // filled, with the rest left as 0.
            GameScreen.logStream.println("Exception - "+e.getMessage());
        }
    else {
        // Source pixels per target pixel; a target pixel i maps to source position i * x_ratio,
        // which stays below oldWidth.
        float x_ratio = oldWidth / (float)width;
        float y_ratio = oldHeight / (float) height;

        float xf = 0, diff1 = 0;
        float yf = 0, diff2 = 0;
        int a = 0, b = 0, c = 0, d = 0;
        for (int i = 0, il = width; i < il; i += 1) {
          xf = i * x_ratio;
          for (int j = 0, jl = height; j < jl; j+= 1) {
            yf = j * y_ratio;

            int xl = (int) Math.floor(xf);
            int yl = (int) Math.floor(yf);

            // At the right and bottom edges the high neighbour is clamped to the low one, so
            // indexing never leaves the source.
            int xh = ((xl + 1) >= oldWidth) ? xl : xl + 1;
            int yh = ((yl + 1) >= oldHeight) ? yl : yl + 1;

            // Fractional weights, e.g. xf 1.25 gives xl 1, xh 2 and diff1 0.25, so the left pixel
            // weighs 0.75.
            diff1 = xf - xl;
            diff2 = yf - yl;

            float omdiff1 = 1 - diff1;
            float omdiff2 = 1 - diff2;

            a =  oldPix[xl + (yl * oldWidth)];
            b = oldPix[xh + (yl * oldWidth)];
            c = oldPix[xl + (yh * oldWidth)];
            d = oldPix[xh + (yh * oldWidth)];

            // Each row interpolation is truncated before the vertical blend
            int   alp = (int) (omdiff2*(int) (omdiff1*(a>>>24)       + diff1*(b>>>24))   + diff2*(int) (omdiff1*(c>>>24)      + diff1*(d>>>24))),
                  r = (int) (omdiff2*(int) (omdiff1*((a>>16)&0xFF) + diff1*((b>>16)&0xFF)) + diff2*(int) (omdiff1*((c>>16)&0xFF)+ diff1*((d>>16)&0xFF))),
                  g = (int) ((double) omdiff2*(int) (omdiff1*((a>>8)&0xFF) + diff1*((b>>8)&0xFF)) + diff2*(int) (omdiff1*((c>>8)&0xFF)+ diff1*((d>>8)&0xFF))),
                  bl = (int) (omdiff2*(int) (omdiff1*(a&0xFF) + diff1*(b&0xFF)) + (diff2*(int) (omdiff1*(c&0xFF) + diff1*(d&0xFF))));

              // Channels are recombined without masking; each blend of values 0..255 with weights
              // summing to 1 stays within a byte.
              pix[i + (j * width)] = (alp << 24) |
                  (r << 16) |
                  (g << 8) |
                  bl;
          }
        }
      
    }
    
    return Image.createRGBImage(pix , width, height, true);
 }
 
 /**
  * Same two sampling modes as resizeImage, but it starts from a raw pixel array with given
  * dimensions. It has no same-size shortcut, and its bilinear rows are blended in float without
  * truncating before the vertical step.
  */
 private static Image resizePixels(int[] oldPix, int oldWidth, int oldHeight, int width, int height, int mode) {
    int[] pix;
    
    pix = new int[width * height];
     
    
    if (mode == 0)
        try {
             
            int row = 0, col = 0, rowStart = 0;
            for (row=0, rowStart=0; row < height; row++, rowStart += width) {
                for (col = 0; col < width; col++) {
                    int x = (col * oldWidth) / width;
                    int y = (row * oldHeight) / height;
                    
                    // oldPix must hold at least oldWidth*oldHeight pixels.
                    pix[rowStart +col] = oldPix[x + (y * oldWidth)];
                }
             }
        }
        catch (Exception e) {
            GameScreen.logStream.println("Exception - "+e.getMessage());
        }
    else {
        float x_ratio = oldWidth / (float)width;
        float y_ratio = oldHeight / (float) height;

        float xf = 0, diff1 = 0;
        float yf = 0, diff2 = 0;
        int a = 0, b = 0, c = 0, d = 0;
        for (int i = 0, il = width; i < il; i += 1) {
          xf = i * x_ratio;
          for (int j = 0, jl = height; j < jl; j+= 1) {
            yf = j * y_ratio;

            int xl = (int) Math.floor(xf);
            int yl = (int) Math.floor(yf);

            int xh = ((xl + 1) >= oldWidth) ? xl : xl + 1;
            int yh = ((yl + 1) >= oldHeight) ? yl : yl + 1;

            diff1 = xf - xl;
            diff2 = yf - yl;

            float omdiff1 = 1 - diff1;
            float omdiff2 = 1 - diff2;

            a =  oldPix[xl + (yl * oldWidth)];
            b = oldPix[xh + (yl * oldWidth)];
            c = oldPix[xl + (yh * oldWidth)];
            d = oldPix[xh + (yh * oldWidth)];

            int   alp = (int) (omdiff2*(omdiff1*(a>>>24)       + diff1*(b>>>24))   + diff2*(omdiff1*(c>>>24)      + diff1*(d>>>24))),
                  r = (int) (omdiff2*(omdiff1*((a>>16)&0xFF) + diff1*((b>>16)&0xFF)) + diff2*(omdiff1*((c>>16)&0xFF)+ diff1*((d>>16)&0xFF))),
                  g = (int) (omdiff2*(omdiff1*((a>>8)&0xFF) + diff1*((b>>8)&0xFF)) + diff2*(omdiff1*((c>>8)&0xFF)+ diff1*((d>>8)&0xFF))),
                  bl = (int) (omdiff2*(omdiff1*(a&0xFF) + diff1*(b&0xFF)) + (diff2*(omdiff1*(c&0xFF) + diff1*(d&0xFF))));

              pix[i + (j * width)] = (alp << 24) |
                  (r << 16) |
                  (g << 8) |
                  bl;
          }
        }
      
    }
    
    return Image.createRGBImage(pix , width, height, true);
 }
 
 /**
  * Reads the thumbnail embedded in a JPEG file.
  * @param filename Filename of image
  * @return the thumbnail image, or null if none was found
  */
  public static Image loadJpegThumb(String filename) throws IOException {
      // The scan finds the second FF D8 start-of-image marker after the file's own leading one,
      // then the next FF D9 end marker. Only then does it reopen the file and decode that byte
      // range.
      InputStream is;
      Image jpegImg = null;
      int startIdx = 0, endIdx = 0;

      is = (InputStream) FileHelper.getInstance().openInputStream(filename)[0];
      try {
          byte b1 = (byte) is.read(), 
                 b2 = (byte) is.read();
          
          // A file that does not begin with FF D8 falls through and returns null.
          if (((b1 & 0xFF) == 0xFF) && ((b2 & 0xFF) == 0xD8)) {
              startIdx = 1;   // the index of the last byte read

              while (true) {
                  // A 0xFF byte and the end of the stream both narrow to -1
                  if ((byte) is.read() == -1) {
                      // startIdx always holds the offset of the last byte read, so after this step
                      // it points at the 0xFF.
                      startIdx++;
                      int next = is.read();
                      if (next == -1) {
                          // The end of the stream raises a Throwable, which the catch below turns
                          // into a null result.
                          throw new Throwable();
                      }
                      if ((next & 0xFF) == 0xD8) {
                          // Start of the thumbnail found, now look for its end marker
                          endIdx = startIdx + 1;
                          while (true) {
                              if ((byte) is.read() == -1) {
                                  // Two bytes have been read here, the 0xFF and the one after it,
                                  // so endIdx is advanced once for each to keep matching offsets.
                                  endIdx++;
                                  next = is.read();
                                  endIdx++;
                                  if (next == -1) {
                                      throw new Throwable();
                                  }
                                  if ((next & 0xFF) == 0xD9) {
                                      // One past the D9, so endIdx is exclusive. Example: FF D8 at
                                      // offset 20 and FF D9 at 1000-1001 give startIdx 20, endIdx
                                      // 1002 and a buffer of 982 bytes, from FF D8 through FF D9.
                                      endIdx++;
                                      is.close();

                                      GameScreen.logStream.println("StartIdx = "+(startIdx + 2)+" EndIndex = "+endIdx);

                                      GameScreen.logStream.println(Runtime.getRuntime().freeMemory());
                                      System.gc();
                                      GameScreen.logStream.println(Runtime.getRuntime().freeMemory());

                                      byte[] buffer = new byte[endIdx - startIdx];
                                      GameScreen.logStream.println(Runtime.getRuntime().freeMemory());
                                      is = (InputStream) FileHelper.getInstance().openInputStream(filename)[0];
                                      is.skip(startIdx);
                                      is.read(buffer, 0, endIdx - startIdx);
                                      is.close();

                                      GameScreen.logStream.println("Creating Image");
                                      return Image.createImage(buffer, 0, endIdx - startIdx);
                                  }
                              } else {
                                  endIdx++;
                              }
                          }
                      }
                      // The byte after 0xFF was not D8, so this counts that byte as well.
                      startIdx++;
                  } else {
                      startIdx++;
                  }
              }
          }
      }
      catch (Throwable e) {
          // Any failure during the scan, including reaching the end of the file, is logged here
          // and the method returns null.
          GameScreen.logStream.println("Thrown in getJPegthumb(filenytes): No Thumb? "+
                  e.getMessage()+" "+e.toString());
          is.close();
          jpegImg = null;
      }
      return jpegImg;
    }
  
    /**
     * Arguments that are not Integer leave 0 in their argInts slot. argInts stays null when there
     * are no arguments, and a name with no matching case returns null.
     */
    public final Object callMethod(String name, Object[] arguments, ScriptContext context) {
        int nameHash = name.hashCode();
        int argInts[] = null;
        
        if (arguments.length > 0) {
            argInts = new int[arguments.length];
            
            for (int i = 0; i < arguments.length; i++)
                if (arguments[i] instanceof Integer)
                    argInts[i] = ((Integer) arguments[i]).intValue();
        }
        
        // Dispatch on the hash of the method name
        if (nameHash == "getPixels".hashCode())  // getPixels(Image)
            return getPixels((Image) arguments[0]);
        if (nameHash == "imageSetAlpha".hashCode())  // imageSetAlpha(image, alpha)
            return applyAlpha((Image) arguments[0], argInts[1]);
        // Accepts either an Image or an int[] of pixels and returns the same big-endian byte
        // layout.
        if (nameHash == "getPixelBytes".hashCode()) {  // getPixelBytes(Image/Int[])
           if (arguments[0] instanceof Image) 
                return getPixelBytes((Image) arguments[0]);
           else 
                return packPixels((int[]) arguments[0]);
        }
        if (nameHash == "getPixelInts".hashCode())  // getPixelInts(byte[])
            return unpackPixels((byte[]) arguments[0]);
        if (nameHash == "drawPixels".hashCode()) { // drawPixels(int[], width, height)
            // The int[] is used as given; it must hold width*height ARGB pixels.
            return Image.createRGBImage((int[]) arguments[0], argInts[1], argInts[2], true); }
        
        if (nameHash == "imageColor".hashCode())  // Image imageColor(Image, rgb)
        {
            // Recolours an image using the blue channel of each pixel as intensity for the
            // requested rgb, which is argument 1.
            Image img = (Image) arguments[0];
            int[] pixels = new int[img.getWidth() * img.getHeight()];
            int r, g, b;
          
            img.getRGB(pixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        
            r = (argInts[1]>>16) & 0xFF;
            g = (argInts[1]>>8) & 0xFF;
            b = (argInts[1]) & 0xFF;
        
            // Tint by the blue channel of each pixel, keeping its alpha
            for (int i = 0; i < pixels.length; i++) {
                int a = (pixels[i]>>24);
                int p = pixels[i] & 0xFF;
                // Each channel is intensity*target/255, e.g. intensity 128 with target red 200
                // gives red 100. The alpha byte is carried over unchanged.
                pixels[i] = (a<<24)|(p*r/255<<16)|(p*g/255<<8)|(p*b/255);
            }
            return Image.createRGBImage(pixels, img.getWidth(), img.getHeight(), true); }
        if (nameHash == "imageLinearGrad".hashCode())  // Horizontal linear gradient
        {
            // Arguments are a stop array in interpolateGradient's layout, then width and height;
            // colour varies by column only.
            int[] gradient = (int[]) arguments[0];
            
            int width = argInts[1];
            int height = argInts[2];
            int[] img = new int[width * height];
            
            int sliceWidth = width;                
            
            int slice = 0;
            
            for (int i = 0; i < sliceWidth; i++, slice++) {
                int argb;
                
                
                // Column i takes the colour at i*256/width, so the last column stops just short of
                // position 256.
                argb = interpolateGradient(gradient, i, sliceWidth);
                
                for (int yPos = 0; yPos < height; yPos++)
                    img[(yPos * width) + slice] = argb;
                    
            }
          
          
            return Image.createRGBImage(img, width, height, true); }
            
        if (nameHash == "imageRadialGrad".hashCode()) // Radial gradient w/ image buffer 
        {
            // Same arguments as imageLinearGrad; colour varies with distance from the centre
            // (width/2, height/2).
            int[] gradient = (int[]) arguments[0];
            
            int width = argInts[1];
            int height = argInts[2];
            int[] img = new int[width * height];
        
            // width/2 and height/2 are integer divisions before becoming floats, so odd sizes
            // round the centre down.
            float densityX = width / 2, densityY = height / 2;
            int radialOffsetX, radialOffsetY;
            float angi = 0, scanStep;
            
            for (int i = 0; i < densityX; i++) {
                // The angle step shrinks as the radius grows, so larger circles get more samples.
                // Radius 0 steps 22.5 degrees, 16 points, and radius 9 steps 2.25 degrees, 160
                // points.
                scanStep = 22.5f / (i + 1);
                int argb;
                argb = interpolateGradient(gradient, i, (int) densityX);
                
                for (float angle = 0; angle < 360; angle += scanStep) {
                    // 0.01745 is roughly pi/180 and turns degrees into radians.
                    angi = angle * 0.01745f;
                    radialOffsetX = (int) (i * Math.cos(angi)) + (int) densityX;
                    radialOffsetY = (int) (i * Math.sin(angi)) + (int) densityY;
                    // Only the row is checked; since the radius stays under width/2 the column
                    // lands inside the row. Pixels no circle reaches stay 0, which is transparent.
                    if (radialOffsetY >= 0 && radialOffsetY < height)
                        img[(radialOffsetY * width) + radialOffsetX] = argb;
                }
            }
            
            return Image.createRGBImage(img, width, height, true); }
            
        if (nameHash == "overlayImage".hashCode()) { // overlayImage(bottomImage, topImage)
                // Two arguments blend a whole top image onto the bottom; the other form takes
                // eight arguments and blends one region.
                if (arguments.length == 2) {
                Image topImage, bottomImage;
                
                float a1, a2, w2;
                int[] pix1, pix2;
                
                
                bottomImage  = (Image) arguments[0];
                topImage = (Image) arguments[1];
                
                // Resize top image
                if (topImage.getWidth() != bottomImage.getWidth()
                        || topImage.getHeight() != bottomImage.getHeight())
                    topImage = ImageUtil.resizeImage(topImage, 
                            bottomImage.getWidth(), bottomImage.getHeight(), 0);
                pix1 = getPixels(bottomImage);
                pix2 = getPixels(topImage);
                
                
                for (int i = 0; i < pix1.length; i++) {
                    // Alpha is divided by 256, not 255, so full alpha gives a weight of 255/256.
                    a1 = (pix1[i]>>>24) / 256f;
                    int r1 = (pix1[i]>>16) & 0xFF;
                    int g1 = (pix1[i]>>8) & 0xFF;
                    int b1 = pix1[i] & 0xFF;
                    
                    a2 = (pix2[i]>>>24) / 256f;
                    int r2 = (pix2[i]>>16) & 0xFF;
                    int g2 = (pix2[i]>>8) & 0xFF;
                    int b2 = pix2[i] & 0xFF;
                    w2 = 1-a2;

                    // Colour is bottom*(1 - topAlpha) + top*topAlpha, and the bottom's alpha is
                    // kept after scaling by 255, e.g. 255 becomes (int)(255/256*255) = 254.
                    pix1[i] = ((int) (a1 * 0xFF)<<24)|
                            ((0xFF & (int) ((r1 * w2) + (r2 * a2))) << 16) |
                            ((0xFF & (int) ((g1 * w2) + (g2 * a2))) << 8) |
                            (0xFF & (int) ((b1 * w2) + (b2 * a2)));
                }
                return Image.createRGBImage(pix1, bottomImage.getWidth(), bottomImage.getHeight(), true); }
                else {
                        Image topImage, bottomImage;
                        int startX, endX, startY, endY;
                        int topStartX, topStartY;
                        float a1, a2, w2;
                        int[] pix1, pix2;

                        bottomImage  = (Image) arguments[0];
                        // Argument layout: bottom image, startX, startY, width, height, top image,
                        // then the matching start x and y inside the top image.
                        topImage = (Image) arguments[5];

                        startX = argInts[1];
                        startY = argInts[2];
                        endX = startX + argInts[3];
                        endY = startY + argInts[4];
                        topStartX = argInts[6];
                        topStartY = argInts[7];

                        pix1 = getPixels(bottomImage);
                        pix2 = getPixels(topImage);

                        // p2x and p2y step with p1x and p1y even when a bottom pixel is skipped,
                        // so the two images stay aligned. Only bottom coordinates are
                        // bounds-checked, so the region must lie inside the top image.
                        for (int p1x = startX, p2x = topStartX; p1x < (endX); p1x++, p2x++) {
                                if (p1x >= bottomImage.getWidth() || p1x < 0)
                                        continue;
                                for (int p1y = startY, p2y = topStartY; p1y < (endY); p1y++, p2y++) {
                                        if (p1y >= bottomImage.getHeight() || p1y < 0)
                                                continue;

                                        a1 = (pix1[(p1y * bottomImage.getWidth()) + p1x] >>> 24) / 256f;
                                        int r1 = (pix1[(p1y * bottomImage.getWidth()) + p1x] >> 16) & 0xFF;
                                        int g1 = (pix1[(p1y * bottomImage.getWidth()) + p1x] >> 8) & 0xFF;
                                        int b1 = pix1[(p1y * bottomImage.getWidth()) + p1x] & 0xFF;

                                        a2 = (pix2[((p2y) * topImage.getWidth())+(p2x)] >>> 24) / 256f;
                                        int r2 = (pix2[((p2y) * topImage.getWidth())+(p2x)] >> 16) & 0xFF;
                                        int g2 = (pix2[((p2y) * topImage.getWidth())+(p2x)] >> 8) & 0xFF;
                                        int b2 = pix2[((p2y) * topImage.getWidth())+(p2x)] & 0xFF;

                                        w2 = 1-a2;

                                        int r3 = (int) ((r1 * w2) + (r2 * a2));
                                        int g3 = (int) ((g1 * w2) + (g2 * a2));
                                        int b3 = (int) ((b1 * w2) + (b2 * a2));


                                        // The result keeps the larger of the two alphas, while
                                        // colour uses the same top-over-bottom weighting as the
                                        // two-argument form.
                                        float newASub = (a1 < a2) ? a2 : a1;
                                        pix1[(p1y * bottomImage.getWidth()) + p1x] = ((int) (newASub * 255f)<<24)|
                                             ((0xFF & r3) << 16) |
                                             ((0xFF & g3) << 8) |
                                             (0xFF & b3);


                                }
                        }
                        return Image.createRGBImage(pix1, bottomImage.getWidth(), 
                                bottomImage.getHeight(), true);
                }
                          }
                          
        if (nameHash == "getJPEGThumb".hashCode()) {
                String filePath = (String) arguments[0];
                try {
                        // Any exception, including the IOException from opening the file, gives
                        // null.
                        return ImageUtil.loadJpegThumb(filePath);
                        
                }
                catch (Exception e) {
                        return null;
                }
        }
        if (nameHash == "resizeImage".hashCode()) {  // resizeImage(Image, width, height, Mode)
            // Four arguments mean (Image, width, height, mode). Otherwise the form is (int[]
            // pixels, oldWidth, oldHeight, width, height, mode).
            if (arguments.length == 4) 
                return resizeImage((Image) arguments[0], argInts[1], argInts[2], argInts[3] );
            else
                return resizePixels((int[]) arguments[0], argInts[1], argInts[2], argInts[3], argInts[4], argInts[5] );
        }
        
        // Reached for any name whose hash matches none of the cases above.
        return null;
    }
}
