/*
 * Runs the play screen of a tile-matching puzzle on a 10 by 10 grid whose outer ring is border and
 * whose 8 by 8 interior holds chips, goal items, bonus items and empty slots. The host calls
 * update with the elapsed milliseconds, render with a Graphics, and onPointerPressed or
 * onKeyPressed for input. update walks a state byte from story effects and loading (0 to 3) to
 * play (4) and a level-complete outro (5). During play the byte grid board and the Cell grid cells
 * describe the same slots and are kept in step: selectCell and the bonus toggles set flags, update
 * moves cells, flags matches in matched, collapses columns through dropCells and rescans with
 * scanMatches. loadResources must fill the level arrays before startLevel reads them, and progress
 * between levels passes through static fields on GameCanvas.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen coordinates assume a 320 by 240 canvas; the board covers x 80 to 240 and y 40 to 200, and
 * interior slot (col, row) is drawn at x 80 + 20*(col - 1), y 40 + 20*(row - 1). Positions that
 * animate are kept in 16.16 fixed point, so 65536 is one pixel, and for amuletProgress 65536 is a
 * full charge.
 */
public final class BoardScreen
{
    /**
     * Set while unloadLevel releases assets, so update returns at once instead of touching arrays
     * and images that are being nulled.
     */
    boolean resetting;
    /**
     * True once loadResources has finished; unloadLevel passes it to GameCanvas.copyFromBoard and
     * only then clears it.
     */
    boolean levelReady;
    /**
     * Guards the after-last-level message in update so it is shown once before the game wraps to
     * the next round.
     */
    boolean finalMessageShown = false;
    /**
     * Progress markers written step by step during loadResources; a caught exception's text is
     * appended, so the last marker before the text shows how far loading got.
     */
    static String statusText = "";
    /**
     * Set while the hammer, clear or bomb effect runs; isBusy treats it like busyAnim so no other
     * bonus can start meanwhile.
     */
    boolean animating;
    /**
     * Text resource ids read by render in state 5 at index GameCanvas.selectedLevel and handed to
     * MenuScreen.drawWrappedResource as the caption.
     */
    int[] levelNameIds;
    /**
     * When true, startLevel rebuilds the board, goal counters and timer from the GameCanvas saved
     * slots instead of level data; loadResources sets it from the inverse of GameCanvas.hardMode
     * and clears it after its own startLevel call.
     */
    boolean restoreState;
    /**
     * Each of the tip flags that follow records that one help message has been shown;
     * loadResources copies them from GameCanvas.unlockFlags[0] to [17] in declaration order, and
     * startLevel writes them back in the same order.
     */
    boolean bonusTipShown;
    boolean cursorTipShown;
    boolean levelTipShown;
    boolean zeroScoreTipShown;
    boolean tutorialTipShown;
    boolean chipTipShown;
    boolean bombTipShown;
    boolean ringTipShown;
    boolean lockTipShown;
    boolean hammerTipShown;
    boolean freezeTipShown;
    boolean clearTipShown;
    boolean rotateTipShown;
    boolean swapTipShown;
    boolean ispyTipShown;
    boolean alarmTipShown;
    boolean finishTipShown;
    boolean endTipShown;
    /**
     * True while a bonus picked from the menu waits for a target slot; render then draws the bonus
     * cursor with selectedIcon, and directional keys pick a neighbour as second slot only while it
     * is false.
     */
    boolean bonusCursor;
    /**
     * Column of bonus.png drawn under the bonus cursor; set to 4, 5 or 6 when the clear, hammer or
     * swap bonus is chosen.
     */
    byte selectedIcon;
    /**
     * Result figures for the finished level: elapsed seconds, points earned from leftover time and
     * the score gained since the last save; startLevel zeroes all three.
     */
    static int timeRemainingShown;
    static int timeBonusPoints;
    static int scoreGain;
    short[][] hudPositions;
    short textX;
    /**
     * Revealed height of the amulet image in 16.16 pixels; update eases it toward imageHeight *
     * amuletProgress / 65536, and each bomb shot lowers it by risePerShot.
     */
    int amuletRise;
    /**
     * Share of amuletRise removed per bomb shot: the rise at the moment targets are chosen divided
     * by the number of targets.
     */
    int risePerShot;
    boolean levelAssetsLoaded;
    /**
     * Screen state: 0 to 2 choose and start story effects, 3 loads or restarts the level, 4 is
     * play and 5 the level-complete outro.
     */
    byte state;
    /**
     * render draws nothing while false; startLevel sets it, and the story effect steps and
     * unloadLevel clear it.
     */
    boolean active;
    /**
     * Per-level number read from levels.bin; used as the row into ispyLevels for the outro layout.
     */
    byte boardIndex;
    /**
     * Row of the artefact strip (sprites[2]) used for goal items and the gauge; startLevel sets it
     * to the count of levels since the last chapter separator.
     */
    byte chipFrame;
    /**
     * goalCount is the number of kind-2 goal items on the board and collectedCount how many have
     * been collected; the level ends when the two are equal.
     */
    byte goalCount;
    byte collectedCount;
    /**
     * Height of the goal gauge in 16.16 pixels, eased toward collectedCount * 20 / goalCount whole
     * pixels.
     */
    int progress;
    /**
     * Slot values by [row][col]: -1 marks the border ring, 0 a slot the cursor skips and render
     * leaves blank, 1 an empty slot for dropCells to fill, 2 a goal item, 3 to 7 items that raise
     * a counter or lives when collected, 8 and 9 pieces that can never be picked or paired, and 10
     * to 14 the five matchable chip kinds.
     */
    byte[][] board;
    /**
     * A value of -1 means the column has no collection row; update skips such columns.
     */
    byte[] columnBottoms;
    /**
     * Animated pieces parallel to board; during a swap or fall the two can differ until update
     * copies cell kinds back and exchanges the swapped entries.
     */
    Cell[][] cells;
    /**
     * Slots to clear; scanMatches, the hammer, clear and bomb effects and the bottom-row check set
     * them, and update resolves each flag once the cell has landed, been collected or started
     * vanishing.
     */
    boolean[][] matched;
    /**
     * Spawn budget for kind-9 specials: startLevel derives specialLimit from the three constants
     * and round, and specialsSpawned counts those dropCells has added this level.
     */
    byte minSpecials;
    byte specialsPerLevel;
    byte maxSpecials;
    byte specialLimit;
    byte specialsSpawned;
    /**
     * Marks that the board changed and must be rescanned; update runs scanMatches on it only when
     * nothing is animating.
     */
    boolean boardDirty;
    /**
     * Picked slots as {col1, row1, col2, row2}; -1 in the first pair means nothing is selected.
     */
    byte[] selectedCoords;
    /**
     * Swap progress: 0 idle, 1 start both moves, 2 moving, 3 swapped and scanned, waiting for the
     * keep-or-return decision.
     */
    byte swapState;
    /**
     * True while a swap that made no match is moved back, so the second pass through swapState 3
     * ends the swap instead of reversing it again.
     */
    boolean returning;
    /**
     * Number of coordinate bytes written to selectedCoords, so 2 means one slot is picked and 4
     * two.
     */
    int selectCount;
    /**
     * Holds one Cell while update exchanges the two swapped entries of cells.
     */
    Cell tmpCell;
    /**
     * True while any cell animates or a bonus effect runs; selection, scanning, falling and hints
     * all wait until it clears.
     */
    boolean busyAnim;
    /**
     * Light sweep over the chips: after 10000 ms of calm, sweepOffsets are reset to the left of
     * each row and advance by sweepSpeed * delta in 16.16 pixels until row 8 passes 160 px.
     */
    boolean sweeping;
    int[] sweepOffsets;
    int sweepSpeed;
    int sweepTimer;
    /**
     * Reshuffle steps when no swap is possible: 1 scatters the cells, 2 waits for them to settle
     * and then calls refillBoard, 0 idle.
     */
    byte refillStage;
    /**
     * Frame 0 to 11 of the pulse drawn on the single picked chip, advanced once per 50 ms
     * collected in selectTimer.
     */
    byte cursorPulse;
    short selectTimer;
    /**
     * amuletTimer gathers milliseconds toward the next 100 ms amulet frame while the amulet is
     * full; amuletFrame then cycles 1 to 7, and is 0 otherwise.
     */
    short amuletTimer;
    byte amuletFrame;
    /**
     * Hint trail around a possible swap, started after 10000 ms idle; trailBlocked freezes the
     * head so the tail can catch up once trailTimer passes 10000 ms.
     */
    boolean trailActive;
    boolean trailBlocked;
    short trailTimer;
    /**
     * Milliseconds of play with the clock running and nothing animating; reset by any animation
     * and by a completed two-slot pick in selectCell.
     */
    int idleTimer;
    /**
     * Twenty (x, y) pixel points of the hint trail, head at index 0; each trail step copies every
     * point one place toward the tail.
     */
    short[] trailPoints;
    /**
     * Rectangle {left, top, right, bottom} around the two hinted slots that the trail head
     * circles.
     */
    short[] trailEnd;
    /**
     * Accumulated trail movement; every 4 units shift the trail once and move its head up to 4 px.
     */
    short trailAccum;
    Image amuletImage;
    /**
     * Width of one of the 8 frames of amulet.png and the frame height.
     */
    short amuletFrameWidth;
    short amuletFrameHeight;
    Image fontImage;
    /**
     * Size of one of the 13 glyphs in score_font.png.
     */
    short fontGlyphWidth;
    short fontGlyphHeight;
    /**
     * Images by slot as loaded in loadResources; slot 2 holds the chapter artefact strip, which
     * startLevel loads on demand.
     */
    Image[] sprites;
    /**
     * Size of one of the four badges side by side in hud_bonus.png.
     */
    short badgeWidth;
    short badgeHeight;
    /**
     * Outro pieces, one row each: [0], [1] position in 16.16, [2], [3] target pixel, [4], [5] last
     * per-frame move, [6], [7] velocity.
     */
    int[][] flyingChips;
    /**
     * outroTime counts milliseconds in state 5; until it passes outroDelay the pieces hold still
     * and render shakes them.
     */
    int outroTime;
    int outroDelay;
    /**
     * Start positions in 16.16 for the outro pieces as x, y pairs; row pieceCount - 3 is used, and
     * the three rows hold 3, 4 and 5 pairs.
     */
    int[][] trajectories;
    /**
     * Lookup tables for indexOf: a chip kind's position in A gives its row in chips.png, and a
     * bonus kind's or hold value's position in B gives its column in bonus.png.
     */
    final byte[] cellFrameIdsA;
    final byte[] cellFrameIdsB;
    /**
     * Set once the time-out message is up, so a later update with no message showing acts on the
     * time-out.
     */
    boolean timeoutShown;
    /**
     * The clock and idle timer run only after the first swap or menu use; selectCell and the input
     * handlers set this and startLevel clears it.
     */
    boolean timerRunning;
    /**
     * Running score shared statically; startLevel resets it to GameCanvas.savedScore, so a retried
     * level loses the points earned in the failed attempt.
     */
    static int score;
    /**
     * Starts at 1 and grows by the number of runs scored in consecutive scans; any scan that
     * scores nothing resets it to 1.
     */
    byte comboCount;
    int lives;
    /**
     * Bonus stock: hammerCount feeds toggleHammer, bombCount feeds useBonusTime, shuffleCount
     * feeds toggleSwap and freezeCount feeds toggleClear; each is restored from GameCanvas in
     * startLevel.
     */
    int hammerCount;
    boolean hammerMode;
    int bombCount;
    int shuffleCount;
    boolean swapMode;
    int freezeCount;
    boolean clearMode;
    /**
     * Set once the clear effect has gathered its target list, so later frames only fire at it.
     */
    boolean selectionMade;
    /**
     * Slots for the clear or bomb effect to hit, each a Short packing (row << 8) + col.
     */
    Vector targets;
    boolean bombArmed;
    /**
     * Amulet charge in 16.16 where 65536 is full; scanMatches adds to it for long runs and caps
     * it, and armBomb needs it full.
     */
    int amuletProgress;
    /**
     * targetsChosen means the bomb has built its list; firstBonus allows the full-amulet request
     * in scanMatches to be queued once until the bomb resets it.
     */
    boolean targetsChosen;
    boolean firstBonus;
    /**
     * True while a shot flies toward targetCell; the next target is taken only after it lands.
     */
    boolean animatingTarget;
    short targetCell;
    /**
     * Shot position in pixels and in 16.16 (curXFixed, curYFixed), its goal, its velocity and the
     * per-millisecond velocity gain; velocity grows every frame so shots accelerate.
     */
    int curY;
    int curX;
    int curXFixed;
    int curYFixed;
    int targetX;
    int targetY;
    int velX;
    int velY;
    int stepX;
    int stepY;
    /**
     * Scratch list of kind-9 slots seen by the bomb; one is drawn at random into targets and the
     * list emptied.
     */
    Vector pendingBonuses;
    /**
     * Set once the 60-second warning has been queued, so it fires once per level.
     */
    boolean timeWarned;
    /**
     * Per-level tables read from levels.bin, all of length levelCount and indexed by
     * GameCanvas.selectedLevel; levelData holds the 8 by 8 interior row by row and levelTimes the
     * seconds allowed.
     */
    byte levelCount;
    int timeRemaining;
    int timeTotal;
    int timeStart;
    byte[] levelNumbers;
    byte[][] levelData;
    short[] levelTimes;
    int[] bonusA;
    int[] bonusB;
    int[] bonusC;
    byte[] levelTypes;
    int[] levelScoreA;
    int[] levelScoreB;
    int[] levelScoreC;
    /**
     * Next pairCells entry the hint trail shows; it cycles through the list and scanMatches resets
     * it to 0.
     */
    byte targetIndex;
    /**
     * Swaps that would make a line of three, each an Integer packing (col1 << 24) + (row1 << 16) +
     * (col2 << 8) + row2 with the left or upper slot first.
     */
    Vector pairCells;
    /**
     * Parallel lists of floating score popups: value, position packed as (x << 16) + y, and
     * milliseconds left, starting at 2000.
     */
    Vector popupValues;
    Vector popupPositions;
    Vector popupTimers;
    int popupOffset;
    /**
     * Outro layouts, 47 rows of 13 bytes: index 0 is used as the size, index 2 the piece count,
     * and from index 3 an x, y offset pair per piece, so a row fits up to 5 pieces.
     */
    byte[][] ispyLevels;
    /**
     * Key focus: 0 the bonus menu, 1 the board cursor, 2 the pause button.
     */
    byte inputMode;
    /**
     * Focused bonus button 0 to 4, also the index into hudPositions for the cursor position.
     */
    byte menuIndex;
    /**
     * Board slot under the key cursor.
     */
    byte cursorCol;
    byte cursorRow;
    /**
     * Cursor target in 16.16 pixels; for a board slot it is (70 + 20*col, 30 + 20*row), so slot
     * (5, 5) gives (170, 130).
     */
    int cursorPixelX;
    int cursorPixelY;
    /**
     * Drawn cursor position, eased toward cursorPixelX and cursorPixelY by update.
     */
    int cursorDrawX;
    int cursorDrawY;
    /**
     * Per-millisecond cursor step, one fiftieth of the distance, so a glide takes about 50 ms.
     */
    int cursorStepX;
    int cursorStepY;
    /**
     * cursorMoving asks update to glide the cursor; cursorAnimating records that the step for this
     * glide has already been computed.
     */
    boolean cursorAnimating;
    boolean cursorMoving;
    
