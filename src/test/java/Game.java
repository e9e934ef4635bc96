/*
 * Runs the game headless at 320 by 240 and drives it from the test thread. start picks up the
 * canvas and its two screens. key and tap feed input to the canvas with a 40 ms pause after each,
 * while waitFor, play and rest poll game state against a timeout. park and unpark switch
 * GameCanvas.screenState so a test can update the board itself. layout writes a board straight
 * into BoardScreen's arrays, and settle runs board.update until it rests.
 */
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Runs SimpleMidlet in MicroEmulator's headless mode, as the host starts it, and plays it through
 * the canvas's key and pointer methods. The game keeps its state in statics, so each test class
 * runs in a JVM of its own with one game.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameCanvas canvas;

    static MenuScreen menu;

    static BoardScreen board;

    static void start() throws Exception {
        // --usesystemclassloader loads the MIDlet through the test's own class loader, so the game
        // classes whose statics the tests read are the ones the emulator runs.
        Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "320", "240", "SimpleMidlet" });
        waitFor(5000, () -> GameCanvas.instance != null);
        canvas = GameCanvas.instance;
        menu = canvas.menuScreen;
        board = canvas.boardScreen;
    }

    static void waitFor(long millis, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            // The condition is checked before the deadline, so a wait fails only while it is still
            // false; it polls every 10 ms.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static void key(int... codes) throws InterruptedException {
        for (int code : codes) {
            canvas.keyPressed(code);
            Thread.sleep(40);
        }
    }

    static void tap(int x, int y) throws InterruptedException {
        canvas.pointerPressed(x, y);
        Thread.sleep(40);
    }

    /** From the start to the main menu on a first run: English, no sound. */
    static void firstRunToMenu() throws Exception {
        start();
        waitFor(20000, () -> menu.state == 1 && menu.paintable && !GameCanvas.loadingShown);
        // DOWN then FIRE confirms the language as it stands, and the last FIRE answers the sound
        // question; state 3 is the main menu.
        key(DOWN, FIRE, FIRE);
        waitFor(1000, () -> menu.state == 3);
    }

    /** Skips the story and map steps with a tap a second until the level plays. */
    static void skipToLevel() throws Exception {
        waitFor(40000, () -> {
            // Taps the screen centre only while an effect runs and 1100 ms have passed since
            // GameCanvas.lastKeyTime.
            if (GameCanvas.effectActive && System.currentTimeMillis() - GameCanvas.lastKeyTime > 1100)
                canvas.pointerPressed(160, 120);
            return GameCanvas.screenState == 1 && board.state == 4 && board.levelReady && !GameCanvas.effectActive && !GameCanvas.loadingShown;
        });
    }

    /** Closes the message that shows once it may be closed. */
    static void closeMessage() throws Exception {
        waitFor(3000, () -> GameCanvas.messageShowing);
        Thread.sleep(550);
        key(FIRE);
        waitFor(1000, () -> !GameCanvas.messageShowing);
    }

    /** Stops the game loop from updating either screen, so a test can change the board. */
    static void park() throws InterruptedException {
        GameCanvas.screenState = 2;
        Thread.sleep(60);
    }

    static void unpark() {
        GameCanvas.screenState = 1;
    }

    /**
     * A board with no run: the chip at row r, column c has colour (c + 2r) % 5, changed so that
     * swapping (3,1) with (3,2) lines up three 'y' in row 1, and the rows 5 and 8 have a move at
     * their right end. grid[row][col], 1-8.
     */
    static String[][] pattern() {
        String[][] grid = new String[9][9];
        for (int row = 1; row < 9; row++)
            for (int col = 1; col < 9; col++)
                grid[row][col] = String.valueOf("rgbyp".charAt((col + 2 * row) % 5));
        grid[1][2] = "y";
        grid[2][3] = "y";
        grid[5][7] = "g";
        grid[8][7] = "b";
        return grid;
    }

    /**
     * Lays the board out from tokens: r g b y p the chips 10-14, a digit after a chip its chains
     * (1 = 15 ...), . empty, P a piece, H hammer, T hourglass, K life, C colour stone, S swap,
     * X stone, Z special. Every cell rests in its slot.
     */
    static void layout(String[][] grid) {
        String kinds = ".PHTKCSXZrgbyp";
        board.goalCount = 0;
        board.collectedCount = 0;
        for (int row = 1; row < 9; row++)
            for (int col = 1; col < 9; col++) {
                String token = grid[row][col];
                // The token's place in kinds plus one is the kind: '.' is 1, 'P' is 2, and 'r' to
                // 'p' are 10 to 14.
                byte kind = (byte) (1 + kinds.indexOf(token.charAt(0)));
                Cell cell = new Cell();
                // One digit after the kind, times 15: 'p2' holds 30.
                cell.init(kind, col, row, (byte) (token.length() > 1 ? 15 * (token.charAt(1) - '0') : 0));
                // Pieces are numbered 1, 2 ... row by row, so goalCount ends as the number of
                // pieces.
                if (kind == 2)
                    cell.goalIndex = ++board.goalCount;
                board.board[row][col] = kind;
                board.cells[row][col] = cell;
                board.matched[row][col] = false;
                board.columnBottoms[col] = 8;
            }
        // Clears motion, selection, swap, refill and popups so the next update sees only this
        // board. Tests set boardDirty themselves when the layout is to be checked for runs.
        board.busyAnim = false;
        board.boardDirty = false;
        board.selectCount = 0;
        board.swapState = 0;
        board.selectedCoords[0] = -1;
        board.selectedCoords[1] = -1;
        board.refillStage = 0;
        board.popupValues.removeAllElements();
        board.popupPositions.removeAllElements();
        board.popupTimers.removeAllElements();
    }

    /** Where a tap hits board slot (col, row). */
    static int x(int col) {
        // Column 1 maps to x 90 and column 8 to 230, 20 pixels per slot; y(1) is 50 and y(8) is
        // 190.
        return 70 + 20 * col;
    }

    static int y(int row) {
        return 30 + 20 * row;
    }

    /** Waits while the game plays on, closing each message as a player would. */
    static void play(long millis, BooleanSupplier done) throws InterruptedException {
        waitFor(millis, () -> {
            // Closes any message that has shown for more than 600 ms, on every poll.
            if (GameCanvas.messageShowing && System.currentTimeMillis() - GameCanvas.messageStartTime > 600)
                canvas.keyPressed(FIRE);
            return done.getAsBoolean();
        });
    }

    /** Waits until the board has rested for 100 ms with no message. */
    static void rest(long millis) throws InterruptedException {
        // Held in an array so the lambda can write it. 0 marks the board as not resting, and any
        // motion starts the 100 ms over.
        long[] since = { 0 };
        play(millis, () -> {
            boolean still = !GameCanvas.messageShowing && !board.busyAnim && !board.boardDirty && board.swapState == 0;
            if (!still || since[0] == 0)
                since[0] = still ? System.currentTimeMillis() : 0;
            return still && System.currentTimeMillis() - since[0] > 100;
        });
    }

    /** Runs the board's own update in steps of 20 ms until it rests for five steps, at most 10 s. */
    static void settle() {
        int still = 0;
        // 500 steps of 20 ms make the 10 s limit. One busy step sets the quiet count back to 0,
        // and a board that never rests simply ends the loop.
        for (int i = 0; i < 500 && still < 5; i++) {
            board.update(20);
            still = (!board.busyAnim && !board.boardDirty && board.swapState == 0) ? still + 1 : 0;
        }
    }
}
