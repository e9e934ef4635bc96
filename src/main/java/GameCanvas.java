/*
 * Runs a 320x240 game canvas. run() wakes every 10 ms, advances either the active full-screen
 * effect sequence or the current screen (menu or board) by the elapsed milliseconds, and requests
 * a repaint. paint() builds each frame in an off-screen buffer: loading bar, effect or screen
 * first, then the frame overlay and the message box on top. A second thread empties the queued
 * sound ids every 20 ms through SoundHost.player. Most state is static and shared by both threads
 * and the input handlers. Progress is stored as one DataOutputStream record through ResourceStore,
 * and loadProgress must read the fields in exactly the order saveProgress writes them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static boolean loading;

    static String lastError;

    static boolean busy;

    /**
     * Gate checked by saveProgress. copyFromBoard is the only method here that sets it, and it
     * sets it to true before saving.
     */
    static boolean saveEnabled = true;

    /**
     * Key codes that keyPressed lets through unchanged. softKeyRight is also the only key that
     * skips a step of a kind 8 map effect.
     */
    static int softKeyLeft = -6;

    static int softKeyRight = -7;

    /**
     * Parallel to languageUrlKeys: both hold six entries, and entry i of each belongs to the same
     * language.
     */
    static final String[] languageCodes = new String[] { "en", "fr", "it", "de", "es", "pt" };

    static final String[] languageUrlKeys = new String[] { "C2M-URL-en-GB", "C2M-URL-fr-FR", "C2M-URL-it-IT", "C2M-URL-de-DE", "C2M-URL-es-ES", "C2M-URL-pt-PT" };

    /**
     * Stays -1 until loadProgress reads a saved value or saveProgress copies it from option entry
     * 4/1.
     */
    static byte languageIndex = -1;

    /**
     * Set at the end of the constructor even if loading threw part way. run() requests repaints
     * only once it is true.
     */
    boolean ready = false;

    /**
     * Shared stop flag: both run() and the sound thread loop on it, and run() clears it when the
     * menu reports state -1.
     */
    static boolean running = true;

    BoardScreen boardScreen = new BoardScreen();

    MenuScreen menuScreen = new MenuScreen();

    static Image progressBarImage;

    /**
     * Selects per-effect content: the ispy image number for kind 7, the effect image for kind 6,
     * and for kind 5 how many items start already placed.
     */
    static byte effectParam = -1;

    /**
     * Index of the next entry in the current effect group's rows; updateEffect increments it each
     * time it loads an image.
     */
    static byte effectStep = 0;

    static boolean effectActive = false;

    /**
     * Row index shared by effectImagePaths, effectKinds, effectDurations. Group 0 cannot be
     * skipped by key or tap.
     */
    static byte effectGroup = -1;

    /**
     * The initial 10 makes paintEffect clear to white and leave out the frame. startEffect resets
     * it to -1 until the first step loads.
     */
    static byte effectKind = 10;

    /**
     * While set, updateEffect counts timerRemaining down. Once it goes negative, it queues request
     * timerTarget and sound 15 a single time, then clears the flag.
     */
    static boolean timedEffect = false;

    static int timerTarget = -1;

    static int timerRemaining = -1;

    /**
     * Passed to ResourceStore.getText for every message and effect text; null until assigned
     * outside these methods.
     */
    static String[][] textStrings = null;

    static short textHeight;

    /**
     * Text scroll rate in 16.16 pixels per millisecond, chosen so the text travels textHeight over
     * the display time. Example: textHeight 300 over 20000 ms gives 300*65536/20000 = 983, and
     * 983*20000 >> 16 is about 299 pixels.
     */
    static int scrollSpeed;

    /**
     * Text offset in 16.16 fixed point; the top 16 bits are whole pixels.
     */
    static int textScroll;

    /**
     * Row of effectFrameIds used for effect captions; -1 shows no caption.
     */
    static byte levelIndex;

    /**
     * paintEffect draws only while this is true, so a step is never drawn half loaded.
     */
    static boolean effectReady = false;

    static int effectElapsed = 0;

    static int effectDuration = 0;

    /**
     * Time of the last accepted effect skip; skips less than 1000 ms apart are ignored.
     */
    static long lastKeyTime = 0L;

    /**
     * True until loadProgress finds a usable save. While it holds, saveProgress writes savedLives
     * as 0.
     */
    static boolean firstRun = true;

    /**
     * The saved* fields below are the snapshot that saveProgress writes and loadProgress restores.
     * copyFromBoard fills them from the board screen.
     */
    static int savedScore = 0;

    static byte savedProgress = 0;

    static byte savedLives = 3;

    static byte savedHammerCount = 0;

    static byte savedFreezeCount = 0;

    static byte savedShuffleCount = 0;

    static byte savedBombCount = 0;

    static int savedAmuletProgress = 0;

    static byte selectedLevel = 0;

    static byte round = 0;

    /**
     * Per-cell board data for a 10x10 board in row-major order: A holds each cell's kind, and B
     * holds its frame plus offset.
     */
    static byte[] progressSlotsA = null;

    static byte[] progressSlotsB = null;

    /**
     * Length of both slot arrays and the count written before them in the record. copyFromBoard
     * sets it to 100.
     */
    static short progressCount = 0;

    static byte chapter = 0;

    static boolean skipStory = false;

    static boolean skipIntro = false;

    static boolean soundActive = true;

    static byte savedGoalCount;

    static byte savedCollectedCount;

    static int savedTimeRemaining;

    static int savedTimeTotal;

    /**
     * Entries 0 to 17 mirror the board screen's tip-shown flags in a fixed order that
     * copyFromBoard and loadProgress both follow. copyFromBoard clears 18 and 19.
     */
    static boolean[] unlockFlags = new boolean[20];

    static boolean menuEnabled = true;

    /**
     * Seven flags saved and loaded in order. copyFromBoard clears all of them.
     */
    static boolean[] levelDone = new boolean[7];

    /**
     * Index into queueModes, taken from option entry 4/0. Value 1 selects mode 1, under which
     * queueSound accepts sounds.
     */
    static byte queueMode = 1;

    static final byte[] queueModes = new byte[] { 0, 1 };

    static boolean sfxMuted = false;

    /**
     * Chooses request 18 instead of 17 as the timer target of the map effect.
     */
    static boolean hardMode = false;

    /**
     * When set, paint draws the decorative frame over whatever screen is current.
     */
    static boolean overlayShown = false;

    /**
     * Both queues are Vectors shared by the sound thread and the game thread. Each Vector call is
     * synchronized, but the checks and removes around them are separate calls.
     */
    static Vector pendingRequests = new Vector();

    static Vector pendingSounds = new Vector();

    static Image buttonImage = null;

    /**
     * button.png is cut into a 3-column, 2-row grid, so each button cell is a third of the width
     * and half of the height.
     */
    static short buttonW;

    static short buttonH;

    static Image arrowsImage = null;

    static Image headerImage = null;

    static Image[] tiles = new Image[4];

    /**
     * Reentry guard for paint. run() also resets it after an exception so repaints can resume.
     */
    static boolean painting = false;

    /**
     * Loading bar position out of progressTotal. paintLoading fills the bar in proportion to it.
     */
    static byte progressCurrent = 0;

    static byte progressTotal = 0;

    /**
     * Created lazily at 320x240 on the first paint and reused every frame after that.
     */
    Image backBuffer = null;

    Graphics backGraphics = null;

    /**
     * Sound thread. Every 20 ms it plays at most one queued entry of the active mode, dropping it
     * from the head of its queue, and it swallows every exception so one bad id cannot end the
     * loop.
     */
    private static void startWorkerThread() {
        (new Thread(new Runnable() {
            public final void run() {
                while (GameCanvas.running) {
                    try {
                        if (GameCanvas.soundActive) {
                            // The clear runs both before and after playback, so a pause that
                            // arrives while a sound is starting still stops the player and empties
                            // the queues in the same pass.
                            if (GameCanvas.pausedGame)
                                GameCanvas.clearSoundQueues();
                            if (GameCanvas.queueModes[GameCanvas.queueMode] == 2 && GameCanvas.pendingRequests.size() > 0) {
                                SoundHost.player.select(0);
                                SoundHost.player.play(((Integer) GameCanvas.pendingRequests.elementAt(0)).intValue(), 0, false);
                                GameCanvas.pendingRequests.removeElementAt(0);
                            }
                            if (GameCanvas.queueModes[GameCanvas.queueMode] == 1 && GameCanvas.pendingSounds.size() > 0) {
                                // pauseAndSave sets pauseRequested outside board play. The next
                                // queued sound then waits 1500 ms once before it plays.
                                if (GameCanvas.pauseRequested) {
                                    Thread.sleep(1500L);
                                    GameCanvas.pauseRequested = false;
                                }
                                SoundHost.player.select(0);
                                SoundHost.player.play(((Integer) GameCanvas.pendingSounds.elementAt(0)).intValue(), 0, true);
                                GameCanvas.pendingSounds.removeElementAt(0);
                            }
                            if (GameCanvas.pausedGame)
                                GameCanvas.clearSoundQueues();
                        }
                        Thread.sleep(20L);
                    } catch (Exception e) {}
                }
            }
        })).start();
    }

    /**
     * Besides stopping playback, this resets both last-id filters, so the next queueSound of the
     * same id is accepted again.
     */
    static void clearSoundQueues() {
        try {
            lastRequestId = -1;
            lastSoundId = -1;
            SoundHost.player.stop();
            pendingSounds.removeAllElements();
            pendingRequests.removeAllElements();
        } catch (Exception e) {}
    }

    static void queueSound(int soundId) {
        // The same sound twice in a row is dropped. lastSoundId is reset only by
        // clearSoundQueues.
        if (soundActive && queueModes[queueMode] == 1 && lastSoundId != soundId) {
            lastSoundId = soundId;
            pendingSounds.addElement(new Integer(soundId));
        }
    }

    /**
     * Accepted only while the game is not paused, sound is active and the current mode value is 2.
     */
    static void queueRequest(int requestId) {
        if (!pausedGame && soundActive && queueModes[queueMode] == 2 && lastRequestId != requestId) {
            lastRequestId = -1;
            pendingRequests.addElement(new Integer(requestId));
        }
    }

    /**
     * Set by the constructor. The static effect, loading and save methods dereference it, so they
     * need a constructed canvas first.
     */
    static GameCanvas instance = null;

    static SimpleMidlet midlet = null;

    /**
     * 0 routes paint, update and input to menuScreen, and 1 routes them to boardScreen.
     */
    static byte screenState = 0;

    /**
     * Screen left when pausing into the menu. keyPressed keeps pausedGame set while it is 1.
     */
    static byte previousScreen = 0;

    static boolean pausedGame = false;

    static boolean pauseRequested = false;

    static final byte[] fontIds = new byte[] { 0, 1, 2, 3 };

    /**
     * Four font ids shifted right by one gives 2, the Strings instance used for loading the font.
     */
    static final byte defaultFontId = (byte) (fontIds.length >> 1);

    static final byte[] fontSizes = new byte[] { 12, 16 };

    static final byte[] fontOffsets = new byte[] { 0, 0 };

    /**
     * Rows are effect groups and are parallel to effectKinds and effectDurations; every row has
     * the same length in all three (3, 6, 2, 2, 1). Kind 7 ignores its path and loads an ispy
     * image chosen by effectParam.
     */
    static final String[][] effectImagePaths = new String[][] { { "/playrix.png", "/connect2media.png", "/spl.png" }, { "/menu_background.png", "/atlantis.png", "/altar.png", "/map.png", "/altar.png", "/amulet_get.png" }, { "/ispy_0.png", "/pergament.png" }, { "/pergament.png", "/altar.png" }, { "/map.png" } };

    static final byte[][] effectKinds = new byte[][] { { 10, 10, 10 }, { 0, 0, 2, 3, 4, 0 }, { 7, 6 }, { 6, 5 }, { 8 } };

    /**
     * How long each step stays on screen, in milliseconds, before updateEffect loads the next
     * step.
     */
    static final short[][] effectDurations = new short[][] { { 3000, 3000, 3000 }, { 20000, 20000, 20000, 20000, 20000, 20000 }, { 10000, 10000 }, { 5000, 5000 }, { 2500 } };

    static Image effectImage = null;

    static Vector textLines;

    static Image[] effectFrames = new Image[7];

    /**
     * Opens a centred text box. Each size is raised to at least twice the box border: with a
     * 20-pixel border, a requested width of 30 becomes 40. Text is wrapped to the requested width
     * minus one border. Each line takes one and a half line heights, and scrollSpeed spreads
     * textHeight over displayTime. A displayTime of 0 throws in that division, which is caught,
     * and the box still opens with the previous scroll state.
     */
    static void showMessage(short messageWidth, short messageHeight, short messageIndex, int displayTime, byte messageStyle) {
        // Style 0 boxes are suppressed entirely when the skip-intro option is on.
        if (skipIntro && messageStyle == 0)
            return;
        boxStyle = messageStyle;
        boxHeight = (short) ((messageHeight < boxBorderH[boxStyle] << 1) ? (boxBorderH[boxStyle] << 1) : messageHeight);
        boxWidth = (short) ((messageWidth < boxBorderW[boxStyle] << 1) ? (boxBorderW[boxStyle] << 1) : messageWidth);
        try {
            effectDuration = displayTime;
            textLines = Strings.getInstance(0).wrap(0, ResourceStore.getText(messageIndex, textStrings), (messageWidth - boxBorderW[boxStyle]));
            textHeight = (short) ((textLines.size() + 1) * (Strings.getInstance(0).lineHeight(0) + (Strings.getInstance(0).lineHeight(0) >> 1)) + messageHeight);
            scrollSpeed = textHeight * 65536 / effectDuration;
            // Starts one line height below zero, so the first line enters from under the box's
            // lower edge.
            textScroll = -Strings.getInstance(0).lineHeight(0) << 16;
        } catch (Exception e) {}
        messageShowing = true;
        messageStartTime = System.currentTimeMillis();
    }

    /**
     * Draws a nine-slice box. The box image is a 3x3 grid of border-sized cells: its centre column
     * fills the top, middle and bottom, its outer columns the sides, and its corners the corners.
     * Right and bottom pieces use RIGHT or BOTTOM anchors at boxX+boxWidth and boxY+boxHeight, so
     * the whole border lies inside the box rectangle, which is centred on the 320x240 screen.
     */
    private static void paintMessageBox(Graphics graphics) {
        short boxY = (short) (240 - boxHeight >> 1);
        short boxX = (short) (320 - boxWidth >> 1);
        short innerWidth = (short) (boxWidth - (boxBorderW[boxStyle] << 1));
        short innerHeight = (short) (boxHeight - (boxBorderH[boxStyle] << 1));
        int horizontalOffset = 0;
        // Clipping to the inner width cuts the last repeated tile. With a 230-pixel box and a
        // 20-pixel border, the inner part is 190 wide, so ten tiles are drawn and the tenth is cut
        // at 190.
        graphics.setClip(boxX + boxBorderW[boxStyle], boxY, innerWidth, boxHeight);
        while (horizontalOffset < innerWidth) {
            graphics.drawRegion(boxImages[boxStyle], boxBorderW[boxStyle], 0, boxBorderW[boxStyle], boxBorderH[boxStyle], 0, boxX + boxBorderW[boxStyle] + horizontalOffset, boxY, 20);
            for (int innerOffset = 0; innerOffset < innerHeight; innerOffset += boxBorderH[boxStyle])
                graphics.drawRegion(boxImages[boxStyle], boxBorderW[boxStyle], boxBorderH[boxStyle], boxBorderW[boxStyle], boxBorderH[boxStyle], 0, boxX + boxBorderW[boxStyle] + horizontalOffset, boxY + boxBorderH[boxStyle] + innerOffset, 20);
            graphics.drawRegion(boxImages[boxStyle], boxBorderW[boxStyle], boxBorderH[boxStyle] << 1, boxBorderW[boxStyle], boxBorderH[boxStyle], 0, boxX + boxBorderW[boxStyle] + horizontalOffset, boxY + boxHeight, 36);
            horizontalOffset += boxBorderW[boxStyle];
        }
        int verticalSideOffset = 0;
        graphics.setClip(boxX, boxY + boxBorderH[boxStyle], boxWidth, innerHeight);
        while (verticalSideOffset < innerHeight) {
            graphics.drawRegion(boxImages[boxStyle], 0, boxBorderH[boxStyle], boxBorderW[boxStyle], boxBorderH[boxStyle], 0, boxX, boxY + boxBorderH[boxStyle] + verticalSideOffset, 20);
            graphics.drawRegion(boxImages[boxStyle], boxBorderW[boxStyle] << 1, boxBorderH[boxStyle], boxBorderW[boxStyle], boxBorderH[boxStyle], 0, boxX + boxWidth, boxY + boxBorderH[boxStyle] + verticalSideOffset, 24);
            verticalSideOffset += boxBorderH[boxStyle];
        }
        // Corners go last with the full-screen clip so they cover the ends of the edge strips.
        graphics.setClip(0, 0, 320, 240);
        graphics.drawRegion(boxImages[boxStyle], 0, 0, boxBorderW[boxStyle], boxBorderH[boxStyle], 0, boxX, boxY, 20);
        graphics.drawRegion(boxImages[boxStyle], boxBorderW[boxStyle] << 1, 0, boxBorderW[boxStyle], boxBorderH[boxStyle], 0, boxX + boxWidth, boxY, 24);
        graphics.drawRegion(boxImages[boxStyle], 0, boxBorderH[boxStyle] << 1, boxBorderW[boxStyle], boxBorderH[boxStyle], 0, boxX, boxY + boxHeight, 36);
        graphics.drawRegion(boxImages[boxStyle], boxBorderW[boxStyle] << 1, boxBorderH[boxStyle] << 1, boxBorderW[boxStyle], boxBorderH[boxStyle], 0, boxX + boxWidth, boxY + boxHeight, 40);
        if (textLines != null) {
            graphics.setClip(boxX + (boxBorderW[boxStyle] >> 1), boxY + (boxBorderH[boxStyle] >> 1), boxWidth - boxBorderW[boxStyle], boxHeight - boxBorderH[boxStyle]);
            // Text taller than the inner area scrolls up from the bottom by textScroll. Shorter
            // text is centred vertically and stays still.
            boolean scrollable = (textHeight > boxHeight - boxBorderH[boxStyle]);
            int lineY = boxY + boxHeight - (boxBorderH[boxStyle] >> 1) - (textScroll >> 16);
            if (!scrollable)
                lineY = boxY + Strings.getInstance(0).lineHeight(0) + (boxHeight - textHeight >> 1);
            for (int lineIndex = 0; lineIndex < textLines.size(); lineIndex++) {
                Strings.getInstance(0).drawString(graphics, 0, (String) textLines.elementAt(lineIndex), 160, lineY, 0);
                lineY += Strings.getInstance(0).lineHeight(0) + (Strings.getInstance(0).lineHeight(0) >> 1);
            }
            // Once the offset passes the text height, scrolling restarts from just below the box,
            // so long text loops while the box stays open.
            if (textScroll >> 16 > textHeight)
                textScroll = -Strings.getInstance(0).lineHeight(0) << 16;
        }
    }

    /**
     * Draws the screen border from eight images: 0 to 7 are top-left, top-right, top edge, left
     * edge, right edge, bottom-left, bottom edge and bottom-right. Edges are tiled under clips
     * that stop at the corners, then the corners are drawn over them. startY moves only the top
     * row. Nothing is drawn until frameImages[7] has loaded.
     */
    static void paintFrame(Graphics graphics, int startY) {
        if (frameImages[7] != null) {
            int horizontalOffset = 0;
            int verticalOffset = startY;
            graphics.setClip(frameImages[0].getWidth(), startY, 320 - (frameImages[0].getWidth() << 1), 240);
            while (horizontalOffset < 320) {
                graphics.drawImage(frameImages[2], horizontalOffset, startY, 0);
                graphics.drawImage(frameImages[6], horizontalOffset, 240, 36);
                horizontalOffset += frameImages[2].getWidth();
            }
            graphics.setClip(0, frameImages[0].getHeight(), 320, 240 - frameImages[0].getHeight() - frameImages[6].getHeight());
            while (verticalOffset < 240) {
                graphics.drawImage(frameImages[3], 0, verticalOffset, 0);
                graphics.drawImage(frameImages[4], 320, verticalOffset, 24);
                verticalOffset += frameImages[3].getHeight();
            }
            graphics.setClip(0, 0, 320, 240);
            graphics.drawImage(frameImages[0], 0, startY, 0);
            graphics.drawImage(frameImages[1], 320, startY, 24);
            graphics.drawImage(frameImages[5], 0, 240, 36);
            graphics.drawImage(frameImages[7], 320, 240, 40);
        }
    }

    /**
     * One row per effectType, each holding seven (x, y) pairs. Row 1 starts every item at the
     * screen centre. Row 2 starts items 120 pixels above the screen. The first pair of row 3 is
     * overwritten by the kind 8 map effect.
     */
    short[][] startPositions = new short[][] { { 133, 110, 79, 144, 43, 113, 125, 150, 95, 107, 74, 64, 165, 140 }, { 160, 120, 160, 120, 160, 120, 160, 120, 160, 120, 160, 120, 160, 120 }, { 133, -120, 79, -120, 43, -120, 125, -120, 95, -120, 74, -120, 165, -120 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };

    /**
     * Map cell indices at which the map effect moves to the next sprite frame. The last entry, 54,
     * equals the number of map cells.
     */
    static final byte[] chapterStarts = new byte[] { 0, 5, 13, 21, 29, 37, 45, 54 };

    static byte effectSet = 0;

    /**
     * Order in which the seven items are drawn; later entries appear on top. effectSet selects the
     * row.
     */
    static byte[][] frameOrder = new byte[][] { { 5, 4, 0, 2, 6, 1, 3 }, { 5, 4, 0, 2, 6, 1, 3 } };

    /**
     * Row into startPositions and endPositions; -1 means the current step has no moving items.
     */
    byte effectType = -1;

    /**
     * Targets per effectType. Row 0 sends items above the screen, and row 2 equals start row 0, so
     * kind 5 items drop into row 0's layout.
     */
    short[][] endPositions = new short[][] { { 133, -120, 79, -120, 43, -120, 125, -120, 95, -120, 74, -120, 165, -120 }, { 25, 105, 57, 49, 155, 53, 228, 63, 207, 122, 140, 163, 53, 196 }, { 133, 110, 79, 144, 43, 113, 125, 150, 95, 107, 74, 64, 165, 140 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };

    boolean[] itemDone = new boolean[7];

    // Seven ints per item: delay, y, y speed, y acceleration, x, x speed, x acceleration (16.16 fixed point)
    int[] animState = new int[49];

    /**
     * Caption text ids: the row comes from levelIndex and the column from effectStep.
     */
    final int[][] effectFrameIds = new int[][] { { 6, 7, 8, 9, 10, 11 }, { 12, 13 }, { 14, 15 }, { 16, 17 }, { 18, 19 }, { 20, 21 }, { 22, 23 }, { 24, 25 } };

    /**
     * shakeActive, scrollOffset, scrollLimit and scrollStep time the screen shake of kind 4
     * effects; updateEffect advances them every tick.
     */
    boolean shakeActive = false;

    short scrollOffset = 0;

    short scrollLimit = 100;

    short scrollStep = 0;

    byte visibleCount = 0;

    /**
     * Map cells read from levels_map.bin as (type, x, y). Type 0 cells use one sprite sheet and
     * all other types the other.
     */
    short[][] levelData = new short[54][3];

    static boolean messageShowing = false;

    static long messageStartTime = 0L;

    static short boxWidth = 230;

    static short boxHeight = 160;

    static byte boxStyle = 1;

    static short[] boxBorderW = new short[2];

    static short[] boxBorderH = new short[2];

    static Image[] boxImages = new Image[2];

    /**
     * Set by pauseAndSave so run() throws away the time spent hidden instead of passing one large
     * delta to the next update.
     */
    static boolean skipFrame = false;

    /**
     * Arms a new effect sequence. effectElapsed and effectDuration are both 0 here, so the next
     * updateEffect passes its load test and loads step 0 at once. Kind -1 keeps paintEffect from
     * drawing anything until that load is done. If the loaded kind sets no timer, timerRemaining
     * stays -1 and the following update fires timerTarget -1 and sound 15 straight away.
     */
    static void startEffect(byte effectGroup, byte levelIdx, byte param) {
        GameCanvas.effectKind = -1;
        GameCanvas.effectStep = 0;
        GameCanvas.effectGroup = effectGroup;
        effectActive = true;
        effectReady = false;
        effectElapsed = 0;
        effectDuration = 0;
        textLines = null;
        levelIndex = levelIdx;
        GameCanvas.timedEffect = true;
        timerTarget = -1;
        timerRemaining = -1;
        GameCanvas.effectParam = param;
    }

    /**
     * Has two phases. When no image is loaded or the step's time is used up, it loads the next
     * step (image, caption, kind-specific frames and starting motion) and returns without
     * advancing anything. Otherwise it moves the items and advances the elapsed time, shake, text
     * scroll and timer by deltaTime. The sequence ends through the catch: once effectStep passes
     * its group's last entry, the lookup throws and effectActive is cleared, which hands control
     * back to the current screen.
     */
    private static void updateEffect(long deltaTime) {
        if (effectImage == null || effectElapsed >= effectDuration) {
            try {
                effectReady = false;
                effectElapsed = 0;
                effectDuration = effectDurations[effectGroup][effectStep];
                if (levelIndex > -1) {
                    // Captions are wrapped to the screen width minus twice the frame's left-edge
                    // width.
                    textLines = Strings.getInstance(0).wrap(0, ResourceStore.getText(instance.effectFrameIds[levelIndex][effectStep], textStrings), 320 - (frameImages[3].getWidth() << 1));
                } else {
                    textLines = null;
                }
                if (textLines != null) {
                    // The extra 60 pixels match the 60-pixel text strip that paintEffect clips at
                    // y 180, so the last line scrolls fully out before the step ends.
                    textHeight = (short) ((textLines.size() + 1) * (Strings.getInstance(0).lineHeight(0) + (Strings.getInstance(0).lineHeight(0) >> 1)) + 60);
                    scrollSpeed = textHeight * 65536 / effectDuration;
                }
                textScroll = -Strings.getInstance(0).lineHeight(0) << 16;
                effectKind = effectKinds[effectGroup][effectStep];
                // Kind 7 builds its path from effectParam, so effectStep is advanced separately
                // because the path table entry is not used.
                if (effectKind == 7) {
                    effectImage = Image.createImage(new StringBuffer().append("/ispy_").append(effectParam).append(".png").toString());
                    ++effectStep;
                } else {
                    effectImage = Image.createImage(effectImagePaths[effectGroup][effectStep++]);
                }
                boolean animatedItems = false;
                instance.visibleCount = 7;
                instance.effectType = -1;
                int itemDelay = 0;
                // Default travel time for moving items; the map effect raises it to 10000 ms.
                int animationDuration = 5000;
                instance.shakeActive = false;
                instance.scrollStep = 0;
                instance.scrollLimit = 1500;
                effectSet = 0;
                int index;
                switch (effectKind) {
                    default:
                        break;
                    case 1:
                        effectFrames[0] = null;
                        effectFrames[0] = Image.createImage("/effect_0.png");
                        break;
                    case 3:
                        // Forcing effectParam to -1 makes every index <= -1 test false, so all
                        // seven items begin at their start positions and move.
                        GameCanvas.effectParam = -1;
                        for (index = 0; index < 7; ++index) {
                            instance.itemDone[index] = (index <= GameCanvas.effectParam);
                            effectFrames[index] = null;
                            effectFrames[index] = Image.createImage(new StringBuffer().append("/effect_").append(index + 2).append(".png").toString());
                        }
                        animatedItems = true;
                        instance.effectType = 1;
                        itemDelay = 1500;
                        break;
                    case 2:
                        GameCanvas.effectParam = -1;
                        for (index = 0; index < 7; ++index) {
                            instance.itemDone[index] = (index <= GameCanvas.effectParam);
                            effectFrames[index] = null;
                            effectFrames[index] = Image.createImage(new StringBuffer().append("/effect_").append(index + 2).append(".png").toString());
                        }
                        animatedItems = true;
                        instance.effectType = 0;
                        itemDelay = 2000;
                        effectSet = 1;
                        break;
                    case 4:
                        animatedItems = false;
                        effectFrames[0] = Image.createImage("/effect_1.png");
                        instance.scrollStep = 10;
                        break;
                    case 9:
                        animatedItems = false;
                        effectFrames[0] = Image.createImage("/altar_amulet.png");
                        break;
                    case 6:
                        animatedItems = false;
                        effectFrames[0] = null;
                        effectFrames[0] = Image.createImage(new StringBuffer().append("/effect_").append(GameCanvas.effectParam + 2).append(".png").toString());
                        GameCanvas.timedEffect = true;
                        timerTarget = 19;
                        timerRemaining = 0;
                        break;
                    // Items below effectParam start already in place and only item effectParam
                    // moves. Example: effectParam 3 places items 0 to 2 and moves item 3, because
                    // the update loop runs only effectParam+1 items.
                    case 5:
                        for (index = 0; index < 7; ++index) {
                            instance.itemDone[index] = (index < GameCanvas.effectParam);
                            effectFrames[index] = null;
                            effectFrames[index] = Image.createImage(new StringBuffer().append("/effect_").append(index + 2).append(".png").toString());
                        }
                        animatedItems = true;
                        instance.effectType = 2;
                        itemDelay = 250;
                        GameCanvas.timedEffect = true;
                        timerTarget = 8;
                        timerRemaining = 250;
                        break;
                    // Map effect: item 0 is a marker that moves from the previous map cell to
                    // selectedLevel's cell. Items 1 to 6 are marked done and their frames are
                    // null, so they are neither moved nor drawn.
                    case 8:
                        effectFrames[0] = null;
                        effectFrames[0] = Image.createImage("/effect_11.png");
                        effectFrames[1] = null;
                        effectFrames[1] = Image.createImage("/effect_9.png");
                        effectFrames[2] = null;
                        effectFrames[2] = Image.createImage("/effect_10.png");
                        effectFrames[3] = null;
                        effectFrames[4] = null;
                        effectFrames[5] = null;
                        effectFrames[6] = null;
                        instance.itemDone[0] = false;
                        for (index = 1; index < 7; ++index)
                            instance.itemDone[index] = true;
                        animatedItems = true;
                        instance.effectType = 3;
                        itemDelay = 250;
                        animationDuration = 10000;
                        instance.visibleCount = 7;
                        // The path start is the previous level. At level 0 it is the last map cell
                        // after the first round, otherwise cell 0 itself.
                        byte startLevel = (selectedLevel > 0) ? (byte) (selectedLevel - 1) : ((round > 0) ? (byte) (instance.levelData.length - 1) : 0);
                        instance.startPositions[instance.effectType][0] = instance.levelData[startLevel][1];
                        instance.startPositions[instance.effectType][1] = instance.levelData[startLevel][2];
                        instance.endPositions[instance.effectType][0] = instance.levelData[selectedLevel][1];
                        instance.endPositions[instance.effectType][1] = instance.levelData[selectedLevel][2];
                        GameCanvas.timedEffect = true;
                        timerTarget = hardMode ? 18 : 17;
                        timerRemaining = 250;
                        break;
                }
                // Per item: the delay is staggered as itemDelay times (index+1), so with 250 ms
                // the items start at 250, 500 and so on. Speed starts at 0, and acceleration is
                // distance*65536/animationDuration. Example: from y 120 to 105 over 5000 ms gives
                // -15*65536/5000 = -196 in 16.16. Items already done start at their end positions
                // with zero acceleration.
                if (animatedItems) {
                    index = 0;
                    for (int itemIndex = 0; itemIndex < instance.visibleCount; ++itemIndex) {
                        instance.animState[index++] = itemDelay * (itemIndex + 1);
                        instance.animState[index++] = instance.itemDone[itemIndex] ? (instance.endPositions[instance.effectType][2 * itemIndex + 1] << 16) : (instance.startPositions[instance.effectType][2 * itemIndex + 1] << 16);
                        instance.animState[index++] = 0;
                        instance.animState[index++] = instance.itemDone[itemIndex] ? 0 : ((instance.endPositions[instance.effectType][2 * itemIndex + 1] - instance.startPositions[instance.effectType][2 * itemIndex + 1]) * 65536 / animationDuration);
                        instance.animState[index++] = instance.itemDone[itemIndex] ? (instance.endPositions[instance.effectType][2 * itemIndex] << 16) : (instance.startPositions[instance.effectType][2 * itemIndex] << 16);
                        instance.animState[index++] = 0;
                        instance.animState[index++] = instance.itemDone[itemIndex] ? 0 : ((instance.endPositions[instance.effectType][2 * itemIndex] - instance.startPositions[instance.effectType][2 * itemIndex]) * 65536 / animationDuration);
                    }
                }
                effectReady = true;
            } catch (Exception e) {
                effectActive = false;
                effectReady = false;
            }
            effectElapsed = 0;
            return;
        }
        // Each tick, an item still waiting counts its delay down. After that, its position gains
        // the current speed and the speed gains acceleration times deltaTime.
        if (instance.effectType > -1) {
            int index = 0;
            int endIndex = instance.visibleCount;
            if (effectKind == 5)
                endIndex = effectParam + 1;
            for (int itemIndex = 0; itemIndex < endIndex; ++itemIndex) {
                if (instance.animState[index] <= 0) {
                    instance.animState[index + 1] += instance.animState[index + 2];
                    instance.animState[index + 2] = (int) (instance.animState[index + 2] + instance.animState[index + 3] * deltaTime);
                    index += 4;
                    // The sign of the acceleration decides the clamp: moving up stops at the
                    // target from above, and moving down stops at it from below. Zero acceleration
                    // means no clamp.
                    if (instance.animState[index - 1] < 0) {
                        instance.animState[index - 3] = (instance.animState[index - 3] < (instance.endPositions[instance.effectType][2 * itemIndex + 1] << 16) ? (instance.endPositions[instance.effectType][2 * itemIndex + 1] << 16) : instance.animState[index - 3]);
                    } else if (instance.animState[index - 1] > 0) {
                        instance.animState[index - 3] = (instance.animState[index - 3] > (instance.endPositions[instance.effectType][2 * itemIndex + 1] << 16) ? (instance.endPositions[instance.effectType][2 * itemIndex + 1] << 16) : instance.animState[index - 3]);
                    }
                    instance.animState[index] += instance.animState[index + 1];
                    instance.animState[index + 1] = (int) (instance.animState[index + 1] + instance.animState[index + 2] * deltaTime);
                    index += 3;
                    if (instance.animState[index - 1] < 0) {
                        instance.animState[index - 3] = (instance.animState[index - 3] < (instance.endPositions[instance.effectType][2 * itemIndex] << 16) ? (instance.endPositions[instance.effectType][2 * itemIndex] << 16) : instance.animState[index - 3]);
                    } else if (instance.animState[index - 1] > 0) {
                        instance.animState[index - 3] = (instance.animState[index - 3] > (instance.endPositions[instance.effectType][2 * itemIndex] << 16) ? (instance.endPositions[instance.effectType][2 * itemIndex] << 16) : instance.animState[index - 3]);
                    }
                    // An item is done only when both x (three back) and y (six back) sit exactly
                    // on their targets, which the clamps above make possible.
                    if (instance.animState[index - 3] == instance.endPositions[instance.effectType][2 * itemIndex] << 16 && instance.animState[index - 6] == instance.endPositions[instance.effectType][2 * itemIndex + 1] << 16)
                        instance.itemDone[itemIndex] = true;
                } else {
                    instance.animState[index] = (int) (instance.animState[index] - deltaTime);
                    index += 7;
                }
            }
        }
        effectElapsed = (int) (effectElapsed + deltaTime);
        // Shake timer: milliseconds accumulate until they exceed scrollLimit minus scrollStep,
        // then a shake fires and the step grows by half, capped at the limit. With kind 4's step
        // of 10 and limit of 1500, shakes come after 1490, 1485 and 1478 ms, and so on, getting
        // closer together. A step of 0 stays 0, which gives a steady 1500 ms period.
        instance.scrollOffset = (short) (instance.scrollOffset + deltaTime);
        if (instance.scrollOffset > instance.scrollLimit - instance.scrollStep) {
            instance.shakeActive = true;
            instance.scrollOffset = (short) (instance.scrollOffset - (instance.scrollLimit - instance.scrollStep));
            instance.scrollStep = (short) (instance.scrollStep + (instance.scrollStep / 2));
            instance.scrollStep = (instance.scrollStep < instance.scrollLimit) ? instance.scrollStep : instance.scrollLimit;
        }
        textScroll = (int) (textScroll + deltaTime * scrollSpeed);
        // The countdown starts from the value set at load, for example 250 ms for kinds 5 and 8.
        // It then fires once and stays off until something sets timedEffect again.
        if (GameCanvas.timedEffect) {
            if (timerRemaining < 0) {
                queueRequest(timerTarget);
                queueSound(15);
                GameCanvas.timedEffect = false;
            } else {
                timerRemaining = (int) (timerRemaining + -deltaTime);
            }
        }
    }

    static Image[] frameImages = new Image[8];

    /**
     * Draws the loaded step. Kind 10 is the centred image on white with no frame. Kind 4 jitters
     * its image by a few pixels on each shake and, from 100 ms before the last fifth of the step,
     * tiles effect_1 over it; with 20000 ms that happens from 15900 ms on, and the image itself
     * stops after 16000 ms. Kinds 1 and 6 tile an image across the screen. Captions scroll in the
     * strip from y 180 to 240.
     */
    private static void paintEffect(Graphics graphics) {
        if (10 == effectKind) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 320, 240);
        }
        if (effectReady) {
            byte moveX = 0;
            byte moveY = 0;
            if (4 == effectKind && instance.shakeActive) {
                moveX = (byte) (nextRandomBelow(5) - 2);
                moveY = (byte) (nextRandomBelow(5) - 2);
                instance.shakeActive = false;
            }
            if (4 != effectKind || effectElapsed <= effectDuration - effectDuration / 5) {
                if (6 == effectKind) {
                    short imageWidth = (short) effectImage.getWidth();
                    short imageHeight = (short) effectImage.getHeight();
                    // One more tile than the whole number that fits covers any remainder: a
                    // 100-pixel-wide image gives 4 tiles, covering 400 pixels.
                    byte horizontalTiles = (byte) (1 + 320 / imageWidth);
                    byte verticalTiles = (byte) (1 + 240 / imageHeight);
                    for (int row = 0; row < verticalTiles; row++) {
                        for (int col = 0; col < horizontalTiles; col++)
                            graphics.drawImage(effectImage, col * imageWidth, row * imageHeight, 0);
                    }
                } else {
                    graphics.drawImage(effectImage, moveX + 160, moveY + 120, 3);
                }
            }
            if (4 == effectKind && effectElapsed > effectDuration - effectDuration / 5 - 100) {
                short frameWidth = (short) effectFrames[0].getWidth();
                short frameHeight = (short) effectFrames[0].getHeight();
                byte horizontalTiles = (byte) (1 + 320 / frameWidth);
                byte verticalTiles = (byte) (1 + 240 / frameHeight);
                for (int row = 0; row < verticalTiles; row++) {
                    for (int col = 0; col < horizontalTiles; col++)
                        graphics.drawImage(effectFrames[0], col * frameWidth, row * frameHeight, 0);
                }
            }
            if (1 == effectKind && effectFrames[0] != null) {
                short frameWidth = (short) effectFrames[0].getWidth();
                short frameHeight = (short) effectFrames[0].getHeight();
                byte horizontalTiles = (byte) (1 + 320 / frameWidth);
                byte verticalTiles = (byte) (1 + 240 / frameHeight);
                for (int row = 0; row < verticalTiles; row++) {
                    for (int col = 0; col < horizontalTiles; col++)
                        graphics.drawImage(effectFrames[0], col * frameWidth, row * frameHeight, 0);
                }
            }
            if ((6 == effectKind || 9 == effectKind) && effectFrames[0] != null)
                graphics.drawImage(effectFrames[0], 160, 120, 3);
            if (8 == effectKind) {
                // Kind 8 draws every map cell. Cells past selectedLevel use frame 0. Earlier cells
                // step through frames at the boundaries in chapterStarts.
                byte totalCells = (byte) instance.levelData.length;
                byte blockedTileWidth = (byte) (effectFrames[2].getWidth() >> 3);
                byte blockedTileHeight = (byte) effectFrames[2].getHeight();
                byte dangerTileWidth = (byte) (effectFrames[1].getWidth() >> 3);
                byte dangerTileHeight = (byte) effectFrames[1].getHeight();
                byte dangerFrameIndex = 1;
                for (int cellIndex = 0; cellIndex < totalCells; cellIndex++) {
                    // The frame index rises by one at each boundary: cells 0 to 5 use frame 1,
                    // cells 6 to 13 frame 2, and so on. From selectedLevel+1 onward it is forced
                    // back to 0 on every cell. Both sheets are eight frames wide.
                    if (cellIndex > chapterStarts[dangerFrameIndex])
                        dangerFrameIndex++;
                    if (cellIndex > selectedLevel)
                        dangerFrameIndex = 0;
                    if (instance.levelData[cellIndex][0] == 0) {
                        graphics.drawRegion(effectFrames[1], dangerFrameIndex * dangerTileWidth, 0, dangerTileWidth, dangerTileHeight, 0, instance.levelData[cellIndex][1], instance.levelData[cellIndex][2], 3);
                    } else {
                        graphics.drawRegion(effectFrames[2], dangerFrameIndex * blockedTileWidth, 0, blockedTileWidth, blockedTileHeight, 0, instance.levelData[cellIndex][1], instance.levelData[cellIndex][2], 3);
                    }
                }
            }
            // Items are drawn in frameOrder, centred, except the map marker, which is anchored at
            // its bottom-left. Kind 3 draws an item only after its delay has run out, while other
            // kinds show waiting items at their start positions.
            if (instance.effectType > -1) {
                int layer = 3;
                if (8 == effectKind)
                    layer = 36;
                for (int drawIndex = 0; drawIndex < instance.visibleCount; drawIndex++) {
                    if (effectFrames[frameOrder[effectSet][drawIndex]] != null && (instance.animState[7 * frameOrder[effectSet][drawIndex]] <= 0 || effectKind != 3))
                        graphics.drawImage(effectFrames[frameOrder[effectSet][drawIndex]], instance.animState[7 * frameOrder[effectSet][drawIndex] + 4] >> 16, instance.animState[7 * frameOrder[effectSet][drawIndex] + 1] >> 16, layer);
                }
            }
            graphics.setClip(0, 180, 320, 60);
            if (textLines != null) {
                // Captions start at the bottom of the screen and rise by textScroll.
                int textY = 240 - (textScroll >> 16);
                for (int textIndex = 0; textIndex < textLines.size(); textIndex++) {
                    Strings.getInstance(0).drawString(graphics, 0, (String) textLines.elementAt(textIndex), 160, textY, 0);
                    textY += Strings.getInstance(0).lineHeight(0) + (Strings.getInstance(0).lineHeight(0) >> 1);
                }
            }
            graphics.setClip(0, 0, 320, 240);
            if (10 != effectKind)
                paintFrame(graphics, 0);
        }
    }

    static short arrowW;

    static short arrowH;

    static short headerW;

    static short headerH;

    /**
     * While loadingShown is set, paint shows only the progress bar and all input is ignored. Sound
     * queues are cleared at each stage.
     */
    static void beginLoading(byte total) {
        progressCurrent = 0;
        progressTotal = total;
        loadingShown = true;
        clearSoundQueues();
    }

    /**
     * Each call moves the bar one step, capped at the total. The call made when the bar is already
     * full repaints, holds the bar for 500 ms on the calling thread and hides it, so dismissing
     * takes total+1 calls: with a total of 3, calls 1 to 3 fill the bar and call 4 hides it.
     */
    static void advanceLoading() {
        clearSoundQueues();
        if (progressCurrent == progressTotal) {
            instance.repaint();
            try {
                Thread.sleep(500L);
            } catch (Exception e) {}
            loadingShown = false;
        } else {
            progressCurrent = (byte) ((progressCurrent + 1 < progressTotal) ? (progressCurrent + 1) : progressTotal);
        }
        instance.repaint();
    }

    /**
     * progressbar.png holds two bars stacked vertically. The lower half is drawn as the empty
     * track, then the upper half is clipped to current*width/total: for a 200-pixel bar at 1 of 4
     * that is 50 pixels. A total of 0 throws in that division, the exception is printed, and the
     * empty track stays.
     */
    private static void paintLoading(Graphics graphics) {
        MenuScreen.drawBackground(graphics, (byte) 0);
        paintFrame(graphics, 0);
        try {
            graphics.drawRegion(progressBarImage, 0, progressBarImage.getHeight() >> 1, progressBarImage.getWidth(), progressBarImage.getHeight() >> 1, 0, 160, 180, 3);
            graphics.setClip(160 - (progressBarImage.getWidth() >> 1), 180 - (progressBarImage.getHeight() >> 2), progressCurrent * progressBarImage.getWidth() / progressTotal, progressBarImage.getHeight() >> 1);
            graphics.drawRegion(progressBarImage, 0, 0, progressBarImage.getWidth(), progressBarImage.getHeight() >> 1, 0, 160, 180, 3);
            graphics.setClip(0, 0, 320, 240);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Duplicate filters for queueRequest and queueSound; -1 accepts any next id.
     */
    static int lastRequestId = -1;

    static int lastSoundId = -1;

    static boolean loadingShown = false;

    /**
     * Order matters. instance must be set before loadProgress, which writes into this canvas's
     * menu and board screens. An exception at any step skips everything after it, including the
     * sound thread and loading progress, but ready is still set. The random seed comes from the
     * clock, so each run differs.
     */
    public GameCanvas(SimpleMidlet midlet) {
        GameCanvas.midlet = midlet;
        instance = this;
        setFullScreenMode(true);
        randomSeed = (int) System.currentTimeMillis();
        try {
            ResourceStore.loadData("font");
            Strings.getInstance(defaultFontId).loadFont(0, ResourceStore.loadImage(fontIds[0]), ResourceStore.loadData(fontIds[1]), fontOffsets[0], fontSizes[0]);
            DataInputStream dataInputStream = null;
            // The map file holds 54 records of three big-endian shorts, which fill levelData row
            // by row.
            dataInputStream = new DataInputStream(getClass().getResourceAsStream("/levels_map.bin"));
            for (int index = 0; index < 54; index++) {
                levelData[index][0] = dataInputStream.readShort();
                levelData[index][1] = dataInputStream.readShort();
                levelData[index][2] = dataInputStream.readShort();
            }
            dataInputStream.close();
            // Both box images are cut into a 3x3 grid, and the border size is one grid cell.
            boxImages[0] = Image.createImage("/hintframe.png");
            boxBorderW[0] = (short) (boxImages[0].getWidth() / 3);
            boxBorderH[0] = (short) (boxImages[0].getHeight() / 3);
            boxImages[1] = Image.createImage("/pergament_final.png");
            boxBorderW[1] = (short) (boxImages[1].getWidth() / 3);
            boxBorderH[1] = (short) (boxImages[1].getHeight() / 3);
            buttonImage = Image.createImage("/button.png");
            buttonW = (short) (buttonImage.getWidth() / 3);
            buttonH = (short) (buttonImage.getHeight() >> 1);
            byte frameIndex;
            for (frameIndex = 0; frameIndex < 8; frameIndex++)
                frameImages[frameIndex] = Image.createImage(new StringBuffer().append("/frame").append(frameIndex).append(".png").toString());
            for (frameIndex = 0; frameIndex < 4; frameIndex++)
                tiles[frameIndex] = Image.createImage(new StringBuffer().append("/back").append(frameIndex).append(".png").toString());
            progressBarImage = Image.createImage("/progressbar.png");
            startWorkerThread();
            loadProgress();
        } catch (Exception e) {}
        ready = true;
    }

    /**
     * Composes everything into the back buffer, then copies it in one drawImage. Loading has
     * priority over effects, and effects over the current screen. The frame overlay and the
     * message box go on top. If drawing throws, the exception is swallowed and the buffer is still
     * shown.
     */
    protected final void paint(Graphics graphics) {
        if (painting)
            return;
        painting = true;
        if (backBuffer == null) {
            backBuffer = Image.createImage(320, 240);
            backGraphics = backBuffer.getGraphics();
        }
        try {
            if (loadingShown) {
                paintLoading(backGraphics);
            } else if (effectActive) {
                paintEffect(backGraphics);
            } else {
                switch (screenState) {
                    case 0:
                        menuScreen.paint(backGraphics);
                        break;
                    case 1:
                        boardScreen.render(backGraphics);
                        break;
                }
            }
            if (overlayShown)
                paintFrame(backGraphics, 0);
            if (messageShowing)
                paintMessageBox(backGraphics);
        } catch (Exception e) {}
        if (backBuffer != null)
            graphics.drawImage(backBuffer, 0, 0, 0);
        painting = false;
    }

    /**
     * Main loop: each pass sleeps 10 ms, measures the time since the last pass, hands it to
     * exactly one updater (effect or current screen), then requests a repaint unless one is still
     * running.
     */
    public final void run() {
        long lastTime = System.currentTimeMillis();
        boolean shouldSkipUpdate = false;
        while (running) {
            try {
                Thread.sleep(10L);
                if (messageShowing && isShown()) {
                    textScroll = (int) (textScroll + (System.currentTimeMillis() - lastTime) * scrollSpeed);
                    // A parchment box (style 1) keeps asking for sound 15. The duplicate filter
                    // lets it through again only after the queues have been cleared.
                    if (boxStyle == 1 && lastSoundId != 15)
                        queueSound(15);
                }
                // While a message shows, lastTime is reset here, so any update below gets a delta
                // near 0 and play stays frozen. When the canvas is hidden or a frame is marked
                // skipped, the update is dropped entirely.
                if (skipFrame || messageShowing || !isShown()) {
                    lastTime = System.currentTimeMillis();
                    skipFrame = false;
                    if (!messageShowing)
                        shouldSkipUpdate = true;
                } else {
                    shouldSkipUpdate = false;
                }
                if (effectActive && !shouldSkipUpdate) {
                    updateEffect(System.currentTimeMillis() - lastTime);
                } else if (!shouldSkipUpdate) {
                    switch (screenState) {
                        case 0:
                            menuScreen.update(System.currentTimeMillis() - lastTime);
                            break;
                        case 1:
                            boardScreen.update(System.currentTimeMillis() - lastTime);
                            break;
                    }
                }
                lastTime = System.currentTimeMillis();
                // The loop exits once the menu screen reports state -1.
                running = (menuScreen.state != -1);
            } catch (Exception e) {
                e.printStackTrace();
                painting = false;
            }
            if (ready && running && !painting)
                repaint();
        }
    }

    /**
     * Called when the canvas leaves the display; it pauses through pauseAndSave and writes nothing
     * to storage.
     */
    public final void hideNotify() {
        pauseAndSave();
    }

    /**
     * Stops all sound and marks timedEffect, so a still-armed effect timer fires its request and
     * sound 15 on the next effect update. During board play (state 4), it clears a selection that
     * is not in use and keeps an open parchment box. Otherwise it closes the message and switches
     * to the pause menu (state 9), unless an effect is running. Outside board play, it only delays
     * the next sound through pauseRequested.
     */
    public final void pauseAndSave() {
        clearSoundQueues();
        menuScreen.musicQueued = false;
        timedEffect = true;
        if (screenState == 1 && boardScreen.state == 4) {
            if (!boardScreen.isBusy())
                boardScreen.selectCount = 0;
            skipFrame = true;
            if (messageShowing && boxStyle == 1) {
                messageShowing = true;
                return;
            }
            messageShowing = false;
            pausedGame = true;
            if (!effectActive) {
                previousScreen = screenState;
                screenState = 0;
                menuScreen.selection = 0;
                menuScreen.state = 9;
                menuScreen.paintable = true;
            }
            return;
        }
        pauseRequested = true;
    }

    /**
     * When the board is current, switches to menu state 10 and remembers the board as the previous
     * screen.
     */
    public final void enterGame() {
        if (screenState == 1) {
            previousScreen = screenState;
            screenState = 0;
            menuScreen.selection = 0;
            menuScreen.state = 10;
            menuScreen.paintable = true;
        }
    }

    public static void quitApp() {
        midlet.notifyDestroyed();
    }

    /**
     * A tap closes a message once it has been open for 500 ms. During an effect of group 1 or
     * higher, a tap ends the current step by pushing elapsed past the duration, at most once per
     * second. Otherwise the tap goes to the current screen, unless the loading bar is up.
     */
    public final void pointerPressed(int x, int y) {
        if (messageShowing && System.currentTimeMillis() - messageStartTime > 500L) {
            messageShowing = false;
        } else if (effectActive) {
            if (effectGroup > 0 && System.currentTimeMillis() - lastKeyTime > 1000L) {
                effectReady = false;
                effectElapsed = effectDuration + 1;
                lastKeyTime = System.currentTimeMillis();
            }
        } else if (!loadingShown) {
            switch (screenState) {
                case 0:
                    menuScreen.handlePointer(x, y);
                    break;
                case 1:
                    boardScreen.onPointerPressed(x, y);
                    break;
            }
        }
    }

    /**
     * Maps six key codes onto the standard number-key codes (Canvas.KEY_NUM0 = 48 up to KEY_NUM9 =
     * 57) before the game action is looked up.
     */
    protected final void keyPressed(int keyCode) {
        switch (keyCode) {
            case 98:
                keyCode = 56;
                break;
            case 102:
                keyCode = 52;
                break;
            case 103:
                keyCode = 53;
                break;
            case 104:
                keyCode = 54;
                break;
            case 109:
                keyCode = 48;
                break;
            case 116:
                keyCode = 50;
                break;
        }
        int gameAction = getGameAction(keyCode);
        // Any code outside the accepted set is turned into KEY_NUM9 with no game action, so
        // screens only ever receive known keys.
        if (keyCode != 53 && keyCode != 48 && keyCode != 50 && keyCode != 52 && keyCode != 54 && keyCode != 56 && keyCode != softKeyRight && keyCode != softKeyLeft && keyCode != -2 && keyCode != -3 && keyCode != -1 && keyCode != -4 && keyCode != -5) {
            keyCode = 57;
            gameAction = 0;
        }
        if (messageShowing) {
            // Closing a message needs KEY_NUM5 or FIRE after 500 ms, the same delay as taps, so a
            // key still held from before does not close it at once.
            if (System.currentTimeMillis() - messageStartTime > 500L && (keyCode == 53 || gameAction == Canvas.FIRE))
                messageShowing = false;
        } else if (effectActive) {
            if (effectGroup > 0 && effectReady)
                if (8 != effectKind) {
                    if ((keyCode == 53 || gameAction == Canvas.FIRE) && System.currentTimeMillis() - lastKeyTime > 1000L) {
                        effectElapsed = effectDuration + 1;
                        effectReady = false;
                        lastKeyTime = System.currentTimeMillis();
                    }
                } else if (keyCode == softKeyRight && System.currentTimeMillis() - lastKeyTime > 1000L) {
                    effectReady = false;
                    effectElapsed = effectDuration + 1;
                    lastKeyTime = System.currentTimeMillis();
                }
        } else if (!loadingShown) {
            switch (screenState) {
                case 0:
                    // Coming back from the board keeps pausedGame set, so queued requests stay
                    // blocked until another screen is entered.
                    if (previousScreen != 1)
                        pausedGame = false;
                    menuScreen.handleKey(keyCode, gameAction);
                    break;
                case 1:
                    boardScreen.onKeyPressed(keyCode, gameAction);
                    break;
            }
        }
    }

    /**
     * Copies the board screen's score, items, timers, tip flags and 10x10 cells into the saved
     * fields and then saves. Cell n is read from row n/10, column n%10, so cell 23 is row 2,
     * column 3. Cells are copied only when the cell grid and its first cell exist. With
     * useBoardData false, only flags 18 and 19 are cleared before the save.
     */
    static void copyFromBoard(boolean useBoardData) {
        saveEnabled = false;
        if (instance.boardScreen != null && useBoardData) {
            savedScore = BoardScreen.score;
            savedLives = (byte) instance.boardScreen.lives;
            savedHammerCount = (byte) instance.boardScreen.hammerCount;
            savedBombCount = (byte) instance.boardScreen.bombCount;
            savedShuffleCount = (byte) instance.boardScreen.shuffleCount;
            savedFreezeCount = (byte) instance.boardScreen.freezeCount;
            savedAmuletProgress = instance.boardScreen.amuletProgress;
            savedGoalCount = instance.boardScreen.goalCount;
            savedCollectedCount = instance.boardScreen.collectedCount;
            savedTimeRemaining = instance.boardScreen.timeRemaining;
            savedTimeTotal = instance.boardScreen.timeTotal;
            progressCount = 100;
            // The slot arrays are reused when loadProgress already made them 100 long, and
            // reallocated otherwise.
            if (progressSlotsA == null || progressSlotsA.length != progressCount)
                progressSlotsA = new byte[progressCount];
            if (progressSlotsB == null || progressSlotsB.length != progressCount)
                progressSlotsB = new byte[progressCount];
            byte levelIndex;
            for (levelIndex = 0; levelIndex < 7; levelIndex++)
                levelDone[levelIndex] = false;
            unlockFlags[0] = instance.boardScreen.bonusTipShown;
            unlockFlags[1] = instance.boardScreen.cursorTipShown;
            unlockFlags[2] = instance.boardScreen.levelTipShown;
            unlockFlags[3] = instance.boardScreen.zeroScoreTipShown;
            unlockFlags[4] = instance.boardScreen.tutorialTipShown;
            unlockFlags[5] = instance.boardScreen.chipTipShown;
            unlockFlags[6] = instance.boardScreen.bombTipShown;
            unlockFlags[7] = instance.boardScreen.ringTipShown;
            unlockFlags[8] = instance.boardScreen.lockTipShown;
            unlockFlags[9] = instance.boardScreen.hammerTipShown;
            unlockFlags[10] = instance.boardScreen.freezeTipShown;
            unlockFlags[11] = instance.boardScreen.clearTipShown;
            unlockFlags[12] = instance.boardScreen.rotateTipShown;
            unlockFlags[13] = instance.boardScreen.swapTipShown;
            unlockFlags[14] = instance.boardScreen.ispyTipShown;
            unlockFlags[15] = instance.boardScreen.alarmTipShown;
            unlockFlags[16] = instance.boardScreen.finishTipShown;
            unlockFlags[17] = instance.boardScreen.endTipShown;
            if (instance.boardScreen.cells != null && instance.boardScreen.cells[0][0] != null) {
                byte cellIndex;
                for (cellIndex = 0; cellIndex < progressCount; cellIndex++) {
                    int rowIndex = cellIndex / 10;
                    int colIndex = cellIndex % 10;
                    progressSlotsA[cellIndex] = instance.boardScreen.cells[rowIndex][colIndex].kind;
                    progressSlotsB[cellIndex] = (byte) (instance.boardScreen.cells[rowIndex][colIndex].frame + instance.boardScreen.cells[rowIndex][colIndex].offset);
                }
                saveEnabled = true;
            }
            if (savedGoalCount < 1)
                saveEnabled = false;
        }
        unlockFlags[18] = false;
        unlockFlags[19] = false;
        // This overrides every earlier decision on saveEnabled, so the save below always runs
        // whatever the board data held.
        saveEnabled = true;
        if (saveEnabled)
            saveProgress();
    }

    /**
     * Writes the record in a fixed order: options, score, item counts, position, the slot count
     * and both slot arrays, chapter, goal state, timers, 7 level flags and 20 unlock flags. With
     * 100 slots the record is 260 bytes. Any Throwable is swallowed, so a failed write leaves
     * whatever was stored before.
     */
    static void saveProgress() {
        if (!saveEnabled)
            return;
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;
        try {
            // Writing 0 lives while firstRun holds makes loadProgress treat the record as a fresh
            // start again. savedLives is also set to 0 in memory.
            if (firstRun)
                savedLives = 0;
            // The sound mode, skip-intro flag and language are taken from option menu entries 4/0,
            // 4/2 and 4/1 just before writing. loadProgress pushes them back into the same
            // entries.
            queueMode = (byte) instance.menuScreen.menuData[4][0][1];
            skipIntro = (instance.menuScreen.menuData[4][2][1] == 0);
            languageIndex = (byte) instance.menuScreen.menuData[4][1][1];
            byteArrayOutputStream = new ByteArrayOutputStream();
            (dataOutputStream = new DataOutputStream(byteArrayOutputStream)).writeByte(languageIndex);
            dataOutputStream.writeBoolean(skipStory);
            dataOutputStream.writeBoolean(skipIntro);
            dataOutputStream.writeByte(queueMode);
            dataOutputStream.writeInt(savedScore);
            dataOutputStream.writeByte(savedProgress);
            dataOutputStream.writeByte(savedLives);
            dataOutputStream.writeByte(savedHammerCount);
            dataOutputStream.writeByte(savedFreezeCount);
            dataOutputStream.writeByte(savedShuffleCount);
            dataOutputStream.writeByte(savedBombCount);
            dataOutputStream.writeInt(savedAmuletProgress);
            dataOutputStream.writeByte(selectedLevel);
            dataOutputStream.writeByte(round);
            dataOutputStream.writeShort(progressCount);
            // Null arrays are replaced by zero-filled ones of progressCount bytes, so the byte
            // count written matches the count in front of them.
            if (progressSlotsA == null)
                progressSlotsA = new byte[progressCount];
            if (progressSlotsB == null)
                progressSlotsB = new byte[progressCount];
            dataOutputStream.write(progressSlotsA);
            dataOutputStream.write(progressSlotsB);
            dataOutputStream.writeByte(chapter);
            dataOutputStream.writeByte(savedGoalCount);
            dataOutputStream.writeByte(savedCollectedCount);
            dataOutputStream.writeInt(savedTimeRemaining);
            dataOutputStream.writeInt(savedTimeTotal);
            byte flagIndex;
            for (flagIndex = 0; flagIndex < 7; flagIndex++)
                dataOutputStream.writeBoolean(levelDone[flagIndex]);
            for (flagIndex = 0; flagIndex < 20; flagIndex++)
                dataOutputStream.writeBoolean(unlockFlags[flagIndex]);
            ResourceStore.save("CoA Storage", byteArrayOutputStream.toByteArray());
        } catch (Throwable th) {}
    }

    /**
     * Reads the record field by field in saveProgress's order, copies the three options into the
     * menu's option entries and the tip flags into the board screen. If the record is missing or
     * cut short, the read throws and is swallowed, and every field after that point keeps its
     * earlier value.
     */
    private static void loadProgress() {
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        try {
            byteArrayInputStream = new ByteArrayInputStream(ResourceStore.load("CoA Storage"));
            languageIndex = (byte) (dataInputStream = new DataInputStream(byteArrayInputStream)).readByte();
            skipStory = dataInputStream.readBoolean();
            skipIntro = dataInputStream.readBoolean();
            queueMode = dataInputStream.readByte();
            instance.menuScreen.menuData[4][0][1] = (short) queueMode;
            instance.menuScreen.menuData[4][2][1] = (short) (skipIntro ? 0 : 1);
            instance.menuScreen.menuData[4][1][1] = (short) languageIndex;
            savedScore = dataInputStream.readInt();
            savedProgress = dataInputStream.readByte();
            savedLives = dataInputStream.readByte();
            savedHammerCount = dataInputStream.readByte();
            savedFreezeCount = dataInputStream.readByte();
            savedShuffleCount = dataInputStream.readByte();
            savedBombCount = dataInputStream.readByte();
            savedAmuletProgress = dataInputStream.readInt();
            selectedLevel = dataInputStream.readByte();
            round = dataInputStream.readByte();
            progressCount = dataInputStream.readShort();
            // The arrays are sized from the stored count, so a negative count throws here and ends
            // the load at this point.
            progressSlotsA = new byte[progressCount];
            progressSlotsB = new byte[progressCount];
            dataInputStream.read(progressSlotsA);
            dataInputStream.read(progressSlotsB);
            chapter = dataInputStream.readByte();
            savedGoalCount = dataInputStream.readByte();
            savedCollectedCount = dataInputStream.readByte();
            savedTimeRemaining = dataInputStream.readInt();
            savedTimeTotal = dataInputStream.readInt();
            // A save with no level, no slots or no world is treated as a fresh start. saveProgress
            // then writes savedLives as 0 again.
            firstRun = (savedLives <= 0 || progressCount == 0 || savedGoalCount <= 0);
            byte flagIndex;
            for (flagIndex = 0; flagIndex < 7; flagIndex++)
                levelDone[flagIndex] = dataInputStream.readBoolean();
            for (flagIndex = 0; flagIndex < 20; flagIndex++)
                unlockFlags[flagIndex] = dataInputStream.readBoolean();
            instance.boardScreen.bonusTipShown = unlockFlags[0];
            instance.boardScreen.cursorTipShown = unlockFlags[1];
            instance.boardScreen.levelTipShown = unlockFlags[2];
            instance.boardScreen.zeroScoreTipShown = unlockFlags[3];
            instance.boardScreen.tutorialTipShown = unlockFlags[4];
            instance.boardScreen.chipTipShown = unlockFlags[5];
            instance.boardScreen.bombTipShown = unlockFlags[6];
            instance.boardScreen.ringTipShown = unlockFlags[7];
            instance.boardScreen.lockTipShown = unlockFlags[8];
            instance.boardScreen.hammerTipShown = unlockFlags[9];
            instance.boardScreen.freezeTipShown = unlockFlags[10];
            instance.boardScreen.clearTipShown = unlockFlags[11];
            instance.boardScreen.rotateTipShown = unlockFlags[12];
            instance.boardScreen.swapTipShown = unlockFlags[13];
            instance.boardScreen.ispyTipShown = unlockFlags[14];
            instance.boardScreen.alarmTipShown = unlockFlags[15];
            instance.boardScreen.finishTipShown = unlockFlags[16];
            instance.boardScreen.endTipShown = unlockFlags[17];
            // Unlock flags 18 and 19 are only printed, never copied to the board screen.
            // copyFromBoard clears both before every save.
            System.out.println(unlockFlags[18]);
            System.out.println(unlockFlags[19]);
        } catch (Throwable th) {}
    }

    static int randomSeed;

    /**
     * Multiplicative congruential step modulo 2796203. Java's % keeps the sign of the dividend,
     * hence Math.abs. After the first call |seed| stays below 2796203, so seed*125 fits in an int.
     * Example: seed 1000 becomes 125000 and returns 124999.
     */
    private static int nextRandom() {
        randomSeed = randomSeed * 125 % 2796203;
        return Math.abs(randomSeed) - 1;
    }

    /**
     * A bound below 1 is raised to 1. The result is nextRandom() % bound, for example 124999 % 5 =
     * 4.
     */
    public static int nextRandomBelow(int maxExclusive) {
        if (maxExclusive < 1)
            maxExclusive = 1;
        return nextRandom() % maxExclusive;
    }
}
