/*
 * Runs the whole phone client in an emulator against a local catalogue server and checks how
 * widget windows behave from the user's side. The class setup builds the catalogue with four extra
 * test widgets, starts the server, prepares a memory card whose folders get pre-installed, starts
 * the MIDlet and waits for the home screen. Each test opens a widget with open(), drives it
 * through key presses, frames and direct script calls, and closes it again. close() and open()
 * read app.game as the home screen, so each test has to end back on an idle home screen for the
 * next one. All tests share one app, one server and one catalogue, held in static fields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.AppDriver.frames;
import static unnamed.AppDriver.key;
import static unnamed.AppDriver.slotOf;
import static unnamed.AppDriver.waitUntil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import WNW4.WNW4Midlet;
import WNW4.WnwApp;
import WNW4.WnwSettings;
import wnwserver.WnwServer;

/**
 * Opening installed widgets as a user does: the catalogue's widgets are pre-installed (PreInstallThread with widget
 * folders as the phone's memory card holds them), opened from the home screen (Screen.keyIndex), used with keys,
 * refreshed and closed; a widget whose script fails shows the widget error alert.
 */
public class WidgetWindowTest {

    /** A widget that logs each call the window makes into its script. */
    private static final String PROBE = """
            <widget><member name="log" value=""/><member name="second"/>
            <function name="scriptinit"><![CDATA[
            widgetContent.add(jwareFactory.getNew("Button", 4, 4, 100, 24, "First", widgetWindow, 7));
            second = jwareFactory.getNew("Button", 4, 40, 100, 24, "Second", widgetWindow, 8);
            widgetContent.add(second);
            log = "init " & widgetInfo.getTitle() & " " & (widgetContainer.getChild(0) = widgetContent) & ";";
            ]]></function>
            <function name="onPaint" params="g">if (indexOf(log, "paint;") lt 0) { log = log & "paint;"; }</function>
            <function name="onKeyDown" params="key">log = log & "down" & key & ";"; if (key = 49) { return 1; } return 0;</function>
            <function name="onKeyUp" params="key">log = log & "up" & key & ";"; return 0;</function>
            <function name="onFocusDown">log = log & "focusdown;"; return second;</function>
            <function name="onProcessEvent" params="event, source">
            log = log & "event" & event & ":" & source.getActionType() & ";";</function>
            <function name="scriptdeinit">jwareApp.platformRequest("http://probe/deinit?" & log, false);</function>
            </widget>""";

