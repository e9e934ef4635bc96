/**
 * One board cell: its kind, the chains that hold it, and its moves on screen (a fall, a swap and
 * the vanish of a match). Rows and columns are board slots, pixelX and pixelY where it is drawn.
 */
final class Cell {
    /**
     * Pixel origin of slot (1, 1): slots count from 1, so column c is drawn at areaX + (c - 1) *
     * cellW.
     */
    static int areaX;

    static int areaY;

    /**
     * cellH also sets the speed on both axes: with cellH 20, a 20 ms update moves 20 * 20 / 40 =
     * 10 pixels.
     */
    static int cellW;

    static int cellH;

    // chips_die.png holds this many vanish frames, each shown for FRAME_TIME ms.
    static final byte VANISH_FRAMES = 4;

    static final int FRAME_TIME = 60;

    // A move covers one slot in MOVE_TIME ms.
    static final int MOVE_TIME = 40;

    byte kind;

    /**
     * 15 per chain; a vanish while it is above zero takes 15 off instead of removing the cell.
     */
    byte hold;

    byte goalIndex;

    // What a save keeps of the cell beside its kind: the goal index of a piece, the hold of any other.
    byte offset;

    byte frame;

    byte landKind;

    int targetCol;

    int homeRow;

    int pixelX;

    int pixelY;

    int destX;

    int destY;

    short delay;

    int frameTime;

    boolean moving;

    boolean vanishing;

    /**
     * Only init clears collected and landed, and update returns true while either is set.
     */
    boolean collected;

    boolean landed;

    // Set when a move ends: the slot the cell now rests in takes its kind (BoardScreen copies it).
    boolean changed;

    boolean plain;

    boolean pinned;

    static void setArea(int x, int y, int width, int height) {
        areaX = x;
        areaY = y;
        cellW = width;
        cellH = height;
    }

    /**
     * Resets every flag and timer so a Cell can be reused; pixel and destination start on the same
     * slot, so the cell rests.
     */
    void init(byte kind, int col, int row, byte hold) {
        this.kind = kind;
        this.hold = hold;
        offset = hold;
        goalIndex = 0;
        targetCol = col;
        homeRow = row;
        pixelX = destX = areaX + (col - 1) * cellW;
        pixelY = destY = areaY + (row - 1) * cellH;
        delay = 0;
        frame = 0;
        frameTime = 0;
        landKind = 0;
        moving = false;
        vanishing = false;
        collected = false;
        landed = false;
        changed = false;
        pinned = false;
    }

    /**
     * Starts a move straight down by that many slots from the row the cell rests on.
     */
    void fall(int rows) {
        // The column stays, so the move is vertical: a cell on row 3 given fall(2) heads for areaY
        // + 4 * cellH.
        homeRow += rows;
        destY = areaY + (homeRow - 1) * cellH;
        moving = true;
        offset = (kind == 2) ? goalIndex : hold;
    }

    /**
     * Starts the swap move into a neighbour's slot; the cell stays pinned until the board swaps it.
     */
    void moveTo(int col, int row) {
        targetCol = col;
        homeRow = row;
        destX = areaX + (col - 1) * cellW;
        destY = areaY + (row - 1) * cellH;
        moving = true;
        pinned = true;
    }

    /**
     * Advances the delay, the move and the vanish. A vanishing cell that is held loses one chain
     * instead and reports landed; a cell whose move ends reports changed. True while anything
     * still moves or waits for the board.
     */
    boolean update(long delta) {
        offset = (kind == 2) ? goalIndex : hold;
        if (vanishing) {
            if (hold > 0) {
                hold -= 15;
                landKind = hold;
                landed = true;
                vanishing = false;
            } else if ((frameTime += delta) >= FRAME_TIME) {
                // The remainder is dropped, so an update shows at most one new frame and the
                // vanish lasts at least 4 * 60 = 240 ms.
                frameTime = 0;
                if (++frame == VANISH_FRAMES) {
                    frame = 0;
                    vanishing = false;
                    collected = true;
                }
            }
        } else if (moving) {
            if (delay > 0) {
                // The update that brings delay to zero does not move yet.
                delay = (short) (delay > delta ? delay - delta : 0);
            } else {
                int step = (int) delta * cellH / MOVE_TIME;
                pixelX = approach(pixelX, destX, step);
                pixelY = approach(pixelY, destY, step);
                // Both axes must arrive; changed rises in the update that ends the move.
                moving = (pixelX != destX || pixelY != destY);
                changed = !moving;
            }
        }
        return moving || vanishing || collected || landed || changed;
    }

    /**
     * Clamps to the target, so a cell never overshoots it.
     */
    private static int approach(int from, int to, int step) {
        if (from < to)
            return (from + step > to) ? to : from + step;
        return (from - step < to) ? to : from - step;
    }
}