    /**
     * Sets every flag and counter to its idle value; images and level tables stay null until
     * loadResources runs from update state 3.
     */
    public BoardScreen() {
        this.resetting = false;
        this.levelReady = false;
        this.animating = false;
        this.levelNameIds = new int[] { 41, 42, 43, 44, 45, -1, 46, 47, 48, 49, 50, 51, 52, -1, 53, 54, 55, 56, 57, 58, 59, -1, 60, 61, 62, 63, 64, 65, 66, -1, 67, 68, 69, 70, 71, 72, 73, -1, 74, 75, 76, 77, 78, 79, 80, -1, 81, 82, 83, 84, 85, 86, 87 };
        this.restoreState = false;
        this.bonusTipShown = false;
        this.cursorTipShown = false;
        this.levelTipShown = false;
        this.zeroScoreTipShown = false;
        this.tutorialTipShown = false;
        this.chipTipShown = false;
        this.bombTipShown = false;
        this.ringTipShown = false;
        this.lockTipShown = false;
        this.hammerTipShown = false;
        this.freezeTipShown = false;
        this.clearTipShown = false;
        this.rotateTipShown = false;
        this.swapTipShown = false;
        this.ispyTipShown = false;
        this.alarmTipShown = false;
        this.finishTipShown = false;
        this.endTipShown = false;
        this.bonusCursor = false;
        this.selectedIcon = 0;
        // HUD anchor points as {x, y}. Entries 0-4 are the five bonus buttons and cursor targets
        // in menu order. Entry 2 is the amulet, 5 the life icon, 6 the progress chip, 7-11 the
        // counters.
        this.hudPositions = new short[][] { { 17, 18 }, { 68, 18 }, { 160, 14 }, { 252, 18 }, { 303, 18 }, { 55, 225 }, { 18, 221 }, { 33, 15 }, { 83, 15 }, { 227, 15 }, { 277, 15 }, { 70, 228 } };
        this.amuletRise = 0;
        this.levelAssetsLoaded = false;
        this.state = 0;
        this.active = false;
        this.boardIndex = 0;
        this.chipFrame = 0;
        this.goalCount = 0;
        this.collectedCount = 0;
        this.progress = 0;
        // Grids are 10 by 10 so the border ring lets match and neighbour checks read row - 1, row
        // + 1, col - 1 and col + 1 for any interior slot without bounds tests.
        this.board = new byte[10][10];
        this.columnBottoms = new byte[10];
        this.cells = new Cell[10][10];
        this.matched = new boolean[10][10];
        this.minSpecials = 3;
        this.specialsPerLevel = 2;
        this.maxSpecials = 12;
        this.boardDirty = false;
        this.selectedCoords = new byte[4];
        this.swapState = 0;
        this.returning = false;
        this.selectCount = 0;
        this.busyAnim = false;
        this.sweeping = false;
        this.sweepOffsets = new int[10];
        // In 16.16 pixels per millisecond; update adds sweepSpeed * delta to each row's offset.
        this.sweepSpeed = 13981;
        this.sweepTimer = 0;
        this.refillStage = 0;
        this.cursorPulse = 0;
        this.selectTimer = 0;
        this.trailActive = false;
        this.trailBlocked = false;
        this.trailTimer = 0;
        this.idleTimer = 0;
        // Twenty x, y pairs for the hint trail.
        this.trailPoints = new short[40];
        this.trailEnd = new short[4];
        this.trailAccum = 0;
        this.sprites = new Image[13];
        // Up to five outro pieces of eight ints each.
        this.flyingChips = new int[5][8];
        this.outroTime = 0;
        this.outroDelay = 1000;
        this.trajectories = new int[][] { { 12058624, 7864320, 9699328, 9226464, 9699328, 6502176 }, { 9373576, 6752136, 11597944, 6752136, 11597944, 8976504, 9373576, 8976504 }, { 12058624, 7864320, 10971808, 9432192, 9213280, 8788824, 9213280, 6939816, 10971808, 6370608 } };
        this.cellFrameIdsA = new byte[] { 10, 11, 12, 13, 14 };
        this.cellFrameIdsB = new byte[] { 15, 30, 45, 60, 6, 3, 7, 4, 5, 9, 8 };
        this.timeoutShown = false;
        this.timerRunning = false;
        this.comboCount = 1;
        this.lives = 3;
        this.hammerCount = 0;
        this.hammerMode = false;
        this.bombCount = 0;
        this.shuffleCount = 0;
        this.swapMode = false;
        this.freezeCount = 0;
        this.clearMode = false;
        this.selectionMade = false;
        this.targets = new Vector();
        this.bombArmed = false;
        // Full charge in 16.16; startLevel replaces it with the saved value.
        this.amuletProgress = 65536;
        this.targetsChosen = false;
        this.firstBonus = false;
        this.animatingTarget = false;
        this.targetCell = 0;
        this.pendingBonuses = new Vector();
        this.timeWarned = false;
        this.timeRemaining = 0;
        this.timeTotal = 0;
        this.timeStart = 0;
        this.targetIndex = 0;
        this.pairCells = new Vector();
        this.popupValues = new Vector();
        this.popupPositions = new Vector();
        this.popupTimers = new Vector();
        this.inputMode = 1;
        // Menu focus starts on entry 2 and the cursor on slot (5, 5).
        this.menuIndex = 2;
        this.cursorCol = 5;
        this.cursorRow = 5;
        // Shift binds after the sum, so this is (70 + 100) << 16, 170 px in 16.16.
        this.cursorPixelX = 70 + 20 * this.cursorCol << 16;
        this.cursorPixelY = 30 + 20 * this.cursorRow << 16;
        this.cursorDrawX = this.cursorPixelX;
        this.cursorDrawY = this.cursorPixelY;
        this.cursorAnimating = false;
        this.cursorMoving = false;
    }
    
    // Returns the index of the first matching entry, or the array length if there is none.
    private static int indexOf(final byte[] array, final byte value) {
        int i = 0;
        final int length = array.length;
        int found = 0;
        // found ends the loop without advancing i, so i stays on the match: 12 in {10, 11, 12, 13,
        // 14} gives 2.
        while (i < length && found == 0) {
            if (array[i] == value) {
                found = 1;
                continue;
            }
            ++i;
        }
        return i;
    }
    
    /**
     * Either a cell animation or a running bonus effect blocks the bonus toggles.
     */
    final boolean isBusy() {
        return this.busyAnim || this.animating;
    }
    
    /**
     * Arms the bomb when the amulet is full: other modes are cleared, amuletProgress drops to 0 at
     * once and update then fires the shots; returns true only when the bomb was armed.
     */
    private boolean armBomb() {
        boolean bombArmed;
        if (this.isBusy()) {
            bombArmed = false;
        }
        else {
            this.clearMode = false;
            this.hammerMode = false;
            this.swapMode = false;
            // Arming needs the full charge of 65536.
            if (!this.busyAnim && this.amuletProgress >= 65536) {
                this.bombArmed = true;
                this.amuletProgress = 0;
                bombArmed = this.bombArmed;
            }
            else {
                bombArmed = false;
            }
        }
        return bombArmed;
    }
    
    /**
     * Flips hammer mode when at least one hammer is held, clearing swap and clear modes first;
     * returns the new mode, or false when busy or out of hammers.
     */
    private boolean toggleHammer() {
        boolean hammerMode;
        if (this.isBusy()) {
            hammerMode = false;
        }
        else {
            this.swapMode = false;
            this.clearMode = false;
            if (!this.busyAnim && this.hammerCount >= 1) {
                hammerMode = (this.hammerMode = !this.hammerMode);
            }
            else {
                hammerMode = false;
            }
        }
        return hammerMode;
    }
    
    /**
     * Flips clear mode when freezeCount is at least 1, clearing swap and hammer modes; returns the
     * new mode, or false when blocked.
     */
    private boolean toggleClear() {
        boolean clearMode;
        if (this.isBusy()) {
            clearMode = false;
        }
        else {
            this.swapMode = false;
            this.hammerMode = false;
            if (!this.busyAnim && this.freezeCount >= 1) {
                clearMode = (this.clearMode = !this.clearMode);
            }
            else {
                clearMode = false;
            }
        }
        return clearMode;
    }
    
    /**
     * Spends one bombCount to add half the level's time to both timeRemaining and timeTotal:
     * levelTimes 120 adds 60000 ms. It returns false on every path, so the key handler keeps the
     * cursor on the menu afterwards.
     */
    private boolean useBonusTime() {
        if (this.isBusy()) {
            return false;
        }
        this.clearMode = false;
        this.hammerMode = false;
        this.swapMode = false;
        if (!this.busyAnim && this.bombCount >= 1) {
            this.timeRemaining += this.levelTimes[GameCanvas.selectedLevel] * 500;
            this.timeTotal += this.levelTimes[GameCanvas.selectedLevel] * 500;
            --this.bombCount;
            GameCanvas.queueRequest(27);
            return false;
        }
        return false;
    }
    
    /**
     * Flips swap mode when shuffleCount is at least 1; in swap mode two chips at any distance are
     * exchanged, and one shuffle is spent when that swap finishes in update.
     */
    private boolean toggleSwap() {
        if (this.isBusy()) {
            return false;
        }
        this.clearMode = false;
        this.hammerMode = false;
        if (!this.busyAnim && this.shuffleCount >= 1 && !this.isBusy()) {
            this.swapMode = !this.swapMode;
            return this.swapMode;
        }
        return false;
    }
    
    /**
     * Drops images, level tables and board cells and returns to state 0 so the next update reloads
     * everything; resetting keeps update out while this runs.
     */
    final void unloadLevel() {
        this.resetting = true;
        this.active = false;
        this.levelAssetsLoaded = false;
        this.sweeping = false;
        this.fontImage = null;
        this.sprites[0] = null;
        this.sprites[1] = null;
        this.sprites[2] = null;
        this.sprites[3] = null;
        this.sprites[4] = null;
        this.sprites[5] = null;
        this.sprites[6] = null;
        this.sprites[7] = null;
        this.sprites[8] = null;
        this.sprites[9] = null;
        this.sprites[10] = null;
        this.sprites[11] = null;
        this.sprites[12] = null;
        this.levelNumbers = null;
        this.levelData = null;
        this.levelTimes = null;
        this.bonusA = null;
        this.bonusB = null;
        this.bonusC = null;
        this.levelTypes = null;
        this.levelScoreA = null;
        this.levelScoreB = null;
        this.levelScoreC = null;
        this.amuletImage = null;
        this.pendingBonuses.removeAllElements();
        this.targets.removeAllElements();
        this.pairCells.removeAllElements();
        // Out of lives, unless savedProgress is 1, the next load restarts from the first level of
        // the current chapter.
        GameCanvas.firstRun = (this.lives <= 0 && GameCanvas.savedProgress != 1);
        if (GameCanvas.firstRun) {
            GameCanvas.selectedLevel = GameCanvas.chapterStarts[GameCanvas.chapter];
        }
        // copyFromBoard receives whether a level had been loaded, read before levelReady is
        // cleared below.
        GameCanvas.copyFromBoard(this.levelReady);
        this.levelReady = false;
        for (int i = 0; i < 10; ++i) {
            for (int j = 0; j < 10; ++j) {
                this.cells[j][i] = null;
            }
        }
        this.ispyLevels = null;
        // Requests a collection and pauses 500 ms; any exception here is ignored.
        try {
            System.gc();
            Thread.sleep(500L);
        }
        catch (Exception ex) {}
        this.state = 0;
        this.resetting = false;
    }
    
    /**
     * Loads every image, reads all level tables from levels.bin, restores tip flags, starts the
     * current level and reads the outro layouts; any exception is printed, appended to statusText,
     * and leaves levelReady false.
     */
    private void loadResources() {
        try {
            this.finalMessageShown = false;
            BoardScreen.statusText = "1";
            // restoreState is the inverse of hardMode for this load only; hardMode is consumed
            // here.
            this.restoreState = !GameCanvas.hardMode;
            GameCanvas.hardMode = false;
            BoardScreen.statusText = "2";
            // Cell positions use board origin (80, 40) and 20 by 20 slots, matching the render
            // arithmetic.
            Cell.setArea(80, 40, 20, 20);
            GameCanvas.advanceLoading();
            BoardScreen.statusText = "3";
            this.sprites[0] = Image.createImage("/chips.png");
            GameCanvas.advanceLoading();
            BoardScreen.statusText = "4";
            this.sprites[1] = Image.createImage("/bonus.png");
            GameCanvas.advanceLoading();
            BoardScreen.statusText = "5";
            this.sprites[3] = Image.createImage("/energy.png");
            GameCanvas.advanceLoading();
            BoardScreen.statusText = "6";
            this.sprites[10] = Image.createImage("/bullet.png");
            GameCanvas.advanceLoading();
            BoardScreen.statusText = "7";
            this.sprites[11] = Image.createImage("/chips_die.png");
            GameCanvas.advanceLoading();
            BoardScreen.statusText = "8";
            this.sprites[4] = Image.createImage("/chips_back.png");
            GameCanvas.advanceLoading();
            this.sprites[5] = Image.createImage("/chips_light.png");
            GameCanvas.advanceLoading();
            this.sprites[6] = Image.createImage("/plate_top.png");
            GameCanvas.advanceLoading();
            this.sprites[7] = Image.createImage("/plate_bottom.png");
            GameCanvas.advanceLoading();
            this.sprites[8] = Image.createImage("/cursor.png");
            GameCanvas.advanceLoading();
            this.sprites[9] = Image.createImage("/hud_bonus.png");
            GameCanvas.advanceLoading();
            // hud_bonus.png holds four badges side by side.
            this.badgeWidth = (short)(this.sprites[9].getWidth() / 4);
            this.badgeHeight = (short)this.sprites[9].getHeight();
            this.fontImage = Image.createImage("/score_font.png");
            // score_font.png holds 13 glyphs: digits at 0 to 9, then the glyphs render uses at 10
            // and 11.
            this.fontGlyphWidth = (short)(this.fontImage.getWidth() / 13);
            this.fontGlyphHeight = (short)this.fontImage.getHeight();
            GameCanvas.advanceLoading();
            this.sprites[12] = Image.createImage("/bonus_cursor.png");
            GameCanvas.advanceLoading();
            this.amuletImage = Image.createImage("/amulet.png");
            GameCanvas.advanceLoading();
            // amulet.png is an 8-frame strip, so >> 3 divides the width by 8.
            this.amuletFrameWidth = (short)(this.amuletImage.getWidth() >> 3);
            this.amuletFrameHeight = (short)this.amuletImage.getHeight();
            GameCanvas.advanceLoading();
            // levels.bin holds a count byte, one ignored byte, then per level a number byte, 64
            // board bytes, a short time, three bonus ints, a type byte and three score ints, read
            // big-endian by DataInputStream.
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/levels.bin"));
            this.levelCount = dataInputStream.readByte();
            dataInputStream.readByte();
            this.levelNumbers = new byte[this.levelCount];
            this.levelData = new byte[this.levelCount][64];
            this.levelTimes = new short[this.levelCount];
            this.bonusA = new int[this.levelCount];
            this.bonusB = new int[this.levelCount];
            this.bonusC = new int[this.levelCount];
            this.levelTypes = new byte[this.levelCount];
            this.levelScoreA = new int[this.levelCount];
            this.levelScoreB = new int[this.levelCount];
            this.levelScoreC = new int[this.levelCount];
            GameCanvas.advanceLoading();
            for (int i = 0; i < this.levelCount; ++i) {
                this.levelNumbers[i] = dataInputStream.readByte();
                dataInputStream.readFully(this.levelData[i]);
                this.levelTimes[i] = dataInputStream.readShort();
                this.bonusA[i] = dataInputStream.readInt();
                this.bonusB[i] = dataInputStream.readInt();
                this.bonusC[i] = dataInputStream.readInt();
                this.levelTypes[i] = dataInputStream.readByte();
                this.levelScoreA[i] = dataInputStream.readInt();
                this.levelScoreB[i] = dataInputStream.readInt();
                this.levelScoreC[i] = dataInputStream.readInt();
            }
            GameCanvas.advanceLoading();
            // sprites[2] is cleared so startLevel loads the artefact strip of the current chapter.
            this.sprites[2] = null;
            GameCanvas.advanceLoading();
            this.bonusTipShown = GameCanvas.unlockFlags[0];
            this.cursorTipShown = GameCanvas.unlockFlags[1];
            this.levelTipShown = GameCanvas.unlockFlags[2];
            this.zeroScoreTipShown = GameCanvas.unlockFlags[3];
            this.tutorialTipShown = GameCanvas.unlockFlags[4];
            this.chipTipShown = GameCanvas.unlockFlags[5];
            this.bombTipShown = GameCanvas.unlockFlags[6];
            this.ringTipShown = GameCanvas.unlockFlags[7];
            this.lockTipShown = GameCanvas.unlockFlags[8];
            this.hammerTipShown = GameCanvas.unlockFlags[9];
            this.freezeTipShown = GameCanvas.unlockFlags[10];
            this.clearTipShown = GameCanvas.unlockFlags[11];
            this.rotateTipShown = GameCanvas.unlockFlags[12];
            this.swapTipShown = GameCanvas.unlockFlags[13];
            this.ispyTipShown = GameCanvas.unlockFlags[14];
            this.alarmTipShown = GameCanvas.unlockFlags[15];
            this.finishTipShown = GameCanvas.unlockFlags[16];
            this.endTipShown = GameCanvas.unlockFlags[17];
            // startLevel needs the tables above and the tip flags just restored, since it copies
            // the flags back to GameCanvas.
            this.startLevel();
            GameCanvas.advanceLoading();
            // Each sweep row starts j*20 px left of the board plus a random jitter of
            // nextRandomBelow(20) shifted down by 10, so rows enter one after another.
            for (int j = 1; j < 9; ++j) {
                this.sweepOffsets[j] = -(j * 20 << 16) + (-10 + GameCanvas.nextRandomBelow(20) << 16);
            }
            dataInputStream.close();
            // The outro layouts follow the level tables; the loop reads exactly 47 rows of 13
            // bytes.
            final DataInputStream ispyStream = new DataInputStream(this.getClass().getResourceAsStream("/levels_ispy_artefact.bin"));
            this.ispyLevels = new byte[47][13];
            for (int k = 0; k < 47; ++k) {
                for (int l = 0; l < 13; ++l) {
                    this.ispyLevels[k][l] = ispyStream.readByte();
                }
            }
            ispyStream.close();
            // Both flags are cleared after this first startLevel, so later restarts use fresh
            // level data unless restoreState is set again.
            GameCanvas.firstRun = false;
            this.restoreState = false;
            this.levelReady = true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            BoardScreen.statusText += ex.toString();
        }
    }
    
