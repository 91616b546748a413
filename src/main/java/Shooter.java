/**
 * The shooter at the bottom of the field and the ball it holds or has fired.
 */
final class Shooter {
    int x;
    int y;
    /** Point the aim dots start from. */
    int aimX;
    int aimY;
    /** Walls for the aim dots and the flying ball (ball centre). */
    int minX;
    int maxX;
    /** Aim in degrees: 90 is straight up, below 90 aims left. */
    int angle;
    /** 0 ready, 1 shot animation. */
    int state;
    /** Animation frame counter. */
    int frame;
    /** Number of aim dots. */
    int aimDots;
    int cooldown;
    /** Combo counter for the pop score. */
    int combo;
    /** Ball centre in pixels and in 1/16 px. */
    int ballX;
    int ballY;
    int ballXFixed;
    int ballYFixed;
    /** Angle the ball was fired at. */
    int shotAngle;
    /** Steps per frame of a flying ball; 0 while it is held. */
    int speed;
    /** Step of a flying ball, in 1/16 px. */
    int dx;
    int dy;
    /** Ball held or flying; -1979 = none. */
    int ball = -1979;
    int score;

    /**
     * Adds points and marks the score badge for redrawing.
     */
    final void addScore(final int points) {
        this.score += points;
        GameCanvas.gameState.scoreDirty = true;
    }

    /**
     * Moves a flying ball one frame: bounces off the walls, catches walkers it meets
     * and lands on the board when it touches a ball or the ceiling.
     */
    final void fly() {
        final GameState gameState = GameCanvas.gameState;
        // The loop stops early once ball becomes -1979, so a ball that landed takes no more steps
        // this frame.
        for (int step = 0; step < this.speed && this.ball != -1979; ++step) {
            this.ballXFixed += this.dx;
            this.ballYFixed += this.dy;
            // This mirrors the overshoot back inside the wall. For example, with minX 10 the wall
            // is at 160; position 150 becomes 320 - 150 = 170.
            if (this.ballXFixed < this.minX << 4) {
                this.ballXFixed = (this.minX << 5) - this.ballXFixed;
                this.dx = -this.dx;
            }
            if (this.ballXFixed > this.maxX << 4) {
                this.ballXFixed = (this.maxX << 5) - this.ballXFixed;
                this.dx = -this.dx;
            }
            // An arithmetic shift, so negative values round down.
            this.ballX = this.ballXFixed >> 4;
            this.ballY = this.ballYFixed >> 4;
            // Walkers are tested after every step, not once per frame, so a fast ball cannot skip
            // over one. Here slotTimers holds the walker's top y.
            for (int i = 24; i >= 0; --i) {
                final int type = gameState.slotTypes[i];
                if (type == 6 || type == 7 || type == 13 || type == 16 || type == 17) {
                    // Type 13 is narrower. The bounds are strict, so touching an edge is not a
                    // hit.
                    final int width = type == 13 ? Res.flyerWidth : Res.walkerWidth;
                    if (this.ballX > gameState.slotXs[i] && this.ballX < gameState.slotXs[i] + width
                            && this.ballY > gameState.slotTimers[i] && this.ballY < gameState.slotTimers[i] + Res.walkerHeight) {
                        catchWalker(gameState, i);
                    }
                }
            }
            // Touching is also checked after each step. The loop condition then ends stepping if
            // land cleared the ball.
            if (gameState.board.touches(this.ballX, this.ballY)) {
                gameState.board.land(this);
            }
        }
    }

    /**
     * Catches a walker: the item walker unlocks the first item not yet unlocked, the others count a catch.
     */
    private static void catchWalker(final GameState gameState, final int slot) {
        if (gameState.slotTypes[slot] == 6 || gameState.slotTypes[slot] == 7) {
            int item = 0;
            // If every item is already bought, the scan stops at the last index and that index is
            // passed on. For example, {1,1,0} gives 2, and {1,1,1} also gives 2.
            while (item < gameState.itemBought.length - 1 && gameState.itemBought[item] == 1) {
                ++item;
            }
            gameState.buyItem(item);
            gameState.walkerSlot = -1979;
        } else {
            gameState.recordMove(0);
        }
        // Freeing the slot means the same walker cannot be caught twice.
        gameState.slotTypes[slot] = -1979;
    }
}
