/*
 * Runs the menu screens as a byte state machine. update loads resources and handles sound for the
 * current state, and paint draws that state's backdrop and then each item row of menuData[state].
 * handleKey and handlePointer move the selection or step an item's option, and activate performs
 * the transition for the selected item. Each item row's current option indexes optionTextIds for
 * its label, and row menuData[4] mirrors the queue mode, language and skip-intro settings held in
 * GameCanvas. Painting stays off until update has finished loading, and a soft-key press arms an
 * activation that paint fires 500 ms later.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
    /**
     * Set by the in-game menu when a restart is asked for with less than half the level time left.
     * While it is set, state 6 shows text 109, and its confirm button retries instead of quitting.
     * It is cleared once that prompt is answered either way.
     */
    static boolean retryOffered = false;
    /**
     * Chosen together with retryOffered. It is true when the board has fewer than two lives, so an
     * accepted retry resets progress to the chapter start instead of taking a life.
     */
    static boolean retryFree = false;

    /**
     * A strip of 12 equal tiles that frames the state 10 table. It is loaded only while null and
     * reset does not drop it, so it is loaded once.
     */
    Image tableImage = null;
    /**
     * One twelfth of the table strip's width; for example, a 240-pixel strip gives 20. It is held
     * in a byte, so a tile wider than 127 pixels would wrap when cast.
     */
    byte tileWidth;
    byte tileHeight;

    /**
     * Snapshot taken when settings (state 4) is entered from the main or in-game menu. Back
     * restores it because changeOption applies a new queue mode at once.
     */
    byte savedQueueMode;

    /**
     * Language snapshot for settings. Back uses it to put the language option row back, because
     * that row is only applied to GameCanvas on OK.
     */
    byte savedLanguage;

    /**
     * Skip-intro snapshot for settings. changeOption writes skipIntro live, so Back must restore
     * it.
     */
    boolean savedSkipIntro;

    /**
     * Stops update from queueing sound 15 on every tick. loadResources, reset and a Back that
     * changes the queue mode clear it, so the music can be queued again.
     */
    boolean musicQueued = false;

    /**
     * Index into menuData[state]. Each transition sets it for the new screen, because screens have
     * between one and five items.
     */
    byte selection = 0;

    /**
     * Set only by a soft-key press. Together with idleArmed and more than 500 ms of elapsed time,
     * it makes paint call handleKey(0, 8), which activates the preselected item.
     */
    boolean keyActive = false;

    /**
     * Set only when the current state maps the pressed soft key to an item. States with no mapping
     * leave it false, so nothing fires later.
     */
    boolean idleArmed = false;

    /**
     * Milliseconds added up by update and zeroed on each soft-key press. The 500 ms delay in paint
     * is measured from that press.
     */
    int elapsed = 0;

    // Per screen state, each item is {kind, current option, option count, x, y, width, height}
    short[][][] menuData = new short[][][]{
            {{0, 0, 0, 0, 0, 320, 240}},
            {{1, 0, (short) GameCanvas.languageCodes.length, 13, 105, 294, 40}, {0, 0, 0, 13, 195, 146, 40}},
            {{0, 0, 0, 13, 195, 146, 40}, {0, 0, 0, 160, 195, 146, 40}},
            {{1, 0, 6, 13, 193, 294, 40}},
            {{2, 0, (short) GameCanvas.queueModes.length, 33, 30, 254, 40}, {2, 0, (short) GameCanvas.languageCodes.length, 33, 82, 254, 40}, {2, 0, 2, 33, 135, 254, 40}, {0, 0, 0, 13, 195, 146, 40}, {0, 0, 0, 160, 195, 146, 40}},
            {{3, 0, 5, 26, 10, 267, 40}, {0, 0, 0, 160, 195, 146, 40}},
            {{0, 0, 0, 13, 195, 146, 40}, {0, 0, 0, 160, 195, 146, 40}},
            {{1, 0, 2, 13, 107, 294, 40}, {0, 0, 0, 13, 195, 146, 40}, {0, 0, 0, 160, 195, 146, 40}},
            {{0, 0, 0, 13, 195, 146, 40}, {0, 0, 0, 160, 195, 146, 40}},
            {{0, 0, 0, 33, 21, 253, 40}, {0, 0, 0, 33, 64, 253, 40}, {0, 0, 0, 33, 107, 253, 40}, {0, 0, 0, 33, 149, 253, 40}, {0, 0, 0, 33, 192, 253, 40}},
            {{0, 0, 0, 13, 195, 146, 40}},
            {{0, 0, 0, 160, 195, 146, 40}}
    };

    /**
     * Text ids laid out like menuData by state and item, with one entry per option, picked by the
     * item's current option in menuData[state][i][1]. For example, main menu option 2 shows text
     * 136. Kind 0 items list a single id because their option stays 0.
     */
    int[][][] optionTextIds = new int[][][]{
            {new int[0]},
            {{0, 1, 2, 3, 4, 5}, {146}},
            {{126}, {127}},
            {{147, 150, 136, 171, 154, 151}},
            {{133, 130, 131}, {0, 1, 2, 3, 4, 5}, {133, 132}, {146}, {145}},
            {{137, 138, 138, 138, 138}, {145}},
            {{126}, {127}},
            {{153, 152}, {146}, {145}},
            {{146}, {145}},
            {{148}, {149}, {136}, {150}, {156}},
            {{146}},
            {{145}}
    };

    /**
     * Gate for paint. It is false while loading and after reset, so paint never draws from images
     * that are being loaded or have been set to null.
     */
    boolean paintable = false;

    /**
     * Current screen number, used to index menuData and optionTextIds. 0 is startup, 13 reloads
     * and then goes to the main menu, and -1 is set just before the application is destroyed.
     */
    byte state = 0;

    /**
     * Makes update's state 0 spend its first call only starting the effect. Loading begins on the
     * next call.
     */
    boolean initDone = false;

    /**
     * Main menu backdrop (state 3). It is reloaded on every loadResources call and dropped by
     * reset, as is the logo.
     */
    Image backgroundImage = null;
    Image logoImage = null;

    /**
     * Shared between instances. Index 0 fills the lower band of the main menu, and index 1 is
     * drawn along its top edge.
     */
    static Image[] menuTiles = new Image[2];

    /**
     * Defers saveState from activate to the end of the next update call.
     */
    boolean savePending = false;

    /**
     * Rebuilt on every state 11 paint from text 172.
     */
    String displayText = "";

    /**
     * Position of the version placeholder in text 172, or -1 when it is absent.
     */
    int versionIndex = 0;

    /**
     * Loads images, strings, fonts and sounds, calling advanceLoading between steps so the loading
     * bar moves. Shared resources load only while null, while the background and logo reload on
     * every call because reset drops them. Each try block swallows its failures: a failing image
     * skips the rest of the first block, but the settings-row updates after it still run.
     */
    private void loadResources() {
        GameCanvas.advanceLoading();
        try {
            GameCanvas.midlet.applySettings();
            GameCanvas.advanceLoading();
            if (GameCanvas.textStrings == null) {
                // The file name is built from languageCodes[languageIndex], so the index must be
                // valid here. update replaces -1 with 0 before calling.
                GameCanvas.textStrings = ResourceStore.loadStrings(new StringBuffer().append("CoA_MTF_").append(GameCanvas.languageCodes[GameCanvas.languageIndex]).toString(), "UTF-8");
            }
            GameCanvas.advanceLoading();
            if (GameCanvas.arrowsImage == null) {
                GameCanvas.arrowsImage = Image.createImage("/arrows.png");
                // The arrows image is a 2×2 grid: left and right columns, with normal and selected
                // rows. Each cell is therefore half the image's width and height.
                GameCanvas.arrowW = (short) (GameCanvas.arrowsImage.getWidth() >> 1);
                GameCanvas.arrowH = (short) (GameCanvas.arrowsImage.getHeight() >> 1);
            }
            GameCanvas.advanceLoading();
            if (GameCanvas.headerImage == null) {
                GameCanvas.headerImage = Image.createImage("/header.png");
                // The header splits into three equal columns (left cap, middle, right cap),
                // matching the source offsets 0, edgeW and 2*edgeW in drawImageButton.
                GameCanvas.headerW = (short) (GameCanvas.headerImage.getWidth() / 3);
                GameCanvas.headerH = (short) GameCanvas.headerImage.getHeight();
            }
            GameCanvas.advanceLoading();
            if (tableImage == null) {
                tableImage = Image.createImage("/table.png");
                tileWidth = (byte) (tableImage.getWidth() / 12);
                tileHeight = (byte) tableImage.getHeight();
            }
            GameCanvas.advanceLoading();
            if (menuTiles[0] == null) {
                menuTiles[0] = Image.createImage("/menu_tile_1.png");
            }
            GameCanvas.advanceLoading();
            if (menuTiles[1] == null) {
                menuTiles[1] = Image.createImage("/menu_tile_2.png");
            }
            GameCanvas.advanceLoading();
            backgroundImage = Image.createImage("/menu_background.png");
            GameCanvas.advanceLoading();
            logoImage = Image.createImage("/main_menu_logo.png");
            GameCanvas.advanceLoading();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Keeps the settings screen's queue-mode option in step with GameCanvas each time loading
        // runs again.
        menuData[4][0][1] = (short) GameCanvas.queueMode;
        GameCanvas.advanceLoading();
        try {
            // Fonts and sounds load at most once per run. Later calls only advance the bar four
            // steps.
            if (!SimpleMidlet.resourcesLoaded) {
                ResourceStore.loadData("font");
                // Font slots 1 up to defaultFontId - 1 each take an image id at fontIds[2*i] and a
                // data id at fontIds[2*i+1]; for example, i = 2 reads fontIds[4] and fontIds[5].
                // All of them use offset and size entry 1.
                for (int i = 1; i < GameCanvas.defaultFontId; i++) {
                    Strings.getInstance(GameCanvas.defaultFontId).loadFont(i, ResourceStore.loadImage(GameCanvas.fontIds[2 * i]), ResourceStore.loadData(GameCanvas.fontIds[2 * i + 1]), GameCanvas.fontOffsets[1], GameCanvas.fontSizes[1]);
                }
                GameCanvas.advanceLoading();
                ResourceStore.loadData("sound");
                // The bar advances once every threshold + 2 sounds, because counter climbs from 0
                // until it passes threshold. With 9 sounds the threshold is 4: counter reaches 5
                // after five sounds, and the sixth advances the bar and restarts the count.
                byte threshold = (byte) (1 + SimpleMidlet.soundCount / 3);
                byte counter = 0;
                for (int i = 0; i < SimpleMidlet.soundCount; i++) {
                    SoundHost.getInstance(null, 0, 0).addSound(ResourceStore.loadData(SimpleMidlet.soundFiles[i]), 1);
                    if (counter <= threshold && i != SimpleMidlet.soundCount) {
                        counter++;
                    } else {
                        counter = 0;
                        GameCanvas.advanceLoading();
                    }
                }
                // Reached only when every font and sound has loaded. A failure anywhere in this
                // block is swallowed and leaves the flag false, so the next load tries again.
                SimpleMidlet.resourcesLoaded = true;
                GameCanvas.advanceLoading();
            } else {
                GameCanvas.advanceLoading();
                GameCanvas.advanceLoading();
                GameCanvas.advanceLoading();
                GameCanvas.advanceLoading();
            }
        } catch (Exception ex) {
        }
        // Option 0 of the skip-intro row means skipIntro is on, and option 1 means it is off.
        menuData[4][2][1] = (short) (GameCanvas.skipIntro ? 0 : 1);
        musicQueued = false;
    }

    /**
     * Tiles 320×240 in columns from GameCanvas.tiles. Mode 1 repeats tiles[3] from top to bottom.
     * Mode 0 puts tiles[0] on top, repeats tiles[1] and finishes with tiles[2]. Every vertical
     * step uses the height of the repeated tile, including the steps for the top and bottom caps.
     */
    static void drawBackground(Graphics graphics, byte mode) {
        int tile = mode == 1 ? 3 : 1;
        for (int x = 0; x < 320; x += GameCanvas.tiles[tile].getWidth()) {
            int y = 0;
            if (mode == 0) {
                graphics.drawImage(GameCanvas.tiles[0], x, 0, 0);
                y = 0 + GameCanvas.tiles[tile].getHeight();
            }
            while (y < 240) {
                graphics.drawImage(GameCanvas.tiles[tile], x, y, 0);
                y += GameCanvas.tiles[tile].getHeight();
                // The bottom cap goes in once the room left is no more than one tile. With
                // 40-pixel tiles: top cap at 0, fill rows at 40 through 160, then y = 200 leaves
                // 40, so tiles[2] goes at 200 and y reaches 240.
                if (mode == 0 && 240 - y <= GameCanvas.tiles[tile].getHeight()) {
                    graphics.drawImage(GameCanvas.tiles[2], x, y, 0);
                    y += GameCanvas.tiles[tile].getHeight();
                }
            }
        }
    }

    /**
     * Hands control away from the menu. It stops painting, forgets the music, drops the two
     * menu-only images and sets state 13, so update's next call reloads and returns to the main
     * menu. It asks for a garbage collection and then blocks the calling thread for 500 ms.
     */
    private void reset() {
        paintable = false;
        musicQueued = false;
        backgroundImage = null;
        logoImage = null;
        state = 13;
        try {
            System.gc();
            Thread.sleep(500L);
        } catch (Exception ignore) {
        }
    }

    /**
     * Called with the milliseconds since the last call. Only states 0, 3 to 5, 7 to 9 and 13 do
     * work here, and a pending save runs after the state step whatever the state.
     */
    final void update(long delta) {
        elapsed = (int) (elapsed + delta);
        switch (state) {
            case 0:
                if (!initDone) {
                    paintable = false;
                    // On the first call, only the effect starts and the method returns, so loading
                    // waits for the next tick.
                    GameCanvas.startEffect((byte) 0, (byte) -1, (byte) 0);
                    initDone = true;
                    break;
                }
                // Starts a loading bar of 15 steps, which loadResources and the next line then
                // advance.
                GameCanvas.beginLoading((byte) 15);
                state = 2;
                // A languageIndex of -1 means no language is chosen yet, so the language screen
                // (state 1) is shown before state 2; index 0 is used meanwhile so the string file
                // can be loaded.
                if (GameCanvas.languageIndex == -1) {
                    GameCanvas.languageIndex = 0;
                    state = 1;
                }
                // Loading runs synchronously inside this call. paint stays off until it returns.
                loadResources();
                GameCanvas.advanceLoading();
                paintable = true;
                break;
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
                // Queue mode 0 keeps sound silent on these screens; mode 1 queues sound 15 once,
                // and musicQueued stops it repeating each tick until reset.
                if (GameCanvas.queueMode == 0) {
                    GameCanvas.clearSoundQueues();
                }
                if (!musicQueued && !GameCanvas.pausedGame && GameCanvas.queueMode == 1) {
                    GameCanvas.queueSound(15);
                    musicQueued = true;
                }
                break;
            case 9:
                // The in-game menu clears the sound queues on every tick, so nothing queued
                // meanwhile is heard while it shows.
                GameCanvas.clearSoundQueues();
                break;
            case 13:
                GameCanvas.beginLoading((byte) 15);
                loadResources();
                GameCanvas.advanceLoading();
                // After a reload, control always returns to the main menu with painting on again.
                state = 3;
                paintable = true;
                break;
        }
        // The save is made here rather than in activate, so it runs on the tick after the menu
        // choice.
        if (savePending) {
            GameCanvas.midlet.saveState();
            savePending = false;
        }
    }

    /**
     * Draws nothing until paintable is set. Otherwise it draws the state's backdrop and fixed
     * text, then every item of menuData[state], then the frame overlay, and finally fires the
     * soft-key activation once 500 ms have passed.
     */
    final void paint(Graphics graphics) {
        if (!paintable) {
            return;
        }
        // Several branches and helpers narrow the clip. Restoring the full screen first stops a
        // frame from starting with an earlier clip.
        graphics.setClip(0, 0, 320, 240);
        switch (state) {
            case 1:
                drawBackground(graphics, (byte) 0);
                break;
            case 2:
                drawBackground(graphics, (byte) 0);
                // Centred at x 160, wrapped to 256 pixels, with half of font 1's line height added
                // between lines.
                drawWrappedResource(graphics, 160, 80, 125, 1, 0, true, 256, Strings.instance.lineHeight(1) >> 1);
                break;
            case 3: {
                // Centres the backdrop vertically; for example, a 200-pixel image gives i = 20.
                // The logo sits 10 pixels below its top.
                int i = (240 - backgroundImage.getHeight()) >> 1;
                graphics.drawImage(backgroundImage, 0, i, 0);
                graphics.drawImage(logoImage, 81, i + 10, 0);
                // The tiled band starts at y 180 and runs to the bottom of the screen, below the
                // backdrop area.
                drawTiledBackground(graphics, 180);
                break;
            }
            case 4:
                drawBackground(graphics, (byte) 1);
                drawWrappedResource(graphics, 64, 32, 129, 1, 1, true, 256, Strings.instance.lineHeight(1) >> 1);
                drawWrappedResource(graphics, 64, 83, 128, 1, 1, true, 256, Strings.instance.lineHeight(1) >> 1);
                drawWrappedResource(graphics, 64, 137, 91, 1, 1, true, 256, Strings.instance.lineHeight(1) >> 1);
                break;
            case 5:
                drawBackground(graphics, (byte) 1);
                // The page cycler's option 0 to 4 picks the body text id 139 to 143.
                switch (menuData[state][0][1]) {
                    case 0:
                        drawWrappedResource(graphics, 160, 65, 139, 0, 0, true, 280, Strings.instance.lineHeight(0) / 3);
                        break;
                    case 1:
                        drawWrappedResource(graphics, 160, 65, 140, 0, 0, true, 280, Strings.instance.lineHeight(0) / 3);
                        break;
                    case 2:
                        drawWrappedResource(graphics, 160, 65, 141, 0, 0, true, 280, Strings.instance.lineHeight(0) / 3);
                        break;
                    case 3:
                        drawWrappedResource(graphics, 160, 65, 142, 0, 0, true, 280, Strings.instance.lineHeight(0) / 3);
                        break;
                    case 4:
                        drawWrappedResource(graphics, 160, 65, 143, 0, 0, true, 280, Strings.instance.lineHeight(0) / 3);
                        break;
                }
                try {
                    // Draws the page title in header style with no highlight. A failed text lookup
                    // is swallowed, so the body text above still shows.
                    drawImageButton(graphics, 53, 10, 213, 40, false, GameCanvas.headerImage, GameCanvas.headerW, GameCanvas.headerH, false, ResourceStore.getText(optionTextIds[state][0][menuData[state][0][1]], GameCanvas.textStrings), true);
                } catch (Exception ignore) {
                }
                break;
            case 6:
                drawBackground(graphics, (byte) 1);
                // With a retry pending, the prompt reads text 109. Otherwise it reads 167 when
                // opened over a game and 30 from the main menu.
                if (retryOffered) {
                    drawWrappedResource(graphics, 160, 80, 109, 1, 0, true, 256, Strings.instance.lineHeight(1) >> 1);
                } else {
                    drawWrappedResource(graphics, 160, 80, GameCanvas.pausedGame ? 167 : 30, 1, 0, true, 256, Strings.instance.lineHeight(1) >> 1);
                }
                break;
            case 7:
                drawBackground(graphics, (byte) 1);
                drawWrappedResource(graphics, 160, 80, 157, 1, 0, true, 256, Strings.instance.lineHeight(1) >> 1);
                break;
            case 8:
                drawBackground(graphics, (byte) 1);
                drawWrappedResource(graphics, 160, 80, 106, 1, 0, true, 256, Strings.instance.lineHeight(1) >> 1);
                break;
            case 9:
                drawBackground(graphics, (byte) 1);
                break;
            case 10: {
                drawBackground(graphics, (byte) 1);
                // Inner width and height once the frame tiles are taken off. With 20×20 tiles,
                // boxW is 240 and boxH is 92.
                short boxW = (short) (280 - (tileWidth << 1));
                short boxH = (short) (132 - (tileHeight << 1));
                int stripX = 0;
                // The clip keeps the last edge strip from spilling into the right corner column
                // when boxW is not a multiple of tileWidth.
                graphics.setClip(20 + tileWidth, 60, boxW, 132);
                for (; stripX < boxW; stripX += tileWidth) {
                    // Tile 1 is the top edge, anchored top-left (20) at y 60. Tile 7 is the bottom
                    // edge, anchored bottom-left (36) at y 192. Tile 4 fills the inside row by
                    // row.
                    graphics.drawRegion(tableImage, tileWidth, 0, tileWidth, tileHeight, 0, 20 + tileWidth + stripX, 60, 20);
                    graphics.drawRegion(tableImage, 7 * tileWidth, 0, tileWidth, tileHeight, 0, 20 + tileWidth + stripX, 192, 36);
                    for (int stripY = 0; stripY < boxH; stripY += tileHeight) {
                        graphics.drawRegion(tableImage, 4 * tileWidth, 0, tileWidth, tileHeight, 0, 20 + tileWidth + stripX, 60 + tileHeight + stripY, 20);
                    }
                }
                int railY = 0;
                // Tile 9 tops the column divider at x 220. Tile 10 repeats down it, and tile 11
                // closes it at the bottom.
                graphics.drawRegion(tableImage, 9 * tileWidth, 0, tileWidth, tileHeight, 0, 220, 60, 20);
                graphics.setClip(20, 60 + tileHeight, 280, boxH);
                for (; railY < boxH; railY += tileHeight) {
                    // Tile 3 is the left edge at x 20. Tile 5 is the right edge, anchored
                    // top-right (24) at x 300, so it ends at the frame's right side.
                    graphics.drawRegion(tableImage, 3 * tileWidth, 0, tileWidth, tileHeight, 0, 20, 60 + tileHeight + railY, 20);
                    graphics.drawRegion(tableImage, 5 * tileWidth, 0, tileWidth, tileHeight, 0, 300, 60 + tileHeight + railY, 24);
                    graphics.drawRegion(tableImage, 10 * tileWidth, 0, tileWidth, tileHeight, 0, 220, 60 + tileHeight + railY, 20);
                }
                graphics.setClip(0, 0, 320, 240);
                // The corners go on last with the full clip: tile 0 top-left, 2 top-right, 6
                // bottom-left (anchor 36) and 8 bottom-right (anchor 40).
                graphics.drawRegion(tableImage, 11 * tileWidth, 0, tileWidth, tileHeight, 0, 220, 192, 36);
                graphics.drawRegion(tableImage, 0, 0, tileWidth, tileHeight, 0, 20, 60, 20);
                graphics.drawRegion(tableImage, tileWidth * 2, 0, tileWidth, tileHeight, 0, 300, 60, 24);
                graphics.drawRegion(tableImage, tileWidth * 6, 0, tileWidth, tileHeight, 0, 20, 192, 36);
                graphics.drawRegion(tableImage, tileWidth * 8, 0, tileWidth, tileHeight, 0, 300, 192, 40);
                try {
                    drawImageButton(graphics, 53, 10, 213, 40, false, GameCanvas.headerImage, GameCanvas.headerW, GameCanvas.headerH, false, ResourceStore.getText(28, GameCanvas.textStrings), true);
                } catch (Exception ignore) {
                }
                // Labels start half a tile inside the left edge and wrap at the divider at x 220.
                // The values go at x 260 to the right of the divider.
                drawWrappedResource(graphics, 20 + (tileWidth >> 1), 88, 101, 1, 1, true, 220 - (20 + (tileWidth >> 1)), Strings.instance.lineHeight(1) >> 1);
                drawWrappedResource(graphics, 20 + (tileWidth >> 1), 118, 102, 1, 1, true, 220 - (20 + (tileWidth >> 1)), Strings.instance.lineHeight(1) >> 1);
                drawWrappedResource(graphics, 20 + (tileWidth >> 1), 148, 103, 1, 1, true, 220 - (20 + (tileWidth >> 1)), Strings.instance.lineHeight(1) >> 1);
                drawWrappedResource(graphics, 20 + (tileWidth >> 1), 179, 104, 1, 1, true, 220 - (20 + (tileWidth >> 1)), Strings.instance.lineHeight(1) >> 1);
                // Shown as minutes:seconds, zero-padding seconds below 10; for example, 125 gives
                // 2:05 and 70 gives 1:10.
                drawWrappedText(graphics, 260, 88, new StringBuffer().append("").append(BoardScreen.timeRemainingShown / 60).append(":").append(BoardScreen.timeRemainingShown % 60 > 9 ? new StringBuffer().append("").append(BoardScreen.timeRemainingShown % 60).toString() : new StringBuffer().append("0").append(BoardScreen.timeRemainingShown % 60).toString()).toString(), 1, 0, true, 256, Strings.instance.lineHeight(1) >> 1);
                drawWrappedText(graphics, 260, 118, new StringBuffer().append("").append(BoardScreen.timeBonusPoints).toString(), 1, 0, true, 256, Strings.instance.lineHeight(1) >> 1);
                drawWrappedText(graphics, 260, 148, new StringBuffer().append("").append(BoardScreen.scoreGain).toString(), 1, 0, true, 256, Strings.instance.lineHeight(1) >> 1);
                drawWrappedText(graphics, 260, 179, new StringBuffer().append("").append(GameCanvas.savedScore).toString(), 1, 0, true, 256, Strings.instance.lineHeight(1) >> 1);
                break;
            }
            case 11:
                drawBackground(graphics, (byte) 1);
                try {
                    // Replaces the 9-character %version% placeholder with SimpleMidlet.version. If
                    // the placeholder is missing, indexOf gives -1, substring throws, and a single
                    // space is shown.
                    displayText = ResourceStore.getText(172, GameCanvas.textStrings);
                    versionIndex = displayText.indexOf("%version%");
                    displayText = new StringBuffer().append(displayText.substring(0, versionIndex)).append(SimpleMidlet.version).append(displayText.substring(versionIndex + 9)).toString();
                } catch (Exception ignore) {
                    displayText = " ";
                }
                drawWrappedText(graphics, 160, 45, displayText, 0, 0, true, 280, Strings.instance.lineHeight(0) / 3);
                break;
        }
        // Kind 0 items draw as buttons that highlight when selected, and other kinds go through
        // drawMenuItem. Only the settings screen (state 4) draws its cyclers in header style. An
        // exception stops the remaining items for this frame only.
        int length = menuData[state].length;
        try {
            for (int i = 0; i < length; i++) {
                if (menuData[state][i][0] == 0) {
                    drawImageButton(graphics, menuData[state][i][3], menuData[state][i][4], menuData[state][i][5], menuData[state][i][6], selection == i, GameCanvas.buttonImage, GameCanvas.buttonW, GameCanvas.buttonH, true,
                            ResourceStore.getText(optionTextIds[state][i][menuData[state][i][1]], GameCanvas.textStrings), false);
                } else {
                    drawMenuItem(graphics, menuData[state][i][3], menuData[state][i][4], menuData[state][i][5], menuData[state][i][6], selection == i, state != 4,
                            ResourceStore.getText(optionTextIds[state][i][menuData[state][i][1]], GameCanvas.textStrings), menuData[state][i][0]);
                }
            }
        } catch (Exception ignore) {
        }
        GameCanvas.paintFrame(graphics, 0);
        // This is the soft-key activation armed by handleKey. Because handleKey clears both flags
        // on entry, it fires once per press.
        if (idleArmed && keyActive && elapsed > 500) {
            handleKey(0, 8);
        }
    }

    /**
     * Draws the lines at x, starting at y and stepping down by the font's line height plus
     * lineGap. If wrapping throws, the list stays empty and nothing is drawn.
     */
    private static void drawWrappedText(Graphics graphics, int x, int y, String text, int fontId, int align, boolean wrap, int maxWidth, int lineGap) {
        Vector lines = new Vector();
        try {
            if (wrap) {
                lines = Strings.instance.wrap(fontId, text, maxWidth);
            } else {
                lines.addElement(text);
            }
        } catch (Exception ignore) {
        }
        int lineY = 0;
        for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
            Strings.instance.drawString(graphics, fontId, (String) lines.elementAt(lineIndex), x, y + lineY, align);
            lineY += Strings.instance.lineHeight(fontId) + lineGap;
        }
    }

    /**
     * Works like drawWrappedText but looks the text up by id first. A failed lookup or wrap draws
     * nothing.
     */
    static void drawWrappedResource(Graphics graphics, int x, int y, int resId, int fontId, int align, boolean wrap, int maxWidth, int lineGap) {
        Vector lines = new Vector();
        try {
            if (wrap) {
                lines = Strings.instance.wrap(fontId, ResourceStore.getText(resId, GameCanvas.textStrings), maxWidth);
            } else {
                lines.addElement(ResourceStore.getText(resId, GameCanvas.textStrings));
            }
        } catch (Exception ignore) {
        }
        int offsetY = 0;
        for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
            Strings.instance.drawString(graphics, fontId, (String) lines.elementAt(lineIndex), x, y + offsetY, align);
            offsetY += Strings.instance.lineHeight(fontId) + lineGap;
        }
    }

    /**
     * Fills from startY to 240 with menuTiles[0] and then draws menuTiles[1] over the first row.
     * Columns step by the width of menuTiles[0].
     */
    private static void drawTiledBackground(Graphics graphics, int startY) {
        for (int x = 0; x < 320; x += menuTiles[0].getWidth()) {
            for (int y = startY; y < 240; y += menuTiles[0].getHeight()) {
                graphics.drawImage(menuTiles[0], x, y, 0);
            }
            graphics.drawImage(menuTiles[1], x, startY, 0);
        }
    }

    /**
     * Builds a button from a three-column image (left cap, middle, right cap) with one row per
     * state, centred vertically in the box. The middle is repeated under a clip that excludes the
     * caps, and the caps are drawn after the clip is restored. The label is centred horizontally
     * at the box's middle.
     */
    private static void drawImageButton(Graphics graphics, int x, int y, int width, int height, boolean selected, Image image, int edgeW, int frameH, boolean highlight, String text, boolean boldText) {
        // Enough middle pieces to cover the gap, with the overrun clipped. For width 146 and edgeW
        // 20: (146 - 40) / 20 = 5, plus 1 gives 6 pieces from x+20 to x+140, clipped at x+126.
        int midCount = 1 + (width - (edgeW << 1)) / edgeW;
        graphics.setClip(x + edgeW, y, width - (edgeW << 1), height);
        // The second image row is used only when the item is selected and highlighting is on.
        // Header-style calls pass highlight false, so they never change appearance.
        int srcY = (selected && highlight) ? frameH : 0;
        for (int segment = 0; segment < midCount; segment++) {
            graphics.drawRegion(image, edgeW, srcY, edgeW, frameH, 0, x + (segment + 1) * edgeW, y + (height >> 1), 6);
        }
        graphics.setClip(0, 0, 320, 240);
        graphics.drawRegion(image, 0, srcY, edgeW, frameH, 0, x, y + (height >> 1), 6);
        graphics.drawRegion(image, edgeW << 1, srcY, edgeW, frameH, 0, x + width - edgeW, y + (height >> 1), 6);
        // Font 1 is used when the item is highlighted or when boldText is set. The vertical offset
        // uses half of font 1's line height only in the highlighted case.
        Strings.instance.drawString(graphics, selected && highlight || boldText ? 1 : 0, text, x + width / 2, y + height / 2 + (Strings.instance.lineHeight(selected && highlight ? 1 : 0) >> 1), 0);
    }

    /**
     * Kind 3 skips the button body and draws only the arrows. The arrows image holds left and right
     * arrows side by side, normal in the top half and selected in the bottom half.
     */
    private void drawMenuItem(Graphics graphics, int x, int y, int width, int height, boolean selected, boolean useButton, String text, short kind) {
        // The body is narrowed by one arrow width on each side, so the arrows sit at the outer
        // edges of the item box.
        if (kind != 3) {
            if (useButton) {
                drawImageButton(graphics, x + GameCanvas.arrowW, y, width - (GameCanvas.arrowW << 1), height, selected, GameCanvas.buttonImage, GameCanvas.buttonW, GameCanvas.buttonH, true, text, false);
            } else {
                drawImageButton(graphics, x + GameCanvas.arrowW, y, width - (GameCanvas.arrowW << 1), height, selected, GameCanvas.headerImage, GameCanvas.headerW, GameCanvas.headerH, false, text, false);
            }
        }
        // Selected items take the lower, selected row of the arrows grid.
        short srcY = selected ? GameCanvas.arrowH : 0;
        graphics.drawRegion(GameCanvas.arrowsImage, 0, srcY, GameCanvas.arrowW, GameCanvas.arrowH, 0, x, y + (height >> 1), 6);
        graphics.drawRegion(GameCanvas.arrowsImage, GameCanvas.arrowW, srcY, GameCanvas.arrowW, GameCanvas.arrowH, 0, x + width - GameCanvas.arrowW, y + (height >> 1), 6);
    }

    /**
     * Wraps to the first item after the last; with 5 items, 4 goes to 0.
     */
    private void selectNext() {
        int length = menuData[state].length;
        selection = (byte) ((selection + 1) < length ? selection + 1 : 0);
    }

    /**
     * Wraps to the last item before the first; with 5 items, 0 goes to 4.
     */
    private void selectPrevious() {
        int length = menuData[state].length;
        selection = (byte) ((selection - 1) >= 0 ? selection - 1 : length - 1);
    }

    /**
     * Steps the selected item's option with wraparound. forward is passed by the left key and the
     * left quarter of an item, and it moves the index down. It then pushes the settings row's
     * queue mode and skip-intro values into GameCanvas at once.
     */
    private void changeOption(boolean forward) {
        if (forward) {
            // Moving down from 0 wraps to count - 1; for example, main menu option 0 goes to 5.
            menuData[state][selection][1] = (short) ((menuData[state][selection][1] - 1) >= 0 ? menuData[state][selection][1] - 1 : menuData[state][selection][2] - 1);
            // While GameCanvas.busy is false, the option whose text is 154 is skipped by one more
            // step. On the main menu, moving up from 3 lands on 4 (text 154) and goes on to 5.
            if (!GameCanvas.busy && optionTextIds[state][selection][menuData[state][selection][1]] == 154) {
                menuData[state][selection][1] = (short) ((menuData[state][selection][1] - 1) >= 0 ? menuData[state][selection][1] - 1 : menuData[state][selection][2] - 1);
            }
        } else {
            menuData[state][selection][1] = (short) ((menuData[state][selection][1] + 1) < menuData[state][selection][2] ? menuData[state][selection][1] + 1 : 0);
            if (!GameCanvas.busy && optionTextIds[state][selection][menuData[state][selection][1]] == 154) {
                menuData[state][selection][1] = (short) ((menuData[state][selection][1] + 1) < menuData[state][selection][2] ? menuData[state][selection][1] + 1 : 0);
            }
        }
        // Changing the queue mode clears queued sound and marks sound active. Mode 1 requeues
        // sound 15 at once unless a game is paused.
        if (GameCanvas.queueMode != menuData[4][0][1]) {
            GameCanvas.clearSoundQueues();
            GameCanvas.queueMode = (byte) menuData[4][0][1];
            GameCanvas.soundActive = true;
            if (!GameCanvas.pausedGame && GameCanvas.queueMode == 1) {
                GameCanvas.queueSound(15);
            }
        }
        // Option 0 of the skip-intro row sets skipIntro on; option 1 sets it off.
        GameCanvas.skipIntro = menuData[4][2][1] != 1;
    }

    /**
     * Performs the transition for the selected item of the current state. Every call first queues
     * request 4. Selections a state does not handle leave everything unchanged.
     */
    private void activate() {
        // Queued before the switch, so every activation makes this request, even one the state
        // ignores.
        GameCanvas.queueRequest(4);
        switch (state) {
            case 1:
                // Only the confirm button applies the language. Pressing the cycler itself,
                // selection 0, does nothing here.
                if (selection == 1) {
                    GameCanvas.languageIndex = (byte) menuData[state][0][1];
                    // Stores the chosen language in the settings row, so the settings screen opens
                    // on the language now in use.
                    menuData[4][1][1] = (short) GameCanvas.languageIndex;
                    try {
                        GameCanvas.textStrings = null;
                        System.gc();
                        GameCanvas.textStrings = ResourceStore.loadStrings(new StringBuffer().append("CoA_MTF_").append(GameCanvas.languageCodes[GameCanvas.languageIndex]).toString(), "UTF-8");
                        GameCanvas.saveProgress();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    state = 2;
                    // The sound prompt opens with its second button preselected.
                    selection = 1;
                    break;
                }
                break;
            case 2:
                if (selection == 0) {
                    GameCanvas.soundActive = true;
                    // Turning sound on keeps an existing non-zero queue mode and otherwise uses
                    // mode 1.
                    GameCanvas.queueMode = (byte) (GameCanvas.queueMode > 0 ? GameCanvas.queueMode : 1);
                }
                if (selection == 1) {
                    GameCanvas.soundActive = false;
                    GameCanvas.queueMode = 0;
                }
                // Both answers copy the resulting mode into the settings row before the main menu
                // opens.
                menuData[4][0][1] = (short) GameCanvas.queueMode;
                state = 3;
                selection = 0;
                break;
            case 3:
                switch (menuData[state][selection][1]) {
                    case 0:
                        // With firstRun clear, the player goes to state 7 to choose how to start.
                        // Otherwise every saved counter is zeroed, lives are set to 3, level,
                        // round and chapter go to 0, and the board screen starts.
                        if (!GameCanvas.firstRun) {
                            state = 7;
                            menuData[state][0][1] = 0;
                            selection = 0;
                        } else {
                            GameCanvas.firstRun = true;
                            GameCanvas.savedScore = 0;
                            GameCanvas.savedLives = 3;
                            GameCanvas.savedHammerCount = 0;
                            GameCanvas.savedBombCount = 0;
                            GameCanvas.savedShuffleCount = 0;
                            GameCanvas.savedFreezeCount = 0;
                            GameCanvas.savedAmuletProgress = 0;
                            GameCanvas.savedGoalCount = 0;
                            GameCanvas.savedCollectedCount = 0;
                            GameCanvas.savedProgress = 0;
                            GameCanvas.selectedLevel = 0;
                            GameCanvas.round = 0;
                            GameCanvas.chapter = 0;
                            // When menuEnabled is set it is cleared, along with all 20 unlock
                            // flags.
                            if (GameCanvas.menuEnabled) {
                                GameCanvas.menuEnabled = false;
                                for (int i = 0; i < 20; i++) {
                                    GameCanvas.unlockFlags[i] = false;
                                }
                            }
                            GameCanvas.screenState = 1;
                            reset();
                        }
                        break;
                    case 1:
                        state = 4;
                        // Snapshots the three settings so Back on state 4 can undo the changes
                        // changeOption applies live. Selection 4 preselects Back.
                        savedLanguage = GameCanvas.languageIndex;
                        savedQueueMode = GameCanvas.queueMode;
                        savedSkipIntro = GameCanvas.skipIntro;
                        selection = 4;
                        break;
                    case 2:
                        state = 5;
                        selection = 1;
                        // Help always opens on page 0, with the back button selected.
                        menuData[state][0][1] = 0;
                        break;
                    case 3:
                        state = 11;
                        selection = 0;
                        break;
                    case 4:
                        // Saving only sets a flag; update performs it on the next tick.
                        savePending = true;
                        break;
                    case 5:
                        state = 6;
                        selection = 1;
                        break;
                }
                break;
            case 4:
                // OK returns to the menu that opened settings. It reloads strings only when the
                // language option differs, then applies and saves all three settings.
                if (selection == 3) {
                    if (GameCanvas.pausedGame) {
                        state = 9;
                        selection = 3;
                    } else {
                        state = 3;
                        selection = 0;
                    }
                    if (GameCanvas.languageIndex != (byte) menuData[4][1][1]) {
                        GameCanvas.languageIndex = (byte) menuData[4][1][1];
                        try {
                            GameCanvas.textStrings = ResourceStore.loadStrings(new StringBuffer().append("CoA_MTF_").append(GameCanvas.languageCodes[GameCanvas.languageIndex]).toString(), "UTF-8");
                            System.gc();
                        } catch (Exception ignore) {
                        }
                    }
                    GameCanvas.queueMode = (byte) menuData[4][0][1];
                    // Same rule as changeOption: option 0 means skipIntro is on.
                    GameCanvas.skipIntro = menuData[4][2][1] == 0;
                    GameCanvas.midlet.applySettings();
                    GameCanvas.saveProgress();
                }
                if (selection == 4) {
                    GameCanvas.languageIndex = savedLanguage;
                    GameCanvas.skipIntro = savedSkipIntro;
                    menuData[4][1][1] = (short) GameCanvas.languageIndex;
                    // The queue mode is restored only if it differs. Clearing musicQueued lets
                    // update queue the music again for the restored mode.
                    if (GameCanvas.queueMode != savedQueueMode) {
                        GameCanvas.clearSoundQueues();
                        musicQueued = false;
                        GameCanvas.queueMode = savedQueueMode;
                    }
                    menuData[4][0][1] = (short) GameCanvas.queueMode;
                    menuData[4][2][1] = (short) (GameCanvas.skipIntro ? 0 : 1);
                    menuData[4][1][1] = (short) GameCanvas.languageIndex;
                    if (GameCanvas.pausedGame) {
                        state = 9;
                        selection = 3;
                    } else {
                        state = 3;
                        selection = 0;
                    }
                }
                break;
            case 5:
                // Only the back button leaves help. The page cycler's arrows change pages through
                // changeOption.
                if (selection == 1) {
                    if (GameCanvas.pausedGame) {
                        state = 9;
                        selection = 2;
                    } else {
                        state = 3;
                        selection = 0;
                    }
                }
                break;
            case 6:
                // pausedGame marks that the menu was opened from inside a game; exits then
                // return to the in-game menu (state 9) rather than the main menu.
                if (GameCanvas.pausedGame) {
                    // Selection 0 is the confirm button and selection 1 the cancel button,
                    // matching the left and right soft keys.
                    if (retryOffered) {
                        if (selection == 0) {
                            if (retryFree) {
                                GameCanvas.firstRun = true;
                                GameCanvas.savedScore = 0;
                                GameCanvas.savedLives = 3;
                                GameCanvas.savedHammerCount = 0;
                                GameCanvas.savedBombCount = 0;
                                GameCanvas.savedShuffleCount = 0;
                                GameCanvas.savedFreezeCount = 0;
                                GameCanvas.savedAmuletProgress = 0;
                                GameCanvas.savedGoalCount = 0;
                                GameCanvas.savedCollectedCount = 0;
                                GameCanvas.savedProgress = 0;
                                // A free retry restarts from the level after the chapter's marker;
                                // going past level 53 returns to level 0 and the first chapter.
                                GameCanvas.selectedLevel = GameCanvas.chapterStarts[GameCanvas.chapter];
                                if (GameCanvas.chapter > 0) {
                                    GameCanvas.selectedLevel++;
                                    if (GameCanvas.selectedLevel > 53) {
                                        GameCanvas.selectedLevel = 0;
                                        GameCanvas.chapter = 0;
                                    }
                                }
                            } else {
                                // A paid retry costs one of the board's lives.
                                GameCanvas.savedLives = (byte) (GameCanvas.instance.boardScreen.lives - 1);
                            }
                            // The level restarts only when the game screen, screen 1, opened the
                            // menu. Control then returns to that screen through a state 13 reload,
                            // unpauses and queues sound 10.
                            if (GameCanvas.previousScreen == 1) {
                                GameCanvas.instance.boardScreen.startLevel();
                            }
                            GameCanvas.screenState = GameCanvas.previousScreen;
                            state = 13;
                            paintable = false;
                            GameCanvas.pausedGame = false;
                            GameCanvas.queueSound(10);
                            selection = 0;
                            retryFree = false;
                        } else {
                            state = 9;
                            selection = 1;
                        }
                        retryOffered = false;
                    } else {
                        // Without a retry, cancel returns to the in-game menu with its quit item
                        // selected, and confirm unloads the level and goes back to the main menu.
                        state = (byte) (selection == 1 ? 9 : 13);
                        if (13 == state) {
                            GameCanvas.instance.boardScreen.unloadLevel();
                            GameCanvas.pausedGame = false;
                            selection = 0;
                        } else {
                            selection = 4;
                        }
                    }
                } else {
                    // From the main menu, cancel returns there and confirm sets state -1, which
                    // destroys the application just below.
                    state = (byte) (selection == 1 ? 3 : -1);
                    selection = 0;
                }
                if (state == -1) {
                    paintable = false;
                    try {
                        GameCanvas.midlet.destroyApp(false);
                    } catch (Exception ignore) {
                    }
                }
                break;
            case 7:
                if (selection == 1) {
                    // Option 0 starts play at once with the saved progress kept. Option 1 goes to
                    // state 8 to confirm a fresh start.
                    if (menuData[state][0][1] == 0) {
                        GameCanvas.screenState = 1;
                        reset();
                    } else {
                        state = 8;
                    }
                    selection = 1;
                }
                if (selection == 2) {
                    state = 3;
                    selection = 0;
                }
                break;
            case 8:
                // Confirming a fresh start calls reset first and then zeroes the same progress
                // fields as the main menu's start path before switching to the game screen.
                if (selection == 0) {
                    reset();
                    GameCanvas.firstRun = true;
                    GameCanvas.savedScore = 0;
                    GameCanvas.savedLives = 3;
                    GameCanvas.savedHammerCount = 0;
                    GameCanvas.savedBombCount = 0;
                    GameCanvas.savedShuffleCount = 0;
                    GameCanvas.savedFreezeCount = 0;
                    GameCanvas.savedAmuletProgress = 0;
                    GameCanvas.savedGoalCount = 0;
                    GameCanvas.savedCollectedCount = 0;
                    GameCanvas.savedProgress = 0;
                    GameCanvas.selectedLevel = 0;
                    GameCanvas.round = 0;
                    GameCanvas.chapter = 0;
                    if (GameCanvas.menuEnabled) {
                        GameCanvas.menuEnabled = false;
                        for (int i = 0; i < 20; i++) {
                            GameCanvas.unlockFlags[i] = false;
                        }
                    }
                    GameCanvas.screenState = 1;
                    state = 12;
                }
                if (selection == 1) {
                    state = 7;
                    selection = 0;
                }
                break;
            case 9:
                if (selection == 1) {
                    // Restart acts only when the game screen, screen 1, opened the menu.
                    if (GameCanvas.previousScreen == 1) {
                        // A retry prompt appears only when less than half the level time remains;
                        // otherwise the level restarts at once and the amulet charge is cleared.
                        if (GameCanvas.instance.boardScreen.timeStart >> 1 > GameCanvas.instance.boardScreen.timeRemaining) {
                            retryOffered = true;
                            // A free retry is offered only when fewer than two lives are left.
                            retryFree = GameCanvas.instance.boardScreen.lives < 2;
                            state = 6;
                        } else {
                            retryFree = false;
                            retryOffered = false;
                            GameCanvas.savedAmuletProgress = 0;
                            GameCanvas.instance.boardScreen.startLevel();
                            GameCanvas.screenState = GameCanvas.previousScreen;
                            state = 13;
                            paintable = false;
                            GameCanvas.pausedGame = false;
                            GameCanvas.queueSound(10);
                            selection = 0;
                        }
                    }
                } else if (selection == 3) {
                    state = 4;
                    savedLanguage = GameCanvas.languageIndex;
                    savedQueueMode = GameCanvas.queueMode;
                    savedSkipIntro = GameCanvas.skipIntro;
                    selection = 4;
                } else if (selection == 2) {
                    state = 5;
                    selection = 1;
                    menuData[state][0][1] = 0;
                } else if (selection == 0) {
                    GameCanvas.screenState = GameCanvas.previousScreen;
                    state = 13;
                    paintable = false;
                    GameCanvas.pausedGame = false;
                    GameCanvas.queueSound(10);
                    selection = 0;
                } else if (selection == 4) {
                    // Quit goes to the state 6 prompt with cancel preselected.
                    state = 6;
                    selection = 1;
                }
                break;
            case 10:
                // Any activation on the results table returns to the previous screen through a
                // state 13 reload.
                GameCanvas.screenState = GameCanvas.previousScreen;
                state = 13;
                selection = 0;
                paintable = false;
                break;
            case 11:
                if (selection == 0) {
                    state = 3;
                    selection = 0;
                }
                break;
        }
    }

    /**
     * Handles one key press. Soft keys preselect an item and arm a delayed activation. The
     * direction keys and digit keys 2, 4, 6 and 8 move the selection or step an option, and fire
     * or 5 activates. The numbers are MIDP Canvas game actions (UP 1, LEFT 2, RIGHT 5, DOWN 6,
     * FIRE 8) and key codes for digits.
     */
    final void handleKey(int keyCode, int gameAction) {
        // Both flags are cleared first, so any key, including the handleKey(0, 8) call from paint,
        // disarms a pending soft-key activation.
        keyActive = false;
        idleArmed = false;
        if (keyCode == GameCanvas.softKeyLeft) {
            elapsed = 0;
            keyActive = true;
            switch (state) {
                case 1:
                    selection = 1;
                    idleArmed = true;
                    break;
                case 2:
                    selection = 0;
                    idleArmed = true;
                    break;
                case 3:
                    selection = 0;
                    idleArmed = true;
                    break;
                case 4:
                    selection = 3;
                    idleArmed = true;
                    break;
                case 6:
                    selection = 0;
                    idleArmed = true;
                    break;
                case 7:
                    selection = 1;
                    idleArmed = true;
                    break;
                case 8:
                    selection = 0;
                    idleArmed = true;
                    break;
                case 10:
                    selection = 0;
                    idleArmed = true;
                    break;
            }
        }
        if (keyCode == GameCanvas.softKeyRight) {
            elapsed = 0;
            keyActive = true;
            switch (state) {
                case 2:
                    selection = 1;
                    idleArmed = true;
                    break;
                case 3:
                    selection = 0;
                    // On the main menu the right soft key jumps the cycler to its last option
                    // (count - 1, index 5). Once the delay passes, activate opens the state 6
                    // prompt.
                    menuData[3][selection][1] = (short) (menuData[3][selection][2] - 1);
                    idleArmed = true;
                    break;
                case 4:
                    selection = 4;
                    idleArmed = true;
                    break;
                case 5:
                    selection = 1;
                    idleArmed = true;
                    break;
                case 6:
                    selection = 1;
                    idleArmed = true;
                    break;
                case 7:
                    selection = 2;
                    idleArmed = true;
                    break;
                case 8:
                    selection = 1;
                    idleArmed = true;
                    break;
                case 9:
                    selection = 0;
                    idleArmed = true;
                    break;
                case 11:
                    selection = 0;
                    idleArmed = true;
                    break;
            }
        }
        if (6 == gameAction || 56 == keyCode) {
            selectNext();
        }
        // Left and right step the option on items of kinds 1 to 3 and move the selection on
        // buttons.
        if (2 == gameAction || 52 == keyCode) {
            if (menuData[state][selection][0] > 0) {
                changeOption(true);
            } else {
                selectPrevious();
            }
        }
        if (5 == gameAction || 54 == keyCode) {
            if (menuData[state][selection][0] > 0) {
                changeOption(false);
            } else {
                selectNext();
            }
        }
        if (1 == gameAction || 50 == keyCode) {
            selectPrevious();
        }
        if (8 == gameAction || 53 == keyCode) {
            // Fire activates only kind 0 and kind 1 items; kind 2 and kind 3 items change only
            // through their arrows.
            if (menuData[state][selection][0] == 0 || menuData[state][selection][0] == 1) {
                activate();
            }
        }
    }

    /**
     * Selects and acts on the first item whose box holds the point, with all four edges inclusive.
     * A point outside every box changes nothing.
     */
    final void handlePointer(int x, int y) {
        int length = menuData[state].length;
        for (int index = 0; index < length; index++) {
            if (x >= menuData[state][index][3] && y >= menuData[state][index][4] && x <= menuData[state][index][3] + menuData[state][index][5] && y <= menuData[state][index][4] + menuData[state][index][6]) {
                selection = (byte) index;
                if (menuData[state][selection][0] == 0) {
                    activate();
                } else if (menuData[state][selection][0] == 1) {
                    int offset;
                    // Kind 1 items split into quarters by width. For width 294, offset below 73
                    // steps back, 73 to 219 activates, and above 219 steps forward.
                    if ((offset = x - menuData[state][index][3]) < menuData[state][index][5] >> 2) {
                        changeOption(true);
                    } else if (offset <= 3 * (menuData[state][index][5] >> 2)) {
                        activate();
                    } else {
                        changeOption(false);
                    }
                } else {
                    // Kinds 2 and 3 use the same outer quarters, but a tap in the middle half only
                    // selects the item.
                    int offset;
                    if ((offset = x - menuData[state][index][3]) < menuData[state][index][5] >> 2) {
                        changeOption(true);
                    } else if (offset > 3 * (menuData[state][index][5] >> 2)) {
                        changeOption(false);
                    }
                }
                // Stops at the first hit, so on overlapping boxes the earlier item wins.
                return;
            }
        }
    }
}