    /** A widget that makes each kind of script object (ObjectFactory, ServiceFactory) and uses it. */
    private static final String OBJECTS = """
            <widget><member name="bumped" value="0"/><member name="img"/><member name="win"/>
            <function name="scriptinit">img = jwareFactory.getNew("Image", 8, 8);</function>
            <function name="ui"><![CDATA[
            win = jwareFactory.getNew("Window", 0, 0, 200, 100);
            win.add(jwareFactory.getNew("Component", 0, 0, 10, 10, false));
            lbl = jwareFactory.getNew("Label", 0, 0, 100, 20, "L");
            lbl.setText(lbl.getText() & "2");
            win.add(lbl);
            font = jwareFactory.getNew("Font", 16711680, 0, 0, 0);
            win.add(jwareFactory.getNew("Label", 0, 20, 100, 20, "F", font));
            btn = jwareFactory.getNew("Button", 0, 20, 100, 20, "B", widgetWindow, 3);
            btn.setSkin(0, jwareFactory.getNew("Skin", img, true));
            win.add(btn);
            win.add(jwareFactory.getNew("ImageButton", 0, 40, 20, 20, "I", widgetWindow, 4, img, 1));
            list = jwareFactory.getNew("List", 0, 0, 100, 60, "l", widgetWindow, 1);
            list.addItem("a");
            list.addItem("b");
            win.add(list);
            win.add(jwareFactory.getNew("DropBox", 0, 0, 100, 20, "d"));
            tf = jwareFactory.getNew("TextField", 0, 0, 100, 20, "t", win);
            tf.setText("typed");
            win.add(tf);
            cb = jwareFactory.getNew("CheckBoxButton", 0, 0, 20, 20, "c", widgetWindow, 5);
            cb.setState(true);
            win.add(cb);
            tb = jwareFactory.getNew("ToggleButton", 0, 0, 20, 20, "t", widgetWindow, 6);
            win.add(tb);
            group = jwareFactory.getNew("RadioButtonGroup");
            win.add(jwareFactory.getNew("RadioButton", 0, 0, 20, 20, "r1", widgetWindow, 7, group));
            win.add(jwareFactory.getNew("RadioButton", 0, 20, 20, 20, "r2", widgetWindow, 8, group));
            slider = jwareFactory.getNew("Slider", 0, 0, 100, 10, 0, 10, 5, widgetWindow, 9);
            win.add(slider);
            line = jwareFactory.getNew("Line", 0, 0, 10, 10, 255);
            win.add(line);
            sprite = jwareFactory.getNew("ImageComponent", 0, 0, 8, 8, img, false);
            sprite.setAnimator(jwareFactory.getNew("Animator", sprite, 4));
            win.add(sprite);
            widgetContent.add(win);
            return win.getChildCount() & " " & lbl.getText() & " " & btn.getActionType() & " " & list.getChildCount()
                & " " & tf.getText() & " " & cb.isState() & " " & group.size() & " " & slider.getCur() & " " & line.getColor();
            ]]></function>
            <function name="fx"><![CDATA[
            fxs = jwareFactory.getNew("ArrayList");
            fxs.add(jwareFactory.getNew("WipeFx", 1, 1));
            fxs.add(jwareFactory.getNew("ExplodeFx", 2, 2, 2));
            fxs.add(jwareFactory.getNew("PuzzleFx", 4, 2, 1));
            fxs.add(jwareFactory.getNew("ShakeFx", 3, 1));
            fxs.add(jwareFactory.getNew("SpiralFx", 8, 8, 1, true));
            fxs.add(jwareFactory.getNew("BlindsFx", 4, 1, 1));
            fxs.add(jwareFactory.getNew("SlideFx", 2, 20, 1));
            fxs.add(jwareFactory.getNew("WaveFx", 4, 3, 1));
            n = fxs.size();
            for i = 0 to n {
                layer = jwareFactory.getNew("AnimatedImage", 0, i * 10, 8, 8, img, fxs.get(i));
                layer.start(300);
                widgetContent.add(layer);
            }
            return n;
            ]]></function>
            <function name="data"><![CDATA[
            al = jwareFactory.getNew("ArrayList");
            al.add(1);
            al.add("two");
            map = jwareFactory.getNew("HashMap");
            map.put("k", 5);
            ll = jwareFactory.getNew("LinkedList");
            ll.add("x");
            ll.addFirst("w");
            p = jwareFactory.getNew("Point", 3, 4);
            r = jwareFactory.getNew("Rectangle", jwareFactory.getNew("Rectangle", 1, 2, 3, 4));
            g = jwareFactory.getNew("Graphics", img);
            g.setColor(16711680);
            g.fillRect(0, 0, 8, 8);
            parser = jwareFactory.getNew("XmlParser", jwareFactory.getNew("StringReader", "<a x='1'><b/></a>"));
            tag = parser.read();
            json = jwareFactory.getNew("JSONObject", "{\\"a\\": 1}");
            stack = jwareFactory.getNew("FastStack", 4);
            stack.add("s");
            array = jwareFactory.getNew("JSONArray", "[1, 2, 3]");
            jwareFactory.getNew("Thread", self, "bump", 2);
            return al.size() & al.get(1) & map.get("k") & ll.get(0) & ll.size() & p.getX() & p.getY() & g.getColor()
                & tag.getName() & json.getInt("a") & isObject(r) & stack.size() & array.length()
                & isObject(jwareFactory.getNew("ComponentStyle"));
            ]]></function>
            <function name="bump" params="n">bumped = n;</function>
            <function name="app"><![CDATA[
            jwareApp.addNotification(900, -1, "Note", jwareApp.getLanguageJSON().getString("generalok"), false);
            return jwareApp.getState() & " " & jwareApp.getAppProperty("TMO-PlatformToken") & " "
                & jwareApp.getAppProperty("TMO-NotURL") & " " & jwareApp.getSettings().getWarnOnConnect() & " "
                & isObject(jwareApp.getDefTheme().getFonts());
            ]]></function>
            <function name="state" params="s">jwareApp.changeState(s, null, true);</function>
            <function name="unnotify">jwareApp.closeNotification();</function>
            </widget>""";

