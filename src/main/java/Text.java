import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Texts by numeric key from the resource /text.txt, bitmap strings and the menu font.
 */
final class Text {
    /** Characters of the bitmap font, in frame order. */
    static String charset = "0123456789:O";

    /** Menu font selected by setFont. */
    static Font font = Font.getDefaultFont();

    /** Height of the menu font. */
    static int lineHeight = font.getHeight();

    /** Texts by key, read once. */
    private static Hashtable texts = null;

    private Text() {
    }

    /**
     * The text for a key; the key itself if there is none.
     */
    static String get(final String key) {
        // The table is created before reading, so a failed read is never retried. A missing file
        // leaves the table empty, and then every key comes back unchanged.
        if (texts == null) {
            texts = new Hashtable();
            try {
                final InputStream inputStream = Text.class.getResourceAsStream("/text.txt");
                final ByteArrayOutputStream content = new ByteArrayOutputStream();
                final byte[] buffer = new byte[1024];
                int read;
                while ((read = inputStream.read(buffer)) > 0) {
                    content.write(buffer, 0, read);
                }
                inputStream.close();
                // The whole file is decoded at once, so a multi-byte character split across two
                // 1024-byte reads stays intact.
                final String lines = new String(content.toByteArray(), "UTF-8");
                int start = 0;
                while (start < lines.length()) {
                    int end = lines.indexOf('\n', start);
                    if (end < 0) {
                        end = lines.length();
                    }
                    // trim drops a trailing '\r' from CRLF files. The key keeps any spaces before
                    // '='.
                    final String line = lines.substring(start, end).trim();
                    final int separator = line.indexOf('=');
                    // Lines with no '=', or starting with '=', are skipped. For a repeated key,
                    // the later line wins.
                    if (separator > 0) {
                        texts.put(line.substring(0, separator), line.substring(separator + 1));
                    }
                    // +1 steps past the newline. A final line with no newline ends at the string
                    // length.
                    start = end + 1;
                }
            } catch (Exception ex) {
            }
        }
        final Object text = texts.get(key);
        return text != null ? text.toString() : key;
    }

    /**
     * The soft-key form of a text.
     */
    static String label(final String key) {
        return get(key).toUpperCase();
    }

    /**
     * Draws a string with a bitmap font: one frame per character of the charset.
     */
    static void drawString(final Graphics graphics, final Sprite font, final String text, final int x, final int y) {
        int charX = x;
        for (int i = 0; i < text.length(); ++i) {
            // Characters not in the charset draw nothing but still take up a digitWidth gap.
            final int frame = charset.indexOf(text.charAt(i));
            if (frame >= 0) {
                font.setFrame(frame);
                font.setPosition(charX, y);
                font.paint(graphics);
            }
            charX += Res.digitWidth;
        }
    }

    /**
     * Selects the system font of the given size (Font.SIZE_SMALL is 8).
     */
    static void setFont(final int size) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        lineHeight = font.getHeight();
    }
}
