import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * The ball board: rows x cols cells in hexagonal rows, every other row shifted by half a cell.
 * A cell holds a ball value (colour 0-6, 600 + colour for the item ball) or -1979.
 * Queues hold cell indexes (row * cols + col).
 */
final class Board {
    int rows;
    int cols;
    int[][] grid;
    /** Rows that generate() fills. */
    int lineCount;
    /** Balls still to pop from popQueue. */
    int popCount;
    int[] columnOffsets;
    int shotCount;
    /** Row 0 is a shifted row. */
    boolean oddRowFirst;
    /** The shooter is due a ball from the launcher. */
    boolean shotPending;
    int nextBall;
    int comboCount;
    /** Cell of the item ball, -1 for none. */
    int specialCell;
    int nextSpecial;
    int specialTimer;
    int bonusCount;
    int lastGroupSize;
    int placedCount;
    /** Balls added by new rows. */
    int addedCount;
    /** Balls removed this level. */
    int progress;
    int multiplier;
    int[] popQueue;
    int[] fallQueue;
    int[] checkQueue;
    int[] visitQueue;
    /** Balls on the board per colour. */
    int[] colorCounts;
    /** Colours of this level. */
    int[] colorQueue;
    int[] cellFrames;
    boolean dirty;
    boolean overflow;
    boolean rising;
    boolean dropping;
    boolean dropDone;
    /** Cell the last ball landed in. */
    int x;
    int y;
    int mode;
    int left;
    int top;
    int leftWall;
    int rightWall;
    int cellWidth;
    int rowHeight;
    int centerX;
    int centerY;
    int ballCount;
    int shakeTick;
    int fuseCell;
    /** The lowest ball is near the bottom. */
    boolean warning;
    int lineTop;
    int dropTick;
    int dropStart;
    int dropRow;
    int dropCol;
    int dropShiftX;
    int dropHeight;
    int dropLift;

    /**
     * Geometry from the cell size and column count, empty queues, no pops; a ball is due.
     */
    final void reset() {
        this.cellWidth = Res.cellSize;
        // Rows sit 9/10 of a cell apart, so neighbouring rows overlap the way hexagonal packing
        // does. For example, a cell size of 20 gives rowHeight 18 and a centre offset of 10.
        this.rowHeight = Res.cellSize * 9 / 10;
        this.centerX = Res.cellSize / 2;
        this.centerY = Res.cellSize / 2;
        // Centres the board on the 240-pixel-wide screen. For example, 8 columns of 20 give
        // leftWall (240 - 160) / 2 = 40 and rightWall 200.
        this.leftWall = (240 - this.cols * this.cellWidth) / 2;
        this.rightWall = this.leftWall + this.cols * this.cellWidth;
        this.left = this.leftWall;
        this.top = Res.hudHeight + 2;
        this.lineTop = this.top;
        Util.clearSlots(this.popQueue);
        Util.clearSlots(this.fallQueue);
        Util.clearSlots(this.checkQueue);
        Util.clearSlots(this.visitQueue);
        this.popCount = 0;
        this.overflow = false;
        this.dropping = false;
        this.mode = 1;
        // A ball is due at once, so updateLauncher hands one over on the first frame once no pops
        // run.
        this.shotPending = true;
    }

    /**
     * Sets the rows to fill, the colours 0..colours-1 and which rows are shifted.
     */
    final void setup(final int lines, final int colours, final int parity) {
        this.lineCount = lines;
        Util.clearSlots(this.colorQueue);
        // The colours argument must not exceed colorQueue.length. randomColor reads entries only
        // up to the first -1979.
        for (int i = 0; i < colours; ++i) {
            this.colorQueue[i] = i;
        }
        this.oddRowFirst = parity != 0;
    }