    /**
     * Started once in start() and stopped in stop(); its base address is what the memory card's
     * configuration and pre-install folders point to.
     */
    private static WnwServer server;
    /**
     * Working copy of the catalogue the server serves. Tests edit files in it: the headlines feed
     * is rewritten and then deleted, and the sounds test copies its tune from it.
     */
    private static File catalogue;
    /**
     * The running client, fetched once after startApp. app.game is the screen currently shown, and
     * the helpers cast it to Screen to read focusWidget.
     */
    private static WnwApp app;

    @BeforeClass
    public static void start() throws Exception {
        // Emulator support is set up before the MIDlet or any file helper is touched.
        MidpTestSupport.init();
        MidpTestSupport.useTMobileNetwork();
        // the catalogue, with two widgets whose scripts fail
        catalogue = MidpTestSupport.copyCatalogue();
        // Broken's scriptinit calls first() on a name that is never assigned, so it fails at run
        // time. Torn below has an unclosed function element, so its document cannot be parsed.
        // Both are expected to end in the widget error alert.
        addWidget("w1999", "Broken", "<widget><function name=\"scriptinit\">\nx = 1;\nwidgetContent.add(nothing.first());\n"
                + "</function></widget>");
        addWidget("w1996", "Torn", "<widget><function name=\"scriptinit\">x = 1;</widget>");
        // and two that answer every call the window makes into a script, and make every kind of script object
        addWidget("w1998", "Probe", PROBE);
        addWidget("w1997", "Objects", OBJECTS);
        // Started after all four extra widgets are written, so the served catalogue already holds
        // them.
        server = new WnwServer(0, catalogue).start();

        // the phone's memory card: the client's configuration pointing at the server, and pre-install folders
        File wnw = AppDriver.newCard(server.base());
        // The catalogue's own widgets plus the four added above. Each gets a folder on the card,
        // so the first gallery opening installs it.
        String[] ids = { "w1001", "w1002", "w1003", "w1023", "w1996", "w1997", "w1998", "w1999" };
        for (int i = 0; i < ids.length; i++) {
            AppDriver.preInstallFolder(new File(wnw, ids[i]), ids[i], catalogue, server.base());
        }

        WNW4Midlet midlet = new WNW4Midlet();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        app = WnwApp.getInstance2();
        // Polls up to 100 times with 50 ms sleeps, about five seconds, for the home screen to
        // become the current game.
        for (int i = 0; i < 100 && !(app.game instanceof Screen); i++) {
            Thread.sleep(50);
        }
        // A missing Screen, or a Screen with a focused widget, means the app is not on an idle
        // home screen. State 20 is the home screen, as the later getState() assertions show.
        if (!(app.game instanceof Screen) || ((Screen) app.game).focusWidget != null) {
            // an earlier test of this JVM left another window: back to the home screen
            app.setState(20);
            frames(3);
        }
        // the gallery's first opening (WidgetUpdateThread, GalleryLoader) loads the configuration, then installs
        // what the memory card holds
        AppDriver.preInstall();
        // The configuration document must be loaded by now, since the app() check later reads
        // notification-platform.url from it.
        assertNotNull(WnwSettings.getInstance().csdDocument);
        frames(5);
    }