    // Recolours chips that are already part of a match so the board starts without matches.
    private void createSpecials() {
        // Runs a non-scoring scan to fill matched; newKind 14 marks that no recolour is pending
        // for the current slot.
        if (this.scanMatches(false)) {
            byte kind = 0;
            byte first = 0;
            byte second = 0;
            byte newKind = 14;
            for (int row = 1; row < 9; ++row) {
                for (int col = 1; col < 9; ++col) {
                    if (this.matched[row][col]) {
                        // A slot is recoloured only as the centre of a run, with above and below
                        // flagged for a vertical run or left and right for a horizontal one; the
                        // new kind must differ from its own kind and from the two slots across the
                        // run.
                        if (this.matched[row - 1][col] && this.matched[row + 1][col]) {
                            kind = this.cells[row][col].kind;
                            first = this.cells[row][col - 1].kind;
                            second = this.cells[row][col + 1].kind;
                            newKind = 10;
                        }
                        else if (this.matched[row][col - 1] && this.matched[row][col + 1]) {
                            kind = this.cells[row][col].kind;
                            first = this.cells[row - 1][col].kind;
                            second = this.cells[row + 1][col].kind;
                            newKind = 10;
                        }
                        if (newKind == 10) {
                            // Counts up from 10 past any clash: own kind 10 with neighbours 11 and
                            // 12 steps through 11 and 12 and stops at 13.
                            while (kind == newKind || first == newKind || second == newKind) {
                                ++newKind;
                            }
                            this.cells[row][col].kind = newKind;
                            this.board[row][col] = newKind;
                            this.matched[row][col] = false;
                            newKind = 14;
                        }
                    }
                }
            }
            // The pass runs once without rescanning, and all flags are cleared because they came
            // from a scan that must not remove anything.
            for (int k = 1; k < 9; ++k) {
                for (int l = 1; l < 9; ++l) {
                    this.matched[k][l] = false;
                }
            }
        }
    }
    
    /**
     * Sends every cell down 8 rows with a random start delay per column of 200 plus
     * nextRandomBelow(50) ms; update starts this when no swap is left.
     */
    private void scatterCells() {
        for (int col = 0; col < 10; ++col) {
            final int delay = 200 + GameCanvas.nextRandomBelow(50);
            for (int row = 0; row < 10; ++row) {
                this.cells[row][col].fall(8);
                this.cells[row][col].delay = (short)delay;
            }
        }
    }
    
    /**
     * Rebuilds every slot after a scatter: chips get new random kinds while holds and goal indices
     * are kept, each cell restarts 8 rows above its slot with 250 ms more delay per column, and
     * createSpecials then breaks up ready-made matches.
     */
    private void refillBoard() {
        for (int col = 0; col < 10; ++col) {
            for (int row = 0; row < 10; ++row) {
                final byte goalIndex = this.cells[row][col].goalIndex;
                final byte hold = this.cells[row][col].hold;
                if (this.board[row][col] >= 10 && this.board[row][col] <= 14) {
                    this.board[row][col] = (byte)(10 + GameCanvas.nextRandomBelow(5));
                }
                // init resets the cell, so goalIndex is saved above and written back after it.
                this.cells[row][col].init(this.board[row][col], col, row - 8, hold);
                this.cells[row][col].fall(8);
                this.cells[row][col].delay = (short)(250 * col);
                this.cells[row][col].goalIndex = goalIndex;
            }
        }
        this.createSpecials();
        GameCanvas.queueRequest(20);
    }
    
    /**
     * Resets per-level state from the GameCanvas saved values, builds board and cells from
     * levelData or the saved slots, sets the clock and starts the drop-in; the level tables from
     * loadResources must already be present.
     */
    final void startLevel() {
        this.timerRunning = false;
        // A first byte of -2 marks a chapter break: below level 53 it moves to the next chapter
        // and level and recurses; otherwise it only steps past it and returns, leaving update to
        // handle a level above 53.
        if (this.levelData[GameCanvas.selectedLevel][0] == -2) {
            if (GameCanvas.selectedLevel < 53) {
                ++GameCanvas.chapter;
                ++GameCanvas.selectedLevel;
                this.sprites[2] = null;
                this.startLevel();
                return;
            }
            ++GameCanvas.selectedLevel;
            return;
        }
        // Counters come from the values saved when the level was entered, so a restart after a
        // time-out loses gains made in the failed attempt.
        BoardScreen.score = GameCanvas.savedScore;
        this.lives = GameCanvas.savedLives;
        this.hammerCount = GameCanvas.savedHammerCount;
        this.hammerMode = false;
        this.bombCount = GameCanvas.savedBombCount;
        this.shuffleCount = GameCanvas.savedShuffleCount;
        this.swapMode = false;
        this.freezeCount = GameCanvas.savedFreezeCount;
        // With sfxMuted set the player gets at least one clear bonus per level.
        if (GameCanvas.sfxMuted && this.freezeCount < 1) {
            ++this.freezeCount;
        }
        this.clearMode = false;
        this.selectionMade = false;
        this.amuletProgress = GameCanvas.savedAmuletProgress;
        this.firstBonus = true;
        this.amuletRise = 0;
        this.bombArmed = false;
        this.targetsChosen = false;
        this.bonusCursor = false;
        this.animating = false;
        this.targets.removeAllElements();
        this.animatingTarget = false;
        this.selectCount = 0;
        this.selectedCoords[0] = -1;
        this.selectedCoords[1] = -1;
        this.swapState = 0;
        this.animatingTarget = false;
        // Tip flags are written back so tips already shown survive a reload.
        GameCanvas.unlockFlags[0] = this.bonusTipShown;
        GameCanvas.unlockFlags[1] = this.cursorTipShown;
        GameCanvas.unlockFlags[2] = this.levelTipShown;
        GameCanvas.unlockFlags[3] = this.zeroScoreTipShown;
        GameCanvas.unlockFlags[4] = this.tutorialTipShown;
        GameCanvas.unlockFlags[5] = this.chipTipShown;
        GameCanvas.unlockFlags[6] = this.bombTipShown;
        GameCanvas.unlockFlags[7] = this.ringTipShown;
        GameCanvas.unlockFlags[8] = this.lockTipShown;
        GameCanvas.unlockFlags[9] = this.hammerTipShown;
        GameCanvas.unlockFlags[10] = this.freezeTipShown;
        GameCanvas.unlockFlags[11] = this.clearTipShown;
        GameCanvas.unlockFlags[12] = this.rotateTipShown;
        GameCanvas.unlockFlags[13] = this.swapTipShown;
        GameCanvas.unlockFlags[14] = this.ispyTipShown;
        GameCanvas.unlockFlags[15] = this.alarmTipShown;
        GameCanvas.unlockFlags[16] = this.finishTipShown;
        GameCanvas.unlockFlags[17] = this.endTipShown;
        try {
            // The artefact strip is loaded only when null; a failed load is ignored and leaves it
            // null.
            if (this.sprites[2] == null) {
                this.sprites[2] = Image.createImage("/artefact_" + GameCanvas.chapter + ".png");
            }
        }
        catch (Exception ex) {}
        this.popupValues.removeAllElements();
        this.popupPositions.removeAllElements();
        this.popupTimers.removeAllElements();
        BoardScreen.timeRemainingShown = 0;
        BoardScreen.timeBonusPoints = 0;
        BoardScreen.scoreGain = 0;
        this.amuletTimer = 0;
        this.amuletFrame = 0;
        this.timeoutShown = false;
        if (this.restoreState) {
            this.goalCount = GameCanvas.savedGoalCount;
            this.collectedCount = GameCanvas.savedCollectedCount;
        }
        else {
            this.goalCount = 0;
            this.collectedCount = 0;
        }
        this.progress = 0;
        this.timeWarned = false;
        // boardIndex selects the outro layout row in ispyLevels.
        this.boardIndex = this.levelNumbers[GameCanvas.selectedLevel];
        this.chipFrame = 0;
        // chipFrame counts the levels after the most recent -2 separator before this one: with
        // separators at levels 0 and 5, level 8 gives 2.
        int level = 0;
        while (level < GameCanvas.selectedLevel) {
            if (this.levelData[level++][0] == -2) {
                this.chipFrame = 0;
            }
            else {
                this.chipFrame = (byte)(this.chipFrame + 1);
            }
        }
        this.specialsSpawned = 0;
        // specialLimit = 3 + 2 * (round - 1), capped at 12. For round 3 it is 7;
        // on the first play-through it is 0, so no special chips spawn.
        if (GameCanvas.round > 0) {
            this.specialLimit = (byte)(this.minSpecials + this.specialsPerLevel * (GameCanvas.round - 1));
            if (this.specialLimit > this.maxSpecials) {
                this.specialLimit = this.maxSpecials;
            }
        }
        else {
            this.specialLimit = 0;
        }
        // Restoring rebuilds from the saved progress slots instead of the level data.
        final boolean restoring = !GameCanvas.firstRun && this.restoreState;
        for (int col = 0; col < 10; ++col) {
            // searching is reset to 1 per column and by each filled slot, so columnBottoms ends at
            // the row above the last hole or border that follows a filled slot; row 0 is border,
            // so it starts at -1.
            int searching = 1;
            for (int row = 0; row < 10; ++row) {
                if (this.cells[row][col] != null) {
                    this.cells[row][col] = null;
                }
                // Only the interior comes from data; slot (row, col) maps to levelData index (col
                // - 1) + (row - 1) * 8, so (1, 1) is 0 and (8, 8) is 63.
                if (row != 0 && col != 0 && row != 9 && col != 9) {
                    if (restoring) {
                        // Saved slots are 10 by 10 flattened as row * 10 + col.
                        this.board[row][col] = GameCanvas.progressSlotsA[row * 10 + col];
                        if (this.board[row][col] > 1) {
                            searching = 1;
                        }
                    }
                    else {
                        this.board[row][col] = this.levelData[GameCanvas.selectedLevel][col - 1 + (row - 1) * 8];
                    }
                }
                else {
                    this.board[row][col] = -1;
                }
                this.cells[row][col] = new Cell();
                // In level data 1 means a random chip; in saved data it stays an empty slot.
                if (this.board[row][col] == 1) {
                    searching = 1;
                    if (restoring) {
                        this.cells[row][col].init(this.board[row][col], col, row - 8, (byte)0);
                    }
                    else {
                        this.board[row][col] = (byte)(10 + GameCanvas.nextRandomBelow(5));
                        this.cells[row][col].init(this.board[row][col], col, row - 8, (byte)0);
                    }
                }
                else if (this.board[row][col] >= 15) {
                    searching = 1;
                    final byte hold = this.board[row][col];
                    this.board[row][col] = (byte)(10 + GameCanvas.nextRandomBelow(5));
                    this.cells[row][col].init(this.board[row][col], col, row - 8, hold);
                }
                else {
                    // columnBottoms[col] is the last row above the first empty (0) or border (-1)
                    // slot. update() collects items that reach that row.
                    if (this.board[row][col] == 0 && searching != 0) {
                        searching = 0;
                        this.columnBottoms[col] = (byte)(row - 1);
                    }
                    if (this.board[row][col] == -1 && searching != 0) {
                        searching = 0;
                        this.columnBottoms[col] = (byte)(row - 1);
                    }
                    if (restoring) {
                        this.cells[row][col].init(this.board[row][col], col, row - 8, (byte)0);
                        // progressSlotsB stores the goal index of a kind-2 slot and the hold of
                        // any other slot.
                        if (this.board[row][col] == 2) {
                            this.cells[row][col].goalIndex = GameCanvas.progressSlotsB[row * 10 + col];
                        }
                        else {
                            this.cells[row][col].hold = GameCanvas.progressSlotsB[row * 10 + col];
                        }
                    }
                    else {
                        this.cells[row][col].init(this.board[row][col], col, row - 8, (byte)0);
                        // New goal items are numbered 1, 2, 3 and so on in column-major scan
                        // order; the number picks their sprite column.
                        if (this.board[row][col] == 2) {
                            ++this.goalCount;
                            this.cells[row][col].goalIndex = this.goalCount;
                        }
                    }
                }
                // Every cell starts 8 rows up and falls in, with columns staggered by 250 ms.
                this.cells[row][col].fall(8);
                this.cells[row][col].delay = (short)(250 * col);
            }
        }
        // Totals are saved now so outro input and a later restore read the same counts.
        GameCanvas.savedGoalCount = this.goalCount;
        GameCanvas.savedCollectedCount = this.collectedCount;
        this.cursorCol = 5;
        this.cursorRow = 5;
        this.cursorPixelX = 70 + 20 * this.cursorCol << 16;
        this.cursorPixelY = 30 + 20 * this.cursorRow << 16;
        this.cursorDrawX = this.cursorPixelX;
        this.cursorDrawY = this.cursorPixelY;
        this.inputMode = 1;
        // Breaks up matches present in the initial layout before play begins.
        this.createSpecials();
        // Level times are stored in seconds; timeStart is the full time in ms.
        this.timeStart = this.levelTimes[GameCanvas.selectedLevel] * 1000;
        if (!GameCanvas.firstRun && this.restoreState) {
            this.timeRemaining = GameCanvas.savedTimeRemaining;
            this.timeTotal = GameCanvas.savedTimeTotal;
        }
        else {
            this.timeRemaining = this.levelTimes[GameCanvas.selectedLevel] * 1000;
            this.timeTotal = this.levelTimes[GameCanvas.selectedLevel] * 1000;
        }
        this.boardDirty = true;
        // busyAnim blocks input and scanning until the drop-in ends.
        this.busyAnim = true;
        GameCanvas.clearSoundQueues();
        GameCanvas.queueRequest(21);
        this.trailTimer = 0;
        this.trailActive = false;
        this.trailBlocked = false;
        this.active = true;
        GameCanvas.firstRun = false;
        GameCanvas.copyFromBoard(true);
    }
    
