/*
 * Checks the board's rules by writing boards straight into BoardScreen with Game.layout and
 * driving its update, onPointerPressed and onKeyPressed from the test thread, through Game.settle
 * when a case must run to rest. The setup plays the real game into level 0 and then parks the
 * loop, so only these calls change the board. All tests share that one board and GameCanvas's
 * statics, and NAME_ASCENDING runs them r01 to r11, so settings such as skipIntro carry from one
 * test into the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules the jobs rest on, run through the board's own update and input methods with the game
 * loop parked, on level 0 of a game started from the menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardRulesTest {
    @BeforeClass
    public static void playLevelZero() throws Exception {
        Game.firstRunToMenu();
        GameCanvas.skipStory = true;
        Game.key(Game.FIRE);
        // play closes each message as it appears and ends when the board is in state 4 with its
        // level ready and no loading screen; rest then waits for the board to stay idle before
        // park stops the loop.
        Game.play(20000, () -> Game.board.state == 4 && Game.board.levelReady && !GameCanvas.loadingShown);
        Game.rest(5000);
        Game.park();
        GameCanvas.skipIntro = true;
    }

    /** The pattern with a piece at (8,1) of row 1, so that the level is not complete. */
    private static String[][] grid() {
        String[][] grid = Game.pattern();
        grid[1][8] = "P";
        return grid;
    }

    private static void tap(int col, int row) {
        Game.board.onPointerPressed(Game.x(col), Game.y(row));
    }

    private static int replaced(Cell[][] before) {
        int count = 0;
        // Compares by reference, so a slot counts when it holds a different Cell object, whatever
        // its kind.
        for (int row = 1; row < 9; row++)
            for (int col = 1; col < 9; col++)
                if (Game.board.cells[row][col] != before[row][col])
                    count++;
        return count;
    }

    private static Cell[][] cells() {
        Cell[][] copy = new Cell[10][];
        // A shallow copy: new row arrays holding the same Cell objects, which replaced compares by
        // reference.
        for (int row = 0; row < 10; row++)
            copy[row] = (Cell[]) Game.board.cells[row].clone();
        return copy;
    }

    @Test
    public void r01_runsOfThreeFourAndFiveScoreAndChargeTheAmulet() {
        String[][] grid = grid();
        for (int col = 1; col < 6; col++) {
            // Row 3 gets three 'p', row 5 four 'b' and row 7 five 'g', all from column 1. The
            // pattern's 'r' left just past each end stops every run at its length.
            grid[3][col] = col < 4 ? "p" : grid[3][col];
            grid[5][col] = col < 5 ? "b" : grid[5][col];
            grid[7][col] = "g";
        }
        Game.layout(grid);
        Game.board.amuletProgress = 0;
        BoardScreen.score = 0;
        Game.board.boardDirty = true;
        Game.board.update(0);
        // One update scores every run: 3 chips give 15, 4 give 40 and 5 give 75, and the popups
        // list them in that order. The 12 matched slots are 3 + 4 + 5.
        assertEquals(15 + 40 + 75, BoardScreen.score);
        assertEquals(Game.board.bonusA[0] + Game.board.bonusB[0], Game.board.amuletProgress);
        assertEquals("[15, 40, 75]", Game.board.popupValues.toString());
        int matched = 0;
        for (int row = 1; row < 9; row++)
            for (int col = 1; col < 9; col++)
                matched += Game.board.matched[row][col] ? 1 : 0;
        assertEquals(12, matched);

        grid = grid();
        for (int col = 1; col < 9; col++)
            grid[8][col] = "r";
        Game.layout(grid);
        BoardScreen.score = 0;
        Game.board.boardDirty = true;
        Game.board.update(0);
        assertEquals("a full row of eight", 8 * 30, BoardScreen.score);
    }

    @Test
    public void r02_aBoardWithoutARunListsTheSwapsThatMakeOne() {
        Game.layout(grid());
        BoardScreen.score = 0;
        Game.board.boardDirty = true;
        Game.board.update(0);
        assertEquals(0, BoardScreen.score);
        assertFalse(Game.board.busyAnim);
        // Each entry packs one swap as col1 << 24 | row1 << 16 | col2 << 8 | row2. The first is
        // the pattern's (3,1)-(3,2) move; the second moves the 'b' at column 8, row 7 down, making
        // three 'b' at the right end of row 8.
        assertTrue(Game.board.pairCells.contains(new Integer((3 << 24) + (1 << 16) + (3 << 8) + 2)));
        assertTrue(Game.board.pairCells.contains(new Integer((8 << 24) + (7 << 16) + (8 << 8) + 8)));
        assertEquals(0, Game.board.refillStage);
    }

    @Test
    public void r03_matchedChipsVanishAndTheCellsAboveFallIntoTheGap() {
        String[][] grid = grid();
        for (int col = 1; col < 4; col++)
            grid[8][col] = "p";
        Game.layout(grid);
        Cell[][] before = cells();
        Game.board.boardDirty = true;
        Game.settle();
        for (int col = 1; col < 4; col++) {
            // Three 'p' at the foot of columns 1-3 vanish. The chip above each is the same object
            // one row lower, drawn at row 8's y (180 here), and board[8][col] takes its kind. A
            // new chip of kind 10 or more fills row 1.
            assertSame(before[7][col], Game.board.cells[8][col]);
            assertEquals(180, Game.board.cells[8][col].pixelY);
            assertEquals(Game.board.cells[8][col].kind, Game.board.board[8][col]);
            assertTrue(Game.board.board[1][col] >= 10);
        }
    }

    @Test
    public void r04_aSwapWithoutARunGoesBack() {
        Game.layout(grid());
        Cell left = Game.board.cells[5][5], right = Game.board.cells[5][6];
        tap(5, 5);
        tap(6, 5);
        assertEquals(1, Game.board.swapState);
        Game.board.update(20);
        // After one 20 ms step the swap move has begun and pinned the cell, as moveTo does.
        assertTrue(left.pinned);
        Game.settle();
        // No run forms, so both objects end in their own slots, the left one back at x 160, and
        // the selection is empty.
        assertSame(left, Game.board.cells[5][5]);
        assertSame(right, Game.board.cells[5][6]);
        assertEquals(160, left.pixelX);
        assertEquals(left.kind, Game.board.board[5][5]);
        assertEquals(0, Game.board.selectCount);
    }

    @Test
    public void r05_aChainedChipLosesAChainAndThreeChainsHoldTheChipsAbove() {
        String[][] grid = grid();
        grid[8][1] = "p";
        // 'p2' is a 'p' with two chains, hold 30, and the chip above column 3 gets three chains,
        // hold 45.
        grid[8][2] = "p2";
        grid[8][3] = "p";
        grid[7][3] += "3";
        Game.layout(grid);
        Cell chained = Game.board.cells[8][2], holding = Game.board.cells[7][3];
        Game.board.boardDirty = true;
        Game.settle();
        // The chained 'p' is matched but stays, down to one chain (15). The chip with three chains
        // stays in row 7, and the slot under it is left empty, kind 1.
        assertSame(chained, Game.board.cells[8][2]);
        assertEquals(15, chained.hold);
        assertSame(holding, Game.board.cells[7][3]);
        assertEquals(1, Game.board.board[8][3]);
    }

    @Test
    public void r06_itemsAndPiecesAtTheBottomOfTheirColumnAreCollected() {
        String[][] grid = grid();
        String items = "PHKCTSX";
        // From column 1, row 8 gets a piece, hammer, life, colour stone, hourglass, swap and
        // stone, each at the bottom of its column.
        for (int col = 1; col < 8; col++)
            grid[8][col] = items.substring(col - 1, col);
        Game.layout(grid);
        BoardScreen b = Game.board;
        int[] before = { b.hammerCount, b.lives, b.freezeCount, b.bombCount, b.shuffleCount };
        Cell stone = b.cells[8][7];
        Game.settle();
        // goalCount counts both pieces the layout placed, but only the one at the foot of column 1
        // is collected; each of the five item counters grows by exactly one.
        assertEquals(1, b.collectedCount);
        assertEquals(2, b.goalCount);
        int[] after = { b.hammerCount, b.lives, b.freezeCount, b.bombCount, b.shuffleCount };
        for (int i = 0; i < 5; i++)
            assertEquals(before[i] + 1, after[i]);
        assertSame("a stone stays", stone, b.cells[8][7]);
    }

    @Test
    public void r07_selectionTakesNeighboursAndRefusesWhatCannotMove() {
        String[][] grid = grid();
        grid[3][3] = "X";
        grid[3][4] = "Z";
        grid[3][5] += "1";
        grid[3][6] = ".";
        Game.layout(grid);
        BoardScreen b = Game.board;
        for (int col = 3; col < 7; col++)
            tap(col, 3);
        assertEquals("stones, specials, chained and empty cells", 0, b.selectCount);
        tap(2, 2);
        tap(4, 2);
        assertEquals("not a neighbour: a new first pick", 2, b.selectCount);
        assertEquals(4, b.selectedCoords[0]);
        tap(4, 2);
        assertEquals("the same cell again cancels", 0, b.selectCount);
        tap(5, 5);
        tap(5, 6);
        assertEquals(1, b.swapState);
        Game.settle();

        b.shuffleCount = 1;
        // A tap at (288, 20) with one shuffle in stock turns on swap mode.
        b.onPointerPressed(288, 20);
        assertTrue(b.swapMode);
        Cell first = b.cells[1][1], last = b.cells[8][8];
        // In swap mode the two corners swap although they are not neighbours, and the shuffle is
        // spent.
        tap(1, 1);
        tap(8, 8);
        assertEquals(1, b.swapState);
        Game.settle();
        assertSame("swap mode keeps a swap without a run", first, b.cells[8][8]);
        assertSame(last, b.cells[1][1]);
        assertEquals(0, b.shuffleCount);
        assertFalse(b.swapMode);
    }

    @Test
    public void r08_theBonusesSpendTheirCountsAndRefuseWithoutThem() {
        BoardScreen b = Game.board;
        Game.layout(grid());
        b.freezeCount = 1;
        // A tap at (32, 20) with one freeze turns on clear mode. The tap on (3,1), a red chip of
        // kind 10, then removes every red chip.
        b.onPointerPressed(32, 20);
        assertTrue(b.clearMode);
        Cell[][] before = cells();
        tap(3, 1);
        // Two 20 ms steps start the beam, so the swap-mode tap lands while the board is busy.
        b.update(20);
        b.update(20);
        b.shuffleCount = 1;
        b.onPointerPressed(288, 20);
        assertFalse("no swap mode while the beam runs", b.swapMode);
        Game.settle();
        assertEquals(0, b.freezeCount);
        assertFalse(b.isBusy());
        for (int row = 1; row < 9; row++)
            for (int col = 1; col < 9; col++)
                if (before[row][col].kind == 10)
                    for (int r = 1; r < 9; r++)
                        for (int c = 1; c < 9; c++)
                            assertNotSame("every red chip is gone", before[row][col], b.cells[r][c]);
        b.onPointerPressed(32, 20);
        assertFalse(b.clearMode);

        b.bombCount = 1;
        int time = b.timeRemaining;
        // Two taps at (96, 20) spend the bomb count and add levelTimes[0] * 500 ms to the clock.
        b.onPointerPressed(96, 20);
        b.onPointerPressed(96, 20);
        assertEquals(time + b.levelTimes[0] * 500, b.timeRemaining);
        assertEquals(0, b.bombCount);

        b.hammerCount = 0;
        b.onPointerPressed(224, 20);
        assertFalse("no hammer, no hammer mode", b.hammerMode);

        Game.layout(grid());
        b.amuletProgress = 65535;
        // Key 48, the '0' key, fires the amulet only at 65536. Firing resets progress to 0 and
        // arms a bomb, which once settled has given at least 14 slots new cells.
        b.onKeyPressed(48, 0);
        assertFalse("the amulet fires only when full", b.bombArmed);
        b.amuletProgress = 65536;
        b.onKeyPressed(48, 0);
        assertTrue(b.bombArmed);
        assertEquals(0, b.amuletProgress);
        before = cells();
        Game.settle();
        assertFalse(b.bombArmed);
        assertTrue(replaced(before) >= 14);
    }

    @Test
    public void r09_aHintRunsAfterTenIdleSecondsAndABoardWithoutMovesIsReshuffled() {
        BoardScreen b = Game.board;
        Game.layout(grid());
        b.boardDirty = true;
        b.update(0);
        b.timerRunning = true;
        // Two 5000 ms steps make ten idle seconds without a hint, and the next 20 ms starts it.
        b.update(5000);
        b.update(5000);
        assertFalse(b.trailActive);
        b.update(20);
        assertTrue(b.trailActive);

        // The plain pattern, with only a piece added in row 1, has no run and no move. The board
        // therefore starts a reshuffle (refillStage 1) that settles with moves and the same Cell
        // object in every slot.
        String[][] grid = new String[9][9];
        for (int row = 1; row < 9; row++)
            for (int col = 1; col < 9; col++)
                grid[row][col] = String.valueOf("rgbyp".charAt((col + 2 * row) % 5));
        grid[1][8] = "P";
        Game.layout(grid);
        Cell[][] before = cells();
        b.boardDirty = true;
        b.update(0);
        assertEquals(0, b.pairCells.size());
        assertEquals(1, b.refillStage);
        Game.settle();
        assertEquals(0, b.refillStage);
        assertTrue(b.pairCells.size() > 0);
        assertEquals("the reshuffle keeps the cells", 0, replaced(before));
    }

    @Test
    public void r10_chapterMarkersAdvanceTheChapterAndTheLastLevelStartsANewRound() {
        BoardScreen b = Game.board;
        // Starting level 5 moves on to level 6 and chapter 1, with chip frame 0 and sprite 2
        // loaded.
        GameCanvas.selectedLevel = 5;
        b.startLevel();
        assertEquals(6, GameCanvas.selectedLevel);
        assertEquals(1, GameCanvas.chapter);
        assertEquals(0, b.chipFrame);
        assertNotNull(b.sprites[2]);
        // After level 53 the message is text 40, wrapped to 320 less boxBorderW[1]. Closing it
        // starts level 0 of round 1, chapter 0.
        GameCanvas.selectedLevel = 53;
        b.startLevel();
        b.update(0);
        assertTrue(GameCanvas.messageShowing);
        assertEquals(Strings.instance.wrap(0, ResourceStore.getText(40, GameCanvas.textStrings), 320 - GameCanvas.boxBorderW[1]), GameCanvas.textLines);
        GameCanvas.messageShowing = false;
        b.update(0);
        assertEquals(0, GameCanvas.selectedLevel);
        assertEquals(0, GameCanvas.chapter);
        assertEquals(1, GameCanvas.round);
        assertEquals(4, b.state);
    }

    @Test
    public void r11_theTimerWarnsOnceWithAMinuteLeft() {
        BoardScreen b = Game.board;
        GameCanvas.skipIntro = false;
        Game.layout(grid());
        b.timerRunning = true;
        // From 60010 ms, 5 ms leaves 60005, still above a minute. The next 20 ms passes it,
        // raising the warning with text 26, and a further step shows no second message.
        b.timeRemaining = 60010;
        b.update(5);
        assertFalse(b.timeWarned);
        b.update(20);
        assertTrue(b.timeWarned);
        assertEquals(Strings.instance.wrap(0, ResourceStore.getText(26, GameCanvas.textStrings), 256 - GameCanvas.boxBorderW[0]), GameCanvas.textLines);
        GameCanvas.messageShowing = false;
        b.update(20);
        assertFalse("once", GameCanvas.messageShowing);
    }
}
