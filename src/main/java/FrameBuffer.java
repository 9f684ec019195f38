/*
 * Fills a static quarter-screen ARGB buffer with one colour and blits it with drawRGB over a band
 * of rows at x 0 and the full 240-pixel width. Bands taller than the buffer are drawn as a series
 * of strips. Every call rewrites the whole buffer before drawing.
 */
import javax.microedition.lcdui.Graphics;

public final class FrameBuffer {

    /**
     * Screen size in pixels; the buffer below is sized from these when the class loads.
     */
    private static int width = 240;
    private static int height = 320;

    /**
     * Holds width × a quarter of height entries: 240 × 80 = 19200 values, read with scanlength 240
     * as 80 rows.
     */
    private static int[] pixels = new int[width * (height >> 2)];

    /**
     * Covers rows y to y+h-1 with argb; drawRGB is called with processAlpha true, so the colour's
     * alpha byte blends it over what is already drawn.
     */
    public static void fillColorBand(Graphics g, int argb, int bandX, int y, int w, int h) {
        // Zero means one drawRGB call; nonzero means drawing in strips of dh rows.
        int draws = 0;
        int dh = height >> 2;
        // Taller than a quarter strip: the blit is split into strips of at most a quarter screen.
        if ((h > dh && 240 == FrameBuffer.width) || h * 240 > pixels.length) draws = 1;

        // n is the whole buffer, and the fill loops below set every entry of it.
        int n = FrameBuffer.width * dh;
        // N rounds n down to whole thousands: 19200 gives 19000, which the loop below covers in 19
        // passes.
        int N = n / 1000 * 1000;
        // Each pass writes ten runs of 100, at i, i+100 up to i+900. The nine in-body steps plus
        // the loop step advance i by 1000 per pass, so N must be a multiple of 1000 for the loop
        // to stop exactly there.
        for (int i = 0; i < N; i += 100) {
            fillRun(i, argb);
            i += 100;
            fillRun(i, argb);
            i += 100;
            fillRun(i, argb);
            i += 100;
            fillRun(i, argb);
            i += 100;
            fillRun(i, argb);
            i += 100;
            fillRun(i, argb);
            i += 100;
            fillRun(i, argb);
            i += 100;
            fillRun(i, argb);
            i += 100;
            fillRun(i, argb);
            i += 100;
            fillRun(i, argb);
        }
        // 补全整百余数

        final int N2 = N + (n - N) / 100 * 100;
        // With n = 19200, N2 = 19000 + 200 = 19200, so this runs for i = 19000 and 19100 and
        // reaches the end of the buffer.
        for (int i = N; i < N2; i += 100) fillRun(i, argb);

        // 剩余少于100的余数，每10个组成一组收尾
        final int N3 = N2 + (n - N2) / 10 * 10;
        // For a 240 × 80 buffer N3 equals N2, so this loop and the next do nothing; they only
        // matter when n is not a multiple of 100.
        for (int i = N2; i < N3; i += 10) {
            int ip = i;
            pixels[ip] = argb;
            ip++;
            pixels[ip] = argb;
            ip++;
            pixels[ip] = argb;
            ip++;
            pixels[ip] = argb;
            ip++;
            pixels[ip] = argb;
            ip++;
            pixels[ip] = argb;
            ip++;
            pixels[ip] = argb;
            ip++;
            pixels[ip] = argb;
            ip++;
            pixels[ip] = argb;
            ip++;
            pixels[ip] = argb;
        }

        // Writes the last 0 to 9 entries one at a time.
        for (int i = N3; i < n; i++) pixels[i] = argb;

        // Splitting keeps each drawRGB within the 80 rows the buffer actually holds.
        if (draws != 0) {
            for (int q = 0; q < h; q += dh) {
                // Each strip reuses the same buffer start, so every strip shows the same colour;
                // strips are at most 80 rows: with h = 320 at y, y+80, y+160, y+240.
                g.drawRGB(pixels, 0, 240, 0, y + q, 240, Math.min(dh, h - q), true);
            }
        } else {
            // h is at most dh here, so the buffer has enough rows for a single call.
            g.drawRGB(pixels, 0, 240, 0, y, 240, h, true);
        }
    }

    /**
     * Writes 100 consecutive entries, v through v+99; the caller must keep v+99 below
     * pixels.length.
     */
    private static void fillRun(int v, int argb) {
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
        v++;
        pixels[v] = argb;
    }
}
