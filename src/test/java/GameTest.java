/*
 * Starts the MIDlet once inside a headless emulator, then plays it through the same key handler a
 * phone would call, and reads results straight from the static canvas and game state. Each test
 * begins from toMap's reset, so the order of tests does not matter. Helpers such as startLevel,
 * arrange and shoot build the menu paths, board layouts and shots that the checks need. Shared
 * game data is changed while holding the canvas monitor, the lock M also holds around saveRun.
 * Outcomes of the running loop are awaited with waitFor rather than fixed sleeps.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs the real MIDlet headless and drives it through the canvas's key handling.
 */
public class GameTest {
    /**
     * Raw key codes that press hands to M.screen.keyPressed; the aim test instead holds
     * Canvas.LEFT through the emulator's game-key state.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT = -6;

    /**
     * Lets waitFor take a lambda that is evaluated again on each poll.
     */
    interface Condition {
        boolean holds();
    }

    static GameState game() {
        return GameCanvas.gameState;
    }

    @BeforeClass
    public static void startMidlet() {
        // The MIDlet lives for the whole JVM: the guard skips a second launch when a screen
        // already exists, and waitFor then covers the time until startApp has set both statics.
        if (M.screen == null) {
            Headless.main(new String[] {"--usesystemclassloader", "M"});
        }
        waitFor(() -> M.screen != null && GameCanvas.gameState != null);
    }

    /** Each test starts on the map with cleared statistics and no saved run. */
    @Before
    public void toMap() {
        // resetAll clears the statistics and deleteStore removes the saved arcade run, so no test
        // sees another test's play; setting the state directly skips any menu path.
        synchronized (M.screen) {
            game().resetAll();
            GameState.deleteStore("ARCADE");
            GameCanvas.state = 11;
        }
    }

