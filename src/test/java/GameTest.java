import javax.microedition.lcdui.Canvas;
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
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT = -6;

    interface Condition {
        boolean holds();
    }

    static GameState game() {
        return GameCanvas.gameState;
    }

    @BeforeClass
    public static void startMidlet() {
        if (M.screen == null) {
            Headless.main(new String[] {"--usesystemclassloader", "M"});
        }
        waitFor(() -> M.screen != null && GameCanvas.gameState != null);
    }

    /** Each test starts on the map with cleared statistics and no saved run. */
    @Before
    public void toMap() {
        synchronized (M.screen) {
            game().resetAll();
            GameState.deleteStore("ARCADE");
            GameCanvas.state = 11;
        }
    }

    /** Bounded poll for an outcome of the running game. */
    static void waitFor(final Condition condition) {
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

    static void press(final int keyCode) {
        M.screen.keyPressed(keyCode);
    }

    /** Marks levels played (won once) and updates the locks. */
    static void played(final int count) {
        synchronized (M.screen) {
            for (int i = 0; i < count; ++i) {
                game().stageStatus[i] = 1;
            }
            game().updateStars();
        }
    }

    /** From the map: opens world and starts level col of it. */
    static void startLevel(final int world, final int col) {
        for (int i = 0; i < world; ++i) {
            press(DOWN);
        }
        press(FIRE);
        for (int i = 0; i < col; ++i) {
            press(RIGHT);
        }
        press(FIRE);
        waitFor(() -> GameCanvas.state == 18 && game().player.ball != -1979 && game().player.speed == 0);
    }

    /** Empties the board, puts balls (row, col, value triples) on it and stops the row timer. */
    static void arrange(final boolean oddRowFirst, final int... cells) {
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
            board.oddRowFirst = oddRowFirst;
            board.refresh();
            game().timer = 1000000;
        }
    }

    /** Fires the loaded ball, as the given colour, at the angle; waits until it has landed. */
    static void shoot(final int colour, final int angle) {
        waitFor(() -> game().player.ball != -1979 && game().player.speed == 0 && GameCanvas.state == 18);
        final int shots;
        synchronized (M.screen) {
            game().player.ball = colour;
            game().player.angle = angle;
            shots = game().board.shotCount;
        }
        press(FIRE);
        waitFor(() -> game().board.shotCount > shots && game().board.popCount == 0);
    }

    // Issue 2: build, start and the menus.

    @Test
    public void statisticsAreClearedThenReadBack() throws Exception {
        final String[] stores = RecordStore.listRecordStores();
        assertTrue(java.util.Arrays.asList(stores).contains("STATS"));
        assertEquals(0, game().totalScore());
        assertEquals(-1, game().stageColors[5]);
        synchronized (M.screen) {
            game().stageScores[7] = 1234;
            game().save("STATS", true);
        }
        assertEquals(1234, new GameState().stageScores[7]);
    }

    @Test
    public void mapCursorMovesOnlyToOpenWorlds() {
        press(DOWN);
        assertEquals(0, game().cursorRow);
        played(10);
        press(DOWN);
        assertEquals(1, game().cursorRow);
        press(DOWN);
        assertEquals(1, game().cursorRow);
        press(UP);
        press(FIRE);
        assertEquals(12, GameCanvas.state);
        assertNotEquals(0, M.screen.transition);
        waitFor(() -> M.screen.transition == 0);
    }

    @Test
    public void levelSelectFollowsCursorAndKeepsLockedLevelsShut() {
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
        assertEquals("#m-1", M.screen.menuValues.elementAt(2));
        assertEquals("420", M.screen.menuValues.lastElement());
        press(DOWN);
        assertEquals(6, game().cursorCol);
        press(FIRE);
        assertEquals(12, GameCanvas.state);
        press(SOFT);
        assertEquals(11, GameCanvas.state);
    }

    @Test
    public void arcadeDialogShowsStatistics() {
        synchronized (M.screen) {
            game().stageScores[0] = 300;
            game().stageColors[0] = 0;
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
}
