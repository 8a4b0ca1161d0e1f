// Stand-in for NativeStackBlur (not served; its blur is native code): the same stack blur written in Java.
package com.commit451.nativestackblur;

import android.graphics.Bitmap;

public final class NativeStackBlur {

    private NativeStackBlur() {
    }

    /** A blurred copy of the bitmap; radius in pixels. */
    public static Bitmap process(Bitmap original, int radius) {
        Bitmap out = original.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) return out;
        int w = out.getWidth(), h = out.getHeight();
        int[] px = new int[w * h];
        out.getPixels(px, 0, w, 0, 0, w, h);
        int[] line = new int[Math.max(w, h)];
        for (int y = 0; y < h; y++) {
            blurLine(px, y * w, 1, w, radius, line);
        }
        for (int x = 0; x < w; x++) {
            blurLine(px, x, w, h, radius, line);
        }
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }

    /** The name the image loader calls. */
    public static Bitmap a(Bitmap original, int radius) {
        return process(original, radius);
    }

    /**
     * One row or column: each pixel becomes the mean of its neighbours within the radius, weighted
     * r+1 at the centre down to 1 at the edges (the "stack"), with edge pixels repeated. Kept in
     * running sums: the left half (centre included) leaves and the right half enters at each step.
     */
    private static void blurLine(int[] px, int start, int step, int n, int r, int[] line) {
        for (int i = 0; i < n; i++) line[i] = px[start + i * step];
        long div = (long) (r + 1) * (r + 1);
        long[] sum = new long[4], outSum = new long[4], inSum = new long[4];
        for (int i = -r; i <= r; i++) {
            int c = line[clamp(i, n)];
            int weight = r + 1 - Math.abs(i);
            for (int ch = 0; ch < 4; ch++) {
                int v = (c >>> (ch * 8)) & 0xff;
                sum[ch] += (long) v * weight;
                if (i <= 0) outSum[ch] += v;
                else inSum[ch] += v;
            }
        }
        int next = line[clamp(r + 1, n)];
        for (int ch = 0; ch < 4; ch++) inSum[ch] += (next >>> (ch * 8)) & 0xff;
        for (int x = 0; x < n; x++) {
            int c = 0;
            for (int ch = 0; ch < 4; ch++) {
                c |= (int) (sum[ch] / div) << (ch * 8);
            }
            px[start + x * step] = c;
            int leaving = line[clamp(x - r, n)];
            int entering = line[clamp(x + r + 2, n)];
            int middle = line[clamp(x + 1, n)];
            for (int ch = 0; ch < 4; ch++) {
                int shift = ch * 8;
                // S(x+1) = S(x) - L(x) + R(x); L(x+1) = L(x) - p[x-r] + p[x+1]; R(x+1) = R(x) - p[x+1] + p[x+r+2]
                sum[ch] += inSum[ch] - outSum[ch];
                int m = (middle >>> shift) & 0xff;
                outSum[ch] += m - ((leaving >>> shift) & 0xff);
                inSum[ch] += ((entering >>> shift) & 0xff) - m;
            }
        }
    }

    private static int clamp(int i, int n) {
        return i < 0 ? 0 : i >= n ? n - 1 : i;
    }
}
