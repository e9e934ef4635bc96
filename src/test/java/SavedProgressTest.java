/*
 * Plays into a level in German, sets up a board with goals, held cells and chosen counts, score
 * and time, and leaves through the pause menu so that all of it is saved. It then clears
 * GameCanvas's static copies of the saved settings and progress and builds a new GameCanvas, which
 * must read them back from storage. Two updates bring its board screen to state 4 with the same
 * cells, goals, holds and counts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Job 16: what a game left in the middle of a level saved comes back when the MIDlet starts again. */
public class SavedProgressTest {
    @Test
    public void aLevelLeftMidPlayComesBackAfterARestart() throws Exception {
        Game.firstRunToMenu();
        // The keys walk to the language setting and pick index 3, which the next asserts show to
        // be German.
        Game.key(Game.RIGHT, Game.FIRE, Game.DOWN, Game.RIGHT, Game.DOWN, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.DOWN, Game.RIGHT, Game.DOWN, Game.FIRE);
        assertEquals("Deutsch", ResourceStore.getText(3, GameCanvas.textStrings));
        assertEquals("Spielen", ResourceStore.getText(147, GameCanvas.textStrings));
        Game.key(Game.LEFT, Game.FIRE);
        Game.skipToLevel();
        Game.rest(5000);

        Game.park();
        BoardScreen b = Game.board;
        String[][] grid = Game.pattern();
        // The two P cells come back as two goals, with cells[2][6] holding goal index 2.
        grid[1][8] = "P";
        grid[2][6] = "P";
        // A digit appended to a pattern entry gives that cell a hold; the restored cells show 2
        // becoming 30 and 4 becoming 60.
        grid[4][4] += "2";
        grid[6][2] += "4";
        Game.layout(grid);
        b.lives = 2;
        b.hammerCount = 2;
        b.bombCount = 1;
        b.shuffleCount = 3;
        b.freezeCount = 4;
        BoardScreen.score = 777;
        b.timeRemaining = 123000;
        Game.unpark();
        Thread.sleep(100);
        // SOFT_RIGHT, then the same keys that PlayTest's leaveToMenu uses, which save the level.
        Game.key(Game.SOFT_RIGHT, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE, Game.LEFT, Game.FIRE);
        Game.waitFor(5000, () -> Game.menu.state == 3);
        // Each row is copied as it was when the level was left, so the later comparison does not
        // rely on the old board object.
        byte[][] kinds = new byte[10][];
        for (int row = 0; row < 10; row++)
            kinds[row] = (byte[]) b.board[row].clone();

        Game.park();
        // Every static that the constructor should fill is set to a value no save holds, so the
        // asserts below pass only if the values come back from storage.
        GameCanvas.languageIndex = -1;
        GameCanvas.queueMode = 0;
        GameCanvas.skipIntro = false;
        GameCanvas.savedScore = 0;
        GameCanvas.savedLives = GameCanvas.savedHammerCount = GameCanvas.savedBombCount = GameCanvas.savedShuffleCount = GameCanvas.savedFreezeCount = 0;
        GameCanvas.savedTimeRemaining = 0;
        GameCanvas.savedGoalCount = 0;
        GameCanvas.progressSlotsA = GameCanvas.progressSlotsB = null;
        Arrays.fill(GameCanvas.unlockFlags, false);
        GameCanvas.firstRun = true;
        GameCanvas restarted = new GameCanvas(GameCanvas.midlet);
        assertEquals(3, GameCanvas.languageIndex);
        assertEquals(3, restarted.menuScreen.menuData[4][1][1]);
        assertEquals(1, GameCanvas.queueMode);
        assertTrue(GameCanvas.skipIntro);
        assertEquals(777, GameCanvas.savedScore);
        assertEquals(2, GameCanvas.savedLives);
        assertEquals(123000, GameCanvas.savedTimeRemaining);
        assertTrue("the first tip was shown", GameCanvas.unlockFlags[2]);
        assertFalse(GameCanvas.firstRun);

        BoardScreen continued = restarted.boardScreen;
        // Two updates are enough for the restored board screen to reach state 4.
        continued.update(0);
        continued.update(0);
        assertEquals(4, continued.state);
        for (int row = 1; row < 9; row++)
            for (int col = 1; col < 9; col++)
                assertEquals(kinds[row][col], continued.board[row][col]);
        assertEquals(2, continued.cells[2][6].goalIndex);
        assertEquals(30, continued.cells[4][4].hold);
        assertEquals(60, continued.cells[6][2].hold);
        assertEquals(2, continued.goalCount);
        int[] counts = { continued.lives, continued.hammerCount, continued.bombCount, continued.shuffleCount, continued.freezeCount };
        assertEquals("[2, 2, 1, 3, 4]", Arrays.toString(counts));
        assertEquals(777, BoardScreen.score);
        assertEquals(123000, continued.timeRemaining);
    }
}
