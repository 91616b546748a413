/*
 * Holds level progress and lifetime statistics, and renders the level map, the level select panel
 * and the playing field. Per-level arrays and item flags go through writeStats/readStats into the
 * STATS record store, while writeProgress/readProgress snapshot the running level, the 25 field
 * slots, the Board and the Shooter into a store named by the caller. readProgress indexes the grid
 * by its current rows and cols, so startGame must have sized the board first. paint dispatches on
 * GameCanvas.state, and its play branch also advances animation counters, hands balls to the
 * shooter, drops crane balls and processes pops, so each call moves the game one frame on.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Game progress and persistent statistics for 40 levels, plus the level map,
 * level select and in-game renderers. Statistics and the current run are
 * stored in separate record stores.
 */
final class GameState {
    /** Arcade mode (endless play with rising difficulty). */
    boolean arcadeMode;

    /** Current level index (0-based). */
    int level;

    /** Level time shown in the HUD, in ms. */
    int levelTime;

    /** Value the timer was last reset to. */
    int maxTimer;

    /** Remaining timer in ms. */
    int timer;

    /** While positive, the timer badge is drawn highlighted. */
    int flashTimer;

    /** True once the player has been set up; forces a full HUD redraw. */
    private boolean ready;
    /** Score badge needs to be redrawn. */
    boolean scoreDirty;
    /** Arcade coins/level badges need to be redrawn. */
    boolean statusDirty;

    /** Shooter on the field. */
    Shooter player;
    /** Ball board. */
    Board board;

    /** Pixel size of one ball. */
    int cellSize;
    /** Half of the ball size. */
    int cellHalf;

    /** Slot type per field object; -1979 marks an empty slot. */
    int[] slotTypes = new int[25];
    /** State byte per slot. */
    byte[] slotStates;
    /** Animation phase per slot. */
    byte[] slotPhases;
    /** Position along the track per slot, in percent of the screen width. */
    byte[] slotPositions;
    /** Board column under the slot. */
    byte[] slotColumns;
    /** Board row the slot drops into (minus one). */
    byte[] slotDropRows;
    /** Per-slot counter or y position. */
    int[] slotTimers;
    /** Per-slot value (carried ball, angle, ...). */
    int[] slotValues;
    /** Per-slot speed. */
    int[] slotSpeeds;
    /** Last drawn x position per slot. */
    int[] slotXs;

    /** Slot of the ball launcher. */
    private int launcherSlot;
    /**
     * Saved and restored with the run next to the other slot indices.
     */
    private int spawnSlotB;
    /** Slot of the monkey. */
    int monkeySlot;
    /** Slot of the walking item carrier. */
    int walkerSlot;

    /** Selected world on the level map. */
    int cursorRow;
    /** Selected level within the world. */
    int cursorCol;

    /** Score per level. */
    int[] stageScores = null;

    /**
     * Per-level value cleared by reset and stored with the statistics.
     */
    int[] stageMoves = null;

    /** Best time per level (ms), -1 if none. */
    int[] stageTimes = null;

    /** Counter per level (pops or tries, depending on the level type). */
    int[] stageTries = null;

    /** Lock flag per level (1 = locked). */
    byte[] stageLocked = null;

    /** Medal per level, -1 if none. */
    byte[] stageMedals = null;

    /** Status per level (0 = not played, 100 = last try failed, else completed). */
    byte[] stageStatus = null;
    /** Unlocked flag per item. */
    byte[] itemBought = null;
    /** Board top when the timer was last set. */
    int moveLimit;
    /** Side the next walker starts from (levels above 37). */
    boolean toggleSide;
    /** Total play time in ms. */
    long elapsedMs;
    /** Balls popped or caught in arcade mode, this game and in all. */
    long arcadeMoves;
    /**
     * Lifetime count stored in STATS; startGame zeroes only arcadeMoves, so this one keeps growing
     * across games.
     */
    long totalArcadeMoves;
    /** Number of finished games. */
    int playCount;
    /**
     * Stored with the statistics and cleared only by resetAll.
     */
    int retryCount;
    /**
     * Stored with the statistics; reset sets it back to 0.
     */
    private long bestTimeMs;
    /** Item values count toward the total score. */
    boolean hasBonus;

    /**
     * Zeroed by startLevel and saved with the run.
     */
    int stageLives;

    /** Arcade counter shown in the HUD. */
    int coins;

    /** Menu labels; values holds the matching right-hand text. */
    private Vector menuLabels;
    /**
     * Parallel to menuLabels: entry i here is the right-hand text for label i.
     */
    private Vector menuValues;

    /** Record store handle used while saving or loading. */
    private RecordStore recordStore = null;

    /** Theme: HUD background color. */
    private int hudColor;
    /** Theme: HUD band color. */
    private int hudBandColor;
    /** Theme: border line color. */
    private int lineColor;
    /** Theme: highlight line color. */
    private int highlightColor;

    /** Timer bar colors, from most to least time left. */
    private int[] palette = {14510384, 15956289, 16356975};

    /** Forces the HUD to be drawn on the next frame. */
    boolean firstFrame = true;

    /** Map node x positions. */
    private int[] mapNodeX = {120, 154, 161, 172, 177, 190, 173, 147, 123, 105, 87, 74, 55, 38, 19, 4};

    /** Map node y positions. */
    private int[] mapNodeY = {2, 39, 64, 84, 116, 114, 144, 154, 167, 200, 219, 219, 190, 161, 135, 84};

    /** Blink and bounce counter for the map and level select. */
    private int animPhase = 0;

    /**
     * Allocates every per-level and per-slot array before load runs, because readStats and its
     * resetAll fallback write straight into them; 40 is the level count and 25 the slot count used
     * throughout.
     */
    GameState() {
        this.stageScores = new int[40];
        this.stageMoves = new int[40];
        this.stageTimes = new int[40];
        this.stageTries = new int[40];
        this.stageLocked = new byte[40];
        this.stageMedals = new byte[40];
        this.stageStatus = new byte[40];
        this.itemBought = new byte[12];
        // Keeps references to the screen's own Vector objects, so entries added by updateMenu are
        // the ones paint and the screen read back.
        this.menuLabels = M.screen.menuLabels;
        this.menuValues = M.screen.menuValues;
        this.player = new Shooter();
        this.board = new Board();
        this.slotTypes = new int[25];
        this.slotStates = new byte[25];
        this.slotPhases = new byte[25];
        this.slotPositions = new byte[25];
        this.slotColumns = new byte[25];
        this.slotDropRows = new byte[25];
        this.slotTimers = new int[25];
        this.slotValues = new int[25];
        this.slotSpeeds = new int[25];
        this.slotXs = new int[25];
        this.arcadeMode = false;
        // On a first run there is no STATS store, so load falls into resetAll, which clears
        // everything and writes a fresh STATS record.
        this.load("STATS", true);
        // Locks are recomputed from stageStatus after loading, so the lock bytes read from the
        // record are replaced by the current rules.
        this.updateLocks();
    }

    /**
     * Clears all level progress and items and saves the statistics.
     */
    final void reset() {
        this.cursorRow = 0;
        this.cursorCol = 0;
        for (int i = this.stageScores.length - 1; i >= 0; --i) {
            this.stageScores[i] = 0;
            this.stageMoves[i] = 0;
            // Times and medals use -1 for none, unlike the zeros used for scores, so
            // countWithMedal(0) counts only levels that really earned medal 0.
            this.stageTimes[i] = -1;
            this.stageTries[i] = 0;
            this.stageLocked[i] = 0;
            this.stageMedals[i] = -1;
            this.stageStatus[i] = 0;
        }
        for (int i = this.itemBought.length - 1; i >= 0; --i) {
            this.itemBought[i] = 0;
        }
        // Every status is now 0, so updateLocks locks all gated levels; levels 0-2, 10-13, 20-22
        // and 30-31 stay open because updateLocks never writes them.
        this.updateLocks();
        this.bestTimeMs = 0L;
        this.hasBonus = false;
        // The wipe is saved at once; resetAll saves a second time after clearing the counters that
        // reset leaves alone.
        this.save("STATS", true);
    }

    /**
     * Clears progress and all play counters.
     */
    final void resetAll() {
        // reset already saves, but the counters below are cleared after it returns, which is why
        // this method saves again.
        this.reset();
        this.arcadeMoves = 0L;
        this.totalArcadeMoves = 0L;
        this.elapsedMs = 0L;
        this.playCount = 0;
        this.retryCount = 0;
        this.save("STATS", true);
    }

    /**
     * Locks levels of each world until enough levels of that world have been played.
     */
    final void updateLocks() {
        // Each world is ten consecutive levels and is gated only by its own cleared count, where
        // cleared means a status from 1 to 99; 0 (not played) and 100 (last try failed) do not
        // count. Example for world 0: three cleared levels open 3-7, eight open 8 and 9.
        int unlocked = 0;
        for (int i = 0; i < 10; ++i) {
            if (this.stageStatus[i] > 0 && this.stageStatus[i] < 100) {
                ++unlocked;
            }
        }
        for (int i = 7; i >= 3; --i) {
            // Levels 0-2 are never written here, so they keep whatever lock byte they had, which
            // is 0 after reset.
            this.stageLocked[i] = (byte) (unlocked >= 3 ? 0 : 1);
        }
        for (int i = 9; i >= 8; --i) {
            this.stageLocked[i] = (byte) (unlocked >= 8 ? 0 : 1);
        }
        unlocked = 0;
        for (int i = 0; i < 10; ++i) {
            if (this.stageStatus[i + 10] > 0 && this.stageStatus[i + 10] < 100) {
                ++unlocked;
            }
        }
        // World 1: levels 14-15 need 4 cleared, 16-17 need 6, 18-19 need 8; 10-13 are left
        // untouched.
        for (int i = 5; i >= 4; --i) {
            this.stageLocked[i + 10] = (byte) (unlocked >= 4 ? 0 : 1);
        }
        for (int i = 7; i >= 6; --i) {
            this.stageLocked[i + 10] = (byte) (unlocked >= 6 ? 0 : 1);
        }
        for (int i = 9; i >= 8; --i) {
            this.stageLocked[i + 10] = (byte) (unlocked >= 8 ? 0 : 1);
        }
        unlocked = 0;
        for (int i = 0; i < 10; ++i) {
            if (this.stageStatus[i + 20] > 0 && this.stageStatus[i + 20] < 100) {
                ++unlocked;
            }
        }
        // World 2: levels 23-25 need 3 cleared and 26-29 need 6; 20-22 are left untouched.
        for (int i = 5; i >= 3; --i) {
            this.stageLocked[i + 20] = (byte) (unlocked >= 3 ? 0 : 1);
        }
        for (int i = 9; i >= 6; --i) {
            this.stageLocked[i + 20] = (byte) (unlocked >= 6 ? 0 : 1);
        }
        unlocked = 0;
        for (int i = 0; i < 10; ++i) {
            if (this.stageStatus[i + 30] > 0 && this.stageStatus[i + 30] < 100) {
                ++unlocked;
            }
        }
        // World 3 opens one step at a time: 32 at 2 cleared, 33-35 at 3, 36 at 6, 37 at 7 and
        // 38-39 at 8; 30 and 31 are left untouched.
        this.stageLocked[32] = (byte) (unlocked >= 2 ? 0 : 1);
        for (int i = 5; i >= 3; --i) {
            this.stageLocked[i + 30] = (byte) (unlocked >= 3 ? 0 : 1);
        }
        this.stageLocked[36] = (byte) (unlocked >= 6 ? 0 : 1);
        this.stageLocked[37] = (byte) (unlocked >= 7 ? 0 : 1);
        for (int i = 9; i >= 8; --i) {
            this.stageLocked[i + 30] = (byte) (unlocked >= 8 ? 0 : 1);
        }
    }

    /**
     * Counts a popped ball.
     */
    final void recordMove(final int combo) {
        // Arcade pops raise both the per-game and the lifetime counter; in level play the current
        // level's stageTries entry is raised instead, so level must be 0-39 here.
        if (this.arcadeMode) {
            ++this.arcadeMoves;
            ++this.totalArcadeMoves;
        } else {
            ++this.stageTries[this.level];
        }
    }