    /** A catalogue widget with no feed: definition, assets.json naming its kscript, the script, an icon. */
    private static void addWidget(String id, String title, String script) throws Exception {
        // Builds a feedless widget folder inside the catalogue, named by the id.
        File folder = new File(catalogue, id);
        folder.mkdirs();
        // The icon is copied from w1002, so that catalogue widget must exist before any addWidget
        // call.
        Files.copy(new File(catalogue, "w1002/icon.png").toPath(), new File(folder, "icon.png").toPath());
        // The title is pasted into the JSON as it stands, so it must not contain a quote or a
        // backslash.
        Files.write(new File(folder, "widget.json").toPath(), ("{\"title\": \"" + title + "\", \"version\": \"1.0\","
                + " \"categories\": [\"FUN\"], \"staticextensions\": {\"nofeed\": true, \"deletable\": true}}")
                .getBytes(StandardCharsets.UTF_8));
        // assets.json names the kscript file written next; for example, w1998 gives w1998.xml.
        Files.write(new File(folder, "assets.json").toPath(), ("{\"kscript\": {\"savename\": \"" + id + ".xml\"}}")
                .getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, id + ".xml").toPath(), script.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Stops the shared server once every test in the class has run.
     */
    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** Opens the widget from the home screen and waits for its script to fill the content. */
    private static WidgetWindow open(String widdefId) throws Exception {
        // app.game is cast without a check, so open() may be called only while the home screen is
        // shown.
        Screen home = (Screen) app.game;
        int index = slotOf(widdefId);
        // An installed widget must have a positive slot. Zero or less fails here rather than
        // sending keyIndex a wrong slot.
        assertTrue(widdefId + " installed", index > 0);
        home.keyIndex(index);
        // Waits up to 300 frames for a focused window to exist and reach state 0, the same state
        // menu() waits for before pressing keys.
        for (int i = 0; i < 300 && (home.focusWidget == null || home.focusWidget.state != 0); i++) {
            frames(1);
        }
        assertNotNull(home.focusWidget);
        // Five more frames give the script time to fill the content panel after the window is
        // shown.
        frames(5);
        return home.focusWidget;
    }

    private static void close(WidgetWindow window) throws Exception {
        Screen home = (Screen) app.game;
        // Key -7 leaves the window; the loop then waits up to 300 frames for the home screen to
        // drop its focused widget.
        key(-7);
        for (int i = 0; i < 300 && home.focusWidget != null; i++) {
            frames(1);
        }
        assertNull(home.focusWidget);
    }

    private static Widget find(Widget parent, Class<?> type, int nth) {
        // The post-decrement runs only when the instance check succeeds, so only matching children
        // are counted. nth 0 gives the first match and 1 the second; the method returns null when
        // there are fewer matches.
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (type.isInstance(parent.getChild(i)) && nth-- == 0) {
                return parent.getChild(i);
            }
        }
        return null;
    }

    private static String text(Widget w) {
        // Anything other than a TextLabel or a ScrollingLabel fails with a ClassCastException, so
        // callers pass only these two.
        return w instanceof TextLabel ? ((TextLabel) w).getText() : ((ScrollingLabel) w).getText();
    }

    /** Opens the options menu and selects its entry with the given command id. */
    private static void menu(final WidgetWindow window, int command) throws Exception {
        // Keys pressed before the window reaches state 0 would not reach its menu.
        waitUntil("window shown", () -> window.state == 0);
        key(-6);
        frames(20);
        // The options menu must be the screen's parent window; otherwise the following keys would
        // move some other list.
        assertSame(window.optionsMenu, ((Screen) app.game).getParentWindow());
        ScrollList list = window.optionsMenu.itemList;
        // Steps down at most 20 times, comparing each focused row's mode with the command id. The
        // assertion after the loop catches a menu that has no such entry.
        for (int i = 0; i < 20 && ((ScrollingLabel) list.getChild(list.getFocusedIndex())).getMode() != command; i++) {
            key(-2);
        }
        assertEquals(command, ((ScrollingLabel) list.getChild(list.getFocusedIndex())).getMode());
        key(-5);
        frames(20);
    }