    /**
     * Fills the set-up rows with random colours; the ball at specialCell becomes the item ball.
     */
    final void generate() {
        // Only width(r) columns are written, so the last column of a shifted row is left as it
        // was.
        for (int r = 0; r < this.lineCount; ++r) {
            for (int c = 0; c < this.width(r); ++c) {
                this.grid[r][c] = this.randomColor();
            }
        }
        // specialCell is a cell index (row * cols + col). It becomes the item ball only if
        // generate put a ball there. For example, colour 3 becomes 603.
        if (this.specialCell >= 0 && this.grid[this.specialCell / this.cols][this.specialCell % this.cols] != -1979) {
            this.grid[this.specialCell / this.cols][this.specialCell % this.cols] += 600;
        }
    }

    /**
     * Recounts the balls per colour and in all, and the warning; marks the board dirty.
     */
    final void refresh() {
        for (int i = this.colorCounts.length - 1; i >= 0; --i) {
            this.colorCounts[i] = 0;
        }
        this.ballCount = 0;
        for (int r = 0; r < this.rows; ++r) {
            for (int c = 0; c < this.cols; ++c) {
                if (this.grid[r][c] != -1979) {
                    // The % 100 maps an item ball (600 + colour) onto its colour, so it counts
                    // toward that colour.
                    ++this.colorCounts[this.grid[r][c] % 100];
                    ++this.ballCount;
                }
            }
        }
        // An empty board gives lowestRow -1, so no warning. With 12 rows, a ball in rows 9 to 11
        // sets it.
        this.warning = this.lowestRow() >= this.rows - 3;
        this.dirty = true;
    }

    /**
     * Picks the next ball: a random colour still on the board, any set-up colour if none.
     */
    final void loadNext() {
        int count = 0;
        for (int i = 0; i < this.colorCounts.length; ++i) {
            if (this.colorCounts[i] > 0) {
                ++count;
            }
        }
        if (count == 0) {
            this.nextBall = this.randomColor();
            return;
        }
        int pick = Util.random(count);
        for (int i = 0; i < this.colorCounts.length; ++i) {
            // The post-decrement tests pick before counting it down, so pick selects the pick-th
            // present colour. For example, with colours 1, 4 and 5 present and pick 1, the result
            // is 4.
            if (this.colorCounts[i] > 0 && pick-- == 0) {
                this.nextBall = i;
                return;
            }
        }
    }

    /**
     * The lowest row that holds a ball, -1 if the board is empty.
     */
    final int lowestRow() {
        for (int r = this.rows - 1; r >= 0; --r) {
            for (int c = 0; c < this.cols; ++c) {
                if (this.grid[r][c] != -1979) {
                    return r;
                }
            }
        }
        return -1;
    }

    final int progressMax() {
        // Removed balls plus balls still on the board.
        return this.progress + this.ballCount;
    }

    /**
     * Sprite frame of a ball value.
     */
    static int frameFor(final int ball) {
        return ball % 100;
    }

    /**
     * X offset of a row: half a cell on shifted rows.
     */
    final int rowShift(final int row) {
        // Row parity XOR oddRowFirst. With oddRowFirst false the odd rows are shifted, otherwise
        // the even ones.
        return ((row & 1) == 1) != this.oddRowFirst ? this.cellWidth / 2 : 0;
    }

    /**
     * Points per ball: 10 for a group of three, 5 more per ball beyond; 20 per fallen ball.
     */
    final int scoreFor(final int groupSize, final boolean fallen) {
        // For example, a group of 5 scores 10 + 2 * 5 = 20 per ball. A fallen ball is always 20,
        // whatever the count.
        return fallen ? 20 : 10 + (groupSize - 3) * 5;
    }

