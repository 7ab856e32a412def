/*
 * Builds script-requested objects by type name: callMethod routes one supported method name to
 * create, which reads the type name from slot 0 of the argument array and constructor arguments
 * from the later slots. create first copies every Integer argument into a parallel int array, so
 * constructors can read ints by the same index. It then picks a constructor by the name's hash
 * code or, for the rest, by exact string comparison, and within a type by argument count or
 * runtime type. Unknown names, unmatched counts and several caught failures all yield null, and
 * one shared instance is handed out through getInstance.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.location.Location;
import javax.microedition.location.LocationProvider;

public class ObjectFactory extends BaseInterpreter {
  /**
   * Filled by getInstance and null until its first call.
   */
  private static ObjectFactory instance = null;

  /**
   * Creates the shared factory on the first call and returns that same object afterwards.
   */
  public static ObjectFactory getInstance() {
    if (instance == null) {
      instance = new ObjectFactory();
    }
    return instance;
  }

  /**
   * Protected so ordinary callers go through getInstance, while subclasses can still construct.
   */
  protected ObjectFactory() {

  }

  /**
   * Compares only hash codes, so any method name whose hashCode equals that of getNew reaches
   * create; every other name returns null and the context is not read.
   */
  public final Object callMethod(String name, Object[] array, ScriptContext context) {
    if (name.hashCode() == "getNew".hashCode()) {
      return create(array);
    }
    return null;
  }

  /**
   * array[0] must be the type name as a String, or its cast fails. Later slots hold constructor
   * arguments in the order the chosen constructor takes them, and a wrong type in a slot surfaces
   * as a ClassCastException rather than null.
   */
  public Object create(final Object[] array) {
    // args mirrors array index for index: Integer slots hold their value and all other slots stay
    // 0. For {name, 5, "t", 7}, args is {0, 5, 0, 7}, so args[3] is 7 and args[2] is a meaningless
    // 0.
    int[] args = new int[array.length];
    for (int i = 0; i < array.length; i++) {
      if (array[i] instanceof Integer) {
        args[i] = ((Integer) array[i]).intValue();
      }
    }

    // most type names are matched by the hash code of their name only
    int hashCode = ((String) array[0]).hashCode();
    // The Counter is chosen by count: the name alone gives the default, one int sets the first
    // parameter and two ints set both. Any longer array skips the whole else branch and returns
    // null.
    if (hashCode == 578806391) {
      if (array.length == 1) {
        return new Counter();
      }
      if (array.length == 2) {
        return new Counter(args[1]);
      }
      if (array.length == 3) {
        return new Counter(args[1], args[2]);
      }
    } else {
      // Each test below returns on a match, so a name that matches none of them falls through to
      // the chain that starts with the FontText test.
      if (hashCode == -730558713) {
        return new Tween((Widget) array[1], args[2]);
      }
      if (hashCode == 2001146706) {
        return new ScrollingLabel(args[1], args[2], args[3], args[4], (String) array[5], (CommandListener) array[6], args[7]);
      }
      // This hash and the later one just before Container both build a CheckBox with the same
      // seven-argument layout.
      if (hashCode == 1106902229) {
        return new CheckBox(args[1], args[2], args[3], args[4], (String) array[5], (CommandListener) array[6], args[7]);
      }
      if (hashCode == 604060893) {
        return new Widget(args[1], args[2], args[3], args[4], (Boolean) array[5]);
      }
      if (hashCode == 357266132) {
        return new ColorTable();
      }
      if (hashCode == 1911160658) {
        return new CookieManager();
      }
      if (hashCode == -704621508) {
        return new DropdownBox(args[1], args[2], args[3], args[4], (String) array[5]);
      }
      // Any length other than 5 uses the five-int form, which reads args[5] and so needs at least
      // six slots. With exactly five slots the type in slot 1 decides: an Integer gives the
      // four-int form, an Image gives a bitmap font, and anything else returns null.
      if (hashCode == 2195567) {
        if (array.length != 5) {
          return new FontText(args[1], args[2], args[3], args[4], args[5]);
        }
        if (array[1].getClass() == Integer.class) {
          return new FontText(args[1], args[2], args[3], args[4]);
        }
        if (array[1] instanceof Image) {
          // Slot 2 carries Character objects and slot 3 Integer widths as script arrays; both are
          // unboxed into primitive arrays, so an element of another type throws.
          int[] widths = new int[((Object[]) array[3]).length];
          char[] chars = new char[((Object[]) array[2]).length];
          for (int i = 0; i < widths.length; i++) {
            widths[i] = ((Integer) ((Object[]) array[3])[i]).intValue();
          }
          for (int i = 0; i < chars.length; i++) {
            chars[i] = ((Character) ((Object[]) array[2])[i]).charValue();
          }
          return new FontText((Image) array[1], chars, widths, args[4]);
        }
      } else if (hashCode == 165351083) {
        // Accepts a raw Graphics, an existing wrapper (the new one draws through the same
        // Graphics) or an Image whose own context is taken, which MIDP provides only for mutable
        // images. Other types return null.
        if (array[1] instanceof Graphics) {
          return new GraphicsWrapper((Graphics) array[1]);
        }
        if (array[1] instanceof GraphicsWrapper) {
          return new GraphicsWrapper(((GraphicsWrapper) array[1]).getGraphics());
        }
        if (array[1] instanceof Image) {
          return new GraphicsWrapper(((Image) array[1]).getGraphics());
        }
      } else if (hashCode == 70760763) {
        // Two slots means one source: an Image to copy, a stream, or a resource name String; any
        // other type returns null.
        if (array.length == 2) {
          try {
            if (array[1] instanceof Image) {
              return Image.createImage((Image) array[1]);
            }
            if (InputStream.class.isAssignableFrom(array[1].getClass())) {
              return Image.createImage((InputStream) array[1]);
            }
            if (!(array[1] instanceof String)) {
              return null;
            }
            return Image.createImage((String) array[1]);
          } catch (Exception e) {
            e.printStackTrace();
            return Image.createImage(16, 16);
          }
        }
        // Only the two-slot form catches exceptions; failures in the forms below propagate to the
        // caller.
        if (array.length == 3) {
          // Three slots give a blank mutable image of width args[1] and height args[2].
          return Image.createImage(args[1], args[2]);
        }
        if (array.length == 4) {
          // Four slots decode encoded bytes, starting at offset args[2] and reading args[3] bytes.
          return Image.createImage((byte[]) array[1], args[2], args[3]);
        }
        if (array.length == 7) {
          // Seven slots take a region of the source image at x and y, with a width, a height and a
          // transform code in args[6].
          return Image.createImage((Image) array[1], args[2], args[3], args[4], args[5], args[6]);
        }
        if (array.length == 5) {
          // Five slots build from ARGB pixels of width args[2] and height args[3]; the Boolean
          // says whether alpha is kept.
          return Image.createRGBImage((int[]) array[1], args[2], args[3], (Boolean) array[4]);
        }
      } else {
        if (hashCode == -2099042906) {
          return new HttpConnector();
        }
        // Matched by exact text, not by hash, and yields the same connector type as the hash test
        // above.
        if (((String) array[0]).compareTo("HttpsConnection") == 0) {
          return new HttpConnector();
        }
        if (hashCode == -937446323) {
          // The last constructor argument is fixed at 0 and cannot be set from script.
          return new ContactButton(args[1], args[2], args[3], args[4], (String) array[5], (CommandListener) array[6], args[7], (Image) array[8], args[9], (byte) 0);
        }
        if (hashCode == 1297528322) {
          // Seven slots put the Boolean in slot 6; longer arrays take an extra int in slot 6 and
          // the Boolean in slot 7.
          if (array.length == 7) {
            return new TiledImageSprite(args[1], args[2], args[3], args[4], (Image) array[5], ((Boolean) array[6]).booleanValue());
          }
          return new TiledImageSprite(args[1], args[2], args[3], args[4], (Image) array[5], args[6], ((Boolean) array[7]).booleanValue());
        }
        if (hashCode == 73174740) {
          if (array.length == 6) {
            return new TextLabel(args[1], args[2], args[3], args[4], (String) array[5]);
          }
          return new TextLabel(args[1], args[2], args[3], args[4], (String) array[5], (FontText) array[6]);
        }
        if (hashCode == 2368532) {
          return new VerticalLine(args[1], args[2], args[3], args[4], args[5]);
        }
        if (hashCode == 2368702) {
          return new ScrollList(args[1], args[2], args[3], args[4], (String) array[5], (CommandListener) array[6], args[7]);
        }
        if (hashCode == 1216487808) {
          // A NullMarker in slot 9 is turned into a real null, written back into the caller's
          // array, before the constructor sees it.
          if (array[9] instanceof NullMarker) {
            array[9] = null;
          }
          return new LabelWidget(args[1], args[2], args[3], args[4], (String) array[5], (String) array[6], (CommandListener) array[7], args[8], array[9], args[10]);
        }
        if (hashCode == 212262304) {
          return new Layout(args[1], args[2], args[3], args[4], (String) array[5], (Container) array[6]);
        }
        // Three slots give x and y; any other length gives the default point.
        if (hashCode == 77292912) {
          if (array.length == 3) {
            return new Point(args[1], args[2]);
          }
          return new Point();
        }
        if (hashCode == 776382189) {
          return new ButtonGroupItem(args[1], args[2], args[3], args[4], (String) array[5], (CommandListener) array[6], args[7], (Cursor) array[8]);
        }
        if (hashCode == -1434735726) {
          return new Cursor();
        }
        if (hashCode == -1169699505) {
          // One slot gives an empty Rect, two slots copy the Rect in slot 1, and any other length
          // reads four ints from slots 1 to 4.
          if (array.length == 1) {
            return new Rect();
          }
          if (array.length == 2) {
            return new Rect((Rect) array[1]);
          }
          return new Rect(args[1], args[2], args[3], args[4]);
        }
        if (hashCode == 2578845) {
          // Forms are tried in order: an Image array with an int, then a single Image with a
          // Boolean (three slots) or with 0 (other lengths), and finally a script array of
          // Integers unboxed into int values.
          if (array.length == 3 && array[1] instanceof Image[]) {
            return new NinePatch((Image[]) array[1], args[2]);
          }
          if (array[1] instanceof Image) {
            if (array.length == 3) {
              return new NinePatch((Image) array[1], ((Boolean) array[2]).booleanValue());
            }
            return new NinePatch((Image) array[1], 0);
          }
          int[] values = new int[((Object[]) array[1]).length];
          for (int i = 0; i < values.length; i++) {
            values[i] = ((Integer) ((Object[]) array[1])[i]).intValue();
          }
          return new NinePatch(values);
        }
        if (hashCode == 202172500) {
          return new Resource((String) array[1]);
        }
        if (hashCode == 942981037) {
          return new ChoiceItem(args[1], args[2], args[3], args[4], (String) array[5], (Container) array[6]);
        }
        if (hashCode == 2021220194) {
          if (array.length == 1) {
            return new ThemePack();
          }
          return new ThemePack((String) array[1]);
        }
        if (hashCode == 799298502) {
          return new CheckBox(args[1], args[2], args[3], args[4], (String) array[5], (CommandListener) array[6], args[7]);
        }
        if (hashCode == -1703884784) {
          return new Container(args[1], args[2], args[3], args[4]);
        }
        if (hashCode == 295135990) {
          // An IOException while the parser is being constructed yields null instead of an
          // exception.
          try {
            if (array.length == 3) {
              return new XmlParser((Reader) array[1], args[2]);
            }
            return new XmlParser((Reader) array[1]);
          } catch (IOException e) {
            return null;
          }
        }
        // Builds a Counter like the first hash test, but here any length other than 2 or 3 gets
        // the default constructor instead of null.
        if (hashCode == 1966011244) {
          if (array.length == 3) {
            return new Counter(args[1], args[2]);
          }
          if (array.length == 2) {
            return new Counter(args[1]);
          }
          return new Counter();
        }
        if (hashCode == 1752376903) {
          // Text that fails to parse still gives an empty object, so a caller cannot tell bad
          // input from an empty document; with no text slot the object is empty too.
          if (array.length == 2) {
            try {
              return new JsonObject((String) array[1]);
            } catch (BridgeException e) {
              return new JsonObject();
            }
          }
          return new JsonObject();
        }
        if (hashCode == 1706651217) {
          // Follows the same rule as JsonObject: a parse failure gives an empty array.
          if (array.length == 2) {
            try {
              return new JsonArray((String) array[1]);
            } catch (BridgeException e) {
              return new JsonArray();
            }
          }
          return new JsonArray();
        }
        if (hashCode == -828784534) {
          // Returns the shared helper rather than a new object.
          return FileHelper.getInstance();
        }
        if (hashCode == 244261878) {
          return new Clock();
        }
        if (hashCode == 76158) {
          return new MD5((byte[]) array[1]);
        }
        if (hashCode == -2113456430) {
          return new ContentRegistry((String) array[1]);
        }
        if (hashCode == -198824475) {
          // Each String slot may hold a NullMarker, which becomes null. Lengths 1 to 4 and 6 are
          // handled, while 5 or more than 6 fall through to null; in the six-slot form slot 4 is a
          // Boolean.
          if (array.length == 1) {
            return new ChapiInvocationWrapper();
          }
          if (array.length == 2) {
            return new ChapiInvocationWrapper(array[1] instanceof NullMarker ? null : (String) array[1]);
          }
          if (array.length == 3) {
            return new ChapiInvocationWrapper(array[1] instanceof NullMarker ? null : (String) array[1],
                array[2] instanceof NullMarker ? null : (String) array[2]);
          }
          if (array.length == 4) {
            return new ChapiInvocationWrapper(array[1] instanceof NullMarker ? null : (String) array[1],
                array[2] instanceof NullMarker ? null : (String) array[2],
                array[3] instanceof NullMarker ? null : (String) array[3]);
          }
          if (array.length == 6) {
            return new ChapiInvocationWrapper(array[1] instanceof NullMarker ? null : (String) array[1],
                array[2] instanceof NullMarker ? null : (String) array[2],
                array[3] instanceof NullMarker ? null : (String) array[3], ((Boolean) array[4]).booleanValue(),
                array[5] instanceof NullMarker ? null : (String) array[5]);
          }
        } else if (hashCode == -1790576086) {
          if (array.length > 0) {
            // Starts a thread that is given this factory and the whole argument array; nothing is
            // returned here, so the call ends at the final return null.
            new ScriptThread(this, array).start();
          }
        } else {
          // Names from here on are matched by exact text; compareTo returns 0 only for equal
          // strings.
          if (((String) array[0]).compareTo("AnimatedImage") == 0) {
            if (array.length == 3) {
              return new AlignedImageLayer((Image) array[1], (Transition) array[2]);
            }
            if (array.length == 6) {
              return new AlignedImageLayer(args[1], args[2], args[3], args[4], (Image) array[5]);
            }
            // Three slots take an Image and a Transition and six take four ints and an Image; any
            // other length also expects a Transition in slot 6.
            return new AlignedImageLayer(args[1], args[2], args[3], args[4], (Image) array[5], (Transition) array[6]);
          }
          if (((String) array[0]).compareTo("BlindsFx") == 0) {
            return new BlindsFx(args[1], args[2], args[3]);
          }
          if (((String) array[0]).compareTo("ExplodeFx") == 0) {
            // Several effect names here build classes with other names, so scripts must use the
            // text in these tests, not the class names.
            return new TileEffect(args[1], args[2], args[3]);
          }
          if (((String) array[0]).compareTo("PuzzleFx") == 0) {
            return new TileRevealEffect(args[1], args[2], args[3]);
          }
          if (((String) array[0]).compareTo("ShakeFx") == 0) {
            return new ShakeEffect(args[1], args[2]);
          }
          if (((String) array[0]).compareTo("SlideFx") == 0) {
            return new SlideFx(args[1], args[2], args[3]);
          }
          if (((String) array[0]).compareTo("SpiralFx") == 0) {
            return new RotateTransition(args[1], args[2], args[3], (Boolean) array[4]);
          }
          if (((String) array[0]).compareTo("WaveFx") == 0) {
            return new WaveFx(args[1], args[2], args[3]);
          }
          if (((String) array[0]).compareTo("WipeFx") == 0) {
            return new WipeEffect(args[1], args[2]);
          }
          if (((String) array[0]).compareTo("ImageUtil") == 0) {
            return new ImageUtil();
          }
          if (((String) array[0]).compareTo("Manager") == 0) {
            return new MediaBridge();
          }
          if (((String) array[0]).compareTo("Slider") == 0) {
            return new Slider(args[1], args[2], args[3], args[4], args[5], args[6], args[7], (CommandListener) array[8], args[9]);
          }
          if (((String) array[0]).compareTo("HashMap") == 0) {
            // Three slots pass two ints, two slots pass one, and any other length uses the default
            // constructor.
            if (array.length == 3) {
              return new HashMap(args[1], args[2]);
            }
            if (array.length == 2) {
              return new HashMap(args[1]);
            }
            return new HashMap();
          }
          if (((String) array[0]).compareTo("LinkedList") == 0) {
            if (array.length == 2) {
              return new LinkedList((Vector) array[1]);
            }
            return new LinkedList();
          }
          if (((String) array[0]).compareTo("AddressInfo") == 0) {
            return new AddressInfoProxy();
          }
          if (((String) array[0]).compareTo("Coordinates") == 0) {
            // Script numbers arrive as Double; the third is narrowed to float.
            return new GeoCoordinates(((Double) array[1]).doubleValue(), ((Double) array[2]).doubleValue(), ((Double) array[3]).floatValue());
          }
          if (((String) array[0]).compareTo("Critera") == 0) {
            return new LocationCriteria();
          }
          if (((String) array[0]).compareTo("Landmark") == 0) {
            return new LandmarkWrapper((String) array[1], (String) array[2], (GeoPoint) array[3], (AddressInfoProxy) array[4]);
          }
          if (((String) array[0]).compareTo("LandmarkStore") == 0) {
            return new LandmarkStore((String) array[1]);
          }
          if (((String) array[0]).compareTo("Location") == 0) {
            // Slot 1 must already be a Location2; the new wrapper holds the Location taken from
            // it.
            return new Location2(((Location2) array[1]).getLocation());
          }
          if (((String) array[0]).compareTo("LocationProvider") == 0) {
            try {
              // Any exception while obtaining a provider for the given criteria, including a
              // checked one from the platform, returns null.
              return new LocationBridge(LocationProvider.getInstance(((LocationCriteria) array[1]).getCriteria()));
            } catch (Exception e) {
              return null;
            }
          }
          if (((String) array[0]).compareTo("Orientation") == 0) {
            // The first, third and fourth values are narrowed from Double to float, and slot 2 is
            // passed as a boxed Boolean.
            return new OrientationWrapper(((Double) array[1]).floatValue(), (Boolean) array[2], ((Double) array[3]).floatValue(), ((Double) array[4]).floatValue());
          }
          if (((String) array[0]).compareTo("QualifiedCoordinates") == 0) {
            // Two doubles are followed by three values narrowed to float.
            return new GeoPoint(((Double) array[1]).doubleValue(), ((Double) array[2]).doubleValue(), ((Double) array[3]).floatValue(), ((Double) array[4]).floatValue(), ((Double) array[5]).floatValue());
          }
        }
      }
    }
    // Reached for unknown names, for argument counts no branch handles, for the FontText, graphics
    // and Image branches when slot types match none of their forms, and after starting a thread.
    return null;
  }
}
