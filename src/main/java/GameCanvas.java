/*
 * Runs the game loop on its own thread: each frame it updates play and then paints through
 * gameState while holding the canvas lock, and only afterwards flushes the buffer. keyPressed is
 * synchronized on the same lock, so key handling never interleaves with a frame's update or paint.
 * The static state field picks the screen: update() and keyPressed() branch on it, and the play
 * methods move between 14 (ready), 18 (playing) and 15 (over). The static gameState, feedback,
 * frameCount and screenHeight are read by Board as well. Messages, effects and floating scores
 * live in fixed pools whose slots are free when they hold -1979.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * The game screen: the loop thread, keys per screen state, menus, messages and effects.
 * States: 11 level map, 12 level select, 13 arcade dialog, 14 ready, 15 over, 18 playing.
 */
final class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements Runnable {
    /** Screen state. */
    static int state = 11;
    /** Frames since start. */
    static long frameCount;
    /** Shared text buffer. */
    static StringBuffer textBuffer = new StringBuffer();
    /** Canvas height. */
    static int screenHeight;
    /**
     * Dereferenced on every frame by run(), so it must be assigned before the loop thread starts.
     */
    static GameState gameState;
    /**
     * Board calls this for pop tones and shakes; run() reads its offset once per frame, and only
     * in states 14 and above.
     */
    static Feedback feedback = new Feedback();

    /** Rows (label, right-hand text) of the info panel and the dialog. */
    Vector menuLabels = new Vector();
    /**
     * Parallel to menuLabels: the value at index i belongs to the label at index i, so both are
     * always filled through addMenuRow.
     */
    Vector menuValues = new Vector();
    /** Width the menu rows need, set by layoutMenu. */
    private int menuWidth;

    /** Panel slide-in: non-zero while running; steps are percents. */
    int transition;
    /**
     * Indexes transitionSteps; update() adds one per frame while transition is non-zero. For
     * example, openLevelSelect sets index 0, and on the seventh frame the index reaches 7, the
     * array length, so both fields return to 0.
     */
    int transitionIndex;
    int[] transitionSteps = {10, 25, 45, 65, 80, 92, 100};

    /** Timed centre message (ms); messageItem is the unlocked item or -1. */
    String message;
    /**
     * Milliseconds. drawMessages takes 50 off for each frame it draws, and state 14 waits for this
     * to reach zero.
     */
    int messageTimer;
    /**
     * showMessage always resets this to -1, so an item name appears only if it is set after the
     * message.
     */
    int messageItem = -1;
    /** Item names. */
    String[] items = new String[12];

    /** The level time counts down. */
    private boolean countDown;

    /** Effects pool: age per slot (-1979 = free), position and sprite. */
    private int[] effectTimers = new int[24];
    private int[] effectXs = new int[24];
    private int[] effectYs = new int[24];
    private Sprite[] effectSprites = new Sprite[24];
    /** Floating scores: points per slot (-1979 = free), position and age. */
    private int[] scoreValues = new int[8];
    private int[] scoreXs = new int[8];
    private int[] scoreYs = new int[8];
    private int[] scoreTimers = new int[8];

    /** Graphics of the buffer for the frame being drawn. */
    private Graphics graphics;

    GameCanvas() {
        // With false, key events are not suppressed, so keyPressed still receives them alongside
        // the polled getKeyStates.
        super(false);
        this.setFullScreenMode(true);
        screenHeight = this.getHeight();
        for (int i = 0; i < this.items.length; ++i) {
            this.items[i] = Text.get(String.valueOf(100 + i));
        }
        // Marks every pool slot as free; this must run before the first drawEffects or drawScores
        // call.
        this.clearEffects();
    }