    /**
     * Draws the balls and pops the next ball of popQueue.
     */
    final void paint(final Graphics graphics) {
        graphics.setClip(0, Res.hudHeight + 1, 240, GameCanvas.screenHeight);
        final Sprite ballSprite = Res.ballSprite;
        for (int r = 0; r < this.rows; ++r) {
            for (int c = 0; c < this.cols; ++c) {
                final int ball = this.grid[r][c];
                if (ball != -1979) {
                    ballSprite.setFrame(frameFor(ball));
                    ballSprite.setPosition(this.cellX(r, c), this.top + r * this.rowHeight);
                    ballSprite.paint(graphics);
                    if (ball >= 600 && ball < 700) {
                        Res.sparkSprite.setPosition(this.cellX(r, c), this.top + r * this.rowHeight);
                        Res.sparkSprite.setFrame(Math.abs((int) (GameCanvas.frameCount % 12L) / 4));
                        Res.sparkSprite.paint(graphics);
                    }
                }
            }
        }
        // Only one queued ball pops per paint, so a group disappears over popCount frames.
        if (this.popCount > 0) {
            final int queued = Util.queuePeek(this.popQueue, 0);
            final int row = queued / this.cols;
            final int col = queued % this.cols;
            final int popX = this.cellX(row, col);
            final int popY = this.top + row * this.rowHeight;
            GameCanvas.feedback.trigger();
            M.screen.spawnPop(popX, popY);
            Util.queueRemove(this.popQueue, queued);
            // The item test must come before the cell is cleared on the next line.
            if (this.grid[row][col] >= 600 && this.grid[row][col] < 700) {
                GameCanvas.gameState.spawnItem();
            }
            this.grid[row][col] = -1979;
            this.popCount--;
            this.ballCount--;
            GameCanvas.gameState.recordMove(1);
            GameCanvas.vibrate(30);
            if (this.popCount == 0) {
                final Shooter shooter = GameCanvas.gameState.player;
                // Example: a group of 4 with combo 0 gives 15 per ball. Combo 2 multiplies that by
                // 3. A multiplier of 0 or 1 counts as 1, so at multiplier 0 the score is 15 * 4 =
                // 60.
                final int points = this.scoreFor(this.lastGroupSize, false) * (shooter.combo > 0 ? shooter.combo + 1 : 1);
                // This reads the multiplier before finishPops raises it for this group.
                final int bonus = this.multiplier >= 2 ? this.multiplier : 1;
                shooter.addScore(points * bonus * this.lastGroupSize);
                M.screen.spawnScore(popX, popY, this.lastGroupSize, points * bonus);
                this.finishPops();
            }
        }
    }

    /**
     * After a group popped: balls no longer hanging from row 0 fall and score, the multiplier rises.
     */
    final void finishPops() {
        // Mark every ball hanging from row 0.
        Util.clearSlots(this.fallQueue);
        int count = 0;
        for (int c = 0; c < this.cols; ++c) {
            if (this.grid[0][c] != -1979) {
                this.fallQueue[count++] = c;
            }
        }
        // A colour of -1 means any ball, so this collects every ball connected to row 0.
        count = this.collect(this.fallQueue, count, -1);
        int fallen = 0;
        for (int r = 0; r < this.rows; ++r) {
            for (int c = 0; c < this.cols; ++c) {
                // Any ball the search did not reach hangs from nothing and falls.
                if (this.grid[r][c] != -1979 && !contains(this.fallQueue, count, r * this.cols + c)) {
                    this.grid[r][c] = -1979;
                    M.screen.spawnSpark(this.cellX(r, c) + this.centerX, this.top + r * this.rowHeight + this.centerY);
                    ++fallen;
                }
            }
        }
        // Effects appear where the last shot landed (x, y), not where the last pop was.
        final int landX = this.cellX(this.y, this.x);
        final int landY = this.top + this.y * this.rowHeight;
        if (fallen > 0) {
            // For example, 3 fallen balls score 20 * 3 = 60, and the floating score shows 3 * 20.
            GameCanvas.gameState.player.addScore(this.scoreFor(fallen, true) * fallen);
            M.screen.spawnScore(landX, landY + this.rowHeight, fallen, this.scoreFor(fallen, true));
        }
        this.progress += this.lastGroupSize + fallen;
        // The multiplier grows with each shot that pops and is reset to 0 in place by a shot that
        // does not. The effects fire only at exactly 2, 3 and 4.
        ++this.multiplier;
        if (this.multiplier == 2) {
            M.screen.spawnEffect(landX, landY, Res.bonusSprite2);
            GameCanvas.feedback.shake(2, 4, 10);
        }
        if (this.multiplier == 3) {
            M.screen.spawnEffect(landX, landY, Res.bonusSprite3);
        }
        if (this.multiplier == 4) {
            M.screen.spawnEffect(landX, landY, Res.bonusSprite4);
        }
        this.refresh();
        // If the waiting colour has left the board, a colour still present is picked instead.
        if (this.colorCounts[this.nextBall % 100] == 0) {
            this.loadNext();
        }
    }

