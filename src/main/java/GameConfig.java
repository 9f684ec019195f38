/*
 * Reads a text resource of key=value settings into a table once, in the constructor, and serves
 * them through typed getters. Each getter looks up its key and falls back to a fixed default when
 * the key is absent or its value does not parse. The static helpers read any resource as UTF-8 and
 * wrap a string into lines by the pixel width of a Font.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * The game's settings, read from a UTF-8 resource of "key=value" lines in the JAR root.
 * Lines starting with '#' are comments, "\n" in a value is a newline, booleans are 1/0.
 * A missing file or key gives the default value.
 */
public final class GameConfig {
    /**
     * Maps each key to its unescaped value. When a key appears twice, the later line wins.
     */
    private Hashtable values = new Hashtable();

    /**
     * Lines are split at '\n', and trim drops the '\r' of CR LF files. Only the first '=' splits a
     * line, so "a=b=c" maps a to "b=c". A line with no '=' is skipped, and an empty or missing
     * resource leaves the table empty.
     */
    public GameConfig(String path, String id) {
        String text = readResource(getClass(), path);
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0)
                end = text.length();
            String line = text.substring(start, end).trim();
            start = end + 1;
            int eq = line.indexOf('=');
            if (line.startsWith("#") || eq < 0)
                continue;
            values.put(line.substring(0, eq).trim(), unescape(line.substring(eq + 1).trim()));
        }
    }

    private String get(String key, String def) {
        String value = (String) values.get(key);
        return value == null ? def : value;
    }

    /**
     * The default goes in as its decimal string, so a missing key parses back to def. A value such
     * as "on" makes parseInt throw and also yields def.
     */
    private int getInt(String key, int def) {
        try {
            return Integer.parseInt(get(key, "" + def));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Any nonzero integer counts as true, so "2" reads as true; a value that is not a number falls
     * back to def.
     */
    private boolean getBool(String key, boolean def) {
        return getInt(key, def ? 1 : 0) != 0;
    }

    public String getStatusText() { return get("statusText", "about"); }

    public boolean isMusicOn() { return getBool("music", true); }

    public boolean isSoundOn() { return getBool("sound", true); }

    public boolean isGameOver() { return getBool("gameOver", false); }

    public int getCursorIndex() { return getInt("cursorIndex", 2); }

    public String getMessage2() { return get("message2", ""); }

    public String getPendingText() { return get("pendingText", "bye"); }

    public int getFrameCount() { return getInt("frameCount", 1); }

    // Used as a divisor, so 0 is replaced by 1.
    public int getFrameCounter() {
        int value = getInt("frameCounter", 1);
        return value == 0 ? 1 : value;
    }

    public int getScrollY() { return getInt("scrollY", 1); }

    public String getFlagCode() { return get("flag", "0"); }

    private static final String[] LABELS = { "activate", "story mode", "all fighters", "guard", "rage" };

    public String getLabel(int i) {
        // A stored labelN key wins for any index. Without one, an index outside 0..4, such as 7 or
        // -1, gives "".
        return get("label" + i, i >= 0 && i < LABELS.length ? LABELS[i] : "");
    }

    /**
     * Splits text at breakChar, then wraps each part to at most width pixels. Never null.
     */
    public static String[] wrapText(String text, int width, Font font, char breakChar) {
        // The outer loop runs at least once, so "" yields one empty line. A breakChar at the very
        // end yields a trailing empty line: "ab|" with '|' gives {"ab", ""}.
        Vector lines = new Vector();
        if (text == null)
            text = "";
        int start = 0;
        while (true) {
            int end = text.indexOf(breakChar, start);
            if (end < 0)
                end = text.length();
            // Character by character, as the texts have no spaces to break at.
            int lineStart = start;
            int lineWidth = 0;
            for (int i = start; i < end; i++) {
                int w = font.charWidth(text.charAt(i));
                // The i > lineStart test keeps at least one character per line, so a character
                // wider than width still gets a line of its own. For width 10 and characters 4
                // pixels wide, "abcde" gives "ab", "cd", "e".
                if (lineWidth + w > width && i > lineStart) {
                    lines.addElement(text.substring(lineStart, i));
                    lineStart = i;
                    lineWidth = 0;
                }
                lineWidth += w;
            }
            lines.addElement(text.substring(lineStart, end));
            // end reaches the text length only when no further breakChar was found.
            if (end >= text.length())
                break;
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Reads the UTF-8 text resource "/"+name from the JAR root; "" when missing. */
    public static String loadText(String name) {
        // Either form of a name, such as "a.txt" or "/a.txt", reads the same resource.
        if (name == null)
            return "";
        return readResource(GameConfig.class, name.startsWith("/") ? name : "/" + name);
    }

    public static void clearCache() {
    }

    private static String readResource(Class owner, String path) {
        try {
            InputStream in = owner.getResourceAsStream(path);
            if (in == null)
                return "";
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int n;
            // read returns -1 at the end of the stream; the > 0 test also stops the loop on a read
            // of zero bytes.
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            in.close();
            String text = new String(out.toByteArray(), "UTF-8");
            // A byte order mark would stick to the first key.
            return text.startsWith("\uFEFF") ? text.substring(1) : text;
        } catch (Exception e) {
            // Any failure, including an I/O error, gives "", the same as a missing resource.
            return "";
        }
    }

    private static String unescape(String value) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Only a backslash followed by 'n' is translated, so "a\tb" keeps its backslash and a
            // lone trailing backslash is kept as well.
            if (c == '\\' && i + 1 < value.length() && value.charAt(i + 1) == 'n') {
                sb.append('\n');
                i++;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