    /**
     * Flags every slot in a straight line of three or more equal chips, records swaps that would
     * create one in pairCells, adds popups for each finished run and, when scoring is true, adds
     * points, combo and amulet charge; returns whether any line was found.
     */
    private boolean scanMatches(final boolean scoring) {
        this.targetIndex = 0;
        this.pairCells.removeAllElements();
        boolean found = false;
        for (int i = 1; i < 9; ++i) {
            for (int j = 1; j < 9; ++j) {
                this.matched[i][j] = false;
            }
        }
        // runCounts[L] counts finished runs of length L; columnRuns holds, per column, how many
        // run centres the current vertical run has had, so a run of L chips has L - 2 centres and
        // is recorded at index L.
        final byte[] runCounts = new byte[9];
        final byte[] columnRuns = new byte[8];
        for (int row = 1; row < 9; ++row) {
            int rowRun = 0;
            for (int col = 1; col < 9; ++col) {
                final byte kind;
                // Only kinds 10 and up can match; the border ring makes every neighbour read safe.
                if ((kind = this.board[row][col]) >= 10) {
                    // A slot whose upper and lower neighbours share its kind is the centre of a
                    // vertical line, and all three are flagged.
                    if (this.board[row - 1][col] == kind && this.board[row + 1][col] == kind) {
                        this.matched[row][col] = true;
                        this.matched[row - 1][col] = true;
                        this.matched[row + 1][col] = true;
                        found = true;
                        ++columnRuns[col - 1];
                    }
                    else {
                        // Two equal chips in a column: addNeighbors checks whether a chip of that
                        // kind sits beside the slot just past the pair, first below and then
                        // above.
                        if (row < 8 && this.board[row - 1][col] == kind) {
                            this.addNeighbors(kind, (byte)col, (byte)row, (byte)col, (byte)(row + 1));
                        }
                        if (row > 0 && this.board[row + 1][col] == kind) {
                            this.addNeighbors(kind, (byte)col, (byte)row, (byte)col, (byte)(row - 1));
                        }
                        // Gap pattern, same kind above and below a slot without a hold: a matching
                        // chip directly left or right of the gap could be swapped into it.
                        if (row > 0 && row < 8 && this.board[row - 1][col] == this.board[row + 1][col] && this.board[row + 1][col] >= 10 && this.cells[row][col].hold == 0) {
                            final byte pairKind = this.board[row + 1][col];
                            if (col > 0 && this.board[row][col - 1] == pairKind && this.cells[row][col - 1].hold == 0 && !this.pairCells.contains(new Integer((col - 1 << 24) + (row << 16) + (col << 8) + row))) {
                                this.pairCells.addElement(new Integer((col - 1 << 24) + (row << 16) + (col << 8) + row));
                            }
                            if (col < 8 && this.board[row][col + 1] == pairKind && this.cells[row][col + 1].hold == 0 && !this.pairCells.contains(new Integer((col << 24) + (row << 16) + (col + 1 << 8) + row))) {
                                this.pairCells.addElement(new Integer((col << 24) + (row << 16) + (col + 1 << 8) + row));
                            }
                        }
                        // A vertical run ended at the slot above; its popup shows L * (5L - 10)
                        // points, 15 for three, 40 for four, 75 for five. The border at row 9
                        // never matches, so a run reaching row 8 is closed there.
                        if (columnRuns[col - 1] > 0) {
                            final int popupY = 40 + 20 * row - 20 * (columnRuns[col - 1] + 2) / 2;
                            final int popupX = 80 + 20 * col - 20;
                            this.popupValues.addElement(new Integer((columnRuns[col - 1] + 2) * ((columnRuns[col - 1] + 2) * 5 - 10)));
                            this.popupPositions.addElement(new Integer((popupX << 16) + popupY));
                            this.popupTimers.addElement(new Integer(2000));
                        }
                        // With no run pending this bumps runCounts[2], which the scoring loop
                        // skips.
                        ++runCounts[columnRuns[col - 1] + 2];
                        columnRuns[col - 1] = 0;
                    }
                    // The same three checks along the row, with rowRun counting run centres; the
                    // border at column 9 closes a run that reaches column 8.
                    if (this.board[row][col - 1] == kind && this.board[row][col + 1] == kind) {
                        this.matched[row][col] = true;
                        this.matched[row][col - 1] = true;
                        this.matched[row][col + 1] = true;
                        found = true;
                        ++rowRun;
                    }
                    else {
                        if (col < 8 && this.board[row][col - 1] == kind) {
                            this.addNeighbors(kind, (byte)col, (byte)row, (byte)(col + 1), (byte)row);
                        }
                        if (col > 0 && this.board[row][col + 1] == kind) {
                            this.addNeighbors(kind, (byte)col, (byte)row, (byte)(col - 1), (byte)row);
                        }
                        if (col > 0 && col < 8 && this.board[row][col - 1] == this.board[row][col + 1] && this.board[row][col + 1] >= 10 && this.cells[row][col].hold == 0) {
                            final byte pairKind = this.board[row][col + 1];
                            if (row > 0 && this.board[row - 1][col] == pairKind && this.cells[row - 1][col].hold == 0 && !this.pairCells.contains(new Integer((col << 24) + (row - 1 << 16) + (col << 8) + row))) {
                                this.pairCells.addElement(new Integer((col << 24) + (row - 1 << 16) + (col << 8) + row));
                            }
                            if (row < 8 && this.board[row + 1][col] == pairKind && this.cells[row + 1][col].hold == 0 && !this.pairCells.contains(new Integer((col << 24) + (row << 16) + (col << 8) + (row + 1)))) {
                                this.pairCells.addElement(new Integer((col << 24) + (row << 16) + (col << 8) + (row + 1)));
                            }
                        }
                        if (rowRun > 0) {
                            final int popupY = 40 + 20 * row - 10;
                            // x centres the popup over the finished chips: a run of three in
                            // columns 4 to 6, closed at column 6, gives 80 + 120 - 30 = 170.
                            final int popupX = 80 + 20 * col - 20 * (rowRun + 2) / 2;
                            this.popupValues.addElement(new Integer((rowRun + 2) * ((rowRun + 2) * 5 - 10)));
                            this.popupPositions.addElement(new Integer((popupX << 16) + popupY));
                            this.popupTimers.addElement(new Integer(2000));
                        }
                        ++runCounts[rowRun + 2];
                        rowRun = 0;
                    }
                }
            }
        }
        // Scoring adds L * (5L - 10) points per run: two runs of three and one of four give 15 +
        // 15 + 40 = 70, and comboCount grows by 3.
        if (found && scoring) {
            int bigMatch = 0;
            for (int length = 3; length < 9; ++length) {
                BoardScreen.score += length * (length * 5 - 10) * runCounts[length];
                this.comboCount += runCounts[length];
                switch (length) {
                    case 3: {
                        break;
                    }
                    case 4: {
                        // Runs of four, five and longer add the level's bonusA, bonusB and bonusC
                        // charge per run.
                        this.amuletProgress += this.bonusA[GameCanvas.selectedLevel] * runCounts[length];
                        if (runCounts[length] > 0) {
                            bigMatch = 1;
                        }
                        break;
                    }
                    case 5: {
                        this.amuletProgress += this.bonusB[GameCanvas.selectedLevel] * runCounts[length];
                        if (runCounts[length] > 0) {
                            bigMatch = 1;
                        }
                        break;
                    }
                    default: {
                        this.amuletProgress += this.bonusC[GameCanvas.selectedLevel] * runCounts[length];
                        if (runCounts[length] > 0) {
                            bigMatch = 1;
                        }
                        break;
                    }
                }
            }
            // One of three requests is queued: a long run before the amulet is full, the first
            // long run that fills it while firstBonus holds, or any other scoring scan.
            if (bigMatch != 0 && this.amuletProgress < 65536) {
                GameCanvas.queueRequest(22);
            }
            else if (bigMatch != 0 && this.amuletProgress >= 65536 && this.firstBonus) {
                GameCanvas.queueRequest(24);
                this.firstBonus = false;
            }
            else {
                GameCanvas.queueRequest(3);
            }
        }
        else {
            // A non-scoring scan drops the popups it queued, since nothing was scored.
            if (!scoring) {
                this.popupValues.removeAllElements();
                this.popupPositions.removeAllElements();
                this.popupTimers.removeAllElements();
            }
            this.comboCount = 1;
        }
        // Charge never exceeds full.
        if (this.amuletProgress > 65536) {
            this.amuletProgress = 65536;
        }
        // Cleared so update rescans only after the board changes again.
        this.boardDirty = false;
        return found;
    }
    
    /**
     * Draws value in font glyphs left to right from x, optionally led by glyph 11, and signOnly
     * stops after that glyph. Hundreds are drawn when value > 100 and tens when the rest is > 10,
     * so 150 draws 1, 5, 0 and 75 draws 7, 5.
     */
    private void drawNumber(final Graphics graphics, int x, final int y, int value, final boolean withSign, final boolean signOnly) {
        if (withSign) {
            graphics.drawRegion(this.fontImage, this.fontGlyphWidth * 11, 0, this.fontGlyphWidth, this.fontGlyphHeight, 0, x, y, 6);
            x += this.fontGlyphWidth;
            if (signOnly) {
                return;
            }
        }
        if (value > 100) {
            graphics.drawRegion(this.fontImage, this.fontGlyphWidth * (value / 100), 0, this.fontGlyphWidth, this.fontGlyphHeight, 0, x, y, 6);
            x += this.fontGlyphWidth;
            value %= 100;
        }
        if (value > 10) {
            graphics.drawRegion(this.fontImage, this.fontGlyphWidth * (value / 10), 0, this.fontGlyphWidth, this.fontGlyphHeight, 0, x, y, 6);
            x += this.fontGlyphWidth;
        }
        graphics.drawRegion(this.fontImage, this.fontGlyphWidth * (value % 10), 0, this.fontGlyphWidth, this.fontGlyphHeight, 0, x, y, 6);
    }
    
    /**
     * (col, row) is the slot a chip would move into to extend the pair ending at (fromCol,
     * fromRow); each neighbour of it, other than the pair side, that holds kind, has no hold and
     * is not kind 8 or 9 is recorded with it as a possible swap, skipping duplicates.
     */
    private void addNeighbors(final byte kind, final byte fromCol, final byte fromRow, final byte col, final byte row) {
        // The target must be movable: not border, hole or empty, without a hold, and not kind 8 or
        // 9.
        if (this.board[row][col] < 2 || this.cells[row][col].hold > 0 || this.board[row][col] == 9 || this.board[row][col] == 8) {
            return;
        }
        if (col > 0 && col - 1 != fromCol && this.board[row][col - 1] == kind && this.cells[row][col - 1].hold == 0 && this.board[row][col - 1] != 9 && this.board[row][col - 1] != 8 && !this.pairCells.contains(new Integer((col - 1 << 24) + (row << 16) + (col << 8) + row))) {
            this.pairCells.addElement(new Integer((col - 1 << 24) + (row << 16) + (col << 8) + row));
        }
        if (col < 8 && col + 1 != fromCol && this.board[row][col + 1] == kind && this.cells[row][col + 1].hold == 0 && this.board[row][col + 1] != 9 && this.board[row][col + 1] != 8 && !this.pairCells.contains(new Integer((col << 24) + (row << 16) + (col + 1 << 8) + row))) {
            this.pairCells.addElement(new Integer((col << 24) + (row << 16) + (col + 1 << 8) + row));
        }
        if (row > 0 && row - 1 != fromRow && this.board[row - 1][col] == kind && this.cells[row - 1][col].hold == 0 && this.board[row - 1][col] != 9 && this.board[row - 1][col] != 8 && !this.pairCells.contains(new Integer((col << 24) + (row - 1 << 16) + (col << 8) + row))) {
            this.pairCells.addElement(new Integer((col << 24) + (row - 1 << 16) + (col << 8) + row));
        }
        // The neighbour below is read only above row 8, since row 9 is border.
        if (row >= 8) {
            return;
        }
        if (row + 1 != fromRow && this.board[row + 1][col] == kind && this.cells[row + 1][col].hold == 0 && this.board[row + 1][col] != 9 && this.board[row + 1][col] != 8 && !this.pairCells.contains(new Integer((col << 24) + (row << 16) + (col << 8) + (row + 1)))) {
            this.pairCells.addElement(new Integer((col << 24) + (row << 16) + (col << 8) + (row + 1)));
        }
    }
    
    /**
     * Collapses each column bottom-up: empty slots are queued in emptyRows, each piece above moves
     * into the lowest queued slot and its own row joins the queue, and slots left at the top get
     * new pieces falling from above; returns whether anything moved.
     */
    private boolean dropCells() {
        boolean moved = false;
        for (int col = 1; col < 9; ++col) {
            short delay = 0;
            // emptyRows works as a queue: writeIndex appends, readIndex takes the lowest free row
            // first.
            final byte[] emptyRows = new byte[8];
            byte readIndex = 0;
            byte writeIndex = 0;
            for (int row = 9; row > 0; --row) {
                if (this.board[row][col] == 1) {
                    emptyRows[writeIndex++] = (byte)row;
                }
                if (this.board[row][col] > 1 && writeIndex - readIndex > 0) {
                    // A piece with hold 45 or more stays put and acts as a floor: the slots queued
                    // below it stay empty and are re-created as kind-1 cells, and the queue
                    // restarts above it.
                    if (this.cells[row][col].hold >= 45) {
                        for (int i = readIndex; i < writeIndex; ++i) {
                            final byte emptyRow = emptyRows[i];
                            this.cells[emptyRow][col] = null;
                            this.cells[emptyRow][col] = new Cell();
                            this.board[emptyRow][col] = 1;
                            this.cells[emptyRow][col].init(this.board[emptyRow][col], col, emptyRow, (byte)0);
                        }
                        writeIndex = 0;
                        readIndex = 0;
                    }
                    else {
                        final byte emptyRow = emptyRows[readIndex];
                        // The moving cell is stored at its targetCol in the empty row; fall gets
                        // the row distance from its homeRow.
                        final int targetCol = this.cells[row][col].targetCol;
                        this.cells[emptyRow][targetCol] = null;
                        this.cells[emptyRow][targetCol] = this.cells[row][col];
                        final Cell falling = this.cells[emptyRow][targetCol];
                        falling.fall(emptyRows[readIndex++] - this.cells[row][col].homeRow);
                        this.cells[emptyRow][targetCol].delay = delay;
                        // Each later piece in the column starts 20 ms after the previous one.
                        delay += 20;
                        moved = true;
                        emptyRows[writeIndex++] = (byte)row;
                    }
                }
            }
            if (writeIndex - readIndex > 0) {
                final int count = writeIndex - readIndex;
                // New pieces start count rows up; the lowest slot gets the longest delay and each
                // higher one 20 ms less, so with count 3 and delay 40 the rows get 100, 80 and 60.
                short newDelay = (short)(delay + 20 * count);
                for (int i = readIndex; i < writeIndex; ++i) {
                    final byte emptyRow = emptyRows[i];
                    this.cells[emptyRow][col] = null;
                    this.cells[emptyRow][col] = new Cell();
                    // While the spawn budget allows, a new piece becomes a kind-9 special when
                    // nextRandomBelow(50) returns 0.
                    if (this.specialLimit > this.specialsSpawned && GameCanvas.nextRandomBelow(50) == 0) {
                        this.cells[emptyRow][col].init((byte)9, col, emptyRow - count, (byte)0);
                        ++this.specialsSpawned;
                    }
                    else {
                        this.cells[emptyRow][col].init((byte)(10 + GameCanvas.nextRandomBelow(5)), col, emptyRow - count, (byte)0);
                    }
                    this.cells[emptyRow][col].fall(count);
                    this.cells[emptyRow][col].delay = newDelay;
                    newDelay -= 20;
                }
                moved = true;
            }
        }
        return moved;
    }
    
    /**
     * Records a picked slot; after two picks it starts the swap if the slots are adjacent or swap
     * mode is on, otherwise the second pick becomes the first.
     */
    private void selectCell(final byte col, final byte row, final boolean swap) {
        // Ignored picks: anything while animating, kinds 0, 8 and 9, and slots with a hold or
        // empty slots unless clear or hammer mode is on.
        if (this.busyAnim || this.cells[row][col].kind == 9 || this.cells[row][col].kind == 8 || this.cells[row][col].kind == 0 || ((this.cells[row][col].hold > 0 || this.cells[row][col].kind == 1) && !this.clearMode && !this.hammerMode)) {
            return;
        }
        // In clear mode items 2 to 7 can be targeted only while GameCanvas.sfxMuted is set.
        if (!GameCanvas.sfxMuted && this.clearMode && this.cells[row][col].kind >= 2 && this.cells[row][col].kind <= 7) {
            return;
        }
        if (swap && this.cells[row][col].kind < 10) {
            return;
        }
        // At most two slots are held.
        if (this.selectCount > 3) {
            return;
        }
        // Picking the selected slot again cancels the selection.
        if (this.selectedCoords[0] == col && this.selectedCoords[1] == row) {
            this.swapState = 0;
            this.selectCount = 0;
            this.cursorPulse = 0;
            this.selectTimer = 0;
            this.selectedCoords[0] = -1;
            this.selectedCoords[1] = -1;
            return;
        }
        this.selectedCoords[this.selectCount++] = col;
        this.selectedCoords[this.selectCount++] = row;
        // A first pick queues a request only outside hammer and clear modes; in those modes update
        // acts on this single pick.
        if (this.selectCount == 2 && !this.hammerMode && !this.clearMode) {
            GameCanvas.queueRequest(6);
        }
        this.cursorCol = col;
        this.cursorRow = row;
        this.cursorPixelX = 20 * this.cursorCol << 16;
        this.cursorPixelY = 20 * this.cursorRow << 16;
        if (this.selectCount == 4) {
            this.idleTimer = 0;
            // Adjacent means Manhattan distance 1: (3, 4) then (4, 4) swap, while (3, 4) then (5,
            // 4) have distance 2, so (5, 4) becomes the new first pick.
            if (Math.abs(this.selectedCoords[0] - this.selectedCoords[2]) + Math.abs(this.selectedCoords[1] - this.selectedCoords[3]) == 1 || swap) {
                if (swap) {
                    this.bonusCursor = false;
                }
                this.swapState = 1;
                this.cursorPulse = 0;
                this.selectTimer = 0;
                this.timerRunning = true;
                GameCanvas.queueRequest(5);
                return;
            }
            GameCanvas.queueRequest(7);
            this.selectedCoords[0] = this.selectedCoords[2];
            this.selectedCoords[1] = this.selectedCoords[3];
            this.selectCount = 2;
        }
    }
    