    @Test
    public void headlinesOpensWithItsListAnswersKeysRefreshesAndCloses() throws Exception {
        final WidgetWindow window = open("w1001");
        // header image, icon, title and the feed's time stamp
        assertTrue(window.getChild(0) instanceof TiledImageSprite);
        assertEquals("Headlines", text(find(window, TextLabel.class, 0)));
        String updated = text(window.findByName("LastUpdated"));
        // The time stamp reads "Updated: ", two numbers joined by a slash and another slash, a
        // four-digit year, then hours and minutes with two digits each.
        assertTrue(updated, updated.matches("Updated: \\d+/\\d+/\\d{4} \\d\\d:\\d\\d"));
        // The script context's variables must be the same objects the window holds, the ones the
        // script uses as widgetWindow, widgetInfo, widgetContainer and widgetContent.
        assertSame(window, app.getScriptContext().getVariables().get("widgetWindow"));
        assertSame(window.info, app.getScriptContext().getVariables().get("widgetInfo"));
        assertSame(window.bodyContainer, app.getScriptContext().getVariables().get("widgetContainer"));
        assertSame(window.contentPanel, app.getScriptContext().getVariables().get("widgetContent"));
        // scriptinit's UI: title label, list of the feed's items, status label
        assertEquals(3, window.contentPanel.getChildCount());
        assertEquals("Top stories", text(window.contentPanel.getChild(0)));
        ScrollList list = (ScrollList) window.contentPanel.getChild(1);
        // The list's three rows are the feed's items; row 1 is the second story.
        assertEquals(3, list.getChildCount());
        assertEquals("Local team wins the cup final", text(list.getChild(1)));
        // the widget's skin stays on its own list: a list the app creates keeps the theme's
        NinePatch themeSkin = new ScrollList(0, 0, 0, 0, "gallery", null, 20).getSlot(0);
        // A ScrollList the app makes with the "gallery" style takes slot 0 from the theme's list
        // skins. Comparing the widget list's slot 0 against it shows the widget set its own skin.
        assertSame(app.skin.getListSkins()[0], themeSkin);
        assertNotSame(list.getSlot(0), themeSkin);
        final TextLabel status = (TextLabel) window.contentPanel.getChild(2);
        assertEquals("3 stories", status.getText());
        // onKeyDown sees the keys first
        key('8');
        // Each assertion reads the status label the script's onKeyDown rewrites: '8' moves from
        // the first of three to 2/3, '5' replaces it with Sport, and two presses of '2' lead to
        // 3/3.
        assertEquals("2/3", status.getText());
        key('5');
        assertEquals("Sport", status.getText());
        key('2');
        key('2');
        assertEquals("3/3", status.getText());
        // while the list holds the focus it paints the widget's skin, the panel's light grey, below its last item
        key(-2);
        int[] pixel = new int[1];
        // Reads one pixel at (88, 185) of the current frame. Masking with 0xFFFFFF drops the alpha
        // byte, so only the RGB value is compared.
        AppDriver.frameImage().getRGB(pixel, 0, 1, 88, 185, 1, 1);
        assertEquals(15658734, pixel[0] & 0xFFFFFF);

        // Refresh fetches the feed again and runs the script anew
        Path feed = new File(catalogue, "w1001/feed.json").toPath();
        // Rewrites the served feed in place, so the refreshed content can be told apart from the
        // first load by its new first label.
        Files.write(feed, new String(Files.readAllBytes(feed), StandardCharsets.UTF_8).replace("Top stories", "Evening stories")
                .getBytes(StandardCharsets.UTF_8));
        // Command -13 is the menu's Refresh entry. The wait below polls until the content is
        // rebuilt with three children and the new title.
        menu(window, -13);
        Callable<Boolean> evening = () -> window.contentPanel.getChildCount() == 3
                && "Evening stories".equals(text(window.contentPanel.getChild(0)));
        waitUntil("refreshed", evening);
        // a failed download says so and keeps the feed the widget has
        Files.delete(feed);
        // With the feed file gone, this refresh fails. Alert 1001 appears headed Update failed,
        // and after it is dismissed the Evening stories content is still shown.
        menu(window, -13);
        alertShows(1001);
        assertEquals("Update failed", AlertWidget.getInstance().headline);
        key(-5);
        waitUntil("content again", evening);
        close(window);
    }

    @Test
    public void diceRollsOnKeyAndPaintsTheDieEachFrame() throws Exception {
        WidgetWindow window = open("w1002");
        // A widget without a feed has no LastUpdated label.
        assertNull(window.findByName("LastUpdated"));
        TextLabel info = (TextLabel) window.contentPanel.getChild(0);
        assertEquals("Press 5 to roll", info.getText());
        int[] pixel = new int[1];
        // Before any roll, the pixel at (93, 123) is white, 0xFFFFFF once alpha is masked off.
        AppDriver.frameImage().getRGB(pixel, 0, 1, 93, 123, 1, 1);
        assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
        key('5');
        // Each '5' press rolls once: the first shows a value from 1 to 6, and the roll counter
        // rises by one per press.
        assertTrue(info.getText(), info.getText().matches("Roll 1: [1-6]"));
        key('5');
        assertTrue(info.getText(), info.getText().startsWith("Roll 2: "));
        close(window);
    }

