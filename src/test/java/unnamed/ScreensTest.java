/*
 * Loads the skin and language resources the app ships and checks that each index and key the
 * screens read is present and non-empty. MidpTestSupport.init runs once before the tests, ahead of
 * any ThemePack load or image read.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped skin and language files hold every entry the screens read. */
public class ScreensTest {

    // support images that are drawn or measured (ui.md 4a)
    private static final int[] SUPPORT_IMAGES = { 0, 1, 2, 3, 4, 6, 7, 8, 16, 19, 21, 22, 23, 24, 25, 26, 27, 34, 35, 36, 39 };

    @BeforeClass
    public static void setUp() throws Exception {
        MidpTestSupport.init();
    }

    @Test
    public void defaultSkinHasEveryIndexTheScreensUse() throws Exception {
        ThemePack skin = new ThemePack();
        // The test expects load to return 0 for the shipped skin file.
        assertEquals(0, skin.load(ScreensTest.class.getResourceAsStream("/WNW4/res/defskin.json")));
        assertTrue(skin.getFonts().length >= 11);
        assertTrue(skin.getFontSets().length >= 7);
        // Every font set must fill all four of its slots, not only the first seven checked by
        // length.
        for (int i = 0; i < skin.getFontSets().length; i++) {
            for (int j = 0; j < 4; j++) {
                assertNotNull("fontset " + i + "/" + j, skin.getFontSets()[i][j]);
            }
        }
        assertTrue(skin.getItemSkins().length >= 17);
        // Only the first 17 item skins must be non-null; any entries beyond them are not checked.
        for (int i = 0; i < 17; i++) {
            assertNotNull("item skin " + i, skin.getItemSkins()[i]);
        }
        assertTrue(skin.getPopupSkins().length >= 4);
        assertTrue(skin.getListSkins().length >= 2);
        for (int i = 0; i < SUPPORT_IMAGES.length; i++) {
            assertNotNull("support image " + SUPPORT_IMAGES[i], skin.getImage(SUPPORT_IMAGES[i]));
        }
        // Besides being present, image 4 must be exactly 36 pixels tall, so changing that image's
        // height breaks this test.
        assertEquals(36, skin.getImage(4).getHeight());
    }

    @Test
    public void languageFileHasFourLanguagesWithTheMenuTexts() throws Exception {
        InputStream in = ScreensTest.class.getResourceAsStream("/WNW4/res/lang.json");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c;
        // Copies the stream byte by byte to its end, then decodes it as ISO-8859-1 so each byte
        // becomes one char before JsonArray parses it.
        while ((c = in.read()) != -1) {
            out.write(c);
        }
        JsonArray languages = new JsonArray(new String(out.toByteArray(), "ISO-8859-1"));
        assertEquals(4, languages.size());
        String[] keys = { "generaloptions", "generalclose", "generalselect", "menugetmorewidgets", "menudeletewidget",
                "menugeneralsettings", "menuaboutwnw", "menuback", "widgetdeactivatingtitle", "widgetcost4txt" };
        // Each of the four languages gets the same checks: every listed key must give non-empty
        // text, and the two arrays must have the sizes below.
        for (int l = 0; l < 4; l++) {
            JsonObject strings = languages.getObject(l);
            for (int k = 0; k < keys.length; k++) {
                assertTrue(keys[k], strings.getString(keys[k]).length() > 0);
            }
            assertEquals(8, strings.getArray("warnonconnect").size());
            assertEquals(3, strings.getArray("charsets").size());
            // The third charsets entry is itself an array and must hold ten items.
            assertEquals(10, strings.getArray("charsets").getArray(2).size());
        }
    }
}