    /**
     * Advances the screen by delta milliseconds; in state 4 it runs cursor easing, popups, hint
     * trail, amulet and gauge, bonus effects, swaps, match resolution, falling, level end and the
     * clock in a fixed order each frame.
     */
    final void update(final long delta) {
        if (this.resetting) {
            return;
        }
        // After the last level the final message is shown once. When it is dismissed, the game
        // wraps to level 0 at a higher round and the level restarts.
        if (GameCanvas.selectedLevel > 53) {
            // The message waits until no effect is active; later calls return until it is
            // dismissed.
            if (!GameCanvas.effectActive && !this.finalMessageShown) {
                GameCanvas.showMessage((short)320, (short)240, (short)40, 60000, (byte)1);
                this.finalMessageShown = true;
                this.active = false;
                return;
            }
            if (!this.finalMessageShown || GameCanvas.messageShowing) {
                return;
            }
            GameCanvas.selectedLevel = 0;
            GameCanvas.chapter = 0;
            ++GameCanvas.round;
            this.finalMessageShown = false;
            this.sprites[2] = null;
            GameCanvas.savedAmuletProgress = 0;
            // The state 3 branch below runs in this same call and restarts level 0.
            this.state = 3;
        }
        // States 0 to 2 start the story effects unless GameCanvas.skipStory is set or the game is
        // not on its first run.
        if (this.state == 0) {
            if (GameCanvas.skipStory || !GameCanvas.firstRun) {
                this.state = 3;
            }
            else if (GameCanvas.savedProgress != 1) {
                this.active = false;
                GameCanvas.startEffect((byte)1, (byte)0, (byte)0);
                this.state = 1;
            }
            else {
                this.state = 1;
                GameCanvas.savedProgress = 0;
            }
        }
        else if (this.state == 1) {
            if (GameCanvas.skipStory) {
                this.state = 3;
            }
            else {
                this.active = false;
                GameCanvas.startEffect((byte)2, (byte)(1 + GameCanvas.chapter), GameCanvas.chapter);
                this.state = 2;
            }
        }
        else if (this.state == 2) {
            if (GameCanvas.skipStory) {
                this.state = 3;
            }
            else {
                // levelData is null before the first load, so that case takes the second effect.
                if (this.levelData != null && this.levelData[GameCanvas.selectedLevel][0] == -2) {
                    this.active = false;
                    GameCanvas.startEffect((byte)3, (byte)(-1), GameCanvas.chapter);
                }
                else {
                    this.active = false;
                    GameCanvas.startEffect((byte)4, (byte)(-1), (byte)0);
                }
                this.state = 3;
            }
        }
        else if (this.state == 3) {
            // The first pass loads everything, which also starts the level; later passes only
            // restart it.
            if (!this.levelAssetsLoaded) {
                GameCanvas.beginLoading((byte)20);
                this.loadResources();
                GameCanvas.advanceLoading();
                this.levelAssetsLoaded = true;
                GameCanvas.clearSoundQueues();
                GameCanvas.queueRequest(21);
                this.state = 4;
            }
            else {
                this.state = 4;
                this.startLevel();
            }
        }
        else if (this.state == 4) {
            // The first frame of a glide computes a step of one fiftieth of the distance per ms;
            // later frames move by step * delta and clamp at the target. A 100 px move gives
            // 131072, 2 px per ms, about 50 ms.
            if (this.cursorMoving) {
                if (!this.cursorAnimating) {
                    final int distanceX = this.cursorPixelX - this.cursorDrawX;
                    this.cursorStepY = (this.cursorPixelY - this.cursorDrawY) / 50;
                    this.cursorStepX = distanceX / 50;
                    this.cursorAnimating = true;
                }
                else {
                    this.cursorDrawY = (int)(this.cursorDrawY + this.cursorStepY * delta);
                    this.cursorDrawX = (int)(this.cursorDrawX + this.cursorStepX * delta);
                    if (this.cursorStepX < 0) {
                        this.cursorDrawX = ((this.cursorDrawX < this.cursorPixelX) ? this.cursorPixelX : this.cursorDrawX);
                    }
                    else if (this.cursorStepX > 0) {
                        this.cursorDrawX = ((this.cursorDrawX > this.cursorPixelX) ? this.cursorPixelX : this.cursorDrawX);
                    }
                    if (this.cursorStepY < 0) {
                        this.cursorDrawY = ((this.cursorDrawY < this.cursorPixelY) ? this.cursorPixelY : this.cursorDrawY);
                    }
                    else if (this.cursorStepY > 0) {
                        this.cursorDrawY = ((this.cursorDrawY > this.cursorPixelY) ? this.cursorPixelY : this.cursorDrawY);
                    }
                    if (this.cursorPixelX == this.cursorDrawX && this.cursorPixelY == this.cursorDrawY) {
                        this.cursorAnimating = false;
                        this.cursorMoving = false;
                    }
                }
            }
            // Popup timers count down by delta from 2000 ms; expired popups are removed from all
            // three lists together.
            if (this.popupValues.size() > 0) {
                for (int i = 0; i < this.popupValues.size(); ++i) {
                    final int timer = (Integer)this.popupTimers.elementAt(i);
                    final int remaining = (int)(timer - delta);
                    if (remaining < 0) {
                        this.popupValues.removeElementAt(i);
                        this.popupPositions.removeElementAt(i);
                        this.popupTimers.removeElementAt(i);
                    }
                    else {
                        this.popupTimers.setElementAt(new Integer(remaining), i);
                    }
                }
            }
            // After 10000 ms idle with swaps known, the trail starts on the next pairCells entry,
            // cycling through the list on each restart.
            if (this.pairCells.size() > 0 && !this.trailActive && !this.busyAnim && this.idleTimer >= 10000) {
                final int pair = (Integer)this.pairCells.elementAt(this.targetIndex);
                if (this.targetIndex + 1 < this.pairCells.size()) {
                    this.targetIndex = (byte)(this.targetIndex + 1);
                }
                else {
                    this.targetIndex = 0;
                }
                // The rectangle spans both slots: pair (3, 4)-(4, 4) gives left 120, top 100,
                // right 160, bottom 120.
                this.trailEnd[0] = (short)(80 + 20 * ((pair >> 24) - 1));
                this.trailEnd[1] = (short)(40 + 20 * ((pair >> 16 & 0xFF) - 1));
                this.trailEnd[2] = (short)(100 + 20 * ((pair >> 8 & 0xFF) - 1));
                this.trailEnd[3] = (short)(60 + 20 * ((pair & 0xFF) - 1));
                // All points start on the top-left corner.
                for (int j = 0; j < 20; ++j) {
                    this.trailPoints[2 * j] = this.trailEnd[0];
                    this.trailPoints[2 * j + 1] = this.trailEnd[1];
                }
                this.trailTimer = 0;
                this.trailActive = true;
                this.trailBlocked = false;
            }
            else if (this.trailActive) {
                // Any animation or reset of idle time stops the trail.
                if (this.busyAnim || this.idleTimer < 10000) {
                    this.trailActive = false;
                }
                // After 10000 ms the head is frozen until the last point catches it, then the
                // trail ends.
                if (this.trailTimer > 10000) {
                    if (this.trailPoints[0] == this.trailPoints[38] && this.trailPoints[1] == this.trailPoints[39]) {
                        this.trailActive = false;
                        this.trailBlocked = false;
                    }
                    else {
                        this.trailBlocked = true;
                    }
                }
                else if (this.timerRunning) {
                    this.trailTimer = (short)(this.trailTimer + delta);
                }
            }
            // Idle time grows only while the clock runs and nothing animates.
            if (this.timerRunning && !this.busyAnim) {
                this.idleTimer += delta;
            }
            else {
                this.idleTimer = 0;
            }
            if (this.trailActive) {
                // The head moves about 120 px per second: every 4 units of trailAccum shift all
                // points one place back and move the head up to 4 px clockwise around the
                // rectangle, carrying what is left of the step round each corner.
                final int advance = (int)(delta * 120L) / 1000;
                this.trailAccum += advance;
                int step = 4;
                while (this.trailAccum > 4) {
                    this.trailAccum -= 4;
                    for (int k = 19; k >= 1; --k) {
                        this.trailPoints[2 * k] = this.trailPoints[2 * (k - 1)];
                        this.trailPoints[2 * k + 1] = this.trailPoints[2 * (k - 1) + 1];
                    }
                    if (this.trailBlocked) {
                        break;
                    }
                    if (this.trailPoints[1] == this.trailEnd[1]) {
                        if (this.trailPoints[0] + step < this.trailEnd[2]) {
                            this.trailPoints[0] += step;
                        }
                        else {
                            step -= this.trailEnd[2] - this.trailPoints[0];
                            this.trailPoints[0] = this.trailEnd[2];
                        }
                    }
                    if (this.trailPoints[0] == this.trailEnd[2]) {
                        if (this.trailPoints[1] + step < this.trailEnd[3]) {
                            this.trailPoints[1] += step;
                        }
                        else {
                            step -= this.trailEnd[3] - this.trailPoints[1];
                            this.trailPoints[1] = this.trailEnd[3];
                        }
                    }
                    if (this.trailPoints[1] == this.trailEnd[3]) {
                        if (this.trailPoints[0] - step > this.trailEnd[0]) {
                            this.trailPoints[0] -= step;
                        }
                        else {
                            step -= this.trailPoints[0] - this.trailEnd[0];
                            this.trailPoints[0] = this.trailEnd[0];
                        }
                    }
                    if (this.trailPoints[0] == this.trailEnd[0]) {
                        if (this.trailPoints[1] - step > this.trailEnd[1]) {
                            this.trailPoints[1] -= step;
                            continue;
                        }
                        step -= this.trailPoints[1] - this.trailEnd[1];
                        this.trailPoints[1] = this.trailEnd[1];
                    }
                }
            }
            // Once full and fully revealed, the amulet animates and may show its tip in the first
            // two levels.
            if (this.amuletProgress >= 65536 && this.amuletRise >> 16 >= this.amuletImage.getHeight() * this.amuletProgress / 65536) {
                if (!GameCanvas.messageShowing && !this.busyAnim && !this.bonusTipShown && GameCanvas.selectedLevel < 2) {
                    GameCanvas.showMessage((short)256, (short)80, (short)116, 10000, (byte)0);
                    this.bonusTipShown = true;
                }
                if (this.amuletTimer >= 100) {
                    this.amuletTimer -= 100;
                    if (this.amuletFrame < 7) {
                        this.amuletFrame = (byte)(this.amuletFrame + 1);
                    }
                    else {
                        this.amuletFrame = 1;
                    }
                }
                else {
                    this.amuletTimer = (short)(this.amuletTimer + delta);
                }
            }
            else {
                // Not yet full: the other tip may show once any charge exists, after level 0, in
                // the first round.
                if (!GameCanvas.messageShowing && !this.busyAnim && this.amuletProgress > 0 && !this.cursorTipShown && GameCanvas.selectedLevel > 0 && GameCanvas.round == 0) {
                    GameCanvas.showMessage((short)256, (short)80, (short)117, 10000, (byte)0);
                    this.cursorTipShown = true;
                }
                this.amuletFrame = 0;
            }
            // The revealed height eases up over about 1500 ms: height 40 and charge 32768 give a
            // goal of 20 px, and a 75 ms frame adds 20 * 75 / 1500 = 1 px.
            if (this.amuletRise >> 16 < this.amuletImage.getHeight() * this.amuletProgress / 65536) {
                this.amuletRise = (int)(this.amuletRise + delta * (this.amuletImage.getHeight() * this.amuletProgress / 65536 << 16) / 1500L);
                if (this.amuletRise >> 16 > this.amuletImage.getHeight() * this.amuletProgress / 65536) {
                    this.amuletRise = this.amuletImage.getHeight() * this.amuletProgress / 65536 << 16;
                }
            }
            // The gauge rises the same way toward collectedCount * 20 / goalCount pixels: 2 of 3
            // goals give 13 px.
            if (this.progress >> 16 < this.collectedCount * 20 / this.goalCount) {
                this.progress = (int)(this.progress + delta * (this.collectedCount * 20 / this.goalCount << 16) / 1500L);
                if (this.progress >> 16 > this.collectedCount * 20 / this.goalCount) {
                    this.progress = this.collectedCount * 20 / this.goalCount << 16;
                }
            }
            // Stage 1 drops the selection, stops the sweep and scatters the cells; stage 2 is
            // handled after the cells update.
            if (this.refillStage == 1) {
                this.selectCount = 0;
                this.selectedCoords[0] = -1;
                this.selectedCoords[1] = -1;
                this.selectTimer = 0;
                this.sweeping = false;
                this.refillStage = 2;
                this.scatterCells();
            }
            // The sweep ends once row 8's offset passes 160 px, the board width; a new one starts
            // after 10000 ms.
            if (this.sweeping) {
                for (int l = 1; l < 9; ++l) {
                    this.sweepOffsets[l] = (int)(this.sweepOffsets[l] + this.sweepSpeed * delta);
                }
                if (this.sweepOffsets[8] >> 16 > 160) {
                    this.sweeping = false;
                }
            }
            else if (this.sweepTimer < 10000) {
                this.sweepTimer = (int)(this.sweepTimer + delta);
            }
            else {
                for (int m = 1; m < 9; ++m) {
                    // Rows are re-staggered m * 20 px left with a random jitter.
                    this.sweepOffsets[m] = -(m * 20 << 16) + (-20 + GameCanvas.nextRandomBelow(40) << 16);
                }
                this.sweeping = true;
                this.sweepTimer = 0;
            }
            // cursorPulse steps one frame per 50 ms and wraps at 12; selectTimer only grows while
            // one slot is picked.
            if (this.selectTimer > 50) {
                this.cursorPulse += this.selectTimer / 50;
                this.selectTimer %= 50;
                this.cursorPulse = ((this.cursorPulse < 12) ? this.cursorPulse : ((byte)(this.cursorPulse % 12)));
            }
            else if (this.selectCount == 2) {
                this.selectTimer = (short)(this.selectTimer + delta);
            }
            // busyAnim is rebuilt each frame: cleared here, then set by bonus effects and by any
            // cell whose update reports motion.
            this.busyAnim = false;
            // The hammer flags every chip (10 to 14) in the 3 by 3 square around the picked slot;
            // the border ring keeps the square inside the grid for any interior pick.
            if (this.selectCount == 2 && this.hammerMode) {
                this.animating = true;
                this.bonusCursor = false;
                this.busyAnim = true;
                int row = this.selectedCoords[1] - 1;
                for (int r = 0; r < 3; ++r) {
                    int col = this.selectedCoords[0] - 1;
                    for (int c = 0; c < 3; ++c) {
                        if (this.cells[row][col].kind >= 10 && this.cells[row][col].kind <= 14) {
                            this.matched[row][col] = true;
                        }
                        ++col;
                    }
                    ++row;
                }
                --this.hammerCount;
                this.selectCount = 0;
                this.selectedCoords[0] = -1;
                this.selectedCoords[1] = -1;
                this.hammerMode = false;
                GameCanvas.queueRequest(1);
                this.animating = false;
            }
            // The clear effect first lists every slot holding the picked kind, then fires at them
            // one by one in random order, and ends when the list is empty.
            if (this.selectCount == 2 && this.clearMode) {
                this.animating = true;
                this.bonusCursor = false;
                this.busyAnim = true;
                if (!this.selectionMade) {
                    final byte kind = this.board[this.selectedCoords[1]][this.selectedCoords[0]];
                    for (int row = 9; row > 0; --row) {
                        for (int col = 0; col < 10; ++col) {
                            if (this.board[row][col] == kind) {
                                this.targets.addElement(new Short((short)((row << 8) + col)));
                            }
                        }
                    }
                    this.selectionMade = true;
                }
                else if (!this.animatingTarget) {
                    if (this.targets.size() == 0) {
                        this.selectionMade = false;
                        this.clearMode = false;
                        this.selectCount = 0;
                        this.selectedCoords[0] = -1;
                        this.selectedCoords[1] = -1;
                        this.animating = false;
                        // The bonus is spent unless sfxMuted is set and only one remains.
                        if (!GameCanvas.sfxMuted || this.freezeCount > 1) {
                            --this.freezeCount;
                        }
                    }
                    else {
                        final int index = GameCanvas.nextRandomBelow(this.targets.size());
                        this.targetCell = (Short)this.targets.elementAt(index);
                        this.targets.removeElementAt(index);
                        // targetCell packs (row << 8) + col; the row sets targetX and the column
                        // targetY, and render draws the shot with curY as x and curX as y.
                        this.targetX = 40 + ((this.targetCell >> 8) - 1) * 20;
                        this.targetY = 80 + ((this.targetCell & 0xFF) - 1) * 20;
                        this.curX = 40;
                        this.curY = this.targetY;
                        this.curXFixed = this.curX << 16;
                        this.curYFixed = this.curY << 16;
                        // Velocity gains a tenth of the distance in 16.16 per millisecond each
                        // frame, so the shot accelerates toward the slot.
                        this.stepX = (this.targetX - this.curX) * 65536 / 10;
                        this.stepY = (this.targetY - this.curY) * 65536 / 10;
                        this.animatingTarget = true;
                    }
                    GameCanvas.queueRequest(2);
                }
                else if (this.curX == this.targetX && this.curY == this.targetY) {
                    this.velX = 0;
                    this.velY = 0;
                    this.animatingTarget = false;
                    this.matched[this.targetCell >> 8][this.targetCell & 0xFF] = true;
                }
                else {
                    // Position moves by the previous velocity first, then velocity grows; the
                    // clamps stop the shot exactly on the target.
                    this.curXFixed += this.velX;
                    this.curYFixed += this.velY;
                    this.velX = (int)(this.velX + this.stepX * delta);
                    this.velY = (int)(this.velY + this.stepY * delta);
                    this.curX = this.curXFixed >> 16;
                    this.curY = this.curYFixed >> 16;
                    if (this.stepY < 0) {
                        this.curY = ((this.curY < this.targetY) ? this.targetY : this.curY);
                    }
                    else if (this.stepY > 0) {
                        this.curY = ((this.curY > this.targetY) ? this.targetY : this.curY);
                    }
                    if (this.stepX < 0) {
                        this.curX = ((this.curX < this.targetX) ? this.targetX : this.curX);
                    }
                    else if (this.stepX > 0) {
                        this.curX = ((this.curX > this.targetX) ? this.targetX : this.curX);
                    }
                }
            }
            // The armed bomb builds its list once, then shoots the targets one by one from (20,
            // 160) in random order.
            if (this.bombArmed) {
                this.animating = true;
                this.bonusCursor = false;
                this.busyAnim = true;
                if (!this.targetsChosen) {
                    // Scanning each column upward, the last chip or special seen is taken as a
                    // target when an item (2 to 7) is met, and each kind-9 slot is noted; lastChip
                    // carries over between columns.
                    short lastChip = -1;
                    for (int col = 0; col < 10; ++col) {
                        for (int row = 9; row > 0; --row) {
                            if (this.board[row][col] >= 2 && this.board[row][col] <= 7 && lastChip >= 0 && !this.targets.contains(new Short(lastChip))) {
                                this.targets.addElement(new Short(lastChip));
                            }
                            else if (this.board[row][col] >= 9 && this.board[row][col] <= 14) {
                                lastChip = (short)((row << 8) + col);
                            }
                            if (this.board[row][col] == 9) {
                                this.pendingBonuses.addElement(new Short((short)((row << 8) + col)));
                            }
                        }
                    }
                    // One noted special is added at random.
                    if (this.pendingBonuses.size() > 0) {
                        final int index = GameCanvas.nextRandomBelow(this.pendingBonuses.size());
                        this.targets.addElement(this.pendingBonuses.elementAt(index));
                        this.pendingBonuses.removeAllElements();
                    }
                    // Then 14 more distinct chip slots in rows and columns 1 to 7 are drawn at
                    // random.
                    int added = 0;
                    while (added < 14) {
                        final int col = 1 + GameCanvas.nextRandomBelow(7);
                        final int row = 1 + GameCanvas.nextRandomBelow(7);
                        if (this.board[row][col] >= 10 && this.board[row][col] <= 14 && !this.targets.contains(new Short((short)((row << 8) + col)))) {
                            ++added;
                            this.targets.addElement(new Short((short)((row << 8) + col)));
                        }
                    }
                    // Each shot lowers amuletRise by an equal share, so the amulet empties as the
                    // last shot fires.
                    this.risePerShot = this.amuletRise / this.targets.size();
                    this.targetsChosen = true;
                }
                else if (!this.animatingTarget) {
                    // With no targets left the bomb empties the amulet and resets firstBonus so
                    // the next fill is announced again.
                    if (this.targets.size() == 0) {
                        this.amuletProgress = 0;
                        this.firstBonus = true;
                        this.targetsChosen = false;
                        this.bombArmed = false;
                        this.selectCount = 0;
                        this.selectedCoords[0] = -1;
                        this.selectedCoords[1] = -1;
                        this.animating = false;
                    }
                    else {
                        final int index = GameCanvas.nextRandomBelow(this.targets.size());
                        this.targetCell = (Short)this.targets.elementAt(index);
                        this.targets.removeElementAt(index);
                        this.curX = 20;
                        this.curY = 160;
                        this.curXFixed = this.curX << 16;
                        this.curYFixed = this.curY << 16;
                        this.targetX = 40 + ((this.targetCell >> 8) - 1) * 20;
                        this.targetY = 80 + ((this.targetCell & 0xFF) - 1) * 20;
                        // Bomb shots gain velocity at a five-hundredth of the distance per ms,
                        // much slower than clear shots.
                        this.stepX = (this.targetX - this.curX) * 65536 / 500;
                        this.stepY = (this.targetY - this.curY) * 65536 / 500;
                        this.animatingTarget = true;
                        this.amuletRise -= this.risePerShot;
                        this.amuletRise = ((this.amuletRise < 0) ? 0 : this.amuletRise);
                    }
                    GameCanvas.queueRequest(23);
                }
                else if (this.curX == this.targetX && this.curY == this.targetY) {
                    this.velX = 0;
                    this.velY = 0;
                    this.animatingTarget = false;
                    this.matched[this.targetCell >> 8][this.targetCell & 0xFF] = true;
                }
                else {
                    this.curXFixed += this.velX;
                    this.curYFixed += this.velY;
                    this.velX = (int)(this.velX + this.stepX * delta);
                    this.velY = (int)(this.velY + this.stepY * delta);
                    this.curX = this.curXFixed >> 16;
                    this.curY = this.curYFixed >> 16;
                    if (this.stepY < 0) {
                        this.curY = ((this.curY < this.targetY) ? this.targetY : this.curY);
                    }
                    else if (this.stepY > 0) {
                        this.curY = ((this.curY > this.targetY) ? this.targetY : this.curY);
                    }
                    if (this.stepX < 0) {
                        this.curX = ((this.curX < this.targetX) ? this.targetX : this.curX);
                    }
                    else if (this.stepX > 0) {
                        this.curX = ((this.curX > this.targetX) ? this.targetX : this.curX);
                    }
                }
            }
            // Stage 1 starts both cells moving to each other's slot; cells and board entries are
            // exchanged only once motion stops.
            if (this.swapState == 1) {
                this.cells[this.selectedCoords[1]][this.selectedCoords[0]].moveTo(this.selectedCoords[2], this.selectedCoords[3]);
                this.cells[this.selectedCoords[3]][this.selectedCoords[2]].moveTo(this.selectedCoords[0], this.selectedCoords[1]);
                this.swapState = 2;
            }
            // Resolves flags bottom-up: a landed cell is done, a collected one applies its item,
            // and any other flagged cell starts vanishing; cell updates then decide busyAnim.
            for (int row = 9; row > 0; --row) {
                for (int col = 0; col < 10; ++col) {
                    if (this.matched[row][col]) {
                        if (this.cells[row][col].landed) {
                            this.matched[row][col] = false;
                            this.cells[row][col].landed = false;
                            // landKind chooses which of two requests is queued.
                            GameCanvas.queueRequest((this.cells[row][col].landKind == 0) ? 28 : 12);
                        }
                        else if (this.cells[row][col].collected) {
                            // Collected items by board kind: 3 adds a hammer, 4 a bombCount, 5 a
                            // life, 6 a freezeCount and 7 a shuffle, with a first-time tip where
                            // one exists.
                            switch (this.board[row][col]) {
                                case 3: {
                                    ++this.hammerCount;
                                    if (!GameCanvas.messageShowing && !this.hammerTipShown) {
                                        GameCanvas.showMessage((short)256, (short)80, (short)164, 10000, (byte)0);
                                        this.hammerTipShown = true;
                                    }
                                    break;
                                }
                                case 4: {
                                    ++this.bombCount;
                                    if (!GameCanvas.messageShowing && !this.clearTipShown) {
                                        GameCanvas.showMessage((short)256, (short)80, (short)166, 10000, (byte)0);
                                        this.clearTipShown = true;
                                    }
                                    break;
                                }
                                case 5: {
                                    ++this.lives;
                                    GameCanvas.queueRequest(0);
                                    break;
                                }
                                case 6: {
                                    ++this.freezeCount;
                                    if (!GameCanvas.messageShowing && !this.rotateTipShown) {
                                        GameCanvas.showMessage((short)256, (short)80, (short)165, 10000, (byte)0);
                                        this.rotateTipShown = true;
                                    }
                                    break;
                                }
                                case 7: {
                                    ++this.shuffleCount;
                                    if (!GameCanvas.messageShowing && !this.freezeTipShown) {
                                        GameCanvas.showMessage((short)256, (short)80, (short)163, 10000, (byte)0);
                                        this.freezeTipShown = true;
                                    }
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            // The slot becomes empty (1) so dropCells refills it; a collected goal
                            // raises collectedCount.
                            this.board[row][col] = 1;
                            this.cells[row][col].kind = 1;
                            this.cells[row][col].collected = false;
                            this.matched[row][col] = false;
                            if (this.cells[row][col].goalIndex > 0) {
                                ++this.collectedCount;
                            }
                        }
                        else {
                            this.cells[row][col].vanishing = true;
                        }
                    }
                    // A cell that changed its kind pushes it back into board.
                    if (this.cells[row][col].changed) {
                        this.cells[row][col].changed = false;
                        this.board[row][col] = this.cells[row][col].kind;
                    }
                    this.busyAnim = (this.cells[row][col].update(delta) || this.busyAnim);
                }
            }
            // Stage 2 waits for the scatter to finish and no message, then rebuilds the board.
            if (!GameCanvas.messageShowing && !this.busyAnim && this.refillStage == 2) {
                GameCanvas.showMessage((short)256, (short)80, (short)92, 10000, (byte)0);
                this.refillBoard();
                this.busyAnim = true;
                this.refillStage = 0;
            }
            // Animation or a waiting bonus cursor cancels the sweep and restarts its 10000 ms
            // wait.
            if (this.sweeping && (this.busyAnim || this.bonusCursor)) {
                this.sweeping = false;
                this.sweepTimer = 0;
            }
            // Once both swapped cells stop, their cells entries and board values are exchanged and
            // pinned is cleared, then a rescan is forced.
            if (!this.busyAnim && this.swapState == 2) {
                this.tmpCell = this.cells[this.selectedCoords[1]][this.selectedCoords[0]];
                this.cells[this.selectedCoords[1]][this.selectedCoords[0]] = this.cells[this.selectedCoords[3]][this.selectedCoords[2]];
                this.cells[this.selectedCoords[3]][this.selectedCoords[2]] = this.tmpCell;
                this.cells[this.selectedCoords[1]][this.selectedCoords[0]].pinned = false;
                this.cells[this.selectedCoords[3]][this.selectedCoords[2]].pinned = false;
                this.board[this.selectedCoords[1]][this.selectedCoords[0]] = this.cells[this.selectedCoords[1]][this.selectedCoords[0]].kind;
                this.board[this.selectedCoords[3]][this.selectedCoords[2]] = this.cells[this.selectedCoords[3]][this.selectedCoords[2]].kind;
                this.boardDirty = true;
                this.swapState = 3;
            }
            // A scan that finds matches keeps busyAnim set, which is how the swap step below sees
            // that the swap worked.
            if (!this.busyAnim && this.boardDirty) {
                this.busyAnim = this.scanMatches(true);
            }
            // The swap is decided here: with no match, outside swap mode and not already
            // returning, the coordinates are exchanged and stage 1 runs again; otherwise the
            // selection is cleared and a swap-mode shuffle is spent.
            if (this.swapState == 3) {
                if (!this.busyAnim && !this.returning && !this.swapMode) {
                    // No match after the swap: move the chips back.
                    this.cursorCol = this.selectedCoords[0];
                    this.cursorRow = this.selectedCoords[1];
                    this.cursorAnimating = false;
                    this.cursorMoving = false;
                    this.cursorPixelX = 70 + 20 * this.cursorCol << 16;
                    this.cursorPixelY = 30 + 20 * this.cursorRow << 16;
                    this.cursorMoving = true;
                    this.swapState = 1;
                    final byte firstCol = this.selectedCoords[0];
                    this.selectedCoords[0] = this.selectedCoords[2];
                    this.selectedCoords[2] = firstCol;
                    final byte firstRow = this.selectedCoords[1];
                    this.selectedCoords[1] = this.selectedCoords[3];
                    this.selectedCoords[3] = firstRow;
                    this.returning = true;
                }
                else {
                    this.swapState = 0;
                    this.selectCount = 0;
                    this.selectedCoords[3] = -1;
                    this.selectedCoords[2] = -1;
                    this.selectedCoords[1] = -1;
                    this.selectedCoords[0] = -1;
                    this.returning = false;
                    if (this.swapMode) {
                        --this.shuffleCount;
                    }
                    this.swapMode = false;
                }
            }
            // Items (2 to 7) and kind-9 specials sitting on their column's bottom row are flagged
            // for collection.
            int itemsAtBottom = 0;
            if (!this.busyAnim && !this.returning) {
                for (int col = 1; col < 9; ++col) {
                    final byte kind;
                    if (this.columnBottoms[col] != -1 && ((kind = this.board[this.columnBottoms[col]][col]) >= 2 && kind <= 7 || kind == 9)) {
                        this.matched[this.columnBottoms[col]][col] = true;
                        itemsAtBottom = 1;
                    }
                }
                if (itemsAtBottom != 0) {
                    GameCanvas.queueRequest(9);
                }
            }
            // Falling runs only when all is still; its result becomes boardDirty so the next calm
            // frame rescans.
            if (!this.busyAnim) {
                this.boardDirty = this.dropCells();
            }
            // The level is complete once all goals are collected and nothing moves.
            if (!this.busyAnim && !this.boardDirty && itemsAtBottom == 0 && this.collectedCount == this.goalCount) {
                // Leftover time converts at 150 points per started 30 seconds: 75000 ms runs three
                // times for 450 points.
                if (this.timeRemaining > 0) {
                    BoardScreen.timeRemainingShown = (this.timeTotal - this.timeRemaining) / 1000;
                    BoardScreen.timeBonusPoints = 0;
                    while (this.timeRemaining > 0) {
                        this.timeRemaining -= 30000;
                        BoardScreen.score += 150;
                        BoardScreen.timeBonusPoints += 150;
                        this.timeRemaining = ((this.timeRemaining < 0) ? 0 : this.timeRemaining);
                    }
                    BoardScreen.scoreGain = BoardScreen.score - GameCanvas.savedScore;
                    GameCanvas.savedScore = BoardScreen.score;
                }
                // Waits for the gauge to finish filling before the outro.
                if (this.progress >> 16 < this.collectedCount * 20 / this.goalCount) {
                    return;
                }
                GameCanvas.queueRequest(13);
                // Blocks for one second before the outro starts.
                try {
                    Thread.sleep(1000L);
                }
                catch (Exception ex) {}
                this.state = 5;
                // The layout is centred on the 320 by 240 screen using index 0 as its size; each
                // piece targets that origin plus its offset pair.
                final byte width = this.ispyLevels[this.boardIndex][0];
                final byte height = this.ispyLevels[this.boardIndex][0];
                final byte pieceCount = this.ispyLevels[this.boardIndex][2];
                final int originX = 320 - width >> 1;
                final int originY = 240 - height >> 1;
                this.outroTime = 0;
                // pieceCount - 3 picks the trajectory row, so counts 3, 4 and 5 each have one;
                // each start is shifted 10 px up and left, as 655360 is 10 << 16.
                final short path = (short)(pieceCount - 3);
                for (int piece = 0; piece < pieceCount; ++piece) {
                    this.flyingChips[piece][0] = this.trajectories[path][2 * piece] - 655360;
                    this.flyingChips[piece][1] = this.trajectories[path][2 * piece + 1] - 655360;
                    this.flyingChips[piece][2] = originX + this.ispyLevels[this.boardIndex][3 + piece * 2];
                    this.flyingChips[piece][3] = originY + this.ispyLevels[this.boardIndex][4 + piece * 2];
                    this.flyingChips[piece][4] = 0;
                    this.flyingChips[piece][5] = 0;
                    this.flyingChips[piece][6] = 0;
                    this.flyingChips[piece][7] = 0;
                }
                return;
            }
            // No possible swap left starts the reshuffle.
            if (!this.busyAnim && this.pairCells.size() == 0) {
                this.refillStage = 1;
            }
            // The clock never drops below 0; at 60000 ms left a warning is queued once.
            if (this.timerRunning) {
                this.timeRemaining = ((this.timeRemaining - delta < 0L) ? 0 : ((int)(this.timeRemaining - delta)));
                if (this.timeRemaining <= 60000 && !this.timeWarned) {
                    GameCanvas.queueRequest(25);
                    GameCanvas.showMessage((short)256, (short)80, (short)26, 10000, (byte)0);
                    this.timeWarned = true;
                }
            }
            // Out of time with more than one life, the first pass shows a message and, once it is
            // dismissed, a saved life is spent and the level restarts; on the last life the screen
            // returns to GameCanvas state 0 and the level unloads.
            if (this.timeRemaining == 0) {
                if (this.lives > 1) {
                    if (!this.timeoutShown) {
                        GameCanvas.queueRequest(14);
                        try {
                            Thread.sleep(1000L);
                        }
                        catch (Exception ex) {}
                        GameCanvas.showMessage((short)256, (short)80, (short)29, 10000, (byte)0);
                        this.timeoutShown = true;
                    }
                    else if (this.timeoutShown && !GameCanvas.messageShowing) {
                        --GameCanvas.savedLives;
                        this.startLevel();
                        this.timeoutShown = false;
                    }
                }
                else {
                    this.lives = 0;
                    if (!this.timeoutShown) {
                        GameCanvas.queueRequest(14);
                        try {
                            Thread.sleep(1000L);
                        }
                        catch (Exception ex) {}
                        GameCanvas.showMessage((short)256, (short)80, (short)34, 10000, (byte)0);
                        this.timeoutShown = true;
                    }
                    else if (this.timeoutShown && !GameCanvas.messageShowing) {
                        GameCanvas.screenState = 0;
                        this.unloadLevel();
                        this.timeoutShown = false;
                    }
                }
            }
            // Each first-round tip appears once on its level when the board is calm and no other
            // message is up.
            if (!GameCanvas.messageShowing && !this.busyAnim && !this.tutorialTipShown && GameCanvas.selectedLevel == 2 && GameCanvas.round == 0) {
                GameCanvas.showMessage((short)256, (short)80, (short)162, 10000, (byte)0);
                this.tutorialTipShown = true;
            }
            if (!GameCanvas.messageShowing && !this.busyAnim && !this.chipTipShown && GameCanvas.selectedLevel == 10 && GameCanvas.round == 0) {
                GameCanvas.showMessage((short)256, (short)80, (short)161, 10000, (byte)0);
                this.chipTipShown = true;
            }
            if (!GameCanvas.messageShowing && !this.busyAnim && !this.bombTipShown && GameCanvas.selectedLevel == 3 && GameCanvas.round == 0) {
                GameCanvas.showMessage((short)256, (short)80, (short)160, 10000, (byte)0);
                this.bombTipShown = true;
            }
            if (!GameCanvas.messageShowing && !this.busyAnim && !this.ringTipShown && GameCanvas.selectedLevel == 8 && GameCanvas.round == 0) {
                GameCanvas.showMessage((short)256, (short)80, (short)159, 10000, (byte)0);
                this.ringTipShown = true;
            }
            if (!GameCanvas.messageShowing && !this.busyAnim && !this.lockTipShown && GameCanvas.selectedLevel == 6 && GameCanvas.round == 0) {
                GameCanvas.showMessage((short)256, (short)80, (short)158, 10000, (byte)0);
                this.lockTipShown = true;
            }
            if (!GameCanvas.messageShowing && !this.busyAnim && !this.alarmTipShown && GameCanvas.selectedLevel == 3 && GameCanvas.round == 0) {
                GameCanvas.showMessage((short)256, (short)80, (short)118, 10000, (byte)0);
                this.alarmTipShown = true;
            }
            if (!GameCanvas.messageShowing && !this.busyAnim && !this.ispyTipShown && GameCanvas.selectedLevel == 4 && GameCanvas.round == 0) {
                GameCanvas.showMessage((short)256, (short)80, (short)120, 10000, (byte)0);
                this.ispyTipShown = true;
            }
            if (!GameCanvas.messageShowing && !this.busyAnim && !this.endTipShown && GameCanvas.selectedLevel == 11 && GameCanvas.round == 0) {
                GameCanvas.showMessage((short)256, (short)80, (short)119, 10000, (byte)0);
                this.endTipShown = true;
            }
            if (!GameCanvas.messageShowing && !this.busyAnim && !this.finishTipShown && GameCanvas.selectedLevel == 27 && GameCanvas.round == 0) {
                GameCanvas.showMessage((short)256, (short)80, (short)121, 10000, (byte)0);
                this.finishTipShown = true;
            }
            if (!GameCanvas.messageShowing && !this.busyAnim && !this.zeroScoreTipShown && GameCanvas.selectedLevel == 0 && GameCanvas.round == 0 && BoardScreen.score > 0) {
                GameCanvas.showMessage((short)256, (short)80, (short)114, 10000, (byte)0);
                this.zeroScoreTipShown = true;
            }
            if (!GameCanvas.messageShowing && !this.busyAnim && !this.levelTipShown && GameCanvas.selectedLevel == 0 && GameCanvas.round == 0) {
                GameCanvas.showMessage((short)256, (short)80, (short)113, 10000, (byte)0);
                this.levelTipShown = true;
            }
            // Remaining time is saved every frame.
            GameCanvas.savedTimeRemaining = this.timeRemaining;
            // In queueMode 1, a different last sound switches to sound 10 followed by a 500 ms
            // pause.
            if (GameCanvas.lastSoundId != 10 && GameCanvas.queueMode == 1) {
                GameCanvas.clearSoundQueues();
                GameCanvas.queueSound(10);
                try {
                    Thread.sleep(500L);
                }
                catch (Exception ex) {}
            }
        }
        // State 5 saves the counters for the next level, empties the amulet and moves the outro
        // pieces.
        if (this.state == 5) {
            GameCanvas.messageShowing = false;
            GameCanvas.savedScore = BoardScreen.score;
            GameCanvas.savedLives = (byte)this.lives;
            GameCanvas.savedHammerCount = (byte)this.hammerCount;
            GameCanvas.savedBombCount = (byte)this.bombCount;
            GameCanvas.savedShuffleCount = (byte)this.shuffleCount;
            GameCanvas.savedFreezeCount = (byte)this.freezeCount;
            GameCanvas.savedAmuletProgress = 0;
            this.amuletRise = 0;
            this.amuletProgress = 0;
            this.bombArmed = false;
            this.targetsChosen = false;
            this.outroTime = (int)(this.outroTime + delta);
            final byte pieceCount = this.ispyLevels[this.boardIndex][2];
            for (int piece = 0; piece < pieceCount; ++piece) {
                // Before outroDelay velocities stay 0 so pieces hold their start; after it each
                // gets its target in 16.16 as velocity, and the clamps stop it at the target.
                if (this.outroTime > this.outroDelay) {
                    this.flyingChips[piece][6] = this.flyingChips[piece][2] << 16;
                    this.flyingChips[piece][7] = this.flyingChips[piece][3] << 16;
                }
                this.flyingChips[piece][0] += this.flyingChips[piece][4];
                this.flyingChips[piece][1] += this.flyingChips[piece][5];
                this.flyingChips[piece][4] = (int)delta * this.flyingChips[piece][6];
                this.flyingChips[piece][5] = (int)delta * this.flyingChips[piece][7];
                if (this.flyingChips[piece][6] < 0) {
                    this.flyingChips[piece][0] = ((this.flyingChips[piece][0] < this.flyingChips[piece][2] << 16) ? (this.flyingChips[piece][2] << 16) : this.flyingChips[piece][0]);
                }
                else if (this.flyingChips[piece][6] > 0) {
                    this.flyingChips[piece][0] = ((this.flyingChips[piece][0] > this.flyingChips[piece][2] << 16) ? (this.flyingChips[piece][2] << 16) : this.flyingChips[piece][0]);
                }
                if (this.flyingChips[piece][7] < 0) {
                    this.flyingChips[piece][1] = ((this.flyingChips[piece][1] < this.flyingChips[piece][3] << 16) ? (this.flyingChips[piece][3] << 16) : this.flyingChips[piece][1]);
                }
                else if (this.flyingChips[piece][7] > 0) {
                    this.flyingChips[piece][1] = ((this.flyingChips[piece][1] > this.flyingChips[piece][3] << 16) ? (this.flyingChips[piece][3] << 16) : this.flyingChips[piece][1]);
                }
            }
            if (GameCanvas.lastSoundId != 10) {
                GameCanvas.queueSound(10);
            }
        }
    }
    
    /**
     * Draws nothing while inactive; state 4 paints board, HUD, cursor and popups, and state 5 the
     * outro pieces and captions.
     */
    final void render(final Graphics g) {
        if (!this.active) {
            return;
        }
        if (this.state == 4) {
            g.setClip(0, 0, 320, 240);
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            // Board content is clipped to the 160 by 160 area at (80, 40).
            g.setClip(80, 40, 160, 160);
            // checker toggles per slot and once more after each line of 8, so neighbouring lines
            // start on opposite tiles.
            int checker = 0;
            // During a sweep each slot is drawn in one pass with the light image over chips it
            // crosses; otherwise tiles and pieces are drawn in two passes.
            if (this.sweeping) {
                for (int row = 8; row > 0; --row) {
                    for (int col = 1; col < 9; ++col) {
                        checker = ((checker == 0) ? 1 : 0);
                        final int pixelX = this.cells[row][col].pixelX;
                        final int pixelY = this.cells[row][col].pixelY;
                        final byte kind = this.cells[row][col].kind;
                        final byte hold = this.cells[row][col].hold;
                        if (kind >= 10) {
                            final int index = indexOf(this.cellFrameIdsA, kind);
                            // The selected chip gets a plain tile and its pulse frame, with no
                            // pulse while pinned.
                            if (row == this.selectedCoords[1] && this.selectedCoords[0] == col) {
                                byte pulse = (this.selectCount == 2) ? this.cursorPulse : 0;
                                if (this.cells[row][col].pinned) {
                                    pulse = 0;
                                }
                                g.drawRegion(this.sprites[4], checker * 20, 0, 20, 20, 0, 80 + (col - 1) * 20, 40 + (row - 1) * 20, 20);
                                g.drawRegion(this.sprites[0], pulse * 20, 20 * index, 20, 20, 0, pixelX, pixelY, 20);
                            }
                            else if (!this.cells[row][col].vanishing || this.cells[row][col].collected) {
                                g.drawRegion(this.sprites[0], 0, 20 * index, 20, 20, 0, pixelX, pixelY, 20);
                                // The light image is drawn clipped to the slot when its span,
                                // starting at 80 plus the row offset, overlaps the slot.
                                if ((80 + (this.sweepOffsets[row] >> 16) >= pixelX && 80 + (this.sweepOffsets[row] >> 16) <= pixelX + 20) || (80 + (this.sweepOffsets[row] >> 16) + this.sprites[5].getWidth() >= pixelX && 80 + (this.sweepOffsets[row] >> 16) + 20 <= pixelX + 20) || (80 + (this.sweepOffsets[row] >> 16) <= pixelX && 80 + (this.sweepOffsets[row] >> 16) + this.sprites[5].getWidth() >= pixelX + 20)) {
                                    g.setClip(pixelX, pixelY, 20, 20);
                                    g.drawImage(this.sprites[5], 80 + (this.sweepOffsets[row] >> 16), pixelY, 0);
                                    g.setClip(0, 0, 320, 240);
                                }
                                // Chip tiles sit after the first four tile frames, two per chip
                                // kind: frame 4 + 2*index + checker.
                                g.drawRegion(this.sprites[4], (4 + 2 * index + checker) * 20, 0, 20, 20, 0, 80 + (col - 1) * 20, 40 + (row - 1) * 20, 20);
                            }
                            else {
                                // Vanishing cells use sprites[11], two frames per animation step.
                                g.drawRegion(this.sprites[11], (checker + 2 * this.cells[row][col].frame) * 20, 0, 20, 20, 0, 80 + (col - 1) * 20, 40 + (row - 1) * 20, 20);
                            }
                        }
                        else if (kind > 2) {
                            final int index = indexOf(this.cellFrameIdsB, kind);
                            int background = 0;
                            // Items use the raised tile (frame 2 or 3) while not plain, pinned or
                            // changed.
                            if (!this.cells[row][col].plain && !this.cells[row][col].pinned && !this.cells[row][col].changed) {
                                background = 2;
                            }
                            g.drawRegion(this.sprites[4], (background + checker) * 20, 0, 20, 20, 0, 80 + (col - 1) * 20, 40 + (row - 1) * 20, 20);
                            g.drawRegion(this.sprites[1], 20 * index, 0, 20, 20, 0, pixelX + 0, pixelY + 0, 20);
                        }
                        else if (kind == 2) {
                            int background = 0;
                            if (!this.cells[row][col].plain && !this.cells[row][col].pinned) {
                                background = 2;
                            }
                            g.drawRegion(this.sprites[4], (background + checker) * 20, 0, 20, 20, 0, 80 + (col - 1) * 20, 40 + (row - 1) * 20, 20);
                            // Goal items take their column from goalIndex and their row from
                            // chipFrame in the artefact strip.
                            g.drawRegion(this.sprites[2], 20 * this.cells[row][col].goalIndex, 20 * this.chipFrame, 20, 20, 0, pixelX + 0, pixelY + 0, 20);
                        }
                        else if (kind == 1) {
                            g.drawRegion(this.sprites[4], checker * 20, 0, 20, 20, 0, 80 + (col - 1) * 20, 40 + (row - 1) * 20, 20);
                        }
                        // A hold is drawn on top of whatever the slot holds.
                        if (hold > 0) {
                            final int index = indexOf(this.cellFrameIdsB, hold);
                            g.drawRegion(this.sprites[1], 20 * index, 0, 20, 20, 0, pixelX, pixelY, 20);
                        }
                    }
                    checker = ((checker == 0) ? 1 : 0);
                }
            }
            else {
                for (int col = 1; col < 9; ++col) {
                    for (int row = 8; row > 0; --row) {
                        checker = ((checker == 0) ? 1 : 0);
                        if (this.board[row][col] >= 2 && this.board[row][col] <= 7) {
                            int background = 0;
                            if (!this.cells[row][col].plain && !this.cells[row][col].pinned && !this.cells[row][col].changed) {
                                background = 2;
                            }
                            g.drawRegion(this.sprites[4], (background + checker) * 20, 0, 20, 20, 0, 80 + (col - 1) * 20, 40 + (row - 1) * 20, 20);
                        }
                        else if (this.board[row][col] > 0) {
                            if (!this.cells[row][col].vanishing && !this.cells[row][col].collected) {
                                g.drawRegion(this.sprites[4], checker * 20, 0, 20, 20, 0, 80 + (col - 1) * 20, 40 + (row - 1) * 20, 20);
                            }
                            else {
                                g.drawRegion(this.sprites[11], (checker + 2 * this.cells[row][col].frame) * 20, 0, 20, 20, 0, 80 + (col - 1) * 20, 40 + (row - 1) * 20, 20);
                            }
                        }
                    }
                    checker = ((checker == 0) ? 1 : 0);
                }
                for (int col = 1; col < 9; ++col) {
                    for (int row = 8; row > 0; --row) {
                        final int pixelX = this.cells[row][col].pixelX;
                        final int pixelY = this.cells[row][col].pixelY;
                        final byte kind = this.cells[row][col].kind;
                        final byte hold = this.cells[row][col].hold;
                        if (kind >= 10) {
                            final int index = indexOf(this.cellFrameIdsA, kind);
                            byte pulse = 0;
                            // The pulse shows only on a single pick outside clear mode.
                            if (this.selectCount == 2 && row == this.selectedCoords[1] && this.selectedCoords[0] == col && !this.clearMode) {
                                pulse = this.cursorPulse;
                            }
                            // Vanishing or collected chips are left to the tile pass.
                            if (!this.cells[row][col].vanishing && !this.cells[row][col].collected) {
                                g.drawRegion(this.sprites[0], pulse * 20, 20 * index, 20, 20, 0, pixelX, pixelY, 20);
                            }
                        }
                        else if (kind > 2) {
                            final int index = indexOf(this.cellFrameIdsB, kind);
                            g.drawRegion(this.sprites[1], 20 * index, 0, 20, 20, 0, pixelX + 0, pixelY + 0, 20);
                        }
                        else if (kind == 2) {
                            g.drawRegion(this.sprites[2], 20 * this.cells[row][col].goalIndex, 20 * this.chipFrame, 20, 20, 0, pixelX + 0, pixelY + 0, 20);
                        }
                        if (hold > 0) {
                            final int index = indexOf(this.cellFrameIdsB, hold);
                            g.drawRegion(this.sprites[1], 20 * index, 0, 20, 20, 0, pixelX, pixelY, 20);
                        }
                    }
                }
            }
            g.setClip(0, 0, 320, 240);
            g.drawImage(this.sprites[6], 0, 0, 0);
            // Shots: the bomb bullet flickers between two random frames, and the clear effect
            // draws 1 + (curX - 40) / 20 segments at x curY stacked from y 40, each with a random
            // frame.
            if (this.animatingTarget) {
                if (this.bombArmed) {
                    final byte frame = (byte)GameCanvas.nextRandomBelow(2);
                    g.drawRegion(this.sprites[10], frame * 20, 0, 20, 20, 0, this.curY, this.curX, 3);
                }
                if (this.clearMode) {
                    final int segments = 1 + (this.curX - 40) / 20;
                    byte frame = (byte)GameCanvas.nextRandomBelow(2);
                    for (int i = 0; i < segments; ++i) {
                        g.drawRegion(this.sprites[3], 0, frame * 20, 20, 20, 0, this.curY, 40 + i * 20, 20);
                        frame = (byte)GameCanvas.nextRandomBelow(2);
                    }
                }
            }
            if (this.trailActive) {
                // Trail dots brighten from green 128 at the head to 255 at point 10, then fade
                // back toward 128 (point 5 is 191); green << 8 puts the value in the green
                // channel.
                for (int i = 0; i < 20; ++i) {
                    int green;
                    if (i <= 10) {
                        green = 128 + 127 * i / 10;
                    }
                    else {
                        green = 255 - 128 * (i - 10) / 10;
                    }
                    g.setColor(green << 8);
                    g.fillRect(this.trailPoints[2 * i] - 1, this.trailPoints[2 * i + 1] - 1, 3, 3);
                }
            }
            g.drawImage(this.sprites[7], 0, 240 - this.sprites[7].getHeight(), 0);
            // Each held bonus shows its count and badge; counts above 9 draw only glyph 11 through
            // drawNumber's signOnly.
            if (this.freezeCount > 0) {
                this.drawNumber(g, this.hudPositions[7][0], this.hudPositions[7][1], this.freezeCount, this.freezeCount > 9, this.freezeCount > 9);
                g.drawRegion(this.sprites[9], 0, 0, this.badgeWidth, this.badgeHeight, 0, this.hudPositions[0][0], this.hudPositions[0][1], 3);
            }
            if (this.bombCount > 0) {
                this.drawNumber(g, this.hudPositions[8][0], this.hudPositions[8][1], this.bombCount, this.bombCount > 9, this.bombCount > 9);
                g.drawRegion(this.sprites[9], this.badgeWidth, 0, this.badgeWidth, this.badgeHeight, 0, this.hudPositions[1][0], this.hudPositions[1][1], 3);
            }
            if (this.hammerCount > 0) {
                this.drawNumber(g, this.hudPositions[9][0], this.hudPositions[9][1], this.hammerCount, this.hammerCount > 9, this.hammerCount > 9);
                g.drawRegion(this.sprites[9], 2 * this.badgeWidth, 0, this.badgeWidth, this.badgeHeight, 0, this.hudPositions[3][0], this.hudPositions[3][1], 3);
            }
            if (this.shuffleCount > 0) {
                this.drawNumber(g, this.hudPositions[10][0], this.hudPositions[10][1], this.shuffleCount, this.shuffleCount > 9, this.shuffleCount > 9);
                g.drawRegion(this.sprites[9], 3 * this.badgeWidth, 0, this.badgeWidth, this.badgeHeight, 0, this.hudPositions[4][0], this.hudPositions[4][1], 3);
            }
            if (this.lives > 0) {
                this.drawNumber(g, this.hudPositions[11][0], this.hudPositions[11][1], this.lives, this.lives > 9, this.lives > 9);
                g.drawRegion(this.sprites[1], 160, 0, 20, 20, 0, this.hudPositions[5][0], this.hudPositions[5][1], 3);
            }
            // The clip reveals the bottom amuletRise pixels of the amulet centred on
            // hudPositions[2], so it fills from below.
            g.setClip(this.hudPositions[2][0] - this.amuletImage.getWidth() / 2, this.hudPositions[2][1] - (this.amuletRise >> 16) + this.amuletImage.getHeight() / 2, this.amuletImage.getWidth(), this.amuletRise >> 16);
            g.drawRegion(this.amuletImage, this.amuletFrame * this.amuletFrameWidth, 0, this.amuletFrameWidth, this.amuletFrameHeight, 0, this.hudPositions[2][0], this.hudPositions[2][1], 3);
            g.setClip(0, 0, 320, 240);
            this.textX = 155;
            // Clock digits from timeRemaining in ms as minutes and seconds with glyph 10 between
            // them: 125000 ms draws 0, 2, glyph 10, 0, 5.
            g.drawRegion(this.fontImage, this.fontGlyphWidth * (this.timeRemaining / 600000), 0, this.fontGlyphWidth, this.fontGlyphHeight, 0, this.textX, 229, 3);
            this.textX += this.fontGlyphWidth;
            g.drawRegion(this.fontImage, this.fontGlyphWidth * (this.timeRemaining / 60000 % 10), 0, this.fontGlyphWidth, this.fontGlyphHeight, 0, this.textX, 229, 3);
            this.textX += this.fontGlyphWidth;
            g.drawRegion(this.fontImage, this.fontGlyphWidth * 10, 0, this.fontGlyphWidth, this.fontGlyphHeight, 0, this.textX, 229, 3);
            this.textX += this.fontGlyphWidth;
            g.drawRegion(this.fontImage, this.fontGlyphWidth * (this.timeRemaining % 60000 / 10000), 0, this.fontGlyphWidth, this.fontGlyphHeight, 0, this.textX, 229, 3);
            this.textX += this.fontGlyphWidth;
            g.drawRegion(this.fontImage, this.fontGlyphWidth * (this.timeRemaining % 60000 / 1000 % 10), 0, this.fontGlyphWidth, this.fontGlyphHeight, 0, this.textX, 229, 3);
            this.textX += this.fontGlyphWidth;
            // Goal gauge: column 6 (x 120) of the artefact strip is drawn, then column 0 over it
            // clipped to the bottom progress pixels.
            g.drawRegion(this.sprites[2], 120, 20 * this.chipFrame, 20, 20, 0, this.hudPositions[6][0], this.hudPositions[6][1], 3);
            g.setClip(this.hudPositions[6][0] - 10, this.hudPositions[6][1] + 10 - (this.progress >> 16), 20, this.progress >> 16);
            g.drawRegion(this.sprites[2], 0, 20 * this.chipFrame, 20, 20, 0, this.hudPositions[6][0], this.hudPositions[6][1], 3);
            g.setClip(0, 0, 320, 240);
            // The cursor is drawn at its eased position; a bonus cursor also shows the chosen
            // bonus icon below its middle.
            if (this.bonusCursor) {
                g.drawImage(this.sprites[12], this.cursorDrawX >> 16, this.cursorDrawY >> 16, 0);
                g.drawRegion(this.sprites[1], 20 * this.selectedIcon, 0, 20, 20, 0, this.cursorDrawX >> 16, (this.cursorDrawY >> 16) + this.sprites[12].getHeight() / 2, 0);
            }
            else {
                g.drawImage(this.sprites[8], this.cursorDrawX >> 16, this.cursorDrawY >> 16, 0);
            }
            // Popups rise 40 px over their 2000 ms, so after 1000 ms they are 20 px up, and each
            // leads with glyph 11; exceptions while drawing are ignored.
            try {
                for (int i = 0; i < this.popupValues.size(); ++i) {
                    this.popupOffset = 40 * (2000 - ((Integer)this.popupTimers.elementAt(i)).intValue()) / 2000;
                    this.drawNumber(g, ((Integer)this.popupPositions.elementAt(i)).intValue() >> 16, (((Integer)this.popupPositions.elementAt(i)).intValue() & 0xFFFF) - this.popupOffset, ((Integer)this.popupValues.elementAt(i)).intValue(), true, false);
                }
            }
            catch (Exception ex) {}
        }
        // Outro: background and frame, then each piece from column piece + 1 of the artefact strip
        // with a random shake until outroDelay, then the level caption and a second text.
        if (this.state == 5) {
            MenuScreen.drawBackground(g, (byte)1);
            GameCanvas.paintFrame(g, 0);
            int shakeX = 0;
            int shakeY = 0;
            final byte pieceCount = this.ispyLevels[this.boardIndex][2];
            for (int piece = 0; piece < pieceCount; ++piece) {
                if (this.outroTime < this.outroDelay) {
                    shakeX = -2 + GameCanvas.nextRandomBelow(5);
                    shakeY = -2 + GameCanvas.nextRandomBelow(5);
                }
                g.drawRegion(this.sprites[2], (piece + 1) * 20, 20 * this.chipFrame, 20, 20, 0, shakeX + (this.flyingChips[piece][0] >> 16), shakeY + (this.flyingChips[piece][1] >> 16), 0);
            }
            MenuScreen.drawWrappedResource(g, 160, 60, this.levelNameIds[GameCanvas.selectedLevel], 1, 0, true, 256, Strings.instance.lineHeight(1) >> 1);
            MenuScreen.drawWrappedResource(g, 160, 180, 124, 0, 0, true, 256, Strings.instance.lineHeight(0) >> 1);
        }
    }
    
    /**
     * Touch input: in the outro any tap advances to the next level through state 2; in play, taps
     * on the top bar pick bonuses, taps on the board pick slots and taps on the right half of the
     * bottom bar pause.
     */
    final void onPointerPressed(final int x, final int y) {
        if (this.state == 5) {
            GameCanvas.instance.enterGame();
            ++GameCanvas.selectedLevel;
            this.goalCount = GameCanvas.savedGoalCount;
            this.collectedCount = GameCanvas.savedCollectedCount;
            this.state = 2;
            return;
        }
        if (this.state == 4) {
            // Play input is ignored once all goals are collected.
            if (this.collectedCount == this.goalCount) {
                return;
            }
            if (y < 40) {
                // The top 40 px are split into five 64 px buttons: x 200 gives 5 * 200 / 320 = 3,
                // the hammer.
                this.menuIndex = (byte)(5 * x / 320);
                switch (this.menuIndex) {
                    case 0: {
                        this.toggleClear();
                        this.selectedIcon = 4;
                        break;
                    }
                    case 1: {
                        this.useBonusTime();
                        break;
                    }
                    case 2: {
                        this.armBomb();
                        break;
                    }
                    case 3: {
                        this.toggleHammer();
                        this.selectedIcon = 5;
                        break;
                    }
                    case 4: {
                        this.toggleSwap();
                        this.selectedIcon = 6;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Any tap on the bar starts the clock.
                this.timerRunning = true;
            }
            // Board slot from pixel: x 125, y 95 gives column 1 + 45 / 20 = 3 and row 1 + 55 / 20
            // = 3.
            if (x > 80 && x < 240 && y > 40 && y < 200) {
                this.selectCell((byte)(1 + (x - 80) / 20), (byte)(1 + (y - 40) / 20), this.swapMode);
            }
            if (y > 240 - this.sprites[7].getHeight() && x > 160) {
                GameCanvas.instance.pauseAndSave();
            }
        }
    }
    
    /**
     * Moves the key cursor one slot in direction 0 left, 1 up, 2 right or 3 down, skipping values
     * below 1 (border and holes); left and right wrap along the row, up past the top switches to
     * the bonus menu, and down stops at the bottom.
     */
    private void moveCursor(final int direction) {
        short col = (short)this.cursorCol;
        short row = (short)this.cursorRow;
        if (direction == 0) {
            --col;
            // Wraps from column 0 to 9 while searching for a playable slot.
            while (this.board[row][col] < 1) {
                col = ((col > 0) ? ((short)(col - 1)) : ((short)9));
            }
            this.cursorCol = (byte)col;
            this.cursorRow = (byte)row;
        }
        if (direction == 1) {
            --row;
            while (this.board[row][col] < 1) {
                if (row > 0) {
                    --row;
                    continue;
                }
                // Moving above the board switches the cursor to the bonus menu.
                this.inputMode = 0;
                this.cursorAnimating = false;
                this.cursorMoving = false;
                this.cursorPixelX = this.hudPositions[this.menuIndex][0] << 16;
                this.cursorPixelY = this.hudPositions[this.menuIndex][1] << 16;
                this.cursorMoving = true;
                return;
            }
            this.cursorCol = (byte)col;
            this.cursorRow = (byte)row;
        }
        if (direction == 2) {
            ++col;
            while (this.board[row][col] < 1) {
                col = ((col < 9) ? ((short)(col + 1)) : ((short)0));
            }
            this.cursorCol = (byte)col;
            this.cursorRow = (byte)row;
        }
        if (direction == 3) {
            short below;
            for (below = (short)(row + 1); this.board[below][col] < 1; ++below) {
                if (below >= 9) {
                    return;
                }
            }
            this.cursorCol = (byte)col;
            this.cursorRow = (byte)below;
        }
    }
    
    /**
     * Key input: keyCodes 48 to 56 are the MIDP number keys and gameAction 1, 2, 5, 6 and 8 are
     * UP, LEFT, RIGHT, DOWN and FIRE; the outro advances on any key, and in play focus follows
     * inputMode.
     */
    final void onKeyPressed(final int keyCode, final int gameAction) {
        if (this.state == 5) {
            GameCanvas.instance.enterGame();
            ++GameCanvas.selectedLevel;
            this.goalCount = GameCanvas.savedGoalCount;
            this.collectedCount = GameCanvas.savedCollectedCount;
            this.state = 2;
            return;
        }
        if (this.state == 4) {
            // These keys work in any mode: the left soft key focuses the menu, the right one
            // pauses unless the cursor is gliding, and 0 arms the bomb.
            if (keyCode == GameCanvas.softKeyLeft) {
                this.inputMode = 0;
            }
            if (keyCode == GameCanvas.softKeyRight) {
                if (this.cursorMoving) {
                    return;
                }
                GameCanvas.instance.pauseAndSave();
            }
            if (keyCode == 48) {
                this.armBomb();
            }
            if (this.collectedCount == this.goalCount) {
                return;
            }
            if (this.cursorMoving) {
                return;
            }
            // Menu mode: left and right cycle the five buttons with wrap, fire uses the bonus, and
            // down returns to the board.
            if (this.inputMode == 0) {
                if (6 != gameAction && 56 != keyCode) {
                    if (2 == gameAction || 52 == keyCode) {
                        this.menuIndex = ((this.menuIndex - 1 < 0) ? ((byte)4) : ((byte)(this.menuIndex - 1)));
                    }
                    if (5 == gameAction || 54 == keyCode) {
                        this.menuIndex = ((this.menuIndex + 1 < 5) ? ((byte)(this.menuIndex + 1)) : ((byte)0));
                    }
                    boolean activated = false;
                    if (8 == gameAction || 53 == keyCode) {
                        if (this.cursorMoving) {
                            return;
                        }
                        switch (this.menuIndex) {
                            case 0: {
                                activated = this.toggleClear();
                                this.selectedIcon = 4;
                                break;
                            }
                            case 1: {
                                activated = this.useBonusTime();
                                break;
                            }
                            case 2: {
                                activated = this.armBomb();
                                break;
                            }
                            case 3: {
                                activated = this.toggleHammer();
                                this.selectedIcon = 5;
                                break;
                            }
                            case 4: {
                                activated = this.toggleSwap();
                                this.selectedIcon = 6;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        // A bonus that turns on puts the bonus cursor on slot (5, 5) and starts
                        // the clock; otherwise the cursor glides to the focused button.
                        this.bonusCursor = activated;
                        if (activated) {
                            this.inputMode = 1;
                            this.cursorCol = 5;
                            this.cursorRow = 5;
                            this.timerRunning = true;
                        }
                    }
                    this.cursorAnimating = false;
                    this.cursorMoving = false;
                    if (!activated) {
                        this.cursorPixelX = this.hudPositions[this.menuIndex][0] << 16;
                        this.cursorPixelY = this.hudPositions[this.menuIndex][1] << 16;
                    }
                    else {
                        this.cursorPixelX = 70 + 20 * this.cursorCol << 16;
                        this.cursorPixelY = 30 + 20 * this.cursorRow << 16;
                    }
                    this.cursorMoving = true;
                    return;
                }
                this.inputMode = 1;
                this.cursorAnimating = false;
                this.cursorMoving = false;
                this.cursorPixelX = 70 + 20 * this.cursorCol << 16;
                this.cursorPixelY = 30 + 20 * this.cursorRow << 16;
                this.cursorMoving = true;
                return;
            }
            if (this.inputMode == 1) {
                // Board mode ignores keys while a swap is in progress.
                if (this.swapState > 0) {
                    return;
                }
                if (1 == gameAction || 50 == keyCode) {
                    // With one slot picked, a direction picks the neighbour as the second slot, a
                    // swap attempt, within rows and columns 1 to 8; otherwise it moves the cursor.
                    if (this.selectCount == 2 && this.cursorRow > 1 && !this.bonusCursor) {
                        this.selectCell(this.cursorCol, (byte)(this.cursorRow - 1), this.swapMode);
                    }
                    else {
                        this.moveCursor(1);
                        if (this.inputMode == 0) {
                            // Leaving the board through the top drops the selection.
                            this.selectedCoords[0] = -1;
                            this.selectedCoords[1] = -1;
                            this.selectCount = 0;
                            this.cursorPixelX = this.hudPositions[this.menuIndex][0] << 16;
                            this.cursorPixelY = this.hudPositions[this.menuIndex][1] << 16;
                            return;
                        }
                    }
                }
                if (6 == gameAction || 56 == keyCode) {
                    if (this.selectCount == 2 && this.cursorRow < 8 && !this.bonusCursor) {
                        this.selectCell(this.cursorCol, (byte)(this.cursorRow + 1), this.swapMode);
                    }
                    else {
                        this.moveCursor(3);
                    }
                }
                if (2 == gameAction || 52 == keyCode) {
                    if (this.selectCount == 2 && this.cursorCol > 1 && !this.bonusCursor) {
                        this.selectCell((byte)(this.cursorCol - 1), this.cursorRow, this.swapMode);
                    }
                    else {
                        this.moveCursor(0);
                        if (!this.bonusCursor) {
                            this.selectedCoords[0] = -1;
                            this.selectedCoords[1] = -1;
                            this.selectCount = 0;
                        }
                    }
                }
                if (5 == gameAction || 54 == keyCode) {
                    if (this.selectCount == 2 && this.cursorCol < 8 && !this.bonusCursor) {
                        this.selectCell((byte)(this.cursorCol + 1), this.cursorRow, this.swapMode);
                    }
                    else {
                        if (!this.bonusCursor) {
                            this.selectedCoords[0] = -1;
                            this.selectedCoords[1] = -1;
                            this.selectCount = 0;
                        }
                        this.moveCursor(2);
                    }
                }
                if (gameAction == 8 || keyCode == 53) {
                    if (this.cursorMoving) {
                        return;
                    }
                    this.selectCell(this.cursorCol, this.cursorRow, this.swapMode);
                }
                // Each key press ends by gliding the cursor to its slot.
                this.cursorAnimating = false;
                this.cursorMoving = false;
                this.cursorPixelX = 70 + 20 * this.cursorCol << 16;
                this.cursorPixelY = 30 + 20 * this.cursorRow << 16;
                this.cursorMoving = true;
                return;
            }
            // Pause-button mode: up returns to the board and fire pauses; the cursor sits near the
            // bottom-right corner, inset by half the bottom plate's height.
            if (this.inputMode == 2) {
                if (1 == gameAction || 50 == keyCode) {
                    this.inputMode = 1;
                    this.cursorAnimating = false;
                    this.cursorMoving = false;
                    this.cursorPixelX = 70 + 20 * this.cursorCol << 16;
                    this.cursorPixelY = 30 + 20 * this.cursorRow << 16;
                    this.cursorMoving = true;
                    return;
                }
                if (gameAction == 8 || keyCode == 53) {
                    if (this.cursorMoving) {
                        return;
                    }
                    GameCanvas.instance.pauseAndSave();
                }
                this.cursorAnimating = false;
                this.cursorAnimating = false;
                this.cursorMoving = false;
                this.cursorPixelX = 320 - (this.sprites[7].getHeight() >> 1) << 16;
                this.cursorPixelY = 240 - (this.sprites[7].getHeight() >> 1) << 16;
                this.cursorMoving = true;
            }
        }
    }
}