    /** Bounded poll for an outcome of the running game. */
    static void waitFor(final Condition condition) {
        // The 20-second limit makes a condition that is never reached fail with "timed out"
        // instead of hanging; the 5 ms sleep lets other threads run between checks.
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    /**
     * Runs the handler on the test thread, so a menu change caused by a press can be asserted
     * right after it; effects of the game loop still need waitFor.
     */
    static void press(final int keyCode) {
        M.screen.keyPressed(keyCode);
    }

    /** Marks levels played (won once) and updates the locks. */
    static void played(final int count) {
        synchronized (M.screen) {
            for (int i = 0; i < count; ++i) {
                // Status 1 is the value a won level holds, as clearedLevelIsWonKeptAndReadBack
                // shows; updateLocks then works out which worlds and levels open.
                game().stageStatus[i] = 1;
            }
            game().updateLocks();
        }
    }

    /** From the map: opens world and starts level col of it. */
    static void startLevel(final int world, final int col) {
        // Each DOWN moves the map cursor one world and FIRE opens it. On the select screen DOWN
        // adds 5 to the column, from 1 to 6 in levelSelectFollowsCursorAndKeepsLockedLevelsShut,
        // and col % 5 RIGHT presses pick the rest. Example: startLevel(2, 4) sends two DOWN, FIRE,
        // four RIGHT, FIRE, and the test then finds level 24.
        for (int i = 0; i < world; ++i) {
            press(DOWN);
        }
        press(FIRE);
        if (col >= 5) {
            press(DOWN);
        }
        for (int i = 0; i < col % 5; ++i) {
            press(RIGHT);
        }
        press(FIRE);
        // Returns only when play is in state 18 with a held ball (speed 0), the same condition
        // shoot waits for before it fires.
        waitFor(() -> GameCanvas.state == 18 && game().player.ball != -1979 && game().player.speed == 0);
    }

    /** Empties the board, puts balls (row, col, value triples) on it and stops the row timer. */
    static void arrange(final boolean oddRowFirst, final int... cells) {
        // Sets every cell to the empty marker before placing the triples, so only the given balls
        // exist; cells is read three at a time, so its length must be a multiple of three.
        synchronized (M.screen) {
            final Board board = game().board;
            for (int r = 0; r < board.rows; ++r) {
                for (int c = 0; c < board.cols; ++c) {
                    board.grid[r][c] = -1979;
                }
            }
            for (int i = 0; i < cells.length; i += 3) {
                board.grid[cells[i]][cells[i + 1]] = cells[i + 2];
            }
            // oddRowFirst decides which rows sit shifted, which changes a cell's neighbours, as
            // landingNextToShiftedRowFollowsTheShift shows; refresh runs after the edits, before
            // tests read counts such as ballCount.
            board.oddRowFirst = oddRowFirst;
            board.refresh();
            // A timer of a million keeps the row timer from adding rows during a test; overflow
            // and rowTimerAddsRowAndCountDownRuns lower it when they want a row pushed.
            game().timer = 1000000;
        }
    }

    /** Puts a ball in the row above the last and lets the row timer push it down: the game ends. */
    static void overflow() {
        // Row 8 is the row above the last one, so the next pushed row carries this ball past the
        // bottom; a small timer of 50 brings that push soon.
        arrange(false, 8, 0, 1);
        synchronized (M.screen) {
            game().timer = 50;
        }
        waitFor(() -> GameCanvas.state == 15);
    }

    /** Fires the loaded ball, as the given colour, at the angle; waits until it has landed. */
    static void shoot(final int colour, final int angle) {
        shoot(colour, angle, -1, 0);
    }

    /** The same, setting a walker's track position in the frame the shot starts. */
    static void shoot(final int colour, final int angle, final int walker, final int position) {
        // Waits for a held ball first, so shoot calls in a row do not fire while the previous ball
        // is still being replaced.
        waitFor(() -> game().player.ball != -1979 && game().player.speed == 0 && GameCanvas.state == 18);
        final int shots;
        synchronized (M.screen) {
            // Colour, angle and walker position are set and FIRE is pressed in one lock hold, so
            // the shot starts from exactly these values; shotCount is read in the same hold as the
            // baseline.
            game().player.ball = colour;
            game().player.angle = angle;
            shots = game().board.shotCount;
            if (walker >= 0) {
                game().slotPositions[walker] = (byte) position;
            }
            press(FIRE);
        }
        // A shot counts as done once shotCount has passed the baseline and popCount is 0, so score
        // and board checks after shoot see the settled result.
        waitFor(() -> game().board.shotCount > shots && game().board.popCount == 0);
    }

    // Start and the menus.

    @Test
    public void statisticsAreClearedThenReadBack() throws Exception {
        final GameState first;
        synchronized (M.screen) {
            // Deleting STATS and then building a GameState must create the store again; a fresh
            // state totals 0 and holds -1 for an unearned medal, and a saved stage score is read
            // back by the next constructor.
            GameState.deleteStore("STATS");
            first = new GameState();
        }
        assertTrue(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("STATS"));
        assertEquals(0, first.totalScore());
        assertEquals(-1, first.stageMedals[5]);
        first.stageScores[7] = 1234;
        first.save("STATS", true);
        assertEquals(1234, new GameState().stageScores[7]);
    }

    @Test
    public void mapCursorMovesOnlyToOpenWorlds() {
        // With no level played, DOWN leaves the cursor on world 0; ten played levels open world 1
        // only, so a second DOWN stays there.
        press(DOWN);
        assertEquals(0, game().cursorRow);
        played(10);
        press(DOWN);
        assertEquals(1, game().cursorRow);
        press(DOWN);
        assertEquals(1, game().cursorRow);
        press(UP);
        // FIRE on a world enters state 12 with a transition running; waiting until it reaches 0
        // keeps the next test from starting in mid-animation.
        press(FIRE);
        assertEquals(12, GameCanvas.state);
        assertNotEquals(0, M.screen.transition);
        waitFor(() -> M.screen.transition == 0);
    }

    @Test
    public void levelSelectFollowsCursorAndKeepsLockedLevelsShut() {
        // 65000 is shown as 01:05, so stage times are milliseconds formatted as minutes and
        // seconds.
        synchronized (M.screen) {
            game().stageStatus[1] = 1;
            game().stageScores[1] = 420;
            game().stageTimes[1] = 65000;
        }
        press(FIRE);
        assertEquals(Text.get("21"), M.screen.menuLabels.elementAt(0));
        press(RIGHT);
        assertEquals(1, game().cursorCol);
        assertEquals(Text.get("1"), M.screen.menuLabels.elementAt(0));
        assertEquals("420", M.screen.menuValues.elementAt(0));
        assertEquals("01:05", M.screen.menuValues.elementAt(1));
        // The medal row shows the stored medal -1 after a #m prefix, and the last row repeats the
        // level's score.
        assertEquals("#m-1", M.screen.menuValues.elementAt(2));
        assertEquals("420", M.screen.menuValues.lastElement());
        // DOWN moves from column 1 to column 6; FIRE on that still locked level leaves the state
        // at 12, and SOFT returns to the map.
        press(DOWN);
        assertEquals(6, game().cursorCol);
        press(FIRE);
        assertEquals(12, GameCanvas.state);
        press(SOFT);
        assertEquals(11, GameCanvas.state);
    }

    @Test
    public void arcadeDialogShowsStatistics() {
        // Score 300 on level 0, medal 0 and four plays feed the dialog's nine rows: row 3 counts
        // one medal, row 5 shows 2% and row 6 the play count.
        synchronized (M.screen) {
            game().stageScores[0] = 300;
            game().stageMedals[0] = 0;
            game().playCount = 4;
        }
        press(SOFT);
        assertEquals(13, GameCanvas.state);
        assertEquals(9, M.screen.menuLabels.size());
        assertEquals("300", M.screen.menuValues.elementAt(0));
        assertEquals("1", M.screen.menuValues.elementAt(3));
        assertEquals("2%", M.screen.menuValues.elementAt(5));
        assertEquals("4", M.screen.menuValues.elementAt(6));
        press(SOFT);
        assertEquals(11, GameCanvas.state);
    }

    @Test
    public void levelStartsWithBoardAndBallAndSoftKeyLeaves() {
        // A fresh game has no row timer yet.
        game().maxTimer = 0;
        // FIRE, two RIGHT and FIRE start level 2 in story mode; state 14 is set at once with five
        // filled rows, and state 18 then brings a held ball whose colour is on the board.
        press(FIRE);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        assertEquals(14, GameCanvas.state);
        assertEquals(2, game().level);
        assertFalse(game().arcadeMode);
        assertEquals(5, game().board.lowestRow() + 1);
        waitFor(() -> GameCanvas.state == 18 && game().player.ball != -1979);
        assertTrue(game().board.colorCounts[game().player.ball] > 0);
        press(SOFT);
        assertEquals(12, GameCanvas.state);
    }

    // Play a story level to its end.

    @Test
    public void aimFollowsKeysAndShotBouncesOffWall() {
        // Holding LEFT through the emulator's game-key state, not press, lets the loop turn the
        // aim over several frames, until it is more than 10 degrees below the start.
        startLevel(0, 0);
        arrange(false, 0, 0, 2);
        final int angle = game().player.angle;
        MIDletBridge.getGameCanvasKeyAccess(M.screen).recordKeyPressed(M.screen, Canvas.LEFT);
        waitFor(() -> game().player.angle < angle - 10);
        MIDletBridge.getGameCanvasKeyAccess(M.screen).recordKeyReleased(M.screen, Canvas.LEFT);
        // Angle 40 aims left of straight up (90), so the ball first flies with negative dx; the
        // test then waits for the left wall to turn dx positive or for a landing, and the last
        // assert rejects a landing without a bounce.
        synchronized (M.screen) {
            game().player.angle = 40;
        }
        press(FIRE);
        assertEquals(1, game().player.state);
        waitFor(() -> game().player.speed > 0 && game().player.dx < 0);
        waitFor(() -> game().player.dx > 0 || game().player.speed == 0);
        assertTrue(game().player.dx > 0);
    }

    @Test
    public void groupPopsAndCutOffBallsFall() {
        startLevel(0, 0);
        // Two 1s at (0,4) and (0,5) plus the shot 1 make a group of three; the 2s at (1,5) and
        // (2,6) hang only from that group and fall, so the 3 at (0,0) is the one ball left and the
        // score is 30 plus 20 for each fallen ball.
        arrange(false, 0, 4, 1, 0, 5, 1, 1, 5, 2, 2, 6, 2, 0, 0, 3);
        shoot(1, 90);
        waitFor(() -> game().board.ballCount == 1);
        assertEquals(3, game().board.grid[0][0]);
        assertEquals(30 + 2 * 20, game().player.score);
        assertEquals(5, game().board.progress);
        assertEquals(6, game().board.progressMax());
        assertEquals(1, game().board.multiplier);
        assertEquals(3, game().board.lastGroupSize);
        assertEquals(3, game().stageTries[0]);
        assertEquals(1, game().slotStates[game().monkeySlot]);
    }

    @Test
    public void groupOfTwoStaysAndResetsMultiplier() {
        startLevel(0, 0);
        // Only one 1 is on the board, so the shot makes a pair that stays at (1,4): three balls
        // remain, the multiplier falls from 3 to 0 and no score is added.
        arrange(false, 0, 4, 1, 0, 0, 3);
        game().board.multiplier = 3;
        shoot(1, 90);
        assertEquals(1, game().board.grid[1][4]);
        assertEquals(3, game().board.ballCount);
        assertEquals(0, game().board.multiplier);
        assertEquals(0, game().player.score);
        assertEquals(2, game().slotStates[game().monkeySlot]);
    }

    @Test
    public void landingNextToShiftedRowFollowsTheShift() {
        startLevel(0, 0);
        // Row 0 shifted: (0,4) and (0,5) both touch cell (1,5) of the unshifted row below.
        arrange(true, 0, 4, 1, 0, 5, 1, 0, 0, 3);
        // board.x and board.y hold the landing cell after the shot, here column 5 of row 1.
        shoot(1, 90);
        assertEquals(1, game().board.ballCount);
        assertEquals(1, game().board.y);
        assertEquals(5, game().board.x);
    }

    @Test
    public void launcherHandsOverBallStillOnBoard() {
        startLevel(0, 0);
        // loadNext runs before the shot; after a 2 that pops nothing, the next held ball is a 3, a
        // colour still on the board, and no shot is left pending.
        arrange(false, 0, 0, 3, 0, 1, 3);
        synchronized (M.screen) {
            game().board.loadNext();
        }
        shoot(2, 90);
        waitFor(() -> game().player.ball != -1979);
        assertEquals(3, game().player.ball);
        assertFalse(game().board.shotPending);
    }

    @Test
    public void rowTimerAddsRowAndCountDownRuns() {
        // played(3) opens level 3, whose countdown starts at no more than 60000 and falls during
        // play.
        played(3);
        startLevel(0, 3);
        assertEquals(3, game().level);
        final int time = game().levelTime;
        waitFor(() -> game().levelTime < time);
        assertTrue(time <= 60000);
        arrange(false, 0, 0, 1);
        // Timer 100 brings a row push soon: the ball at (0,0) moves to (1,0), cols - 1 new balls
        // are added, and the timer refills from a maxTimer of 10000.
        synchronized (M.screen) {
            game().timer = 100;
        }
        waitFor(() -> game().board.grid[1][0] == 1);
        assertEquals(game().board.cols - 1, game().board.addedCount);
        assertTrue(game().timer > 9000);
        assertEquals(10000, game().maxTimer);
        // Half the time left: the bar is filled in the middle colour and ends inside its frame.
        final int[] row = new int[240];
        // Paints one frame into an off-screen image 240 pixels wide and screenHeight tall, with
        // the timer at half of maxTimer, and copies pixel row 0 into the array.
        synchronized (M.screen) {
            game().timer = 5000;
            game().scoreDirty = true;
            GameCanvas.frameCount = 0;
            final Image image = Image.createImage(240, GameCanvas.screenHeight);
            game().paint(image.getGraphics());
            image.getRGB(row, 0, 240, 0, 1, 240, 1);
        }
        // The first loop finds where the 0xF37941 run starts and the second where it ends; the run
        // must be non-empty and the next pixel must be 0xFFFBED.
        int end = 0;
        while (end < 240 && (row[end] & 0xFFFFFF) != 0xF37941) {
            ++end;
        }
        final int start = end;
        while (end < 240 && (row[end] & 0xFFFFFF) == 0xF37941) {
            ++end;
        }
        assertTrue(end > start);
        assertEquals(0xFFFBED, row[end] & 0xFFFFFF);
    }

    @Test
    public void walkersAreCaughtOnCatchLevel() {
        // played(24) opens level 24, which must bring at least nine movers of types 13, 16 and 17.
        played(24);
        startLevel(2, 4);
        assertEquals(24, game().level);
        int walkers = 0;
        for (int i = 0; i < 25; ++i) {
            if (game().slotTypes[i] == 13 || game().slotTypes[i] == 16 || game().slotTypes[i] == 17) {
                ++walkers;
            }
        }
        assertTrue(walkers >= 9);
        arrange(false, 0, 10, 3);
        // Types 13 and 16 are removed and each 17 is moved to position -100; one new 17 at
        // position 30 with top 130 and speed 0 is then the only thing the straight shot can meet.
        // Shooter.catchWalker records a move for any type but 6 and 7, and the test expects one
        // try on level 24.
        synchronized (M.screen) {
            for (int i = 0; i < 25; ++i) {
                if (game().slotTypes[i] == 13 || game().slotTypes[i] == 16) {
                    game().slotTypes[i] = -1979;
                }
                if (game().slotTypes[i] == 17) {
                    game().slotPositions[i] = -100;
                }
            }
            final int slot = Util.allocSlot(game().slotTypes, 17);
            game().slotPositions[slot] = 30;
            game().slotTimers[slot] = 130;
            game().slotSpeeds[slot] = 0;
        }
        shoot(1, 90);
        assertEquals(1, game().stageTries[24]);
    }

    @Test
    public void flyersCircleOnLevel25() {
        played(25);
        startLevel(2, 5);
        // Scans down from slot 24, the last of the 25 slots, to the flyer of type 23, then waits
        // until its angle value changes as it circles.
        int slot = 24;
        while (game().slotTypes[slot] != 23) {
            --slot;
        }
        final int angle = game().slotValues[slot];
        final int flyer = slot;
        waitFor(() -> game().slotValues[flyer] != angle);
    }

    @Test
    public void itemBallSendsWalkerThatUnlocksItem() {
        startLevel(0, 0);
        // The 601 ball and the 1 beside it pop with the shot and set walkerSlot. On the catch,
        // catchWalker unlocks the first item whose itemBought is not 1, here item 0, and sets
        // walkerSlot back to -1979.
        arrange(false, 0, 4, 601, 0, 5, 1, 0, 0, 3);
        shoot(1, 90);
        final int walker = game().walkerSlot;
        assertTrue(walker >= 0);
        // The shot meets the walker about 29 frames later, over the shooter.
        shoot(2, 90, walker, game().slotTypes[walker] == 7 ? 5 : 11);
        assertEquals(1, game().itemBought[0]);
        assertEquals(0, M.screen.messageItem);
        assertEquals(Text.get("34"), M.screen.message);
        assertEquals(-1979, game().walkerSlot);
    }

    @Test
    public void clearedLevelIsWonKeptAndReadBack() {
        // Clearing both 1s wins level 0 with status 1, three tries, score 30 plus 150, medal 0 and
        // one play; a new GameState reads the same values from the store, and FIRE opens the
        // select screen showing 180.
        startLevel(0, 0);
        arrange(false, 0, 4, 1, 0, 5, 1);
        shoot(1, 90);
        waitFor(() -> GameCanvas.state == 15);
        assertEquals(1, game().stageStatus[0]);
        assertEquals(3, game().stageTries[0]);
        assertEquals(30 + 150, game().stageScores[0]);
        assertEquals(0, game().stageMedals[0]);
        assertEquals(1, game().playCount);
        final GameState restarted = new GameState();
        assertEquals(180, restarted.stageScores[0]);
        assertEquals(1, restarted.stageStatus[0]);
        press(FIRE);
        assertEquals(12, GameCanvas.state);
        assertEquals("180", M.screen.menuValues.elementAt(0));
    }

    @Test
    public void overflowLosesButWonLevelStaysWon() {
        // An overflow on a level never won stores status 100; the level is then set to status 2
        // with score 500 and replayed, and a second overflow keeps both values.
        startLevel(0, 0);
        overflow();
        assertEquals(100, game().stageStatus[0]);
        press(FIRE);
        synchronized (M.screen) {
            game().stageStatus[0] = 2;
            game().stageScores[0] = 500;
        }
        press(FIRE);
        waitFor(() -> GameCanvas.state == 18);
        overflow();
        assertEquals(2, game().stageStatus[0]);
        assertEquals(500, game().stageScores[0]);
    }

    @Test
    public void countDownEndWinsPopLevel() {
        // Setting levelTime to 100 ends level 3's countdown while a ball is still on the board,
        // which wins the level with medal 1.
        played(3);
        startLevel(0, 3);
        arrange(false, 0, 0, 1);
        synchronized (M.screen) {
            game().levelTime = 100;
        }
        waitFor(() -> GameCanvas.state == 15);
        assertEquals(1, game().stageStatus[3]);
        assertEquals(1, game().stageMedals[3]);
    }

    // Arcade mode and its saved run.

    /** From the map: the dialog's FIRE starts or resumes an arcade game. */
    static void startArcade() {
        // SOFT opens the arcade dialog, and FIRE starts a new run or resumes the one saved in
        // ARCADE.
        press(SOFT);
        press(FIRE);
        waitFor(() -> GameCanvas.state == 18 && game().player.ball != -1979);
    }

    /**
     * A saved run exists exactly when the ARCADE record store is listed.
     */
    static boolean savedRun() throws Exception {
        return java.util.Arrays.asList(RecordStore.listRecordStores()).contains("ARCADE");
    }

    @Test
    public void arcadeFillsRowsThenKeepsInterval() {
        // Arcade plays level 0 in its own mode and adds at least 2 * cols - 1 balls by rows before
        // the interval settles at 15000, while the story score set here stays unchanged.
        synchronized (M.screen) {
            game().stageScores[3] = 777;
        }
        startArcade();
        assertTrue(game().arcadeMode);
        assertEquals(0, game().level);
        waitFor(() -> game().maxTimer == 15000);
        assertTrue(game().board.addedCount >= 2 * game().board.cols - 1);
        assertEquals(777, game().stageScores[3]);
    }

    @Test
    public void clearedArcadeBoardStartsNextLevel() {
        startArcade();
        // arrange with no triples empties the board; the game then moves on to arcade level 1,
        // fills five rows and loads a ball.
        arrange(false);
        waitFor(() -> game().level == 1);
        assertEquals(5, game().board.lowestRow() + 1);
        waitFor(() -> game().player.ball != -1979);
    }

    @Test
    public void arcadeOverflowEndsGame() throws Exception {
        // SOFT in play leaves and saves the run, and SOFT with FIRE resumes it; the overflow then
        // counts one play and deletes the saved run, and FIRE returns to state 11.
        startArcade();
        press(SOFT);
        assertTrue(savedRun());
        press(SOFT);
        press(FIRE);
        waitFor(() -> GameCanvas.state == 18);
        overflow();
        assertEquals(1, game().playCount);
        assertFalse(savedRun());
        press(FIRE);
        assertEquals(11, GameCanvas.state);
    }

    @Test
    public void leftArcadeRunResumesAsItWas() throws Exception {
        startArcade();
        waitFor(() -> game().maxTimer == 15000);
        final int[][] board = new int[10][];
        final int score;
        synchronized (M.screen) {
            // Level, score and a copy of each grid row are taken under the lock, and pauseApp then
            // saves the run, as the platform would when the app is paused.
            game().level = 6;
            game().player.addScore(250);
            score = game().player.score;
            for (int r = 0; r < 10; ++r) {
                board[r] = (int[]) game().board.grid[r].clone();
            }
            ((M) MIDletBridge.getCurrentMIDlet()).pauseApp();
        }
        assertTrue(savedRun());
        // After leaving, the live board and level are changed, so equal values after startArcade
        // can only come from the saved run being read back.
        press(SOFT);
        synchronized (M.screen) {
            game().board.grid[0][0] = 5;
            game().level = 0;
        }
        startArcade();
        assertEquals(6, game().level);
        assertEquals(score, game().player.score);
        for (int r = 0; r < 10; ++r) {
            assertArrayEquals(board[r], game().board.grid[r]);
        }
    }
}
