/*
 * Drives the toolkit's widgets directly, without a display. Keys go to ChoiceItem and Container as
 * codes with press state or timestamps, widgets paint into MIDP Images whose pixels are read back,
 * and script-facing methods are called through callMethod. MidpTestSupport.init runs once first.
 * Most tests build their own Container as the window, so focus and key counts do not carry from
 * one test to the next.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * UI toolkit rules: multi-tap text entry, Rect, focus moves and clicks in a Container, ProgressBar; fonts, images,
 * skins, sprites, animators and themes.
 */
public class UiToolkitTest {

    @BeforeClass
    public static void setUp() throws Exception {
        MidpTestSupport.init();
    }

    /**
     * Packs a key into the value handleEvent takes: bit 32 set marks a press, and a value without
     * it, such as plain '4', is a release.
     */
    private static long press(int key) {
        return (1L << 32) | key;
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void multiTapCyclesLettersOfOneKeyWithinTheTimeout() {
        // Key 2 cycles a, b, c, 2 and back to a, and a press within the timeout replaces the last
        // letter. Presses at 1000 and 1500 give b; 1700 and 1900 go on to c and then 2; 2100 wraps
        // to a. The 1900 ms gap before 4000 starts a new a, so the timeout lies over 500 ms and at
        // most 1900 ms. Key 3 then adds d, giving "aad".
        ChoiceItem field = new ChoiceItem(0, 0, 100, 20, "", null);
        field.typeKey(2, 1000);
        field.typeKey(2, 1500);
        assertEquals("b", field.getText());
        field.typeKey(2, 1700);
        field.typeKey(2, 1900);
        assertEquals("2", field.getText());
        field.typeKey(2, 2100);
        assertEquals("a", field.getText());      // wraps round
        field.typeKey(2, 4000);                  // timeout: a new letter
        field.typeKey(3, 4100);                  // other key: a new letter
        assertEquals("aad", field.getText());
    }

    @Test
    public void keysReachTheFieldThroughHandleEvent() {
        ChoiceItem field = new ChoiceItem(0, 0, 100, 20, "x", null);
        // '4' follows the same cycle with g first, so one press adds g.
        assertTrue(field.handleEvent(press('4'), null));
        assertTrue(field.handleEvent('4', null));          // release is consumed, adds nothing
        assertEquals("xg", field.getText());
        assertTrue(field.handleEvent(press('#'), null));   // next input mode: capitals
        assertTrue(field.handleEvent(press('4'), null));
        assertEquals("xgG", field.getText());
        // Code 23 deletes the last character, the G just typed.
        assertTrue(field.handleEvent(press(23), null));    // clear
        assertEquals("xg", field.getText());
        // Code 6 is not consumed, so handleEvent returns false and leaves the key to the
        // container.
        assertFalse(field.handleEvent(press(6), null));    // arrows move the focus
        field.setEditable(false);
        // A field that is not editable refuses typing keys and keeps its text.
        assertFalse(field.handleEvent(press('4'), null));
        assertEquals("xg", field.getText());
    }

    @Test
    public void rectIntersects() {
        // Rect takes left, top, right and bottom, as the height of (5, 5, 15, 15) being 10 shows.
        Rect r = new Rect(0, 0, 10, 10);
        assertTrue(r.intersects(new Rect(5, 5, 15, 15)));
        assertTrue(r.intersects(new Rect(2, 2, 3, 3)));
        assertFalse(r.intersects(new Rect(10, 0, 20, 10)));  // only touching
        assertFalse(r.intersects(new Rect(0, 11, 10, 20)));
        assertEquals(10f, new Rect(r).width(), 0f);
        assertEquals(10f, new Rect(5, 5, 15, 15).height(), 0f);
    }

    @Test
    public void arrowKeysMoveTheFocusOverActiveWidgetsAndFireClicks() {
        Container window = new Container(0, 0, 100, 100);
        final int[] clicked = { 0 };
        CommandListener listener = new CommandListener() {
            public void onItemEvent(int event, Widget source, Object[] args) {
                // -1 is the click event; storing getMode() records which label was clicked, 1, 2
                // or 3.
                if (event == -1) clicked[0] = source.getMode();
            }
        };
        ScrollingLabel a = new ScrollingLabel(0, 0, 100, 20, "a", listener, 1);
        ScrollingLabel b = new ScrollingLabel(0, 20, 100, 20, "b", listener, 2);
        ScrollingLabel c = new ScrollingLabel(0, 40, 100, 20, "c", listener, 3);
        window.addChild(a);
        window.addChild(b);
        window.addChild(c);
        window.requestFocus(a);
        assertSame(a, window.getFocus());
        window.requestFocus(a);                // asked again, it stays shown as focused
        assertTrue(a.hasFocus());

        // Each key is sent as a press (state 1) and then a release (state 0); the focus has moved
        // once the pair is through.
        window.setKeyState(6, 1, true);        // down
        window.setKeyState(6, 0, true);
        assertSame(b, window.getFocus());

        b.setEnabled(false);                   // hidden widgets are skipped
        // Up from b reaches a, and down from a then passes over the disabled b to reach c.
        window.setKeyState(1, 1, true);        // up
        window.setKeyState(1, 0, true);
        assertSame(a, window.getFocus());
        window.setKeyState(6, 1, true);
        window.setKeyState(6, 0, true);
        assertSame(c, window.getFocus());

        window.setKeyState(8, 1, true);        // FIRE: the click fires on release
        assertEquals(0, clicked[0]);
        window.setKeyState(8, 0, true);
        assertEquals(3, clicked[0]);

        c.setVisible(false);                   // the focus leaves a disabled widget before the key reaches it
        window.setKeyState(8, 1, true);
        window.setKeyState(8, 0, true);
        assertSame(a, window.getFocus());
        // The click went to a, which now has the focus, so the stored mode is 1.
        assertEquals(1, clicked[0]);
    }

    @Test
    public void keyPressCountsOfNewKeysAndOfKeysPressedInADialog() {
        Container window = new Container(0, 0, 100, 100);
        // An unknown key, negative or not, counts zero presses.
        assertEquals(0, window.getKeyPressCount(-7));      // a negative code, as handsets give soft keys
        // Nineteen new keys, codes 100 to 118, are recorded as released.
        for (int key = 100; key < 119; key++) {
            window.setKeyState(key, 0, false);
        }
        assertEquals(0, window.getKeyPressCount(200));     // the key table is full and grows

        Container dialog = new Container(0, 0, 50, 50);
        window.attach(dialog);
        // With a dialog attached, 21 new keys pressed through the window still count: key 320
        // shows one press, and the count survives detach.
        for (int key = 300; key < 321; key++) {
            window.setKeyState(key, 1, false);
        }
        assertEquals(1, window.getKeyPressCount(320));
        window.detach();
        assertEquals(1, window.getKeyPressCount(320));
    }

    @Test
    public void scriptCallWithAnEmptyArgumentList() {
        // An empty argument array must behave like no arguments: getWidth returns the width 30
        // given to the constructor.
        assertEquals(new Integer(30), new Widget(0, 0, 30, 20, false).callMethod("getWidth", new Object[0], null));
    }

    @Test
    public void stateRequestsAndHeldKeysOfTheGameScreen() throws Exception {
        final int[] exits = { 0 };
        GameScreen screen = new GameScreen() {
            public int onExitState(int oldState) {
                exits[0]++;
                return 0;
            }
        };
        // The field is set directly, so no exit callback runs; the first setState is then taken at
        // once and calls onExitState.
        screen.state = 20;
        screen.setState(21);
        screen.setState(17);                   // a second request before the next frame is not taken
        assertEquals(21, screen.getState());
        assertEquals(1, exits[0]);
        // Rendering a frame, even with null graphics, lets the next state request through.
        screen.renderFrame(null);
        screen.setState(17);
        assertEquals(17, screen.getState());
        assertEquals(2, exits[0]);

        // isKeyDown is private, so reflection reaches it; after a press and a repeat the key must
        // still report down.
        java.lang.reflect.Method isKeyDown = GameScreen.class.getDeclaredMethod("isKeyDown", int.class);
        isKeyDown.setAccessible(true);
        screen.keyPressed('5');
        screen.keyRepeated('5');
        assertEquals(Boolean.TRUE, isKeyDown.invoke(screen, (int) '5'));
    }

    @Test
    public void progressBarClampsAndFills() {
        // The bar is 200 pixels wide over 0 to 100 and starts at 10. The fill is progress / 100 ×
        // 200, so 50 gives 100 pixels, and out-of-range values clamp: 150 to 100 and -5 to a fill
        // of 0.
        ProgressBar bar = new ProgressBar(0, 0, 200, 20, 0, 100, 10);
        assertEquals(10, bar.getProgress());
        bar.setProgress(50);
        assertEquals(100, bar.getFillWidth());
        bar.setProgress(150);
        assertEquals(100, bar.getProgress());
        assertEquals(200, bar.getFillWidth());
        bar.setProgress(-5);
        assertEquals(0, bar.getFillWidth());
    }

    @Test
    public void contactButtonsDrawTheirImageAndFrame() {
        Container window = new Container(0, 0, 100, 100);
        Image screen = Image.createImage(40, 40);
        Image red = Image.createImage(10, 10);
        Graphics g = red.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, 10, 10);
        // The button has a null label, and its red image covers the centre, so pixel 20,20 is red.
        new ContactButton(0, 0, 40, 40, null, null, 0, red, 0, (byte) 0).paint(screen.getGraphics(), window);
        assertEquals(0xff0000, pixel(screen, 20, 20));          // an image with no label still shows
        new LabelWidget(0, 0, 40, 40, null, "b", null, 0, red, 0).paint(screen.getGraphics(), window); // no crash

        Image sheet = Image.createImage(80, 20);                 // 8 frames a row, 2 rows
        g = sheet.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, 80, 20);
        g.setColor(0x0000ff);
        // With 10x10 frames 8 to a row, frame 9 is row 9 / 8 = 1 and column 9 % 8 = 1, the square
        // at 10,10 painted blue.
        g.fillRect(10, 10, 10, 10);                              // frame 9: second row, second column
        ContactButton sprite = new ContactButton(0, 0, 10, 10, "", null, 0, sheet, 16);
        sprite.setFrame(9);
        screen = Image.createImage(10, 10);
        sprite.paint(screen.getGraphics(), window);
        assertEquals(0x0000ff, pixel(screen, 5, 5));

