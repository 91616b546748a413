/*
 * Holds every image, sprite and layout size in static fields, so the canvas, shooter and text code
 * can read them without passing references around. M.startApp calls load once, before it builds
 * the canvas and the game state, so each field below is filled before any drawing or hit test
 * reads it. Images come through image, which turns any loading failure into null. Sprites wrap
 * such an image with a fixed frame size. The size constants are compile-time values, used for
 * frame sizes here and for layout and collision boxes elsewhere.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Images, sprites and layout sizes, loaded once at start. The art is blank placeholders:
 * each PNG is one flat colour of the needed size and frame count.
 */
final class Res {
    static Sprite ballSprite;
    static Sprite dotSprite;
    static Sprite sparkSprite;
    static Sprite shooterSprite;
    static Sprite monkeySprite;
    static Sprite monkeyActionSprite;
    static Sprite monkeyAltSprite;
    static Sprite launcherSprite;
    static Sprite wallSprite;
    static Sprite walkerLeftSprite;
    static Sprite walkerRightSprite;
    static Sprite flyerSprite;
    static Sprite craneSprite;
    static Sprite pipeSprite;
    static Sprite fuseSprite;
    static Sprite bonusSprite2;
    static Sprite bonusSprite3;
    static Sprite bonusSprite4;
    static Sprite mapNodeSprite;
    static Sprite mapDotSprite;
    static Sprite iconSprite;
    static Sprite badgeSprite;
    static Sprite digitFont;
    /** Medal icons: 0 gold, 1 silver. */
    static Sprite medalSprite;

    static Image panelImage;
    static Image tileImage;
    static Image lockedTile;
    static Image tileCursor;
    static Image mapCursor;
    static Image dropperImage;
    static Image beltImage;
    /** Level map picture; null fills the map with a colour. */
    static Image mapImage = null;
    /** Theme background of the play screen. */
    static Image groundImage;

    /**
     * Frame size of the ball and spark sprites: their images are cut into cellSize by cellSize
     * frames.
     */
    static final int cellSize = 20;
    static final int dotSize = 8;
    /**
     * Also the advance per character in Text.drawString, so each glyph starts exactly one frame
     * width after the previous one, even when a character is not in the charset and is skipped.
     */
    static final int digitWidth = 7;
    static final int digitHeight = 9;
    static final int hudHeight = 14;
    static final int hudBandY = 8;
    static final int hudBandHeight = 5;
    static final int tileSize = 36;
    static final int iconWidth = 24;
    static final int iconHeight = 24;
    static final int badgeWidth = 12;
    static final int badgeHeight = 12;
    /**
     * Frame size of both walker sprites and also the hit box that Shooter.fly tests the ball
     * centre against; flyers of type 13 use flyerWidth with this same height.
     */
    static final int walkerWidth = 60;
    static final int walkerHeight = 30;
    static final int flyerWidth = 30;
    static final int craneWidth = 30;
    static final int launcherWidth = 60;
    static final int launcherHeight = 60;
    static final int pipeWidth = 20;
    static final int pipeHeight = 10;
    static final int groundDepth = 30;
    static final int groundColor = 7048739;

    private Res() {
    }

    /**
     * Loads every image and sprite.
     */
    static void load() {
        // Each sprite image must be a whole number of frames wide and high, because MIDP's Sprite
        // rejects other sizes with IllegalArgumentException.
        ballSprite = sprite("/ball.png", cellSize, cellSize);
        dotSprite = sprite("/dot.png", dotSize, dotSize);
        sparkSprite = sprite("/spark.png", cellSize, cellSize);
        shooterSprite = sprite("/shooter.png", 30, 40);
        monkeySprite = sprite("/monkey.png", 40, 40);
        monkeyActionSprite = sprite("/monkeyaction.png", 40, 40);
        monkeyAltSprite = sprite("/monkeyalt.png", 40, 40);
        launcherSprite = sprite("/launcher.png", launcherWidth, launcherHeight);
        wallSprite = sprite("/wall.png", 10, 20);
        walkerLeftSprite = sprite("/walkerleft.png", walkerWidth, walkerHeight);
        walkerRightSprite = sprite("/walkerright.png", walkerWidth, walkerHeight);
        flyerSprite = sprite("/flyer.png", flyerWidth, 20);
        craneSprite = sprite("/crane.png", craneWidth, 40);
        pipeSprite = sprite("/pipe.png", pipeWidth, pipeHeight);
        fuseSprite = sprite("/fuse.png", 10, 10);
        bonusSprite2 = sprite("/bonus2.png", 40, 20);
        bonusSprite3 = sprite("/bonus3.png", 40, 20);
        bonusSprite4 = sprite("/bonus4.png", 40, 20);
        mapNodeSprite = sprite("/mapnode.png", 24, 24);
        mapDotSprite = sprite("/mapdot.png", 8, 8);
        iconSprite = sprite("/icon.png", iconWidth, iconHeight);
        badgeSprite = sprite("/badge.png", badgeWidth, badgeHeight);
        digitFont = sprite("/digits.png", digitWidth, digitHeight);
        medalSprite = sprite("/medal.png", 12, 12);
        panelImage = image("/panel.png");
        tileImage = image("/tile.png");
        lockedTile = image("/locked.png");
        tileCursor = image("/tilecursor.png");
        mapCursor = image("/mapcursor.png");
        dropperImage = image("/dropper.png");
        beltImage = image("/belt.png");
    }

    /**
     * Sets the play screen background from a theme file.
     */
    static void loadBackground(final String name) {
        // Can be called again to change theme; a missing file sets groundImage to null rather than
        // keeping the previous picture.
        groundImage = image(name);
    }

    /**
     * Catches every exception, so a missing or unreadable resource gives null instead of ending
     * startup; readers of these fields must allow for null.
     */
    private static Image image(final String name) {
        try {
            return Image.createImage(name);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Frames are numbered left to right, then top to bottom, as in MIDP's Sprite; frame 0 is shown
     * until setFrame picks another.
     */
    private static Sprite sprite(final String name, final int frameWidth, final int frameHeight) {
        return new Sprite(image(name), frameWidth, frameHeight);
    }
}