    /**
     * Called every frame by the launcher: hands over the next ball when one is due and no pops run.
     */
    final void updateLauncher() {
        // The next ball waits until the current group has finished popping.
        if (this.shotPending && this.popCount == 0) {
            GameCanvas.gameState.resetPlayer();
        }
    }

    /**
     * True when a ball centred at (ballX, ballY) touches the ceiling or a ball.
     */
    final boolean touches(final int ballX, final int ballY) {
        // The ball touches the ceiling when its top edge reaches the board top.
        if (ballY - this.centerY <= this.top) {
            return true;
        }
        // Squared distances avoid a square root. Contact means the centres are closer than
        // cellWidth - 2; for example, 20 gives 18 * 18 = 324.
        final int reach = (this.cellWidth - 2) * (this.cellWidth - 2);
        for (int r = 0; r < this.rows; ++r) {
            for (int c = 0; c < this.cols; ++c) {
                if (this.grid[r][c] != -1979) {
                    final int distX = this.cellX(r, c) + this.centerX - ballX;
                    final int distY = this.top + r * this.rowHeight + this.centerY - ballY;
                    if (distX * distX + distY * distY < reach) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Puts the shooter's ball into the nearest free cell next to a ball or the ceiling, then pops
     * its group of three or more; a ball in the last row is an overflow.
     */
    final void land(final Shooter shooter) {
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        for (int r = 0; r < this.rows; ++r) {
            for (int c = 0; c < this.width(r); ++c) {
                // Free cells in row 0 always qualify because they hang from the ceiling; any other
                // cell needs a ball next to it.
                if (this.grid[r][c] == -1979 && (r == 0 || this.hasNeighbour(r, c))) {
                    final int distX = this.cellX(r, c) + this.centerX - shooter.ballX;
                    final int distY = this.top + r * this.rowHeight + this.centerY - shooter.ballY;
                    // The strict < keeps the first cell in row-then-column order when two cells
                    // are equally near.
                    if (distX * distX + distY * distY < bestDistance) {
                        bestDistance = distX * distX + distY * distY;
                        best = r * this.cols + c;
                    }
                }
            }
        }
        // best stays -1 when no cell qualified, and place then reports an overflow.
        this.place(best, shooter.ball);
        shooter.ball = -1979;
        shooter.speed = 0;
        this.shotPending = true;
    }

    /**
     * Puts a ball into a cell and pops its group of three or more.
     */
    private void place(final int cell, final int ball) {
        if (cell < 0) {
            this.overflow = true;
            return;
        }
        this.y = cell / this.cols;
        this.x = cell % this.cols;
        this.grid[this.y][this.x] = ball;
        ++this.shotCount;
        final GameState gameState = GameCanvas.gameState;
        Util.clearSlots(this.checkQueue);
        this.checkQueue[0] = cell;
        // The group is seeded with the placed cell and matched on colour % 100, so item balls join
        // groups of their colour.
        final int count = this.collect(this.checkQueue, 1, ball % 100);
        // The count includes the placed ball.
        if (count >= 3) {
            for (int i = 0; i < count; ++i) {
                Util.queueAdd(this.popQueue, this.checkQueue[i]);
            }
            this.popCount = count;
            // Kept so paint can score the group once its last ball has popped.
            this.lastGroupSize = count;
            gameState.slotStates[gameState.monkeySlot] = 1;
            gameState.slotTimers[gameState.monkeySlot] = 19;
        } else {
            this.multiplier = 0;
            gameState.slotStates[gameState.monkeySlot] = 2;
            gameState.slotTimers[gameState.monkeySlot] = 14;
        }
        // A ball landing in the last row overflows even if its group pops.
        if (this.y >= this.rows - 1) {
            this.overflow = true;
        }
        // This counts the placed ball. paint then takes popped balls off ballCount one at a time.
        this.refresh();
    }

    /**
     * Pushes every row down one and fills a new row 0; a ball pushed into or past the last row is an overflow.
     */
    final void addRow() {
        // Checked before the shift: a ball in row rows - 2 would be pushed into the last row.
        if (this.lowestRow() >= this.rows - 2) {
            this.overflow = true;
        }
        // Row arrays are rotated rather than copied. The old last row's array becomes row 0, and
        // its contents are overwritten below.
        final int[] last = this.grid[this.rows - 1];
        for (int r = this.rows - 1; r > 0; --r) {
            this.grid[r] = this.grid[r - 1];
        }
        this.grid[0] = last;
        // Each row moves down one and so changes parity; flipping this keeps every existing row's
        // shift as it was.
        this.oddRowFirst = !this.oddRowFirst;
        for (int c = 0; c < this.cols; ++c) {
            // width(0) is taken after the flip, and cells beyond it are emptied.
            last[c] = c < this.width(0) ? this.randomColor() : -1979;
        }
        this.addedCount += this.width(0);
        this.refresh();
    }

    /**
     * Extends a queue whose first count entries are cells: adds every cell reachable from them
     * through balls of the colour (-1: any ball). Returns the new count.
     */
    private int collect(final int[] queue, final int start, final int colour) {
        int count = start;
        // count grows inside the loop, making this a breadth-first search. The queue must be long
        // enough for every reachable cell.
        for (int i = 0; i < count; ++i) {
            for (int n = 0; n < 6; ++n) {
                final int cell = this.neighbour(queue[i] / this.cols, queue[i] % this.cols, n);
                if (cell >= 0 && this.grid[cell / this.cols][cell % this.cols] != -1979
                        && (colour < 0 || this.grid[cell / this.cols][cell % this.cols] % 100 == colour) && !contains(queue, count, cell)) {
                    queue[count++] = cell;
                }
            }
        }
        return count;
    }

    private static boolean contains(final int[] queue, final int count, final int cell) {
        for (int i = 0; i < count; ++i) {
            if (queue[i] == cell) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if a neighbour of the cell holds a ball.
     */
    private boolean hasNeighbour(final int row, final int col) {
        for (int n = 0; n < 6; ++n) {
            final int cell = this.neighbour(row, col, n);
            if (cell >= 0 && this.grid[cell / this.cols][cell % this.cols] != -1979) {
                return true;
            }
        }
        return false;
    }

    /**
     * The n-th (0-5) neighbour cell of a cell, -1 outside the board. Shifted rows touch
     * columns col and col + 1 of the rows above and below, the others col - 1 and col.
     */
    private int neighbour(final int row, final int col, final int n) {
        final int r = row + (n < 2 ? 0 : (n < 4 ? -1 : 1));
        // n 0 and 1 are left and right, 2 and 3 are the row above, 4 and 5 the row below. For
        // example, col 3 on an unshifted row touches cols 2 and 3 above and below; on a shifted
        // row it touches cols 3 and 4.
        final int c = n == 0 ? col - 1 : (n == 1 ? col + 1 : col + (this.rowShift(row) > 0 ? 0 : -1) + n % 2);
        // The target row's own width bounds the column, so the missing last cell of a shifted row
        // is outside the board.
        return r >= 0 && r < this.rows && c >= 0 && c < this.width(r) ? r * this.cols + c : -1;
    }

    /**
     * Balls a row holds: one less on shifted rows.
     */
    private int width(final int row) {
        return this.rowShift(row) > 0 ? this.cols - 1 : this.cols;
    }

    /**
     * Left x of a cell.
     */
    private int cellX(final int row, final int col) {
        return this.left + col * this.cellWidth + this.rowShift(row);
    }

    /**
     * A random colour of this level.
     */
    private int randomColor() {
        int count = 0;
        // Counts the colours up to the first -1979 or the end of the queue.
        while (count < this.colorQueue.length && this.colorQueue[count] != -1979) {
            ++count;
        }
        return this.colorQueue[Util.random(count)];
    }
}