        // an image path that does not load, on a button sized -1, leaves the button without an image
        assertNull(new ContactButton(0, 0, 40, 40, "x", null, 0, "missing.png", -1, FileHelper.getInstance()).getImage());
    }

    @Test(timeout = 10000)
    public void wrappedTextLabelsMeasureAnyWrapWidthAndText() {
        TextLabel label = new TextLabel(0, 0, 100, 20, "a b");
        // A wrap width of 1 is narrower than any character, yet measuring must end and give a
        // positive height; the timeout fails the test if wrapping never ends.
        label.setWrapWidth(1);
        assertTrue(label.getContentHeight() > 0);                 // one line or more, no crash
        label = new TextLabel(0, 0, 100, 20, "");
        label.setWrapWidth(100);
        // Empty text measures zero height.
        assertEquals(0, label.getContentHeight());
        label = new TextLabel(0, 0, 100, 20, "see http://example.com/averyveryverylongpathsegment more");
        label.setWrapWidth(120);                                 // a word after a slash wider than a line
        assertTrue(label.getContentHeight() > 0);
    }

    @Test
    public void scrollListReportsTheItemThatHoldsTheFocusedWidget() {
        final int[] reported = { -1 };
        Container window = new Container(0, 0, 100, 100);
        ScrollList list = new ScrollList(0, 0, 100, 100, "list", new CommandListener() {
            public void onItemEvent(int event, Widget source, Object[] args) {
                reported[0] = ((Integer) args[0]).intValue();
            }
        }, 20);
        list.addItem("a", 0);
        Widget row = new Widget(0, 0, 0, 0, true);
        // The list holds item a at position 0 and then this row, so the row sits at 1.
        ScrollingLabel inner = new ScrollingLabel(0, 0, 80, 20, "b", list, 1);
        row.addChild(inner);
        list.addChild(row);
        window.addChild(list);
        window.requestFocus(inner);
        window.paint(Image.createImage(100, 100).getGraphics());
        window.setKeyState(8, 1, true);
        window.setKeyState(8, 0, true);
        assertEquals(1, reported[0]);                            // the row, not the label's index inside it
    }

    @Test
    public void aClosedDropdownListTakesNoFocus() {
        Container window = new Container(0, 0, 200, 200);
        DropdownBox box = new DropdownBox(0, 0, 200, 20, "pick");
        window.addChild(box);
        // addItem is called through callMethod, as a script calls it, with the text and an Integer
        // value.
        box.callMethod("addItem", new Object[] { "one", new Integer(1) }, null);
        window.requestFocus(box.getChild(0));
        window.paint(Image.createImage(200, 200).getGraphics());
        window.setKeyState(6, 1, true);                          // down: the closed list's entries are skipped
        window.setKeyState(6, 0, true);
        assertSame(box.getChild(0), window.getFocus());
    }

    /** Whether any pixel of the area is other than a new image's white. */
    private static boolean inked(Image image, int x, int y, int w, int h) {
        // Reads the w×h block row by row into one array, with w as the scan length.
        int[] px = new int[w * h];
        image.getRGB(px, 0, w, x, y, w, h);
        for (int p : px) {
            if ((p & 0xFFFFFF) != 0xFFFFFF) return true;
        }
        return false;
    }

    @Test(timeout = 10000)
    public void fontTextWrapsWhereAskedAndDrawsAnyText() {
        FontText font = new FontText(0x000000, 0, 0, 0);
        Image page = Image.createImage(200, 100);
        font.drawWrapped(page.getGraphics(), "Wide", 120, 60, 80, 80, 0);
        // The text must land inside the box given at 120,60 and leave the area above and left of
        // it white.
        assertTrue(inked(page, 120, 60, 80, 40));
        assertFalse(inked(page, 0, 0, 120, 60));
        // a slash before a word wider than the box, and empty text
        String path = "a/" + "W".repeat(30) + " b";
        font.drawWrapped(page.getGraphics(), path, 0, 0, 40, 40, 0);
        // The path wraps onto more than one line in 40 pixels, while empty text still takes one
        // line height.
        assertTrue(font.getWrappedHeight(path, 40) > font.getLineHeight());
        assertEquals(font.getLineHeight(), font.getWrappedHeight("", 40));
        // a font cut from an image: a character it lacks takes a space's width, its glyphs come as images
        FontText glyphs = new FontText(Image.createImage(20, 10), new char[] { 'b', 'a' }, new int[] { 12, 8 }, 1);
        // Widths come from the table, a 8 and b 12, and the missing ? takes a space's width of 5.
        // The 1 passed last goes between characters: 8+1+5+1+12 = 27.
        assertEquals(8 + 1 + 5 + 1 + 12, glyphs.getTextWidth("a?b"));
        glyphs.drawText(page.getGraphics(), "a?b", 0, 0, 0);
        Image[] images = new Image[2];
        // The two glyph images returned must be 8 and 12 pixels wide, the widths given for a and
        // b.
        glyphs.callMethod("getImages", new Object[] { images, new Integer(0), new Integer(2) }, null);
        assertEquals(8, images[0].getWidth());
        assertEquals(12, images[1].getWidth());
    }

    @Test
    public void imageUtilGradientsFillTheImageAndJpegThumbnailsAreFound() throws Exception {
        ImageUtil util = new ImageUtil();
        // Stops pair a position with an ARGB colour: black at 0, white at 255.
        int[] stops = { 0, 0xFF000000, 255, 0xFFFFFFFF };
        // The last of the 512 pixels must reach the final stop, opaque white.
        Image linear = (Image) util.callMethod("imageLinearGrad", new Object[] { stops, new Integer(512), new Integer(2) }, null);
        int[] px = new int[1];
        linear.getRGB(px, 0, 1, 511, 0, 1, 1);
        assertEquals(0xFFFFFFFF, px[0]);
        // At the centre 20,10 of the 40x20 image the colour is near the first stop, so the blue
        // byte stays under 0x20.
        Image radial = (Image) util.callMethod("imageRadialGrad", new Object[] { stops, new Integer(40), new Integer(20) }, null);
        radial.getRGB(px, 0, 1, 20, 10, 1, 1);
        assertTrue(Integer.toHexString(px[0]), (px[0] & 0xFF) < 0x20);   // dark at the centre
        // an Exif file whose header holds 0xFF bytes before its thumbnail
        ByteArrayOutputStream thumb = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(16, 12, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", thumb);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The bytes start with the JPEG start marker and an APP1 Exif segment whose payload holds
        // an 0xFF byte. The thumbnail JPEG, a stray byte and the end marker follow. The scanner
        // must pass that 0xFF and still find the 16x12 thumbnail.
        file.write(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1, 0, 12, 'E', 'x', 'i', 'f', 0, 0, (byte) 0xFF, 0, 1, 2 });
        file.write(thumb.toByteArray());
        file.write(new byte[] { 7, (byte) 0xFF, (byte) 0xD9 });
        Files.write(new File(MidpTestSupport.fileRoot, "c:/exif.jpg").toPath(), file.toByteArray());
        Image found = ImageUtil.loadJpegThumb("file:///c:/exif.jpg");
        assertNotNull(found);
        assertEquals(16, found.getWidth());
    }

    @Test
    public void ninePatchFromOneImageTakesItsSize() {
        // measureWidth(false) gives the 20 passed with the image, not the image's own 30.
        assertEquals(20, new NinePatch(Image.createImage(30, 30), 20).measureWidth(false));
    }

    @Test
    public void tiledSpriteShowsEveryRowAndAlignsToTheBottom() {
        int[] px = new int[20 * 20];
        for (int i = 0; i < px.length; i++) {
            // Builds four 10x10 frames in a 20x20 image: the column sets blue (0xFF), the row sets
            // green (0xFF00), so frame 2, row 1 column 0, is pure green.
            px[i] = 0xFF000000 | (i % 20 / 10 * 0xFF) | (i / 200 * 0xFF00);   // frame (column, row): blue, green
        }
        Image strip = Image.createRGBImage(px, 20, 20, false);
        // Frame 2 has to come from the strip's second row, so the centre pixel is green.
        TiledImageSprite sprite = new TiledImageSprite(0, 0, 10, 10, strip, 2, false);
        sprite.setFrame(2);
        Image canvas = Image.createImage(10, 30);
        sprite.paint(canvas.getGraphics(), new Container(0, 0, 10, 30));
        int[] got = new int[1];
        canvas.getRGB(got, 0, 1, 5, 5, 1, 1);
        assertEquals(0xFF00FF00, got[0]);
        // one row of two frames in a taller widget, at the left bottom
        sprite = new TiledImageSprite(0, 0, 10, 30, Image.createImage(strip, 0, 0, 20, 10, 0), 2, false);
        sprite.callMethod("setImageAlign", new Object[] { new Integer(36) }, null);
        canvas = Image.createImage(10, 30);
        sprite.paint(canvas.getGraphics(), new Container(0, 0, 10, 30));
        canvas.getRGB(got, 0, 1, 5, 25, 1, 1);
        assertEquals(0xFF000000, got[0]);
    }

    @Test
    public void moveAnimatorFinishesAtItsBounds() {
        Widget target = new Widget(0, 0, 10, 10, false);
        Tween tween = new Tween(target, 2);
        // setBounds gives the target position, left 3. update returns 2 while moving and 0 when
        // done, and the loop allows at most 50 steps.
        tween.setBounds(3, 2, 10, 10);
        tween.start();
        int state = 2;
        for (int i = 0; i < 50 && state == 2; i++) {
            state = tween.update();
        }
        assertEquals(0, state);
        assertEquals(3f, target.getLeft(), 0f);
    }

    @Test
    public void aThemeWithoutSupportImagesClearsThem() {
        // Must not throw on a ThemePack that has loaded no images.
        new ThemePack().clearSupportImages();
    }
}
