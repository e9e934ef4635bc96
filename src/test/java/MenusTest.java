/*
 * Plays the start and the menus in order on one game, each test beginning where the last stopped.
 * j01 launches the game, j02 picks French and j03 turns sound on. The rest go through the main
 * menu, options, help, About and exit, which ends the MIDlet. Checks read MenuScreen.state and
 * menuData, GameCanvas statics, texts and the 'CoA Storage' record. render paints the menu
 * off-screen so pages can be compared pixel by pixel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 1-8: the start and the menu screens, played in order on one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    private static void mainMenuItem(int option) throws Exception {
        // Each RIGHT steps the main menu item held in menuData[3][0][1]; after at most six presses
        // the assert fails the test unless the item was reached.
        for (int i = 0; i < 6 && Game.menu.menuData[3][0][1] != option; i++)
            Game.key(Game.RIGHT);
        assertEquals(option, Game.menu.menuData[3][0][1]);
    }

    private static int[] render() {
        Image image = Image.createImage(320, 240);
        // Paints into an offscreen image, so the result does not depend on the display.
        Game.menu.paint(image.getGraphics());
        int[] pixels = new int[320 * 240];
        image.getRGB(pixels, 0, 320, 0, 0, 320, 240);
        return pixels;
    }

    @Test
    public void j01_startShowsTheSplashThenLoadsThenAsksTheLanguage() throws Exception {
        Game.start();
        Game.waitFor(3000, () -> GameCanvas.effectReady);
        assertEquals(0, GameCanvas.effectGroup);
        assertEquals(10, GameCanvas.effectKind);
        Game.key(Game.FIRE);
        assertEquals("the splash cannot be skipped", 1, GameCanvas.effectStep);
        boolean[] loading = { false };
        Game.waitFor(20000, () -> {
            // ORed across polls because the loading screen may show only briefly; the check needs
            // it to have appeared once.
            loading[0] |= GameCanvas.loadingShown;
            return Game.menu.state == 1 && Game.menu.paintable && !GameCanvas.loadingShown;
        });
        assertTrue(loading[0]);
        assertTrue(SimpleMidlet.resourcesLoaded);
        // 29 sounds, one per entry of SimpleMidlet.soundFiles.
        assertEquals(29, SoundHost.player.sounds.size());
    }

    @Test
    public void j01b_fontWrapsWithinItsWidthAndAlignsCentredOrLeft() {
        Strings font = Strings.instance;
        String text = ResourceStore.getText(139, GameCanvas.textStrings);
        Vector lines = font.wrap(0, text, 120);
        // Text 139 wrapped to 120 pixels gives more than three lines, each within the width.
        // Joined with single spaces, the lines give back the text, so wrap drops only the breaking
        // spaces.
        assertTrue(lines.size() > 3);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            assertTrue(font.stringWidth(0, (String) lines.elementAt(i)) <= 120);
            joined.append(i > 0 ? " " : "").append(lines.elementAt(i));
        }
        assertEquals(text, joined.toString());

        Image image = Image.createImage(320, 40);
        Graphics graphics = image.getGraphics();
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, 320, 40);
        // Left-aligned 'Play' at x 50 with its bottom at 19 fills the top band, and centred 'Play'
        // at x 160 with its bottom at 39 fills the lower one; the bands split at y 20.
        font.drawString(graphics, 1, "Play", 50, 19, 1);
        font.drawString(graphics, 1, "Play", 160, 39, 0);
        int[] pixels = new int[320 * 40];
        image.getRGB(pixels, 0, 320, 0, 0, 320, 40);
        int[] left = { 320, 0 }, centred = { 320, 0 };
        for (int y = 0; y < 40; y++)
            for (int x = 0; x < 320; x++)
                if ((pixels[y * 320 + x] & 0xFFFFFF) != 0xFFFFFF) {
                    int[] band = y < 20 ? left : centred;
                    band[0] = Math.min(band[0], x);
                    band[1] = Math.max(band[1], x);
                }
        // The ink may start up to two pixels right of x, and the centre of the centred ink may sit
        // up to two pixels off 160.
        assertTrue("starts at x: " + left[0], left[0] >= 50 && left[0] <= 52);
        assertTrue("centred on x: " + centred[0] + "-" + centred[1], Math.abs((centred[0] + centred[1]) / 2 - 160) <= 2);
    }

    @Test
    public void j02_languageChoiceSwitchesEveryTextAndIsSaved() throws Exception {
        assertEquals(1, Game.menu.state);
        assertEquals("English", ResourceStore.getText(0, GameCanvas.textStrings));
        // RIGHT moves to language 1 and DOWN, FIRE confirms it. The texts turn French, and the
        // record's first byte stores the index.
        Game.key(Game.RIGHT);
        assertEquals(1, Game.menu.menuData[1][0][1]);
        Game.key(Game.DOWN, Game.FIRE);
        assertEquals(2, Game.menu.state);
        assertEquals(1, GameCanvas.languageIndex);
        assertEquals("Jouer", ResourceStore.getText(147, GameCanvas.textStrings));
        assertEquals("Voulez-vous du son ?", ResourceStore.getText(125, GameCanvas.textStrings));
        assertEquals(1, ResourceStore.load("CoA Storage")[0]);
    }

    @Test
    public void j03_soundYesQueuesTheMusicAndTheWorkerPlaysIt() throws Exception {
        assertEquals(2, Game.menu.state);
        // LEFT, FIRE answers yes and queueMode 1 makes sound active. The worker has played once a
        // player exists and the queue is empty, the last sound id being 15.
        Game.key(Game.LEFT, Game.FIRE);
        assertEquals(3, Game.menu.state);
        assertEquals(1, GameCanvas.queueMode);
        assertTrue(GameCanvas.soundActive);
        Game.waitFor(3000, () -> SoundHost.player.current != null && GameCanvas.pendingSounds.isEmpty());
        assertEquals(15, GameCanvas.lastSoundId);
    }

    @Test
    public void j04_mainMenuCyclesItsItemAndActivatesByFireOrTap() throws Exception {
        assertEquals(3, Game.menu.state);
        mainMenuItem(5);
        // From item 5, LEFT skips 4 while not busy; with busy set, two RIGHTs from 2 reach it.
        Game.key(Game.LEFT);
        assertEquals("154 is offered only while busy", 3, Game.menu.menuData[3][0][1]);
        Game.tap(20, 213);
        assertEquals("a tap on the left quarter steps back", 2, Game.menu.menuData[3][0][1]);
        GameCanvas.busy = true;
        Game.key(Game.RIGHT, Game.RIGHT);
        assertEquals(4, Game.menu.menuData[3][0][1]);
        // Activating item 4 with savedScore 4242 saves; readInt reads bytes 4-7 of the record,
        // big-endian.
        GameCanvas.savedScore = 4242;
        Game.key(Game.FIRE);
        GameCanvas.busy = false;
        Game.waitFor(1000, () -> !Game.menu.savePending);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(ResourceStore.load("CoA Storage")));
        saved.skipBytes(4);
        assertEquals(4242, saved.readInt());
        GameCanvas.savedScore = 0;
        Game.key(Game.LEFT);
        // After the save the menu is still on item 4. LEFT gives 3, which the middle tap opens as
        // the About screen, state 11.
        Game.tap(160, 213);
        assertEquals("a tap in the middle activates About", 11, Game.menu.state);
        Game.key(Game.FIRE);
        assertEquals(3, Game.menu.state);
    }

    @Test
    public void j04b_tapOutsideEveryItemChangesNothing() throws Exception {
        short option = Game.menu.menuData[3][0][1];
        Game.tap(5, 100);
        assertEquals(3, Game.menu.state);
        assertEquals(option, Game.menu.menuData[3][0][1]);
    }

    @Test
    public void j05_optionsChangeLiveAndOkAppliesAndSaves() throws Exception {
        mainMenuItem(1);
        Game.key(Game.FIRE);
        assertEquals(4, Game.menu.state);
        // Each RIGHT takes effect at once on its row. The three changes are sound off, language 1
        // to 2 and intro skipped, and OK applies and saves them.
        Game.key(Game.DOWN, Game.RIGHT);
        assertEquals("sound changes live", 0, GameCanvas.queueMode);
        Game.key(Game.DOWN, Game.RIGHT, Game.DOWN, Game.RIGHT);
        assertTrue("intro changes live", GameCanvas.skipIntro);
        Game.key(Game.DOWN, Game.FIRE);
        assertEquals(3, Game.menu.state);
        assertEquals(2, GameCanvas.languageIndex);
        assertEquals("Gioca", ResourceStore.getText(147, GameCanvas.textStrings));
        assertFalse("silent", GameCanvas.soundActive);
        byte[] saved = ResourceStore.load("CoA Storage");
        // Byte 0 is the language, 2, as in j02.
        assertEquals(2, saved[0]);
        assertEquals(1, saved[2]);
        assertEquals(0, saved[3]);
    }

    @Test
    public void j05b_optionsCancelRestoresAllThree() throws Exception {
        mainMenuItem(1);
        Game.key(Game.FIRE, Game.DOWN, Game.RIGHT, Game.DOWN, Game.RIGHT, Game.DOWN, Game.RIGHT);
        assertEquals(1, GameCanvas.queueMode);
        assertFalse(GameCanvas.skipIntro);
        // Two DOWNs pass OK to the row below it, whose FIRE cancels. Sound, intro and the language
        // row's value all return to what j05 saved.
        Game.key(Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(3, Game.menu.state);
        assertEquals(0, GameCanvas.queueMode);
        assertTrue(GameCanvas.skipIntro);
        assertEquals(2, GameCanvas.languageIndex);
        assertEquals(2, Game.menu.menuData[4][1][1]);
        assertEquals("Gioca", ResourceStore.getText(147, GameCanvas.textStrings));
    }

    @Test
    public void j06_helpStepsItsFivePagesAndGoesBack() throws Exception {
        mainMenuItem(2);
        Game.key(Game.FIRE, Game.UP);
        assertEquals(5, Game.menu.state);
        int[] first = render();
        Game.key(Game.RIGHT);
        int[] second = render();
        assertFalse(Arrays.equals(first, second));
        // Five pages, 0-4: RIGHT on page 4 wraps to 0, which renders exactly as before.
        Game.key(Game.RIGHT, Game.RIGHT, Game.RIGHT);
        assertEquals(4, Game.menu.menuData[5][0][1]);
        Game.key(Game.RIGHT);
        assertEquals(0, Game.menu.menuData[5][0][1]);
        assertTrue(Arrays.equals(first, render()));
        // DOWN then FIRE leaves help for the main menu.
        Game.key(Game.DOWN, Game.FIRE);
        assertEquals(3, Game.menu.state);
    }

    @Test
    public void j07_aboutShowsTheVersion() throws Exception {
        mainMenuItem(3);
        Game.key(Game.FIRE);
        assertEquals(11, Game.menu.state);
        // render() paints the About screen before displayText is read; the Italian text must
        // contain the version 1.0.0 of SimpleMidlet.version.
        render();
        assertTrue(Game.menu.displayText, Game.menu.displayText.indexOf("versione 1.0.0.") > 0);
        Game.key(Game.FIRE);
        assertEquals(3, Game.menu.state);
    }

    @Test
    public void j08_exitAsksAndYesEndsTheMidlet() throws Exception {
        mainMenuItem(5);
        Game.key(Game.FIRE);
        assertEquals(6, Game.menu.state);
        // FIRE on the question as first shown takes No back to the main menu; FIRE, LEFT, FIRE
        // reopens it and answers Yes.
        Game.key(Game.FIRE);
        assertEquals("No returns", 3, Game.menu.state);
        Game.key(Game.FIRE, Game.LEFT, Game.FIRE);
        Game.waitFor(2000, () -> !GameCanvas.running);
        assertNotEquals(null, GameCanvas.midlet);
        assertNull("the host has destroyed the MIDlet", MIDletBridge.getMIDletContext(GameCanvas.midlet));
    }
}