    @Test
    public void ratesShowsAnimatedImageAndItsButtonAnswers() throws Exception {
        WidgetWindow window = open("w1003");
        TextLabel lines = (TextLabel) window.contentPanel.getChild(1);
        assertEquals("1 EUR =\n0.86 GBP\n1.08 USD\n0.95 CHF\n4.31 PLN\n", lines.getText());
        key('6');
        // Key '6' raises the amount from 1 to 10 EUR, so each rate is multiplied by ten; for
        // example, 0.86 GBP becomes 8.60.
        assertTrue(lines.getText(), lines.getText().startsWith("10 EUR =\n8.60 GBP\n"));
        ScrollingLabel next = (ScrollingLabel) window.contentPanel.getChild(2);
        assertEquals("Next", next.getText());
        ((Screen) app.game).requestFocus(next);
        // The focus is set directly on the Next label and key -5 fires it. The amount goes from 10
        // to 100, so 0.86 GBP becomes 86.00.
        key(-5);
        frames(3);
        assertTrue(lines.getText(), lines.getText().startsWith("100 EUR =\n86.00 GBP\n"));
        close(window);
    }

    @Test
    public void theWindowCallsEveryScriptEntryPoint() throws Exception {
        WidgetWindow window = open("w1998");
        XmlNode script = app.getScriptRunner();
        // The log holds one init and one paint entry. onPaint appends paint only while the log
        // lacks it, so later frames do not grow the log, and true shows that widgetContainer's
        // first child is widgetContent.
        assertEquals("init Probe true;paint;", script.getScriptValue("log", null, app.getScriptScope()).toString());
        // Keys are logged as the codes the script receives: '1' as down49/up49 and '3' as
        // down51/up51. Key -2 is logged as down6, then focusdown from onFocusDown, then up6.
        key('1');
        key('3');
        key(-2);
        ((Screen) app.game).requestFocus(window.contentPanel.getChild(0));
        // Firing the First button logs event-1:7, where 7 is the action type scriptinit gave that
        // button.
        key(-5);
        // the options menu's own entries reach the script too; Close runs scriptdeinit
        menu(window, -1);
        // Entry -1 reaches onProcessEvent with a source whose action type is -1. Entry -12 closes
        // the window, which runs scriptdeinit.
        menu(window, -12);
        // Waits up to 300 frames for the window to close.
        for (int i = 0; i < 300 && ((Screen) app.game).focusWidget != null; i++) {
            frames(1);
        }
        assertNull(((Screen) app.game).focusWidget);
        // (the window's closing runs on the paint thread, so the menu's last event may come after scriptdeinit)
        String deinit = (String) MidpTestSupport.platformRequests.lastElement();
        // scriptdeinit sends the whole log through platformRequest, which the support class
        // records. startsWith leaves room for events the menu delivers after deinit.
        assertTrue(deinit, deinit.startsWith("http://probe/deinit?init Probe true;paint;down49;up49;down51;up51;down6;focusdown;up6;"
                + "down8;up8;event-1:7;down24;up24;event-1:-1;down24;up24;"));
    }

    @Test
    public void aScriptErrorShowsTheWidgetErrorAlertAndHomeStaysUsable() throws Exception {
        // a failing call in scriptinit, and a kscript document that is not well-formed XML
        String[] broken = { "w1999", "w1996" };
        // Each broken widget is started straight from its slot rather than through open(), which
        // would wait for a window these widgets never leave open.
        for (int i = 0; i < broken.length; i++) {
            Screen home = (Screen) app.game;
            home.keyIndex(slotOf(broken[i]));
            alertShows(1001);
            assertEquals("Widget error", AlertWidget.getInstance().headline);
            key(-5);
            frames(10);
            // After -5 dismisses the alert, no alert and no focused widget may remain. Opening and
            // closing w1002 afterwards shows the home screen still answers.
            assertTrue(!AlertWidget.getInstance().isShowing());
            assertNull(home.focusWidget);
        }
        close(open("w1002"));
    }