    /**
     * Serializes the STATS record. Field order, and the loops running from index 39 down to 0,
     * must match readStats exactly, because DataInputStream reads by position with no tags; a new
     * field has to be appended in both methods. A write failure is swallowed and save stores
     * whatever bytes were produced.
     */
    private void writeStats(final DataOutputStream dataOutputStream) {
        try {
            // Header is 41 bytes (three longs, four ints, one boolean); each level adds four ints
            // and three bytes, 19 bytes, so 40 levels add 760 and the 12 item bytes bring a full
            // record to 813 bytes.
            dataOutputStream.writeLong(this.elapsedMs);
            dataOutputStream.writeLong(this.totalArcadeMoves);
            dataOutputStream.writeInt(this.playCount);
            dataOutputStream.writeInt(this.retryCount);
            dataOutputStream.writeLong(this.bestTimeMs);
            dataOutputStream.writeBoolean(this.hasBonus);
            dataOutputStream.writeInt(this.cursorRow);
            dataOutputStream.writeInt(this.cursorCol);
            for (int i = this.stageScores.length - 1; i >= 0; --i) {
                dataOutputStream.writeInt(this.stageScores[i]);
                dataOutputStream.writeInt(this.stageMoves[i]);
                dataOutputStream.writeInt(this.stageTimes[i]);
                dataOutputStream.writeInt(this.stageTries[i]);
                dataOutputStream.writeByte(this.stageLocked[i]);
                dataOutputStream.writeByte(this.stageMedals[i]);
                dataOutputStream.writeByte(this.stageStatus[i]);
            }
            // Items are also written from the highest index down, as readStats expects.
            for (int i = this.itemBought.length - 1; i >= 0; --i) {
                dataOutputStream.writeByte(this.itemBought[i]);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Writes the current run (timer, slots, board, shooter) so it can be resumed.
     */
    private void writeProgress(final DataOutputStream dataOutputStream) {
        try {
            // This sequence is the whole format of a saved run: header ints, 25 slot records, slot
            // indices, board, shooter. readProgress consumes it in the same order with no version
            // or length check.
            dataOutputStream.writeInt(this.level);
            dataOutputStream.writeInt(this.levelTime);
            dataOutputStream.writeInt(this.timer);
            dataOutputStream.writeInt(this.maxTimer);
            dataOutputStream.writeInt(this.flashTimer);
            // Every slot record is written, empty ones (type -1979) included, so a run always
            // holds 25 records of 4 + 5 + 16 = 25 bytes each.
            for (int i = 0; i < 25; ++i) {
                dataOutputStream.writeInt(this.slotTypes[i]);
                dataOutputStream.writeByte(this.slotStates[i]);
                dataOutputStream.writeByte(this.slotPhases[i]);
                dataOutputStream.writeByte(this.slotPositions[i]);
                dataOutputStream.writeByte(this.slotColumns[i]);
                dataOutputStream.writeByte(this.slotDropRows[i]);
                dataOutputStream.writeInt(this.slotTimers[i]);
                dataOutputStream.writeInt(this.slotValues[i]);
                dataOutputStream.writeInt(this.slotSpeeds[i]);
                dataOutputStream.writeInt(this.slotXs[i]);
            }
            dataOutputStream.writeInt(this.launcherSlot);
            dataOutputStream.writeInt(this.spawnSlotB);
            dataOutputStream.writeInt(this.monkeySlot);
            dataOutputStream.writeInt(this.walkerSlot);
            dataOutputStream.writeInt(this.moveLimit);
            dataOutputStream.writeInt(this.stageLives);

            // Board state.
            final Board gameBoard = this.board;
            // Board and shooter each sit in their own try, so a failure in one does not skip the
            // other. Board dimensions are not stored: the grid loop writes rows * cols ints, 110
            // for the 11x10 board from startGame, and the reader must have the same sizes.
            try {
                for (int r = 0; r < gameBoard.rows; ++r) {
                    for (int c = 0; c < gameBoard.cols; ++c) {
                        dataOutputStream.writeInt(gameBoard.grid[r][c]);
                    }
                }
                dataOutputStream.writeInt(gameBoard.lineCount);
                dataOutputStream.writeInt(gameBoard.popCount);
                for (int col = 0; col < gameBoard.cols; ++col) {
                    dataOutputStream.writeInt(gameBoard.columnOffsets[col]);
                }
                dataOutputStream.writeInt(gameBoard.shotCount);
                dataOutputStream.writeBoolean(gameBoard.oddRowFirst);
                dataOutputStream.writeBoolean(gameBoard.shotPending);
                dataOutputStream.writeInt(gameBoard.nextBall);
                dataOutputStream.writeInt(gameBoard.comboCount);
                dataOutputStream.writeInt(gameBoard.specialCell);
                dataOutputStream.writeInt(gameBoard.nextSpecial);
                dataOutputStream.writeInt(gameBoard.specialTimer);
                dataOutputStream.writeInt(gameBoard.bonusCount);
                dataOutputStream.writeInt(gameBoard.lastGroupSize);
                dataOutputStream.writeInt(gameBoard.placedCount);
                dataOutputStream.writeInt(gameBoard.addedCount);
                dataOutputStream.writeInt(gameBoard.progress);
                dataOutputStream.writeInt(gameBoard.multiplier);
                // The six queue and colour arrays go through Util.writeArray and must be read back
                // by Util.readArray in this same order.
                Util.writeArray(gameBoard.popQueue, dataOutputStream);
                Util.writeArray(gameBoard.fallQueue, dataOutputStream);
                Util.writeArray(gameBoard.checkQueue, dataOutputStream);
                Util.writeArray(gameBoard.visitQueue, dataOutputStream);
                Util.writeArray(gameBoard.colorCounts, dataOutputStream);
                Util.writeArray(gameBoard.colorQueue, dataOutputStream);
            } catch (Throwable t) {
            }

            // Shooter state.
            final Shooter shooter = this.player;
            // Position, aim, animation and in-flight ball values of the shooter; aimX, aimY, minX
            // and maxX are not part of the record.
            try {
                dataOutputStream.writeInt(shooter.x);
                dataOutputStream.writeInt(shooter.y);
                dataOutputStream.writeInt(shooter.angle);
                dataOutputStream.writeInt(shooter.state);
                dataOutputStream.writeInt(shooter.frame);
                dataOutputStream.writeInt(shooter.aimDots);
                dataOutputStream.writeInt(shooter.cooldown);
                dataOutputStream.writeInt(shooter.combo);
                dataOutputStream.writeInt(shooter.ballXFixed);
                dataOutputStream.writeInt(shooter.ballX);
                dataOutputStream.writeInt(shooter.ballYFixed);
                dataOutputStream.writeInt(shooter.ballY);
                dataOutputStream.writeInt(shooter.shotAngle);
                dataOutputStream.writeInt(shooter.speed);
                dataOutputStream.writeInt(shooter.dx);
                dataOutputStream.writeInt(shooter.dy);
                dataOutputStream.writeInt(shooter.ball);
                dataOutputStream.writeInt(shooter.score);
            } catch (Throwable t) {
            }
            return;
        } catch (Throwable t) {
        }
    }

    /**
     * Restores a run written by writeProgress field for field into the existing board arrays, so
     * startGame must have allocated them with the rows and cols used when saving. A failure in the
     * header or slot section resets everything through resetAll; a failure inside the board or
     * shooter section is swallowed and leaves the rest of that section at its previous values.
     */
    private void readProgress(final DataInputStream dataInputStream) {
        try {
            this.level = dataInputStream.readInt();
            this.levelTime = dataInputStream.readInt();
            this.timer = dataInputStream.readInt();
            this.maxTimer = dataInputStream.readInt();
            this.flashTimer = dataInputStream.readInt();
            for (int i = 0; i < 25; ++i) {
                this.slotTypes[i] = dataInputStream.readInt();
                this.slotStates[i] = dataInputStream.readByte();
                this.slotPhases[i] = dataInputStream.readByte();
                this.slotPositions[i] = dataInputStream.readByte();
                this.slotColumns[i] = dataInputStream.readByte();
                this.slotDropRows[i] = dataInputStream.readByte();
                this.slotTimers[i] = dataInputStream.readInt();
                this.slotValues[i] = dataInputStream.readInt();
                this.slotSpeeds[i] = dataInputStream.readInt();
                this.slotXs[i] = dataInputStream.readInt();
            }
            this.launcherSlot = dataInputStream.readInt();
            this.spawnSlotB = dataInputStream.readInt();
            this.monkeySlot = dataInputStream.readInt();
            this.walkerSlot = dataInputStream.readInt();
            this.moveLimit = dataInputStream.readInt();
            this.stageLives = dataInputStream.readInt();

            // Board state.
            final Board gameBoard = this.board;
            // The board is marked for a full redraw before any cell changes, so even a partly read
            // board is repainted.
            gameBoard.dirty = true;
            try {
                for (int r = 0; r < gameBoard.rows; ++r) {
                    for (int c = 0; c < gameBoard.cols; ++c) {
                        gameBoard.grid[r][c] = dataInputStream.readInt();
                    }
                }
                gameBoard.lineCount = dataInputStream.readInt();
                gameBoard.popCount = dataInputStream.readInt();
                for (int col = 0; col < gameBoard.cols; ++col) {
                    gameBoard.columnOffsets[col] = dataInputStream.readInt();
                }
                gameBoard.shotCount = dataInputStream.readInt();
                gameBoard.oddRowFirst = dataInputStream.readBoolean();
                gameBoard.shotPending = dataInputStream.readBoolean();
                gameBoard.nextBall = dataInputStream.readInt();
                gameBoard.comboCount = dataInputStream.readInt();
                gameBoard.specialCell = dataInputStream.readInt();
                gameBoard.nextSpecial = dataInputStream.readInt();
                gameBoard.specialTimer = dataInputStream.readInt();
                gameBoard.bonusCount = dataInputStream.readInt();
                gameBoard.lastGroupSize = dataInputStream.readInt();
                gameBoard.placedCount = dataInputStream.readInt();
                gameBoard.addedCount = dataInputStream.readInt();
                gameBoard.progress = dataInputStream.readInt();
                gameBoard.multiplier = dataInputStream.readInt();
                Util.readArray(gameBoard.popQueue, dataInputStream);
                Util.readArray(gameBoard.fallQueue, dataInputStream);
                Util.readArray(gameBoard.checkQueue, dataInputStream);
                Util.readArray(gameBoard.visitQueue, dataInputStream);
                Util.readArray(gameBoard.colorCounts, dataInputStream);
                Util.readArray(gameBoard.colorQueue, dataInputStream);
            } catch (Throwable t) {
            }
            // refresh is called after the whole board section, whether or not it finished, so it
            // sees the final restored grid.
            gameBoard.refresh();

            // Shooter state.
            final Shooter shooter = this.player;
            try {
                shooter.x = dataInputStream.readInt();
                shooter.y = dataInputStream.readInt();
                shooter.angle = dataInputStream.readInt();
                shooter.state = dataInputStream.readInt();
                shooter.frame = dataInputStream.readInt();
                shooter.aimDots = dataInputStream.readInt();
                shooter.cooldown = dataInputStream.readInt();
                shooter.combo = dataInputStream.readInt();
                shooter.ballXFixed = dataInputStream.readInt();
                shooter.ballX = dataInputStream.readInt();
                shooter.ballYFixed = dataInputStream.readInt();
                shooter.ballY = dataInputStream.readInt();
                shooter.shotAngle = dataInputStream.readInt();
                shooter.speed = dataInputStream.readInt();
                shooter.dx = dataInputStream.readInt();
                shooter.dy = dataInputStream.readInt();
                shooter.ball = dataInputStream.readInt();
                shooter.score = dataInputStream.readInt();
            } catch (Throwable t) {
            }
            return;
        } catch (Throwable t) {
            // Reaching this catch means the header or slot section failed; resetAll wipes progress
            // and statistics and writes a fresh STATS record.
            this.resetAll();
        }
    }

    /**
     * Reads the statistics; on failure everything is reset.
     */
    private void readStats(final DataInputStream dataInputStream) {
        // Must mirror writeStats field for field; a shorter record makes a read throw
        // EOFException, which lands in the catch and wipes everything.
        try {
            this.elapsedMs = dataInputStream.readLong();
            this.totalArcadeMoves = dataInputStream.readLong();
            this.playCount = dataInputStream.readInt();
            this.retryCount = dataInputStream.readInt();
            this.bestTimeMs = dataInputStream.readLong();
            this.hasBonus = dataInputStream.readBoolean();
            this.cursorRow = dataInputStream.readInt();
            this.cursorCol = dataInputStream.readInt();
            for (int i = this.stageScores.length - 1; i >= 0; --i) {
                this.stageScores[i] = dataInputStream.readInt();
                this.stageMoves[i] = dataInputStream.readInt();
                this.stageTimes[i] = dataInputStream.readInt();
                this.stageTries[i] = dataInputStream.readInt();
                this.stageLocked[i] = dataInputStream.readByte();
                this.stageMedals[i] = dataInputStream.readByte();
                this.stageStatus[i] = dataInputStream.readByte();
            }
            for (int i = this.itemBought.length - 1; i >= 0; --i) {
                this.itemBought[i] = dataInputStream.readByte();
            }
        } catch (Throwable t) {
            this.resetAll();
        }
    }

    /**
     * Replaces the record store with the statistics (stats) or the current run.
     */
    public final void save(final String storeName, final boolean stats) {
        // The store is deleted first so it ends up with exactly one record; load reads only the
        // first record the enumeration returns.
        deleteStore(storeName);
        try {
            // createIfNecessary is true so the store just deleted is created again.
            this.recordStore = RecordStore.openRecordStore(storeName, true);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            if (stats) {
                this.writeStats(dataOutputStream);
            } else {
                this.writeProgress(dataOutputStream);
            }
            // toByteArray is called twice, and both calls return the same bytes, so the length
            // passed matches the array.
            this.recordStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
            // The store is closed here and again in finally; closing an already closed store
            // throws RecordStoreNotOpenException, which the empty catch absorbs.
            this.recordStore.closeRecordStore();
        } catch (Exception ex) {
            // On failure the half-written store is removed, so a later load finds nothing and
            // takes its reset path.
            deleteStore(storeName);
        } finally {
            if (this.recordStore != null) {
                try {
                    this.recordStore.closeRecordStore();
                } catch (Exception ex2) {
                }
            }
        }
    }

    /**
     * Ignores every exception, including the one thrown when the store does not exist, so callers
     * can delete without checking first.
     */
    public static void deleteStore(final String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception ex) {
        }
    }

    /**
     * Reads the statistics (stats) or the saved run; on failure everything is reset.
     */
    public final boolean load(final String storeName, final boolean stats) {
        try {
            // Opened without creating, so a missing store throws RecordStoreNotFoundException and
            // takes the reset path below.
            this.recordStore = RecordStore.openRecordStore(storeName, false);
            final RecordEnumeration enumerateRecords = this.recordStore.enumerateRecords(null, null, false);
            // Only the first record the enumeration yields is read; save keeps a single record per
            // store, so that is the whole snapshot.
            final byte[] record = this.recordStore.getRecord(enumerateRecords.nextRecordId());
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
            if (stats) {
                this.readStats(dataInputStream);
            } else {
                this.readProgress(dataInputStream);
            }
            this.recordStore.closeRecordStore();
        } catch (Exception ex) {
            // Any failure here, even while loading a run store, calls resetAll, which clears all
            // level progress and statistics and saves STATS.
            this.resetAll();
            return false;
        } finally {
            if (this.recordStore != null) {
                try {
                    this.recordStore.closeRecordStore();
                } catch (Exception ex2) {
                }
            }
            // The handle is cleared after every load so the closed store is not reused; System.gc
            // then requests a collection now that the record buffer is garbage.
            this.recordStore = null;
            System.gc();
        }
        return false;
    }

    /**
     * Points an unlocked item adds to the total score.
     */
    static int itemValue(final int item) {
        // Point values for item indices 0-11; any other index yields 0. totalScore adds them only
        // for bought items and only while hasBonus is set.
        switch (item) {
            case 0:
                return 100;
            case 1:
                return 500;
            case 2:
                return 100;
            case 3:
                return 200;
            case 4:
                return 100;
            case 5:
                return 200;
            case 6:
                return 500;
            case 7:
                return 100;
            case 8:
                return 250;
            case 9:
                return 500;
            case 10:
                return 500;
            case 11:
                return 1000;
            default:
                return 0;
        }
    }

    /**
     * Sums the 40 level scores, then, when hasBonus is set, the itemValue of every item whose
     * itemBought flag is 1. The item loop runs to M.screen.items.length, which must not exceed the
     * 12 entries of itemBought. Example: level scores totalling 5000 with items 1 and 11 bought
     * give 5000 + 500 + 1000 = 6500.
     */
    final int totalScore() {
        int total = 0;
        for (int i = 39; i >= 0; --i) {
            total += this.stageScores[i];
        }
        if (this.hasBonus) {
            for (int length = M.screen.items.length, j = 0; j < length; ++j) {
                if (this.itemBought[j] == 1) {
                    total += itemValue(j);
                }
            }
        }
        return total;
    }

    /**
     * Adds the stored best time of all 40 levels, in ms.
     */
    final int totalTimeMs() {
        int total = 0;
        for (int i = 39; i >= 0; --i) {
            total += this.stageTimes[i];
        }
        return total;
    }

    /**
     * Adds stageTries over all 40 levels, mixing pop and catch counts according to each level's
     * levelType.
     */
    final int totalTries() {
        int total = 0;
        for (int i = 39; i >= 0; --i) {
            total += this.stageTries[i];
        }
        return total;
    }

    /**
     * Number of levels that earned the given medal.
     */
    final int countWithMedal(final int medal) {
        int count = 0;
        for (int i = 39; i >= 0; --i) {
            // Medals default to -1, so passing -1 counts levels that have no medal.
            if (this.stageMedals[i] == medal) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Uses the same cleared test, status 1 to 99, that updateLocks applies per world; drawMap
     * lights world nodes and path dots from this total.
     */
    final int countCleared() {
        int count = 0;
        for (int i = 39; i >= 0; --i) {
            if (this.stageStatus[i] > 0 && this.stageStatus[i] < 100) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Percentage of the 40 levels that have a score.
     */
    final int scoredPercent() {
        int count = 0;
        for (int i = 39; i >= 0; --i) {
            if (this.stageScores[i] > 0) {
                ++count;
            }
        }
        // count * 10 / 4 is count * 100 / 40 in integers, truncated: 13 scored levels give 130 / 4
        // = 32 percent, all 40 give 100.
        return count * 10 / 4;
    }

    /**
     * Unlocks an item and shows the unlock message; false if already unlocked or in arcade mode.
     */
    final boolean buyItem(final int item) {
        // Arcade purchases are refused before the flag is checked, so nothing is saved or shown in
        // that mode.
        if (this.arcadeMode) {
            return false;
        }
        // item must be 0-11; an item already bought returns false without saving or showing a
        // message.
        if (this.itemBought[item] != 1) {
            this.itemBought[item] = 1;
            // The purchase is written to STATS immediately rather than at the end of the level.
            this.save("STATS", true);
            M.screen.messageTimer = 1000;
            M.screen.messageItem = item;
            M.screen.message = Text.get("34");
            return true;
        }
        return false;
    }

    /**
     * Fixes the board at 11 columns by 10 rows and allocates every board array for that size;
     * saved runs depend on these sizes matching between save and load. The grid starts filled with
     * -1979 (empty) before Board.reset, and initPlayer then resets the board again and places the
     * shooter.
     */
    final void startGame() {
        this.arcadeMoves = 0L;
        this.timer = 0;
        final Board gameBoard = this.board;
        gameBoard.cols = 11;
        gameBoard.rows = 10;
        gameBoard.columnOffsets = new int[gameBoard.cols];
        gameBoard.popQueue = new int[gameBoard.cols * gameBoard.rows];
        gameBoard.fallQueue = new int[gameBoard.cols * gameBoard.rows];
        gameBoard.checkQueue = new int[gameBoard.cols * gameBoard.rows];
        gameBoard.visitQueue = new int[gameBoard.cols * gameBoard.rows];
        // Queues get one entry per cell (110), while cellFrames covers only the first nine rows
        // (99 entries), which is what the mode 3 snake layout in paint walks by index.
        gameBoard.cellFrames = new int[gameBoard.cols * (gameBoard.rows - 1)];
        gameBoard.colorQueue = new int[7];
        gameBoard.colorCounts = new int[7];
        gameBoard.grid = new int[gameBoard.rows][];
        for (int i = 0; i < gameBoard.rows; ++i) {
            gameBoard.grid[i] = new int[gameBoard.cols];
            for (int j = 0; j < gameBoard.cols; ++j) {
                gameBoard.grid[i][j] = -1979;
            }
        }
        gameBoard.reset();
        this.initPlayer();
    }

    /**
     * Resets the board, places the shooter at (115, 255) aiming straight up with no ball and zero
     * score, derives its horizontal limits from the board walls, and sets ready so the next paint
     * redraws the whole HUD.
     */
    final void initPlayer() {
        this.board.reset();
        final Shooter shooter = this.player;
        shooter.x = 115;
        shooter.y = 255;
        // Aim origin is 3 px left of and 5 px below the shooter position; paint measures the
        // aiming dots, the loaded ball and the launcher hand-off from it.
        shooter.aimX = shooter.x - 3;
        shooter.aimY = shooter.y + 5;
        shooter.state = 0;
        shooter.frame = 0;
        // Angle is in degrees: at 90 the cosine term in paint is 0, so aiming dots run straight up
        // from aimX.
        shooter.angle = 90;
        shooter.aimDots = 8;
        shooter.ball = -1979;
        shooter.score = 0;
        // Limits are inset by half a ball so a ball centre at minX or maxX touches the wall, and
        // paint mirrors aiming dots about them. GameCanvas.gameState.board is read here, which is
        // this.board only when this object is the global game state.
        shooter.minX = GameCanvas.gameState.board.leftWall + Res.cellSize / 2;
        shooter.maxX = GameCanvas.gameState.board.rightWall - Res.cellSize / 2;
        shooter.cooldown = 3000;
        this.cellSize = Res.cellSize;
        this.cellHalf = Res.cellSize / 2;
        M.screen.clearEffects();
        M.screen.resumePlay();
        this.ready = true;
    }

    /**
     * Sets the HUD level time and the countdown for the current level. Arcade mode starts
     * levelTime at 0 and takes timeLimitFor; other levels first get a 1000 ms timer directly,
     * which the listed levels replace through setTimer. levelTime is 60 s for levels 3-4 and
     * 20-22, 90 s for 5-7, 30 s for 23, 24 and 36, 3 and 4 minutes for 38 and 39, and 0 otherwise.
     */
    final void setupLevelTimer() {
        if (this.arcadeMode) {
            this.levelTime = 0;
            this.setTimer(this.timeLimitFor());
            return;
        }
        // Levels that reach the default branch keep this 1000 ms timer, and unlike setTimer this
        // leaves moveLimit and flashTimer untouched.
        this.timer = (this.maxTimer = 1000);
        switch (this.level) {
            case 3:
            case 4: {
                this.levelTime = 60000;
                this.setTimer(this.timeLimitFor());
                return;
            }
            case 5:
            case 6:
            case 7: {
                this.levelTime = 90000;
                this.setTimer(this.timeLimitFor());
                return;
            }
            case 10:
            case 11:
            case 12:
            case 13: {
                this.levelTime = 0;
                this.setTimer(this.timeLimitFor());
                return;
            }
            case 20:
            case 21:
            case 22: {
                this.levelTime = 60000;
                this.setTimer(this.timeLimitFor());
                return;
            }
            case 23:
            case 24:
            case 36: {
                this.levelTime = 30000;
                this.setTimer(this.timeLimitFor());
                return;
            }
            // Levels 38 and 39 start with a short fixed timer instead of timeLimitFor's result;
            // the limits computed for them later depend on how full the board is.
            case 38: {
                this.levelTime = 180000;
                this.setTimer(5000);
                return;
            }
            case 39: {
                this.levelTime = 240000;
                this.setTimer(7000);
                return;
            }
            default: {
                this.levelTime = 0;
            }
        }
    }

    /**
     * Rebuilds the field objects from an empty slot table: the launcher (type 4) and the monkey
     * (type 2) are allocated first on every level, then level-specific walkers or flyers. The
     * per-slot arrays are not cleared, so each spawn sets every value it relies on.
     */
    final void spawnSlots() {
        Util.clearSlots(this.slotTypes);
        // No walker exists until spawnItem allocates one.
        this.walkerSlot = -1979;
        this.launcherSlot = Util.allocSlot(this.slotTypes, 4);
        this.monkeySlot = Util.allocSlot(this.slotTypes, 2);
        this.slotValues[this.launcherSlot] = 0;
        this.slotPhases[this.launcherSlot] = 0;
        this.slotStates[this.launcherSlot] = 0;
        this.slotStates[this.monkeySlot] = 0;
        this.slotPhases[this.monkeySlot] = 0;
        if (this.level > 22 && this.level < 25) {
            // Spacing in percent of screen width: 200 percent of travel is divided by how many
            // walkers fit in 480 px at 1.2 walker widths each. Example: walkerWidth 60 gives 60 +
            // 12 = 72, 480 / 72 = 6 and step 200 / 6 = 33, so positions -100, -67, -34, -1, 32,
            // 65, 98.
            final int step = 200 / (480 / (Res.walkerWidth + Res.walkerWidth / 5));
            int position = -100;
            // Each position gets a type-16 walker at y 10 with speed 2 and a type-17 one and a
            // half walker heights lower with speed 1; level 24 adds a type-13 row four heights
            // down with speed -1. slotTimers holds the y. With the seven positions above, level 24
            // uses 7 * 3 + 2 = 23 of the 25 slots.
            while (position < 100) {
                int slot = Util.allocSlot(this.slotTypes, 16);
                this.slotPositions[slot] = (byte) position;
                this.slotTimers[slot] = 10;
                this.slotSpeeds[slot] = 2;
                this.slotPhases[slot] = 0;
                slot = Util.allocSlot(this.slotTypes, 17);
                this.slotPositions[slot] = (byte) position;
                this.slotTimers[slot] = 10 + Res.walkerHeight * 3 / 2;
                this.slotSpeeds[slot] = 1;
                this.slotPhases[slot] = 0;
                if (this.level == 24) {
                    slot = Util.allocSlot(this.slotTypes, 13);
                    this.slotPhases[slot] = 0;
                    this.slotPositions[slot] = (byte) position;
                    this.slotTimers[slot] = 10 + (Res.walkerHeight << 2);
                    this.slotSpeeds[slot] = -1;
                }
                position += step;
            }
        }
        if (this.level == 25) {
            // Level 25 places four type-23 flyers at 0, 90, 180 and 270 degrees; paint reads each
            // angle from slotValues.
            for (int angle = 0; angle < 360; angle += 90) {
                final int slot = Util.allocSlot(this.slotTypes, 23);
                this.slotPositions[slot] = (byte) angle;
                this.slotValues[slot] = angle;
                this.slotSpeeds[slot] = 1;
                this.slotPhases[slot] = 0;
            }
        }
    }

    /**
     * Sets the four HUD colours and the background image for themes 0-3; any other value leaves
     * the previous theme in place and loads nothing.
     */
    final void setTheme(final int theme) {
        switch (theme) {
            case 0: {
                this.hudColor = 9952004;
                this.hudBandColor = 9417984;
                this.lineColor = 5865984;
                this.highlightColor = 16710651;
                Res.loadBackground("/b1.png");
                return;
            }
            case 1: {
                this.hudColor = 16571172;
                this.hudBandColor = 16560932;
                this.lineColor = 14716441;
                this.highlightColor = 16579322;
                Res.loadBackground("/b2.png");
                return;
            }
            case 2: {
                this.hudColor = 16546190;
                this.hudBandColor = 15096433;
                this.lineColor = 13389924;
                this.highlightColor = 16579322;
                Res.loadBackground("/b3.png");
                return;
            }
            case 3: {
                this.hudColor = 16548691;
                this.hudBandColor = 16277299;
                this.lineColor = 13582103;
                this.highlightColor = 16579322;
                Res.loadBackground("/b4.png");
                return;
            }
        }
    }

    /**
     * Starts a new game at level 0: clears arcade and board counters, selects theme 0 and board
     * mode 1, fills the board, then sets the timer and spawns the field objects. The timer comes
     * after generate and loadNext because timeLimitFor reads the board's lowest row and added
     * count, and setTimer records board.top.
     */
    final void startLevel() {
        this.level = 0;
        this.stageLives = 0;
        this.toggleSide = false;
        // The arcade counter shown in the HUD starts at 50.
        this.coins = 50;
        this.setTheme(0);
        final Board gameBoard = this.board;
        gameBoard.bonusCount = 0;
        gameBoard.multiplier = 0;
        gameBoard.progress = 0;
        gameBoard.dirty = true;
        gameBoard.overflow = false;
        gameBoard.rising = false;
        gameBoard.dropping = false;
        gameBoard.dropDone = false;
        gameBoard.x = -1;
        gameBoard.y = -1;
        gameBoard.specialCell = -1;
        gameBoard.placedCount = 0;
        gameBoard.addedCount = 0;
        gameBoard.mode = 1;
        gameBoard.setup(5, 4, 0);
        // Special cell is stored as row * cols + col, with row 2 + Util.random(2) and a random
        // column. Example with 11 columns, Util.random(2) returning 1 and Util.random(11)
        // returning 4: (2 + 1) * 11 + 4 = 37, row 3 column 4.
        gameBoard.specialCell = (2 + Util.random(2)) * gameBoard.cols + Util.random(gameBoard.cols);
        gameBoard.generate();
        gameBoard.refresh();
        gameBoard.loadNext();
        this.setupLevelTimer();
        this.spawnSlots();
        M.screen.clearEffects();
        M.screen.beginPlay();
    }

    /**
     * Returns the countdown length in ms for the current level. Arcade mode gives 100 ms while the
     * board still needs balls (fewer than rowsAdded full rows added and the lowest ball above the
     * margin), otherwise a limit that drops 300 ms per ten levels and 150 ms per level within the
     * ten.
     */
    final int timeLimitFor() {
        if (this.arcadeMode) {
            // rowsAdded grows by one every two levels; margin shrinks by one every five but never
            // below 2. Level 0 gives 2 and 4, level 14 gives 9 and 2.
            final int rowsAdded = 2 + (this.level + 1) / 2;
            int margin = 4 - (this.level + 1) / 5;
            if (margin < 2) {
                margin = 2;
            }
            if (this.board.addedCount < rowsAdded * this.board.cols && this.board.lowestRow() < this.board.rows - margin) {
                return 100;
            }
            // Example: level 12 gives 15000 - 1 * 300 - 2 * 150 = 14400 ms; level 0 gives 15000.
            return 15000 - this.level / 10 * 300 - this.level % 10 * 150;
        } else {
            // Board mode 5 overrides every per-level value with 18 s.
            if (this.board.mode == 5) {
                return 18000;
            }
            switch (this.level) {
                case 3: {
                    return 10000;
                }
                case 10: {
                    return 15000;
                }
                case 38: {
                    if (this.board.overflow) {
                        return 20000;
                    }
                    // On the 10-row board the fullness test is a lowest row of 7 or more, or at
                    // least 10 / 6 * 5 * 11 = 55 balls added; until then the limit is 200 ms.
                    if (this.board.lowestRow() >= this.board.rows - 3 || this.board.addedCount >= this.board.rows / 6 * 5 * this.board.cols) {
                        return 12000;
                    }
                    return 200;
                }
                case 39: {
                    if (this.board.overflow) {
                        return 20000;
                    }
                    // For level 39 the thresholds are a lowest row of 8 or more, or (10 / 5 << 2)
                    // * 11 = 88 balls added.
                    if (this.board.lowestRow() >= this.board.rows - 2 || this.board.addedCount >= (this.board.rows / 5 << 2) * this.board.cols) {
                        return 18000;
                    }
                    return 200;
                }
                case 4: {
                    return 15000;
                }
                case 5: {
                    return 25000;
                }
                case 6: {
                    return 25000;
                }
                case 11: {
                    return 15000;
                }
                case 12: {
                    return 25000;
                }
                case 13: {
                    return 25000;
                }
                default: {
                    return 20000;
                }
            }
        }
    }

    /**
     * Restarts the countdown: maxTimer keeps the full length for the HUD bar ratio, moveLimit
     * snapshots the current board top, and the highlight is cancelled.
     */
    final void setTimer(final int limit) {
        this.timer = (this.maxTimer = limit);
        this.moveLimit = this.board.top;
        this.flashTimer = 0;
    }

    /**
     * Level type: 0 counts pops, 2 counts catches, 1 is timed.
     */
    static int levelType(final int level) {
        // Levels 23 and 24 count catches, 3-7, 36, 38 and 39 count pops, and every other index,
        // even outside 0-39, is timed; updateMenu chooses its label and value from this.
        switch (level) {
            case 23: {
                return 2;
            }
            case 24: {
                return 2;
            }
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 36:
            case 38:
            case 39: {
                return 0;
            }
            default: {
                return 1;
            }
        }
    }

    /**
     * Bonus for beating the level's reference time.
     */
    final int bonusFor(final int level) {
        // Returns 150 when the level's stored time is below its reference in ms, otherwise 0;
        // levels with no case here (3-7, 24, 36, 38, 39) never earn it. Example: level 12 with
        // 119999 ms gets 150, with 120000 ms gets 0.
        switch (level) {
            case 0: {
                if (this.stageTimes[level] < 50000) {
                    return 150;
                }
                break;
            }
            case 1: {
                if (this.stageTimes[level] < 80000) {
                    return 150;
                }
                break;
            }
            case 2: {
                if (this.stageTimes[level] < 80000) {
                    return 150;
                }
                break;
            }
            case 8: {
                if (this.stageTimes[level] < 55000) {
                    return 150;
                }
                break;
            }
            case 9: {
                if (this.stageTimes[level] < 65000) {
                    return 150;
                }
                break;
            }
            case 10: {
                if (this.stageTimes[level] < 60000) {
                    return 150;
                }
                break;
            }
            case 11: {
                if (this.stageTimes[level] < 60000) {
                    return 150;
                }
                break;
            }
            case 12: {
                if (this.stageTimes[level] < 120000) {
                    return 150;
                }
                break;
            }
            case 13: {
                if (this.stageTimes[level] < 90000) {
                    return 150;
                }
                break;
            }
            case 14: {
                if (this.stageTimes[level] < 90000) {
                    return 150;
                }
                break;
            }
            case 15: {
                if (this.stageTimes[level] < 60000) {
                    return 150;
                }
                break;
            }
            case 16: {
                if (this.stageTimes[level] < 65000) {
                    return 150;
                }
                break;
            }
            case 17: {
                if (this.stageTimes[level] < 70000) {
                    return 150;
                }
                break;
            }
            case 18: {
                if (this.stageTimes[level] < 60000) {
                    return 150;
                }
                break;
            }
            case 19: {
                if (this.stageTimes[level] < 50000) {
                    return 150;
                }
                break;
            }
            case 20: {
                if (this.stageTimes[level] < 200000) {
                    return 150;
                }
                break;
            }
            case 21: {
                if (this.stageTimes[level] < 120000) {
                    return 150;
                }
                break;
            }
            case 22: {
                if (this.stageTimes[level] < 120000) {
                    return 150;
                }
                break;
            }
            case 23: {
                if (this.stageTimes[level] < 50000) {
                    return 150;
                }
                break;
            }
            case 25: {
                if (this.stageTimes[level] < 100000) {
                    return 150;
                }
                break;
            }
            case 26: {
                if (this.stageTimes[level] < 60000) {
                    return 150;
                }
                break;
            }
            case 27: {
                if (this.stageTimes[level] < 50000) {
                    return 150;
                }
                break;
            }
            case 28: {
                if (this.stageTimes[level] < 50000) {
                    return 150;
                }
                break;
            }
            case 29: {
                if (this.stageTimes[level] < 50000) {
                    return 150;
                }
                break;
            }
            case 30: {
                if (this.stageTimes[level] < 60000) {
                    return 150;
                }
                break;
            }
            case 31: {
                if (this.stageTimes[level] < 140000) {
                    return 150;
                }
                break;
            }
            case 32: {
                if (this.stageTimes[level] < 110000) {
                    return 150;
                }
                break;
            }
            case 33: {
                if (this.stageTimes[level] < 90000) {
                    return 150;
                }
                break;
            }
            case 34: {
                if (this.stageTimes[level] < 120000) {
                    return 150;
                }
                break;
            }
            case 35: {
                if (this.stageTimes[level] < 120000) {
                    return 150;
                }
                break;
            }
            case 37: {
                if (this.stageTimes[level] < 50000) {
                    return 150;
                }
                break;
            }
        }
        return 0;
    }

    /**
     * Adds the level's time to the lifetime total, counts a finished game, saves STATS and deletes
     * the ARCADE store so that saved run can no longer be loaded.
     */
    final void completeLevel() {
        this.elapsedMs += this.levelTime;
        ++this.playCount;
        this.save("STATS", true);
        deleteStore("ARCADE");
    }

    /**
     * Resets the level's counters and updates its status (a failed try marks it 100).
     */
    final void finishStage(final boolean failed) {
        // Tries and score of the level are zeroed whatever the outcome.
        this.stageTries[this.level] = 0;
        this.stageScores[this.level] = 0;
        // Status acts as a success counter: a failure stores 100, a success right after a failure
        // restarts at 2, and any other success adds one. Example: 0, 1, 2, then a failure gives
        // 100 and the next success gives 2.
        if (failed) {
            this.stageStatus[this.level] = 100;
        } else if (this.stageStatus[this.level] == 100) {
            this.stageStatus[this.level] = 2;
        } else {
            ++this.stageStatus[this.level];
        }
        this.save("STATS", true);
    }

    /**
     * Clears the combo and restarts the launcher hand-off: state 3 with phase 0 runs the spark
     * phase, then state 4 swings the next ball from angle 105 in steps of 20 until it reaches the
     * shooter. shotPending is cleared on the global board.
     */
    final void resetPlayer() {
        this.player.combo = 0;
        this.slotValues[this.launcherSlot] = 105;
        this.slotStates[this.launcherSlot] = 3;
        this.slotPhases[this.launcherSlot] = 0;
        GameCanvas.gameState.board.shotPending = false;
    }

    /**
     * Spawns a walker unless one is already on the field.
     */
    final void spawnItem() {
        // A type 6 or type 7 walker already on the field stops the spawn, so this method never
        // adds a second one.
        for (int i = 24; i >= 0; --i) {
            if (this.slotTypes[i] != -1979) {
                if (this.slotTypes[i] == 6) {
                    return;
                }
                if (this.slotTypes[i] == 7) {
                    return;
                }
            }
        }
        // From level 38 on the start side alternates: toggleSide true picks type 6, which paint
        // mirrors to enter from the right edge, false picks type 7; lower levels choose by the
        // parity of Util.random(100).
        if (this.level > 37) {
            if (this.toggleSide) {
                this.walkerSlot = Util.allocSlot(this.slotTypes, 6);
            } else {
                this.walkerSlot = Util.allocSlot(this.slotTypes, 7);
            }
            this.toggleSide = !this.toggleSide;
        } else if (Util.random(100) % 2 == 0) {
            this.walkerSlot = Util.allocSlot(this.slotTypes, 6);
        } else {
            this.walkerSlot = Util.allocSlot(this.slotTypes, 7);
        }
        // Starts at 0 percent along the track with column -1 until paint computes the column under
        // it; slotTimers holds its y, walkerHeight / 4.
        this.slotPositions[this.walkerSlot] = 0;
        this.slotColumns[this.walkerSlot] = -1;
        this.slotPhases[this.walkerSlot] = 0;
        this.slotTimers[this.walkerSlot] = Res.walkerHeight / 4;
        // nextSpecial is cleared on the global board whenever a walker spawns.
        GameCanvas.gameState.board.nextSpecial = -1;
    }

    /**
     * Draws the text buffer in a HUD badge; alignRight makes x its right edge. Returns the badge width.
     */
    private int drawBadge(final Graphics graphics, final int x, final boolean alignRight) {
        // Width is one digit cell per character plus a padding cell on each side, minus 2: six
        // characters with digitWidth 7 give 8 * 7 - 2 = 54.
        final int width = (GameCanvas.textBuffer.length() + 2) * Res.digitWidth - 2;
        graphics.setClip(0, 0, 240, GameCanvas.screenHeight);
        graphics.setColor(16776173);
        // alignRight subtracts the width so x becomes the right edge; the drawRect calls of width
        // 1 paint a 2 px border line inside each end of the box.
        graphics.fillRect(alignRight ? (x - width) : x, 1, width, Res.digitHeight + 1);
        graphics.setColor(this.lineColor);
        graphics.drawRect(alignRight ? (x - width) : x, 1, 1, Res.digitHeight + 1);
        graphics.drawRect(alignRight ? (x - 1) : (x + width - 1), 1, 1, Res.digitHeight + 1);
        // Text starts after the left padding cell at y 2; callers set Text.charset and fill the
        // shared text buffer before calling.
        Text.drawString(graphics, Res.digitFont, GameCanvas.textBuffer.toString(), alignRight ? (x - width + Res.digitWidth) : (x + Res.digitWidth), 2);
        return width;
    }

    /**
     * Writes the time as mm:ss into the shared text buffer.
     */
    static void formatTime(final long millis) {
        // Builds mm:ss right to left with integer division. Example: 75500 ms gives 75 s, 1 min 15
        // s, then "15", ":15", "1:15", "01:15". A value of -1 truncates to 0 s and prints 00:00;
        // 100 minutes or more print three or more minute digits.
        final long totalSeconds = millis / 1000L;
        final long minutes = totalSeconds / 60L;
        final long seconds = totalSeconds % 60L;
        GameCanvas.textBuffer.setLength(0);
        GameCanvas.textBuffer.append(seconds);
        if (GameCanvas.textBuffer.length() < 2) {
            GameCanvas.textBuffer.insert(0, '0');
        }
        GameCanvas.textBuffer.insert(0, ':');
        GameCanvas.textBuffer.insert(0, minutes);
        if (minutes < 10L) {
            GameCanvas.textBuffer.insert(0, '0');
        }
    }

    /**
     * Draws the level map with its world nodes and path dots.
     */
    private void drawMap(final Graphics graphics) {
        // A solid fill replaces the map image when that image is not loaded.
        if (Res.mapImage != null) {
            graphics.drawImage(Res.mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setColor(7208423);
            graphics.fillRect(0, 0, 240, GameCanvas.screenHeight);
        }
        final Sprite nodeSprite = Res.mapNodeSprite;
        final Sprite dotSprite = Res.mapDotSprite;
        // Sixteen positions: indices 0, 5, 10 and 15 are the four world nodes, the rest are path
        // dots between them.
        final int length = this.mapNodeX.length;
        final int countCleared = this.countCleared();
        for (int i = 0; i < length; ++i) {
            if (i % 5 == 0) {
                // World w, at index 5w, is lit once countCleared reaches w * 10, so world 0 is
                // always lit; lit nodes use frame w + 1.
                if (countCleared < i / 5 * 10) {
                    nodeSprite.setFrame(0);
                } else {
                    nodeSprite.setFrame(i / 5 + 1);
                }
                nodeSprite.setPosition(this.mapNodeX[i], this.mapNodeY[i]);
                nodeSprite.paint(graphics);
                // The cursor is drawn only while animPhase is negative, which makes it blink.
                if (i / 5 == this.cursorRow && this.animPhase < 0) {
                    graphics.drawImage(Res.mapCursor, this.mapNodeX[i] - 2, this.mapNodeY[i] - 2, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                int bounce = 0;
                // Dot i lights once countCleared reaches i; lit dots before index 10 use frame 2,
                // later ones frame 1.
                if (countCleared < i) {
                    dotSprite.setFrame(0);
                } else {
                    if (i < 10) {
                        dotSprite.setFrame(2);
                    } else {
                        dotSprite.setFrame(1);
                    }
                    // Lit dots bob by up to 3 px, since animPhase runs from -120 to 120 and is
                    // divided by 40; odd and even dots move in opposite directions.
                    bounce = Math.abs(this.animPhase / 40) * ((i % 2 != 0) ? -1 : 1);
                }
                dotSprite.setPosition(this.mapNodeX[i], this.mapNodeY[i] + bounce);
                dotSprite.paint(graphics);
            }
            // animPhase advances once per position, 16 steps per call, and wraps from 120 to -120,
            // so one blink cycle takes about 15 calls.
            if (this.animPhase < 120) {
                ++this.animPhase;
            } else {
                this.animPhase = -120;
            }
        }
    }

    /**
     * Fills the info rows for the selected level.
     */
    final void updateMenu() {
        // Cursor row and column address level row * 10 + col, matching the ten-level worlds.
        final int selected = this.cursorRow * 10 + this.cursorCol;
        // Every addElement on one list is paired with one on the other, because paint reads both
        // at the same index.
        this.menuLabels.removeAllElements();
        this.menuValues.removeAllElements();
        // Status 100 shows one text row; cleared levels show score, then tries or best time by
        // levelType, then a medal row when the score is positive; unplayed levels show one text
        // row. A total-score row always ends the list.
        if (this.stageStatus[selected] == 100) {
            this.menuLabels.addElement(Text.get("52"));
            this.menuValues.addElement("");
        } else if (this.stageStatus[selected] > 0) {
            this.menuLabels.addElement(Text.get("1"));
            this.menuValues.addElement(String.valueOf(this.stageScores[selected]));
            final int levelType = levelType(selected);
            if (levelType == 0) {
                this.menuLabels.addElement(Text.get("3"));
                this.menuValues.addElement(String.valueOf(this.stageTries[selected]));
            } else if (levelType == 2) {
                this.menuLabels.addElement(Text.get("4"));
                this.menuValues.addElement(String.valueOf(this.stageTries[selected]));
            } else {
                // formatTime writes into the shared text buffer, so the result is copied out right
                // away before anything else reuses it.
                formatTime(this.stageTimes[selected]);
                this.menuLabels.addElement(Text.get("5"));
                this.menuValues.addElement(GameCanvas.textBuffer.toString());
            }
            if (this.stageScores[selected] > 0) {
                this.menuLabels.addElement(Text.get("6"));
                // The medal is passed as a value string of "#m" followed by the medal number, for
                // the row renderer to handle.
                this.menuValues.addElement(new StringBuffer().append("#m").append(this.stageMedals[selected]).toString());
            }
        } else {
            this.menuLabels.addElement(Text.get("21"));
            this.menuValues.addElement("");
        }
        this.menuLabels.addElement(Text.get("17"));
        this.menuValues.addElement(String.valueOf(this.totalScore()));
        M.screen.layoutMenu();
    }

    /**
     * Draws the icon and badges of a level tile.
     */
    private static void drawTileSprites(final Graphics graphics, final int x, final int y, final int level) {
        // Offsets that centre the icon or a badge in the tile, and that place a badge against the
        // far edge.
        final int iconX = (Res.tileSize - Res.iconWidth) / 2;
        final int iconY = (Res.tileSize - Res.iconHeight) / 2;
        final int badgeCenterX = (Res.tileSize - Res.badgeWidth) / 2;
        final int badgeCenterY = (Res.tileSize - Res.badgeHeight) / 2;
        final int badgeEndX = Res.tileSize - Res.badgeWidth;
        final int badgeEndY = Res.tileSize - Res.badgeHeight;
        final Sprite icon = Res.iconSprite;
        final Sprite badge = Res.badgeSprite;
        // First pass draws the main icon per level group; levels 14-15 draw a centred badge
        // instead, and 25 and 36 draw no icon.
        switch (level) {
            case 0:
            case 1:
            case 2:
            case 8:
            case 9:
                icon.setFrame(1);
                icon.setPosition(x + iconX, y + iconY);
                icon.paint(graphics);
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                icon.setFrame(0);
                icon.setPosition(x + iconX, y + iconY);
                icon.paint(graphics);
                break;
            case 10:
            case 11:
            case 12:
            case 13:
                icon.setFrame(3);
                icon.setPosition(x + iconX, y + iconY);
                icon.paint(graphics);
                break;
            case 14:
            case 15:
                badge.setFrame(2);
                badge.setPosition(x + badgeCenterX, y + badgeCenterY);
                badge.paint(graphics);
                break;
            case 16:
            case 17:
                icon.setFrame(6);
                icon.setPosition(x + iconX, y + iconY);
                icon.paint(graphics);
                break;
            case 18:
            case 19:
                icon.setFrame(7);
                icon.setPosition(x + iconX, y + iconY);
                icon.paint(graphics);
                break;
            case 20:
            case 21:
            case 22:
            case 37:
                icon.setFrame(4);
                icon.setPosition(x + iconX, y + iconY);
                icon.paint(graphics);
                break;
            case 23:
            case 24:
                icon.setFrame(9);
                icon.setPosition(x + iconX, y + iconY);
                icon.paint(graphics);
                break;
            case 26:
            case 27:
            case 28:
            case 29:
                icon.setFrame(10);
                icon.setPosition(x + iconX, y + iconY);
                icon.paint(graphics);
                break;
            case 30:
            case 31:
            case 32:
                icon.setFrame(2);
                icon.setPosition(x + iconX, y + iconY);
                icon.paint(graphics);
                break;
            case 33:
            case 34:
            case 35:
                icon.setFrame(5);
                icon.setPosition(x + iconX, y + iconY);
                icon.paint(graphics);
                break;
            case 38:
            case 39:
                icon.setFrame(8);
                icon.setPosition(x + iconX, y + iconY);
                icon.paint(graphics);
                break;
            default:
                break;
        }
        // Second pass adds frame-4 badges for levels 26-28, and two of them for 36.
        switch (level) {
            case 26:
            case 27:
                badge.setFrame(4);
                badge.setPosition(x + badgeCenterX, y + badgeEndY);
                badge.paint(graphics);
                break;
            case 28:
                badge.setFrame(4);
                badge.setPosition(x + badgeCenterX, y + badgeCenterY);
                badge.paint(graphics);
                break;
            case 36:
                badge.setFrame(4);
                badge.setPosition(x, y + Res.badgeHeight / 3);
                badge.paint(graphics);
                badge.setPosition(x + badgeEndX, y);
                badge.paint(graphics);
                break;
            default:
                break;
        }
        // Third pass adds a badge along the bottom edge for the listed levels; level 11 gets two.
        switch (level) {
            case 1:
            case 2:
            case 4:
            case 5:
            case 15:
            case 17:
            case 19:
            case 27:
            case 28:
            case 31:
            case 35:
            case 39:
                badge.setFrame(0);
                badge.setPosition(x + badgeEndY, y + badgeEndY);
                badge.paint(graphics);
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 24:
                badge.setFrame(1);
                badge.setPosition(x + badgeEndY, y + badgeEndY);
                badge.paint(graphics);
                break;
            case 10:
            case 36:
                badge.setFrame(5);
                badge.setPosition(x + badgeCenterY, y + badgeEndY);
                badge.paint(graphics);
                break;
            case 11:
                badge.setFrame(5);
                badge.setPosition(x + badgeCenterY, y + badgeEndY);
                badge.paint(graphics);
                badge.setFrame(0);
                badge.setPosition(x + badgeEndY, y + badgeEndY);
                badge.paint(graphics);
                break;
            case 12:
                badge.setFrame(7);
                badge.setPosition(x + badgeCenterY, y + badgeEndY);
                badge.paint(graphics);
                break;
            case 13:
                badge.setFrame(9);
                badge.setPosition(x + badgeCenterY, y + badgeEndY);
                badge.paint(graphics);
                break;
            case 21:
            case 29:
            case 37:
                badge.setFrame(3);
                badge.setPosition(x + badgeEndY, y + badgeEndY);
                badge.paint(graphics);
                break;
            case 22:
                badge.setFrame(2);
                badge.setPosition(x + badgeEndY, y + badgeEndY);
                badge.paint(graphics);
                break;
            case 32:
                badge.setFrame(8);
                badge.setPosition(x + badgeCenterY, y + badgeEndY);
                badge.paint(graphics);
                break;
            case 34:
                badge.setFrame(6);
                badge.setPosition(x + badgeEndY, y + badgeEndY);
                badge.paint(graphics);
                break;
            default:
                break;
        }
        // Last pass adds a bottom-left badge for the listed levels, and four badges for level 25,
        // which has no icon.
        switch (level) {
            case 2:
            case 5:
            case 7:
            case 9:
            case 28:
            case 29:
                badge.setFrame(0);
                badge.setPosition(x, y + badgeEndY);
                badge.paint(graphics);
                return;
            case 25:
                badge.setFrame(4);
                badge.setPosition(x + badgeCenterX, y + badgeCenterY);
                badge.paint(graphics);
                badge.setFrame(1);
                badge.setPosition(x + badgeCenterY, y);
                badge.paint(graphics);
                badge.setPosition(x + badgeEndY, y + badgeEndY);
                badge.paint(graphics);
                badge.setPosition(x, y + badgeEndY);
                badge.paint(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches on GameCanvas.state: 11 draws the map, 12 the map with the level select panel, 13
     * the map with a dialog, and 14-18 and 20 the playing field and HUD; any other state draws
     * nothing here. The play branch also changes game state (launcher hand-off, crane drops, pops,
     * shot release), so each call advances the game by one frame.
     */
    final void paint(final Graphics graphics) {
        switch (GameCanvas.state) {
            case 11:
                this.drawMap(graphics);
                M.screen.prepareSoftkeys();
                M.screen.drawSoftkeys(graphics, Res.panelImage, Text.label("0"));
                return;
            case 12: {
                this.drawMap(graphics);
                Text.setFont(Font.SIZE_SMALL);
                final int rowHeight = Text.lineHeight + 2;
                // Border thickness for both axes is taken from the panel image's width.
                final int borderX = Res.panelImage.getWidth();
                final int borderY = Res.panelImage.getWidth();
                // Width fits five tiles with a 3 px gap before each and after the last plus both
                // borders: 3 + 5 * (tileSize + 3) = 5 * tileSize + 18; height fits two rows the
                // same way. Example: tileSize 32 and border 8 give 194 by 86, so panelX = 23.
                final int panelWidth = 5 * Res.tileSize + 18 + borderX * 2;
                final int panelHeight = 2 * Res.tileSize + borderY * 2 + 6;
                final int panelX = (240 - panelWidth) / 2;
                final int firstLevel = this.cursorRow * 10;
                // Level tiles panel, sliding in during transitions.
                int panelY = panelX;
                if (M.screen.transition != 0) {
                    // Slide-in: the transition step is a percentage, and / 25600 turns it into
                    // 8-bit fixed point, so panelY runs from -panelHeight at 0 to panelX at 100.
                    // Example at 50 with panelX 23 and height 86: 109 - (128 * 27904 >> 16) = 109
                    // - 54 = 55, so panelY = -32.
                    panelY = panelX - (panelX + panelHeight - ((M.screen.transitionSteps[M.screen.transitionIndex] << 8 << 8) / 25600 * (panelX + panelHeight << 8) >> 8 >> 8));
                }
                graphics.setColor(15128735);
                GameCanvas.drawPanel(graphics, Res.panelImage, panelX, panelY, panelWidth, panelHeight);
                graphics.setClip(0, 0, 240, GameCanvas.screenHeight);
                // Top row.
                int tileY = panelY + borderY + 3;
                int tileX = panelX + borderX + 3;
                for (int i = 0; i < 5; ++i) {
                    // Top row shows the world's first five levels; locked ones get the locked tile
                    // and no sprites, but the cursor can still sit on them.
                    if (this.stageLocked[firstLevel + i] != 0) {
                        graphics.drawImage(Res.lockedTile, tileX, tileY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(Res.tileImage, tileX, tileY, Graphics.TOP | Graphics.LEFT);
                        drawTileSprites(graphics, tileX, tileY, firstLevel + i);
                    }
                    if (i == this.cursorCol && this.animPhase < 0) {
                        graphics.drawImage(Res.tileCursor, tileX - 1, tileY - 1, Graphics.TOP | Graphics.LEFT);
                    }
                    tileX += Res.tileSize + 3;
                }
                // Bottom row.
                tileY += Res.tileSize + 3;
                tileX = panelX + borderX + 3;
                for (int i = 0; i < 5; ++i) {
                    // Bottom row holds the world's levels 5-9, so cursorCol 5-9 lands here.
                    if (this.stageLocked[firstLevel + 5 + i] != 0) {
                        graphics.drawImage(Res.lockedTile, tileX, tileY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(Res.tileImage, tileX, tileY, Graphics.TOP | Graphics.LEFT);
                        drawTileSprites(graphics, tileX, tileY, firstLevel + 5 + i);
                    }
                    if (i + 5 == this.cursorCol && this.animPhase < 0) {
                        graphics.drawImage(Res.tileCursor, tileX - 1, tileY - 1, Graphics.TOP | Graphics.LEFT);
                    }
                    tileX += Res.tileSize + 3;
                }
                // Info panel.
                int menuY = panelX + panelHeight + 3;
                // Info panel sits 3 px below the tile panel's resting position.
                final int menuHeight = M.screen.menuHeight();
                if (M.screen.transition != 0) {
                    // Same percentage easing, pushing the info panel down by its full height at
                    // step 0 and by nothing at 100.
                    menuY += menuHeight - ((M.screen.transitionSteps[M.screen.transitionIndex] << 8 << 8) / 25600 * (menuHeight << 8) >> 8 >> 8);
                }
                graphics.setColor(15128735);
                GameCanvas.drawPanel(graphics, Res.panelImage, panelX, menuY, panelWidth, menuHeight);
                // Rows are drawn only after the transition ends; each row advances by the height
                // drawMenuRow returns plus 2.
                if (M.screen.transition == 0) {
                    final int border = Res.panelImage.getWidth();
                    int rowY = menuY + Res.panelImage.getHeight();
                    for (int size = this.menuLabels.size(), j = 0; j < size; ++j) {
                        rowY += M.screen.drawMenuRow(graphics, this.menuLabels.elementAt(j).toString(), this.menuValues.elementAt(j).toString(), panelX + border, rowY, panelWidth - border * 2, rowHeight) + 2;
                    }
                }
                M.screen.prepareSoftkeys();
                M.screen.drawSoftkeys(graphics, Res.panelImage, Text.label("44"));
                return;
            }
            case 13:
                this.drawMap(graphics);
                M.screen.drawDialog(graphics, Res.panelImage);
                M.screen.prepareSoftkeys();
                M.screen.drawSoftkeys(graphics, Res.panelImage, Text.label("44"));
                return;
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 20: {
                // Ground.
                final int groundTop = Res.hudHeight + 1;
                // Everything below is clipped to start one pixel under the HUD.
                graphics.setClip(0, groundTop, 240, GameCanvas.screenHeight - groundTop);
                if (Res.groundImage != null) {
                    // Ground image is anchored bottom-centre; without it a plain fill starts a
                    // third of groundDepth below y 255, the shooter's y set by initPlayer.
                    graphics.drawImage(Res.groundImage, 120, GameCanvas.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
                } else {
                    final int groundY = 255 + Res.groundDepth / 3;
                    graphics.setColor(Res.groundColor);
                    graphics.fillRect(0, groundY, 240, GameCanvas.screenHeight - groundY);
                }

                // Side walls.
                final int wallTop = Res.hudHeight + 1;
                graphics.setClip(0, wallTop, 240, GameCanvas.screenHeight - wallTop);
                final Sprite wall = Res.wallSprite;
                final int wallWidth = wall.getWidth();
                final int wallHeight = wall.getHeight();
                // Left wall sits just outside leftWall but never starts right of x 0, and the
                // right wall starts at rightWall but always reaches at least the screen edge. The
                // do-while tiles both from y 0 down to screenHeight, at least once.
                int leftX = this.board.leftWall - wallWidth;
                if (leftX > 0) {
                    leftX = 0;
                }
                int rightX = this.board.rightWall;
                if (rightX + wallWidth < 240) {
                    rightX = 240 - wallWidth;
                }
                int wallY = 0;
                do {
                    wall.setFrame(0);
                    wall.setPosition(leftX, wallY);
                    wall.paint(graphics);
                    wall.setFrame(1);
                    wall.setPosition(rightX, wallY);
                    wall.paint(graphics);
                } while ((wallY += wallHeight) < GameCanvas.screenHeight);

                // Monkey.
                for (int i = 24; i >= 0; --i) {
                    // Only type-2 slots are drawn in this pass, so the monkey is painted before,
                    // and so under, the dots, shooter and balls.
                    if (this.slotTypes[i] != -1979) {
                        switch (this.slotTypes[i]) {
                            case 2: {
                                Sprite monkey = Res.monkeySprite;
                                // State 1 plays the action sprite while slotTimers counts down,
                                // then returns to idle; state 2 does the same with the alternate
                                // sprite when it exists. Idle bobs slotPhases between -14 and 14,
                                // giving frames 0-2 and a matching 0-2 px y offset.
                                if (this.slotStates[i] == 1) {
                                    (monkey = Res.monkeyActionSprite).setFrame(Math.abs(this.slotTimers[i] % 19 / 5));
                                    if (this.slotTimers[i] > 0) {
                                        --this.slotTimers[i];
                                    } else {
                                        this.slotStates[i] = 0;
                                    }
                                } else if (this.slotStates[i] == 2 && Res.monkeyAltSprite != null) {
                                    (monkey = Res.monkeyAltSprite).setFrame(Math.abs(this.slotTimers[i] % 14 / 5));
                                    if (this.slotTimers[i] > 0) {
                                        --this.slotTimers[i];
                                    } else {
                                        this.slotStates[i] = 0;
                                    }
                                } else {
                                    monkey.setFrame(Math.abs(this.slotPhases[i] / 5));
                                    if (this.slotPhases[i] < 14) {
                                        ++this.slotPhases[i];
                                    } else {
                                        this.slotPhases[i] = -14;
                                    }
                                }
                                monkey.setPosition(41, 253 + Math.abs(this.slotPhases[i] / 5));
                                monkey.paint(graphics);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }

                // Aiming dots, reflected off the walls.
                final Shooter shooter = this.player;
                final int dotHalf = Res.dotSize / 2;
                final Sprite dot = Res.dotSprite;
                // Dots take the colour frame of the loaded ball; frameFor results outside 0-6 use
                // frame 7.
                int dotFrame = Board.frameFor(shooter.ball);
                if (dotFrame < 0 || dotFrame > 6) {
                    dotFrame = 7;
                }
                dot.setFrame(dotFrame);
                int dotY = shooter.aimY;
                // Dots are 12 px apart along the aim, and the loop also stops once a dot reaches y
                // 0 or above.
                for (int i = 0; i < shooter.aimDots && dotY > 0; ++i) {
                    int dotX = shooter.aimX - (Util.cos(shooter.angle) * ((i + 1) * 12) >> 8);
                    dotY = shooter.aimY - (Util.sin(shooter.angle) * ((i + 1) * 12) >> 8);
                    // Each pair of tests mirrors x about a wall, allowing two bounces; a dot still
                    // left of minX after that gets y -100, is drawn off-screen and ends the loop.
                    // Example with minX 20 and maxX 200: x 10 becomes 30, x 215 becomes 185.
                    if (dotX < shooter.minX) {
                        dotX = shooter.minX - (dotX - shooter.minX);
                    }
                    if (dotX > shooter.maxX) {
                        dotX = shooter.maxX - (dotX - shooter.maxX);
                    }
                    if (dotX < shooter.minX) {
                        dotX = shooter.minX - (dotX - shooter.minX);
                    }
                    if (dotX > shooter.maxX) {
                        dotX = shooter.maxX - (dotX - shooter.maxX);
                    }
                    if (dotX < shooter.minX) {
                        dotY = -100;
                    }
                    dot.setPosition(dotX - dotHalf, dotY - dotHalf);
                    dot.paint(graphics);
                }

                // Shooter.
                final Sprite shooterSprite = Res.shooterSprite;
                // The shot animation (state 1) shows frame / 3 over frame counts 0-14, otherwise
                // frame / 5 over 0-9; the counter itself advances further down.
                if (shooter.state == 1) {
                    shooterSprite.setFrame(shooter.frame / 3);
                } else {
                    shooterSprite.setFrame(shooter.frame / 5);
                }
                shooterSprite.setPosition(shooter.x - shooterSprite.getWidth() / 2, shooter.y);
                shooterSprite.paint(graphics);

                final Board gameBoard = this.board;
                // Mode 3 draws cellFrames as a snake: rows alternate direction, and each row is
                // drawn starting from the column where the previous row ended.
                if (gameBoard.mode == 3) {
                    // Balls collapsing row by row.
                    final Sprite ballSprite = Res.ballSprite;
                    final int length = gameBoard.cellFrames.length;
                    int rowY = gameBoard.top;
                    int cellX = gameBoard.left;
                    int direction = 1;
                    // Row spacing shrinks on short screens: cellWidth - 1 at 130 px or less,
                    // cellWidth at 160 or less, else cellWidth + 2.
                    int rowStep = gameBoard.cellWidth + 2;
                    if (GameCanvas.screenHeight <= 130) {
                        rowStep = gameBoard.cellWidth - 1;
                    } else if (GameCanvas.screenHeight <= 160) {
                        rowStep = gameBoard.cellWidth;
                    }
                    final int halfStep = rowStep / 2;
                    graphics.setClip(0, Res.hudHeight + 1, 240, GameCanvas.screenHeight);
                    for (int i = 0; i < length; ++i) {
                        int shift = 0;
                        if (i % gameBoard.cols == gameBoard.cols - 1 && direction == 1) {
                            // End cells get a vertical shift that eases with shakeTick: / 16640 is
                            // / 65 in 8-bit fixed point, so the last column moves from halfStep
                            // toward 0 and the first from 0 toward -halfStep over 65 ticks.
                            // Example: halfStep 8, shakeTick 13 gives 51 * 2048 >> 16 = 1, so
                            // shifts of 7 and -1.
                            shift = halfStep - ((gameBoard.shakeTick << 8 << 8) / 16640 * (halfStep << 8) >> 8 >> 8);
                        }
                        if (i % gameBoard.cols == 0 && direction == 1) {
                            shift = -((gameBoard.shakeTick << 8 << 8) / 16640 * (halfStep << 8) >> 8 >> 8);
                        }
                        if (i % gameBoard.cols == gameBoard.cols - 1 && direction == -1) {
                            shift = halfStep - ((gameBoard.shakeTick << 8 << 8) / 16640 * (halfStep << 8) >> 8 >> 8);
                        }
                        if (i % gameBoard.cols == 0 && direction == -1) {
                            shift = -((gameBoard.shakeTick << 8 << 8) / 16640 * (halfStep << 8) >> 8 >> 8);
                        }
                        // At each new row the direction flips and cellX steps one cell in the new
                        // direction, undoing the step taken after the previous row's last cell.
                        if (i > 0 && i % gameBoard.cols == 0) {
                            rowY += rowStep;
                            direction = -direction;
                            cellX += gameBoard.cellWidth * direction;
                        }
                        if (gameBoard.cellFrames[i] != -1979) {
                            final int offset = gameBoard.rowShift(direction);
                            ballSprite.setPosition(cellX + offset, rowY + shift);
                            ballSprite.setFrame(gameBoard.cellFrames[i]);
                            ballSprite.paint(graphics);
                            if (gameBoard.popCount > 0) {
                                // The head of popQueue holds a cell index modulo 500; only the
                                // head is compared, so a group pops in queue order as the walk
                                // reaches each queued cell, over one or more frames.
                                final int queued = Util.queuePeek(gameBoard.popQueue, 0);
                                if (queued % 500 == i) {
                                    GameCanvas.feedback.trigger();
                                    M.screen.spawnPop(cellX + offset, rowY + shift);
                                    Util.queueRemove(gameBoard.popQueue, queued);
                                    gameBoard.popCount--;
                                    gameBoard.ballCount--;
                                    gameBoard.cellFrames[i] = -1979;
                                    GameCanvas.gameState.recordMove(1);
                                    GameCanvas.vibrate(30);
                                    if (gameBoard.popCount == 0) {
                                        // Scoring on the group's last pop: the scoreFor base,
                                        // times combo + 1 while a combo runs, times the multiplier
                                        // when it is 2 or more, times the group size. Example:
                                        // base 10, combo 2, multiplier 3, group of 4 adds 30 * 3 *
                                        // 4 = 360 and shows 90.
                                        final int points = gameBoard.scoreFor(gameBoard.lastGroupSize, false)
                                                * (GameCanvas.gameState.player.combo > 0 ? GameCanvas.gameState.player.combo + 1 : 1);
                                        final int bonus = gameBoard.multiplier >= 2 ? gameBoard.multiplier : 1;
                                        GameCanvas.gameState.player.addScore(points * bonus * gameBoard.lastGroupSize);
                                        M.screen.spawnScore(cellX + offset, rowY + shift, gameBoard.lastGroupSize, points * bonus);
                                        gameBoard.finishPops();
                                    }
                                }
                                // popCount is 0 here only right after this cell's pop emptied the
                                // queue, so the multiplier effect appears once, at the last ball.
                                if (gameBoard.popCount == 0) {
                                    if (gameBoard.multiplier == 2) {
                                        M.screen.spawnEffect(cellX + offset, rowY + shift, Res.bonusSprite2);
                                        GameCanvas.feedback.shake(2, 4, 10);
                                    }
                                    if (gameBoard.multiplier == 3) {
                                        M.screen.spawnEffect(cellX + offset, rowY + shift, Res.bonusSprite3);
                                    }
                                    if (gameBoard.multiplier == 4) {
                                        M.screen.spawnEffect(cellX + offset, rowY + shift, Res.bonusSprite4);
                                    }
                                }
                            }
                            // Fuse sprite faces the row's direction, alternates frames every 3
                            // ticks and throws a spark every 6.
                            if (i == gameBoard.fuseCell) {
                                Res.fuseSprite.setPosition(cellX + offset + gameBoard.centerX - (direction == 1 ? Res.fuseSprite.getWidth() : 0), rowY + shift);
                                Res.fuseSprite.setFrame(gameBoard.shakeTick % 6 / 3);
                                Res.fuseSprite.setTransform(direction == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
                                Res.fuseSprite.paint(graphics);
                                if (gameBoard.shakeTick % 6 == 0) {
                                    M.screen.spawnSpark(cellX + offset + Res.fuseSprite.getWidth() * (direction == 1 ? -1 : 1), rowY + shift);
                                }
                            }
                        }
                        cellX += gameBoard.cellWidth * direction;
                    }
                    // Flashing warning line above the bottom row.
                    if (gameBoard.warning && !gameBoard.overflow) {
                        // Warning line sits rows - 1 row steps below lineTop, using the same
                        // screen-height rule as rowStep; sparks spawn every second frame and the 1
                        // px line shows every fourth.
                        graphics.setClip(0, 0, 240, GameCanvas.screenHeight);
                        int lineStep = gameBoard.cellWidth + 2;
                        if (GameCanvas.screenHeight <= 130) {
                            lineStep = gameBoard.cellWidth - 1;
                        } else if (GameCanvas.screenHeight <= 160) {
                            lineStep = gameBoard.cellWidth;
                        }
                        final int lineY = gameBoard.lineTop + lineStep * (gameBoard.rows - 1);
                        if (GameCanvas.frameCount % 2L == 0L) {
                            for (int x = 0; x < 240; x += Res.cellSize) {
                                M.screen.spawnFlash(x, lineY);
                            }
                        }
                        if (GameCanvas.frameCount % 4L == 0L) {
                            graphics.setColor(16777215);
                            graphics.fillRect(0, lineY, 240, 1);
                        }
                    }
                }
                // Mode 1 paints the board, then, for the first 46 ticks of a drop, moves the
                // dropper image down to a chosen occupied cell and back up.
                if (gameBoard.mode == 1) {
                    gameBoard.paint(graphics);
                    int dropTime;
                    if (gameBoard.dropping && (dropTime = gameBoard.dropTick - gameBoard.dropStart) < 46) {
                        // Pick a random occupied cell below the top two rows.
                        if (gameBoard.dropRow == -1) {
                            // Target selection runs while dropRow is -1: occupied cells from row 2
                            // down are counted, a random rank is drawn, and a second walk stops at
                            // the cell of that rank.
                            gameBoard.dropCol = -1;
                            int filled = 0;
                            for (int row = 2; row < gameBoard.rows; ++row) {
                                for (int col = 0; col < gameBoard.cols; ++col) {
                                    if (gameBoard.grid[row][col] != -1979) {
                                        ++filled;
                                    }
                                }
                            }
                            int pick = Util.random(filled);
                            search:
                            for (int row = 2; row < gameBoard.rows; ++row) {
                                for (int col = 0; col < gameBoard.cols; ++col) {
                                    if (gameBoard.grid[row][col] != -1979 && --pick <= 0) {
                                        gameBoard.dropRow = row;
                                        gameBoard.dropCol = col;
                                        break search;
                                    }
                                }
                            }
                        }
                        if (gameBoard.dropCol > 0 && gameBoard.dropRow > 0) {
                            final int imageHeight = Res.dropperImage.getHeight();
                            final int halfWidth = Res.dropperImage.getWidth() / 2;
                            // The image is lifted by |dropTime - 23| / 23 of its height, via /
                            // 5888 = 23 * 256: at tick 23 its bottom reaches the target cell
                            // centre, at tick 0 it is a full image height higher.
                            final int imageY = -(((Math.abs(dropTime - 23) << 8 << 8) / 5888 * (imageHeight << 8) >> 8 >> 8)
                                    + (Res.dropperImage.getHeight() - (gameBoard.top + gameBoard.dropRow * gameBoard.rowHeight + gameBoard.centerY)));
                            graphics.drawImage(Res.dropperImage, gameBoard.left + gameBoard.dropCol * gameBoard.cellWidth - halfWidth, imageY, Graphics.TOP | Graphics.LEFT);
                            // At the lowest point the target cell is overwritten with value 308
                            // and two sparks mark it.
                            if (dropTime == 23) {
                                Util.random(100);
                                gameBoard.grid[gameBoard.dropRow][gameBoard.dropCol] = 308;
                                M.screen.spawnSpark(gameBoard.left + gameBoard.dropCol * gameBoard.cellWidth + gameBoard.centerX, gameBoard.top + gameBoard.dropRow * gameBoard.rowHeight + gameBoard.centerY);
                                M.screen.spawnSpark(gameBoard.left + gameBoard.dropCol * gameBoard.cellWidth + gameBoard.centerX, gameBoard.top + gameBoard.dropRow * gameBoard.rowHeight + gameBoard.centerY);
                            }
                        }
                    }
                }
                // Mode 4 tiles the belt image leftward from past the right edge, offset by the
                // dropper column position modulo the belt width, then draws the board and the
                // dropper over it.
                if (gameBoard.mode == 4) {
                    final int beltWidth = Res.beltImage.getWidth();
                    final int beltHalf = Res.beltImage.getHeight() / 2;
                    final int beltTop = Res.hudHeight + 1;
                    graphics.setClip(0, beltTop, 240, GameCanvas.screenHeight - beltTop);
                    for (int x = beltWidth + 240 + (gameBoard.dropCol * gameBoard.cellWidth + gameBoard.rowShift(0)) % beltWidth; x >= -beltWidth; x -= beltWidth) {
                        graphics.drawImage(Res.beltImage, x, gameBoard.top - beltHalf, Graphics.TOP | Graphics.LEFT);
                    }
                    gameBoard.paint(graphics);
                    graphics.drawImage(Res.dropperImage, gameBoard.left + gameBoard.dropCol * gameBoard.cellWidth + gameBoard.rowShift(0) - gameBoard.dropShiftX, -gameBoard.dropHeight + gameBoard.dropLift, Graphics.TOP | Graphics.LEFT);
                }
                if (gameBoard.mode == 5) {
                    // Pipe above the board.
                    gameBoard.paint(graphics);
                    // Pipe row above the board: a left cap, middle pieces, a right cap, then a
                    // centred joint and vertical segments up past the top. Example: pipeWidth 16
                    // gives 15 pieces starting at x 0.
                    final int pipeBase = gameBoard.top;
                    graphics.setClip(0, Res.hudHeight + 1, 240, GameCanvas.screenHeight);
                    final int count = 240 / Res.pipeWidth;
                    final int startX = (240 - count * Res.pipeWidth) / 2;
                    final int pipeY = pipeBase - Res.pipeHeight;
                    final Sprite pipe = Res.pipeSprite;
                    pipe.setFrame(0);
                    pipe.setPosition(startX, pipeY);
                    pipe.paint(graphics);
                    pipe.setFrame(1);
                    int pipeX = startX + Res.pipeWidth;
                    for (int i = 1; i < count - 1; ++i) {
                        pipe.setPosition(pipeX, pipeY);
                        pipe.paint(graphics);
                        pipeX += Res.pipeWidth;
                    }
                    pipe.setFrame(3);
                    pipe.setPosition(pipeX, pipeY);
                    pipe.paint(graphics);
                    final int stemX = (240 - Res.pipeWidth) / 2;
                    pipe.setFrame(2);
                    pipe.setPosition(stemX, pipeY);
                    pipe.paint(graphics);
                    pipe.setFrame(4);
                    for (int y = pipeY - Res.pipeHeight; y > -Res.pipeHeight; y -= Res.pipeHeight) {
                        pipe.setPosition(stemX, y);
                        pipe.paint(graphics);
                    }
                    graphics.setClip(0, 0, 240, GameCanvas.screenHeight);
                }
                if (gameBoard.mode == 6) {
                    // Falling balls: rows hold frame, x and y (fixed point) per column.
                    final int fallTop = Res.hudHeight + 1;
                    // Columns are read from grid rows: row 0 is the ball frame (-1979 when none),
                    // row 1 the x and row 2 the y with two fraction bits, removed by >> 2.
                    graphics.setClip(0, fallTop, 240, GameCanvas.screenHeight - fallTop);
                    final Sprite ballSprite = Res.ballSprite;
                    for (int col = gameBoard.cols - 1; col >= 0; --col) {
                        if (gameBoard.grid[0][col] != -1979) {
                            ballSprite.setPosition(gameBoard.grid[1][col], gameBoard.grid[2][col] >> 2);
                            ballSprite.setFrame(gameBoard.grid[0][col]);
                            ballSprite.paint(graphics);
                        }
                    }
                }

                // Shooter animation and the loaded or flying ball.
                final int ballHalf = Res.cellSize / 2;
                // During the shot animation the loaded ball dips 1 px on frames 2 and 4 and 4 px
                // on frame 3.
                int loadedY = shooter.aimY - ballHalf;
                if (shooter.state == 1) {
                    switch (shooter.frame / 3) {
                        case 2:
                        case 4:
                            ++loadedY;
                            break;
                        case 3:
                            loadedY += 4;
                            break;
                        default:
                            break;
                    }
                }
                // Shot frame counts run 0-14 and idle ones 0-9 before wrapping. At the end of the
                // shot animation the ball leaves aimY at speed 2 along the current angle, with
                // velocity components half of -cos and -sin; ballYFixed keeps four fraction bits.
                if (shooter.frame < (shooter.state == 1 ? 14 : 9)) {
                    ++shooter.frame;
                } else {
                    if (shooter.state == 1) {
                        // Shot animation finished: release the ball.
                        shooter.state = 0;
                        shooter.ballY = shooter.aimY;
                        shooter.ballYFixed = shooter.ballY << 4;
                        shooter.speed = 2;
                        shooter.shotAngle = shooter.angle;
                        shooter.dx = -Util.cos(shooter.shotAngle) / 2;
                        shooter.dy = -Util.sin(shooter.shotAngle) / 2;
                    }
                    shooter.frame = 0;
                }
                // Ball values 600-699, 700-799 and 800-899 draw the base frame plus an overlay
                // (spark animation, frame 14, frame 12); value 15 also throws sparks at the ball.
                if (shooter.ball != -1979) {
                    int ballY = shooter.ballY - ballHalf;
                    if (shooter.state == 1) {
                        ballY = loadedY;
                    }
                    final int frame = Board.frameFor(shooter.ball);
                    final boolean sparkBall = shooter.ball >= 600 && shooter.ball < 700;
                    final boolean coveredBall = shooter.ball >= 700 && shooter.ball < 800;
                    final boolean markedBall = shooter.ball >= 800 && shooter.ball < 900;
                    final Sprite ballSprite = Res.ballSprite;
                    ballSprite.setFrame(frame);
                    ballSprite.setPosition(shooter.ballX - ballHalf, ballY);
                    ballSprite.paint(graphics);
                    if (sparkBall) {
                        final Sprite spark = Res.sparkSprite;
                        spark.setPosition(shooter.ballX - ballHalf, ballY);
                        spark.setFrame(Math.abs((int) (GameCanvas.frameCount % 12L) / 4));
                        spark.paint(graphics);
                    }
                    if (coveredBall) {
                        ballSprite.setFrame(14);
                        ballSprite.paint(graphics);
                    }
                    if (markedBall) {
                        ballSprite.setFrame(12);
                        ballSprite.paint(graphics);
                    }
                    if (shooter.ball == 15) {
                        M.screen.spawnSpark(shooter.ballX, shooter.ballY);
                    }
                }

                // Field objects.
                for (int i = 24; i >= 0; --i) {
                    if (this.slotTypes[i] != -1979) {
                        switch (this.slotTypes[i]) {
                            // Launcher in the bottom-right corner. States 0 and 3 show the next
                            // ball resting on it, and state 3 also sparks for 11 phases before
                            // switching to state 4. In state 4 the ball flies along an ellipse
                            // around (170, 249); once the angle in slotValues reaches 180 the ball
                            // goes to the shooter and the board loads the next one.
                            case 4: {
                                // Launcher that hands the next ball to the shooter.
                                final int launcherFrame = this.slotPhases[i] / 2;
                                // The launcher frame is slotPhases / 2 and also picks, below,
                                // where the resting ball is drawn.
                                int launchX = 240 - Res.launcherWidth;
                                int launchY = GameCanvas.screenHeight - Res.launcherHeight;
                                final Sprite launcher = Res.launcherSprite;
                                launcher.setPosition(launchX, launchY);
                                launcher.setFrame(launcherFrame);
                                launcher.paint(graphics);
                                this.board.updateLauncher();
                                final Sprite nextSprite = Res.ballSprite;
                                final int next = GameCanvas.gameState.board.nextBall;
                                final boolean sparkNext = next >= 600 && next < 700;
                                final boolean coveredNext = next >= 700 && next < 800;
                                final boolean markedNext = next >= 800 && next < 900;
                                nextSprite.setFrame(Board.frameFor(GameCanvas.gameState.board.nextBall));
                                // States other than 0 and 3 skip the resting ball; of those, only
                                // state 4 draws anything.
                                if (this.slotStates[i] != 0 && this.slotStates[i] != 3) {
                                    if (this.slotStates[i] == 4) {
                                        // Ellipse radii are 67 and 45 px, with Util.cos and
                                        // Util.sin treated as 8-bit fixed point by >> 8. From
                                        // resetPlayer's 105 the angles are 105, 125, 145, 165,
                                        // 185, so the hand-off happens on the fifth frame.
                                        final int flyX = 170 + (Util.cos(this.slotValues[i]) * 67 >> 8);
                                        final int flyY = 249 + (Util.sin(this.slotValues[i]) * 45 >> 8);
                                        nextSprite.setPosition(flyX, flyY);
                                        nextSprite.paint(graphics);
                                        M.screen.spawnSpark(flyX + this.cellHalf, flyY + this.cellHalf);
                                        if (this.slotValues[i] < 180) {
                                            this.slotValues[i] += 20;
                                            break;
                                        }
                                        this.slotPhases[i] = 0;
                                        this.slotStates[i] = 0;
                                        final Shooter target = GameCanvas.gameState.player;
                                        final int loaded = GameCanvas.gameState.board.nextBall;
                                        // The shooter's ball is put at rest at the aim origin,
                                        // fixed-point copies included, before loadNext replaces
                                        // the board's next ball.
                                        target.ballX = target.aimX;
                                        target.ballXFixed = target.ballX << 4;
                                        target.ballY = target.aimY;
                                        target.ballYFixed = target.ballY << 4;
                                        target.dx = 0;
                                        target.dy = 0;
                                        target.speed = 0;
                                        target.ball = loaded;
                                        GameCanvas.gameState.board.loadNext();
                                    }
                                    break;
                                }
                                // Where the resting ball sits for launcher frames 0-5; other
                                // frames leave it at the sprite's corner.
                                switch (launcherFrame) {
                                    case 0:
                                        launchX += 54;
                                        launchY -= 9;
                                        break;
                                    case 1:
                                        launchX += 54;
                                        launchY -= 9;
                                        break;
                                    case 2:
                                        launchX += 38;
                                        launchY += 3;
                                        break;
                                    case 3:
                                        launchX += 25;
                                        launchY += 20;
                                        break;
                                    case 4:
                                        launchX += 18;
                                        launchY += 33;
                                        break;
                                    case 5:
                                        launchX += 2;
                                        launchY += 39;
                                        break;
                                    default:
                                        break;
                                }
                                nextSprite.setPosition(launchX, launchY);
                                nextSprite.paint(graphics);
                                if (sparkNext) {
                                    final Sprite spark = Res.sparkSprite;
                                    spark.setPosition(launchX, launchY);
                                    spark.setFrame(Math.abs((int) (GameCanvas.frameCount % 12L) / 4));
                                    spark.paint(graphics);
                                }
                                if (coveredNext) {
                                    nextSprite.setFrame(14);
                                    nextSprite.paint(graphics);
                                }
                                if (markedNext) {
                                    nextSprite.setFrame(12);
                                    nextSprite.paint(graphics);
                                }
                                if (this.slotStates[i] == 3) {
                                    M.screen.spawnSpark(launchX + this.cellHalf, launchY + this.cellHalf);
                                    if (this.slotPhases[i] < 11) {
                                        ++this.slotPhases[i];
                                        break;
                                    }
                                    this.slotStates[i] = 4;
                                }
                                break;
                            }
                            case 5: {
                                // Crane carrying a ball that it drops onto the board.
                                final int craneX = (this.slotPositions[i] << 8 << 8) / 25600 * 61440 >> 8 >> 8;
                                // slotPositions is a percentage of the 240 px width: (p << 16) /
                                // 25600 is p / 100 in 8-bit fixed point, multiplied by 240 << 8.
                                // Example: 50 gives 128 * 61440 >> 16 = 120. The column is then
                                // measured from half a cell left of leftWall.
                                final int column = (craneX - (GameCanvas.gameState.board.leftWall - this.cellHalf)) / this.cellSize;
                                // Over its target column while carrying a ball, the crane tests
                                // row slotDropRows + 1. Past the last row it flags overflow;
                                // otherwise the cell above must hold a ball, or the diagonal
                                // neighbour above, col - 1 on even rows and col + 1 on odd rows
                                // while col < cols - 2; row 0 is never supported.
                                if (column == this.slotColumns[i] && this.slotValues[i] != -1979) {
                                    graphics.setColor(16711680);
                                    final Board target = GameCanvas.gameState.board;
                                    final int row = this.slotDropRows[i] + 1;
                                    final byte col = this.slotColumns[i];
                                    boolean supported;
                                    if (row > target.rows - 1) {
                                        target.overflow = true;
                                        supported = true;
                                    } else if (row > 0) {
                                        final int above = row - 1;
                                        if (target.grid[above][col] != -1979) {
                                            supported = true;
                                        } else if (row % 2 == 0) {
                                            if (col > 0 && target.grid[above][col - 1] != -1979) {
                                                supported = true;
                                            } else {
                                                supported = false;
                                            }
                                        } else if (col < target.cols - 2 && target.grid[above][col + 1] != -1979) {
                                            supported = true;
                                        } else {
                                            supported = false;
                                        }
                                    } else {
                                        supported = false;
                                    }
                                    // When supported, the value goes into the cell if it is empty
                                    // (9 is stored as 209), placedCount rises and the board
                                    // refreshes; the crane lets go of its ball even when the cell
                                    // was already filled.
                                    if (supported) {
                                        int value = this.slotValues[i];
                                        if (row > target.rows - 1) {
                                            target.overflow = true;
                                        } else if (target.grid[row][col] == -1979) {
                                            if (value == 9) {
                                                value += 200;
                                            }
                                            target.grid[row][col] = value;
                                            target.placedCount++;
                                            M.screen.spawnSpark(target.left + col * target.cellWidth + target.centerX, target.top + row * target.rowHeight + target.centerY);
                                            target.refresh();
                                        }
                                        this.slotValues[i] = -1979;
                                    }
                                }
                                final Sprite crane = Res.craneSprite;
                                crane.setFrame(Math.abs(this.slotPhases[i] / 2));
                                crane.setPosition(craneX - Res.craneWidth + this.cellSize / 4 * 3, this.slotTimers[i]);
                                crane.paint(graphics);
                                // Sparks appear at every fourth percent of travel; the crane and
                                // its ball hang at y slotTimers, the ball centred on craneX.
                                if (this.slotPositions[i] % 4 == 0) {
                                    M.screen.spawnSpark(craneX - Res.craneWidth / 2, this.slotTimers[i] + 30);
                                }
                                if (this.slotValues[i] != -1979) {
                                    final Sprite carried = Res.ballSprite;
                                    carried.setFrame(this.slotValues[i]);
                                    carried.setPosition(craneX - this.cellHalf, this.slotTimers[i]);
                                    carried.paint(graphics);
                                }
                                // Crane phase cycles from -7 to 7, giving frames 0-3.
                                if (this.slotPhases[i] < 7) {
                                    ++this.slotPhases[i];
                                    break;
                                }
                                this.slotPhases[i] = -7;
                                break;
                            }
                            case 6:
                            case 7:
                            case 13:
                            case 16:
                            case 17: {
                                // Walkers and flyers crossing the screen.
                                final boolean fromRight = this.slotTypes[i] == 6 || this.slotTypes[i] == 16;
                                // Types 6 and 16 are mirrored with 240 - x so they enter from the
                                // right edge; types 7, 13 and 17 use the position as is.
                                int walkerX = (this.slotPositions[i] << 8 << 8) / 25600 * 61440 >> 8 >> 8;
                                int walkerY = this.slotTimers[i];
                                if (fromRight) {
                                    walkerX = 240 - walkerX;
                                }
                                final int boardEdge = GameCanvas.gameState.board.leftWall - this.cellHalf;
                                // The column under the walker is recomputed every frame; spawnItem
                                // seeds it with -1.
                                this.slotColumns[i] = (byte) ((walkerX - boardEdge) / this.cellSize);
                                Sprite walker;
                                // Type 13 uses the flyer sprite and bobs 0-1 px with its phase;
                                // the others take a left- or right-facing walker sprite animated
                                // by phase.
                                if (this.slotTypes[i] == 13) {
                                    (walker = Res.flyerSprite).setFrame(0);
                                    walkerY += Math.abs(this.slotPhases[i] / 3);
                                } else {
                                    (walker = fromRight ? Res.walkerLeftSprite : Res.walkerRightSprite).setFrame(Math.abs(this.slotPhases[i] / 3));
                                }
                                final int drawX = walkerX - (fromRight ? Res.walkerWidth : 0);
                                // The drawn left x, shifted left by the walker width for
                                // right-entering sprites, is kept in slotXs and saved with the
                                // run.
                                this.slotXs[i] = drawX;
                                walker.setPosition(drawX, walkerY);
                                walker.paint(graphics);
                                // Phase cycles from -5 to 5, so |phase / 3| gives frames 0 and 1.
                                if (this.slotPhases[i] < 5) {
                                    ++this.slotPhases[i];
                                    break;
                                }
                                this.slotPhases[i] = -5;
                                break;
                            }
                            case 23: {
                                // Flyer circling the screen.
                                final Sprite flyer = Res.flyerSprite;
                                // The angle in slotValues places the flyer on an ellipse centred
                                // at x 120 with horizontal radius (240 - flyerWidth) / 2 and
                                // vertical radius 120 around y 0; nothing here advances the angle.
                                flyer.setPosition(120 + (Util.cos(this.slotValues[i]) * ((240 - Res.flyerWidth) / 2) >> 8)
                                        - Res.flyerWidth / 2, Util.sin(this.slotValues[i]) * 120 >> 8);
                                flyer.paint(graphics);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
                M.screen.drawEffects(graphics);
                M.screen.drawScores(graphics);
                M.screen.drawMessages(graphics);

                // HUD, redrawn every third frame in states 18 and 20.
                if (!this.firstFrame && GameCanvas.frameCount % 3L != 0L && (GameCanvas.state == 18 || GameCanvas.state == 20)) {
                    // In states 18 and 20 the HUD is drawn only on every third frame once
                    // firstFrame has been consumed; the other play states draw it every frame.
                    return;
                }
                this.firstFrame = false;
                // ready forces the full HUD background and, below, every badge to be drawn.
                if (this.ready) {
                    graphics.setColor(this.hudColor);
                    graphics.fillRect(0, 0, 240, Res.hudHeight);
                    graphics.setColor(this.hudBandColor);
                    graphics.fillRect(0, Res.hudBandY, 240, Res.hudBandHeight);
                    graphics.setColor(this.highlightColor);
                    graphics.fillRect(0, 3, 240, 1);
                    graphics.setColor(this.lineColor);
                    graphics.drawRect(0, 0, 240, Res.hudHeight);
                }
                int hudX = 0;
                if (this.scoreDirty || this.ready) {
                    GameCanvas.textBuffer.setLength(0);
                    GameCanvas.textBuffer.append(this.player.score);
                    // The score is left-padded to six characters with 'O', a character the charset
                    // set next includes, so the padding is drawn with the digit font.
                    while (GameCanvas.textBuffer.length() < 6) {
                        GameCanvas.textBuffer.insert(0, 'O');
                    }
                    Text.charset = "0123456789:O";
                    hudX = 4 + this.drawBadge(graphics, 4, false);
                    this.scoreDirty = false;
                }
                // The time badge is drawn when ready is set or on every fifth frame.
                if (this.ready || GameCanvas.frameCount % 5L == 0L) {
                    formatTime(this.levelTime);
                    if (this.timer > 0) {
                        // Time badge with the remaining-time bar behind the digits.
                        final int barX = hudX + 4;
                        final int barWidth = (GameCanvas.textBuffer.length() + 2) * Res.digitWidth - 2;
                        graphics.setClip(0, 0, 240, GameCanvas.screenHeight);
                        graphics.setColor(16776173);
                        graphics.fillRect(barX, 1, barWidth, Res.digitHeight + 1);
                        if (this.flashTimer > 0) {
                            graphics.setColor(65280);
                            graphics.fillRect(barX, 1, barWidth, Res.digitHeight + 1);
                        } else if (this.board.mode == 1) {
                            if (this.timer > 3000) {
                                // Colour index is floor(2 * timer / maxTimer), clamped to 0-2.
                                // Example: 15000 of 20000 gives (15000 << 16) / (20000 << 8) =
                                // 192, then 192 << 9 >> 16 = 1. At 3000 ms or less the fill keeps
                                // the badge background colour set above.
                                int colorIndex = (this.timer << 8 << 8) / (this.maxTimer << 8) << 9 >> 8 >> 8;
                                if (colorIndex < 0) {
                                    colorIndex = 0;
                                }
                                if (colorIndex > 2) {
                                    colorIndex = 2;
                                }
                                graphics.setColor(this.palette[colorIndex]);
                            }
                            // Bar width is timer / maxTimer of the badge width in the same fixed
                            // point; timer << 16 fits an int only below 32768, which every limit
                            // set in this class keeps. Example: 5000 of 20000 on a 40 px badge
                            // gives 10 px.
                            graphics.fillRect(barX, 1, (this.timer << 8 << 8) / (this.maxTimer << 8) * (barWidth << 8) >> 8 >> 8,
                                    Res.digitHeight + 1);
                        }
                        graphics.setColor(this.lineColor);
                        graphics.drawRect(barX, 1, 1, Res.digitHeight + 1);
                        graphics.drawRect(barX + barWidth - 1, 1, 1, Res.digitHeight + 1);
                        Text.drawString(graphics, Res.digitFont, GameCanvas.textBuffer.toString(), barX + Res.digitWidth, 2);
                        hudX += 4 + barWidth;
                    } else {
                        hudX += 4 + this.drawBadge(graphics, hudX + 4, false);
                    }
                }
                // Arcade mode adds the counter padded to five characters and the 1-based level
                // padded to two, each in its own badge after the time.
                if (this.arcadeMode && (this.statusDirty || this.ready)) {
                    GameCanvas.textBuffer.setLength(0);
                    GameCanvas.textBuffer.append(this.coins);
                    while (GameCanvas.textBuffer.length() < 5) {
                        GameCanvas.textBuffer.insert(0, 'O');
                    }
                    Text.charset = "0123456789:O";
                    final int levelX = hudX + (4 + this.drawBadge(graphics, hudX + 4, false));
                    GameCanvas.textBuffer.setLength(0);
                    GameCanvas.textBuffer.append(this.level + 1);
                    while (GameCanvas.textBuffer.length() < 2) {
                        GameCanvas.textBuffer.insert(0, 'O');
                    }
                    Text.charset = "0123456789:O";
                    hudX = levelX + (4 + this.drawBadge(graphics, levelX + 4, false));
                    this.statusDirty = false;
                }
                final int progressLeft = hudX + 4;
                GameCanvas.textBuffer.setLength(0);
                // The multiplier is zero-padded to two digits and right-aligned at x 236;
                // progressRight ends 4 px before that badge.
                GameCanvas.textBuffer.append(this.board.multiplier);
                if (GameCanvas.textBuffer.length() < 2) {
                    GameCanvas.textBuffer.insert(0, '0');
                }
                final int progressRight = 232 - this.drawBadge(graphics, 236, true);

                // Progress bar.
                if (this.board.mode != 3) {
                    // The progress bar spans from the left badges to the multiplier badge and
                    // fills progress / progressMax of its width in the same fixed-point form; mode
                    // 3 has no bar.
                    graphics.setClip(0, 0, 240, GameCanvas.screenHeight);
                    final int barWidth = progressRight - progressLeft;
                    final int barHeight = Res.digitHeight;
                    final int barX = progressRight - barWidth;
                    graphics.setColor(26973);
                    graphics.fillRect(barX, 2, barWidth, barHeight);
                    final int filled = (this.board.progress << 8 << 8) / (this.board.progressMax() << 8) * (barWidth << 8) >> 8 >> 8;
                    graphics.setColor(7208935);
                    graphics.fillRect(barX, 2, filled, barHeight);
                    graphics.setColor(16710636);
                    graphics.fillRect(barX, 4, filled, barHeight - 2);
                    graphics.setColor(this.lineColor);
                    graphics.drawRect(barX, 2, barWidth, barHeight - 1);
                }
                break;
            }
            default:
                break;
        }
    }
}