    /**
     * The game loop: about 20 frames a second.
     */
    public void run() {
        while (true) {
            final long start = System.currentTimeMillis();
            synchronized (this) {
                // Re-read on every frame so that the clips and centred panels follow the current
                // canvas size.
                screenHeight = this.getHeight();
                this.update();
                // GameCanvas.getGraphics returns a new Graphics on each call, so the shake
                // translate below never builds up across frames.
                this.graphics = this.getGraphics();
                // Limiting this to states 14 and above means a shake started in play does not move
                // the menus, and its frames count down only here.
                final int shake = state >= 14 ? feedback.offset() : 0;
                this.graphics.translate(shake, 0);
                gameState.paint(this.graphics);
                ++frameCount;
            }
            // Flushed outside the lock so key events can be handled while the screen copies the
            // buffer.
            this.flushGraphics();
            try {
                // Aims for 50 ms per frame. A frame that took 12 ms sleeps 38 ms; one that took 60
                // ms still sleeps 5 ms.
                Thread.sleep(Math.max(5L, 50L - (System.currentTimeMillis() - start)));
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Advances the transition and the play states by one frame.
     */
    private void update() {
        if (this.transition != 0 && ++this.transitionIndex >= this.transitionSteps.length) {
            this.transition = 0;
            this.transitionIndex = 0;
        }
        // The ready message ends play's pause once drawMessages has counted its timer down;
        // beginPlay's 1000 ms lasts 20 drawn frames.
        if (state == 14 && this.messageTimer <= 0) {
            this.resumePlay();
        }
        if (state != 18) {
            return;
        }
        final GameState game = gameState;
        final Shooter shooter = game.player;
        final Board board = game.board;
        final int keys = this.getKeyStates();
        // The bound is checked before the step of 3, so holding a key keeps the angle roughly
        // between 15 and 165.
        if ((keys & LEFT_PRESSED) != 0 && shooter.angle > 15) {
            shooter.angle -= 3;
        }
        if ((keys & RIGHT_PRESSED) != 0 && shooter.angle < 165) {
            shooter.angle += 3;
        }
        // Counts up by 50 ms per frame, or down when the story level started with a time limit.
        game.levelTime += this.countDown ? -50 : 50;
        // This is the row timer. When a frame takes it to zero or below, one row is pushed in and
        // the timer restarts; for example, 120 goes to 70, then 20, then -30, which fires.
        if (game.timer > 0 && (game.timer -= 50) <= 0) {
            board.addRow();
            game.setTimer(game.timeLimitFor());
        }
        // Walks slots 24 down to 0. Types 6 and 7 move one step per frame and free their slot, and
        // walkerSlot, once they pass 100.
        for (int i = 24; i >= 0; --i) {
            final int type = game.slotTypes[i];
            if (type == 6 || type == 7) {
                if (++game.slotPositions[i] > 100) {
                    game.slotTypes[i] = -1979;
                    game.walkerSlot = -1979;
                }
            } else if (type == 13 || type == 16 || type == 17) {
                final int position = game.slotPositions[i] + game.slotSpeeds[i];
                // Wraps from one end of -100..100 to the other; for example, 98 + 5 = 103 becomes
                // -100. The result fits the byte cast.
                game.slotPositions[i] = (byte) (position > 100 ? -100 : (position < -100 ? 100 : position));
            } else if (type == 23) {
                // Type 23 turns its value by its speed each frame, kept under 360.
                game.slotValues[i] = (game.slotValues[i] + game.slotSpeeds[i]) % 360;
            }
        }
        if (shooter.ball != -1979 && shooter.speed > 0) {
            shooter.fly();
        }
        // Requiring popCount to be zero keeps the level open until the queued group has fully
        // popped and finishPops has scored the fallen balls.
        final boolean cleared = board.ballCount == 0 && board.popCount == 0;
        if (game.arcadeMode) {
            if (board.overflow) {
                game.completeLevel();
                this.endPlay(Text.get("71"));
            } else if (cleared) {
                ++game.level;
                game.statusDirty = true;
                board.setup(5, 4, 0);
                board.generate();
                board.refresh();
                board.loadNext();
                board.addedCount = 0;
                game.setupLevelTimer();
                game.spawnSlots();
                if (shooter.ball == -1979) {
                    board.shotPending = true;
                }
            }
            return;
        }
        final boolean timeUp = this.countDown && game.levelTime <= 0;
        final int level = game.level;
        // A story level is lost on overflow, or when time runs out on a level of type 1. On other
        // level types, running out of time counts as an end like a clear.
        if (board.overflow || timeUp && GameState.levelType(level) == 1) {
            if (game.stageStatus[level] <= 0 || game.stageStatus[level] >= 100) {
                game.finishStage(true);
            }
            this.endStory(Text.get("70"));
        } else if (cleared || timeUp) {
            // finishStage(false) may change the tries count, so the count from before the call is
            // saved and written back afterwards.
            final int pops = game.stageTries[level];
            game.finishStage(false);
            game.stageTries[level] = pops;
            game.stageTimes[level] = game.levelTime;
            game.stageScores[level] = shooter.score + game.bonusFor(level);
            // The medal is 0 when the level gives a bonus and 1 otherwise.
            game.stageMedals[level] = (byte) (game.bonusFor(level) > 0 ? 0 : 1);
            this.endStory(Text.get("69"));
        }
    }

    /**
     * Ends a story level: unlocks, counts the game and shows the message.
     */
    private void endStory(final String text) {
        // Locks are updated before completeLevel, and the message comes last so the score it shows
        // is final.
        gameState.updateLocks();
        gameState.completeLevel();
        this.endPlay(text);
    }

    /**
     * Shows the end message with the score and waits for a key (state 15).
     */
    private void endPlay(final String text) {
        // A 60000 ms message stays up for 1200 drawn frames. In state 15 any key calls leavePlay,
        // which hides it at once.
        this.showMessage(new StringBuffer().append(text).append(' ').append(gameState.player.score).toString(), 60000);
        state = 15;
    }

    protected synchronized void keyPressed(final int keyCode) {
        // Soft keys are matched by raw code and given action 0, so they never also count as a
        // direction or FIRE.
        final boolean soft = keyCode == -6 || keyCode == -7;
        final int action = soft ? 0 : this.getGameAction(keyCode);
        final GameState game = gameState;
        switch (state) {
            case 11:
                if (soft) {
                    this.showStatistics();
                } else if ((action == UP || action == LEFT) && game.cursorRow > 0) {
                    --game.cursorRow;
                } else if ((action == DOWN || action == RIGHT) && game.cursorRow < 3 && game.countCleared() >= (game.cursorRow + 1) * 10) {
                    ++game.cursorRow;
                } else if (action == FIRE) {
                    this.openLevelSelect();
                }
                return;
            case 12:
                if (soft) {
                    state = 11;
                    return;
                }
                // cursorCol runs 0..9 as two rows of five: left and right stay within a row, and
                // up or down jumps by 5.
                if (action == LEFT && game.cursorCol % 5 > 0) {
                    --game.cursorCol;
                } else if (action == RIGHT && game.cursorCol % 5 < 4) {
                    ++game.cursorCol;
                } else if (action == UP && game.cursorCol >= 5) {
                    game.cursorCol -= 5;
                } else if (action == DOWN && game.cursorCol < 5) {
                    game.cursorCol += 5;
                } else if (action == FIRE && game.stageLocked[game.cursorRow * 10 + game.cursorCol] == 0) {
                    this.startStory();
                    return;
                }
                game.updateMenu();
                return;
            case 13:
                if (soft) {
                    state = 11;
                } else if (action == FIRE) {
                    this.startArcadeGame();
                }
                return;
            case 14:
            case 18:
                final Shooter shooter = game.player;
                if (soft) {
                    this.saveRun();
                    this.leavePlay();
                } else if (action == FIRE && state == 18 && shooter.state == 0 && shooter.ball != -1979 && shooter.speed == 0) {
                    shooter.state = 1;
                    shooter.frame = 0;
                }
                return;
            case 15:
                this.leavePlay();
                return;
            default:
                return;
        }
    }

    /**
     * Saves the run of an arcade game in play.
     */
    final void saveRun() {
        // The store name "ARCADE" is the one startArcadeGame looks for to resume a run. Only an
        // arcade run still in play is saved.
        if (gameState.arcadeMode && (state == 14 || state == 18)) {
            gameState.save("ARCADE", false);
        }
    }

    /**
     * Back to the level select, or to the map after arcade.
     */
    private void leavePlay() {
        this.messageTimer = 0;
        if (gameState.arcadeMode) {
            state = 11;
        } else {
            this.openLevelSelect();
        }
    }

    private void openLevelSelect() {
        // Clamps the column to 0..9, the ten levels of a map row.
        gameState.cursorCol = Math.max(0, Math.min(9, gameState.cursorCol));
        state = 12;
        gameState.updateMenu();
        this.transition = 1;
        this.transitionIndex = 0;
    }

    /**
     * The arcade dialog with the statistics.
     */
    private void showStatistics() {
        final GameState game = gameState;
        this.menuLabels.removeAllElements();
        this.menuValues.removeAllElements();
        this.addMenuRow("17", String.valueOf(game.totalScore()));
        // formatTime's result is read from the shared textBuffer on the next line, so each call
        // must stay right before its addMenuRow.
        GameState.formatTime(game.totalTimeMs());
        this.addMenuRow("60", textBuffer.toString());
        this.addMenuRow("61", String.valueOf(game.totalTries()));
        this.addMenuRow("62", String.valueOf(game.countWithMedal(0)));
        this.addMenuRow("63", String.valueOf(game.countWithMedal(1)));
        this.addMenuRow("64", new StringBuffer().append(game.scoredPercent()).append('%').toString());
        this.addMenuRow("65", String.valueOf(game.playCount));
        GameState.formatTime(game.elapsedMs);
        this.addMenuRow("66", textBuffer.toString());
        this.addMenuRow("67", "");
        // Measured before state 13 is set, so the dialog is sized before it is first drawn.
        this.layoutMenu();
        state = 13;
    }

    private void addMenuRow(final String key, final String value) {
        this.menuLabels.addElement(Text.get(key));
        this.menuValues.addElement(value);
    }

    /**
     * Starts the story level selected on the level select.
     */
    private void startStory() {
        final GameState game = gameState;
        game.arcadeMode = false;
        game.startGame();
        game.startLevel();
        // The level is set after startLevel, so setTheme, setupLevelTimer and spawnSlots all see
        // the selected level.
        game.level = game.cursorRow * 10 + game.cursorCol;
        game.stageTries[game.level] = 0;
        game.setTheme(game.level / 10);
        game.setupLevelTimer();
        game.spawnSlots();
        // The timer counts down only for levels whose setup gave a positive time.
        this.countDown = game.levelTime > 0;
    }

    /**
     * Starts an arcade game, or resumes the saved run.
     */
    private void startArcadeGame() {
        final GameState game = gameState;
        game.arcadeMode = true;
        game.startGame();
        this.countDown = false;
        // listRecordStores returns null when the MIDlet has no stores, which the loop condition
        // allows for.
        final String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; ++i) {
            if ("ARCADE".equals(stores[i])) {
                game.setTheme(0);
                // A saved run is resumed with theme 0 instead of a new level being started.
                game.load("ARCADE", false);
                return;
            }
        }
        game.startLevel();
    }

    /**
     * Enters the ready state: a message, then play.
     */
    final void beginPlay() {
        state = 14;
        this.showMessage(Text.get("68"), 1000);
        // firstFrame is raised both here and in resumePlay, each time play (re)starts.
        gameState.firstFrame = true;
    }

    /**
     * Enters the playing state.
     */
    final void resumePlay() {
        state = 18;
        gameState.firstFrame = true;
    }

    private void showMessage(final String text, final int ms) {
        this.message = text;
        this.messageTimer = ms;
        this.messageItem = -1;
    }

    /**
     * Measures the menu rows.
     */
    final void layoutMenu() {
        Text.setFont(Font.SIZE_SMALL);
        this.menuWidth = 0;
        for (int i = this.menuLabels.size() - 1; i >= 0; --i) {
            // A row needs its label, its value and a 12-pixel gap; the menu takes the widest row.
            final int width = Text.font.stringWidth(this.menuLabels.elementAt(i).toString())
                    + Text.font.stringWidth(this.menuValues.elementAt(i).toString()) + 12;
            this.menuWidth = Math.max(this.menuWidth, width);
        }
    }

    /**
     * Height of a panel holding the menu rows.
     */
    final int menuHeight() {
        // Each row is a text line plus 2 pixels, with one panel-image height above and one below.
        return this.menuLabels.size() * (Text.lineHeight + 2) + 2 * Res.panelImage.getHeight();
    }

    /**
     * Draws a row: label left, value right ("#m" + n draws medal n, nothing for -1). Returns the height used.
     */
    final int drawMenuRow(final Graphics graphics, final String label, final String value, final int x, final int y, final int w, final int h) {
        graphics.setFont(Text.font);
        graphics.setColor(3355443);
        graphics.drawString(label, x + 2, y, Graphics.TOP | Graphics.LEFT);
        if (value.startsWith("#m")) {
            // A value of "#m-1" parses to -1 and draws no medal. The caller adds 2 to the returned
            // line height.
            final int medal = Integer.parseInt(value.substring(2));
            if (medal >= 0) {
                Res.medalSprite.setFrame(medal);
                Res.medalSprite.setPosition(x + w - 2 - Res.medalSprite.getWidth(), y + (h - Res.medalSprite.getHeight()) / 2);
                Res.medalSprite.paint(graphics);
            }
        } else {
            graphics.drawString(value, x + w - 2, y, Graphics.TOP | Graphics.RIGHT);
        }
        return Text.lineHeight;
    }

    /**
     * A panel in the middle of the screen with the menu rows.
     */
    final void drawDialog(final Graphics graphics, final Image panel) {
        Text.setFont(Font.SIZE_SMALL);
        final int border = panel.getWidth();
        // Never narrower than 180. For example, a menu width of 150 with an 8-pixel border gives
        // 166, so the panel is 180 wide.
        final int width = Math.max(this.menuWidth + 2 * border, 180);
        final int height = this.menuHeight();
        final int x = (240 - width) / 2;
        int rowY = (screenHeight - height) / 2;
        graphics.setClip(0, 0, 240, screenHeight);
        graphics.setColor(15128735);
        drawPanel(graphics, panel, x, rowY, width, height);
        rowY += panel.getHeight();
        for (int i = 0; i < this.menuLabels.size(); ++i) {
            rowY += this.drawMenuRow(graphics, this.menuLabels.elementAt(i).toString(), this.menuValues.elementAt(i).toString(),
                    x + border, rowY, width - 2 * border, Text.lineHeight + 2) + 2;
        }
    }

    /**
     * Fills the rectangle with the current colour and draws the panel image at its corners.
     */
    static void drawPanel(final Graphics graphics, final Image panel, final int x, final int y, final int w, final int h) {
        // The corner offsets use the image width on both axes.
        graphics.fillRect(x, y, w, h);
        final int size = panel.getWidth();
        graphics.drawImage(panel, x, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(panel, x + w - size, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(panel, x, y + h - size, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(panel, x + w - size, y + h - size, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Resets the clip and the font before the soft key is drawn.
     */
    final void prepareSoftkeys() {
        // Uses the Graphics of the frame now being drawn, so this is only valid while run()
        // paints.
        this.graphics.setClip(0, 0, 240, screenHeight);
        Text.setFont(Font.SIZE_SMALL);
        this.graphics.setFont(Text.font);
    }

    /**
     * Draws the screen's soft-key label in a small panel at the bottom left.
     */
    final void drawSoftkeys(final Graphics graphics, final Image panel, final String label) {
        final int border = panel.getWidth();
        final int height = Text.lineHeight + 2 * border;
        graphics.setColor(15128735);
        drawPanel(graphics, panel, 0, screenHeight - height, Text.font.stringWidth(label) + 2 * border + 4, height);
        graphics.setColor(3355443);
        graphics.drawString(label, border + 2, screenHeight - height + border, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the centre message while its timer runs, and counts it down.
     */
    final void drawMessages(final Graphics graphics) {
        if (this.messageTimer <= 0) {
            return;
        }
        // The unlocked item's name is appended after a colon when one is set.
        final String text = this.messageItem >= 0
                ? new StringBuffer().append(this.message).append(": ").append(this.items[this.messageItem]).toString() : this.message;
        Text.setFont(Font.SIZE_SMALL);
        final int border = Res.panelImage.getWidth();
        final int width = Text.font.stringWidth(text) + 2 * border + 8;
        final int height = Text.lineHeight + 2 * border + 4;
        final int y = (screenHeight - height) / 2;
        graphics.setClip(0, 0, 240, screenHeight);
        graphics.setColor(15128735);
        drawPanel(graphics, Res.panelImage, (240 - width) / 2, y, width, height);
        graphics.setFont(Text.font);
        graphics.setColor(3355443);
        graphics.drawString(text, 120, y + border + 2, Graphics.TOP | Graphics.HCENTER);
        this.messageTimer -= 50;
    }

    static void vibrate(final int ms) {
        M.display.vibrate(ms);
    }

    final void spawnSpark(final int x, final int y) {
        // Takes a centre point; Board passes cell centres, and subtracting half a cell turns it
        // into the sprite's top-left corner.
        this.spawnEffect(x - Res.cellSize / 2, y - Res.cellSize / 2, Res.sparkSprite);
    }

    final void spawnPop(final int x, final int y) {
        this.spawnEffect(x, y, Res.sparkSprite);
    }

    final void spawnFlash(final int x, final int y) {
        this.spawnEffect(x, y - Res.cellSize / 2, Res.sparkSprite);
    }

    /**
     * Plays a sprite's frames once at (x, y).
     */
    final void spawnEffect(final int x, final int y, final Sprite sprite) {
        final int slot = Util.allocSlot(this.effectTimers, 0);
        if (slot >= 0) {
            this.effectXs[slot] = x;
            this.effectYs[slot] = y;
            this.effectSprites[slot] = sprite;
        }
    }

    /**
     * A floating "+points" for count balls of the given points each.
     */
    final void spawnScore(final int x, final int y, final int count, final int points) {
        // Stores count * points as the slot's value; Board passes the group size and the points
        // per ball.
        final int slot = Util.allocSlot(this.scoreValues, count * points);
        if (slot >= 0) {
            this.scoreXs[slot] = x;
            this.scoreYs[slot] = y;
            this.scoreTimers[slot] = 0;
        }
    }

    final void clearEffects() {
        Util.clearSlots(this.effectTimers);
        Util.clearSlots(this.scoreValues);
    }

    /**
     * Draws, advances and expires the effects.
     */
    final void drawEffects(final Graphics graphics) {
        graphics.setClip(0, Res.hudHeight + 1, 240, screenHeight);
        for (int i = this.effectTimers.length - 1; i >= 0; --i) {
            if (this.effectTimers[i] != -1979) {
                final Sprite sprite = this.effectSprites[i];
                final int frames = sprite.getRawFrameCount();
                // Each sprite frame is shown for 3 ticks. A 2-frame sprite shows frames
                // 0,0,0,1,1,1,1,1,1 and is freed when its age reaches 9, because the life is at
                // least 9 ticks.
                sprite.setFrame(Math.min(this.effectTimers[i] / 3, frames - 1));
                sprite.setPosition(this.effectXs[i], this.effectYs[i]);
                sprite.paint(graphics);
                if (++this.effectTimers[i] >= 3 * Math.max(frames, 3)) {
                    this.effectTimers[i] = -1979;
                }
            }
        }
    }

    /**
     * Draws the floating scores, rising until they expire.
     */
    final void drawScores(final Graphics graphics) {
        Text.setFont(Font.SIZE_SMALL);
        graphics.setFont(Text.font);
        graphics.setColor(16777215);
        for (int i = this.scoreValues.length - 1; i >= 0; --i) {
            if (this.scoreValues[i] != -1979) {
                graphics.drawString(new StringBuffer().append('+').append(this.scoreValues[i]).toString(),
                        this.scoreXs[i], this.scoreYs[i] - this.scoreTimers[i], Graphics.TOP | Graphics.LEFT);
                // Rises 1 pixel per drawn frame. Drawn at ages 0 through 20, the score is freed
                // after 21 frames.
                if (++this.scoreTimers[i] > 20) {
                    this.scoreValues[i] = -1979;
                }
            }
        }
    }
}