    @Test
    public void everyKindOfScriptObjectWorks() throws Exception {
        WidgetWindow window = open("w1997");
        XmlNode script = app.getScriptRunner();
        ScriptContext scope = app.getScriptScope();
        // Standard error is captured during the script calls and must be empty afterwards, so any
        // error the script runner prints fails the test. The finally block restores the old stream
        // even when an assertion throws.
        java.io.ByteArrayOutputStream err = new java.io.ByteArrayOutputStream();
        java.io.PrintStream oldErr = System.err;
        System.setErr(new java.io.PrintStream(err, true));
        try {
            // Worked through: win gets 15 children (Component, two Labels, Button, ImageButton,
            // List, DropBox, TextField, CheckBoxButton, ToggleButton, two RadioButtons, Slider,
            // Line, ImageComponent). lbl reads L2, the button's action type is 3 and the list has
            // 2 items. Then come typed, true, 2 radio buttons in the group, slider value 5 and
            // line colour 255.
            assertEquals("15 L2 3 2 typed true 2 5 255", script.callMethod("ui", null, scope));
            frames(5);
            // fx creates eight effects and returns their count.
            assertEquals(new Integer(8), script.callMethod("fx", null, scope));
            frames(30);
            // The result concatenates, with no separators, the values 2, two, 5, w, 2, 3, 4,
            // 16711680, a, 1, true, 1, 3 and true. The w comes first because addFirst placed it
            // before x.
            assertEquals("2two5w23416711680a1true13true", script.callMethod("data", null, scope));
            // The Thread object calls bump with 2 away from this thread, so the member is polled
            // until it becomes 2.
            waitUntil("thread", () -> new Integer(2).equals(script.getScriptValue("bumped", null, scope)));
            // Expected parts: state 20, the platform token property, the notification URL from the
            // configuration, the warn-on-connect setting, and true for the theme's fonts object.
            assertEquals("20 WNW4-EMU " + WnwSettings.getInstance().csdDocument.getString("notification-platform.url") + " "
                    + WnwSettings.getInstance().warnOnConnect + " true", script.callMethod("app", null, scope));
        } finally {
            System.setErr(oldErr);
        }
        assertEquals("", err.toString());
        frames(3);
        // The notification added by app() shows as alert 900 headed Note, and closeNotification
        // from the script hides it at once.
        assertTrue(AlertWidget.getInstance().isShowing());
        assertEquals(900, AlertWidget.getInstance().alertId);
        assertEquals("Note", AlertWidget.getInstance().headline);
        script.callMethod("unnotify", null, scope);
        assertTrue(!AlertWidget.getInstance().isShowing());
        close(window);
        // state changes: to the settings (17) and back (-5 = the previous state)
        script.callMethod("state", new Object[] { new Integer(17) }, scope);
        // The script runner and scope outlive the closed window, so state changes still work. 17
        // opens SettingsWindow, and -5 returns to the previous state, 20, the home screen.
        frames(3);
        assertTrue(app.game instanceof SettingsWindow);
        script.callMethod("state", new Object[] { new Integer(-5) }, scope);
        frames(3);
        assertEquals(20, app.getState());
        assertTrue(app.game instanceof Screen);
    }

    private static void alertShows(final int id) throws Exception {
        // The alert id is checked too, so a different alert that happens to be showing does not
        // end the wait.
        waitUntil("alert " + id, () -> AlertWidget.getInstance().isShowing() && AlertWidget.getInstance().alertId == id);
    }

    @Test
    public void theOptionsMenuEntriesLeadToTheirScreens() throws Exception {
        final Screen home = (Screen) app.game;
        WidgetWindow window = open("w1002");
        // Entry -5 shows alert 111 with the widget's title in its headline, and -6 shows alert 101
        // whose headline ends with it; -7 dismisses each.
        menu(window, -5);
        alertShows(111);
        assertTrue(AlertWidget.getInstance().headline, AlertWidget.getInstance().headline.indexOf("Dice") >= 0);
        key(-7);
        menu(window, -6);
        alertShows(101);
        assertTrue(AlertWidget.getInstance().headline, AlertWidget.getInstance().headline.endsWith(" Dice"));
        key(-7);
        frames(5);
        // Entry -10 switches to SettingsWindow; key -6 there returns to the very same home screen
        // object.
        menu(window, -10);
        assertTrue(app.game instanceof SettingsWindow);
        key(-6);
        frames(5);
        assertSame(home, app.game);
        // move: the window closes and the home screen is in move mode with the widget
        menu(window, -4);
        // Entry -4 closes the window and puts home into move mode, with movingIndex at the
        // widget's slot. Key -7 ends move mode, leaving -1.
        waitUntil("moving", () -> home.focusWidget == null && home.movingIndex == slotOf("w1002"));
        key(-7);
        frames(5);
        assertEquals(-1, home.movingIndex);
        // about: a new home screen
        window = open("w1002");
        // Entry -11 ends in state 20 with a different Screen instance, so the opens after it work
        // on newHome.
        menu(window, -11);
        frames(5);
        assertEquals(20, app.getState());
        assertTrue(app.game != home);
        // get more widgets opens the gallery in place of the window
        final Screen newHome = (Screen) app.game;
        window = open("w1002");
        // Entry -9 makes the gallery the home screen's focused widget, and the wait also requires
        // that no alert is showing. resetScreen is then called on newHome.
        menu(window, -9);
        waitUntil("gallery", () -> newHome.focusWidget instanceof WidgetGallery && !AlertWidget.getInstance().isShowing());
        frames(20);
        newHome.resetScreen();
    }

