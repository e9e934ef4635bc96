/*
 * Drives one game through the menu with simulated keys and taps, checking screen, menu and board
 * state as it goes. The tests run in name order, p01 to p09, and share a single game through
 * static state on Game, GameCanvas and BoardScreen, so each test starts where the one before it
 * stopped and none can run alone. Board tests freeze play with Game.park, lay out a grid from
 * Game.pattern, then call Game.unpark before tapping.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 9-15 and 17: a game played from the menu, in order on one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * Waits for the board to settle, then presses SOFT_RIGHT; the asserts require screen 0 with
     * menu state 9, the state that the later tests treat as the pause menu.
     */
    private static void pause() throws Exception {
        Game.rest(5000);
        Game.key(Game.SOFT_RIGHT);
        assertEquals(0, GameCanvas.screenState);
        assertEquals(9, Game.menu.state);
    }

    /**
     * From that menu, four DOWNs select the fifth entry, FIRE opens it, and LEFT then FIRE answers
     * its question; the method returns once menu state 3 shows. p06 reads the record store right
     * after this, so this path writes the save.
     */
    private static void leaveToMenu() throws Exception {
        pause();
        Game.key(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE, Game.LEFT, Game.FIRE);
        Game.waitFor(5000, () -> GameCanvas.screenState == 0 && Game.menu.state == 3);
    }

    @Test
    public void p01_newGameOnAFirstRunStartsAtOnce() throws Exception {
        // On a first run, FIRE on the menu goes straight to screen 1 with no question, unlike p07
        // where a save already exists.
        Game.firstRunToMenu();
        Game.key(Game.FIRE);
        assertEquals(1, GameCanvas.screenState);
        Game.waitFor(3000, () -> GameCanvas.effectActive && GameCanvas.effectGroup == 1);
    }

    @Test
    public void p02_storyAndMapStepsShowTheirCaptionsAndSkip() throws Exception {
        Game.waitFor(3000, () -> GameCanvas.effectReady);
        assertEquals(Strings.instance.wrap(0, ResourceStore.getText(6, GameCanvas.textStrings), 296), GameCanvas.textLines);
        Game.key(Game.FIRE);
        Game.waitFor(1000, () -> GameCanvas.effectStep == 2 && GameCanvas.effectReady);
        Game.key(Game.FIRE);
        // The sleep is well under a second, so this FIRE lands inside the window in which a second
        // skip is ignored, and effectStep must still be 2.
        Thread.sleep(100);
        assertEquals("a second skip within a second is ignored", 2, GameCanvas.effectStep);
        Set<Integer> groups = new TreeSet<Integer>();
        // A one-element array lets the lambda set the flag, because Java lambdas capture only
        // effectively final locals.
        boolean[] map = { false };
        Game.waitFor(40000, () -> {
            if (GameCanvas.effectActive && GameCanvas.effectReady) {
                groups.add((int) GameCanvas.effectGroup);
                map[0] |= GameCanvas.effectKind == 8;
                // Taps to skip only when more than 1.1 s has passed since the last key, which
                // keeps each tap outside the one-second window checked above.
                if (System.currentTimeMillis() - GameCanvas.lastKeyTime > 1100)
                    Game.canvas.pointerPressed(160, 120);
            }
            // Done once board state 4 is ready and no effect is running, the same condition p07
            // waits for before checking the board.
            return Game.board.state == 4 && Game.board.levelReady && !GameCanvas.effectActive;
        });
        // A TreeSet keeps the groups sorted, so the string does not depend on the order in which
        // they appeared.
        assertEquals("[1, 2, 4]", groups.toString());
        assertTrue(map[0]);
    }

    @Test
    public void p03_aTipShowsOnceInABoxScrollsAndClosesAfterHalfASecond() throws Exception {
        Game.waitFor(5000, () -> GameCanvas.messageShowing);
        assertTrue(Game.board.levelTipShown);
        assertEquals(0, GameCanvas.boxStyle);
        // The expected tip is wrapped to 256 minus the border width of box style 0.
        assertEquals(Strings.instance.wrap(0, ResourceStore.getText(113, GameCanvas.textStrings), 256 - GameCanvas.boxBorderW[0]), GameCanvas.textLines);
        int scroll = GameCanvas.textScroll;
        Thread.sleep(100);
        assertTrue(GameCanvas.textScroll > scroll);
        Game.key(Game.FIRE);
        assertTrue("FIRE within 0.5 s leaves it open", GameCanvas.messageShowing);
        // The first FIRE came about 100 ms after opening; with this sleep the next one comes after
        // more than half a second, so it closes the box.
        Thread.sleep(450);
        Game.key(Game.FIRE);
        assertFalse(GameCanvas.messageShowing);
    }

    @Test
    public void p04_aSwapThatMatchesScoresClearsTheRunAndRefills() throws Exception {
        Game.rest(5000);
        // Parking stops play, so the layout and the cells captured below are not changed before
        // the taps.
        Game.park();
        String[][] grid = Game.pattern();
        grid[1][6] = "P";
        Game.layout(grid);
        // These cells should be cleared; after the refill each position in row 1 must hold a
        // different Cell object.
        Cell[] run = { Game.board.cells[1][1], Game.board.cells[1][2], Game.board.cells[2][3] };
        int score = BoardScreen.score;
        Game.unpark();
        // Swapping row 1 and row 2 in column 3 moves cells[2][3] up beside cells[1][1] and
        // cells[1][2], which forms the three-cell run.
        Game.tap(Game.x(3), Game.y(1));
        Game.tap(Game.x(3), Game.y(2));
        // A three-cell run is expected to add at least 15 points and show a popup of exactly 15.
        Game.play(3000, () -> BoardScreen.score >= score + 15);
        assertTrue(Game.board.popupValues.contains(new Integer(15)));
        Game.rest(5000);
        for (int col = 1; col < 4; col++) {
            assertTrue(Game.board.board[1][col] >= 10);
            for (int i = 0; i < 3; i++)
                assertNotSame(run[i], Game.board.cells[1][col]);
        }
    }

    @Test
    public void p05_theHammerFromTheBonusBarSmashesABlock() throws Exception {
        Game.park();
        String[][] grid = Game.pattern();
        grid[1][6] = "P";
        Game.layout(grid);
        Cell centre = Game.board.cells[5][5];
        // With a single hammer, a count of 0 afterwards proves that the tap on the block used it.
        Game.board.hammerCount = 1;
        Game.unpark();
        // Pixel position of the hammer in the bonus bar; tapping it with a hammer left turns on
        // hammerMode.
        Game.tap(224, 20);
        assertTrue(Game.board.hammerMode);
        Game.tap(Game.x(5), Game.y(5));
        Game.play(3000, () -> Game.board.hammerCount == 0);
        Game.rest(5000);
        assertNotSame(centre, Game.board.cells[5][5]);
    }

    @Test
    public void p06_thePauseMenuResumesRestartsAndLeavesWithASave() throws Exception {
        pause();
        Game.key(Game.FIRE);
        Game.waitFor(2000, () -> GameCanvas.screenState == 1 && Game.board.state == 4);
        // A tap near the bottom right corner of the screen.
        Game.tap(300, 230);
        assertEquals("a tap at the bottom right pauses", 9, Game.menu.state);
        Game.key(Game.DOWN, Game.FIRE);
        Game.waitFor(2000, () -> GameCanvas.screenState == 1);
        // A restart with plenty of time left resets timeRemaining to timeStart at once.
        assertEquals("restarts at once with time to spare", Game.board.timeStart, Game.board.timeRemaining);
        // A quarter of the start time is below half, so the next restart must ask first and show
        // menu state 6.
        Game.board.timeRemaining = Game.board.timeStart / 4;
        Thread.sleep(50);
        pause();
        Game.key(Game.DOWN, Game.FIRE);
        assertEquals("with less than half the time left it asks", 6, Game.menu.state);
        int lives = Game.board.lives;
        // Confirming the restart costs one life, and that reduced count is what leaveToMenu saves.
        Game.key(Game.LEFT, Game.FIRE);
        Game.waitFor(2000, () -> GameCanvas.screenState == 1);
        assertEquals(lives - 1, Game.board.lives);
        leaveToMenu();
        // Byte 9 of the "CoA Storage" record holds the lives count.
        assertEquals(lives - 1, ResourceStore.load("CoA Storage")[9]);
    }

    @Test
    public void p07_continueRestoresTheLevelAndANewGameAsksFirst() throws Exception {
        // Cloned before any key is pressed, so a later save cannot change the copy that the board
        // is compared against.
        byte[] saved = (byte[]) GameCanvas.progressSlotsA.clone();
        // With a save present, FIRE opens menu state 7 instead of starting; DOWN then FIRE picks
        // continue.
        Game.key(Game.FIRE);
        assertEquals(7, Game.menu.state);
        Game.key(Game.DOWN, Game.FIRE);
        Game.play(10000, () -> Game.board.state == 4 && Game.board.levelReady && !GameCanvas.loadingShown);
        // Only rows and columns 1 to 8 are compared; the save keeps each at row*10+col, so row 2,
        // column 3 is byte 23.
        for (int row = 1; row < 9; row++)
            for (int col = 1; col < 9; col++)
                assertEquals(saved[row * 10 + col], Game.board.board[row][col]);
        leaveToMenu();
        // With a save present, choosing a new game asks first (state 8); LEFT then FIRE confirms,
        // and the game restarts with firstRun set and savedScore at 0.
        Game.key(Game.FIRE, Game.RIGHT, Game.DOWN, Game.FIRE);
        assertEquals("overwrite the save?", 8, Game.menu.state);
        Game.key(Game.LEFT, Game.FIRE);
        assertEquals(1, GameCanvas.screenState);
        assertTrue(GameCanvas.firstRun);
        assertEquals(0, GameCanvas.savedScore);
        Game.skipToLevel();
    }

    @Test
    public void p08_aCompleteLevelShowsItsResultsAndTheNextLevelFollows() throws Exception {
        Game.rest(5000);
        Game.park();
        String[][] grid = Game.pattern();
        // Puts P in row 7, columns 4 to 6, and leaves row 8 under them empty; the test then makes
        // no swap and only waits for board state 5.
        for (int col = 4; col < 7; col++) {
            grid[7][col] = "P";
            grid[8][col] = ".";
        }
        Game.layout(grid);
        Game.unpark();
        Game.play(10000, () -> Game.board.state == 5);
        // Finishing with time left earns a time bonus, and the final score is saved.
        assertTrue(BoardScreen.timeBonusPoints > 0);
        assertEquals(BoardScreen.score, GameCanvas.savedScore);
        Game.key(Game.FIRE);
        assertEquals(10, Game.menu.state);
        // Level 1 is selected both on the results menu (state 10) and after moving on to the next
        // level.
        assertEquals(1, GameCanvas.selectedLevel);
        Game.key(Game.FIRE);
        Game.skipToLevel();
        assertEquals(1, GameCanvas.selectedLevel);
    }

    @Test
    public void p09_timeOutCostsALifeAndTheLastOneEndsTheGame() throws Exception {
        Game.rest(5000);
        int lives = Game.board.lives;
        // A small time with the timer running makes the timeout come within the three-second wait.
        Game.board.timeRemaining = 20;
        Game.board.timerRunning = true;
        Game.play(3000, () -> Game.board.timeoutShown);
        assertEquals(Strings.instance.wrap(0, ResourceStore.getText(29, GameCanvas.textStrings), 256 - GameCanvas.boxBorderW[0]), GameCanvas.textLines);
        Game.closeMessage();
        Game.waitFor(2000, () -> Game.board.lives == lives - 1);
        // Losing a life to a timeout refills the timer to timeStart.
        assertEquals(Game.board.timeStart, Game.board.timeRemaining);
        // With one life left, the second timeout shows text 34 instead of 29 and then goes back to
        // menu state 3.
        Game.board.lives = 1;
        Game.board.timeRemaining = 20;
        Game.board.timerRunning = true;
        Game.play(3000, () -> Game.board.timeoutShown);
        assertEquals(Strings.instance.wrap(0, ResourceStore.getText(34, GameCanvas.textStrings), 256 - GameCanvas.boxBorderW[0]), GameCanvas.textLines);
        Game.closeMessage();
        Game.waitFor(5000, () -> GameCanvas.screenState == 0 && Game.menu.state == 3);
        assertTrue("the next game starts at the chapter's start", GameCanvas.firstRun);
    }
}
