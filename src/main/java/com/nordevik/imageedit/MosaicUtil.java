/*
 * Both builders copy the source's pixels into an int array, change it with integer arithmetic on
 * each ARGB channel, and wrap the result in a new ARGB_8888 bitmap of the same size, leaving the
 * source untouched. The mosaic averages square cells; the blur runs a sliding-window box blur over
 * rows and then columns.
 */
package com.nordevik.imageedit;

import android.graphics.Bitmap;

/**
 * Builds the textures the mosaic brush reveals: a pixelated copy and a frosted (blurred) copy, both
 * the size of the source. Safe to run off the main thread.
 */
public class MosaicUtil {

    /**
     * MOSAIC strokes paint the texture, ERASER strokes paint the source back.
     */
    public enum MosaicType {
        MOSAIC, ERASER
    }

    /**
     * Side of a mosaic cell: a 32nd of the longer side, at least 2 pixels.
     */
    static int blockSize(int width, int height) {
        // A 1024 by 768 image gets 32-pixel cells; a 40 by 20 image gives 1, which is raised to 2.
        return Math.max(2, Math.max(width, height) / 32);
    }

    /**
     * Each cell of blockSize pixels takes the average colour of the source pixels it covers.
     */
    public static Bitmap getMosaic(Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();
        int block = blockSize(w, h);
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int top = 0; top < h; top += block) {
            for (int left = 0; left < w; left += block) {
                // Cells on the right and bottom edges are cut short: with w = 100 and 3-pixel
                // cells, the last column holds x = 99 alone.
                int right = Math.min(w, left + block);
                int bottom = Math.min(h, top + block);
                long a = 0, r = 0, g = 0, b = 0;
                for (int y = top; y < bottom; y++) {
                    for (int x = left; x < right; x++) {
                        int c = pixels[y * w + x];
                        // The >>> shift keeps alpha unsigned, so an opaque 0xFF becomes 255 rather
                        // than -1.
                        a += c >>> 24;
                        r += (c >> 16) & 0xFF;
                        g += (c >> 8) & 0xFF;
                        b += c & 0xFF;
                    }
                }
                int n = (right - left) * (bottom - top);
                // n is the cell's real pixel count, so cut-short edge cells average correctly; the
                // division truncates.
                int avg = (int) (a / n) << 24 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
                for (int y = top; y < bottom; y++) {
                    for (int x = left; x < right; x++) {
                        // Overwriting a cell right after summing it works because cells never
                        // overlap, so later cells still read untouched source.
                        pixels[y * w + x] = avg;
                    }
                }
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Frosted glass: two passes of a box blur of radius 8, horizontal then vertical in each pass;
     * edges repeat the border pixel.
     */
    public static Bitmap getBlur(Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] pixels = new int[w * h];
        int[] tmp = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 2; pass++) {
            // Rows first: h lines of w pixels one apart, starting w apart, written into tmp. Then
            // columns: w lines of h pixels w apart, starting 1 apart, written back into pixels.
            boxBlur(pixels, tmp, h, w, w, 1, 8);
            boxBlur(tmp, pixels, w, h, 1, w, 8);
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Blurs count lines of len pixels, pixels step apart along a line, lines step2 apart.
     */
    private static void boxBlur(int[] in, int[] out, int count, int len, int step2, int step, int radius) {
        int size = 2 * radius + 1;
        for (int line = 0; line < count; line++) {
            int base = line * step2;
            long a = 0, r = 0, g = 0, b = 0;
            // The window holds 17 pixels; at the start of a line, indexes -8 to -1 clamp to 0, so
            // the first pixel is counted 9 times.
            for (int i = -radius; i <= radius; i++) {
                int c = in[base + clamp(i, len) * step];
                a += c >>> 24;
                r += (c >> 16) & 0xFF;
                g += (c >> 8) & 0xFF;
                b += c & 0xFF;
            }
            for (int i = 0; i < len; i++) {
                out[base + i * step] = (int) (a / size) << 24 | (int) (r / size) << 16
                        | (int) (g / size) << 8 | (int) (b / size);
                // Each step writes the average, then drops the pixel leaving the window and adds
                // the one entering, so a line costs one pass whatever the radius.
                int cOut = in[base + clamp(i - radius, len) * step];
                int cIn = in[base + clamp(i + radius + 1, len) * step];
                a += (cIn >>> 24) - (cOut >>> 24);
                r += ((cIn >> 16) & 0xFF) - ((cOut >> 16) & 0xFF);
                g += ((cIn >> 8) & 0xFF) - ((cOut >> 8) & 0xFF);
                b += (cIn & 0xFF) - (cOut & 0xFF);
            }
        }
    }

    private static int clamp(int i, int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }
}