    /** The focused row of the media chooser's list. */
    private static Widget chooserFocus(MediaManagerWindow chooser) throws Exception {
        // fileList is private to MediaManagerWindow, so it is read by reflection and cast to
        // MediaListPopup to get its focused row.
        java.lang.reflect.Field list = MediaManagerWindow.class.getDeclaredField("fileList");
        list.setAccessible(true);
        return ((MediaListPopup) list.get(chooser)).getFocus();
    }

    /** Moves down the chooser's list to the row named so and selects it (fire, or the menu's entry). */
    private static void choose(MediaManagerWindow chooser, String row, int menuDowns) throws Exception {
        // Moves down at most 12 rows, comparing the trimmed row text with the wanted name.
        for (int i = 0; i < 12 && !row.equals(text(chooserFocus(chooser)).trim()); i++) {
            key(-2);
        }
        assertEquals(row, text(chooserFocus(chooser)).trim());
        // A negative menuDowns fires the row directly. Zero or more opens the menu with -6 and
        // moves down that many entries first; the sounds test uses 1 for Delete and 0 for Open.
        if (menuDowns >= 0) {
            key(-6);
            for (int i = 0; i < menuDowns; i++) {
                key(-2);
            }
        }
        key(-5);
        frames(5);
    }

    @Test
    public void soundsPicksAFileInTheMediaChooser() throws Exception {
        // The chooser later lists this folder as drive c:/ and then Music/.
        File music = new File(MidpTestSupport.fileRoot, "c:/Music");
        music.mkdirs();
        Files.copy(new File(catalogue, "w1023/tune.mid").toPath(), music.toPath().resolve("Pick.mid"),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // old.txt holds three bytes, so its row shows 3b, two spaces, then its date.
        Files.write(new File(music, "old.txt").toPath(), "old".getBytes(StandardCharsets.UTF_8));
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB),
                "jpg", new File(music, "Pic.jpg"));
        // The file store's base path is saved so the test can check that choosing a file restores
        // it.
        String store = FileHelper.getInstance().getBasePath();
        WidgetWindow window = open("w1023");
        Container home = app.game;
        // In this widget, key '0' makes the media chooser the current game.
        key('0');
        frames(5);
        MediaManagerWindow chooser = (MediaManagerWindow) app.game;
        // the drives, then a drive's folders, then a folder's files (shown in lower case) with size, date and a
        // thumbnail for pictures
        choose(chooser, "Drives", -1);
        choose(chooser, "c:/", -1);
        choose(chooser, "Music/", -1);
        // Rows are looked up by file name in the parent of the focused row.
        LabelWidget note = (LabelWidget) chooserFocus(chooser).getParent().findByName("old.txt");
        assertTrue(note.getText2(), note.getText2().matches("3b  \\d+/\\d+/\\d{4}"));
        final LabelWidget picture = (LabelWidget) note.getParent().findByName("Pic.jpg");
        // The thumbnail appears later, so the picture row's image is polled for.
        waitUntil("thumbnail", () -> picture.getImage() != null);
        // Delete asks first, then the file is gone from the folder and the list
        choose(chooser, "old.txt", 1);
        // Delete asks first with alert 4; after -5 accepts, the file is gone from disk and its row
        // from the list.
        alertShows(4);
        key(-5);
        frames(5);
        assertTrue(!new File(music, "old.txt").exists());
        assertNull(picture.getParent().findByName("old.txt"));
        // Open hands the file to the widget, and the file store is back where it was
        choose(chooser, "pick.mid", 0);
        // After Open, the screen shown before the chooser is current again.
        assertSame(home, app.game);
        assertEquals(store, FileHelper.getInstance().getBasePath());
        frames(5);
        String info = text(window.contentPanel.getChild(0));
        assertTrue(info, info.startsWith("Chosen: file:///c:/") && info.contains("Music/Pick.mid"));
        key('5');
        info = text(window.contentPanel.getChild(0));
        assertTrue(info, info.startsWith("Playing file:///c:/") && info.contains("audio/midi"));
        close(window);
    }
}
